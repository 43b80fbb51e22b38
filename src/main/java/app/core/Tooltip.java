package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.TextView;

/**
 * A one-off hint bubble pointing at an anchor view. InfoFragment builds it, sets up its
 * TooltipView and posts a TooltipShowRunnable, which adds the bubble to the window's decor view.
 */
final class Tooltip {
    final View anchorView;
    final TooltipView tooltipView;

    Tooltip(ContextHolder holder, View anchorView) {
        this.anchorView = anchorView;
        this.tooltipView = new TooltipView(holder.context);
    }

    /**
     * Unwraps the context to the Activity behind it, so the bubble can reach the window; a context
     * with no Activity behind it is returned as it is.
     */
    static Context resolveContext(Context context) {
        Context current = context;
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) {
                return current;
            }
            current = ((ContextWrapper) current).getBaseContext();
        }
        return context;
    }

    static final class ContextHolder {
        final Context context;

        ContextHolder(Context context) {
            this.context = context;
        }
    }

    enum Position {
        BOTTOM
    }

    static final class FadeAnimation {
        long duration = 400L;
    }

    /**
     * The bubble itself. A tap hides it when clickToHide is set; with autoHide it hides itself
     * duration ms after it is shown.
     */
    static final class TooltipView extends TextView implements View.OnClickListener, Runnable {
        final FadeAnimation animation = new FadeAnimation();
        Position position = Position.BOTTOM;
        boolean autoHide;
        boolean clickToHide;
        long duration;

        TooltipView(Context context) {
            super(context);
            int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
            setPadding(padding, padding, padding, padding);
            setOnClickListener(this);
        }

        void setAutoHide(boolean autoHide) {
            this.autoHide = autoHide;
        }

        void setDuration(long duration) {
            this.duration = duration;
        }

        void setClickToHide(boolean clickToHide) {
            this.clickToHide = clickToHide;
        }

        void setColor(int color) {
            setBackgroundColor(color);
        }

        void setPosition(Position position) {
            this.position = position;
        }

        /**
         * Called once the bubble is in the window: fades it in and starts the auto-hide timer.
         */
        void onShown() {
            setAlpha(0.0f);
            animate().alpha(1.0f).setDuration(animation.duration);
            if (autoHide) {
                postDelayed(this, duration);
            }
        }

        /**
         * Fades the bubble out and then takes it out of the window.
         */
        @Override
        public void run() {
            if (getParent() != null) {
                animate().alpha(0.0f).setDuration(animation.duration)
                        .setListener(new TooltipExitListener(this, new TooltipRemoveListener(this)));
            }
        }

        @Override
        public void onClick(View view) {
            if (clickToHide) {
                run();
            }
        }
    }
}
