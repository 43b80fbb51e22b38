/*
 * Draws a six-by-seven month grid onto an Android Canvas. Each cell shows a Gregorian and a Hebrew
 * day number, date labels from HebrewDateInfo, and, when enabled, calendar events as text lines or
 * as a vertical time strip. setSelectedDate builds the CalendarGrid, computes the first grid day
 * and starts event loading through loadEvents. draw measures the column and row edges on its first
 * call, paints every cell through drawCell, then overlays the grid lines, the cursor outline and
 * the outer border. Before KitKat, unless caching is suppressed, the grid is painted into a cached
 * bitmap that draw copies to the screen and repaints only while needsLayout is set; pointToCell
 * and selectCell turn points into cells and move the grid's cursor.
 */
package app.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.WindowManager;

import java.util.ArrayList;

public final class MonthView2 {
    // Older devices draw the month into a cached bitmap first
    private static boolean preKitKat = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    /**
     * Canvas wrapping cacheBitmap; measure sets or clears both together, and draw repaints through
     * it when the cache is in use.
     */
    Canvas bitmapCanvas;
    /**
     * Absolute day of the month's first day, set in setSelectedDate and used to derive
     * gridStartValue.
     */
    int firstDayValue;
    Bitmap cacheBitmap;
    private final int columnCount = 7;
    private final int rowCount = 6;
    /**
     * rowCount times columnCount; used as the number of days to load events for and as the size of
     * the array from getCellValues.
     */
    private final int cellCount = 42;

    private int maxLines = 10;
    /**
     * Holds the 42 dates and the cursor (rowIndex, colIndex); replaced by setSelectedDate and by
     * updateLayout, so it is null until setSelectedDate runs, and most methods need it.
     */
    public CalendarGrid monthGrid;

    /**
     * Absolute day passed to draw; a cell whose Hebrew absolute day equals it is painted as
     * selected.
     */
    private int selectedValue = 0;
    private float scale = 0;
    /**
     * 0 turns off the cursor and the outer border; 2 draws borders at alpha 128, any other nonzero
     * value at full alpha.
     */
    private int highlightMode = 2;
    private boolean drawSelectionBorder = false;

    /**
     * Absolute day of the top-left cell, which is firstDayValue moved back to the start of its
     * week; loadEvents queries events from it.
     */
    private int gridStartValue;

    // Pixel positions of the column and row edges, one more entry than there are columns (or rows)
    int[] columnEdges = null;
    int[] rowEdges = null;

    private boolean dragging = false;
    private boolean landscape = false;
    /**
     * When false, neither the cursor nor the selected day gets a highlighted background or the
     * selected text color.
     */
    boolean highlightEnabled = true;
    // Set when the grid or the selection changes
    public boolean needsRedraw = false;

    private ArrayList<String> fullLabels = new ArrayList<>();
    private ArrayList<String> primaryLabels = new ArrayList<>();
    private ArrayList<String> shortLabels = new ArrayList<>();
    private StringBuilder headerBuilder = new StringBuilder();
    private StringBuilder labelBuilder = new StringBuilder();

    private Context context;
    /**
     * When true, every draw paints straight to the given canvas and measure never creates the
     * cache bitmap.
     */
    private boolean noCache;
    private Resources resources;
    // Query token for calendar event loader
    private int queryId;
    /**
     * Read once at construction; without it loadEvents makes no query and only runs its task.
     */
    private boolean hasCalendarPermission;

    /**
     * May be null, in which case loadEvents reads events synchronously instead of querying through
     * it.
     */
    private final EventLoader loader;
    // Thickness of the horizontal grid lines
    private int rowGap;
    // Thickness of the vertical grid lines
    private int columnGap;
    /**
     * Passed to eventPlacer as hourOffset in the constructor.
     */
    private float eventRowHeight;
    /**
     * Passed to eventPlacer as minWidth in the constructor.
     */
    private float eventLineSpacing;
    // Minimum font size for the day numbers
    private int minTextSize;
    // Minimum font size for the labels
    private int minLabelSize;
    private int weekNumberWidth;
    private int topPadding;
    private int bottomPadding;
    private int eventWidth;
    private int eventMargin;
    /**
     * Padding around event text and between labels and events; the constructor zeroes it outside
     * night mode.
     */
    private int eventTextGap;
    private int eventCornerRadius;
    private int borderWidth;
    private boolean mondayFirst;
    private boolean rtl;
    private boolean nightMode;
    private HebrewDateInfo cellTextHelper;
    private final EventLayout eventPlacer;
    private Typeface typeface;
    private int backgroundColor;
    private int headerColor;
    private int separatorColor;
    private int accentColor;
    private int borderColor;
    // Color for cells outside of the displayed month
    private int emptyCellColor;
    // Color for the grid between cells
    private int gridLineColor;
    private int textColor;
    private int holidayColor;
    private int todayColor;
    private int eventColorMinimal;
    private int eventColorSmall;
    private int eventColorMedium;
    private int eventColorLarge;
    // Cell background color for selected date
    private int selectedColor;
    // Text color for selected date
    private int selectedTextColor;
    private int eventStripColor;
    private int eventBgColor;
    private int subtitleColor;
    private int defaultCellColor;
    private int selectedBorderColor;
    private int highlightColor;

    private boolean showEventTimes;
    /**
     * When false, cells outside the month get the empty color and no labels or events.
     */
    private boolean showOutOfMonth;
    /**
     * cellRect, selectionRect, spareRect, textBounds and eventRect are reused for every cell to
     * avoid allocating while drawing; selectionRect carries the cursor cell from drawCell to
     * drawGridLines.
     */
    private Rect cellRect = new Rect();
    private Rect selectionRect = new Rect();
    private Rect spareRect = new Rect();
    private Rect textBounds = new Rect();
    private RectF eventRect = new RectF();
    private Paint paint = new Paint();
    SparseArray<Bitmap> bitmapCache = new SparseArray<>(0);
    boolean[] cellDirty = new boolean[42];
    boolean needsLayout = true;
    private RectF eventStripRect = new RectF();
    /**
     * Star icon rasterized on first use in drawCell and reused for every later cell.
     */
    private Bitmap iconBitmap = null;

