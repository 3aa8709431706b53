/*
 * Runs a three-frame animation, 100 ms per frame, wrapped in AnimationDrawableOnFinished, by
 * advancing Robolectric's main-looper clock by hand. It checks that onAnimationFinish runs exactly
 * once, and only after the last frame's time has passed.
 */
package com.brivirex.covidmy.customview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AnimationDrawableOnFinishedTest {

    @Test
    public void onAnimationFinishFiresOnceAfterTheLastFrame() {
        AnimationDrawable frames = new AnimationDrawable();
        frames.addFrame(new ColorDrawable(Color.RED), 100);
        frames.addFrame(new ColorDrawable(Color.GREEN), 100);
        frames.addFrame(new ColorDrawable(Color.BLUE), 100);
        // A one-element array lets the anonymous subclass increment a count held by the enclosing
        // method, whose captured locals must be effectively final.
        int[] finished = {0};
        AnimationDrawableOnFinished anim = new AnimationDrawableOnFinished(frames) {
            @Override
            public void onAnimationFinish() {
                finished[0]++;
            }
        };

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView view = new ImageView(activity);
        activity.setContentView(view);
        // Setting the drawable as the background of an attached view makes the view its callback,
        // so frame changes are scheduled on the main looper that the test advances.
        view.setBackground(anim);
        // Same order as SplashActivity: one-shot is set after start().
        anim.start();
        anim.setOneShot(true);

        // Frames switch at 100 ms and 200 ms, so at 250 ms index 2 is showing and the last frame
        // still has 50 ms to run until 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertSame(anim.getFrame(2), anim.getCurrent());
        assertEquals(0, finished[0]);

        // The clock now stands at 400 ms, past the 300 ms end of the last frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(1, finished[0]);

        // Two more seconds bring no second call, because one-shot stops the animation from
        // cycling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, finished[0]);
    }
}
