package app.core;

import android.view.ViewGroup;

/**
 * Takes a tooltip out of the view it was added to.
 */
final class TooltipRemoveListener implements Runnable {
    private final Tooltip.TooltipView tooltipView;

    TooltipRemoveListener(Tooltip.TooltipView tooltipView) {
        this.tooltipView = tooltipView;
    }

    @Override
    public final void run() {
        tooltipView.removeCallbacks(tooltipView);
        if (tooltipView.getParent() instanceof ViewGroup) {
            ((ViewGroup) tooltipView.getParent()).removeView(tooltipView);
        }
    }
}