    /**
     * Distance from a cell's top to the start of its event strip, recomputed in drawGrid and also
     * subtracted when computing the per-minute scale.
     */
    private int eventStripOffset;
    /**
     * Horizontal space the strip takes from a cell, width plus margin; it is zero when strips are
     * off, so the label width arithmetic needs no special case.
     */
    private int eventStripTotal;
    private int eventStripMargin;
    private int eventStripWidth;

    /**
     * Events are drawn as text lines under the labels; the constructor makes this mode exclude
     * showEventBars.
     */
    boolean hasEventList;
    boolean showEventBars;

    /**
     * Events for the displayed grid, read by countEventsOn and drawEventStrip.
     */
    ArrayList<CalendarEvent> events = new ArrayList<>();
    /**
     * Filled by countEventsOn for a single day and read right after in drawCell, so its contents
     * always belong to the cell counted last.
     */
    private ArrayList<CalendarEvent> visibleEvents = new ArrayList<>();

    // Fitted label text size, indexed by the number of labels in a cell
    private int[] textSizeCache = new int[10];

    /**
     * Reads every dimension and color once and picks event text lines or event strips, with the
     * list mode winning when both flags are set. A query token is taken only when a loader is
     * given. The updateLayout call at the end returns at once, because needsRedraw is still false,
     * so weekStart stays -1 until setSelectedDate.
     */
    public MonthView2(Context context2, EventLoader loader2, boolean suppressCache, boolean mondayFirstDay, boolean rightToLeft, boolean useMiniCalendarEvents, boolean showEventStrip) {
        this.context = context2;
        this.noCache = suppressCache;
        this.resources = context2.getResources();
        if (loader2 != null) {
            this.queryId = EventLoader.nextQueryId();
        }
        this.hasCalendarPermission = ContextCompat.checkSelfPermission(context2, "android.permission.WRITE_CALENDAR") == 0;
        this.rowGap = this.resources.getDimensionPixelSize(R.dimen.calendar_grid_gap_hor);
        this.columnGap = this.resources.getDimensionPixelSize(R.dimen.calendar_grid_gap_vert);
        this.eventRowHeight = this.resources.getDimension(R.dimen.calendar_event_bar_height);
        this.eventLineSpacing = this.resources.getDimension(R.dimen.calendar_event_line_spacing);
        this.minTextSize = this.resources.getDimensionPixelSize(R.dimen.calendar_min_text_size);
        this.minLabelSize = this.resources.getDimensionPixelSize(R.dimen.calendar_min_event_label_size);
        this.weekNumberWidth = this.resources.getDimensionPixelSize(R.dimen.calendar_week_label_width);
        this.topPadding = this.resources.getDimensionPixelSize(R.dimen.calendar_cell_header_height);
        this.bottomPadding = this.resources.getDimensionPixelSize(R.dimen.calendar_cell_footer_height);
        this.eventWidth = this.resources.getDimensionPixelSize(R.dimen.calendar_event_bar_width);
        this.eventMargin = this.resources.getDimensionPixelSize(R.dimen.calendar_event_bar_margin);
        this.eventTextGap = this.resources.getDimensionPixelSize(R.dimen.calendar_event_label_padding);
        this.eventCornerRadius = this.resources.getDimensionPixelSize(R.dimen.calendar_event_bar_radius);
        this.borderWidth = this.resources.getDimensionPixelSize(R.dimen.calendar_border_width);
        this.mondayFirst = mondayFirstDay;
        this.rtl = rightToLeft;
        this.nightMode = (this.resources.getConfiguration().uiMode & 48) == 32;
        if (!this.nightMode) {
            this.eventTextGap = 0;
        }
        this.cellTextHelper = new HebrewDateInfo(this.context);
        this.loader = loader2;
        this.eventPlacer = new EventLayout();
        this.eventPlacer.minWidth = this.eventLineSpacing;
        this.eventPlacer.hourOffset = this.eventRowHeight;
        this.typeface = HebDateApplication.getTypeface(2);
        this.backgroundColor = ContextCompat.getColor(this.context, R.color.primary);
        this.headerColor = ContextCompat.getColor(this.context, R.color.calendar_text_header);
        this.separatorColor = ContextCompat.getColor(this.context, R.color.calendar_weekday_separator);
        this.accentColor = ContextCompat.getColor(this.context, R.color.calendar_accent);
        this.borderColor = ContextCompat.getColor(this.context, R.color.accent_dark);
        this.emptyCellColor = ContextCompat.getColor(this.context, R.color.calendar_background);
        this.gridLineColor = ContextCompat.getColor(this.context, R.color.calendar_grid_line_color);
        this.textColor = ContextCompat.getColor(this.context, R.color.calendar_text);
        this.holidayColor = ContextCompat.getColor(this.context, R.color.calendar_text_holiday);
        this.todayColor = ContextCompat.getColor(this.context, R.color.calendar_green);
        this.eventColorMinimal = ContextCompat.getColor(this.context, R.color.calendar_event_color_minimal);
        this.eventColorSmall = ContextCompat.getColor(this.context, R.color.calendar_event_color_small);
        this.eventColorMedium = ContextCompat.getColor(this.context, R.color.calendar_event_color_medium);
        this.eventColorLarge = ContextCompat.getColor(this.context, R.color.calendar_event_color_large);
        this.selectedColor = ContextCompat.getColor(this.context, R.color.calendar_cell_selected);
        this.selectedTextColor = ContextCompat.getColor(this.context, R.color.calendar_text_selected);
        this.eventStripColor = ContextCompat.getColor(this.context, R.color.calendar_event_bar);
        this.eventBgColor = ContextCompat.getColor(this.context, R.color.calendar_event_bg);
        this.subtitleColor = ContextCompat.getColor(this.context, R.color.calendar_text_subtitle);
        this.defaultCellColor = ContextCompat.getColor(this.context, R.color.calendar_cell_default);
        this.selectedBorderColor = ContextCompat.getColor(this.context, R.color.calendar_border_selected);
        this.highlightColor = this.defaultCellColor;
        this.showEventTimes = Prefs.isShowEventTime();
        this.showOutOfMonth = Prefs.isShowDetailsOtherMonth();
        this.hasEventList = useMiniCalendarEvents;
        this.showEventBars = this.hasEventList ? false : showEventStrip;
        if (this.showEventBars) {
            this.eventStripWidth = this.eventWidth;
            this.eventStripMargin = this.eventMargin;
            this.eventStripTotal = this.eventStripWidth + this.eventStripMargin;
        } else {
            this.eventStripOffset = 0;
            this.eventStripTotal = 0;
            this.eventStripMargin = 0;
            this.eventStripWidth = 0;
        }
        // -1 matches no real week start, so the first updateLayout after setSelectedDate always
        // rebuilds the grid and reads the direction from the settings.
        this.weekStart = -1;
        updateLayout();
    }

