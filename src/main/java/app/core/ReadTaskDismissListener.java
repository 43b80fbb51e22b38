/*
 * OK button on the restore dialog; it cancels rather than dismisses, so the cancel listener
 * finishes the activity.
 */
package app.core;

import android.content.DialogInterface;

final class ReadTaskDismissListener implements DialogInterface.OnClickListener {

	private ReadFileTask task;

	ReadTaskDismissListener(ReadFileTask task) {
		this.task = task;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
