/*
 * Turns the preference's confirm dialog into a settings restore. On a positive close inside the
 * Prefs activity, API 19 and up opens the system document picker, with the result delivered to the
 * activity under request code 41. Older versions go straight to confirming the fixed backup file
 * in the backup directory. showRestoreConfirm asks for confirmation and hands the chosen source to
 * RestoreConfirmListener.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.preference.DialogPreference;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;

import java.io.File;

public class RestorePreference extends DialogPreference {

    public RestorePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RestorePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);        

        // The instanceof check skips everything when the preference is hosted outside Prefs.
        if (positiveResult && getContext() instanceof Prefs) {
        	final Prefs activity = (Prefs) getContext();
        	
        	if (Build.VERSION.SDK_INT >= 19) {
            	Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            	intent.addCategory(Intent.CATEGORY_OPENABLE);
            	intent.setType("application/octet-stream");
            	intent.putExtra(Intent.EXTRA_TITLE, "backup.hebdate");
                intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
            	
            	activity.startActivityForResult(intent, 41);
        	} else {
	        	File backupFile = new File(Prefs.getBackupDirectory(), "backup.hebdate");
	        	showRestoreConfirm(activity, backupFile, null);
        	}
        }
    }
    
    /**
     * The task reads file when it is non-null and falls back to uri otherwise.
     */
    public static void showRestoreConfirm(Prefs activity, File file, Uri uri) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle(dialogBuilder.getContext().getText(R.string.prefs_restore));
        dialogBuilder.setMessage(dialogBuilder.getContext().getText(R.string.restore_prompt));
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        dialogBuilder.setPositiveButton(activity.getString(android.R.string.ok), new RestoreConfirmListener(activity, file, uri));
        dialogBuilder.setNegativeButton(activity.getString(android.R.string.cancel), new RestoreCancelListener());
        
        dialogBuilder.create().show();
    }
}
