/*
 * Container that SwipeHintOverlay wraps around a hint view, so that touching the view reveals the
 * hints or keeps them showing.
 */
package app.core;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.LinearLayout;

final class HintLayout extends LinearLayout
{

	private SwipeHintOverlay overlay;

	 HintLayout(SwipeHintOverlay swipehintoverlay, Context context)
	{
		super(context);
		overlay = swipehintoverlay;
	}

	public final boolean onInterceptTouchEvent(MotionEvent motionevent)
	{
		// For action 0 the gesture is consumed while an animation is running, and also when this
		// touch starts showing the hints. If hints already show, the hide timer restarts and the
		// touch reaches the child.
		if (motionevent.getAction() == 0)
		{
			if (overlay.animatorSet.isStarted())
				return true;
			if (overlay.visible)
			{
				overlay.handler.removeCallbacks(overlay.hideRunnable);
				overlay.handler.postDelayed(overlay.hideRunnable, 2500L);
				return false;
			} else
			{
				overlay.animateHints(true);
			}
			return true;
		} else
		{
			return super.onInterceptTouchEvent(motionevent);
		}
	}
}