    /**
     * Finds the row by walking rowEdges while the next edge is at or before the point, then the
     * column the same way. Points above or left of the grid land in row or column 0, and points
     * past the end clamp to the last row or column. With column edges 0, 14, 28, 42, x = 30 gives
     * column 2, mirrored to 4 in right-to-left. Returns (column, row), or (0, 0) before measure
     * has run.
     */
    public final Point pointToCell(Point input) {
        int row = 0;
        int col = 0;
        if (this.rowEdges == null || this.columnEdges == null) {
            return new Point(0, 0);
        }
        while (row < this.rowCount - 1 && input.y >= this.rowEdges[row + 1]) {
            row++;
        }
        while (col < this.columnCount - 1 && input.x >= this.columnEdges[col + 1]) {
            col++;
        }
        if (this.rtl) {
            col = (this.columnCount - 1) - col;
        }
        return new Point(col, row);
    }

    /**
     * Cells outside the month are accepted only when override is true, and the method returns
     * false when it moves nothing. The cursor is moved before the fragment is told, because
     * jumpToDay reads the date through getCell at the new position. A cell inside the month only
     * notifies the fragment of the change.
     */
    public final boolean selectCell(CalendarFragment fragment, Point cell, boolean override) {
        boolean isInMonth = this.monthGrid.isCellInMonth(cell.y, cell.x);
        if (!isInMonth && !override) {
            return false;
        }
        this.monthGrid.rowIndex = cell.y;
        this.monthGrid.colIndex = cell.x;
        this.needsRedraw = true;
        if (!isInMonth) {
            if (fragment != null) {
                fragment.jumpToDay(this.monthGrid.getCell().hebrew.absoluteDay, true);
            }
        } else if (fragment != null) {
            fragment.onSelectionChanged();
        }
        this.needsLayout = true;
        return true;
    }

    /**
     * When there is no permission or no event display, the task still runs so the caller's
     * follow-up work happens. Otherwise events for all 42 grid days from gridStartValue are
     * collected into a new list. An EventDayMarker built from this view, the list, the first day
     * and the task runs once they are ready.
     */
    final void loadEvents(RedrawTask task) {
        if (!this.hasCalendarPermission || (!this.showEventBars && !this.hasEventList)) {
            if (task != null) {
                task.run();
                return;
            }
            return;
        }
        // The same 347997 offset is added here and in countEventsOn and drawEventStrip, so event
        // days and grid values are compared on one scale.
        int firstDay = this.gridStartValue - -347997;
        ArrayList<CalendarEvent> results = new ArrayList<>();
        Runnable marker = new EventDayMarker(this, results, firstDay, task);
        if (this.loader == null) {
            CalendarEvent.loadEvents(this.context, results, firstDay, this.cellCount);
            // Without a loader the read is synchronous, so the marker runs right away on this
            // thread.
            marker.run();
            return;
        }
        // With a loader, the marker is passed as the completion callback, tagged with this view's
        // queryId.
        this.loader.queryEvents(this.queryId, this.cellCount, results, firstDay, marker, null);
    }

    /**
     * Recycles every bitmap in the cache and then empties it, so no recycled bitmap stays
     * reachable through the cache.
     */
    static void recycleBitmaps(SparseArray<Bitmap> cache) {
        int size = cache.size();
        for (int i = 0; i < size; i++) {
            cache.valueAt(i).recycle();
        }
        cache.clear();
    }

    /**
     * Stores the selection and highlight arguments for drawCell, then repaints when needsLayout is
     * set, caching is off, or the device is KitKat or newer. Edges are measured only on the first
     * draw, while columnEdges is null. With a usable cache the grid is repainted into the bitmap
     * over a background fill and then copied, so between layouts older devices only copy the
     * bitmap.
     */
    public final void draw(Canvas canvas, int selectedValue2, float scale2, int mode, boolean showSelectedBorder) {
        this.selectedValue = selectedValue2;
        this.scale = scale2;
        this.highlightMode = mode;
        this.drawSelectionBorder = showSelectedBorder;
        if (this.needsLayout || this.noCache || !preKitKat) {
            if (this.columnEdges == null) {
                measure(canvas.getWidth(), canvas.getHeight());
            }
            if (!preKitKat || this.noCache || this.cacheBitmap == null) {
                // Direct drawing drops the bitmap reference, so the copy step below is skipped.
                this.cacheBitmap = null;
                this.bitmapCanvas = null;
                drawGrid(canvas);
            } else {
                this.bitmapCanvas.drawColor(this.backgroundColor);
                drawGrid(this.bitmapCanvas);
            }
            this.needsLayout = false;
        }
        if (preKitKat && !this.noCache && this.cacheBitmap != null) {
            canvas.drawBitmap(this.cacheBitmap, 0.0f, 0.0f, null);
        }
    }

