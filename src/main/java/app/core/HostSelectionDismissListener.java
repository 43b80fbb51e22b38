/*
 * Dismiss listener for the selection dialog. A pending index of -1 means nothing was picked: the
 * radio group goes back to the last choice, or to the default choice when the last choice is 0.
 */
package app.core;

import android.content.DialogInterface;

public final class HostSelectionDismissListener
	implements android.content.DialogInterface.OnDismissListener
{

	private RadioIdMapper host;

	HostSelectionDismissListener(RadioIdMapper properevent)
	{
		super();
		host = properevent;
	}

	public final void onDismiss(DialogInterface dialoginterface)
	{
		// After a pick, the current choice becomes the last choice and the picked index becomes
		// selectedIndex.
		if (host.pendingSelection.index != -1)
		{
			host.lastChoice = host.choice;
			host.selectedIndex = host.pendingSelection.index;
		} else
		{
			int i;
			int j;
			if (host.lastChoice != 0)
				i = host.lastChoice;
			else
				i = host.defaultChoice;
			j = RadioIdMapper.toRadioId(i);
			if (host.radioGroup != null)
				host.radioGroup.check(j);
			if (j == -1)
				host.pendingSelection.index = -1;
		}
		// The host is not notified of the choice while it is recreating.
		if (!host.recreating)
			RadioIdMapper.notifyChoiceChanged(host);
	}

}
