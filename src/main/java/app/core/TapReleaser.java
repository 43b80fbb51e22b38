package app.core;

/**
 * Finishes a press on the calendar view. If the pressed event is tappable, it sends it with its
 * id, times, the view's horizontal centre, the last touch y and the current time; it then clears
 * the press and redraws.
 */
final class TapReleaser implements Runnable {
    private CalendarView view;

    TapReleaser(CalendarView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        if (CalendarView.isTappable(this.view.pressedEvent)) {
            this.view.eventListener.sendRelatedEvent(this, 2L, this.view.pressedEvent.eventId, this.view.pressedEvent.startMillis, this.view.pressedEvent.endMillis, this.view.getWidth() / 2, this.view.touchY, view.getNow());
        }
        this.view.pressedEvent = null;
        this.view.invalidate();
    }
}
