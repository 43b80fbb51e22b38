/*
 * Commits the host's choice first. It then dismisses the host in dialog mode, or finishes the
 * activity when the host is neither in dialog mode nor embedded.
 */
package app.core;

import android.view.View;

final class HostCloseClick
	implements android.view.View.OnClickListener
{

	private RadioIdMapper host;

	HostCloseClick(RadioIdMapper properevent)
	{
		super();
		host = properevent;
	}

	public final void onClick(View view)
	{
		host.commitChoice();
		if (host.dialogMode)
			host.dismiss();
		else
		if (!host.embedded)
			host.getActivity().finish();
	}

}
