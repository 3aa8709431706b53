package com.brivirex.covidmy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.parse.ParseInstallation;

import java.util.List;
import java.util.stream.Collectors;

import backend.BackendStandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KeyInfoHostFragmentTest {

    private MainActivity activity;
    private FragmentTabHost tabHost;

    @BeforeClass
    public static void startBackend() {
        BackendStandIn.start();
    }

    @Test
    public void tabsShowHotlineSafetyAndRouteToTestCentre() throws Exception {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.save();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        openKeyInfo();

        WebView hotline = openTab(0).requireView().findViewById(R.id.webview);
        assertEquals("https://app.healthportal.example/keyinfohotline/", shadowOf(hotline).getLastLoadedUrl());
        assertEquals(installation.getObjectId(), shadowOf(hotline).getLastAdditionalHttpHeaders().get("User-Key"));

        WebView safety = openTab(2).getView().findViewById(R.id.webview);
        assertEquals("https://app.healthportal.example/keyinfosafety/", shadowOf(safety).getLastLoadedUrl());

        GoogleMap map = openMap();
        List<Marker> markers = ReflectionHelpers.getField(map, "markers");
        assertEquals(List.of("Titiwangsa Screening Centre", "Bangsar Screening Centre", "Cheras Screening Centre"),
                markers.stream().map(Marker::getTitle).collect(Collectors.toList()));
        // With permission granted up front there is no prompt.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        List<Polyline> lines = ReflectionHelpers.getField(map, "polylines");

        // Before any location fix a tap selects the centre but draws no route.
        Marker titiwangsa = markers.get(0);
        tap(map, titiwangsa);
        assertEquals(120f, hue(titiwangsa), 0);
        assertTrue(lines.isEmpty());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(3.14);
        here.setLongitude(101.69);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getBaseContext().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(here);
        idle();

        Marker cheras = markers.get(2);
        tap(map, cheras);
        assertEquals(120f, hue(cheras), 0);
        assertEquals(0f, hue(titiwangsa), 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navigate_path).getVisibility());
        // The tap returns at once; the route follows when the directions arrive.
        assertTrue(lines.isEmpty());
        for (int i = 0; i < 200 && lines.isEmpty(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(1, lines.size());
        List<LatLng> points = ReflectionHelpers.getField(lines.get(0), "points");
        assertEquals(3.14, points.get(0).latitude, 0);
        assertEquals(101.69, points.get(0).longitude, 0);
        assertEquals(cheras.getPosition().latitude, points.get(points.size() - 1).latitude, 0);
        assertEquals(cheras.getPosition().longitude, points.get(points.size() - 1).longitude, 0);

        // Nothing handles geo: yet, so navigating starts nothing; once a maps app does, it opens.
        activity.findViewById(R.id.navigate_path).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        ComponentName mapsApp = new ComponentName("com.example.maps", "com.example.maps.MapsActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mapsApp);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mapsApp, geo);
        activity.findViewById(R.id.navigate_path).performClick();
        Intent navigate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigate.getAction());
        assertEquals("geo:3.106,101.726?q=Cheras%20Screening%20Centre", navigate.getData().toString());

        // Offline: the tap shows the no-internet alert instead of a route.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        tap(map, markers.get(1));
        idle();
        assertEquals(1, lines.size());
        DialogFragment alert = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alert");
        assertTrue(alert.getDialog().isShowing());
        assertEquals(activity.getString(R.string.message_alert_no_internet),
                ((TextView) alert.getDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void withoutPermissionPromptAsksForFineLocationAndDenialIsToasted() throws Exception {
        openKeyInfo();
        openMap();

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("Location permission is denied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reopenedTestCentreTabShowsEachCentreOnceAndLeavingEndsLocationUpdates() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        openKeyInfo();
        openMap();
        LocationManager location = (LocationManager) activity.getBaseContext().getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(location).getLocationUpdateListeners().size());
        openTab(0);
        assertEquals(0, shadowOf(location).getLocationUpdateListeners().size());
        GoogleMap map = openMap();
        List<Marker> markers = ReflectionHelpers.getField(map, "markers");
        assertEquals(3, markers.size());
        // A later grant hands the map over again: still one client asking for fixes.
        openTab(1).onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(1, shadowOf(location).getLocationUpdateListeners().size());
    }

    @Test
    public void hotlineLinksLoadAndAFailureAfterLeavingIsIgnored() {
        openKeyInfo();
        Fragment hotline = openTab(0);
        WebView web = hotline.requireView().findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, "https://app.healthportal.example/keyinfohotline/centres/"));
        openTab(2);
        assertNull(hotline.getView());
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://app.healthportal.example/keyinfohotline/");
    }

    private void openKeyInfo() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_key_info);
        idle();
        tabHost = activity.findViewById(android.R.id.tabhost);
    }

    private Fragment openTab(int index) {
        tabHost.setCurrentTab(index);
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .getChildFragmentManager().findFragmentById(R.id.real_tab_content);
    }

    /** Opens the test-centre tab and waits (bounded) for the centres to reach the map. */
    private GoogleMap openMap() throws InterruptedException {
        Fragment mapTab = openTab(1);
        GoogleMap map = ReflectionHelpers.getField(
                mapTab.getChildFragmentManager().findFragmentById(R.id.clinicmapview), "map");
        List<Marker> markers = ReflectionHelpers.getField(map, "markers");
        for (int i = 0; i < 200 && markers.isEmpty(); i++) {
            Thread.sleep(50);
            idle();
        }
        return map;
    }

    private static void tap(GoogleMap map, Marker marker) {
        GoogleMap.OnMarkerClickListener listener = ReflectionHelpers.getField(map, "onMarkerClickListener");
        listener.onMarkerClick(marker);
    }

    private static float hue(Marker marker) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(marker, "icon"), "hue");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
