/*
 * Animator listener for an animation on the host. On start it saves the content view's layer type,
 * sets another for the run, cancels the pending hide runnable and changes the overlay view's
 * visibility. Cancel only restores the layer type; end restores it and then calls
 * RadioIdMapper.finishHide.
 */
package app.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

final class HostAnimatorListener extends AnimatorListenerAdapter
{

	private RadioIdMapper host;
	/**
	 * Layer type read at animation start, so that cancel or end can put it back.
	 */
	private int savedLayerType;

	HostAnimatorListener(RadioIdMapper properevent)
	{
		super();
		host = properevent;
	}

	public final void onAnimationStart(Animator animator)
	{
		savedLayerType = LayerTypeCompat.getLayerType(host.contentView);
		LayerTypeCompat.setLayerType(host.contentView, 2, null);
		host.overlayView.removeCallbacks(host.hideRunnable);
		host.overlayView.setVisibility(8);
	}

	public final void onAnimationCancel(Animator animator)
	{
		LayerTypeCompat.setLayerType(host.contentView, savedLayerType, null);
	}

	public final void onAnimationEnd(Animator animator)
	{
		LayerTypeCompat.setLayerType(host.contentView, savedLayerType, null);
		RadioIdMapper.finishHide(host);
	}

}
