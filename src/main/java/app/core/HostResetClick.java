/*
 * Click listener that resets the host's selection and then runs updateSelection, in that order, so
 * the update sees the reset state.
 */
package app.core;

import android.view.View;

final class HostResetClick
	implements android.view.View.OnClickListener
{

	private RadioIdMapper host;

	HostResetClick(RadioIdMapper properevent)
	{
		super();
		host = properevent;
	}

	public final void onClick(View view)
	{
		RadioIdMapper.resetSelection(host);
		RadioIdMapper.updateSelection(host);
	}

}