    /**
     * Paints the cells first, then the grid lines and cursor outline over them, then the outer
     * border. selectionRect is emptied first so that only the cursor cell found in this pass is
     * outlined. It needs rowEdges, which draw ensures by measuring beforehand.
     */
    private void drawGrid(Canvas canvas) {
        int plusDays;
        this.landscape = this.resources.getConfiguration().orientation == 2 || Prefs.isAlternateDayOnTop(this.rtl);
        if (this.showEventBars) {
            int stripBase = this.topPadding + this.eventStripMargin;
            if (this.landscape) {
                // In landscape the strip starts one scaled minimum text line lower; for example,
                // minTextSize 12 at scale 1.5 moves it down 18 pixels.
                plusDays = Math.round(this.minTextSize * this.scale);
            } else {
                plusDays = 0;
            }
            this.eventStripOffset = stripBase + plusDays;
            // Recomputes pixels per minute with the new strip offset: the cell height, less the
            // gap, the offset and the bottom margin, is spread over 1440 minutes, so 144 free
            // pixels give 0.1 pixel per minute.
            this.eventPlacer.minuteWidth = ((((this.rowEdges[1] - this.rowEdges[0]) - this.rowGap) - this.eventStripOffset) - this.eventStripMargin) / 24.0f / 60.0f;
        }
        this.selectionRect.setEmpty();
        for (int i2 = 0; i2 < this.rowCount; i2++) {
            for (int j = 0; j < this.columnCount; j++) {
                drawCell(i2, j, canvas, this.paint);
            }
        }
        drawGridLines(canvas, this.paint);
        if (this.drawSelectionBorder && this.highlightMode != 0) {
            this.paint.setColor(this.borderColor);
            this.paint.setAlpha(this.highlightMode == 2 ? 128 : 255);
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeWidth((float) this.borderWidth);
            // The border is inset by half its width so the whole stroke stays inside the canvas.
            canvas.drawRect((float) (this.borderWidth / 2), (float) (this.borderWidth / 2), (float) (canvas.getWidth() - (this.borderWidth / 2)), (float) (canvas.getHeight() - (this.borderWidth / 2)), this.paint);
        }
    }

    /**
     * Each line fills the last rowGap or columnGap pixels before edge i, the strip that drawCell
     * leaves out of the cell rectangles. No line follows the last row or column. Anti-aliasing is
     * switched off so lines land on whole pixels.
     */
    private void drawGridLines(Canvas canvas, Paint paint2) {
        paint2.setColor(this.gridLineColor);
        paint2.setAlpha(255);
        paint2.setStyle(Paint.Style.FILL);
        paint2.setAntiAlias(false);
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        for (int i = 1; i < this.rowCount; i++) {
            int ty2 = this.rowEdges[i] - this.rowGap;
            canvas.drawRect(0.0f, (float) ty2, (float) width, (float) (this.rowGap + ty2), paint2);
        }
        for (int i2 = 1; i2 < this.columnCount; i2++) {
            int tx2 = this.columnEdges[i2] - this.columnGap;
            canvas.drawRect((float) tx2, 0.0f, (float) (this.columnGap + tx2), (float) height, paint2);
        }
        if (!this.selectionRect.isEmpty()) {
            // The cursor outline uses the selected border color when the outer border is also
            // shown, and the plain border color otherwise.
            paint2.setColor(this.drawSelectionBorder ? this.selectedBorderColor : this.borderColor);
            paint2.setAlpha(this.highlightMode == 2 ? 128 : 255);
            paint2.setStyle(Paint.Style.STROKE);
            paint2.setStrokeWidth((float) this.borderWidth);
            canvas.drawRect(this.selectionRect, paint2);
        }
    }

