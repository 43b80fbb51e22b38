package app.core;

import com.nortetec.hebdate.MainActivity;

public final class MainInitTask implements Runnable {

    private MainActivity activity;

    public MainInitTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The time zone is loaded and stored first, so today's date, the header refresh and the
        // midnight update below all use the loaded zone.
        MainActivity.assignTimeZone(activity, CalendarUtils.getTimeZoneId(activity.getApplicationContext(),
                MainActivity.getRefreshRunnable(activity)));
        MainActivity.updateTimeZone(activity, MainActivity.getTimeZone(activity));
        activity.setLoading(true);
        CalendarUtils.refresh(
                MainActivity.getHandler(activity),
                MainActivity.getRefreshRunnable(activity),
                MainActivity.getTimeZone(activity));
    }
}
