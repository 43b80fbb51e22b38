/*
 * Draws a paged day or week grid and keeps it in step with the selection, the loaded events and
 * touch or key input. setDay and moveDays, like paging from taps, keys, flings and swipes, go
 * through showDays, which clears the old entries, recomputes rows, columns, labels and heights,
 * and asks reloadEvents for the new days' events. layoutEvents and prepareLayout fill in each
 * event's column, columnCount and the strip height, which onDraw and eventAt then read, so they
 * must run again whenever the lists or the expanded state change. The static flipped flags are
 * shared by every instance, while the scroll and strip heights are animated through their public
 * setters.
 */
package app.core;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import core.CalendarHelper;

/**
 * The day and week view: a header row with each day's civil and Hebrew date, a strip of all-day
 * entries (the Hebrew holidays first, then the device calendar's all-day and day-long events) and
 * the hours of the day with the timed events laid out by time. Days are Julian day numbers, the
 * absolute day plus 347997, as the calendar provider gives them.
 */
public final class CalendarView extends View {

    private static final int JULIAN_OFFSET = 347997;
    /**
     * Entries carrying this sync id are never offered as tappable, so a press on them shows
     * nothing and opens nothing.
     */
    private static final String HOLIDAY_SYNC_ID = "Holiday@HebDate";
    // All-day rows shown while the strip is collapsed.
    private static final int COLLAPSED_ROWS = 2;
    /**
     * A drag is locked to one axis by its first scroll step and stays AXIS_NONE until then; the
     * lock ends on finger up, cancel or a horizontal fling.
     */
    private static final int AXIS_NONE = 0;
    private static final int AXIS_HORIZONTAL = 1;
    private static final int AXIS_VERTICAL = 2;

    // Shared by the day views: the strip's toggle offers to expand (flipped), and the strip shows
    // every all-day row (flippedPrevious).
    static boolean flipped = true;
    static boolean flippedPrevious = false;

    final Context context;
    /**
     * Number of day columns; setDay aligns the first day to the week start only when this is 7,
     * and every other count starts at the given day itself.
     */
    final int dayCount;
    // First shown day, and the one whose events were installed last.
    int startDay;
    int previousStartDay = -1;
    /**
     * A Julian day number like startDay; it may lie outside the shown days only briefly, as
     * selectDay moves the page as soon as it does.
     */
    int selectedDay;
    /**
     * Stays in 0 to 23 and is kept while the selection is in the all-day strip, so DPAD_DOWN
     * returns to the same hour.
     */
    int selectedHour;
    // The selection lies in the all-day strip.
    boolean allDay;
    ArrayList<CalendarEvent> allEvents = new ArrayList<>();
    // The entries of the all-day strip.
    ArrayList<CalendarEvent> visibleEvents = new ArrayList<>();
    // Title layouts of allEvents and of visibleEvents, made when first drawn.
    StaticLayout[] headerLayouts;
    StaticLayout[] eventLayouts;
    ObjectAnimator fadeAnimator;
    // A scroll animation is running.
    boolean animating;
    // The running all-day strip animation was cancelled, so its end changes nothing.
    boolean skipFlip;
    CalendarHelper eventListener;
    // Selected day and hour in the shown time zone, and the current time.
    Time time;
    Time timezoneSwitcher;
    CalendarEvent pressedEvent;
    CalendarEvent nextPressedEvent;
    /**
     * The y of the last down or accepted tap, in view pixels.
     */
    int touchY;
    // When an empty slot was last tapped; a second tap on it before this is reset adds an event.
    long lastTapTime;
    View.OnKeyListener keyListener;

    private final EventLoader loader;
    private final int queryId;
    private final GestureDetector gestureDetector;
    /**
     * Posted to the view's own queue: the press display after the tap timeout, the end of the
     * double-tap window, and the zone reread; the first two are removed on detach.
     */
    private final Runnable stateUpdater = new ViewStateUpdater(this);
    private final Runnable tapTimeResetter = new TapTimeResetter(this);
    private final Runnable timezoneRefresher = new TimezoneRefresher(this);
    private final EventLayout eventPlacer = new EventLayout();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Rect visibleRect = new Rect();
    private ObjectAnimator scrollAnimator;
    private ObjectAnimator allDayAnimator;

