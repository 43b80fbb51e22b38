/*
 * Turns the preference's confirm dialog into a settings backup. On a positive close inside the
 * Prefs activity, API 19 and up asks the system document picker for a target, and the result
 * reaches the activity under request code 40. Older versions write straight to a fixed file in the
 * backup directory. writeBackup does the writing through SettingsBackup and then shows a result
 * dialog.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.preference.DialogPreference;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BackupPreference extends DialogPreference {

    public BackupPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BackupPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);        

        if (positiveResult && getContext() instanceof Prefs) {
        	Prefs activity = (Prefs) getContext();
        	
        	if (Build.VERSION.SDK_INT >= 19) {
            	Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            	intent.addCategory(Intent.CATEGORY_OPENABLE);
            	intent.setType("application/octet-stream");
            	intent.putExtra(Intent.EXTRA_TITLE, "backup.hebdate");
                intent.putExtra("android.content.extra.SHOW_ADVANCED", true);

            	activity.startActivityForResult(intent, 40);
        	} else {
	        	File backupFile = new File(Prefs.getBackupDirectory(), "backup.hebdate");
                writeBackup(activity, backupFile, null);
        	}
        }
    }
    
    /**
     * A non-null backupFile wins over uri. The method returns true only when SettingsBackup
     * produced a message. An IOException leaves msg null, so the failure dialog is shown, but when
     * no stream could be opened it returns false without showing any dialog.
     */
    public static boolean writeBackup(final Prefs activity, File backupFile, Uri uri) {
    	String msg = null;
    	OutputStream out = null;
        ParcelFileDescriptor pfd = null;

    	try {
    		// For a uri, a write-mode descriptor must open first; if it is null no stream is made.
    		// It is otherwise only kept to be closed below.
    		if (backupFile != null) {
    			out = new FileOutputStream(backupFile); 
    		} else if (uri != null && (pfd = activity.getContentResolver().openFileDescriptor(uri, "w")) != null) {
    			out = activity.getContentResolver().openOutputStream(uri);
    		}

    		if (out != null) {
        		msg = SettingsBackup.writeBackup(activity, out, false);
    		} else {
                return false;
            }
    	} catch (IOException e) {
    		// ignore
    	} finally {
    		// Both handles are closed here, also on the early return false, and errors from
    		// closing are swallowed.
    		try {
    			if (out != null) out.close();
    			if (pfd != null) pfd.close();
    		} catch (IOException e) {
    			// ignore
    		}
        }
    	
    	// Show result dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle(dialogBuilder.getContext().getText(R.string.prefs_backup));

        if (msg != null) {
        	// A null backupFile means the uri path was taken, so the generic storage message is
        	// used instead of a file path.
        	String message = backupFile == null ? activity.getString(R.string.backup_sdcard) : activity.getString(R.string.backup_file, backupFile.getPath());
            dialogBuilder.setMessage(message + "\n" + msg);
            dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
        	// Only a successful backup finishes the activity when this dialog is cancelled, which
        	// its OK button does.
        	dialogBuilder.setOnCancelListener(new FinishOnCancelListener(activity));
        } else {
        	dialogBuilder.setMessage(dialogBuilder.getContext().getText(R.string.backup_failure_sdcard));
        	dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        }

        dialogBuilder.setNegativeButton(activity.getString(android.R.string.ok), new BackupCancelListener());
        
        dialogBuilder.create().show();
        return msg != null;
    }

}
