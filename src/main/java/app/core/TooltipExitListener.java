/*
 * Ends a tooltip's fade-out: clears itself from the view's animator, then lets
 * TooltipRemoveListener take the bubble out.
 */
package app.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Removes a tooltip once its fade-out animation has ended.
 */
final class TooltipExitListener extends AnimatorListenerAdapter {
    private final Tooltip.TooltipView tooltipView;
    private final TooltipRemoveListener removeListener;

    TooltipExitListener(Tooltip.TooltipView tooltipView, TooltipRemoveListener removeListener) {
        this.tooltipView = tooltipView;
        this.removeListener = removeListener;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // The view's animator keeps its listener for later animations, such as another fade-in.
        tooltipView.animate().setListener(null);
        removeListener.run();
    }
}
