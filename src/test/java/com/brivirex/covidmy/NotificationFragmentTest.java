/*
 * Drives MainActivity through its notifications screen against a real DatabaseHandler, checking
 * the empty state, row order and unread markers, the detail page with its image, marking as read,
 * back navigation, pull-to-refresh and the detail's link into a web post. A second test opens a
 * post while the connectivity shadow reports no network, then restores it and taps retry. Each
 * test stores its activity in the shared field. The helpers always look up the fragment currently
 * in fragment_container, so after every navigation they read the new screen; idle() must run first
 * so queued transactions have committed.
 */
package com.brivirex.covidmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brivirex.covidmy.data.DatabaseHandler;
import com.brivirex.covidmy.model.Notification;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class NotificationFragmentTest {

    /**
     * Given as the "Middle" notification's uri and as the offline post's argument; both tests
     * expect the WebView to load exactly this value.
     */
    private static final String LINK = "https://app.covidmy.com/posts/7";
    private MainActivity activity;

    /**
     * Runs once before any test in the class.
     */
    @BeforeClass
    public static void startBackend() {
        backend.BackendStandIn.start();
    }

    private void idle() {
        // Advances virtual time by 100 ms instead of only draining due tasks, so short delayed
        // posts also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private View view(int id) {
        // requireView throws if the shown fragment has no view yet, which makes a missed
        // navigation fail loudly.
        return shown().requireView().findViewById(id);
    }

    /**
     * The id passed is 0; the test expects the database to assign ids in insert order, so the
     * first insert is row 1. The minute sets both the second argument and the date, which is the
     * base epoch milliseconds plus minute times 60000; for example, minute 3 is 180000 ms later.
     * This lets insertion order 2, 1, 3 differ from the expected display order 3, 2, 1.
     */
    private static Notification note(String title, String uri, String image, String status, int minute) {
        return new Notification(0, minute, "MOH", title, title + " text", "n/a", uri, image, 0, status,
                new Date(1600000000000L + minute * 60000L));
    }

    private String rowTitle(int i) {
        // getChildAt indexes laid-out child views, not adapter positions; the two agree here only
        // because every row is on screen and unscrolled.
        return ((TextView) ((RecyclerView) view(R.id.recycler_view)).getChildAt(i).findViewById(R.id.notification_title)).getText().toString();
    }

    private int rowUnread(int i) {
        return ((RecyclerView) view(R.id.recycler_view)).getChildAt(i).findViewById(R.id.notification_unread).getVisibility();
    }

    private void openRow(int i) {
        ((RecyclerView) view(R.id.recycler_view)).getChildAt(i).performClick();
        idle();
        assertTrue(shown() instanceof NotificationDetailFragment);
    }

    @Test
    public void listDetailReadMoreBackAndRefresh() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_notifications);
        idle();
        // With an empty database the placeholder shows and the whole list container is removed
        // from layout.
        assertEquals(View.VISIBLE, view(R.id.no_notification).getVisibility());
        assertEquals(View.GONE, view(R.id.swipe_refresh_layout).getVisibility());

        DatabaseHandler db = new DatabaseHandler(activity);
        db.addNotification(note("Middle", LINK, "https://app.covidmy.com/qr/42.png", "unread", 2)); // row id 1
        db.addNotification(note("Oldest", "n/a", "n/a", "read", 1));
        db.addNotification(note("Newest", "", "", "unread", 3));
        // The screen is opened again after the inserts so that it reads the three new rows.
        shadowOf(activity).clickMenuItem(R.id.menu_notifications);
        idle();
        assertEquals(View.GONE, view(R.id.no_notification).getVisibility());
        assertEquals(3, ((RecyclerView) view(R.id.recycler_view)).getChildCount());
        assertEquals("Newest", rowTitle(0));
        assertEquals("Middle", rowTitle(1));
        assertEquals("Oldest", rowTitle(2));
        assertEquals(View.VISIBLE, rowUnread(1));
        // "Oldest" was inserted as "read", so its marker is INVISIBLE, keeping its space, rather
        // than GONE.
        assertEquals(View.INVISIBLE, rowUnread(2));

        openRow(1);
        // Opening row 1, "Middle", writes "read" back to the database row whose id is 1.
        assertEquals("read", db.getNotificationById(1).getStatus());
        assertEquals("Middle", ((TextView) view(R.id.post_title)).getText().toString());
        assertEquals("Middle text", ((TextView) view(R.id.post_content)).getText().toString());
        ImageView image = (ImageView) view(R.id.post_image);
        // The image arrives asynchronously: the real sleep lets other threads progress and idle()
        // delivers what they post, for at most 100 × 50 ms, about 5 seconds.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertNotNull(image.getDrawable());

        // Back: the list again, the opened row no longer marked; pulling down picks up a new one.
        activity.onBackPressed();
        idle();
        assertTrue(shown() instanceof NotificationFragment);
        // The list is rebuilt on return, so it shows the status written when the row was opened.
        assertEquals(View.INVISIBLE, rowUnread(1));
        db.addNotification(note("Latest", "", "", "unread", 4));
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view(R.id.swipe_refresh_layout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        idle();
        assertEquals(4, ((RecyclerView) view(R.id.recycler_view)).getChildCount());
        assertEquals("Latest", rowTitle(0));

        // With "Latest" on top, index 2 is "Middle" again, the only row carrying LINK.
        openRow(2);
        TextView link = (TextView) view(R.id.post_link);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        idle();
        assertTrue(shown() instanceof SinglePostFragment);
        assertEquals(LINK, shadowOf((WebView) view(R.id.webview)).getLastLoadedUrl());

        // Back from the post: the detail it came from.
        activity.onBackPressed();
        idle();
        assertEquals("Middle", ((TextView) view(R.id.post_title)).getText().toString());
    }

    @Test
    public void offlinePostTryAgainReopensSameLink() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The active network is saved before being cleared so it can be restored later; a null
        // active network makes the app see no connection.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        SinglePostFragment post = new SinglePostFragment();
        Bundle args = new Bundle();
        args.putString("post_link", LINK);
        post.setArguments(args);
        activity.goTo(post);
        idle();
        assertEquals("No Internet Connection", ((TextView) view(R.id.error_title)).getText().toString());

        shadowOf(cm).setActiveNetworkInfo(online);
        // The retry must reopen a SinglePostFragment with the same post_link, so the link has to
        // survive the offline error view.
        view(R.id.error_link).performClick();
        idle();
        assertTrue(shown() instanceof SinglePostFragment);
        assertEquals(LINK, shadowOf((WebView) view(R.id.webview)).getLastLoadedUrl());
    }
}
