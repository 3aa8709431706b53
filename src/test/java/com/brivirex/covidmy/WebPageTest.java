/*
 * Checks how the profile's web pages react to events the tests call directly on the WebView and
 * chrome clients, since Robolectric never loads pages itself. Covered cases are load errors
 * swapping in an error view, SSL errors cancelling with a dialog, back stepping through WebView
 * history, offline retry, and back from offline pages. The tests also check that the User-Key
 * header and camera access go only to the pages' own hosts. Every test starts from the same stored
 * user id and uuid. Connectivity is switched through the shadow ConnectivityManager, saving the
 * real network info first so it can be restored.
 */
package com.brivirex.covidmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.function.Supplier;

/** J8 on one web page: PersonalInfoFragment. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    /**
     * PersonalInfoFragment's page for user 42; tests also append "edit/" to it for in-page links
     * and history entries.
     */
    private static final String URL = "https://app.health-portal.example/user/42/";

    private MainActivity activity;

    @Before
    public void signedUp() {
        // Signed up once Home has asked for its profile: that request finds no user and brings no
        // reply to a Home the test has already left.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // commit() is synchronous, so later fragments read user 42 and uuid-1.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", 0).edit()
                .putString("user_id", "42").putString("uuid", "uuid-1").commit();
    }

    private Fragment shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private WebView openPage() {
        // Every page is opened through the activity's goTo, the same entry the app itself uses.
        activity.goTo(new PersonalInfoFragment());
        return shown().requireView().findViewById(R.id.webview);
    }

    @Test
    public void failedPageIsReplacedByErrorView() {
        WebView web = openPage();
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle().toString());
        View browser = shown().requireView().findViewById(R.id.browser_layout);
        // Parent and index are taken before the error because browser_layout is removed; the error
        // view is expected at the same index in the same parent.
        ViewGroup parent = (ViewGroup) browser.getParent();
        int index = parent.indexOfChild(browser);
        // The client callback is called directly since no real load happens.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", URL);
        assertNull(shown().requireView().findViewById(R.id.browser_layout));
        TextView title = parent.getChildAt(index).findViewById(R.id.error_title);
        assertEquals("ERROR", title.getText().toString());
    }

    @Test
    public void sslErrorCancelsTheLoadAndSaysWhy() {
        WebView web = openPage();
        boolean[] cancelled = {false};
        // Overrides cancel() only; the flag sits in a one-element array because the anonymous
        // class can capture only effectively final locals.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        // The certificate is null; only the SSL_EXPIRED code drives the message checked below.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler,
                new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, URL));
        // Idles so the posted dialog is shown before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled[0]);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("The certificate has expired",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void backStepsThroughLinksThenLeavesToProfile() {
        WebView web = openPage();
        Fragment page = shown();
        // A link on the page's own host is reloaded with the uuid as the User-Key header.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, URL + "edit/");
        assertEquals("uuid-1", shadowOf(web).getLastAdditionalHttpHeaders().get("User-Key"));
        // Pages never load under Robolectric: record both visits in the history as the browser would.
        shadowOf(web).pushEntryToHistory(URL);
        shadowOf(web).pushEntryToHistory(URL + "edit/");
        // With history present, the first back calls goBack on the WebView and keeps the same
        // fragment.
        activity.onBackPressed();
        assertSame(page, shown());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // The second back leaves the page for ProfileFragment.
        activity.onBackPressed();
        assertTrue(shown() instanceof ProfileFragment);
    }

    @Test
    public void offlinePageOffersTryAgain() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(manager);
        NetworkInfo online = manager.getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        activity.goTo(new PersonalInfoFragment());
        View view = shown().requireView();
        assertEquals("No Internet Connection", ((TextView) view.findViewById(R.id.error_title)).getText().toString());
        TextView retry = view.findViewById(R.id.error_link);
        assertEquals("Try Again!", retry.getText().toString());

        // The network comes back only after the error view is built, so the retry click is what
        // must trigger the load of URL.
        network.setActiveNetworkInfo(online);
        retry.performClick();
        WebView web = shown().requireView().findViewById(R.id.webview);
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void backFromAnOfflinePageIgnoresTheWebViewOfAnEarlierVisit() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(manager);
        // Each round opens a page online and gives its WebView two history entries, then opens a
        // new instance offline. Back from the offline one must go to ProfileFragment without
        // calling goBack on the earlier WebView.
        for (Supplier<MyFragment> page : profilePages()) {
            network.setActiveNetworkInfo(online);
            activity.goTo(page.get());
            WebView earlier = shown().requireView().findViewById(R.id.webview);
            shadowOf(earlier).pushEntryToHistory(URL);
            shadowOf(earlier).pushEntryToHistory(URL + "edit/");
            network.setActiveNetworkInfo(null);
            activity.goTo(page.get());
            shown();
            activity.onBackPressed();
            assertTrue(shown() instanceof ProfileFragment);
            assertEquals(0, shadowOf(earlier).getGoBackInvocations());
        }
    }

    @Test
    public void otherHostsGetNeitherTheUserKeyNorTheCamera() {
        // Aligned with profilePages() order; index 3 is the check-in page.
        String[] ownLinks = {URL + "edit/", "https://app.health-portal.example/nextofkin/42/edit/",
                "https://app.healthportal.example/closecompanion/42/edit/", "https://app.healthportal.example/digitalcheckin/42/edit/"};
        for (int i = 0; i < ownLinks.length; i++) {
            activity.goTo(profilePages().get(i).get());
            WebView web = shown().requireView().findViewById(R.id.webview);
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ownLinks[i]);
            assertEquals("uuid-1", shadowOf(web).getLastAdditionalHttpHeaders().get("User-Key"));
            // A foreign host still loads, but with no extra headers at all, so
            // getLastAdditionalHttpHeaders is null.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://news.example.org/");
            assertEquals("https://news.example.org/", shadowOf(web).getLastLoadedUrl());
            assertNull(shadowOf(web).getLastAdditionalHttpHeaders());
        }

        // The close-contact page's own origin gets the camera it asks for; another origin is refused.
        activity.goTo(new CloseContactFragment());
        WebView web = shown().requireView().findViewById(R.id.webview);
        // The origin is scheme and host only, as a WebView reports it.
        assertEquals("granted", askForCamera(web, "https://app.healthportal.example"));
        assertEquals("denied", askForCamera(web, "https://news.example.org"));
    }

    /** PersonalInfo, PrimaryContact, CloseContact and DigitalCheckIn, each going back to Profile. */
    private static List<Supplier<MyFragment>> profilePages() {
        // Suppliers yield a new fragment on each get(), so each goTo gets a fresh instance;
        // DigitalCheckIn also needs its qrdata argument.
        return List.of(PersonalInfoFragment::new, PrimaryContactFragment::new, CloseContactFragment::new, () -> {
            DigitalCheckIn checkIn = new DigitalCheckIn();
            Bundle args = new Bundle();
            args.putString("qrdata", "VENUE-0001-KL");
            checkIn.setArguments(args);
            return checkIn;
        });
    }

    private static String askForCamera(WebView web, String origin) {
        // Starts as "none", so a client that neither grants nor denies during the call returns
        // "none" and fails either assertion.
        String[] answer = {"none"};
        shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse(origin);
            }

            @Override
            public String[] getResources() {
                // Only video capture is requested.
                return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE};
            }

            @Override
            public void grant(String[] resources) {
                answer[0] = "granted";
            }

            @Override
            public void deny() {
                answer[0] = "denied";
            }
        });
        return answer[0];
    }

    @Test
    public void backLeavesTheNoConnectionViewOfPagesNeverLoadedOnline() {
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Opened offline, so the page never had an online load.
        activity.goTo(new HealthStatusFragment());
        View view = shown().requireView();
        assertEquals("No Internet Connection", ((TextView) view.findViewById(R.id.error_title)).getText().toString());
        activity.onBackPressed();
        assertTrue(shown() instanceof ProfileFragment);

        HealthStatusInfoFragment info = new HealthStatusInfoFragment();
        // An empty Bundle supplies the arguments the fragment reads; back from this page must
        // reach HomeFragment, not ProfileFragment.
        info.setArguments(new Bundle());
        activity.goTo(info);
        activity.onBackPressed();
        assertTrue(shown() instanceof HomeFragment);
    }
}
