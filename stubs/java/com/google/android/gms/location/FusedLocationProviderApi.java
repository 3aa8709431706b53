// Stand-in for Google Play services fused location (not served): hands requests on to android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    /**
     * Registers the listener with the GPS provider when it is enabled, else with the network
     * provider, until the client disconnects; fixes arrive on the main thread.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        android.location.LocationListener registered = listener::onLocationChanged;
        locationManager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement,
                registered, Looper.getMainLooper());
        client.addLocationListener(registered);
    }
}
