/*
 * Global focus listener that treats focus landing on the hint layout, or on a descendant found by
 * the new view's id, as activity. While hints show it restarts the 2500 ms hide timer; otherwise
 * it animates them back in.
 */
package app.core;

import android.view.View;

final class HintFocusListener
	implements android.view.ViewTreeObserver.OnGlobalFocusChangeListener
{

	private HintLayout hintLayout;
	private SwipeHintOverlay overlay;

	HintFocusListener(SwipeHintOverlay swipehintoverlay, HintLayout hintlayout)
	{
		super();
		overlay = swipehintoverlay;
		hintLayout = hintlayout;
	}

	public final void onGlobalFocusChanged(View oldFocus, View newFocus)
	{
		if (newFocus != null && (hintLayout == newFocus || ((View) (hintLayout)).findViewById(newFocus.getId()) != null))
		{
			if (overlay.visible)
			{
				overlay.handler.removeCallbacks(overlay.hideRunnable);
				overlay.handler.postDelayed(overlay.hideRunnable, 2500L);
			} else
			{
				overlay.animateHints(true);
			}
			return;
		} else
		{
			return;
		}
	}
}