    /**
     * Pixel sizes from dp at construction; textSize comes from 12 sp, so it follows the user's
     * font scale.
     */
    private final int hourHeight;
    private final int hourLabelWidth;
    private final int headerHeight;
    private final int allDayRowHeight;
    private final int eventPadding;
    private final float textSize;
    /**
     * At least 1, so columnAt never divides by zero before the first layout.
     */
    private int dayWidth;
    // Rows the all-day entries need, the strip's height, and its height while it animates.
    private int allDayRows;
    /**
     * While animatedAllDayHeight is 0 the strip height is rows times allDayRowHeight; any other
     * value overrides it during the strip animation.
     */
    private int allDayHeight;
    private int animatedAllDayHeight;
    /**
     * Pixels of the hours grid scrolled off the top, kept in 0 to maxScroll by setGridScroll and
     * prepareLayout.
     */
    private int gridScroll;
    /**
     * Opacity 0 to 255 applied to both event fills and titles, set by a fade through
     * setEventsAlpha.
     */
    private int eventsAlpha = 255;
    /**
     * True while the view has no height yet, so the scroll to the selected hour waits for
     * onSizeChanged.
     */
    private boolean scrollToSelection = true;
    private int scrollAxis = AXIS_NONE;
    /**
     * Summed horizontal scroll distance of the current drag; positive when the finger moved left,
     * which shows the following days.
     */
    private float swipeDistance;
    /**
     * One entry per shown day, rebuilt by layoutLabels; empty until the first showDays so onDraw
     * draws no headers.
     */
    private String[] dayLabels = new String[0];
    private String[] hebrewLabels = new String[0];

    private final int backgroundColor;
    private final int lineColor;
    private final int textColor;
    private final int todayColor;
    private final int selectedColor;
    private final int nowColor;
    private final int stripColor;

    public CalendarView(Context context, int dayCount) {
        super(context);
        this.context = context;
        this.dayCount = dayCount;
        float density = context.getResources().getDisplayMetrics().density;
        // At density 2 an hour is 96 px tall and the hour column 88 px wide.
        this.hourHeight = Math.round(48 * density);
        this.hourLabelWidth = Math.round(44 * density);
        this.allDayRowHeight = Math.round(22 * density);
        this.eventPadding = Math.round(2 * density);
        this.textSize = 12 * context.getResources().getDisplayMetrics().scaledDensity;
        // Room for the two header lines, drawn at baselines 1.3 and 2.7 text heights down.
        this.headerHeight = Math.round(this.textSize * 3.2f);
        this.backgroundColor = ContextCompat.getColor(context, R.color.calendar_cell_default);
        this.lineColor = ContextCompat.getColor(context, R.color.calendar_grid_line_color);
        this.textColor = ContextCompat.getColor(context, R.color.calendar_text);
        this.todayColor = ContextCompat.getColor(context, R.color.calendar_green);
        this.selectedColor = ContextCompat.getColor(context, R.color.calendar_cell_selected);
        this.nowColor = ContextCompat.getColor(context, R.color.accent_dark);
        this.stripColor = ContextCompat.getColor(context, R.color.calendar_background);
        // Pixels per minute of the hours grid, e.g. 96 / 60 = 1.6 at density 2; the minimum size
        // keeps a one-line title readable.
        this.eventPlacer.minuteWidth = this.hourHeight / 60.0f;
        this.eventPlacer.minWidth = this.textSize + 2 * this.eventPadding;
        this.eventPlacer.padding = this.eventPadding / 2;
        // Both Time objects use the shown zone: time turns the selection into millis,
        // timezoneSwitcher gives today and the current-time line.
        String timezoneId = CalendarUtils.getTimeZoneId(context, this.timezoneRefresher);
        this.time = new Time(timezoneId);
        this.timezoneSwitcher = new Time(timezoneId);
        this.timezoneSwitcher.setToNow();
        this.eventListener = CalendarHelper.create(context);
        this.loader = new EventLoader(context);
        // This view's own query id, handed to every queryEvents call.
        this.queryId = EventLoader.nextQueryId();
        // Touch goes through Gestures first; onTouchEvent then handles drag release itself.
        this.gestureDetector = new GestureDetector(context, new Gestures());
        this.textPaint.setTextSize(this.textSize);
        this.textPaint.setColor(Color.WHITE);
        setFocusable(true);
        setClickable(true);
        // The keypad keys are taken only once the delegate answers 8711 (KeyListenerInstaller).
        CalendarTask.start((Application) context.getApplicationContext(), new KeyListenerInstaller(this), 8711);
    }

    /**
     * Shows the days around the absolute day and selects its hour: the day itself in a one-day
     * view, its week (from the first weekday of the settings) otherwise.
     */
    public final void setDay(int day, int hour) {
        // Example: day % 7 = 3 (Wednesday) with Monday as first weekday (1) gives (3 - 1 + 7) % 7
        // = 2, so the week starts two days earlier.
        int julianDay = day + JULIAN_OFFSET;
        int first = julianDay;
        if (this.dayCount == 7) {
            // The absolute day modulo 7 is its weekday, 0 for Sunday.
            first -= ((day % 7) - CalendarUtils.getFirstDayOfWeek(false) + 7) % 7;
        }
        this.selectedDay = julianDay;
        this.selectedHour = hour;
        this.allDay = false;
        // Before the first layout the grid height is unknown, so the scroll is left to
        // onSizeChanged.
        this.scrollToSelection = getHeight() == 0;
        showDays(first);
        if (!this.scrollToSelection) {
            // The selected hour comes to the top third of the hours.
            setGridScroll(this.selectedHour * this.hourHeight - gridHeight() / 3);
        }
    }

    /**
     * The selected absolute day.
     */
    public final int getSelectedDay() {
        return this.selectedDay - JULIAN_OFFSET;
    }

