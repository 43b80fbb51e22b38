/*
 * Animation listener that, when an animation ends, passes its stored event code to the bar's Ȉ
 * method; start and repeat are ignored.
 */
package app.core;

import android.support.design.widget.BaseTransientBottomBar;
import android.view.animation.Animation;

public final class SnackbarAnimationListener implements Animation.AnimationListener {

    /**
     * Event code fixed at construction and handed back unchanged each time the animation ends.
     */
    final int event;

    final BaseTransientBottomBar bar;

    SnackbarAnimationListener(BaseTransientBottomBar baseTransientBottomBar, int i) {
        this.bar = baseTransientBottomBar;
        this.event = i;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        this.bar.Ȉ(this.event);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }
}
