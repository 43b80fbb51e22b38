/*
 * Runs when the restore dialog is cancelled: it resets calendar state through CalendarUtils and
 * finishes the activity the task was started from.
 */
package app.core;

import android.content.DialogInterface;

final class ReadTaskCancelListener implements DialogInterface.OnCancelListener {

	private ReadFileTask task;

	ReadTaskCancelListener(ReadFileTask task) {
		this.task = task;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		CalendarUtils.resetState(task.activity);
		task.activity.finish();
	}
}
