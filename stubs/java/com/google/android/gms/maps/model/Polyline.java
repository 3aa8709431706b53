// Stand-in for Google Play services maps (not served): a polyline on the map; remove() takes it off the map's list.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<LatLng> points;
    private final float width;
    private final int color;
    private final List<Polyline> shownOn;

    /** Made by GoogleMap.addPolyline; shownOn is the map's list of polylines. */
    public Polyline(PolylineOptions options, List<Polyline> shownOn) {
        points = new ArrayList<>(options.points);
        width = options.width;
        color = options.color;
        this.shownOn = shownOn;
    }

    public void remove() {
        shownOn.remove(this);
    }
}
