/*
 * Shift layout holding up to five month views in child slots 0 to 4, plus a font scale read from
 * preferences except in the layout editor. Its methods fan out to those children: selecting a
 * date, reloading events, and forcing relayout. getSelectedDate reads the selected date back from
 * the pending child, or from the first child when none is pending.
 */
package app.core;

import android.content.Context;
import android.util.AttributeSet;

public class ZoomContainer extends ShiftLayout {
    float fontScale = 1.0f;


    public ZoomContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            this.fontScale = Prefs.getFloatPreference(context, "preferences_month_view_font_scale", CalendarUtils.getDefaultTextScale(getContext()));
        }
    }

    public ZoomContainer(Context context) {
        this(context, null, 0);
    }

    public ZoomContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    final void updateDay(DualCalendarDate dualCalendarDate, int childZoom) {
        // Out-of-range indexes fall back to slot 0, so for example 7 selects the first child and
        // rotates rather than shifts.
        if (childZoom < 0 || childZoom > 4) {
            childZoom = 0;
        }
        MonthView monthView = (MonthView) childViews[childZoom];
        if (monthView != null) {
            monthView.calendarView.setSelectedDate(dualCalendarDate, monthView.redrawRunnable);
            monthView.invalidate();
        }
        if (childZoom == 0) {
            rotateChildren(childZoom);
        } else {
            shiftTo(childZoom);
        }
    }

    final void refreshEvents() {
        for (int i = 0; i <= 4; i++) {
            MonthView monthView = (MonthView) childViews[i];
            if (monthView != null) {
                monthView.calendarView.loadEvents(monthView.redrawRunnable);
            }
        }
    }

    final void markAllDirty() {
        for (int i = 0; i <= 4; i++) {
            MonthView monthView = (MonthView) childViews[i];
            if (monthView != null) {
                monthView.calendarView.needsLayout = true;
                monthView.invalidate();
            }
        }
    }

    final DualCalendarDate getSelectedDate() {
        // The adapter's date is the fallback when the chosen slot is empty.
        DualCalendarDate selectedTime = adapter.date;
        // A pendingIndex of -1 means no pending child, so slot 0 is read.
        MonthView monthView = (MonthView) childViews[pendingIndex == -1 ? 0 : pendingIndex];
        if (monthView != null) {
            MonthView2 controller = monthView.calendarView;
            // A present child must have needsRedraw set; otherwise reading the date throws.
            if (controller.needsRedraw) {
                selectedTime = controller.monthGrid.getCell();
            } else {
                throw new IllegalStateException("mViewCalendar not mCursorSet!");
            }
        }
        return selectedTime;
    }

    public void setFontScale(float fontScale) {
        this.fontScale = fontScale;
    }
}
