/*
 * Restores settings from a backup on a background thread while a progress dialog is shown.
 * onPreExecute builds a non-cancelable dialog whose OK button is hidden once it is shown.
 * doInBackground reads the file or uri through SettingsBackup. onPostExecute swaps the spinner for
 * the result text and makes the dialog cancelable again. Cancelling it, through OK or back, resets
 * state and finishes the activity via listener classes that share the dialog field.
 */
package app.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

final class ReadFileTask extends AsyncTask {

	final Activity activity;
	/**
	 * Set in onPreExecute before the dialog is shown, so the show listener and onPostExecute can
	 * reach it.
	 */
	AlertDialog dialog;
	
	private File file;
	private Uri uri;
	
	ReadFileTask(Prefs activity, File file, Uri uri) {
		this.activity = activity;
		this.file = file;
		this.uri = uri;
	}

	@Override
	protected final Object doInBackground(Object[] notUsed) {
		return readContent();
	}

	@Override
	protected final void onPostExecute(Object result) {
		// Non-null text from SettingsBackup means success; null covers a missing source or a file
		// that could not be opened.
		String msg = (String) result;
		super.onPostExecute(msg);
        dialog.findViewById(R.id.progress).setVisibility(View.GONE);
        dialog.findViewById(R.id.progress_hidden).setVisibility(View.VISIBLE);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.INVISIBLE);
        
        dialog.setTitle(activity.getString(R.string.restore_title));
        
        TextView message = (TextView) dialog.findViewById(R.id.message);
        
        if (msg != null) {
        	message.setText(msg + "\n" + activity.getString(R.string.restore_done));
        	dialog.setIcon(android.R.drawable.ic_dialog_info);
        } else {
        	message.setText(activity.getString(R.string.restore_failure));
        	dialog.setIcon(android.R.drawable.ic_dialog_alert);
        }
        
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
        // Back can cancel only from here on, so the user cannot leave while the read is running.
        dialog.setCancelable(true);
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
		dialogBuilder.setTitle(dialogBuilder.getContext().getText(R.string.prefs_restore));
		dialogBuilder.setView(R.layout.restore_progress);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setOnCancelListener(new ReadTaskCancelListener(this));
		dialogBuilder.setNegativeButton(activity.getString(android.R.string.ok), new ReadTaskDismissListener(this));
		
        dialog = dialogBuilder.create();
        dialog.setOnShowListener(new ReadTaskShowListener(this));
		dialog.show();
	}
	
	@SuppressWarnings("resource")
	private String readContent() {
		String msg = null;
		InputStream in = null;
		
		try {
			// A file takes precedence over a uri; with neither, null is returned and the failure
			// text is shown.
			if (file != null) {
				in = new FileInputStream(file);
			} else if (uri != null) {
				in = activity.getContentResolver().openInputStream(uri);
			}
			
			if (in != null) {
				msg = SettingsBackup.readBackup(activity, in);
			} else {
                return null;
            }
		} catch (FileNotFoundException e) {
			// ignore
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) {
				// ignore
			}
		}
		
		return msg;
	}
}
