// Stand-in for Google Play services maps (not served): a marker on the map, keeping its icon and info window state.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon = BitmapDescriptorFactory.defaultMarker();
    private boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }
}
