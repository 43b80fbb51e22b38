/*
 * Hides the restore dialog's OK button once shown, because AlertDialog buttons exist only after
 * showing; onPostExecute reveals it again.
 */
package app.core;

import android.content.DialogInterface;
import android.view.View;

final class ReadTaskShowListener implements DialogInterface.OnShowListener {

	private ReadFileTask task;

	ReadTaskShowListener(ReadFileTask task) {
		this.task = task;
	}

	@Override
	public final void onShow(DialogInterface dialog) {
		task.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.INVISIBLE);
	}
}
