/*
 * Handles hardware keys for the month view once OptionCallback installs it as the view's key
 * listener. On key down, star (17) arms font zoom and DPAD up/down then step
 * ZoomContainer.fontScale by 0.05. Releasing star persists the scale. With no selection (mode 0),
 * arrows or Enter only show the cursor (mode 2) and center shows the press state (mode 1). Once a
 * selection exists, arrows move the cursor within the month or turn the page, and center or pound
 * toggles host.controllerActive. Releasing center turns mode 1 into 2, or after a
 * long-press-length hold opens the context menu.
 */
package app.core;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

final class KeyHandler implements View.OnKeyListener {

    private MonthView view;

    KeyHandler(MonthView view) {
        this.view = view;
    }

    @Override
    public final boolean onKey(View source, int keyCode, KeyEvent event) {
        // Action 1 is KeyEvent.ACTION_UP; action 0 below is ACTION_DOWN.
        if (event.getAction() == 1) {
            if (keyCode == 17) {
                this.view.scaleChanged = false;
                float scale = ((ZoomContainer) this.view.getParent()).fontScale;
                Prefs.setFloatPreference(this.view.getContext(), "preferences_month_view_font_scale", scale);
                ((ZoomContainer) this.view.getParent()).markAllDirty();
                return true;
            }

            // The hold time decides whether releasing center counts as a long press.
            long pressDuration = event.getEventTime() - event.getDownTime();
            switch (keyCode) {
                case 23:
                    // Mode 1 becomes 2 on release; any other non-zero mode goes to 3 only after a
                    // hold of at least the system long-press timeout, and never repeats once
                    // already 3.
                    if (this.view.selectionMode != 0) {
                        if (this.view.selectionMode == 1) {
                            this.view.selectionMode = 2;
                            MonthView monthView = this.view;
                            monthView.calendarView.needsLayout = true;
                            monthView.invalidate();
                            break;
                        }

                        if (pressDuration >= ViewConfiguration.getLongPressTimeout() && this.view.selectionMode != 3) {
                            this.view.selectionMode = 3;
                            MonthView monthView = this.view;
                            monthView.calendarView.needsLayout = true;
                            monthView.invalidate();
                            this.view.performLongClick();
                        }
                    }
                    break;
                default:
                    break;
            }
        } else if (event.getAction() == 0) {
            if (keyCode == 17) {
                this.view.scaleChanged = true;
                return true;
            }

            // Up adds 0.05 and down subtracts it, clamped to 0.5–2.0: a scale of 1.98 plus 0.05
            // gives 2.03, which is stored as 2.0.
            if (this.view.scaleChanged && (keyCode == 19 || keyCode == 20)) {
                float scale = Math.min(2.0F,
                        Math.max(0.5F, (float) (((ZoomContainer) this.view.getParent()).fontScale + (keyCode == 19 ? 0.05 : -0.05))));
                ((ZoomContainer) this.view.getParent()).setFontScale(scale);
                MonthView monthView = this.view;
                monthView.calendarView.needsLayout = true;
                monthView.invalidate();
                return true;
            }

            if (this.view.selectionMode == 0) {
                // Enter (66) and the four DPAD arrows only show the selection without moving it;
                // center (23) enters press mode; any other key is left unhandled.
                if (keyCode != 66 && keyCode != 22 && keyCode != 21 && keyCode != 19 && keyCode != 20) {
                    if (keyCode == 23) {
                        this.view.selectionMode = 1;
                        MonthView monthView = this.view;
                        monthView.calendarView.needsLayout = true;
                        monthView.invalidate();
                        return true;
                    }

                    return false;
                }

                this.view.selectionMode = 2;
                MonthView monthView = this.view;
                monthView.calendarView.needsLayout = true;
                monthView.invalidate();
                return true;
            }

            // Center (23) and pound (18) skip navigation and fall through to the controllerActive
            // toggle below.
            if (keyCode != 23 && keyCode != 18) {
                // Moves the cursor; when it leaves the shown month, the move is undone and the page scrolls instead
                boolean moved = false;
                switch (keyCode) {
                    case 19:
                        // In controller mode the arrow keys turn the pager directly and never move
                        // the cursor.
                        if (this.view.host.controllerActive) {
                            this.view.host.pager.shiftTo(3);
                            break;
                        }

                        if (this.view.calendarView.monthGrid.moveToPreviousMonth()) {
                            CalendarFragment fragment = this.view.host;
                            MonthView2 calendar = this.view.calendarView;
                            // The cursor must be set before its cell can be read; otherwise this
                            // throws.
                            if (!calendar.needsRedraw) {
                                throw new IllegalStateException("mViewCalendar not mCursorSet!");
                            }

                            DualCalendarDate date = calendar.monthGrid.getCell();
                            // Records the day of the cell that left the month, Hebrew day in week
                            // view and Gregorian day otherwise, before the opposite move restores
                            // the cursor.
                            fragment.selectedDay = this.view.weekView ? (int) date.hebrew.dayOfMonth : (int) date.gregorian.day;
                            this.view.calendarView.moveDown();
                            this.view.host.pager.shiftTo(3);
                            break;
                        }

                        moved = true;
                        break;
                    case 20:
                        if (this.view.host.controllerActive) {
                            this.view.host.pager.shiftTo(4);
                            break;
                        }

                        // Same pattern as up: a true result means the cursor left the month, so
                        // the move is reversed and the pager turns with shiftTo(4).
                        if (this.view.calendarView.moveDown()) {
                            CalendarFragment fragment = this.view.host;
                            MonthView2 calendar = this.view.calendarView;
                            if (!calendar.needsRedraw) {
                                throw new IllegalStateException("mViewCalendar not mCursorSet!");
                            }

                            DualCalendarDate date = calendar.monthGrid.getCell();
                            fragment.selectedDay = this.view.weekView ? (int) date.hebrew.dayOfMonth : (int) date.gregorian.day;
                            this.view.calendarView.monthGrid.moveToPreviousMonth();
                            this.view.host.pager.shiftTo(4);
                            break;
                        }

                        moved = true;
                        break;
                    case 21:
                    case 22:
                        // The comparison with rtl swaps the arrows in right-to-left layout: left
                        // acts as back unless rtl is set, and then right does.
                        if (keyCode == 21 != this.view.rtl) {
                            if (this.view.host.controllerActive) {
                                this.view.host.pager.shiftTo(1);
                                break;
                            }

                            if (this.view.calendarView.moveLeft()) {
                                CalendarFragment fragment = this.view.host;
                                MonthView2 calendar = this.view.calendarView;
                                if (!calendar.needsRedraw) {
                                    throw new IllegalStateException("mViewCalendar not mCursorSet!");
                                }

                                DualCalendarDate date = calendar.monthGrid.getCell();
                                fragment.selectedDay = this.view.weekView ? (int) date.hebrew.dayOfMonth : (int) date.gregorian.day;
                                this.view.calendarView.moveRight();
                                this.view.host.pager.shiftTo(3);
                                break;
                            }

                            moved = true;
                            break;
                        }

                        if (this.view.host.controllerActive) {
                            this.view.host.pager.shiftTo(2);
                            break;
                        }

                        if (this.view.calendarView.moveRight()) {
                            CalendarFragment fragment = this.view.host;
                            MonthView2 calendar = this.view.calendarView;
                            if (!calendar.needsRedraw) {
                                throw new IllegalStateException("mViewCalendar not mCursorSet!");
                            }

                            DualCalendarDate date = calendar.monthGrid.getCell();
                            fragment.selectedDay = this.view.weekView ? (int) date.hebrew.dayOfMonth : (int) date.gregorian.day;
                            this.view.calendarView.moveLeft();
                            this.view.host.pager.shiftTo(4);
                            break;
                        }

                        moved = true;
                        break;
                    case 66:
                        // Enter while a selection exists is consumed with no action.
                        return true;
                    default:
                        break;
                }

                // Only a move that stayed in the month redraws and notifies the host; page-turn
                // paths return false.
                if (moved) {
                    MonthView monthView = this.view;
                    monthView.calendarView.needsLayout = true;
                    monthView.invalidate();
                    this.view.host.onSelectionChanged();
                }

                return moved;
            }

            // Key repeats are ignored so a held key toggles controller mode once.
            if (event.getRepeatCount() == 0) {
                this.view.host.controllerActive = !this.view.host.controllerActive;
                MonthView monthView = this.view;
                monthView.calendarView.needsLayout = true;
                monthView.invalidate();
            }

            return true;
        }

        return false;
    }
}
