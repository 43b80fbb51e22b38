package app.core;

/**
 * Resets the calendar view's last tap time to zero when run.
 */
public final class TapTimeResetter implements Runnable {
    private CalendarView view;

    TapTimeResetter(CalendarView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        view.lastTapTime = 0L;
    }
}
