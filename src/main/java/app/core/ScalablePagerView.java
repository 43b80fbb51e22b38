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
        }
        return super.dispatchTouchEvent(event);
    }
}
