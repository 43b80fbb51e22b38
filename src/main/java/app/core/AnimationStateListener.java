/*
 * Keeps a calendar view's animating flag in step with an animator: the flag is set on start and
 * cleared on cancel or end. Only a normal end also runs the view's finish hook and then requests a
 * redraw.
 */
package app.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

final class AnimationStateListener extends AnimatorListenerAdapter {
    private CalendarView view;

    AnimationStateListener(CalendarView view) {
        this.view = view;
    }

    @Override
    public final void onAnimationStart(Animator animation) {
        this.view.animating = true;
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
        this.view.animating = false;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        this.view.animating = false;
        this.view.onAnimationFinished();
        this.view.invalidate();
    }
}
