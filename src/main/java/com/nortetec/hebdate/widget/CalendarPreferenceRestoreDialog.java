/*
 * Provides a preference dialog that, when confirmed, asks its hosting context to restore a backup.
 * It acts only if that context implements BackupHandler.
 */
package com.nortetec.hebdate.widget;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import common.BackupHandler;

public class CalendarPreferenceRestoreDialog extends DialogPreference {
	public CalendarPreferenceRestoreDialog(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CalendarPreferenceRestoreDialog(Context context, AttributeSet attrs) {	
		super(context, attrs);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// A cancelled dialog, or a host that is not a BackupHandler, does nothing.
		if (positiveResult && 
				(getContext() instanceof BackupHandler)) {
			BackupHandler callback = (BackupHandler) getContext();
			callback.restore();
		}
	}
}
