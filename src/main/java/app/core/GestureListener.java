/*
 * Turns touch gestures on the month grid into cell selection, page switches and event creation.
 * Each handler maps the touch point to a cell through calendarView.pointToCell. touchActive is set
 * on down and cleared by a long press or a confirmed single tap. MonthView also clears it on
 * cancel and during a pinch, so a pending tap or long press then selects nothing. selectionMode is
 * written as 1 on press, 2 on single tap and 3 on long press, and each write is followed by an
 * invalidate.
 */
package app.core;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

import app.core.AdFragment.FragmentHost;

final class GestureListener extends GestureDetector.SimpleOnGestureListener {

    private MonthView view;

    GestureListener(MonthView view) {
        this.view = view;
    }

    private void selectAt(MotionEvent event) {
        Point cell = this.view.calendarView.pointToCell(new Point((int) event.getX(), (int) event.getY()));
        // Passing true commits the selection, while onShowPress passes false and only redraws when
        // selectCell returns true.
        this.view.calendarView.selectCell(this.view.host, cell, true);
    }

    @Override
    public final boolean onDown(MotionEvent event) {
        this.view.touchActive = true;
        return true;
    }

    @Override
    public final void onShowPress(MotionEvent event) {
        Point cell = this.view.calendarView.pointToCell(new Point((int) event.getX(), (int) event.getY()));
        if (this.view.calendarView.selectCell(this.view.host, cell, false)) {
            this.view.selectionMode = 1;
            this.view.invalidate();
        }

    }

    @Override
    public final void onLongPress(MotionEvent event) {
        Point cell = this.view.calendarView.pointToCell(new Point((int) event.getX(), (int) event.getY()));
        // Acts only when no pinch or earlier gesture cleared touchActive and the cell lies inside
        // the shown month.
        if (this.view.touchActive && this.view.calendarView.monthGrid.isCellInMonth(cell.y, cell.x)) {
            this.selectAt(event);
            // With exactly two page types, 4 and 5, a long press jumps to page 4 in week view or 5
            // otherwise instead of opening the context menu.
            if (this.view.enabledItems.length == 2 && CalendarUtils.contains(this.view.enabledItems, 4) && CalendarUtils.contains(this.view.enabledItems, 5)) {
                int page = this.view.weekView ? 4 : 5;
                ((FragmentHost) this.view.host.getActivity()).setPageIndex(page);
            } else {
                this.view.selectionMode = 3;
                MonthView monthView = this.view;
                monthView.calendarView.needsLayout = true;
                monthView.invalidate();
                // performLongClick lets the view's context-menu listener build the menu for the
                // cell just selected.
                this.view.performLongClick();
            }
        }

        this.view.touchActive = false;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent event) {
        this.selectAt(event);
        int action = Prefs.getDoubleTapAction();
        if (action == 9) {
            // A one-hour event starting at noon of the selected day
            long start = DualCalendarDate.dayToMillisLocal(this.view.calendarView.monthGrid.getCell().hebrew.absoluteDay, true);
            start += 43200000L;
            long end = start + 3600000L;
            this.view.eventHandler.sendRelatedEvent(this, 1L, -1L, start, end, 0, 0, -1L);
            return false;
        } else if (action > 0 && action <= 6) {
            // Actions 1 to 6 become a page index; action 1 in week view is passed as 0. When that
            // page is not enabled, the fallback is 4 in week view or 5 otherwise. The switch
            // happens only if the fallback itself is enabled.
            int order = DateHeader.getDayOrder(action == 1 && this.view.weekView ? 0 : action);
            int page = order;
            if (!CalendarUtils.contains(this.view.enabledItems, order)) {
                if (this.view.weekView) {
                    page = 4;
                } else {
                    page = 5;
                }
            }

            if (CalendarUtils.contains(this.view.enabledItems, page)) {
                ((FragmentHost) this.view.host.getActivity()).setPageIndex(page);
            }

            return true;
        } else {
            // Actions outside 1 to 6 and 9 leave the double tap unconsumed.
            return false;
        }
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent event) {
        if (this.view.touchActive) {
            // Sound effect 0 is the standard click sound.
            this.view.playSoundEffect(0);
            this.selectAt(event);
            this.view.selectionMode = 2;
            MonthView monthView = this.view;
            monthView.calendarView.needsLayout = true;
            monthView.invalidate();
            this.view.touchActive = false;
        }

        return true;
    }
}
