/*
 * Cancel listener for the backup result dialog: it calls CalendarUtils.resetState on the Prefs
 * activity and then finishes it.
 */
package app.core;

import android.content.DialogInterface;

final class FinishOnCancelListener implements DialogInterface.OnCancelListener {

	private Prefs prefs;

	FinishOnCancelListener(Prefs prefs) {
		this.prefs = prefs;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		CalendarUtils.resetState(prefs);
		prefs.finish();
	}
}
