package app.core;

/**
 * Promotes the view's pending pressed event to the current one, refreshes the press state and
 * redraws.
 */
final class ViewStateUpdater implements Runnable {
    private CalendarView view;

    ViewStateUpdater(CalendarView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        view.pressedEvent = view.nextPressedEvent;
        CalendarView.refreshPress(this.view);
        view.invalidate();
    }
}
