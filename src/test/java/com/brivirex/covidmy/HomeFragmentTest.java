package com.brivirex.covidmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    @BeforeClass
    public static void startBackend() {
        BackendStandIn.start();
    }

    @Test
    public void eachUserSeesOwnHomeAndItsLinksOpenTheirPages() throws Exception {
        MainActivity a = showsHome("42", "uuid-1", "Test User", "Low Risk", "#28922E");
        shadowOf((ListView) a.findViewById(R.id.list)).performItemClick(1);
        assertEquals("https://app.covidmy.com/news/2", pageOf(a, SingleNewsFragment.class));
        a.onBackPressed();
        awaitFetch();
        a.findViewById(R.id.home_pen).performClick();
        idle();
        assertTrue(shown(a) instanceof ProfileFragment);
        shadowOf(a).clickMenuItem(R.id.menu_home);
        awaitFetch();
        a.findViewById(R.id.tv_view_all).performClick();
        idle();
        assertTrue(shown(a) instanceof CovidInfoFragment);

        a = showsHome("43", "uuid-2", "Second User", "High Risk", "#E80000");
        a.findViewById(R.id.home_info).performClick();
        assertEquals("https://app.covidmy.com/healthstatusinfo/3", pageOf(a, HealthStatusInfoFragment.class));
    }

    @Test
    public void unknownUserOrNoNetworkKeepsPlaceholders() throws Exception {
        MainActivity a = launch("99", "uuid-9");
        awaitFetch();
        assertPlaceholders(a);

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        a = launch("42", "uuid-1");
        awaitFetch();
        assertPlaceholders(a);

        // Health status info offline: "Try Again!" once back online loads the page for the same status.
        HealthStatusInfoFragment info = new HealthStatusInfoFragment();
        Bundle args = new Bundle();
        args.putByte("status", (byte) 3);
        info.setArguments(args);
        a.goTo(info);
        idle();
        shadowOf(cm).setActiveNetworkInfo(online);
        a.findViewById(R.id.error_link).performClick();
        assertEquals("https://app.covidmy.com/healthstatusinfo/3", pageOf(a, HealthStatusInfoFragment.class));
    }

    @Test
    public void replyAfterLeavingHomeIsDropped() throws Exception {
        // Home's fetch waits behind this task until the user has left Home.
        CountDownLatch left = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                left.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        MainActivity a = launch("42", "uuid-1");
        a.goTo(new SettingsFragment());
        idle();
        left.countDown();
        awaitFetch();
        assertTrue(shown(a) instanceof SettingsFragment);
    }

    @Test
    public void newerServerVersionAsksForUpdateAndNoFinishes() throws Exception {
        JSONObject data = new JSONObject(new String(
                Files.readAllBytes(Paths.get("stubs/backend/data.json")), StandardCharsets.UTF_8));
        data.getJSONArray("version").getJSONObject(0).put("current_version_number", 2);
        Path file = Files.createTempFile("standin-data", ".json");
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("standin.data", file.toString());
        try {
            MainActivity a = launch("42", "uuid-1");
            awaitFetch();
            AlertDialog dialog = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager()
                    .findFragmentByTag("tag")).getDialog();
            assertTrue(dialog.isShowing());
            Button no = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            assertEquals("No", no.getText().toString());
            no.performClick();
            idle();
            assertTrue(a.isFinishing());
        } finally {
            System.clearProperty("standin.data");
            Files.delete(file);
        }
    }

    /** Launches as that user and checks the home screen the stand-in's data gives; no update dialog at version 1. */
    private static MainActivity showsHome(String userId, String uuid, String name, String status, String colour)
            throws Exception {
        MainActivity a = launch(userId, uuid);
        awaitFetch();
        assertEquals(name, text(a, R.id.name));
        assertEquals(status, text(a, R.id.health_status));
        assertEquals(Color.parseColor(colour), ((TextView) a.findViewById(R.id.health_status)).getCurrentTextColor());
        assertEquals(Arrays.asList("8725", "1024", "7580", "121"), Arrays.asList(text(a, R.id.txt_total_case),
                text(a, R.id.txt_in_treatment), text(a, R.id.txt_discharge), text(a, R.id.txt_deaths)));
        ListView list = a.findViewById(R.id.list);
        String[] titles = new String[list.getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.news_title)).getText().toString();
        }
        assertEquals(Arrays.asList("Screening hours extended", "Wear a mask in crowded places", "Hotline lines added"),
                Arrays.asList(titles));
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Masks are advised on public transport and in markets.",
                ((TextView) row.findViewById(R.id.news_excerpt)).getText().toString());
        assertEquals("2020-04-10", ((TextView) row.findViewById(R.id.news_date)).getText().toString());
        ImageView qr = a.findViewById(R.id.img_qr);
        for (int i = 0; i < 500 && (qr.getDrawable() == null || isPlaceholder(qr.getDrawable())); i++) {
            idle();
            Thread.sleep(10);
        }
        assertFalse(qr.getDrawable() == null || isPlaceholder(qr.getDrawable()));
        assertNull(a.getSupportFragmentManager().findFragmentByTag("tag"));
        return a;
    }

    private static void assertPlaceholders(MainActivity a) {
        for (int id : new int[]{R.id.name, R.id.health_status, R.id.txt_total_case, R.id.txt_in_treatment,
                R.id.txt_discharge, R.id.txt_deaths}) {
            assertEquals("-", text(a, id));
        }
        assertEquals(0, ((ListView) a.findViewById(R.id.list)).getCount());
        assertTrue(isPlaceholder(((ImageView) a.findViewById(R.id.img_qr)).getDrawable()));
    }

    private static boolean isPlaceholder(Drawable d) {
        return shadowOf(((BitmapDrawable) d).getBitmap()).getCreatedFromResId() == R.drawable.img_qr;
    }

    private static MainActivity launch(String userId, String uuid) {
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
                .putString("user_id", userId).putString("uuid", uuid).apply();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Lets pending fragment transactions start their fetch, waits for the AsyncTasks queued so far (they run one at a time), then runs what they posted. */
    private static void awaitFetch() throws InterruptedException {
        idle();
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment shown(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The URL the shown fragment, of the given class, loaded into its WebView. */
    private static String pageOf(MainActivity a, Class<? extends Fragment> type) {
        idle();
        Fragment f = shown(a);
        assertTrue(type.isInstance(f));
        return shadowOf((WebView) f.requireView().findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
