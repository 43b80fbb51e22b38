package app.core;

/**
 * Invalidates its MonthView when run; EventDayMarker runs it as its callback.
 */
public final class RedrawTask implements Runnable {

    private MonthView view;

    RedrawTask(MonthView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        if (this.view != null) {
            this.view.invalidate();
        }
    }
}
