/*
 * OK button handler for the backup result dialog; cancelling rather than dismissing lets that
 * dialog's cancel listener run.
 */
package app.core;

import android.content.DialogInterface;

final class BackupCancelListener implements DialogInterface.OnClickListener {

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
