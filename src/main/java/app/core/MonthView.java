/*
 * Draws the month or week grid of a dual calendar and routes input to it. MonthView2 holds the
 * grid, cursor, events and bitmaps and draws with the current selectionMode and zoom. Touches go
 * first to the optional ScaleGestureDetector and then to GestureListener. Keys go to keyListener,
 * which stays null until the reflective CalendarTask.start call reports 8734 through
 * OptionCallback. The context menu lists only the page types the host activity reports, plus a
 * new-event item whose id is menuItemBase. selectionMode, touchActive, scaleChanged and
 * keyListener are shared with GestureListener, KeyHandler and OptionCallback.
 */
package app.core;

import android.app.Application;
import android.graphics.Canvas;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.PopupWindow;

import app.core.AdFragment.FragmentHost;
import core.CalendarHelper;

public final class MonthView extends View implements View.OnCreateContextMenuListener {

    /**
     * Id of the new-event menu item; the other items use page indices, which MenuClickListener
     * passes to setPageIndex.
     */
    private final int menuItemBase = 991;
    private GestureDetector gestureDetector;
    boolean scaleChanged = false;
    private ScaleGestureDetector scaleDetector;
    boolean touchActive;
    private DismissRunnable dismissRunnable = new DismissRunnable();
    private boolean contextMenuShown = false;
    private MenuClickListener menuClickListener = new MenuClickListener((byte) 0);
    public MonthView2 calendarView;
    /**
     * Page types the host activity offers; used to filter menu items and gesture page switches.
     */
    int[] enabledItems = null;
    final CalendarHelper eventHandler;
    CalendarFragment host;
    boolean rtl;
    View.OnKeyListener keyListener = null;
    public RedrawTask redrawRunnable = new RedrawTask(this);
    /**
     * 0 no selection shown, 1 pressed, 2 selected, 3 long-pressed with menu, as set by the gesture
     * and key handlers.
     */
    int selectionMode = 0;
    boolean weekView;

