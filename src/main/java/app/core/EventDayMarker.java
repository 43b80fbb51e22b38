/*
 * Runs as a task that installs a new event list on a MonthView2 and recomputes which of its 42
 * grid cells hold an event, then optionally triggers a redraw. The whole flag array is cleared
 * before any cell is set, so cells covered only by old events are unflagged. Each event's day
 * range is shifted by offset and clamped to the grid. Cells are then flagged, and the RedrawTask
 * callback, if given, runs last.
 */
package app.core;

import java.util.ArrayList;

final class EventDayMarker implements Runnable {

    private MonthView2 calendar;
    private ArrayList events;
    private int offset;
    private RedrawTask callback;

    EventDayMarker(MonthView2 calendar, ArrayList events, int offset, RedrawTask callback) {
        this.calendar = calendar;
        this.events = events;
        this.offset = offset;
        this.callback = callback;
    }

    @Override
    public final void run() {
        this.calendar.events = this.events;
        this.calendar.needsLayout = true;
        int size = this.events.size();

        for (int i = 0; i < 42; ++i) {
            this.calendar.cellDirty[i] = false;
        }

        // Flag every cell of the 42-day grid that an event covers
        for (int i = 0; i < size; ++i) {
            CalendarEvent event = (CalendarEvent) this.events.get(i);
            // Days are made grid-relative and end becomes exclusive: with offset 100, startDay 98
            // and endDay 103 give start -2 and end 4, which clamp to cells 0 through 3.
            int start = event.startDay - this.offset;
            int end = event.endDay - this.offset + 1;
            if (start < 42 || end >= 0) {
                if (start < 0) {
                    start = 0;
                }

                if (start > 42) {
                    start = 42;
                }

                if (end < 0) {
                    end = 0;
                }

                if (end > 42) {
                    end = 42;
                }

                for (; start < end; ++start) {
                    this.calendar.cellDirty[start] = true;
                }
            }
        }

        // Runs only after the flags are final, so a redraw sees the finished array; a null
        // callback skips the redraw.
        RedrawTask redraw = this.callback;
        if (redraw != null) {
            redraw.run();
        }
    }
}
