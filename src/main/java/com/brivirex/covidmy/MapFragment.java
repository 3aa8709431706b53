/*
 * Shows clinic locations from a backend on a Google map and tracks the device location. Tapping a
 * clinic draws a driving route to it, and a button then hands the clinic to an external maps app.
 * onCreateView sends the clinic request through MapApiClient and asks for location permission.
 * onViewCreated asks the child SupportMapFragment for the map, and onMapReady stores it and
 * connects a GoogleApiClient whose fused location updates keep mCurrentLocation current.
 * onTaskCompleted turns the clinic array into markers only once map is set, and onMarkerClick
 * records the marker that onClick later reads.
 */
package com.brivirex.covidmy;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.brivirex.covidmy.interfaces.TaskListener;
import com.brivirex.covidmy.network.GMapV2Direction;
import com.brivirex.covidmy.network.MapApiClient;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Serves as its own listener for the clinic request, the navigate button, marker taps, map
 * readiness and the location client connection, so every callback shares state through the fields
 * below.
 */
public class MapFragment extends MyFragment implements TaskListener, View.OnClickListener, GoogleMap.OnMarkerClickListener,
        OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, LocationListener {

    /**
     * TITLE and INDEX are returned by getTitle and getIndex, which override the MyFragment
     * defaults of an empty string and 0.
     */
    public static final String TITLE = "EMGS Panel Clinics";
    public static final int INDEX = 7;
    /**
     * The request body sent to the clinic endpoint carries this key with an empty string as its
     * value.
     */
    private static final String DATA_TAG = "compound_data";
    /**
     * These keys are read from each element of the array stored under TAG_CLINIC in
     * onTaskCompleted.
     */
    private static final String TAG_CLINIC_NAME = "name";
    private static final String TAG_CLINIC_ADDRESS = "address";
    private static final String TAG_CLINIC_LONG = "longitude";
    private static final String TAG_CLINIC_LAT = "latitude";
    private static final String TAG_CLINIC = "clinic";
    /**
     * Passed to requestPermissions; onRequestPermissionsResult does not compare the request code,
     * so any permission result is handled alike.
     */
    private static final int ACCESS_FINE_LOCATION_REQUEST = 1;
    /**
     * Camera centre used whenever onMapReady runs before any location fix has arrived.
     */
    private static final LatLng SCICOM_POSITION = new LatLng(3.157148, 101.709499);
    /**
     * Zoom applied to both camera moves in onMapReady, whether to the device position or to the
     * default one.
     */
    private static final int ZOOM_LEVEL = 12;
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    private ConnectivityManager conMgr;
    private SupportMapFragment mapFragment;
    private GoogleMap map;

    private Button button;
    /**
     * Holds the route currently drawn, so that the next route can remove it first and only one
     * route shows at a time.
     */
    private Polyline line = null;

    /**
     * Set by onMarkerClick and read by onClick to build the navigation URI; while it is null the
     * navigate button does nothing.
     */
    private Marker mLastSelectedMarker;
    /**
     * Written by the fused-update listener and by onLocationChanged. Read by onMapReady for the
     * camera and by onMarkerClick as the route start.
     */
    private Location mCurrentLocation;
    private LatLng myPosition;

    private GoogleApiClient mGoogleApiClient;
    private boolean mRequestingLocationUpdates = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The clinic request is sent only while an active network exists. Without one, no markers
        // are fetched for this view, and nothing retries later.
        conMgr = (ConnectivityManager) Objects.requireNonNull(getActivity()).getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        View rootView = inflater.inflate(R.layout.fragment_find_clinic, container, false);
        button = rootView.findViewById(R.id.navigate_path);
        button.setOnClickListener(this);

        if (activeNetwork != null) {
            JSONObject clinics = new JSONObject();
            try {
                // Produces the body {"compound_data": ""}; if put fails, the error is logged and
                // the request is still sent with whatever the object holds.
                clinics.put(DATA_TAG, "");
            } catch (JSONException e) {
                Log.e("JSON ERROR", "Unable to add JSON parameter to the request");
                e.printStackTrace();
            }

            String url = "https://backend.example/allcenters/";
            // Passing this as the listener makes the response come back through the TaskListener
            // methods, where onTaskCompleted adds the markers.
            new MapApiClient(url, this).execute(clinics);
        }

        // The explanation dialog appears when either permission is missing. Its OK button requests
        // only fine location, and the answer arrives in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(Objects.requireNonNull(getContext()), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            Log.e("PERMISSION", "ACCESS_COARSE_LOCATION NOT GRANTED");

            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setMessage(Html.fromHtml(getResources().getString(R.string.message_request_for_location)));
            dialog.setTitle(Html.fromHtml(getResources().getString(R.string.title_permission_ask)));
            dialog.setPositiveButton(R.string.message_ok, (dialogInterface, which) -> {
                dialogInterface.dismiss();
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, ACCESS_FINE_LOCATION_REQUEST);
            });
            AlertDialog alert = dialog.create();
            alert.show();
        }
        // The map fragment is looked up here so that onViewCreated, which runs after this method
        // returns, can ask it for the map.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.clinicmapview);

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.e("onRequestPermissionsR", "R  " + requestCode);
        // Only the first result is read because a single permission is requested. On a grant,
        // onMapReady is re-run with the stored map so the location client and the my-location
        // layer start without waiting for another map callback.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onMapReady(map);
        } else {
            Toast.makeText(getActivity(), "Location permission is denied", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The map arrives asynchronously in onMapReady; until then map stays null and clinic
        // responses add no markers.
        mapFragment.getMapAsync(this);
        Log.e("onViewCreated", "nonpoisonous");
    }

    @Override
    public void onDestroyView() {
        // The map goes with the view, and so do the location updates made for it.
        if (mGoogleApiClient != null) mGoogleApiClient.disconnect();
        try {
            SupportMapFragment fragment =
                    (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.clinicmapview);
            if (fragment != null) {
                // Any exception from the removal is caught so that super.onDestroyView still runs.
                FragmentTransaction ft = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                ft.remove(fragment);
                ft.commit();
            }
        } catch (Exception e) {
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        SupportMapFragment f = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.clinicmapview);
        // The map fragment is removed here only while it is resumed; otherwise the removal is left
        // to the transaction queued in onDestroyView.
        if (f != null && f.isResumed())
            getFragmentManager().beginTransaction().remove(f).commit();

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.e("GMap", " onMapReady");
        try {
            map = googleMap;
            map.setOnMarkerClickListener(this);
            map.getUiSettings().setZoomControlsEnabled(true);

            // Location features start if either permission is granted. Each call disconnects the
            // previous client, which ends its updates, then builds and connects a new one.
            if (ActivityCompat.checkSelfPermission(Objects.requireNonNull(getContext()), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                if (mGoogleApiClient != null) mGoogleApiClient.disconnect();
                buildGoogleApiClient();
                mGoogleApiClient.connect();

                // Turns on the map's own my-location layer, which is only reached inside the
                // permission check.
                map.setMyLocationEnabled(true);

            }

            // On the first call the client has only just been asked to connect, so unless a fix
            // was stored earlier the camera goes to the default position. After a permission
            // grant, a stored fix may already exist.
            if (mCurrentLocation != null) {
                myPosition = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
                //Center the camera on the current GPS location
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(myPosition, ZOOM_LEVEL));
            } else {
                //Fall back to the default position
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(SCICOM_POSITION, ZOOM_LEVEL));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Registers connection callbacks only, so onConnected is where location updates begin once the
     * connection is up.
     */
    private synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(Objects.requireNonNull(getActivity()).getBaseContext())
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        LocationRequest locationRequest;

        try {
            // Builds the request parameters before the permission check, so the same settings are
            // used on every reconnect.
            locationRequest = createLocationRequest();

            // The permission is checked again because requestLocationUpdates requires it. Updates
            // keep writing mCurrentLocation until the client is disconnected by onMapReady or
            // onDestroyView.
            if (ActivityCompat.checkSelfPermission(Objects.requireNonNull(getContext()), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        mGoogleApiClient, locationRequest, location -> {
                            mCurrentLocation = location;
                        });

                Log.e("API_GPS", "Connection to Google API Connected");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.e("API_GPS", "Connection to Google API suspended");
    }

    /**
     * Asks for a fix about every 10 s at high accuracy, accepts them as often as every 5 s, and
     * drops fixes that moved less than 10 m from the last one.
     */
    private LocationRequest createLocationRequest() {
        LocationRequest request = new LocationRequest();
        request.setInterval(10000);
        request.setFastestInterval(5000);

        request.setSmallestDisplacement(10);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return request;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stores the fix in the same field that the fused-update listener writes, so either source
        // feeds onMarkerClick.
        mCurrentLocation = location;
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the navigate button is handled; clicks from any other view id fall through to the
        // default branch and do nothing.
        switch (id) {
            case R.id.navigate_path: {
                if (mLastSelectedMarker != null) {
                    // Produces e.g. geo:3.157148,101.709499?q=<title>, with the marker title
                    // percent-encoded.
                    Uri gmmIntentUri = Uri.parse("geo:" + mLastSelectedMarker.getPosition().latitude + "," + mLastSelectedMarker.getPosition().longitude + "?q=" + Uri.encode(mLastSelectedMarker.getTitle()));
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setData(gmmIntentUri);

                    // resolveActivity returns null when no installed app handles geo URIs; in that
                    // case the tap does nothing.
                    if (mapIntent.resolveActivity(Objects.requireNonNull(getActivity()).getPackageManager()) != null) {
                        startActivity(mapIntent);
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onTaskStarted() {
    }

    @Override
    public void onTaskCompleted(JSONObject jsonObject) {
        // A response that arrives before onMapReady is dropped, because no marker can be added
        // without a map.
        if (map != null) {
            try {
                JSONArray clinics = jsonObject.getJSONArray(TAG_CLINIC);
                // A missing key in any element throws, which ends the loop. For example, if
                // element 2 lacks latitude, the markers for elements 0 and 1 stay on the map and
                // the rest are skipped.
                for (int i = 0; i < clinics.length(); i++) {
                    LatLng clinicLL = new LatLng(clinics.getJSONObject(i).getDouble(TAG_CLINIC_LAT), clinics.getJSONObject(i).getDouble(TAG_CLINIC_LONG));

                    Marker markView = map.addMarker(new MarkerOptions()
                            .position(clinicLL)
                            .snippet(clinics.getJSONObject(i).getString(TAG_CLINIC_ADDRESS))
                            .title(clinics.getJSONObject(i).getString(TAG_CLINIC_NAME)));
                    // The map shows only one info window at a time, so after the loop only the
                    // window of the last clinic stays open.
                    markView.showInfoWindow();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onTaskCancelled() {
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
        try {
            Log.e("MARKER", "Clicked");

            // The previously selected marker goes back to the default icon, and the new one gets
            // hue 120 (green), so only the current choice stands out.
            if (mLastSelectedMarker != null) {
                mLastSelectedMarker.setIcon(BitmapDescriptorFactory.defaultMarker());
            }

            marker.setIcon(BitmapDescriptorFactory.defaultMarker(120.0f));
            mLastSelectedMarker = marker;
            // Reading the location throws when no fix has arrived yet. The outer catch then ends
            // the method with the marker already selected, so no route is requested and the button
            // is not shown.
            Log.e("MYLOC", mCurrentLocation.getLatitude() + "," + mCurrentLocation.getLongitude());
            myPosition = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
            LatLng destLatLng = new LatLng(mLastSelectedMarker.getPosition().latitude, mLastSelectedMarker.getPosition().longitude);
            // Connectivity is checked again on every tap, because the network may have changed
            // since onCreateView ran.
            conMgr = (ConnectivityManager) Objects.requireNonNull(getActivity()).getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

            if (activeNetwork != null) {
                // The navigate button is shown only on this online path.
                button.setVisibility(View.VISIBLE);
                Log.e("MARKER", "LINE");
                GMapV2Direction md = new GMapV2Direction();
                // The directions document is awaited on a background thread and the route is
                // drawn back on the main thread, so the map stays responsive meanwhile.
                new Thread(() -> {
                    try {
                        // Requests driving directions from the current position to the tapped
                        // marker; if no document comes back at once, it is polled through getDoc
                        // below.
                        Document doc = md.getDocument(myPosition, destLatLng, "driving");

                        // Wait for the directions document to become available
                        if (doc == null) {
                            // Polls after 0.5 s, then once a second. If there is still no document
                            // after 4.5 s in all, the thread ends and no route is drawn.
                            Thread.sleep(500);
                            doc = md.getDoc();
                        }
                        if (doc == null) {
                            Thread.sleep(1000);
                            doc = md.getDoc();
                        }
                        if (doc == null) {
                            Thread.sleep(1000);
                            doc = md.getDoc();
                        }
                        if (doc == null) {
                            Thread.sleep(1000);
                            doc = md.getDoc();
                        }
                        if (doc == null) {
                            Thread.sleep(1000);
                            md.getDoc();
                            return;
                        }
                        if (doc == null) {
                            Thread.sleep(1000);
                            md.getDoc();
                            return;
                        }
                        // Every route point goes into one blue polyline, 10 pixels wide.
                        ArrayList<LatLng> directionPoint = md.getDirection(doc);
                        PolylineOptions rectLine = new PolylineOptions().width(10).color(Color.BLUE);

                        for (int i = 0; i < directionPoint.size(); i++) {
                            rectLine.add(directionPoint.get(i));
                        }
                        // Map objects must be changed on the UI thread. The old route is removed
                        // right before the new one is added, so two quick taps still leave a
                        // single line.
                        Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
                            if (line != null) line.remove();
                            line = map.addPolyline(rectLine);
                        });
                        md.setDoc(doc);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).start();
            } else {
                // When offline, the main activity shows an alert with a single OK button that only
                // dismisses it, instead of drawing a route.
                AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> pairs =
                        new AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener>(getResources().getString(R.string.message_ok), (dialog, which) -> {
                            dialog.dismiss();
                        });
                ((MainActivity) getActivity()).displayAlert(getResources().getString(R.string.title_alert_no_internet), getResources().getString(R.string.message_alert_no_internet), R.drawable.alert, null, pairs, true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning false keeps the map's default marker behaviour, which centres the camera on
        // the marker and opens its info window.
        return false;
    }

    @Override
    public void backPressed(MainActivity mainActivity) {
        // Back navigation leads to the home screen, the same as the MyFragment default.
        mainActivity.goTo(new HomeFragment());
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    public int getIndex() {
        return INDEX;
    }

    @Override
    public boolean isRunning() {
        return false;
    }

}
