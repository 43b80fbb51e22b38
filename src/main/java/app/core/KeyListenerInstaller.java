package app.core;

/**
 * Installs a key handler on the calendar view only for result 8711; any other result changes
 * nothing.
 */
final class KeyListenerInstaller implements CalendarUtils.ResultCallback {
    final CalendarView view;

    KeyListenerInstaller(CalendarView calendarView) {
        view = calendarView;
    }

    @Override
    public final void onResult(int result) {
        if (result == 8711) {
            view.keyListener = new KeyHandler2(this);
        }
    }
}