    /**
     * row and column are logical grid positions, used to pick the date and to compare with the
     * cursor. dayCol is the on-screen column, mirrored in right-to-left, and is used only for
     * pixel positions.
     */
    private void drawCell(int row, int column, Canvas canvas, Paint paint2) {
        int dayCol = this.rtl ? (this.columnCount - 1) - column : column;
        boolean isCursor = false;
        if (this.highlightMode != 0) {
            isCursor = this.monthGrid.rowIndex == row && this.monthGrid.colIndex == column;
        }
        boolean isInMonth = this.monthGrid.isCellInMonth(row, column);
        CalendarGrid calendarGrid = this.monthGrid;
        // Index is row * 7 + column within the 42 days; abs and modulo keep it in range.
        DualCalendarDate date = calendarGrid.days[(Math.abs(row) % 6 * 7) + (Math.abs(column) % 7)];
        boolean isSelected = date.hebrew.absoluteDay == this.selectedValue;
        int gridSerial = date.hebrew.absoluteDay;
        this.cellRect.left = this.columnEdges[dayCol];
        this.cellRect.top = this.rowEdges[row];
        // The last column and row keep their full size since no grid line follows them.
        this.cellRect.right = this.columnEdges[dayCol + 1] - (dayCol == this.columnCount - 1 ? 0 : this.columnGap);
        this.cellRect.bottom = this.rowEdges[row + 1] - (row == this.rowCount - 1 ? 0 : this.rowGap);
        paint2.setAlpha(255);
        // Hidden out-of-month cells get the empty color. A highlighted cursor or selected day gets
        // the selected or highlight color, with the cursor cell also recorded for the outline. Any
        // other cell gets the default or empty color. Event strips are drawn only in the last two
        // cases.
        if (!isInMonth && !this.showOutOfMonth) {
            paint2.setStyle(Paint.Style.FILL);
            paint2.setColor(this.emptyCellColor);
            canvas.drawRect(this.cellRect, paint2);
        } else if (this.highlightEnabled && (isCursor || isSelected)) {
            paint2.setStyle(Paint.Style.FILL);
            paint2.setColor(isSelected ? this.selectedColor : this.highlightColor);
            canvas.drawRect(this.cellRect, paint2);
            if (isCursor) {
                // The outline spans the full edges, including the grid-line gaps, and in the first
                // logical column starts rowGap pixels in.
                this.selectionRect.left = this.columnEdges[dayCol] + (column == 0 ? this.rowGap : 0);
                this.selectionRect.top = this.rowEdges[row];
                this.selectionRect.right = this.columnEdges[dayCol + 1];
                this.selectionRect.bottom = this.rowEdges[row + 1];
            }
            drawEventStrip(gridSerial, canvas, this.cellRect, paint2);
        } else {
            paint2.setStyle(Paint.Style.FILL);
            paint2.setColor(isInMonth ? this.defaultCellColor : this.emptyCellColor);
            canvas.drawRect(this.cellRect, paint2);
            drawEventStrip(gridSerial, canvas, this.cellRect, paint2);
        }
        // The day number size is a quarter of the cell's shorter side but no less than
        // minTextSize, then scaled; an 80 by 60 cell gives 15 pixels, or 30 at scale 2.
        float defaultSize = Math.max((float) (Math.min(this.cellRect.height(), this.cellRect.width()) / 4), (float) this.minTextSize);
        float subTextSize = 0.0f;
        paint2.setStyle(Paint.Style.FILL);
        paint2.setAntiAlias(true);
        paint2.setTypeface(this.typeface);
        float defaultSize2 = defaultSize * this.scale;
        paint2.setTextSize(defaultSize2);
        // Height kept free for a day number line above or below the labels
        float headerHeight = ((float) this.eventMargin) - paint2.ascent();
        // Hidden out-of-month cells skip labels and events but still load the date into
        // cellTextHelper, because the rest-day check below reads its event flags.
        if (!isInMonth && !this.showOutOfMonth) {
            paint2.setColor(this.textColor);
            paint2.setAlpha(192);
            this.cellTextHelper.setDate(date, Prefs.isHolidayIsrael(), Prefs.isShowSecularHolidays());
        } else {
            int textColor2 = this.textColor;
            this.cellTextHelper.setDate(date, Prefs.isHolidayIsrael(), Prefs.isShowSecularHolidays());
            int flags = this.cellTextHelper.getEventFlags();
            int rchodeshStatus = this.cellTextHelper.getRoshChodeshStatus();
            // The text color is decided in steps, each later match overriding the earlier ones. It
            // starts as the selected color or the color from isWeekendColumn, then Rosh Chodesh
            // status applies, then the flag groups, with the lowest four flag bits checked last.
            if (this.highlightEnabled && isSelected && !isCursor) {
                textColor2 = this.selectedTextColor;
            } else if (CalendarUtils.isWeekendColumn(column, this.weekStart)) {
                textColor2 = this.todayColor;
            }
            if (rchodeshStatus != 0) {
                textColor2 = this.eventColorMedium;
            }
            if (flags != 0) {
                if ((-268435456 & flags) != 0) {
                    textColor2 = this.eventColorLarge;
                }
                if ((15728640 & flags) != 0) {
                    textColor2 = this.eventColorLarge;
                }
                if ((983040 & flags) != 0) {
                    textColor2 = this.eventColorMedium;
                }
                if ((flags & 4080) != 0) {
                    textColor2 = this.eventColorMedium;
                } else if ((61440 & flags) != 0) {
                    textColor2 = this.eventColorSmall;
                }
                if ((flags & 15) != 0) {
                    textColor2 = this.eventColorMinimal;
                }
            }
            // A nonzero result from appendDayLabel(null) puts the star icon in the cell's bottom
            // corner, on the right in right-to-left and on the left otherwise, inset by the strip
            // margin.
            if (this.cellTextHelper.appendDayLabel(null) != 0) {
                if (this.iconBitmap == null) {
                    Drawable icon = ContextCompat.getDrawable(this.context, R.drawable.ic_star_vector);
                    this.iconBitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas iconCanvas = new Canvas(this.iconBitmap);
                    icon.setBounds(0, 0, iconCanvas.getWidth(), iconCanvas.getHeight());
                    icon.draw(iconCanvas);
                }
                int iconLeft = this.rtl ? (this.cellRect.right - this.eventStripMargin) - this.iconBitmap.getWidth() : this.cellRect.left + this.eventStripMargin;
                int iconTop = (this.cellRect.bottom - this.bottomPadding) - this.iconBitmap.getHeight();
                canvas.drawBitmap(this.iconBitmap, (float) iconLeft, (float) iconTop, paint2);
            }
            paint2.setColor(textColor2);
            if (isInMonth) {
                paint2.setAlpha(255);
            } else {
                paint2.setAlpha(192);
            }
            // The three lists are collected at levels 2, 1 and 0 for the same date and are indexed
            // in step below, so entry i of each is read as another length of the same label.
            this.fullLabels.clear();
            this.primaryLabels.clear();
            this.shortLabels.clear();
            this.cellTextHelper.collectEvents(this.fullLabels, Prefs.isShowSefiraInMonthView(), 2, false);
            this.cellTextHelper.collectEvents(this.primaryLabels, Prefs.isShowSefiraInMonthView(), 1, false);
            this.cellTextHelper.collectEvents(this.shortLabels, Prefs.isShowSefiraInMonthView(), 0, false);
            int primaryLabelCount = this.primaryLabels.size();
            int eventCount = 0;
            if (this.hasEventList) {
                eventCount = countEventsOn(gridSerial);
            }
            // Holiday labels plus, in list mode, events on this day; with zero lines nothing is
            // drawn between the day numbers.
            int lineCount = primaryLabelCount + eventCount;
            // Gap between the labels and the event lines
            float groupGap = (float) this.eventTextGap;
            if (lineCount > 0) {
                float labelsVCenter = (float) (this.cellRect.top + this.topPadding);
                float labelsHeight2 = (float) ((this.cellRect.height() - this.topPadding) - 2);
                // Label size starts at a fifth of the cell's shorter side, using the width less
                // the strip, with minLabelSize as the floor, times scale.
                float maxPossibleTextSize = Math.max((float) (Math.min(this.cellRect.height(), this.cellRect.width() - this.eventStripTotal) / 5), (float) this.minLabelSize) * this.scale;
                if (primaryLabelCount > 0) {
                    // The fitted size starts at 8 and grows by one until count + 1 lines of that
                    // size reach labelsHeight2. It is cached per label count, so each count is
                    // measured only once and later cells reuse the result.
                    int spamSize = this.textSizeCache[primaryLabelCount];
                    if (spamSize == 0) {
                        spamSize = 7;
                        do {
                            spamSize++;
                            paint2.setTextSize((float) spamSize);
                        } while ((((float) primaryLabelCount) + 1.0f) * (paint2.descent() - paint2.ascent()) < labelsHeight2);
                        this.textSizeCache[primaryLabelCount] = spamSize;
                    }
                    maxPossibleTextSize = Math.min(maxPossibleTextSize, (float) spamSize);
                }
                paint2.setTextSize(maxPossibleTextSize);
                float primaryTextHeight = 2.0f - paint2.ascent();
                float subLabelHeight = 0.0f;
                float eventsHeight = ((float) primaryLabelCount) * primaryTextHeight;
                if (eventCount > 0) {
                    if (primaryLabelCount > 0) {
                        eventsHeight += groupGap;
                    }
                    // Event lines use three quarters of the label size.
                    subTextSize = maxPossibleTextSize * 0.75f;
                    paint2.setTextSize(subTextSize);
                    if (this.nightMode) {
                        subLabelHeight = ((float) this.eventTextGap) - paint2.ascent();
                    } else {
                        subLabelHeight = 2.0f - paint2.ascent();
                    }
                    eventsHeight += ((float) eventCount) * subLabelHeight;
                }
                // Room left after reserving a day-number line at the top, and in portrait also at
                // the bottom, where the second day number sits.
                float freeHeight = labelsHeight2 - headerHeight - (this.landscape ? 0.0f : headerHeight);
                // Chooses the starting line. With labelsHeight2 100, headerHeight 20 and portrait,
                // freeHeight is 60. Content of 30 is centered in the free room, starting 20 + 15
                // below the top padding. Content of 70 starts just under the header. Content of 90
                // is bottom-aligned and starts 10 down. Content of 100 or more stays at the top.
                if (!(eventsHeight >= labelsHeight2)) {
                    if (eventsHeight >= labelsHeight2 - headerHeight) {
                        labelsVCenter = labelsVCenter + labelsHeight2 - eventsHeight;
                    } else if (eventsHeight >= freeHeight) {
                        labelsVCenter += headerHeight;
                    } else {
                        labelsVCenter = labelsVCenter + headerHeight + ((freeHeight - eventsHeight) / 2.0f);
                    }
                }
                paint2.setTextSize(maxPossibleTextSize);
                paint2.setTextSize(maxPossibleTextSize);
                paint2.setTextAlign(Paint.Align.CENTER);
                // Labels are centered in the width left after the strip. In right-to-left the
                // strip is on the left, so the center moves right by the strip's width.
                float labelWidth = (float) ((this.cellRect.right - this.cellRect.left) - this.eventStripTotal);
                float labelHCenter = ((float) this.cellRect.left) + (labelWidth / 2.0f);
                if (this.rtl) {
                    labelHCenter += (float) this.eventStripTotal;
                }
                boolean applyHebrewHacks = HebDateApplication.isFlagBitOne() && HebDateApplication.isRightToLeft();
                // A label wider than the cell falls back to its short form. A narrower one is
                // replaced by its full form if that still fits. An exact fit keeps the primary
                // form.
                for (int i = 0; i < primaryLabelCount; i++) {
                    String specifiedLabel = this.primaryLabels.get(i);
                    float textSize2 = paint2.measureText(specifiedLabel);
                    if (textSize2 > labelWidth) {
                        specifiedLabel = this.shortLabels.get(i);
                    } else if (textSize2 < labelWidth) {
                        String specifiedLabel2 = this.fullLabels.get(i);
                        if (paint2.measureText(specifiedLabel2) <= labelWidth) {
                            specifiedLabel = specifiedLabel2;
                        }
                    }
                    this.labelBuilder.setLength(0);
                    this.labelBuilder.append(specifiedLabel);
                    // When both application flags are set, the characters are reversed before
                    // drawing.
                    if (applyHebrewHacks) {
                        this.labelBuilder.reverse();
                    }
                    canvas.drawText(this.labelBuilder.toString(), labelHCenter, labelsVCenter - paint2.ascent(), paint2);
                    labelsVCenter += primaryTextHeight;
                }
                if (eventCount > 0) {
                    if (primaryLabelCount > 0) {
                        labelsVCenter += groupGap;
                    }
                    paint2.setTextSize(subTextSize);
                    for (int i = 0; i < eventCount; i++) {
                        CalendarEvent event = this.visibleEvents.get(i);
                        paint2.setColor(event.color);
                        paint2.setAlpha(255);
                        // The time format is chosen by is24HourFormat. Only the start time is
                        // shown, as a prefix to the title, and only when showEventTimes is on and
                        // the event is not all-day.
                        int timeFlags = 1;
                        if (DateFormat.is24HourFormat(this.context)) {
                            timeFlags = 129;
                        }
                        String timeText = "";
                        if (this.showEventTimes && !event.allDay) {
                            timeText = DateUtils.formatDateRange(this.context, event.startMillis, event.startMillis, timeFlags) + ": ";
                        }
                        // The last line that still fits shows the number of remaining events instead
                        boolean lastLine = ((labelsVCenter - paint2.ascent()) - paint2.ascent()) + paint2.descent() < ((float) this.cellRect.bottom) || i + 1 == eventCount;
                        String eventText = lastLine ? timeText + event.title.toString() : this.resources.getString(R.string.events_more, Integer.valueOf(eventCount - i));
                        // breakText counts the characters that fit in the cell width less the gap,
                        // and only those are drawn, so long titles are cut off rather than
                        // wrapped.
                        int numChars = paint2.breakText(eventText, true, (float) (this.cellRect.width() - this.eventTextGap), null);
                        paint2.getTextBounds(eventText, 0, numChars, this.textBounds);
                        // In night mode each event gets a rounded background in its own color and
                        // the text is drawn in textColor; otherwise the text itself carries the
                        // event color.
                        if (this.nightMode) {
                            this.eventRect.set(((float) this.cellRect.left) + ((float) this.eventTextGap), (labelsVCenter + ((float) this.eventTextGap)) - ((float) (this.eventTextGap / 3)), ((float) this.cellRect.right) - ((float) this.eventTextGap), labelsVCenter + subLabelHeight);
                            canvas.drawRoundRect(this.eventRect, (float) this.eventCornerRadius, (float) this.eventCornerRadius, paint2);
                            paint2.setColor(this.textColor);
                        }
                        canvas.drawText(eventText, 0, numChars, labelHCenter, labelsVCenter - paint2.ascent(), paint2);
                        labelsVCenter += subLabelHeight;
                        // When the line just drawn was the remaining-count text, no further events
                        // are drawn in this cell.
                        if (!lastLine) {
                            break;
                        }
                    }
                }
            }
            paint2.setColor(textColor2);
            if (isInMonth) {
                paint2.setAlpha(255);
            } else {
                paint2.setAlpha(192);
            }
        }
        paint2.setStyle(Paint.Style.FILL);
        paint2.setAntiAlias(true);
        paint2.setTypeface(this.typeface);
        paint2.setTextSize(defaultSize2);
        paint2.getColor();
        // Rest-day columns get the holiday color unless the lowest four flag bits equal 3; the
        // flags come from this cell's setDate call above.
        if (CalendarUtils.isRestDayColumn(column, this.weekStart) && (this.cellTextHelper.getEventFlags() & 15) != 3) {
            paint2.setColor(this.holidayColor);
        }
        paint2.setTextAlign(Paint.Align.LEFT);
        // headerTop places the baseline one text line below the top padding; headerBottom places
        // it bottomPadding above the cell bottom.
        float headerTop = (((float) this.cellRect.top) - paint2.ascent()) + ((float) this.topPadding);
        float headerBottom = ((float) this.cellRect.bottom) - ((float) this.bottomPadding);
        String hebrewHeading;
        if (HebDateApplication.isRightToLeft()) {
            // appendHebrew writes into headerBuilder, which is cleared once its text is read
            // below, so the next cell starts with an empty builder.
            FontUtil.appendHebrew(this.headerBuilder, date.hebrew.dayOfMonth + 1, HebDateApplication.isFlagBitOne(), false);
            hebrewHeading = this.headerBuilder.toString();
        } else {
            hebrewHeading = String.valueOf(date.hebrew.dayOfMonth + 1);
        }
        String gregorianHeading = String.valueOf(date.gregorian.day + 1);
        // In right-to-left without mondayFirst the two numbers trade sides, so the Hebrew number
        // is drawn on the left.
        if (!this.mondayFirst && this.rtl) {
            String swap = hebrewHeading;
            hebrewHeading = gregorianHeading;
            gregorianHeading = swap;
        }
        // A twentieth of the cell width, kept between 2 and the cap. In portrait it is always 2;
        // in landscape an 80-pixel cell gets 4 and a 200-pixel cell gets 5.
        int edgeMargin = Math.min(Math.max(2, this.cellRect.width() / 20), this.landscape ? 5 : 2);
        float headerLeftX = ((float) this.cellRect.left) + ((float) edgeMargin);
        // In left-to-right portrait the left number goes at the top and the right number at the
        // bottom; right-to-left portrait swaps this. In landscape both share the top line.
        float leftY = this.rtl && !this.landscape ? headerBottom : headerTop;
        // The left number is bold in left-to-right and the right number in right-to-left; bold is
        // reset afterwards so the next cell's labels start plain.
        paint2.setFakeBoldText(!this.rtl);
        canvas.drawText(gregorianHeading, headerLeftX, leftY, paint2);
        paint2.setTextAlign(Paint.Align.RIGHT);
        float headerRightX = ((float) this.cellRect.right) - ((float) edgeMargin);
        float rightY = !this.rtl && !this.landscape ? headerBottom : headerTop;
        this.headerBuilder.setLength(0);
        paint2.setFakeBoldText(this.rtl);
        canvas.drawText(hebrewHeading, headerRightX, rightY, paint2);
        paint2.setFakeBoldText(false);
    }

