/*
 * Opens the settings screen from the menu and checks its three rows: each opens its own WebView
 * page with that page's title in the action bar, and back returns to settings. When the
 * connectivity shadow reports no network, each page shows the no-connection view with a retry link
 * instead. open() rechecks the settings screen and its title before every click, so looping over
 * it also verifies that each back press restored them.
 */
package com.brivirex.covidmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private static final String[] TITLES = {"FAQ", "Privacy Policy", "Terms & Conditions"};
    /**
     * PAGES and TITLES are aligned by row position with the adapter.
     */
    private static final Class<?>[] PAGES = {FaqFragment.class, PrivacyFragment.class, TermsFragment.class};

    private MainActivity activity;

    @BeforeClass
    public static void startBackend() {
        backend.BackendStandIn.start();
    }

    @Before
    public void openSettings() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_settings));
    }

    private Fragment shown() {
        // Idles first so fragment transactions and title changes have been applied.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private Fragment open(int i) {
        Fragment settings = shown();
        assertTrue(settings instanceof SettingsFragment);
        assertEquals("Settings", activity.getSupportActionBar().getTitle().toString());
        ListView list = settings.requireView().findViewById(R.id.settings_list);
        // A fresh row from the adapter, independent of list layout.
        View row = list.getAdapter().getView(i, null, list);
        assertEquals(TITLES[i], ((TextView) row.findViewById(R.id.settings_title)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.settings_icon)).getDrawable());
        list.performItemClick(row, i, i);
        Fragment page = shown();
        assertEquals(PAGES[i], page.getClass());
        return page;
    }

    @Test
    public void eachPageLoadsAndBackReturnsToSettings() {
        String[] urls = {"https://app.healthportal.example/faqpage/", "https://app.health-portal.example/privacy/",
                "https://app.covidmy.com/termsnobutton/"};
        for (int i = 0; i < 3; i++) {
            Fragment page = open(i);
            WebView web = page.requireView().findViewById(R.id.webview);
            assertEquals(urls[i], shadowOf(web).getLastLoadedUrl());
            // Each page must put its own getTitle() into the action bar, replacing "Settings".
            assertEquals(((MyFragment) page).getTitle(), activity.getSupportActionBar().getTitle().toString());
            activity.onBackPressed();
        }
        // After three open-and-back rounds the settings fragment must still be on top.
        assertTrue(shown() instanceof SettingsFragment);
    }

    @Test
    public void offlinePagesShowNoConnection() {
        // Cleared before any page opens, so every page is created offline.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (int i = 0; i < 3; i++) {
            View view = open(i).requireView();
            assertEquals("No Internet Connection", ((TextView) view.findViewById(R.id.error_title)).getText().toString());
            assertEquals("Try Again!", ((TextView) view.findViewById(R.id.error_link)).getText().toString());
            // Back from the error view must also return to settings, or the next open() fails its
            // instanceof check.
            activity.onBackPressed();
        }
    }
}
