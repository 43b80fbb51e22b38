/*
 * Content observer that asks the activity's current fragment to refresh whenever the observed
 * content changes, including changes this app makes itself.
 */
package app.core;

import android.database.ContentObserver;
import android.os.Handler;

import com.nortetec.hebdate.MainActivity;

public final class CalendarObserver extends ContentObserver {

    private MainActivity activity;

    public CalendarObserver(MainActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    @Override
    public final boolean deliverSelfNotifications() {
        // Returning true means changes made through this app also call onChange, not only changes
        // made by other apps.
        return true;
    }

    @Override
    public final void onChange(boolean selfChange) {
        // Notifications that arrive while there is no current fragment are ignored.
        if (MainActivity.getCurrentFragment(activity) != null) {
            MainActivity.getCurrentFragment(activity).refresh();
        }
    }
}
