/*
 * Turns the background animator's value into scroll offsets for the welcome image, sweeping the
 * oversized bitmap to and fro first vertically, then horizontally.
 */
package app.core;

import android.animation.ValueAnimator;

final class ScrollUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    private BackgroundAnimRunnable runnable;
    private int halfHeight;
    private int halfWidth;

    ScrollUpdateListener(BackgroundAnimRunnable r, int hh, int hw) {
        runnable = r;
        halfHeight = hh;
        halfWidth = hw;
    }

    // Sweeps vertically first, then horizontally; each sweep moves one way and back,
    // pauses, moves the other way and back, then pauses again.
    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // After cancelling, this final update still applies its offset.
        if (runnable.activity.isFinishing())
            animation.cancel();
        int val = (int) animation.getAnimatedValue();
        boolean isM = false;
        int moveDist = halfHeight;
        // Values from halfHeight*6 up belong to the horizontal phase and are rebased to start at
        // zero.
        if (val >= (halfHeight * 6)) {
            isM = true;
            val -= halfHeight * 6;
            moveDist = halfWidth;
        }
        int pixels = 0;
        // With moveDist 100, values 50 and 150 both give -50, values 200 to 299 give 0 (pause),
        // and values 350 and 450 give +50.
        if (val < moveDist)
            pixels = -val;
        else if (val >= moveDist && val < (moveDist << 1))
            pixels = -moveDist + (val - moveDist);
        else if (val >= (moveDist * 3) && val < (moveDist << 2))
            pixels = val - (moveDist * 3);
        else if (val >= (moveDist << 2) && val < (moveDist * 5))
            pixels = moveDist - (val - (moveDist << 2));
        // Offsets are scaled to four fifths, so a -100 swing moves only 80 pixels.
        pixels = (pixels << 2) / 5;
        runnable.imageView.setScrollX(isM ? -pixels : 0);
        runnable.imageView.setScrollY(isM ? 0 : -pixels);
    }
}
