package core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nortetec.hebdate.MainActivity;

/**
 * Registered by the main screen while it is resumed, for time, date and time zone changes. Each
 * change reloads the shown time zone and today's date through the screen's refresh task.
 */
public final class TimeChangeReceiver extends BroadcastReceiver {

    private final MainActivity activity;

    public TimeChangeReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        MainActivity.getRefreshRunnable(activity).run();
    }
}
