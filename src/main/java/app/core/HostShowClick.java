/*
 * Click listener that, once the host is ready, builds a ChoiceDialog from the host's entries and
 * title. It wires the host's dismiss listener, marks the picker as showing, then passes the start,
 * end and initial millis and the auto-dismiss runnable.
 */
package app.core;

import android.view.View;

final class HostShowClick
	implements android.view.View.OnClickListener
{

	private RadioIdMapper host;

	HostShowClick(RadioIdMapper properevent)
	{
		super();
		host = properevent;
	}

	public final void onClick(View view)
	{
		if (!host.ready)
			return;
		// The third argument is true only when the host is neither in dialog mode nor embedded.
		host.picker = new ChoiceDialog(host.entries, host.title, !host.dialogMode && !host.embedded);
		host.picker.owner = host;
		ChoiceDialog choicedialog = host.picker;
		HostDismissListener hostdismisslistener = RadioIdMapper.createDismissListener(host);
		// The listener is attached to the dialog only if it already exists, and it is also stored
		// on the ChoiceDialog.
		if (choicedialog.dialog != null)
			choicedialog.dialog.setOnDismissListener(hostdismisslistener);
		choicedialog.dismissListener = hostdismisslistener;
		host.pickerShowing = true;
		ChoiceDialog choicedialog1 = host.picker;
		long l = host.startMillis;
		long l1 = host.endMillis;
		long l2 = host.initialMillis;
		HostAutoDismiss hostautodismiss = host.autoDismiss;
		choicedialog1.setRange(l, l1, l2);
		choicedialog1.autoDismiss = hostautodismiss;
	}
}
