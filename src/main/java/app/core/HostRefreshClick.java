/*
 * Click listener that asks the host to refresh its picker, ignoring clicks until the host's ready
 * flag is set.
 */
package app.core;

import android.view.View;

final class HostRefreshClick
	implements android.view.View.OnClickListener
{

	private RadioIdMapper host;

	HostRefreshClick(RadioIdMapper properevent)
	{
		super();
		host = properevent;
	}

	public final void onClick(View view)
	{
		if (!host.ready)
		{
			return;
		} else
		{
			host.refreshPicker();
			return;
		}
	}

}
