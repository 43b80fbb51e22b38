/*
 * Dialog button handler that turns the date bar preference off through Prefs.disableHebdatebar,
 * then forces HebDateBarNotifier to apply the bar state again.
 */
package app.core;

import android.content.DialogInterface;

import com.nortetec.hebdate.MainActivity;

public final class BarEnableListener implements DialogInterface.OnClickListener {
    private MainActivity activity;

    BarEnableListener(final MainActivity a) {
        activity = a;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Prefs.disableHebdatebar(activity);
        HebDateBarNotifier.applyEnabled(activity, true);
    }
}
