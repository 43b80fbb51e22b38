package app.core;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * The day pager: a ViewPager that also hands every touch event to a scale detector, so a pinch
 * scales the pages' text while a swipe still moves a day.
 */
public class ScalablePagerView extends ViewPager {
    private ScaleGestureDetector scaleGestureDetector;
    private boolean scaling;

    public ScalablePagerView(Context context) {
        super(context);
    }

    public ScalablePagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScaleGestureDetector(ScaleGestureDetector scaleGestureDetector) {
        this.scaleGestureDetector = scaleGestureDetector;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (scaleGestureDetector != null) {
            scaleGestureDetector.onTouchEvent(event);
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                scaling = false;
            }
            if (scaleGestureDetector.isInProgress() && !scaling) {
                // A pinch scales the text: the pager drops the rest of the gesture, so it stays on
                // its day.
                scaling = true;
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
            }
            if (scaling) {
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
