/*
 * Runnable that acts only when the host's fade animator is idle and the content view is fully
 * transparent. In that case it records the current time as lastShownTime and makes the overlay
 * view opaque.
 */
package app.core;

final class HostFadeInRunner
	implements Runnable
{

	private RadioIdMapper host;

	 HostFadeInRunner(RadioIdMapper properevent)
	{
		super();
		host = properevent;
	}

	public final void run()
	{
		if (!host.fadeAnimator.isRunning() && host.contentView.getAlpha() == 0.0F)
		{
			host.lastShownTime = System.currentTimeMillis();
			host.overlayView.setAlpha(1.0F);
		}
	}

}
