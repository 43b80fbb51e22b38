package app.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * When a fade ends, flips the calendar view unless skipFlip is set, setting the static flipped
 * flag to the opposite of flippedPrevious. It then recomputes layout and redraws.
 */
final class FadeEndListener extends AnimatorListenerAdapter {
    private CalendarView view;

    FadeEndListener(CalendarView view) {
        this.view = view;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        if (!this.view.skipFlip) {
            CalendarView.toggleFlip(view);
            CalendarView.flipped = CalendarView.flippedPrevious ? false : true;
        }
        CalendarView.prepareLayout(view);
        view.invalidate();
    }
}
