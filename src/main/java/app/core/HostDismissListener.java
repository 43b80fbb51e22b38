/*
 * Clears the host's pickerShowing flag when the picker dialog is dismissed, except while the host
 * is recreating, when the flag is left unchanged.
 */
package app.core;

import android.content.DialogInterface;

public final class HostDismissListener
	implements android.content.DialogInterface.OnDismissListener
{

	private RadioIdMapper host;

	HostDismissListener(RadioIdMapper properevent)
	{
		super();
		host = properevent;
	}

	public final void onDismiss(DialogInterface dialoginterface)
	{
		if (!host.recreating)
			host.pickerShowing = false;
	}
}
