// Stand-in for Google Play services maps (not served): a default marker icon, kept by its hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
