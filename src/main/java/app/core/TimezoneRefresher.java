package app.core;

/**
 * Reapplies the current time-zone id to the calendar view. It sets the zone on the view's time and
 * normalises so the fields match it, then hands the id to the switcher and redraws.
 */
final class TimezoneRefresher implements Runnable {

    private CalendarView view;

    TimezoneRefresher(CalendarView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        final String timezoneId = CalendarUtils.getTimeZoneId(this.view.context, this);
        this.view.time.timezone = timezoneId;
        this.view.time.normalize(true);
        this.view.timezoneSwitcher.switchTimezone(timezoneId);
        this.view.invalidate();
    }
}
