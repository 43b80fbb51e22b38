/*
 * OK button of the restore confirmation: starts a ReadFileTask with the file or uri captured at
 * construction, which shows its own progress dialog and reads off the main thread.
 */
package app.core;

import android.content.DialogInterface;
import android.net.Uri;

import java.io.File;

final class RestoreConfirmListener implements DialogInterface.OnClickListener {

	private Prefs activity;
	private File file;
	private Uri uri;
	RestoreConfirmListener(Prefs activity, File file, Uri uri) {
		this.activity = activity;
		this.file = file;
		this.uri = uri;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		new ReadFileTask(activity, file, uri).execute();
	}
}
