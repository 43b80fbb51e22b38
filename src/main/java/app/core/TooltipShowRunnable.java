package app.core;

import android.view.View;
import android.view.ViewGroup;

/**
 * Adds a tooltip to the window's decor view, just below its anchor, and fades it in.
 */
final class TooltipShowRunnable implements Runnable {
    private final Tooltip tooltip;
    private final ViewGroup decorView;

    TooltipShowRunnable(Tooltip tooltip, ViewGroup decorView) {
        this.tooltip = tooltip;
        this.decorView = decorView;
    }

    @Override
    public final void run() {
        View anchor = tooltip.anchorView;
        Tooltip.TooltipView view = tooltip.tooltipView;
        // An anchor that has left the window by now gets no tooltip.
        if (anchor.getWindowToken() == null || view.getParent() != null) {
            return;
        }
        int[] anchorLocation = new int[2];
        anchor.getLocationInWindow(anchorLocation);
        decorView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setX(anchorLocation[0]);
        view.setY(anchorLocation[1] + anchor.getHeight());
        view.onShown();
    }
}
