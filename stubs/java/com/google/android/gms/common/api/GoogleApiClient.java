// Stand-in for Google Play services GoogleApiClient (not served): connects at once and reports onConnected on the main thread;
// disconnect ends the location updates requested through it.
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<LocationListener> locationListeners = new ArrayList<>();
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        connectionCallbacks = new ArrayList<>(builder.connectionCallbacks);
    }

    public void connect() {
        connected = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!connected) return;
            for (ConnectionCallbacks callbacks : connectionCallbacks) {
                callbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        connected = false;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (LocationListener listener : locationListeners) {
            locationManager.removeUpdates(listener);
        }
        locationListeners.clear();
    }

    /** Keeps a listener the location stand-in registered for this client, so that disconnect removes it. */
    public void addLocationListener(LocationListener listener) {
        locationListeners.add(listener);
    }

    /** The context the client was built with; the location stand-in reaches LocationManager through it. */
    public Context getContext() {
        return context;
    }

    public static final class Builder {

        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
