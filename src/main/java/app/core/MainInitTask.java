package app.core;

import com.nortetec.hebdate.MainActivity;

public final class MainInitTask implements Runnable {

    private MainActivity activity;

    public MainInitTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The view type is resolved and stored first, so the date, the view refresh and the
        // widgets below all use the resolved value.
        MainActivity.setViewType(activity, CalendarUtils.resolveViewType(activity.getApplicationContext(),
                MainActivity.getViewType(activity)));
        MainActivity.setDate(activity, MainActivity.getDate(activity));
        activity.refreshViews(true);
        CalendarUtils.refreshWidgets(
                MainActivity.getWidgetContext(activity),
                MainActivity.getViewType(activity),
                MainActivity.getDate(activity));
    }
}
