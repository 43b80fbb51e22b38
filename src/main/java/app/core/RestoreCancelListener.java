/*
 * Cancel button of the restore confirmation; the confirm dialog has no cancel listener, so this
 * just closes it.
 */
package app.core;

import android.content.DialogInterface;

final class RestoreCancelListener implements DialogInterface.OnClickListener {

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
