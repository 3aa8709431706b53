/*
 * Opens ProfileFragment for a user whose id and uuid are already stored in preferences, then
 * checks its five-row list. The first four rows must each open a WebView page built from the user
 * id and carrying the uuid as a User-Key header. The fifth row starts the barcode scanner for a
 * result, and scan() feeds a chosen result back through the activity shadow. The second test
 * checks that a missing code leaves the same profile instance in place, while a 10-character code
 * brings up a fresh ProfileFragment.
 */
package com.brivirex.covidmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    /**
     * The order matters: clickRow compares row i's title with TITLES[i].
     */
    private static final String[] TITLES = {"Personal Info", "Health Status", "Primary Contact", "Close Contact",
            "Digital Check-In"};

    private MainActivity activity;

    @Before
    public void openProfile() {
        // Signed up once Home has asked for its profile: that request finds no user and brings no
        // reply to a Home the test has already left.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MODE_PRIVATE (0) preferences; commit() writes synchronously, so the values exist before
        // ProfileFragment is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", 0).edit()
                .putString("user_id", "42").putString("uuid", "uuid-1").commit();
        activity.goTo(new ProfileFragment());
    }

    private Fragment shown() {
        // Idling first commits pending fragment transactions, so callers see the screen their last
        // action led to.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void clickRow(int i) {
        ListView list = shown().requireView().findViewById(R.id.list_featured);
        assertEquals(5, list.getCount());
        // Builds row i straight from the adapter with no recycled view, so it does not depend on
        // the list having been laid out.
        View row = list.getAdapter().getView(i, null, list);
        assertEquals(TITLES[i], ((TextView) row.findViewById(R.id.settings_title)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.settings_icon)).getDrawable());
        // Passes i as both position and id, which the item click listener receives as a tap on
        // that row would give it.
        list.performItemClick(row, i, i);
    }

    /** Scans code (null: the scanner closed without one, as on back or a refused camera). */
    private Intent scan(String code) {
        clickRow(4);
        // Pops the intent the profile started for a result; receiveResult matches this request and
        // delivers the result to the activity's onActivityResult.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Barcode barcode = new Barcode();
        barcode.displayValue = code;
        shadowOf(activity).receiveResult(request, CommonStatusCodes.SUCCESS,
                code == null ? null : new Intent().putExtra("Barcode", barcode));
        return request;
    }

    @Test
    public void rowsOpenTheUsersPagesAndCheckIn() {
        // pages and urls line up with rows 0 to 3; the user id 42 from preferences ends each URL.
        Class<?>[] pages = {PersonalInfoFragment.class, HealthStatusFragment.class,
                PrimaryContactFragment.class, CloseContactFragment.class};
        String[] urls = {"https://app.health-portal.example/user/42/", "https://app.covidmy.com/healthupdate/42/",
                "https://app.health-portal.example/nextofkin/42/", "https://app.healthportal.example/closecompanion/42/"};
        for (int i = 0; i < 4; i++) {
            clickRow(i);
            Fragment page = shown();
            assertEquals(pages[i], page.getClass());
            ShadowWebView web = shadowOf((WebView) page.requireView().findViewById(R.id.webview));
            assertEquals(urls[i], web.getLastLoadedUrl());
            assertEquals("uuid-1", web.getLastAdditionalHttpHeaders().get("User-Key"));
            // Back must return to the profile, because the next clickRow reads the list from
            // whatever is shown.
            activity.onBackPressed();
        }

        Intent request = scan("VENUE-0001-KL");
        assertEquals(BarcodeCaptureActivity.class.getName(), request.getComponent().getClassName());
        assertTrue(request.getBooleanExtra("AutoFocus", false));
        Fragment page = shown();
        assertTrue(page instanceof DigitalCheckIn);
        ShadowWebView web = shadowOf((WebView) page.requireView().findViewById(R.id.webview));
        // The scanned code is appended after the user id with a trailing slash.
        assertEquals("https://app.healthportal.example/digitalcheckin/42/VENUE-0001-KL/", web.getLastLoadedUrl());
        assertEquals("uuid-1", web.getLastAdditionalHttpHeaders().get("User-Key"));
    }

    @Test
    public void noCodeOrTenCharactersStayOnProfile() {
        Fragment profile = shown();
        scan(null);
        // assertSame proves no transaction replaced the fragment instance.
        assertSame(profile, shown());
        // "VENUE-0001" has 10 characters, against 13 for the code the check-in test accepts; it
        // must yield a new ProfileFragment rather than a check-in page.
        scan("VENUE-0001");
        Fragment now = shown();
        assertTrue(now instanceof ProfileFragment);
        assertNotSame(profile, now);
    }
}
