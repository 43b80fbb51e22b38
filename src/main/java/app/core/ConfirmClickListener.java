/*
 * Dialog click handler that acts only when the reported choice is 0. It then sends an event
 * carrying the view's current time, with an extra of 16 or 0 chosen by the view's all-day flag.
 */
package app.core;

import android.content.DialogInterface;

final class ConfirmClickListener implements DialogInterface.OnClickListener {
    private CalendarView view;


    ConfirmClickListener(CalendarView view) {
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            final long tappedId = this.view.allDay ? 16L : 0L;
            this.view.eventListener.sendEventWithExtra(this, 1L, -1L, this.view.getNow(), 0L, -1, -1, tappedId, -1L);
        }
    }
}
