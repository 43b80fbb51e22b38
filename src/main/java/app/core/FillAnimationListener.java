/*
 * Drives a progress drawable's segment fill around one animation. On start it zeroes every value,
 * gives each listed segment a tiny amount and applies start/end overrides. On end it resets both
 * overrides to -1. Each change is followed by a BackgroundUtil refresh so the drawable redraws.
 */
package app.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import java.util.Arrays;

final class FillAnimationListener extends AnimatorListenerAdapter {
    private AnimatedProgress.ProgressListener listener;
    private AnimatedProgress target;
    private int[] ids;
    private float startValue;
    private float endValue;

    FillAnimationListener(AnimatedProgress.ProgressListener listener, AnimatedProgress target,
                          int[] ids, float startValue, float endValue) {
        this.listener = listener;
        this.target = target;
        this.ids = ids;
        this.startValue = startValue;
        this.endValue = endValue;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        AnimatedProgress drawable = listener.progress;
        Arrays.fill(drawable.values, 0);
        BackgroundUtil.refresh(drawable);

        for (int id : ids) {
            // Each listed segment gets 1e-5, just above the zero that the fill above left in every
            // value.
            listener.progress.setSegment(id, 1e-5f);
        }

        listener.progress.overrideStart = startValue;
        listener.progress.overrideEnd = endValue;
        BackgroundUtil.refresh(listener.progress);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // -1 in both overrides undoes the start and end values applied when the animation began.
        listener.progress.overrideStart = -1;
        listener.progress.overrideEnd = -1;
        BackgroundUtil.refresh(listener.progress);
    }
}
