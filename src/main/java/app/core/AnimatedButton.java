/*
 * Sets up AnimatedButtonBase for an image button with enter and exit interpolators and an
 * animation loaded from a resource id.
 */
package app.core;

import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

public final class AnimatedButton extends AnimatedButtonBase {
    public AnimatedButton(final ImageButton imageButton) {
        super(imageButton);
        this.enterInterpolator = new EnterInterpolator();
        this.exitInterpolator = new ExitInterpolator();
        this.animation = AnimationUtils.loadAnimation(this.button.getContext(), 2130771987);
    }
}
