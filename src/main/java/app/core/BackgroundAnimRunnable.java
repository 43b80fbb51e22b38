/*
 * Runs once on the welcome image view after WelcomeActivity.bindImage posts it: fills the view
 * with the tiled background bitmap and starts an endlessly restarting animator whose values
 * ScrollUpdateListener turns into scroll offsets.
 */
package app.core;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.ImageView;

final class BackgroundAnimRunnable implements Runnable {
    final ImageView imageView;
    final WelcomeActivity activity;

    BackgroundAnimRunnable(WelcomeActivity a, ImageView i) {
        activity = a;
        imageView = i;
    }

    @Override
    public final void run() {
        imageView.setImageBitmap(WelcomeActivity.createBackgroundBitmap(activity));
        int halfWidth = imageView.getWidth() / 2;
        int halfHeight = imageView.getHeight() / 2;
        // Negative padding lets the bitmap extend half the view past each edge, so there is
        // picture to scroll into.
        imageView.setPadding(-halfWidth, -halfHeight, -halfWidth, -halfHeight);
        imageView.setVisibility(View.VISIBLE);
        // The first halfHeight*6 values drive the vertical sweep and the rest the horizontal one,
        // e.g. a 400x600 view animates 0..3000 with vertical for 0..1799.
        ValueAnimator animator = ValueAnimator.ofInt(0, (halfWidth * 6) + (halfHeight * 6));
        animator.setDuration(12000);
        animator.addUpdateListener(new ScrollUpdateListener(this, halfHeight, halfWidth));
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.start();
    }

}
