/*
 * Boots the app under Robolectric and follows its start path the way a device would, using one
 * helper to build both the launcher activity and the activity the splash later starts. The test
 * then walks the final window's view tree to gather its visible text. It finally lays that tree
 * out at a fixed 480 by 800 pixels and draws it into a bitmap so the result can be saved as an
 * image.
 */
package com.brivirex.covidmy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (see README): Robolectric plays the Android host. It creates App, opens the
 * manifest's launcher activity, lets the splash animation finish, then opens the screen the splash
 * asked for, prints it and saves a screenshot to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The package manager's launch intent names the manifest's launcher activity as an
        // explicit component, which start() needs because it reads getComponent().getClassName().
        Activity splash = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Robolectric's main looper is paused, so the splash's delayed work runs only when virtual
        // time moves; 5 seconds must cover the splash's delay, or getNextStartedActivity returns
        // null and start() fails on the null intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Robolectric only records the intent the splash started, so the target activity has to be
        // built here from that recorded intent.
        Activity screen = start(shadowOf(splash).getNextStartedActivity());
        // Runs tasks posted during the new activity's setup so the view tree is complete before
        // its text is read.
        shadowOf(Looper.getMainLooper()).idle();

        View root = screen.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        // The decor view is the window's top view, so the walk also covers any action bar text as
        // well as the content.
        collectText(root, text);
        System.out.println("Landed on " + screen.getClass().getSimpleName() + ":" + text);

        // Both dimensions are EXACTLY so the tree gets the same 480 by 800 size as the bitmap it
        // is drawn into; without measure and layout the views would have no size to draw.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist; the try block closes the
        // stream even when compress fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    /**
     * Loads the class named by the intent's component; asSubclass throws ClassCastException if
     * that class is not an Activity, and setup() drives it through create, start and resume.
     */
    private static Activity start(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    /**
     * Depth-first and in child order, so texts appear as they nest; for example, labels "A" then
     * "B" give " [A] [B]". Hidden or empty TextViews are skipped, and hidden groups are still
     * walked, but their TextViews fail isShown().
     */
    private static void collectText(View view, StringBuilder text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            text.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
