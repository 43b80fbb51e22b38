/*
 * Delayed task for SwipeHintOverlay's hide timer. When the hints are showing it animates them
 * away; otherwise it does nothing.
 */
package app.core;

final class HideHintRunnable
	implements Runnable
{

	private SwipeHintOverlay overlay;

	HideHintRunnable(SwipeHintOverlay swipehintoverlay)
	{
		super();
		overlay = swipehintoverlay;
	}

	public final void run()
	{
		if (overlay.visible)
		{
			overlay.animateHints(true);
			return;
		} else
		{
			return;
		}
	}
}