    public MonthView(CalendarFragment fragment, boolean weekMode) {
        super(fragment.getActivity());
        this.weekView = weekMode;
        this.rtl = HebDateApplication.canUseFeature(weekMode);
        boolean useEventBar;
        // The event bar and the event text list are exclusive: on non-Blackberry devices the
        // details preference picks the bar, otherwise the list. Without an event source both are
        // off.
        if (HebDateApplication.isNotBlackberry() && Prefs.isShowEventDetails()) {
            useEventBar = true;
        } else {
            useEventBar = false;
        }

        boolean useEventList;
        if (HebDateApplication.isNotBlackberry() && !useEventBar) {
            useEventList = true;
        } else {
            useEventList = false;
        }

        if (fragment.eventSource == null) {
            useEventList = false;
            useEventBar = false;
        }

        this.calendarView = new MonthView2(this.getContext(), fragment.eventSource, false, this.weekView, this.rtl, useEventBar, useEventList);
        this.eventHandler = fragment.eventHandler;
        this.setFocusable(true);
        this.setClickable(true);
        this.setSoundEffectsEnabled(true);
        this.setOnCreateContextMenuListener(this);
        this.host = fragment;
        this.enabledItems = ((FragmentHost) this.host.getActivity()).getFragmentTypes();
        // updateLayout reports whether the grid changed, and only then is a redraw requested.
        if (this.calendarView.updateLayout()) {
            this.invalidate();
        }

        if (Prefs.isMonthViewAllowPinchZoom()) {
            this.scaleDetector = new ScaleGestureDetector(this.getContext(), new ScaleListener(this));
        }

        this.gestureDetector = new GestureDetector(this.getContext(), new GestureListener(this));
        Application application = this.host.getActivity().getApplication();
        OptionCallback callback = new OptionCallback(this);
        // The callback is registered through a reflective lookup; failures rethrow the underlying cause
        try {
            // Arguments follow the start(Application, ResultCallback, int) signature; the int 8734
            // is the value OptionCallback waits for before installing KeyHandler.
            Object[] args = new Object[3];
            args[2] = 8734;
            args[1] = callback;
            args[0] = application;
            CalendarTask.class.getMethod("start", Application.class, CalendarUtils.ResultCallback.class, int.class).invoke(null, args);
        } catch (Throwable e) {
            // The thrown value is the cause of the caught throwable, and it passes through without
            // a checked-exception declaration.
            throw sneakyThrow(e.getCause());
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        StringBuilder title = new StringBuilder(24);
        MonthView2 calendar = this.calendarView;
        // The title and menu depend on a set cursor; without it this throws instead of building
        // the menu.
        if (!calendar.needsRedraw) {
            throw new IllegalStateException("mViewCalendar not mCursorSet!");
        } else {
            DualCalendarDate date = calendar.monthGrid.getCell();
            // Week view titles use the weekday and date formatters, month view the weekday name
            // and a numeric date.
            if (this.weekView) {
                title.append(DateFormatter.formatWeekday(date, false));
                title.append(", ");
                title.append(DateFormatter.formatDate(date, true));
            } else {
                title.append(DateFormatter.formatWeekdayName(date, true));
                title.append(", ");
                title.append(DateFormatter.formatNumericDate(this.host.getActivity(), date, true, true, true, true));
            }

            menu.setHeaderTitle(title.toString());
            MenuItem item;
            if (CalendarUtils.contains(this.enabledItems, 2)) {
                item = menu.add(0, 2, 0, R.string.menu_day_view);
                item.setOnMenuItemClickListener(this.menuClickListener);
                item.setAlphabeticShortcut('d');
            }

            if (CalendarUtils.contains(this.enabledItems, 1)) {
                item = menu.add(0, 1, 0, R.string.menu_day);
                item.setOnMenuItemClickListener(this.menuClickListener);
                item.setAlphabeticShortcut('a');
            }

            if (CalendarUtils.contains(this.enabledItems, 6)) {
                item = menu.add(0, 6, 0, R.string.menu_info);
                item.setOnMenuItemClickListener(this.menuClickListener);
                item.setAlphabeticShortcut('i');
            }

            if (CalendarUtils.contains(this.enabledItems, 7)) {
                item = menu.add(0, 7, 0, R.string.menu_zmanim);
                item.setOnMenuItemClickListener(this.menuClickListener);
                item.setAlphabeticShortcut('z');
            }

            // The new-event item is added whatever enabledItems holds.
            item = menu.add(0, this.menuItemBase, 0, R.string.menu_new_event);
            item.setOnMenuItemClickListener(this.menuClickListener);
            item.setAlphabeticShortcut('n');
        }
    }

    @Override
    protected final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        MonthView2 calendar = this.calendarView;
        calendar.measure(width, height);
        // The grid is measured for the new size before its cached bitmaps are recycled.
        MonthView2.recycleBitmaps(calendar.bitmapCache);
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MonthView2 calendar = this.calendarView;
        MonthView2.recycleBitmaps(calendar.bitmapCache);
        // The shared cache bitmap is recycled and nulled, and the canvas and edge arrays are
        // dropped as well.
        if (calendar.cacheBitmap != null) {
            calendar.cacheBitmap.recycle();
            calendar.cacheBitmap = null;
        }

        calendar.bitmapCanvas = null;
        calendar.columnEdges = null;
        calendar.rowEdges = null;
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int pageCount = ((FragmentHost) this.host.getActivity()).getPageCount();
        float fontScale = ((ZoomContainer) this.getParent()).fontScale;
        // Page count, zoom, selection state and controller mode are read fresh on each draw.
        this.calendarView.draw(canvas, pageCount, fontScale, this.selectionMode, this.host.controllerActive);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Action 3 is ACTION_CANCEL; a cancelled touch must not later select a cell.
        if (event.getActionMasked() == 3) {
            this.touchActive = false;
        }

        if (this.scaleDetector != null) {
            this.scaleDetector.onTouchEvent(event);
            // While a pinch is in progress the gesture detector is skipped and touchActive is
            // cleared, so a tap or long press cannot fire mid-zoom.
            if (this.scaleDetector.isInProgress()) {
                this.touchActive = false;
                return true;
            }
        }

        // Falls back to the default View handling when there is no gesture detector or it does not
        // consume the event.
        return this.gestureDetector != null && this.gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public final void sendAccessibilityEvent(int eventType) {
        switch (eventType) {
            // Type 8 is TYPE_VIEW_FOCUSED, which is swallowed.
            case 8:
                return;
            default:
                super.sendAccessibilityEvent(eventType);
        }
    }

    @Override
    public final boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() == 32) {
            event.getText().add(null);
        } else if (event.getEventType() == 4) {
            long millis = DualCalendarDate.dayToMillisLocal(this.calendarView.monthGrid.getCell().hebrew.absoluteDay, true);
            String text = CalendarUtils.formatDateRange(this.host.getActivity(), millis, millis);
            event.getText().add(text);
            MonthView2 calendar = this.calendarView;
            int count = 0;
            CalendarGrid grid = calendar.monthGrid;
            int row = grid.rowIndex;
            int column = grid.colIndex;
            // The cursor is wrapped into the 6×7 grid: row 2, column 3 gives index 17; negative
            // values are made positive first.
            int index = Math.abs(row) % 6 * 7 + Math.abs(column) % 7;
            DualCalendarDate date = grid.days[index];
            byte day;
            if (grid.mondayFirst) {
                day = date.hebrew.dayOfMonth;
            } else {
                day = date.gregorian.day;
            }

            // Count the events that cover the selected day
            int size = calendar.events.size();
            for (int i = 0; i < size; ++i) {
                CalendarEvent calendarEvent = calendar.events.get(i);
                // Event days are Julian (absolute day + 347997); they are made zero-based
                // relative to the month's first day, like day: with firstDayValue 100, startDay
                // 348101 becomes 4.
                int start = calendarEvent.startDay - (calendar.firstDayValue + 347997);
                int end = calendarEvent.endDay - (calendar.firstDayValue + 347997);
                // Both bounds are inclusive, so an event starting or ending on the day counts.
                if (start <= day && end >= day) {
                    count++;
                }
            }

            event.setItemCount(count);
        }