    /**
     * Rebuilds visibleEvents for one grid day and returns its count. Events starting that day are
     * always included. With the multi-day setting, events ending that day after midnight, and days
     * strictly inside a span, are included too. An event from day 10 to day 12 with endMinute 0
     * shows on days 10 and 11 but not on day 12.
     */
    private int countEventsOn(int dateValue) {
        int evDate = dateValue + 347997;
        this.visibleEvents.clear();
        ArrayList<CalendarEvent> items = this.events;
        int count = items.size();
        boolean showMultiDay = Prefs.isShowEventDetailsAcrossDays();
        for (int i = 0; i < count; i++) {
            CalendarEvent event = items.get(i);
            if (event.startDay == evDate || (showMultiDay && event.endDay == evDate && event.endMinute != 0)) {
                this.visibleEvents.add(event);
            } else if (showMultiDay && event.startDay <= evDate && event.endDay > evDate) {
                this.visibleEvents.add(event);
            }
        }
        return this.visibleEvents.size();
    }

    /**
     * Does nothing unless strips are on. It paints a faint background strip (alpha 64) at the
     * right edge, or the left edge in right-to-left, from eventStripOffset down to the margin
     * above the cell bottom. It then asks eventPlacer about each loaded event and draws a bar for
     * each one accepted.
     */
    private void drawEventStrip(int dateValue, Canvas canvas, Rect rect, Paint paint2) {
        if (!this.showEventBars) {
            return;
        }
        int evDate = dateValue + 347997;
        int x;
        if (this.rtl) {
            x = rect.left + this.eventStripMargin;
        } else {
            x = rect.right - this.eventStripTotal;
        }
        int y = rect.top + this.eventStripOffset;
        ArrayList<CalendarEvent> items = this.events;
        int evCount = items.size();
        EventLayout placer = this.eventPlacer;
        this.eventStripRect.left = (float) x;
        this.eventStripRect.right = (float) (this.eventStripWidth + x);
        this.eventStripRect.bottom = (float) (rect.bottom - this.eventStripMargin);
        this.eventStripRect.top = (float) y;
        paint2.setColor(this.eventBgColor);
        paint2.setAlpha(64);
        paint2.setStyle(Paint.Style.FILL);
        canvas.drawRect(this.eventStripRect, paint2);
        paint2.setAlpha(255);
        for (int j = 0; j < evCount; j++) {
            CalendarEvent e = items.get(j);
            if (placer.layoutEvent(evDate, x, y, this.eventStripWidth, e)) {
                // drawEventBar reads event.top and event.bottom, so it runs only after layoutEvent
                // has accepted that event.
                drawEventBar(rect, e, canvas, paint2);
            }
        }
    }

