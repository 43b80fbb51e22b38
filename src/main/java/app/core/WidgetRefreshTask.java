/*
 * Task that makes sure a default type is stored in preferences, using the application context and
 * the time at which it runs.
 */
package app.core;

import com.nortetec.hebdate.MainActivity;

public final class WidgetRefreshTask implements Runnable {

    private MainActivity activity;

    public WidgetRefreshTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The application context is used so that the preference work does not keep the activity
        // alive.
        Prefs.ensureDefaultType(activity.getApplicationContext(), System.currentTimeMillis());
    }
}
