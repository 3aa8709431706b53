package com.brivirex.covidmy.customview;

import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;

/**
 * A copy of an AnimationDrawable that calls onAnimationFinish once a one-shot run has shown its
 * last frame for that frame's duration. Timing goes through scheduleSelf, like the frames, so the
 * drawable needs a callback (e.g. set as a View's background).
 */
public abstract class AnimationDrawableOnFinished extends AnimationDrawable {

    private final Runnable finish = this::onAnimationFinish;

    public AnimationDrawableOnFinished(AnimationDrawable aniDrawable) {
        for (int i = 0; i < aniDrawable.getNumberOfFrames(); i++) {
            addFrame(aniDrawable.getFrame(i), aniDrawable.getDuration(i));
        }
    }

    /**
     * The one-shot flag is read when the last frame is reached, so setOneShot(true) may come
     * after start().
     */
    @Override
    public boolean selectDrawable(int index) {
        boolean changed = super.selectDrawable(index);
        if (changed && isOneShot() && index == getNumberOfFrames() - 1) {
            scheduleSelf(finish, SystemClock.uptimeMillis() + getDuration(index));
        }
        return changed;
    }

    public abstract void onAnimationFinish();
}