    /**
     * The bar runs from event.top to event.bottom, cut off at the strip's bottom. The returned
     * rectangle is the shared eventStripRect and is overwritten by the next call.
     */
    private RectF drawEventBar(Rect rect, CalendarEvent event, Canvas canvas, Paint paint2) {
        paint2.setColor(this.eventStripColor);
        paint2.setStyle(Paint.Style.FILL);
        paint2.setAlpha(255);
        int x = this.rtl ? rect.left + this.eventStripMargin : rect.right - this.eventStripTotal;
        int bottom = rect.bottom - this.eventStripMargin;
        this.eventStripRect.top = event.top;
        this.eventStripRect.bottom = Math.min(event.bottom, bottom);
        this.eventStripRect.left = (float) x;
        this.eventStripRect.right = (float) (this.eventStripWidth + x);
        canvas.drawRect(this.eventStripRect, paint2);
        return this.eventStripRect;
    }

    /**
     * Builds a fresh grid around seed and marks it for redraw. updateLayout then rebuilds it with
     * the current week start and direction, which always happens the first time because weekStart
     * starts at -1. After that the grid start day is derived and events are loaded.
     */
    public final void setSelectedDate(DualCalendarDate seed, RedrawTask task) {
        this.monthGrid = new CalendarGrid(seed, this.mondayFirst);
        this.needsRedraw = true;
        // Takes the week start (-1 until now) and the text direction from the settings.
        updateLayout();
        DualCalendarDate firstDay = new DualCalendarDate();
        if (this.mondayFirst) {
            // mondayFirst picks which month is used: the Hebrew month of seed when set, otherwise
            // the Gregorian month, day index 0 in both.
            firstDay.setHebrewDate(seed.hebrew.month.year, seed.hebrew.monthIndex, 0);
        } else {
            int year = seed.gregorian.year;
            byte month = seed.gregorian.month;
            int dayNumber = firstDay.gregorian.setDate(year, month, 0);
            firstDay.hebrew.setAbsoluteDay(dayNumber);
        }
        this.firstDayValue = firstDay.hebrew.absoluteDay;
        // Moves back to the week start; a first day of 100 with week start 3 gives 97 % 7 = 6, so
        // the grid starts at 94.
        this.gridStartValue = this.firstDayValue - ((this.firstDayValue - CalendarUtils.getFirstDayOfWeek(this.mondayFirst)) % 7);
        this.needsLayout = true;
        // Events load last because loadEvents queries from gridStartValue.
        loadEvents(task);
    }

