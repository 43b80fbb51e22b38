/*
 * Receives the answer to the bar choice request and stores it in HebDateBarNotifier.barState
 * before the bar is shown or hidden; any exception during the update is logged to Crashlytics and
 * not passed on.
 */
package app.core;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

final class BarResultCallback implements CalendarUtils.ResultCallback {
    private Context context;

    BarResultCallback(final Context context) {
        this.context = context;
    }

    @Override
    public final void onResult(int choice) {
        try {
            if (choice == 5624) {
                HebDateBarNotifier.barState = 1;
                HebDateBarNotifier.updateBar(context, true);
            } else if (choice == 5621) {
                HebDateBarNotifier.barState = 2;
                HebDateBarNotifier.updateBar(context, true);
            } else {
                HebDateBarNotifier.barState = 0;
                HebDateBarNotifier.updateBar(context, false);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
}