    /**
     * Moves the shown days by delta days, the selection with them.
     */
    final void moveDays(int delta) {
        // The selection moves first so showDays, notifyHost and the redraw already see it on the
        // new page.
        this.selectedDay += delta;
        showDays(this.startDay + delta);
    }

    private void showDays(int first) {
        this.startDay = first;
        // Entries of the old days are not shown on the new ones while the new ones load.
        this.allEvents = new ArrayList<>();
        this.visibleEvents.clear();
        // Both presses point at entries of the old days, so they are dropped.
        this.pressedEvent = null;
        this.nextPressedEvent = null;
        // On the emptied lists this sets allDayRows to 0, so prepareLayout shrinks the strip to
        // one row until events arrive.
        layoutEvents(this);
        layoutLabels(this);
        prepareLayout(this);
        reloadEvents();
        notifyHost();
        invalidate();
    }

    /**
     * Loads the shown days' events, then EventLoader2 installs them with the holidays. Without
     * the calendar permission only the holidays are shown. The time zone is read again first: the
     * calendar provider reports a zone change as a change of its events.
     */
    public final void reloadEvents() {
        // Rereads the zone first, as the calendar provider reports a zone change as a change of
        // its events.
        this.timezoneRefresher.run();
        ArrayList<CalendarEvent> events = new ArrayList<>();
        // The same list is filled by the query and then installed by EventLoader2, so both must
        // share this instance.
        Runnable install = new EventLoader2(this, events);
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            // Without READ_CALENDAR the install runs at once with the still empty list, so only
            // the entries EventLoader2 adds itself appear.
            install.run();
            return;
        }
        this.loader.queryEvents(this.queryId, this.dayCount, events, this.startDay, install, null);
    }

    /**
     * Reads the shown time zone again and redraws in it.
     */
    public final void refreshTimezone() {
        this.timezoneRefresher.run();
    }

    private void notifyHost() {
        // Only a host that implements FragmentHost is told of a new page or selection; other
        // contexts are left alone.
        if (this.context instanceof AdFragment.FragmentHost) {
            ((AdFragment.FragmentHost) this.context).refresh();
        }
    }

    /**
     * The selected time: the selected hour of the selected day, or its start when the selection
     * lies in the all-day strip.
     */
    final long getNow() {
        // setJulianDay puts time at the day's start, so in the strip the result is midnight of the
        // selected day.
        this.time.setJulianDay(this.selectedDay);
        if (!this.allDay) {
            this.time.hour = this.selectedHour;
        }
        // normalize(true) returns the millis and settles the fields in the shown zone.
        return this.time.normalize(true);
    }

    public final void setEventsAlpha(int alpha) {
        this.eventsAlpha = alpha;
        invalidate();
    }

    public final void setGridScroll(int scroll) {
        // Example: hourHeight 96 and a 600 px grid give maxScroll 2304 - 600 = 1704, so 2000
        // becomes 1704 and -50 becomes 0.
        this.gridScroll = Math.max(0, Math.min(scroll, maxScroll()));
        invalidate();
    }

    public final void setAllDayHeight(int height) {
        // Never 0 while animating, since 0 in animatedAllDayHeight means "no animation" to
        // prepareLayout.
        this.animatedAllDayHeight = Math.max(1, height);
        prepareLayout(this);
        invalidate();
    }

    /**
     * A scroll animation ended: the selected hour moves into view when it scrolled out.
     */
    final void onAnimationFinished() {
        // First and last fully visible hours, e.g. hourHeight 100, scroll 250 and grid 500 give
        // first (250 + 99) / 100 = 3 and last 750 / 100 - 1 = 6.
        int first = (this.gridScroll + this.hourHeight - 1) / this.hourHeight;
        int last = (this.gridScroll + gridHeight()) / this.hourHeight - 1;
        // last < first when no whole hour fits, and then the selection is left as it is.
        if (!this.allDay && last >= first) {
            this.selectedHour = Math.max(first, Math.min(last, this.selectedHour));
        }
    }

    private int gridTop() {
        return this.headerHeight + this.allDayHeight;
    }

    private int gridHeight() {
        return Math.max(0, getHeight() - gridTop());
    }

    private int maxScroll() {
        // The hours grid is always 24 hours tall, so the scroll range is its height minus the
        // visible part, never below 0.
        return Math.max(0, 24 * this.hourHeight - gridHeight());
    }

    private static boolean isAllDayEntry(CalendarEvent event) {
        // A flagged all-day entry or any entry of 24 hours or more goes to the strip; onDraw and
        // eventAt skip these in the hours.
        return event.allDay || event.endMillis - event.startMillis >= 86400000;
    }

    static boolean isTappable(CalendarEvent event) {
        // Null or an entry carrying HOLIDAY_SYNC_ID is not tappable.
        return event != null && !HOLIDAY_SYNC_ID.equals(event.syncId);
    }

    /**
     * A press that came to nothing that can be opened shows no pressed state.
     */
    static void refreshPress(CalendarView view) {
        if (!isTappable(view.pressedEvent)) {
            view.pressedEvent = null;
        }
    }

    /**
     * The strip's height animation is over; its height follows the expanded state again.
     */
    static void toggleFlip(CalendarView view) {
        // Clearing the override lets prepareLayout fall back to the row count for the current
        // expanded state.
        view.animatedAllDayHeight = 0;
    }

    private int shownRows(boolean expanded) {
        // A strip of 0 rows still keeps one row's height; e.g. 5 rows show as 2 when collapsed and
        // 5 when expanded.
        if (this.allDayRows <= COLLAPSED_ROWS || expanded) {
            return Math.max(1, this.allDayRows);
        }
        return COLLAPSED_ROWS;
    }

    /**
     * Sets the all-day strip's height and keeps the hour scroll in range.
     */
    static void prepareLayout(CalendarView view) {
        // The strip height reads flippedPrevious, while the toggle's label in onDraw reads
        // flipped.
        view.allDayHeight = view.animatedAllDayHeight != 0
                ? view.animatedAllDayHeight : view.shownRows(flippedPrevious) * view.allDayRowHeight;
        // The scroll is clamped again because a taller or shorter strip changes the grid height
        // and thus maxScroll.
        view.gridScroll = Math.max(0, Math.min(view.gridScroll, view.maxScroll()));
    }

    /**
     * Gives each all-day entry its row (column) in the strip, and each timed event its column
     * among the events it overlaps and their number (columnCount).
     */
    static void layoutEvents(CalendarView view) {
        ArrayList<CalendarEvent> strip = view.visibleEvents;
        view.allDayRows = 0;
        for (int i = 0; i < strip.size(); i++) {
            CalendarEvent event = strip.get(i);
            // The first free row among earlier entries whose day range overlaps this one.
            int row = 0;
            for (int j = 0; j < i; j++) {
                CalendarEvent other = strip.get(j);
                if (other.column == row && other.startDay <= event.endDay && event.startDay <= other.endDay) {
                    row++;
                    // Setting j to -1 restarts the scan after taking a higher row, as an earlier
                    // entry may already hold it; e.g. three mutually overlapping entries get rows
                    // 0, 1 and 2, so allDayRows is 3.
                    j = -1;
                }
            }
            event.column = row;
            view.allDayRows = Math.max(view.allDayRows, row + 1);
        }
        ArrayList<CalendarEvent> timed = new ArrayList<>();
        for (CalendarEvent event : view.allEvents) {
            if (!isAllDayEntry(event)) {
                timed.add(event);
            }
        }
        Collections.sort(timed, new Comparator<CalendarEvent>() {
            @Override
            public int compare(CalendarEvent a, CalendarEvent b) {
                return a.startMillis != b.startMillis ? Long.compare(a.startMillis, b.startMillis)
                        : Long.compare(b.endMillis, a.endMillis);
            }
        });
        // A group runs while events overlap the group so far; every event of a group gets its
        // number of columns.
        long[] columnEnds = new long[timed.size()];
        int columns = 0;
        int groupStart = 0;
        long groupEnd = Long.MIN_VALUE;
        for (int i = 0; i < timed.size(); i++) {
            CalendarEvent event = timed.get(i);
            // Example: 9:00-10:00, 9:30-10:30 and 11:00-11:10 form two groups; 11:00 reaches
            // groupEnd 10:30, so the first two get columnCount 2 and the third starts a new group.
            if (event.startMillis >= groupEnd) {
                for (int j = groupStart; j < i; j++) {
                    timed.get(j).columnCount = columns;
                }
                groupStart = i;
                columns = 0;
            }
            // Short events take at least a quarter hour, as they are drawn at least a line tall.
            long end = Math.max(event.endMillis, event.startMillis + 900000L);
            int column = 0;
            // Takes the lowest column whose last event has ended; only columns below columns are
            // read, so ends left from an earlier group do not count.
            while (column < columns && columnEnds[column] > event.startMillis) {
                column++;
            }
            // No free column, so a new one opens; columns never exceed the number of events, which
            // bounds columnEnds.
            if (column == columns) {
                columns++;
            }
            columnEnds[column] = end;
            event.column = column;
            groupEnd = Math.max(groupEnd, end);
        }
        // The last group is never closed inside the loop, so its count is set here.
        for (int j = groupStart; j < timed.size(); j++) {
            timed.get(j).columnCount = columns;
        }
    }

    /**
     * Makes the header texts: weekday and civil day, and the Hebrew date, of each shown day.
     */
    static void layoutLabels(CalendarView view) {
        view.dayLabels = new String[view.dayCount];
        view.hebrewLabels = new String[view.dayCount];
        DualCalendarDate date = new DualCalendarDate();
        for (int i = 0; i < view.dayCount; i++) {
            // startDay is a Julian day, so the offset is removed before handing it to
            // DualCalendarDate.
            date.setAbsoluteDay(view.startDay - JULIAN_OFFSET + i);
            // The civil day is stored from 0, hence the + 1.
            view.dayLabels[i] = DateFormatter.formatWeekdayName(date, true) + " " + (date.gregorian.day + 1);
            view.hebrewLabels[i] = DateFormatter.formatDate(date, false);
        }
    }

    /**
     * Fits the day columns to the view's width.
     */
    final void updateDayGeometry() {
        // Example: width 1080, hour column 88 and 7 days give 992 / 7 = 141 px per day, the
        // remainder left blank on the right.
        this.dayWidth = Math.max(1, (getWidth() - this.hourLabelWidth) / this.dayCount);
    }

    @Override
    protected final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        updateDayGeometry();
        prepareLayout(this);
        // Only the first real size scrolls to the selection; later resizes keep the user's scroll.
        if (this.scrollToSelection && height > 0) {
            this.scrollToSelection = false;
            // The selected hour comes to the top third of the hours.
            setGridScroll(this.selectedHour * this.hourHeight - gridHeight() / 3);
        }
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(this.stateUpdater);
        removeCallbacks(this.tapTimeResetter);
        if (this.scrollAnimator != null) {
            this.scrollAnimator.cancel();
        }
        if (this.allDayAnimator != null) {
            // Marked first so the listener of the cancelled strip animation ignores its end.
            this.skipFlip = true;
            this.allDayAnimator.cancel();
        }
    }

    private int columnLeft(int column) {
        return this.hourLabelWidth + column * this.dayWidth;
    }

    private int columnAt(float x) {
        // Clamped so points in the hour column or past the last column map to the nearest day.
        return Math.max(0, Math.min(this.dayCount - 1, (int) ((x - this.hourLabelWidth) / this.dayWidth)));
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        int gridTop = gridTop();
        this.timezoneSwitcher.setToNow();
        // today is a Julian day in the shown zone, comparable with startDay and selectedDay.
        int today = Time.getJulianDay(this.timezoneSwitcher.toMillis(false), this.timezoneSwitcher.gmtoff);
        canvas.drawColor(this.backgroundColor);
        this.paint.setTextSize(this.textSize);

        // The day headers.
        this.paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < this.dayCount && i < this.dayLabels.length; i++) {
            float center = columnLeft(i) + this.dayWidth / 2.0f;
            this.paint.setColor(this.startDay + i == today ? this.todayColor : this.textColor);
            this.paint.setFakeBoldText(this.startDay + i == this.selectedDay);
            // Header texts are cut to the column width by fit.
            canvas.drawText(fit(this.dayLabels[i]), center, this.textSize * 1.3f, this.paint);
            canvas.drawText(fit(this.hebrewLabels[i]), center, this.textSize * 2.7f, this.paint);
        }
        this.paint.setFakeBoldText(false);

        // The all-day strip, with its toggle in the hour column when it has hidden rows.
        this.paint.setColor(this.stripColor);
        canvas.drawRect(0, this.headerHeight, width, gridTop, this.paint);
        // With the selection in the strip, the whole strip column of the selected day is
        // highlighted.
        if (this.allDay) {
            int column = this.selectedDay - this.startDay;
            this.paint.setColor(this.selectedColor);
            canvas.drawRect(columnLeft(column), this.headerHeight, columnLeft(column + 1), gridTop, this.paint);
        }
        // The toggle appears only when more rows exist than the collapsed strip shows; the "+n"
        // form gives the hidden count.
        if (this.allDayRows > COLLAPSED_ROWS) {
            this.paint.setColor(this.textColor);
            canvas.drawText(flipped ? "+" + (this.allDayRows - COLLAPSED_ROWS) : "\u2212",
                    this.hourLabelWidth / 2.0f, this.headerHeight + this.allDayRowHeight * 0.7f, this.paint);
        }
        canvas.save();
        // Clipped so strip entries never paint over the hour column or the hours.
        canvas.clipRect(this.hourLabelWidth, this.headerHeight, width, gridTop);
        for (int i = 0; i < this.visibleEvents.size(); i++) {
            CalendarEvent event = this.visibleEvents.get(i);
            // Day range clamped to the shown days, e.g. days 10 to 14 with startDay 12 and 7 days
            // give columns 0 to 2; entries wholly outside are skipped.
            int first = Math.max(event.startDay, this.startDay) - this.startDay;
            int last = Math.min(event.endDay, this.startDay + this.dayCount - 1) - this.startDay;
            if (last < first) {
                continue;
            }
            event.left = columnLeft(first) + this.eventPadding;
            event.right = columnLeft(last + 1) - this.eventPadding;
            event.top = this.headerHeight + event.column * this.allDayRowHeight + this.eventPadding;
            event.bottom = event.top + this.allDayRowHeight - 2 * this.eventPadding;
            // eventLayouts is indexed like visibleEvents; when it is missing or too short the
            // bounds are still set but nothing is drawn.
            if (this.eventLayouts != null && i < this.eventLayouts.length) {
                this.eventLayouts[i] = drawEvent(canvas, event, this.eventLayouts[i]);
            }
        }
        canvas.restore();

        // The hours.
        canvas.save();
        canvas.clipRect(0, gridTop, width, height);
        // From here on y is in grid coordinates, 0 at midnight, the same space visibleRect and
        // layoutEvent use.
        canvas.translate(0, gridTop - this.gridScroll);
        // The part of the grid on screen, used to skip events that are scrolled away.
        this.visibleRect.set(0, this.gridScroll, width, this.gridScroll + height - gridTop);
        if (!this.allDay) {
            int column = this.selectedDay - this.startDay;
            this.paint.setColor(this.selectedColor);
            canvas.drawRect(columnLeft(column), this.selectedHour * this.hourHeight,
                    columnLeft(column + 1), (this.selectedHour + 1) * this.hourHeight, this.paint);
        }
        this.paint.setColor(this.lineColor);
        for (int hour = 0; hour <= 24; hour++) {
            canvas.drawLine(0, hour * this.hourHeight, width, hour * this.hourHeight, this.paint);
        }
        for (int i = 0; i <= this.dayCount; i++) {
            canvas.drawLine(columnLeft(i), 0, columnLeft(i), 24 * this.hourHeight, this.paint);
        }
        this.paint.setColor(this.textColor);
        this.paint.setTextAlign(Paint.Align.CENTER);
        boolean twentyFour = DateFormat.is24HourFormat(this.context);
        for (int hour = 0; hour < 24; hour++) {
            String label = twentyFour ? String.format("%02d:00", hour)
                    : (hour % 12 == 0 ? 12 : hour % 12) + (hour < 12 ? " am" : " pm");
            canvas.drawText(label, this.hourLabelWidth / 2.0f, hour * this.hourHeight + this.textSize * 1.2f, this.paint);
        }
        for (int i = 0; i < this.allEvents.size(); i++) {
            CalendarEvent event = this.allEvents.get(i);
            if (isAllDayEntry(event)) {
                continue;
            }
            // Each timed event is tried in every column, and drawn in any for which layoutEvent
            // returns true and whose bounds meet the visible part.
            for (int column = 0; column < this.dayCount; column++) {
                if (this.eventPlacer.layoutEvent(this.startDay + column, columnLeft(column), 0, this.dayWidth, event)
                        && EventLayout.overlapsRect(event, this.visibleRect)
                        && this.headerLayouts != null && i < this.headerLayouts.length) {
                    this.headerLayouts[i] = drawEvent(canvas, event, this.headerLayouts[i]);
                }
            }
        }
        int nowColumn = today - this.startDay;
        if (nowColumn >= 0 && nowColumn < this.dayCount) {
            // Example: 14:30 is 870 minutes, so with hourHeight 96 the line lies at 870 * 96 / 60
            // = 1392.
            float y = (this.timezoneSwitcher.hour * 60 + this.timezoneSwitcher.minute) * this.hourHeight / 60.0f;
            this.paint.setColor(this.nowColor);
            this.paint.setStrokeWidth(this.eventPadding);
            canvas.drawLine(columnLeft(nowColumn), y, columnLeft(nowColumn + 1), y, this.paint);
            // Set back to a hairline so the next frame's grid lines are thin again.
            this.paint.setStrokeWidth(0);
        }
        canvas.restore();
    }

    private String fit(String text) {
        // breakText counts how many leading characters fit the column less padding; the rest are
        // cut off.
        int count = this.paint.breakText(text, true, this.dayWidth - 2 * this.eventPadding, null);
        return text.substring(0, count);
    }

    /**
     * Draws the event in its bounds with its title, and returns the title's layout for reuse.
     */
    private StaticLayout drawEvent(Canvas canvas, CalendarEvent event, StaticLayout layout) {
        // The colour is forced opaque before eventsAlpha is applied, so any alpha in the event
        // colour is ignored.
        this.paint.setColor(event.color | 0xFF000000);
        this.paint.setAlpha(this.eventsAlpha);
        canvas.drawRect(event.left, event.top, event.right, event.bottom, this.paint);
        if (event == this.pressedEvent) {
            // setColor also sets alpha, so the pressed shade is a fixed translucent black over the
            // fill.
            this.paint.setColor(0x40000000);
            canvas.drawRect(event.left, event.top, event.right, event.bottom, this.paint);
        }
        int textWidth = (int) (event.right - event.left) - 2 * this.eventPadding;
        // Too narrow for text: only the box is drawn and the cached layout is kept.
        if (textWidth <= 0) {
            return layout;
        }
        // A cached layout is rebuilt only when the width changes, so a changed title with the same
        // width keeps the old text.
        if (layout == null || layout.getWidth() != textWidth) {
            layout = new StaticLayout(event.title == null ? "" : event.title, this.textPaint, textWidth,
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        }
        this.textPaint.setAlpha(this.eventsAlpha);
        canvas.save();
        canvas.clipRect(event.left, event.top, event.right, event.bottom);
        canvas.translate(event.left + this.eventPadding, event.top + this.eventPadding / 2.0f);
        layout.draw(canvas);
        canvas.restore();
        return layout;
    }

    /**
     * The event under the point, or null. Timed events are found through EventLayout's distance.
     */
    private CalendarEvent eventAt(float x, float y) {
        // The header and the hour column hold no events.
        if (y < this.headerHeight || x < this.hourLabelWidth) {
            return null;
        }
        int day = this.startDay + columnAt(x);
        if (y < gridTop()) {
            // The row under the point; entries are matched by their strip row and day range.
            int row = (int) ((y - this.headerHeight) / this.allDayRowHeight);
            for (CalendarEvent event : this.visibleEvents) {
                if (event.column == row && event.startDay <= day && day <= event.endDay) {
                    return event;
                }
            }
            return null;
        }
        // Converts to grid coordinates as onDraw does, so the bounds set by layoutEvent compare
        // directly.
        float gridY = y - gridTop() + this.gridScroll;
        for (CalendarEvent event : this.allEvents) {
            if (!isAllDayEntry(event)
                    && this.eventPlacer.layoutEvent(day, columnLeft(day - this.startDay), 0, this.dayWidth, event)
                    && EventLayout.distanceTo(x, gridY, event) == 0) {
                return event;
            }
        }
        return null;
    }

    /**
     * Selects the day and hour, or the all-day strip, under the point; true when that was already
     * the selection.
     */
    private boolean selectAt(float x, float y) {
        int day = this.startDay + columnAt(x);
        boolean inStrip = y < gridTop();
        // In the strip the hour is kept; in the grid it is the hour under the point, clamped to 0
        // to 23.
        int hour = inStrip ? this.selectedHour
                : Math.max(0, Math.min(23, (int) ((y - gridTop() + this.gridScroll) / this.hourHeight)));
        // Tells a repeat tap on the same slot apart, which onSingleTapUp uses for double taps.
        boolean same = day == this.selectedDay && inStrip == this.allDay && hour == this.selectedHour;
        this.selectedDay = day;
        this.allDay = inStrip;
        this.selectedHour = hour;
        notifyHost();
        invalidate();
        return same;
    }

    private void selectDay(int day) {
        this.selectedDay = day;
        // Stepping past either edge shows the previous or next full page; showDays then notifies
        // and redraws.
        if (day < this.startDay) {
            showDays(this.startDay - this.dayCount);
        } else if (day >= this.startDay + this.dayCount) {
            showDays(this.startDay + this.dayCount);
        } else {
            notifyHost();
            invalidate();
        }
    }

    private void selectHour(int hour) {
        // A negative hour means the all-day strip; the clamp keeps selectedHour valid for a later
        // return.
        this.allDay = hour < 0;
        this.selectedHour = Math.max(0, Math.min(23, hour));
        if (!this.allDay) {
            int top = this.selectedHour * this.hourHeight;
            // Scrolls only as far as needed to bring the selected hour fully into view.
            if (top < this.gridScroll) {
                setGridScroll(top);
            } else if (top + this.hourHeight > this.gridScroll + gridHeight()) {
                setGridScroll(top + this.hourHeight - gridHeight());
            }
        }
        invalidate();
    }

    /**
     * Offers a new event at the selected time (ConfirmClickListener sends it).
     */
    final void showNewEventDialog() {
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY;
        if (!this.allDay) {
            // The time is left out when the selection is in the all-day strip.
            flags |= DateUtils.FORMAT_SHOW_TIME;
        }
        new AlertDialog.Builder(this.context)
                .setTitle(DateUtils.formatDateTime(this.context, getNow(), flags))
                .setItems(new CharSequence[] {this.context.getString(R.string.menu_new_event)}, new ConfirmClickListener(this))
                .show();
    }

    private void toggleAllDay() {
        // Starts from the current height, which may be partway through a running animation.
        int from = this.allDayHeight;
        flippedPrevious = !flippedPrevious;
        int to = shownRows(flippedPrevious) * this.allDayRowHeight;
        if (this.allDayAnimator != null) {
            this.skipFlip = true;
            this.allDayAnimator.cancel();
        }
        this.skipFlip = false;
        // ObjectAnimator calls setAllDayHeight by this name, so that setter must stay public and
        // keep its name.
        this.allDayAnimator = ObjectAnimator.ofInt(this, "AllDayHeight", from, to);
        this.allDayAnimator.setDuration(200);
        this.allDayAnimator.addListener(new FadeEndListener(this));
        this.allDayAnimator.start();
    }

    static boolean handleKeyDown(CalendarView view, int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                view.selectDay(view.selectedDay - 1);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                view.selectDay(view.selectedDay + 1);
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                // Up from the first hour selects the all-day strip.
                if (view.allDay) {
                    return false;
                }
                view.selectHour(view.selectedHour - 1);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // From the strip, down returns to the kept hour rather than the next one.
                view.selectHour(view.allDay ? view.selectedHour : view.selectedHour + 1);
                return true;
            default:
                return false;
        }
    }

    static boolean handleKeyUp(CalendarView view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            view.showNewEventDialog();
            return true;
        }
        return false;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // keyListener is null until something sets it; then it sees the key first and the view's
        // own handling runs only when it declines.
        if (this.keyListener != null && this.keyListener.onKey(this, keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        if (this.keyListener != null && this.keyListener.onKey(this, keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        boolean handled = this.gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // A slow drag across a quarter of the width also turns the days.
            if (action == MotionEvent.ACTION_UP && this.scrollAxis == AXIS_HORIZONTAL
                    && Math.abs(this.swipeDistance) > getWidth() / 4) {
                moveDays(this.swipeDistance > 0 ? this.dayCount : -this.dayCount);
            }
            // Reset on every up or cancel so the next gesture picks its axis again.
            this.scrollAxis = AXIS_NONE;
        }
        return handled || super.onTouchEvent(event);
    }

    private final class Gestures extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            CalendarView view = CalendarView.this;
            if (view.scrollAnimator != null) {
                // A running fling scroll stops as soon as the finger goes down, so the finger
                // takes over.
                view.scrollAnimator.cancel();
            }
            view.scrollAxis = AXIS_NONE;
            view.swipeDistance = 0;
            view.touchY = (int) e.getY();
            // The press shows after the tap timeout, so a scroll does not flash it.
            view.nextPressedEvent = view.eventAt(e.getX(), e.getY());
            view.removeCallbacks(view.stateUpdater);
            view.postDelayed(view.stateUpdater, ViewConfiguration.getTapTimeout());
            // Returning true keeps the detector sending the rest of this gesture.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            CalendarView view = CalendarView.this;
            view.removeCallbacks(view.stateUpdater);
            // A tap on the hour column inside the strip is the strip's expand toggle; it is used
            // up even when there is nothing to toggle.
            if (e.getX() < view.hourLabelWidth && e.getY() >= view.headerHeight && e.getY() < view.gridTop()) {
                if (view.allDayRows > COLLAPSED_ROWS) {
                    view.toggleAllDay();
                }
                return true;
            }
            CalendarEvent event = view.eventAt(e.getX(), e.getY());
            if (isTappable(event)) {
                view.pressedEvent = event;
                view.touchY = (int) e.getY();
                view.invalidate();
                // The pressed look is shown for the pressed-state duration, then TapReleaser runs.
                view.postDelayed(new TapReleaser(view), ViewConfiguration.getPressedStateDuration());
                return true;
            }
            view.pressedEvent = null;
            // Taps on the header only clear the press.
            if (e.getY() < view.headerHeight) {
                return true;
            }
            boolean again = view.selectAt(e.getX(), e.getY());
            view.removeCallbacks(view.tapTimeResetter);
            // A second tap on the already selected slot within the window opens the new-event
            // dialog; lastTapTime 0 means no window is open.
            if (again && view.lastTapTime != 0) {
                view.lastTapTime = 0;
                view.showNewEventDialog();
            } else {
                view.lastTapTime = e.getEventTime();
                // The window lasts twice the double-tap timeout, after which tapTimeResetter
                // closes it.
                view.postDelayed(view.tapTimeResetter, ViewConfiguration.getDoubleTapTimeout() * 2L);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            CalendarView view = CalendarView.this;
            view.removeCallbacks(view.stateUpdater);
            view.pressedEvent = null;
            // A long press outside the header and hour column selects that slot and offers a new
            // event there.
            if (e.getY() >= view.headerHeight && e.getX() >= view.hourLabelWidth) {
                view.selectAt(e.getX(), e.getY());
                view.showNewEventDialog();
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            CalendarView view = CalendarView.this;
            view.removeCallbacks(view.stateUpdater);
            view.pressedEvent = null;
            if (view.scrollAxis == AXIS_NONE) {
                // Decided by the larger component of the first step and kept for the rest of the
                // drag.
                view.scrollAxis = Math.abs(distanceX) > Math.abs(distanceY) ? AXIS_HORIZONTAL : AXIS_VERTICAL;
            }
            if (view.scrollAxis == AXIS_HORIZONTAL) {
                // distanceX is the previous minus the current x, so it grows as the finger moves
                // left.
                view.swipeDistance += distanceX;
            } else {
                view.setGridScroll(view.gridScroll + (int) distanceY);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            CalendarView view = CalendarView.this;
            if (view.scrollAxis == AXIS_HORIZONTAL) {
                view.scrollAxis = AXIS_NONE;
                // A fling to the left shows the following days.
                view.moveDays(velocityX < 0 ? view.dayCount : -view.dayCount);
                return true;
            }
            // Example: velocityY -2000 (finger moving up) moves the target 500 px further down the
            // day, clamped to 0 to maxScroll.
            int target = Math.max(0, Math.min(view.maxScroll(), view.gridScroll - (int) (velocityY / 4)));
            // Animated through setGridScroll by name, so that setter must stay public;
            // AnimationStateListener follows the animation's state.
            view.scrollAnimator = ObjectAnimator.ofInt(view, "GridScroll", view.gridScroll, target);
            view.scrollAnimator.setDuration(400);
            view.scrollAnimator.setInterpolator(new DecelerateInterpolator());
            view.scrollAnimator.addListener(new AnimationStateListener(view));
            view.scrollAnimator.start();
            return true;
        }
    }
}