    /**
     * Lists the 42 absolute days in screen order, row by row. In right-to-left each row is read
     * from its last logical column, so values[0] is days[6] and every index matches an on-screen
     * cell.
     */
    public final int[] getCellValues() {
        int[] values = new int[this.cellCount];
        int cnt = 0;
        for (int i = 0; i < this.rowCount; i++) {
            for (int j = 0; j < this.columnCount; j++) {
                int dayCol = this.rtl ? (this.columnCount - 1) - j : j;
                int cellIndex = cnt;
                cnt++;
                CalendarGrid calendarGrid = this.monthGrid;
                values[cellIndex] = calendarGrid.days[(Math.abs(i) % 6 * 7) + (Math.abs(dayCol) % 7)].hebrew.absoluteDay;
            }
        }
        return values;
    }

    /**
     * Splits width and height into sizes that differ by at most one pixel, with the remainder
     * going to the later cells. A width of 100 gives five columns of 14 and two of 15, so the
     * edges are 0, 14, 28, 42, 56, 70, 85, 100.
     */
    final void measure(int width, int height) {
        this.columnEdges = new int[(this.columnCount + 1)];
        this.rowEdges = new int[(this.rowCount + 1)];
        this.columnEdges[0] = 0;
        this.rowEdges[0] = 0;
        int sideDims2 = width;
        for (int i = 0; i < this.columnCount; i++) {
            int nextColumnSize = sideDims2 / (this.columnCount - i);
            this.columnEdges[i + 1] = this.columnEdges[i] + nextColumnSize;
            sideDims2 -= nextColumnSize;
        }
        int vertDims2 = height;
        for (int i2 = 0; i2 < this.rowCount; i2++) {
            int nextRowSize = vertDims2 / (this.rowCount - i2);
            this.rowEdges[i2 + 1] = this.rowEdges[i2] + nextRowSize;
            vertDims2 -= nextRowSize;
        }
        int cellHeight = (this.rowEdges[1] - this.rowEdges[0]) - this.rowGap;
        // Uses the eventStripOffset current at this point; drawGrid recomputes the scale once it
        // has updated the offset.
        this.eventPlacer.minuteWidth = ((cellHeight - this.eventStripOffset) - this.eventStripMargin) / 24.0f / 60.0f;
        // The cache is rebuilt when it is missing, recycled or a different size, and only for a
        // positive size.
        if ((this.cacheBitmap == null || this.cacheBitmap.isRecycled() || this.cacheBitmap.getHeight() != height || this.cacheBitmap.getWidth() != width) && width > 0 && height > 0) {
            if (this.cacheBitmap != null) {
                this.cacheBitmap.recycle();
                this.cacheBitmap = null;
            }
            if (preKitKat && !this.noCache) {
                try {
                    // The bitmap uses RGB_565 when the display uses that format, and ARGB_8888
                    // otherwise.
                    this.cacheBitmap = Bitmap.createBitmap(width, height, ((WindowManager) this.context.getSystemService("window")).getDefaultDisplay().getPixelFormat() == PixelFormat.RGB_565 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
                    this.bitmapCanvas = this.cacheBitmap == null ? null : new Canvas(this.cacheBitmap);
                } catch (OutOfMemoryError e) {
                    this.cacheBitmap = null;
                    this.bitmapCanvas = null;
                }
                // preKitKat is static, so once the cache cannot be made, every instance draws
                // directly from then on.
                if (this.bitmapCanvas == null) {
                    preKitKat = false;
                }
            }
        }
    }

    private int weekStart;
    /**
     * Acts only while needsRedraw is set and leaves it set. It rereads the week start and
     * direction, and when either differs it rebuilds the grid around the current cell, so the
     * cursor date is kept. Returns true only when the grid was rebuilt.
     */
    public final boolean updateLayout() {
        if (!this.needsRedraw) {
            return false;
        }
        boolean gridChanged = false;
        int newWeekStart = CalendarUtils.getFirstDayOfWeek(this.mondayFirst);
        boolean newRtl = HebDateApplication.canUseFeature(this.mondayFirst);
        if (!(this.weekStart == newWeekStart && this.rtl == newRtl)) {
            this.weekStart = newWeekStart;
            this.rtl = newRtl;
            this.monthGrid = new CalendarGrid(this.monthGrid.getCell(), this.mondayFirst);
            gridChanged = true;
        }
        return gridChanged;
    }

    /**
     * moveDown, moveLeft and moveRight pass the cursor move to monthGrid and return its result;
     * none of them sets needsLayout.
     */
    final boolean moveDown() {
        return this.monthGrid.moveToNextMonth();
    }

    final boolean moveLeft() {
        return this.monthGrid.moveToPreviousDay();
    }

    final boolean moveRight() {
        return this.monthGrid.moveToNextDay();
    }
}
