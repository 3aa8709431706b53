package com.brivirex.covidmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import com.brivirex.covidmy.data.DatabaseHandler;
import com.brivirex.covidmy.model.Notification;
import com.brivirex.covidmy.webapp.JSInterface;
import com.parse.ParseInstallation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

    /** Runs the splash animation and returns the intent it left with (the splash finishes). */
    private static Intent splash() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    private static JSInterface bridge(StartActivity start) {
        WebView webView = start.findViewById(R.id.start_webview);
        assertEquals("https://app.covidmy.com/register/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        return (JSInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    @Test
    public void freshInstallSignsUpThenRelaunchOpensHome() throws InterruptedException {
        Intent next = splash();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());

        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        welcome.findViewById(R.id.btn_get_started).performClick();
        assertNotNull(new DatabaseHandler(welcome).getSettings("WelcomeActivity"));
        assertTrue(welcome.isFinishing());
        next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());

        StartActivity start = Robolectric.buildActivity(StartActivity.class, next).setup().get();
        JSInterface page = bridge(start);
        page.receivedUserData("42", "Test User", "0123456789", "uuid-1");
        page.gotoHome();

        SharedPreferences pref = start.getSharedPreferences("MyPref", 0);
        assertEquals("0123456789", pref.getString("phone", null));
        assertEquals("Test User", pref.getString("name", null));
        assertEquals("42", pref.getString("user_id", null));
        assertEquals("uuid-1", pref.getString("uuid", null));

        List<Notification> notifications = new DatabaseHandler(start).getAllNotification();
        assertEquals(1, notifications.size());
        assertEquals("Welcome!", notifications.get(0).getTitle());
        assertEquals("unread", notifications.get(0).getStatus());

        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        assertEquals(42, installation.getInt("user_id"));
        assertEquals("uuid-1", installation.getString("uuid"));
        for (int i = 0; i < 150 && (installation.getObjectId() == null || installation.isDirty()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(installation.getObjectId());
        assertFalse(installation.isDirty());

        assertEquals(MainActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());

        assertEquals(MainActivity.class.getName(), splash().getComponent().getClassName());
    }

    @Test
    public void signUpWithoutPhoneStoresNothingAndRelaunchReturnsToSignUp() {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.btn_get_started).performClick();

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        bridge(start).receivedUserData("43", "Other User", "", "uuid-2");
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", 0).getAll().isEmpty());

        assertEquals(StartActivity.class.getName(), splash().getComponent().getClassName());
    }
}