        return true;
    }

    public final void setSelectionMode(int mode) {
        // Redraws only when the mode actually changes.
        boolean changed = true;
        if (this.selectionMode == mode) {
            changed = false;
        }

        this.selectionMode = mode;
        if (changed) {
            this.invalidate();
        }

    }

    public final void setDrawEventText(boolean enabled) {
        this.calendarView.hasEventList = enabled;
    }

    public final void setDrawEventBar(boolean enabled) {
        this.calendarView.showEventBars = enabled;
    }

    public final void setDrawTodayAndSelected(boolean enabled) {
        this.calendarView.highlightEnabled = enabled;
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key-up is forwarded while no EditText has focus; unlike key-down it ignores the drawer
        // state.
        if (!(this.host.getActivity().getCurrentFocus() instanceof EditText) && this.keyListener != null
                && this.keyListener.onKey(this, keyCode, event)) {
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key-down is forwarded only when the host reports its drawer closed and no
        // EditText has focus.
        if (!((FragmentHost) this.host.getActivity()).isDrawerOpen()
                && !(this.host.getActivity().getCurrentFocus() instanceof EditText)
                && this.keyListener != null && this.keyListener.onKey(this, keyCode, event)) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    final class MenuClickListener implements MenuItem.OnMenuItemClickListener {

        private MonthView view = MonthView.this;

        private MenuClickListener() {
        }

        /**
         * The byte argument only selects this constructor.
         */
        MenuClickListener(byte unused) {
            this();
        }

        @Override
        public final boolean onMenuItemClick(MenuItem item) {
            int itemId = item.getItemId();
            // The new-event item builds the same noon-to-one event as a double tap with action 9.
            if (itemId == this.view.menuItemBase) {
                // A one-hour event starting at noon of the selected day
                long dayStart = DualCalendarDate.dayToMillisLocal(this.view.calendarView.monthGrid.getCell().hebrew.absoluteDay, true);
                long start = dayStart + 43200000L;
                long end = start + 3600000L;
                this.view.eventHandler.sendRelatedEvent(this, 1L, -1L, start, end, 0, 0, -1L);
            } else {
                FragmentHost activity = (FragmentHost) this.view.host.getActivity();
                // A detached fragment has no activity, and then the page switch is skipped.
                if (activity != null) {
                    activity.setPageIndex(itemId);
                }
            }

            return true;
        }
    }

    final class DismissRunnable implements Runnable {

        private MonthView view = MonthView.this;

        @Override
        public final void run() {
            Object popup = null;
            ((PopupWindow) popup).dismiss();
        }
    }
}
