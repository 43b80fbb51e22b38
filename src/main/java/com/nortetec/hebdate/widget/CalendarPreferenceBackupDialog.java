/*
 * Provides a preference dialog that, when confirmed, asks its hosting context to back up. It acts
 * only if that context implements BackupHandler.
 */
package com.nortetec.hebdate.widget;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import common.BackupHandler;

public class CalendarPreferenceBackupDialog extends DialogPreference {
	public CalendarPreferenceBackupDialog(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CalendarPreferenceBackupDialog(Context context, AttributeSet attrs) {	
		super(context, attrs);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// A cancelled dialog, or a host that is not a BackupHandler, does nothing.
		if (positiveResult && 
				(getContext() instanceof BackupHandler)) {
			BackupHandler callback = (BackupHandler) getContext();
			callback.backup();
		}
	}
}
