/*
 * Click listener that toggles the host's expanded state through RadioIdMapper.toggleExpanded on
 * every click, whichever view was clicked.
 */
package app.core;

import android.view.View;

final class HostToggleClick
	implements android.view.View.OnClickListener
{

	private RadioIdMapper host;

	HostToggleClick(RadioIdMapper properevent)
	{
		super();
		host = properevent;
	}

	public final void onClick(View view)
	{
		RadioIdMapper.toggleExpanded(host);
	}

}
