/*
 * Binds one EventData to the editor screen and writes the edited views back into it on save. The
 * constructor finds the views, keeps each field's original background in its tag and the original
 * paddings, wires the suggestion and attendee adapters, and ends with setEvent(null), which shows
 * the empty view. A later setEvent call loads the times, recurrence, reminders, spinners and
 * attendees, then lets updateRepeatSection choose between the editable rows and the read-only
 * summary. Date, time, time-zone, reminder and repeat listeners all change the shared startTime,
 * endTime and timeZone fields and then redraw the buttons. saveEvent needs a non-null event, and
 * it turns all-day events into UTC midnights before storing the millis.
 */
package app.core;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.util.Rfc822Tokenizer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Formatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * The presentation layer for the event editor. It binds an event to the
 * editor views and reads the views back into the event on save.
 */
public final class EventEditorView implements View.OnClickListener,
        DialogInterface.OnCancelListener, DialogInterface.OnClickListener,
        AdapterView.OnItemSelectedListener {

    /**
     * Projection for the title suggestion query and for the MatrixCursor rebuilt from it. Column 1
     * holds the title that bindView, convertToString and buildTitleCursor read.
     */
    private static final String[] TITLE_PROJECTION = {"_id", "title"};

    /**
     * Static, so every editor instance shares these. The Formatter appends to formatBuilder, so
     * each caller resets the builder with setLength(0) before it formats a range; otherwise the
     * new text would follow the old.
     */
    private static StringBuilder formatBuilder;
    private static Formatter formatter;
    private static InputFilter[] titleFilters;

    static {
        formatBuilder = new StringBuilder(50);
        formatter = new Formatter(formatBuilder, Locale.getDefault());
        // The constructor installs this filter array on the attendee field.
        titleFilters = new InputFilter[]{new TextLengthFilter()};
    }

    View rootView;
    AppContext activity;
    Spinner calendarSpinner;
    ScrollView scrollView;
    AutoCompleteTextView titleView;
    AutoCompleteTextView locationView;
    Button startDateButton;
    Button endDateButton;
    Button startTimeButton;
    Button endTimeButton;
    /**
     * One ViewGroup per reminder row on screen. saveEvent reads the selections from these rows,
     * and the remove handler in onClick deletes a row from both this list and its parent layout.
     */
    ArrayList<ViewGroup> reminderRows;
    LinearLayout reminderList;
    View reminderContainer;
    /**
     * The minute values and labels are parallel lists, as are the method values and labels.
     * populateReminders rebuilds all four from resources each time an event or calendar is loaded.
     */
    ArrayList<Integer> reminderMinuteValues;
    ArrayList<String> reminderMinuteLabels;
    ArrayList<Integer> reminderMethodValues;
    ArrayList<String> reminderMethodLabels;
    /**
     * Read from Prefs in setEvent. When it is -1, addReminder builds the new reminder with 10 in
     * the same slot.
     */
    int defaultReminderIndex;
    TimeZoneAdapter timeZoneAdapter;
    /**
     * saveEvent reads the selected calendar's row from this cursor by spinner position, taking the
     * id from column 0 and the account name from column 2.
     */
    MatrixCursor accountCursor;
    EventData event;
    /**
     * Zone ID shared by startTime and endTime and by every button formatter. setEvent,
     * selectTimeZone and saveEvent change it; saveEvent sets it to UTC for all-day events.
     */
    String timeZone;
    private LocationAdapter locationAdapter;
    private BaseAdapter attendeeAdapter;
    private AttendeeValidator attendeeValidator;
    private EditorHost editorHost;
    /**
     * updateSectionVisibility shows or hides rowViews, readOnlyViews and hiddenViews as groups,
     * and enables or disables editableFields.
     */
    private ArrayList<View> rowViews = new ArrayList<>();
    private ArrayList<View> editableFields = new ArrayList<>();
    private ArrayList<View> readOnlyViews = new ArrayList<>();
    private ArrayList<View> hiddenViews = new ArrayList<>();
    /**
     * Left, top, right and bottom padding captured in the constructor. They are reapplied after
     * the saved background is restored, because setting a background drawable can replace a view's
     * padding.
     */
    private int[] defaultEditPadding = new int[4];
    private int[] spinnerPadding = new int[4];
    boolean pendingSave = false;
    // Repeat type of each entry of the repeat spinner, by position
    private ArrayList<Integer> spinnerTypes = new ArrayList<>(0);
    // Reminders whose method the selected calendar does not support
    private ArrayList<EventData.Reminder> pendingReminders = new ArrayList<>();
    /**
     * onClick and onCancel always call prepare() and then run() on this callback, in that order.
     */
    private EditorHost.EditorCallback editorCallback;
    /**
     * onCancel clears this flag and progressDialog when it gets a null dialog.
     */
    private boolean progressShown = false;
    private boolean hasChanges;
    private Time startTime;
    private Time endTime;
    private TextView descriptionView;
    private TextView dateSummaryView;
    private TextView timeZoneView;
    private Button timeZoneButton;
    private View dateRowView;
    private ProgressDialog progressDialog;
    private TextView startTimeZoneView;
    private TextView startTimeZoneDetail;
    private TextView endTimeZoneView;
    private TextView endTimeZoneDetail;
    private TextView emptyView;
    /**
     * The all-day state setAllDay last applied. Comparing it with the new state makes the end day
     * shift by one only on an actual switch, not on repeated calls with the same state.
     */
    private boolean lastAllDay = false;
    /**
     * When it is 1, saveEvent treats the repeat type as 0. When it is 0, updateTimeZoneDisplay
     * hides the time-zone rows and updateSectionVisibility takes its read-only branch for
     * recurring events.
     */
    int recurrenceMode = 0;
    /**
     * Filled by parse() in setEvent when the event has a rule. Its type, endType, count, byDay,
     * interval and frequency drive the repeat spinner's default selection and
     * canShowRepeatOptions.
     */
    private RecurrenceState recurrence = new RecurrenceState();
    /**
     * Parsed from the rule and dates in setEvent. Its type 1 or 2 selects repeat entry 6 or 8.
     * saveEvent writes its type back from the chosen repeat entry.
     */
    RecurrenceInfo recurrenceInfo = null;
    private AllDayCheckBox allDayCheckBox;
    private Spinner repeatSpinner;
    private Spinner availabilitySpinner;
    private ArrayList<Integer> availabilityValues;

    private ArrayList<String> availabilityLabels;

    private Spinner visibilitySpinner;

    private MultiAutoCompleteTextView attendeeView;

    private RadioGroup responseGroup;

    private View reminderHeader;
    private View guestRow;
    private View repeatRow;
    private View attendeeSection;
    private View attendeeRow;
    private View accessRow;
    private View descriptionRow;
    private View timeZoneRow;
    private View timeZoneDetailRow;
    /**
     * Kept so refreshTimeZoneList can give an open dialog the updated adapter.
     */
    DialogKit timeZoneDialog;

    /**
     * Set only on large screens. Otherwise both are null, and setAccessoryVisible does nothing.
     */
    View alternateStartView;
    View alternateEndView;
    /**
     * repeatDialog is the most recent repeat-choice dialog, dismissed before a new one opens.
     * promptDialog and confirmDialog are compared by identity in onCancel and in the dialog
     * onClick.
     */
    private DialogKit repeatDialog;
    private DialogKit promptDialog;
    DialogKit confirmDialog;

    /**
     * Looks up every view under rootView and wires listeners and adapters. It finishes by calling
     * setEvent(null), so the editor starts on the empty view until a real event is set.
     */
    public EventEditorView(final AppContext context, final EditorHost editorHost,
            final View rootView, final EditorHost.EditorCallback callback) {

        this.activity = context;
        this.editorHost = editorHost;
        this.rootView = rootView;
        this.editorCallback = callback;
        this.emptyView = rootView.findViewById(R.id.empty_view);
        this.scrollView = rootView.findViewById(R.id.scroll_view);
        this.calendarSpinner = rootView.findViewById(R.id.calendars_spinner);
        this.titleView = rootView.findViewById(R.id.title);
        this.locationView = rootView.findViewById(R.id.where);

        descriptionView = rootView.findViewById(R.id.description);
        startDateButton = rootView.findViewById(R.id.start_date);
        endDateButton = rootView.findViewById(R.id.end_date);
        this.dateSummaryView = this.rootView.findViewById(R.id.date_summary);
        this.timeZoneView = this.rootView.findViewById(R.id.tz_summary);
        this.startTimeButton = rootView.findViewById(R.id.start_time);
        this.endTimeButton = rootView.findViewById(R.id.end_time);
        this.timeZoneButton = rootView.findViewById(R.id.timezone_button);
        this.dateRowView = rootView.findViewById(R.id.date_row);
        startTimeZoneView = rootView.findViewById(R.id.start_timezone);
        startTimeZoneDetail = rootView.findViewById(R.id.start_time_zone_detail);
        endTimeZoneView = rootView.findViewById(R.id.end_timezone);
        endTimeZoneDetail = rootView.findViewById(R.id.end_time_zone_detail);
        this.allDayCheckBox = rootView.findViewById(R.id.is_all_day);
        this.repeatSpinner = rootView.findViewById(R.id.repeat_spinner);
        this.availabilitySpinner = rootView.findViewById(R.id.availability);
        this.visibilitySpinner = rootView.findViewById(R.id.visibility);
        this.reminderContainer = rootView.findViewById(R.id.reminders_container);
        this.reminderHeader = rootView.findViewById(R.id.reminder_header);
        this.guestRow = rootView.findViewById(R.id.add_guests_row);
        this.repeatRow = rootView.findViewById(R.id.repeats_row);
        this.attendeeSection = rootView.findViewById(R.id.attendees_section);
        this.attendeeRow = rootView.findViewById(R.id.guests_row);
        this.accessRow = rootView.findViewById(R.id.access_row);
        this.descriptionRow = rootView.findViewById(R.id.description_row);
        this.timeZoneRow = rootView.findViewById(R.id.time_zone_row);
        this.timeZoneDetailRow = rootView.findViewById(R.id.timezone_detail_row);
        this.attendeeView = rootView.findViewById(R.id.attendees);
        // The alternate start and end views are looked up only when CalendarUtils reports a large
        // screen.
        this.alternateStartView = CalendarUtils.isLargeScreen()
                ? rootView.findViewById(R.id.alternate_start) : null;
        this.alternateEndView = CalendarUtils.isLargeScreen()
                ? rootView.findViewById(R.id.alternate_end) : null;
        // Each editable view keeps its original background in its tag. updateSectionVisibility
        // clears backgrounds in read-only mode and restores them from these tags in editable mode.
        this.titleView.setTag(this.titleView.getBackground());
        this.titleView.setAdapter(new TitleSuggestionAdapter(context));
        this.titleView.setOnEditorActionListener(new TitleEditorActionListener(this));
        this.locationView.setTag(this.locationView.getBackground());
        this.locationAdapter = new LocationAdapter(context);
        this.locationView.setAdapter(this.locationAdapter);
        this.locationView.setOnEditorActionListener(
                new LocationEditorActionListener(this));

        this.descriptionView.setTag(this.descriptionView.getBackground());
        this.repeatSpinner.setTag(this.repeatSpinner.getBackground());
        this.attendeeView.setTag(this.attendeeView.getBackground());

        // Padding is captured before any background is cleared, so it matches the field's original
        // look.
        this.defaultEditPadding[0] = this.locationView.getPaddingLeft();
        this.defaultEditPadding[1] = this.locationView.getPaddingTop();
        this.defaultEditPadding[2] = this.locationView.getPaddingRight();
        this.defaultEditPadding[3] = this.locationView.getPaddingBottom();

        this.spinnerPadding[0] = this.repeatSpinner.getPaddingLeft();
        this.spinnerPadding[1] = this.repeatSpinner.getPaddingTop();
        this.spinnerPadding[2] = this.repeatSpinner.getPaddingRight();
        this.spinnerPadding[3] = this.repeatSpinner.getPaddingBottom();

        // These four fields are disabled and stripped of their backgrounds together in read-only
        // mode.
        this.editableFields.add(this.titleView);
        this.editableFields.add(this.locationView);
        this.editableFields.add(this.descriptionView);
        this.editableFields.add(this.attendeeView);

        this.readOnlyViews.add(rootView.findViewById(R.id.when_row));
        this.readOnlyViews.add(rootView.findViewById(R.id.reminders_row));

        this.rowViews.add(rootView.findViewById(R.id.what_row));
        this.rowViews.add(rootView.findViewById(R.id.where_row));
        this.rowViews.add(rootView.findViewById(R.id.to_row));
        this.rowViews.add(this.dateRowView);
        this.rowViews.add(this.timeZoneRow);
        this.rowViews.add(this.timeZoneDetailRow);
        this.rowViews.add(rootView.findViewById(R.id.availability_row));
        this.rowViews.add(rootView.findViewById(R.id.visibility_row));

        this.responseGroup = rootView.findViewById(R.id.response_value);
        this.reminderList = rootView.findViewById(R.id.reminder_items_container);
        this.reminderRows = new ArrayList<>(0);
        // Until an event is set, the times use the zone CalendarUtils gives for the device.
        this.timeZone = CalendarUtils.getTimeZoneId(context, null);
        final Resources r = context.getResources();
        this.hasChanges = false;
        this.startTime = new Time(this.timeZone);
        this.endTime = new Time(this.timeZone);
        this.attendeeValidator = new AttendeeValidator();

        // The cast assumes the attendees view in the layout is an AttendeeEditText.
        final AttendeeEditText attendeeText = (AttendeeEditText) this.attendeeView;

        // On API 14 and later the attendee field gets AttendeeAdapter with recipient shrinking on
        // focus turned off. Earlier versions get LegacyAttendeeAdapter, which setEvent closes and
        // drops.
        if (Build.VERSION.SDK_INT >= 14) {
            this.attendeeAdapter = new AttendeeAdapter(this.activity);
            attendeeText.setAdapter((BaseAttendeeAdapter) this.attendeeAdapter);
            attendeeText.setOnFocusListShrinkRecipients(false);
        } else {
            this.attendeeAdapter = new LegacyAttendeeAdapter(this.activity);
            attendeeText.setAdapter((LegacyAttendeeAdapter) this.attendeeAdapter);
        }

        // The RFC 822 tokenizer splits the field into addresses, and the validator checks each
        // one. saveEvent switches the validator's validating flag on around performValidation.
        attendeeText.setTokenizer(new Rfc822Tokenizer());
        attendeeText.setValidator(this.attendeeValidator);
        attendeeText.setFilters(titleFilters);

        setEvent(null);
    }

    /**
     * Shows the time zone picker with a footer entry below the list.
     */
    void showTimeZoneDialog() {
        // Builds a single-choice list of zones with the current zone checked. If the current ID is
        // not in TimeZoneAdapter.timeZones, the index is -1 and nothing is checked.
        final DialogKit.Builder builder = new DialogKit.Builder(this.activity);
        builder.params.title = builder.params.context.getText(R.string.timezone_label);
        final TimeZoneAdapter.TimeZoneItem current =
                TimeZoneAdapter.timeZones.get(this.timeZone);
        final int timezoneIndex = current == null
                ? -1 : this.timeZoneAdapter.getPosition(current);
        builder.setSingleChoiceItems(this.timeZoneAdapter, timezoneIndex, this);
        this.timeZoneDialog = builder.create();

        // The footer is inflated with the dialog's own context. It is handed to
        // TimeZoneItemClickListener, which replaces the list's item-click handling, before it is
        // attached below the list.
        final TextView footer = (TextView) ((LayoutInflater) this.timeZoneDialog.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.timezone_footer, null);

        footer.setText(this.activity.getString(R.string.show_all_timezones) + " >");
        this.timeZoneDialog.controller.listView.setOnItemClickListener(
                new TimeZoneItemClickListener(this, footer));
        this.timeZoneDialog.controller.listView.addFooterView(footer);
        this.timeZoneDialog.setCanceledOnTouchOutside(true);
        this.timeZoneDialog.show();
    }

    /**
     * Adds a reminder row with the default reminder time, or ten minutes when
     * no default is set.
     */
    void addReminder() {
        // Both branches add one row through AppUtils with the event's maxReminders as the limit.
        // They differ only in the reminder's first argument: 10 when no default is stored,
        // otherwise defaultReminderIndex.
        if (this.defaultReminderIndex == -1) {
            AppUtils.addReminderRow(this.activity, this.scrollView, this,
                    this.reminderRows, this.reminderMinuteValues,
                    this.reminderMinuteLabels, this.reminderMethodValues,
                    this.reminderMethodLabels, new EventData.Reminder(10, 0),
                    this.event.maxReminders, null);
        } else {
            AppUtils.addReminderRow(this.activity, this.scrollView, this,
                    this.reminderRows, this.reminderMinuteValues,
                    this.reminderMinuteLabels, this.reminderMethodValues,
                    this.reminderMethodLabels,
                    new EventData.Reminder(this.defaultReminderIndex, 0),
                    this.event.maxReminders, null);
        }

        // The list container is hidden when no rows are left and shown otherwise. The add button's
        // visibility is then updated against maxReminders.
        if (this.reminderRows.size() == 0) {
            this.reminderList.setVisibility(View.GONE);
        } else {
            this.reminderList.setVisibility(View.VISIBLE);
        }

        AppUtils.updateAddButtonVisibility(this.rootView,
                this.reminderRows, this.event.maxReminders);
    }

    /**
     * Sets the start date (which == 1) or the end date and updates the
     * buttons. Moving the start date keeps the event's length.
     */
    public final void setDate(final int which, final int year, final int month,
            final int day) {

        // These are aliases of the shared fields, so every change below also changes the editor's
        // stored start and end.
        final Time date_start = this.startTime;
        final Time date_end = this.endTime;
        long startMillis;
        long endMillis = 0;

        if (which == 1) {
            // The gap in days is taken before the start is overwritten, and normalize folds any
            // overflow back into range. Example: start Jan 30 and end Feb 2 give gapDays 3. A new
            // start of Mar 5 puts the end at Mar 8, so the three-day length is kept.
            final int gapDays = Time.getJulianDay(date_end.toMillis(true), date_end.gmtoff)
                    - Time.getJulianDay(date_start.toMillis(true), date_start.gmtoff);
            date_start.year = year;
            date_start.month = month;
            date_start.monthDay = day;
            startMillis = date_start.normalize(true);
            date_end.year = year;
            date_end.month = month;
            date_end.monthDay = day + gapDays;
            endMillis = date_end.normalize(true);
            // A new start date changes which repeat labels fit, such as the weekday and the day of
            // the month, and the zone offsets for the list.
            this.populateRepeatSpinner();
            this.refreshTimeZoneList(startMillis);
        } else {
            // Setting only the end keeps the start. If the end falls before the start, it is
            // clamped to the start, so the event never ends before it begins.
            startMillis = date_start.toMillis(true);
            date_end.year = year;
            date_end.month = month;
            date_end.monthDay = day;
            endMillis = date_end.normalize(true);

            if (date_end.before(date_start)) {
                date_end.set(date_start);
                endMillis = startMillis;
            }
        }

        // The start time button is left as it is because the hour does not change. The end time
        // button is rewritten because clamping may have moved the end.
        this.setDateButtonText(this.startDateButton, startMillis);
        this.setDateButtonText(this.endDateButton, endMillis);
        this.setTimeButtonText(this.endTimeButton, endMillis);
        this.updateTimeZoneDisplay();
    }

    /**
     * Uses toMillis(false), so the Time's own isDst field is used rather than recomputed. Each
     * button's listener keeps the shared Time object, not a copy, so picker results reach
     * startTime and endTime directly.
     */
    private void setupDateTimeButtons() {
        final long startMillis = this.startTime.toMillis(false);
        final long endMillis = this.endTime.toMillis(false);
        this.setDateButtonText(this.startDateButton, startMillis);
        this.setDateButtonText(this.endDateButton, endMillis);
        this.setTimeButtonText(this.startTimeButton, startMillis);
        this.setTimeButtonText(this.endTimeButton, endMillis);
        this.startDateButton.setOnClickListener(
                new DateClickListener(this.startTime));
        this.endDateButton.setOnClickListener(
                new DateClickListener(this.endTime));
        this.startTimeButton.setOnClickListener(
                new TimeClickListener(this.startTime));
        this.endTimeButton.setOnClickListener(
                new TimeClickListener(this.endTime));
    }

    /**
     * Creates the time zone adapter the first time it is needed. Later calls only move the adapter
     * to the new start instant, so the offsets it shows match that date.
     */
    private void refreshTimeZoneList(final long eventStartMillis) {
        if (this.timeZoneAdapter == null) {
            this.timeZoneAdapter = new TimeZoneAdapter(this.activity,
                    this.timeZone, eventStartMillis);
        } else {
            this.timeZoneAdapter.setTime(eventStartMillis);
        }

        // An open picker is given the adapter again so it shows the updated offsets.
        if (this.timeZoneDialog != null) {
            this.timeZoneDialog.controller.listView.setAdapter(this.timeZoneAdapter);
        }

        // After the list is rebuilt, the current zone is selected again through selectTimeZone,
        // which also refreshes the summary and button text. An unknown zone gives -1, which
        // selectTimeZone ignores.
        this.timeZoneButton.setOnClickListener(new TimeZoneClickListener(this));
        final TimeZoneAdapter.TimeZoneItem current =
                TimeZoneAdapter.timeZones.get(this.timeZone);
        final int timezoneIndex = current == null
                ? -1 : this.timeZoneAdapter.getPosition(current);
        this.selectTimeZone(timezoneIndex);
    }

    /**
     * Fills the repeat spinner with the repeat types that fit the start date
     * and selects the one of the event's recurrence.
     */
    private void populateRepeatSpinner() {
        // Builds the labels and their repeat types in step. The types always include 0, 1, 3, 4,
        // 5, 6, 7 and 8. Type 2 is added only when the start falls on a configured week day, and
        // type 9 only when canShowRepeatOptions is true.
        final Time time = this.startTime;
        final Resources r = this.activity.getResources();

        // Each flag check passes when the value returned equals the constant it is compared with.
        // Together the two checks decide which every-year suffix, if any, is added to the entry 6
        // and entry 8 labels.
        final boolean yearlyFlagSet =
                CalendarUtils.getFlag(this.activity, 1447443) == 1447443;

        final boolean showHebrewEveryYear =
                CalendarUtils.getFlagBits(this.activity) == 144462240;

        // The start instant is converted to a day in the editor's zone and then to a HebrewDate.
        // The labels below show its dayOfMonth plus one.
        final HebrewDate dualCalendarDate = new HebrewDate(
                DualCalendarDate.millisToDayInZone(
                        this.startTime.toMillis(false), this.timeZone));

        final String[] days = new String[]{
                DateUtils.getDayOfWeekString(Calendar.SUNDAY, DateUtils.LENGTH_MEDIUM),
                DateUtils.getDayOfWeekString(Calendar.MONDAY, DateUtils.LENGTH_MEDIUM),
                DateUtils.getDayOfWeekString(Calendar.TUESDAY, DateUtils.LENGTH_MEDIUM),
                DateUtils.getDayOfWeekString(Calendar.WEDNESDAY, DateUtils.LENGTH_MEDIUM),
                DateUtils.getDayOfWeekString(Calendar.THURSDAY, DateUtils.LENGTH_MEDIUM),
                DateUtils.getDayOfWeekString(Calendar.FRIDAY, DateUtils.LENGTH_MEDIUM),
                DateUtils.getDayOfWeekString(Calendar.SATURDAY, DateUtils.LENGTH_MEDIUM)};

        // The ordinal label is picked by week of month. The weekday name is picked by
        // Time.weekDay, which counts from Sunday as 0 in the days array.
        final String[] ordinals = r.getStringArray(R.array.year_duration);
        final boolean eventEligibleForTypeIIHebrewYearlyEvent = this.canShowRepeatOptions();
        final boolean eventEligibleForTypeIHebrewWeeklyEvent = this.isOnWeekDay();

        final ArrayList<String> repeatLabels = new ArrayList<>(0);
        final ArrayList<Integer> tempSpinnerTypes = new ArrayList<>(0);
        // 0: does not repeat
        repeatLabels.add(r.getString(R.string.does_not_repeat));
        tempSpinnerTypes.add(0);
        // 1: daily
        repeatLabels.add(r.getString(R.string.daily));
        tempSpinnerTypes.add(1);

        if (eventEligibleForTypeIHebrewWeeklyEvent) {
            // 2: on the configured week days
            repeatLabels.add(r.getString(R.string.custom_hebdomadal_time,
                    WeekDays.getDayNames()));
            tempSpinnerTypes.add(2);
        }

        // 3: weekly
        repeatLabels.add(
                String.format(r.getString(R.string.gregorian_weekly),
                        time.format("%A")));
        tempSpinnerTypes.add(3);

        // Zero-based week of the month. For example, monthDay 15 gives (15 - 1) / 7 = 2, so
        // ordinals[2] is used; days 1 to 7 give 0.
        final int weekNumberInMonth = (time.monthDay - 1) / 7;

        // 4: monthly on the n-th week day, 5: monthly on the day of month
        repeatLabels.add(String.format(r.getString(R.string.ordinal_monthly),
                ordinals[weekNumberInMonth], days[time.weekDay]));
        tempSpinnerTypes.add(4);
        repeatLabels.add(String.format(r.getString(R.string.monthly),
                "" + time.monthDay));
        tempSpinnerTypes.add(5);
        final String hebrewMonthlyStr =
                r.getString(R.string.hebrew_monthly_format);

        String hebrewDateString;

        // In right-to-left mode the day is written with HebrewNumbers; otherwise it is a decimal
        // number. In both cases the value is dayOfMonth + 1.
        if (HebDateApplication.isRightToLeft()) {
            hebrewDateString = HebrewNumbers.toHebrewString(
                    dualCalendarDate.dayOfMonth + 1,
                    HebDateApplication.isFlagBitOne(), true);
        } else {
            hebrewDateString = Integer.toString(
                    dualCalendarDate.dayOfMonth + 1);
        }

        if (showHebrewEveryYear) {
            hebrewDateString += r.getString(R.string.hebrew_every_year);
        } else if (!yearlyFlagSet) {
            hebrewDateString += r.getString(R.string.standard_every_year);
        }

        // 6: on the Hebrew day of month
        repeatLabels.add(String.format(hebrewMonthlyStr, hebrewDateString));
        tempSpinnerTypes.add(6);
        final String yearlyStr =
                r.getString(R.string.gregorian_yearly_format);
        String dateString = null;
        final long dtstart = time.toMillis(false);
        // The yearly label formats the start with DateUtils.formatDateTime, turning on 24-hour
        // output when the device uses it.
        final int flags = DateFormat.is24HourFormat(this.activity) ?
                DateUtils.FORMAT_24HOUR : 0;
        dateString = DateUtils.formatDateTime(this.activity, dtstart, flags);
        // 7: yearly
        repeatLabels.add(String.format(yearlyStr, dateString));
        tempSpinnerTypes.add(7);
        final String hebrewYearlyStr =
                r.getString(R.string.gregorian_yearly_format);
        String repeatDateString = null;

        if (HebDateApplication.isRightToLeft()) {
            repeatDateString = String.format("%s %s",
                    HebrewNumbers.toHebrewString(dualCalendarDate.dayOfMonth + 1,
                    HebDateApplication.isFlagBitOne(), true),
                    dualCalendarDate.month.getMonthName(
                            dualCalendarDate.monthIndex,
                            HebDateApplication.isFlagBitOne()));
        } else {
            repeatDateString = String.format("%s %s",
                    Integer.toString(dualCalendarDate.dayOfMonth + 1),
                    dualCalendarDate.month
                            .getMonthName(dualCalendarDate.monthIndex));
        }

        if (showHebrewEveryYear) {
            repeatDateString += r.getString(R.string.hebrew_every_year);
        } else if (!yearlyFlagSet) {
            repeatDateString += r.getString(R.string.standard_every_year);
        }

        // 8: on the Hebrew date every year
        repeatLabels.add(String.format(hebrewYearlyStr, repeatDateString));
        tempSpinnerTypes.add(8);

        if (eventEligibleForTypeIIHebrewYearlyEvent) {
            // 9: custom recurrence kept as it is
            repeatLabels.add(r.getString(R.string.every_weekday));
            tempSpinnerTypes.add(9);
        }

        // Stored before any selection, so the spinner callbacks can map a position back to a type.
        this.spinnerTypes = tempSpinnerTypes;
        // Position 0 should be the default if the recurrence
        // was rejected for some reason.
        int recurrenceIndex = tempSpinnerTypes.indexOf(0);

        // If this event had a recurrence, make that be the
        // selected choice.
        // First see if we have a Hebrew recurrence
        if (!TextUtils.isEmpty(
                this.event.recurrenceRule) || !TextUtils.isEmpty(
                this.event.recurrenceDate)) {
            // The order of the checks matters: a recurrenceInfo of type 1 or 2 wins first, then a
            // custom rule selects entry 9, and only after that is the parsed rule type mapped to a
            // standard entry.
            if ((this.recurrenceInfo != null)
                    && (this.recurrenceInfo.type == 1)) {
                recurrenceIndex = tempSpinnerTypes.indexOf(6);
            } else if ((this.recurrenceInfo != null)
                    && (this.recurrenceInfo.type == 2)) {
                recurrenceIndex = tempSpinnerTypes.indexOf(8);
            } else if (eventEligibleForTypeIIHebrewYearlyEvent) {
                recurrenceIndex = tempSpinnerTypes.indexOf(9);
            } else {
                switch (this.recurrence.type) {
                    case 4:
                        // daily
                        recurrenceIndex = tempSpinnerTypes.indexOf(1);
                        break;
                    case 5:
                        // weekly
                        if (this.recurrence.isWeekly()) {
                            recurrenceIndex = tempSpinnerTypes.indexOf(2);
                        } else {
                            recurrenceIndex = tempSpinnerTypes.indexOf(3);
                        }

                        break;
                    case 6:
                        // monthly
                        if (this.recurrence.isMonthlyByDay()) {
                            recurrenceIndex = tempSpinnerTypes.indexOf(4);
                        } else {
                            recurrenceIndex = tempSpinnerTypes.indexOf(5);
                        }

                        break;
                    case 7:
                        // yearly
                        recurrenceIndex = tempSpinnerTypes.indexOf(7);
                        break;
                    default:
                        break;
                }
            }
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this.activity, android.R.layout.simple_spinner_item,
                repeatLabels);

        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        this.repeatSpinner.setAdapter(adapter);
        // Passing false selects without animation. The listener is attached only afterwards, so
        // this preset does not run the onItemSelected handling.
        this.repeatSpinner.setSelection(recurrenceIndex, false);
        this.repeatSpinner.setOnItemSelectedListener(this);

        // A recurrenceLock value of any kind locks the spinner.
        if (this.event.recurrenceLock != null) {
            this.repeatSpinner.setEnabled(false);
        }
    }

    /**
     * Whether the current recurrence can't be shown by one of the standard
     * repeat options and needs its own entry in the repeat spinner.
     */
    private boolean canShowRepeatOptions() {
        // Returns true when the parsed rule cannot be shown by one of the standard entries, which
        // makes populateRepeatSpinner add entry 9. A recurrenceInfo of type 1 or 2 has its own
        // entries, so it never needs the custom one.
        if ((this.recurrenceInfo != null) && ((this.recurrenceInfo.type == 1)
                || (this.recurrenceInfo.type == 2))) {
            return false;
        }

        // A non-null rule, a frequency other than 0 or 1, or any interval forces the custom entry
        // before the type is examined.
        if ((this.recurrence.rule != null) || ((this.recurrence.frequency != 0)
                && (this.recurrence.frequency != 1)) || (this.recurrence.interval
                != 0)) {
            return true;
        }

        // No recurrence
        if (this.recurrence.type == 0) {
            return false;
        }

        boolean result = true;

        switch (this.recurrence.type) {
            case 4:
                // daily
                result = false;
                break;
            case 5:
                // weekly
                if (this.recurrence.isWeekly() && this.isOnWeekDay()) {
                    return false;
                }

                if (this.recurrence.endType == 1) {
                    return false;
                }

                break;
            case 6:
                // monthly
                if (this.recurrence.isMonthlyByDay()) {
                    return false;
                }

                // A monthly rule that is not by day is still standard when it ends by a count of 1
                // and its first byDay value is positive.
                if ((this.recurrence.endType == 0)
                        && (this.recurrence.count == 1)) {
                    if (this.recurrence.byDay[0] > 0) {
                        return false;
                    }
                }

                break;
            case 7:
                // yearly
                result = false;
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Time.weekDay counts from Sunday as 0, so weekDay + 1 is compared with the configured values;
     * for example, Sunday is matched against 1. An empty array gives false.
     */
    private boolean isOnWeekDay() {
        // True if the event starts on one of the configured week days.
        final int[] weekdayOfDay = WeekDays.getWeekStartDays();
        final int eventWeekday = this.startTime.weekDay + 1;
        int i;

        for (i = 0; i < weekdayOfDay.length; i++) {
            if (eventWeekday == weekdayOfDay[i]) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final void onClick(final View view) {
        // Views other than the two account buttons and the cancel button fall through to the last
        // branch, which treats the view as a reminder row's remove button.
        final int id = view.getId();

        if (id == R.id.calendar_add_account) {
            // The callback runs before the settings screen opens. Any exception from building or
            // starting the intent is logged with Crashlytics and the editor stays on screen.
            this.editorCallback.prepare();
            this.editorCallback.run();

            try {
                final Intent intent =
                        new Intent(Settings.ACTION_ADD_ACCOUNT);

                // The authorities extra limits the add-account screen to account types that
                // provide the calendar authority.
                intent.putExtra(Settings.EXTRA_AUTHORITIES,
                        new String[]{"com.android.calendar"});
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.activity.startActivity(intent);
            } catch (final Exception e) {
                Crashlytics.logException(e);
            }
        } else if (id == R.id.no_calendar_add_calendar_offline) {
            try {
                // The prompt uses this object for the positive, negative and cancel listeners. It
                // is stored in promptDialog so those callbacks can recognize it by identity, and
                // then the no-calendar dialog in confirmDialog is dismissed.
                final DialogKit.Builder builder = new DialogKit.Builder(this.activity);
                builder.params.title = builder.params.context.getText(
                        R.string.offline_calendar_title);
                builder.params.iconId = android.R.drawable.ic_dialog_alert;
                builder.params.message = builder.params.context.getText(
                        R.string.offline_calendar_directions);
                builder.params.positiveButtonText = builder.params.context.getText(
                        R.string.create_offline_calendar);
                builder.params.positiveButtonListener = this;
                builder.params.negativeButtonText = builder.params.context.getText(
                        R.string.cancel_cancel);
                builder.params.negativeButtonListener = this;
                builder.params.onCancelListener = this;
                final DialogKit dialog = builder.create();
                dialog.show();
                promptDialog = dialog;
                confirmDialog.dismiss();
            } catch (final Exception e) {
                Crashlytics.logException(e);
            }
        } else if (id == R.id.no_calendar_cancel) {
            this.confirmDialog.cancel();
        } else {
            // The clicked view's parent is the reminder row and its grandparent is the list
            // layout. The row is removed from both the layout and reminderRows, so saveEvent no
            // longer reads it.
            final View rowParent = (View) view.getParent();
            final ViewGroup group = (ViewGroup) rowParent.getParent();
            group.removeView(rowParent);
            this.reminderRows.remove(rowParent);

            if (this.reminderRows.size() == 0) {
                this.reminderList.setVisibility(View.GONE);
            } else {
                this.reminderList.setVisibility(View.VISIBLE);
            }

            AppUtils.updateAddButtonVisibility(this.rootView,
                    this.reminderRows, this.event.maxReminders);
        }
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        // A null dialog clears the progress state. Cancelling the no-calendar dialog or the
        // offline prompt runs the editor callback.
        if (dialog == null) {
            this.progressDialog = null;
            this.progressShown = false;
        } else if ((dialog == this.confirmDialog)
                || (dialog == this.promptDialog)) {
            this.editorCallback.prepare();
            this.editorCallback.run();
        }
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Creates a local-only calendar when the offline prompt is confirmed
        if (dialog == this.promptDialog) {
            this.editorCallback.prepare();
            this.editorCallback.run();

            if (which == DialogInterface.BUTTON_POSITIVE) {
                try {
                    final CalendarCreator creator = new CalendarCreator(
                            this.confirmDialog.getContext());

                    if (creator.createCalendar()) {
                        Toast.makeText(this.confirmDialog.getContext(),
                                R.string.offline_calendar_created, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this.confirmDialog.getContext(),
                                R.string.offline_calendar_failed, Toast.LENGTH_LONG).show();
                    }

                    dialog.dismiss();
                } catch (final Exception e) {
                    Crashlytics.logException(e);
                }
            }
        }
    }

    /**
     * Returns false and changes nothing when no event is loaded. Otherwise it copies every field
     * from the views into the event, including the reminders, text fields, response, attendees,
     * calendar, times, zone, visibility, availability and repeat type, and returns true.
     */
    final boolean saveEvent() {
        if (this.event == null) {
            return false;
        }

        final EventData data = this.event;
        // Reminders are rebuilt from the rows on screen. The reminders whose method the calendar
        // does not offer are then added back, so saving does not drop them.
        this.event.reminders = AppUtils.collectSpinnerSelections(
                this.reminderRows, this.reminderMinuteValues,
                this.reminderMethodValues);
        // Add previously pending reminders
        event.reminders.addAll(this.pendingReminders);
        this.event.refresh();
        this.event.hasReminders = this.reminderRows.size() > 0;
        data.title = this.titleView.getText().toString();
        data.allDay = this.allDayCheckBox.isChecked();
        data.location = this.locationView.getText().toString();
        data.description = this.descriptionView.getText().toString();

        // Empty location and description strings are stored as null.
        if (TextUtils.isEmpty(data.location)) {
            data.location = null;
        }

        if (TextUtils.isEmpty(data.description)) {
            data.description = null;
        }

        // A mapped response of 0 leaves the event's stored response unchanged.
        final int response = RadioIdMapper.toResponse(
                this.responseGroup.getCheckedRadioButtonId());

        if (response != 0) {
            data.response = response;
        }

        if (this.attendeeView != null) {
            // The validating flag is on only during performValidation and the parse into
            // attendees. The attendee map is cleared first, so removed guests do not survive.
            this.attendeeValidator.validating = true;
            this.attendeeView.performValidation();
            data.attendees.clear();
            data.addAttendees(this.attendeeView.getText().toString(),
                    this.attendeeValidator);
            this.attendeeValidator.validating = false;
        }

        // The calendar is taken from the spinner only for events without an organizer. The picked
        // account name is also saved as the default calendar, and it becomes both the account and
        // the owner account.
        if (data.organizer == null) {
            data.calendarId = this.calendarSpinner.getSelectedItemId();
            final int position = this.calendarSpinner.getSelectedItemPosition();

            if (this.accountCursor.moveToPosition(position)) {
                final String name =
                        this.accountCursor.getString(2);

                Prefs.saveDefaultCalendar(this.activity, name);
                data.accountName = name;
                data.ownerAccount = name;
                data.calendarId = this.accountCursor.getLong(0);
            }
        }

        final Time start = this.startTime;
        final Time end = this.endTime;

        // Example: an event from Mar 3 to Mar 5 is stored as Mar 3 00:00 UTC to Mar 6 00:00 UTC,
        // because the end becomes the midnight after the last day. If the end is before the start,
        // the end is set to one day after the start.
        if (data.allDay) {
            // Reset start and end time, increment the monthDay by 1, and set
            // the timezone to UTC, as required for all-day events.
            this.timeZone = Time.TIMEZONE_UTC;
            start.hour = 0;
            start.minute = 0;
            start.second = 0;
            start.timezone = this.timeZone;
            data.startMillis = start.normalize(true);
            end.hour = 0;
            end.minute = 0;
            end.second = 0;
            end.timezone = this.timeZone;
            long endMillis = end.normalize(true);
            long ONE_DAY = 24L * 60L * 60L * 1000L;
            endMillis += ONE_DAY;

            if (endMillis < data.startMillis) {
                data.endMillis = data.startMillis + ONE_DAY;
            } else {
                data.endMillis = endMillis;
            }
        } else {
            // For timed events, the zone is attached to both Times and toMillis(true) recomputes
            // daylight saving for the resulting instants.
            start.timezone = this.timeZone;
            end.timezone = this.timeZone;
            data.startMillis = start.toMillis(true);
            data.endMillis = end.toMillis(true);
        }

        data.timeZone = this.timeZone;
        data.visibility = this.visibilitySpinner.getSelectedItemPosition();
        data.availability = this.availabilityValues.get(
                this.availabilitySpinner.getSelectedItemPosition());

        int repeatType;
        // Recurrence mode 1 saves the repeat type as 0. Otherwise the selected position is mapped
        // through spinnerTypes to get the type.
        if (recurrenceMode == 1) {
            repeatType = 0;
        } else {
            final int spinnerSelection =
                    this.repeatSpinner.getSelectedItemPosition();
            repeatType = this.spinnerTypes.get(spinnerSelection);
        }

        final RecurrenceInfo temp = this.recurrenceInfo;
        // Only repeat types 6 and 8 map to recurrenceInfo types 1 and 2; every other choice clears
        // it to 0.
        if (repeatType == 6) {
            temp.type = 1;
        } else if (repeatType == 8) {
            temp.type = 2;
        } else {
            temp.type = 0;
        }

        // When recurrenceInfo reports the event is not compatible, EventUtils.scheduleSave is
        // given the repeat type, the event and the next request ID plus one.
        if (!recurrenceInfo.isCompatible(data)) {
            EventUtils.scheduleSave(repeatType,
                    data, CalendarUtils.nextRequestId(false) + 1);
        }

        // Timed events update the adapter's zone; all-day events skip this step because their zone
        // has just become UTC.
        if (!data.allDay) {
            this.timeZoneAdapter.setTimeZone(this.timeZone);
        }

        return true;
    }

    /**
     * The availability values and labels are read as parallel lists. When the event has an
     * allowedAvailability string, AppUtils filters both lists with it, so positions in the spinner
     * still match positions in availabilityValues for saveEvent.
     */
    private void populateAvailabilitySpinner() {
        final Resources r = this.activity.getResources();
        this.availabilityValues = readIntArray(r,
                R.array.availability_values);
        final String[] labels = r.getStringArray(R.array.availability);
        this.availabilityLabels =
                new ArrayList<>(Arrays.asList(labels));

        if (this.event.allowedAvailability != null) {
            AppUtils.retainValuesFromCsv(this.availabilityValues,
                    this.availabilityLabels,
                    this.event.allowedAvailability);
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this.activity,
                android.R.layout.simple_spinner_item, this.availabilityLabels);

        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        this.availabilitySpinner.setAdapter(adapter);
    }

    /**
     * Copies a resource int array into a new boxed list, so callers can remove and search entries
     * without touching the resource array.
     */
    private static ArrayList<Integer> readIntArray(final Resources r,
            final int resId) {
        final int[] tempArray = r.getIntArray(resId);
        final int length = tempArray.length;
        final ArrayList<Integer> newArray = new ArrayList<>(length);

        for (int i = 0; i < length; i++) {
            newArray.add(tempArray[i]);
        }

        return newArray;
    }

    private void populateReminders() {
        final EventData data = this.event;
        final Resources r = this.activity.getResources();
        this.reminderMinuteValues =
                readIntArray(r, R.array.reminder_minutes_values);
        // The last entry of both the minute values and the minute labels is dropped, so the two
        // lists keep the same length and order.
        this.reminderMinuteValues.remove(this.reminderMinuteValues.size() - 1);
        final String[] labels = r.getStringArray(R.array.reminder_minutes_labels);
        this.reminderMinuteLabels = new ArrayList<>(Arrays.asList(labels));
        this.reminderMinuteLabels.remove(this.reminderMinuteLabels.size() - 1);
        this.reminderMethodValues =
                readIntArray(r, R.array.reminder_methods_values);
        final String[] methodLabels = r.getStringArray(R.array.reminder_methods_labels);
        this.reminderMethodLabels =
                new ArrayList<>(Arrays.asList(methodLabels));

        // The method lists are filtered by the event's allowedReminders string before any row is
        // built.
        if (data.allowedReminders != null) {
            AppUtils.retainValuesFromCsv(this.reminderMethodValues,
                    this.reminderMethodLabels,
                    data.allowedReminders);
        }

        int numReminders = 0;

        if (data.hasReminders) {
            final ArrayList<EventData.Reminder> reminders = data.reminders;
            numReminders = reminders.size();

            // The first pass adds each supported reminder's minutes to the minute options, so a
            // row can show a value the resource list lacks.
            for (final EventData.Reminder reminder : reminders) {
                final int method = reminder.method;

                if (this.reminderMethodValues.contains(method)) {
                    AppUtils.addReminderOption(this.activity,
                            this.reminderMinuteValues, this.reminderMinuteLabels,
                            reminder.minutes);
                }
            }

            this.pendingReminders.clear();

            // Method 0 is always kept as a row. Rows are added with no limit, so every existing
            // reminder appears even beyond maxReminders. Reminders with other methods the calendar
            // lacks go to pendingReminders for saveEvent to add back.
            for (final EventData.Reminder reminder : reminders) {
                final int method = reminder.method;

                // avoid adding unsupported reminders
                if (this.reminderMethodValues.contains(method)
                        || method == 0) {
                    AppUtils.addReminderRow(this.activity, this.scrollView, this,
                            this.reminderRows, this.reminderMinuteValues,
                            this.reminderMinuteLabels, this.reminderMethodValues,
                            this.reminderMethodLabels, reminder,
                            Integer.MAX_VALUE, null);
                } else {
                    this.pendingReminders.add(reminder);
                }
            }
        }

        // The count includes pending reminders too, so the list stays visible even when every
        // reminder went to pendingReminders.
        if (numReminders == 0) {
            this.reminderList.setVisibility(View.GONE);
        } else {
            this.reminderList.setVisibility(View.VISIBLE);
        }

        AppUtils.updateAddButtonVisibility(this.rootView,
                this.reminderRows, this.event.maxReminders);
    }

    /**
     * Replaces the bound event and fills every view from it. A null event shows only the empty
     * view; any legacy attendee adapter is closed and dropped before either path.
     */
    public final void setEvent(final EventData event) {
        this.event = event;

        if ((this.attendeeAdapter != null) && (this.attendeeAdapter instanceof LegacyAttendeeAdapter)) {
            ((LegacyAttendeeAdapter) this.attendeeAdapter).close();
            this.attendeeAdapter = null;
        }

        if (event == null) {
            this.emptyView.setVisibility(View.VISIBLE);
            this.scrollView.setVisibility(View.GONE);
            return;
        }

        final boolean canModifyCalendar = EventUtils.canRespond(event);
        final long start = event.startMillis;
        final long end = event.endMillis;
        this.timeZone = event.timeZone;

        // A start or end of zero or less leaves the existing Time untouched. Otherwise the event's
        // zone is applied before set(), so the fields are computed in that zone.
        if (start > 0) {
            this.startTime.timezone = this.timeZone;
            this.startTime.set(start);
            this.startTime.normalize(true);
        }

        if (end > 0) {
            this.endTime.timezone = this.timeZone;
            this.endTime.set(end);
            this.endTime.normalize(true);
        }

        String recurrenceRule = event.recurrenceRule;
        String dates = event.recurrenceDate;

        // The rule is parsed only when it is not empty. RecurrenceInfo.parse runs on the rule and
        // dates either way.
        if (!TextUtils.isEmpty(recurrenceRule)) {
            this.recurrence.parse(recurrenceRule);
        }

        this.recurrenceInfo = RecurrenceInfo.parse(recurrenceRule, dates);

        if (!event.canInviteOthers) {
            this.attendeeRow.setVisibility(View.GONE);
        }

        // The listener is attached before setChecked, so changing the check box here can reach
        // setAllDay through it. When the state does not change, setAllDay is called directly so
        // the view still reflects the event.
        this.allDayCheckBox.setOnCheckedChangeListener(new AllDayListener(this));
        final boolean wasAllDay = this.allDayCheckBox.isChecked();
        // Starting from false means an all-day event counts as a switch in setAllDay and its
        // midnight end moves back one day.
        this.lastAllDay = false;

        // All-day events are shown in the device's zone, not the event's, so the stored midnights
        // appear on the right dates.
        if (event.allDay) {
            this.allDayCheckBox.setChecked(true);
            this.timeZone = CalendarUtils.getTimeZoneId(this.activity, null);
            this.startTime.timezone = this.timeZone;
            this.endTime.timezone = this.timeZone;
            this.endTime.normalize(true);
        } else {
            this.allDayCheckBox.setChecked(false);
        }

        if (wasAllDay == this.allDayCheckBox.isChecked()) {
            this.setAllDay(wasAllDay);
        }

        // normalize(true) returns the start instant, which the time zone list uses for its
        // offsets.
        this.refreshTimeZoneList(this.startTime.normalize(true));

        this.defaultReminderIndex = Prefs.getDefaultReminderIndex();
        this.populateReminders();
        this.populateAvailabilitySpinner();

        final View addAttendee = rootView.findViewById(R.id.add_attendees);
        addAttendee.setOnClickListener(new AddAttendeeListener(this));

        if (event.title != null) {
            this.titleView.setTextKeepState(event.title);
        } else {
            this.titleView.requestFocus();
        }

        // organizer
        if (event.hideOwner
                || TextUtils.isEmpty(event.ownerAccount)
                || event.ownerAccount.endsWith("calendar.google.com")) {
            this.rootView.findViewById(R.id.organizer_label).setVisibility(View.GONE);
            this.rootView.findViewById(R.id.organizer).setVisibility(View.GONE);
            this.attendeeSection.setVisibility(View.GONE);
        } else {
            final TextView organizerLabel =
                    this.rootView.findViewById(R.id.organizer);

            organizerLabel.setText(event.ownerDisplayName);
        }

        if (event.location != null) {
            this.locationView.setTextKeepState(event.location);
        }

        if (event.description != null) {
            this.descriptionView.setTextKeepState(event.description);
        }

        final int availability_value = event.availability;
        final int availabilityIndex =
                this.availabilityValues.indexOf(availability_value);

        if (availabilityIndex != -1) {
            this.availabilitySpinner.setSelection(availabilityIndex);
        }

        this.visibilitySpinner.setSelection(event.visibility);

        final View org_row = this.rootView.findViewById(R.id.attendee_response_row);

        // Only events the user can respond to show the response buttons. Otherwise the response
        // row, the buttons and the repeat row are hidden.
        if (canModifyCalendar) {
            final int response = event.response;
            final int checkId = RadioIdMapper.toRadioId(response);
            this.responseGroup.check(checkId);
            this.responseGroup.setVisibility(View.VISIBLE);
            org_row.setVisibility(View.VISIBLE);
        } else {
            org_row.setVisibility(View.GONE);
            this.responseGroup.setVisibility(View.GONE);
            this.repeatRow.setVisibility(View.GONE);
        }

        // With an organizer, the reminder editor is replaced by the header showing the organizer
        // and account. Without one, the header is hidden.
        if (event.organizer != null) {
            this.reminderContainer.setVisibility(View.GONE);

            final TextView organizerTextView =
                    this.rootView.findViewById(R.id.reminder_message_view);

            organizerTextView.setText(event.organizerName);
            final TextView accountEmailView =
                    this.rootView.findViewById(R.id.reminder_account_email);

            if (accountEmailView != null) {
                accountEmailView.setText(event.accountName);
            }
        } else {
            this.rootView.findViewById(R.id.reminder_header).setVisibility(View.GONE);
        }

        if (event.hasColor) {
            final int displayColor = event.eventColor;

            if (event.organizer != null) {
                final View headerView = this.rootView.findViewById(R.id.reminder_header);
                headerView.setBackgroundColor(displayColor);
            } else {
                this.reminderContainer.setBackgroundColor(displayColor);
            }
        }

        // Buttons, repeat options, attendees and section visibility are set last, after the times,
        // zone and recurrence fields they read are final.
        this.setupDateTimeButtons();
        this.populateRepeatSpinner();
        this.showAttendees(event.attendees);
        this.updateRepeatSection();
        this.scrollView.setVisibility(View.VISIBLE);
        this.emptyView.setVisibility(View.GONE);
        sendAccessibilityEvent();
    }

    /**
     * Sends an accessibility event of type {@link AccessibilityEvent#TYPE_VIEW_FOCUSED}
     * with the text of the editor.
     */
    private void sendAccessibilityEvent() {
        // Nothing is sent when accessibility is off or no event is loaded. Otherwise the visible
        // text of the whole editor is gathered into one announcement.
        final AccessibilityManager am =
                (AccessibilityManager) this.activity.getSystemService(
                        Context.ACCESSIBILITY_SERVICE);

        if (!am.isEnabled() || (this.event == null)) {
            return;
        }

        final StringBuilder b = new StringBuilder();
        appendAccessibleText(b, this.rootView);
        final String announcement = b.toString();
        final AccessibilityEvent event = AccessibilityEvent.obtain(
                AccessibilityEvent.TYPE_VIEW_FOCUSED);

        event.setClassName(getClass().getName());
        event.setPackageName(this.activity.getPackageName());
        final List<CharSequence> text = event.getText();
        text.add(announcement);
        event.setAddedCount(announcement.length());
        am.sendAccessibilityEvent(event);
    }

    /**
     * Appends the text of the given visible {@link View} and its descendants
     * for known view types.
     */
    private void appendAccessibleText(final StringBuilder builder,
            final View view) {

        // Views that are not VISIBLE are skipped together with all their children.
        if ((view == null) || (view.getVisibility() != View.VISIBLE)) {
            return;
        }

        // TextView, RadioGroup and Spinner are checked before ViewGroup because RadioGroup and
        // Spinner are themselves ViewGroups; otherwise their children would be read instead of the
        // selected value.
        if (view instanceof TextView) {
            final CharSequence text = ((TextView) view).getText();

            if (!TextUtils.isEmpty(text.toString().trim())) {
                builder.append(text + ". ");
            }
        } else if (view instanceof RadioGroup) {
            final int checked =
                    ((RadioGroup) view).getCheckedRadioButtonId();

            if (checked != -1) {
                builder.append(
                        ((RadioButton) view.findViewById(checked)).getText() + ". ");
            }
        } else if (view instanceof Spinner) {
            final Spinner spinner = (Spinner) view;
            final Object selected = spinner.getSelectedItem();

            if (selected instanceof String) {
                final CharSequence selectedText = ((String) selected).trim();

                if (!TextUtils.isEmpty(selectedText)) {
                    builder.append(selectedText + ". ");
                }
            }
        } else if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            final int childCount = group.getChildCount();

            for (int i = 0; i < childCount; i++) {
                appendAccessibleText(builder, group.getChildAt(i));
            }
        }
    }

    private void updateDateTimeSummary() {
        final Time start = this.startTime;
        final Time end = this.endTime;
        final String tzId;
        int defaultFlags;

        // Only the flags differ between the two branches: all-day shows the date and weekday,
        // while timed events show the date and time, in 24-hour form when the device uses it. Both
        // format in the editor's zone.
        if (this.event.allDay) {
            defaultFlags = DateUtils.FORMAT_SHOW_DATE |
                    DateUtils.FORMAT_SHOW_WEEKDAY;
            // All-day times are held as midnights in the editor's zone, so they are formatted in
            // that zone to keep the dates from shifting.
            tzId = this.timeZone;
        } else {
            defaultFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
            tzId = this.timeZone;

            if (DateFormat.is24HourFormat(this.activity)) {
                defaultFlags |= DateUtils.FORMAT_24HOUR;
            }
        }

        // normalize(true) returns the millis after daylight saving is recomputed.
        long startMillis = start.normalize(true);
        long endMillis = end.normalize(true);

        formatBuilder.setLength(0);
        String timeString = DateFormatUtils.formatDateRange(this.activity,
                formatter, startMillis, endMillis, defaultFlags,
                tzId).toString();

        this.dateSummaryView.setText(timeString);
    }

    /**
     * Recurring events use recurrenceMode to choose the layout. Every other event uses mode 0,
     * which gives the read-only layout.
     */
    public final void updateRepeatSection() {
        if (this.event == null) {
            return;
        }

        if (EventUtils.isRecurring(this.event)) {
            this.updateSectionVisibility(this.recurrenceMode);
            return;
        }

        this.updateSectionVisibility(0);
    }

    /**
     * Editable mode is used only when the mode is non-zero and the event recurs; every other case
     * uses the read-only summary. Both branches finish through setAllDay, so the time buttons
     * match the check box.
     */
    private void updateSectionVisibility(final int recurrenceType) {
        if ((recurrenceType != 0)
                && EventUtils.isRecurring(this.event)) {
            // Editable mode: hide the read-only rows.
            for (final View readOnlyView : this.readOnlyViews) {
                readOnlyView.setVisibility(View.GONE);
            }

            // Show all row views
            for (final View rowView : this.rowViews) {
                rowView.setVisibility(View.VISIBLE);
            }

            for (final View hiddenView : this.hiddenViews) {
                hiddenView.setVisibility(View.GONE);
            }

            for (final View editableField : this.editableFields) {
                editableField.setEnabled(true);

                // Only fields whose tag holds a background get it back, with the padding captured
                // in the constructor.
                if (editableField.getTag() != null) {
                    editableField.setBackgroundDrawable(
                            (Drawable) editableField.getTag());
                    editableField.setPadding(this.defaultEditPadding[0],
                            this.defaultEditPadding[1], this.defaultEditPadding[2],
                            this.defaultEditPadding[3]);
                }
            }

            // The reminder editor is shown only for events without an organizer; otherwise the
            // organizer header is shown.
            if (this.event.organizer == null) {
                this.reminderContainer.setVisibility(View.VISIBLE);
                this.reminderHeader.setVisibility(View.GONE);
            } else {
                this.reminderContainer.setVisibility(View.GONE);
                this.reminderHeader.setVisibility(View.VISIBLE);
            }

            this.repeatSpinner.setBackgroundDrawable(
                    (Drawable) this.repeatSpinner.getTag());

            this.repeatSpinner.setPadding(this.spinnerPadding[0],
                    this.spinnerPadding[1], this.spinnerPadding[2],
                    this.spinnerPadding[3]);

            if (this.event.recurrenceLock == null) {
                this.repeatSpinner.setEnabled(true);
            } else {
                this.repeatSpinner.setEnabled(false);
            }

            this.guestRow.setVisibility(View.VISIBLE);
            this.accessRow.setVisibility(View.VISIBLE);
            this.descriptionRow.setVisibility(View.VISIBLE);
        } else {
            // The read-only summary text is built before the rows are hidden, from the current
            // start, end and zone.
            this.updateDateTimeSummary();

            // Show all read-only fields.
            for (final View readOnlyView : this.readOnlyViews) {
                readOnlyView.setVisibility(View.VISIBLE);
            }

            // All rows are hidden.
            for (final View rowView : this.rowViews) {
                rowView.setVisibility(View.GONE);
            }

            // Turn off editing.
            for (final View editableField : this.editableFields) {
                editableField.setEnabled(false);
                editableField.setBackgroundDrawable(null);
            }

            for (final View hiddenView : this.hiddenViews) {
                hiddenView.setVisibility(View.GONE);
            }

            this.reminderContainer.setVisibility(View.GONE);
            this.reminderHeader.setVisibility(View.VISIBLE);

            // Show non-editable spinners (appear as just text)
            this.repeatSpinner.setEnabled(false);
            this.repeatSpinner.setBackgroundDrawable(null);

            if (EventUtils.hasGuestsAllowed(this.event)) {
                this.guestRow.setVisibility(View.VISIBLE);
            } else {
                this.guestRow.setVisibility(View.GONE);
            }

            // Hide blank rows
            if (TextUtils.isEmpty(this.locationView.getText())) {
                this.accessRow.setVisibility(View.GONE);
            }

            if (TextUtils.isEmpty(this.descriptionView.getText())) {
                this.descriptionRow.setVisibility(View.GONE);
            }
        }

        this.setAllDay(this.allDayCheckBox.isChecked());
    }

    /**
     * Returns -1 for an empty cursor, the position of the first row whose _id matches, and 0 when
     * no row matches. The cursor is left at the matching row or past the end.
     */
    static int findPositionById(final MatrixCursor cursor, final long id) {
        if (cursor.getCount() <= 0) {
            return -1;
        }

        int position = 0;
        final int columnIndex = cursor.getColumnIndexOrThrow("_id");

        for (cursor.moveToPosition(-1); cursor.moveToNext(); position++) {
            if (cursor.getLong(columnIndex) == id) {
                return position;
            }
        }

        return 0;
    }

    /**
     * With no saved default account, it returns the first row whose owner equals its account name
     * and whose account type is not LOCAL. With a saved name, it returns the first row whose owner
     * equals that name. Empty gives -1, no match gives 0.
     */
    static int findSelectedAccountPosition(final MatrixCursor cursor) {
        if (cursor.getCount() <= 0) {
            return -1;
        }

        final String name = Prefs.getDefaultAccount();
        int position = 0;
        final int ownerIndex = cursor.getColumnIndexOrThrow("ownerAccount");
        final int nameIndex = cursor.getColumnIndexOrThrow(
                CalendarProvider.CalendarColumns.ACCOUNT_NAME);
        final int typeIndex = cursor.getColumnIndexOrThrow(
                CalendarProvider.CalendarColumns.ACCOUNT_TYPE);

        for (cursor.moveToPosition(-1); cursor.moveToNext(); position++) {
            final String owner = cursor.getString(ownerIndex);

            if (name == null) {
                if ((owner != null) && owner.equals(
                        cursor.getString(nameIndex))) {
                    if (!"LOCAL".equals(cursor.getString(typeIndex))) {
                        return position;
                    }
                }
            } else if (name.equals(owner)) {
                return position;
            }
        }

        return 0;
    }

    /**
     * A null or empty map leaves the field untouched. Otherwise the field is cleared and each
     * attendee's email is appended in map order.
     */
    private void showAttendees(final LinkedHashMap<String, EventData.Attendee> attendees) {
        if ((attendees == null) || attendees.isEmpty()) {
            return;
        }

        this.attendeeView.setText(null);

        final Collection<EventData.Attendee> values = attendees.values();

        for (final EventData.Attendee attendee : values) {
            this.attendeeView.append(attendee.email);
        }
    }

    /**
     * DateUtils formats in the process default zone, so the default is set to the event's zone
     * while formatting. The lock on TimeZone.class lets only callers that lock the same object run
     * this swap one at a time; setDefault(null) then clears the override.
     */
    private void setDateButtonText(final Button button, final long millis) {
        String dateString;

        // Format in the event's time zone
        synchronized (TimeZone.class) {
            TimeZone.setDefault(TimeZone.getTimeZone(this.timeZone));
            dateString = DateUtils.formatDateTime(this.activity,
                    millis, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH
                    | DateUtils.FORMAT_ABBREV_WEEKDAY);
            TimeZone.setDefault(null);
        }

        button.setText(dateString);
    }

    private void setTimeButtonText(final Button button, final long millis) {
        int flags = DateUtils.FORMAT_SHOW_TIME;

        if (DateFormat.is24HourFormat(this.activity)) {
            flags |= DateUtils.FORMAT_24HOUR;
        }

        String timeString;

        // Format in the event's time zone
        synchronized (TimeZone.class) {
            TimeZone.setDefault(TimeZone.getTimeZone(this.timeZone));
            timeString = DateUtils.formatDateTime(this.activity, millis, flags);
            TimeZone.setDefault(null);
        }

        button.setText(timeString);
    }

    /**
     * Positions outside the adapter are ignored, which covers -1 from an unknown zone. Setting the
     * timezone field and then normalizing keeps the clock fields and reads them in the new zone,
     * so the event keeps its shown times.
     */
    void selectTimeZone(final int position) {
        if ((position < 0) || (position >= this.timeZoneAdapter.getCount())) {
            return;
        }

        final TimeZoneAdapter.TimeZoneItem item = this.timeZoneAdapter.getItem(position);
        this.timeZoneView.setText(item.toString());
        this.timeZoneButton.setText(item.toString());

        this.timeZone = item.id;

        this.startTime.timezone = this.timeZone;
        this.startTime.normalize(true);
        this.endTime.timezone = this.timeZone;
        this.endTime.normalize(true);

        this.timeZoneAdapter.setSelectedTimeZone(this.timeZone);
    }

    /**
     * Updates the end time and the time views for the all-day state.
     */
    protected final void setAllDay(final boolean isChecked) {
        // Example: an event ending Mar 6 00:00 switched to all-day shows Mar 5 as its last day. If
        // that is before the start, the end is clamped to the start. Switching back moves the
        // midnight end forward again.
        if (isChecked) {
            if ((this.endTime.hour == 0) && (this.endTime.minute == 0)) {
                // An end at midnight becomes the previous day when switching
                // to all-day.
                if (this.lastAllDay != isChecked) {
                    this.endTime.monthDay--;
                }

                long endMillis = this.endTime.normalize(true);

                if (this.endTime.before(this.startTime)) {
                    this.endTime.set(this.startTime);
                    endMillis = this.endTime.normalize(true);
                }

                this.setDateButtonText(this.endDateButton, endMillis);

                this.setTimeButtonText(this.endTimeButton, endMillis);
            }

            this.startTimeButton.setVisibility(View.GONE);
            this.endTimeButton.setVisibility(View.GONE);
            this.dateRowView.setVisibility(View.GONE);
        } else {
            if ((this.endTime.hour == 0) && (this.endTime.minute == 0)) {
                // Switching back from all-day moves the end to the next
                // midnight.
                if (this.lastAllDay != isChecked) {
                    this.endTime.monthDay++;
                }

                final long endMillis = this.endTime.normalize(true);
                this.setDateButtonText(this.endDateButton, endMillis);
                this.setTimeButtonText(this.endTimeButton, endMillis);
            }

            this.startTimeButton.setVisibility(View.VISIBLE);
            this.endTimeButton.setVisibility(View.VISIBLE);
            this.dateRowView.setVisibility(View.VISIBLE);
        }

        this.lastAllDay = isChecked;
        // Called last because the time-zone rows depend on the new check box state.
        this.updateTimeZoneDisplay();
    }

    public final void setAccessoryVisible(final boolean visible) {
        if ((this.alternateStartView == null)
                || (this.alternateEndView == null)) {
            return;
        }

        // When hidden, the start view uses INVISIBLE and keeps its space while the end view uses
        // GONE and frees it.
        if (visible) {
            this.alternateStartView.setVisibility(View.VISIBLE);
            this.alternateEndView.setVisibility(View.VISIBLE);
        } else {
            this.alternateStartView.setVisibility(View.INVISIBLE);
            this.alternateEndView.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onItemSelected(final AdapterView<?> parent, final View view,
            final int position, final long id) {
        // Calendar changes are applied only when the id differs, the event had no calendar, or the
        // display color changed. Reselecting the same calendar therefore keeps the reminders being
        // edited.
        if (parent == this.calendarSpinner) {
            final Cursor cursor = (Cursor) parent.getItemAtPosition(position);

            if (cursor != null) {
                final int id_index = cursor.getColumnIndexOrThrow("_id");

                final long calendarId = cursor.getLong(id_index);
                final int calColor_index = cursor.getColumnIndexOrThrow(
                        CalendarProvider.CalendarColumns.CALENDAR_COLOR);
                int calendarColor = cursor.getInt(calColor_index);
                calendarColor = CalendarUtils.toDisplayColor(calendarColor);

                if ((calendarId != this.event.calendarId)
                        || !this.event.hasCalendar
                        || (calendarColor != this.event.calendarColor)) {
                    this.reminderContainer.setBackgroundColor(calendarColor);
                    this.event.calendarId = calendarId;
                    this.event.calendarColor = calendarColor;
                    this.event.hasCalendar = true;

                    // Columns 11 and 12 are read by position, so the spinner cursor's column order
                    // must keep them there.
                    this.event.calendarOwner = cursor.getString(11);
                    this.event.calendarDisplayName = cursor.getString(12);
                    // The event takes the color of the selected calendar.
                    this.event.eventColor = this.event.calendarColor;
                    this.event.hasColor = true;

                    // The alternate views are shown only when the event reports at least one
                    // reminder method.
                    final int[] reminder_methods = this.event.getReminderMethods();

                    if ((reminder_methods != null)
                            && (reminder_methods.length > 0)) {
                        setAccessoryVisible(true);
                    } else {
                        setAccessoryVisible(false);
                    }

                    final int maxRemindersIndex =
                            cursor.getColumnIndexOrThrow("maxReminders");

                    this.event.maxReminders = cursor.getInt(maxRemindersIndex);
                    final int allowedRemindersIndex =
                            cursor.getColumnIndexOrThrow("allowedReminders");

                    this.event.allowedReminders = cursor.getString(allowedRemindersIndex);
                    final int allowedAttendeeTypesIndex =
                            cursor.getColumnIndexOrThrow("allowedAttendeeTypes");

                    this.event.allowedAttendeeTypes = cursor.getString(
                            allowedAttendeeTypesIndex);
                    final int allowedAvailabilityIndex =
                            cursor.getColumnIndexOrThrow("allowedAvailability");

                    this.event.allowedAvailability = cursor.getString(
                            allowedAvailabilityIndex);
                    // Reminders go back to the originals before the rows are cleared and rebuilt,
                    // because the new calendar's maxReminders and allowed methods may differ.
                    this.event.reminders.clear();
                    this.event.reminders.addAll(this.event.originalReminders);
                    this.event.hasReminders = this.event.reminders.size() != 0;
                    this.reminderRows.clear();

                    final ViewGroup reminderItemContainer =
                            this.scrollView.findViewById(
                                    R.id.reminder_items_container);

                    reminderItemContainer.removeAllViews();
                    this.populateReminders();
                    this.populateAvailabilitySpinner();
                }
            }

            return;
        }

        int type = 0;

        // Only the repeat spinner continues past this point. Its position is mapped to a repeat
        // type through spinnerTypes.
        if (parent == this.repeatSpinner) {
            type = this.spinnerTypes.get(position);
        } else {
            return;
        }

        // Only the Hebrew monthly (6) and Hebrew yearly (8) repeats need
        // further handling.
        if ((type != 6) && (type != 8)) {
            return;
        }

        // The check passes only when the flag value returned equals the constant it is tested
        // against.
        final boolean capabilityMask =
                CalendarUtils.getFlag(this.activity, 144037443) == 144037443;

        if (!capabilityMask) {
            // Reset selection to 'Does not repeat'
            final int defaultIndex = this.spinnerTypes.indexOf(0);
            this.repeatSpinner.setSelection(defaultIndex, false);

            final DialogKit.Builder builder = new DialogKit.Builder(activity);
            builder.params.title = builder.params.context.getText(
                    R.string.special_event_title);
            builder.params.message = builder.params.context.getText(
                    R.string.special_event_directions);
            builder.params.neutralButtonText = builder.params.context.getText(
                    R.string.default_alarm_label);
            builder.params.neutralButtonListener = null;
            final ClearTimeListener positiveListener = new ClearTimeListener(this);
            builder.params.positiveButtonText = builder.params.context.getText(
                    R.string.ok_ok);
            builder.params.positiveButtonListener = positiveListener;

            if (this.repeatDialog != null) {
                repeatDialog.dismiss();
            }

            final DialogKit dialog = builder.create();
            dialog.show();
            this.repeatDialog = dialog;

            return;
        }

        final HebrewDate dualCalendarDate = new HebrewDate(
                DualCalendarDate.millisToDayInZone(
                        this.startTime.toMillis(false),
                        this.timeZone));

        // Dates on a day or month that some years lack ask how to repeat.
        CharSequence message = null;
        CharSequence[] choices = null;
        final int[] map = new int[4];
        int choiceType = 0;

        // The dayOfMonth value is zero-based, since labels show dayOfMonth + 1; so 29 is the day
        // shown as 30. Each case sets choiceType, a prompt, choice labels and a map that
        // ChoiceListener gets for translating the chosen item. Dates that match no case open no
        // dialog.
        if (type == 6) {
            if (dualCalendarDate.dayOfMonth == 29) {
                choiceType = 1;
                message = this.activity.getResources().getText(R.string.hebrew_leap_year);
                choices = this.activity.getResources().getTextArray(R.array.choice_days);
                map[0] = -1;
                map[1] = 1;
                map[2] = 0;
            }
        } else if (type == 8) {
            if (!dualCalendarDate.month.isLeapYear && (dualCalendarDate.monthIndex == 5)) {
                choiceType = 4;
                message = this.activity.getResources().getText(R.string.hebrew_adar_ii);
                choices = this.activity.getResources().getTextArray(R.array.adar_ii_first_choice_array);
                map[0] = 3;
                map[1] = 1;
                map[2] = 2;
                map[3] = 0;
            } else if ((dualCalendarDate.dayOfMonth == 29)
                    && ((dualCalendarDate.monthIndex == 1) || (dualCalendarDate.monthIndex == 2))) {
                choiceType = 2;
                message = this.activity.getResources().getText(
                        dualCalendarDate.monthIndex == 1 ?
                                R.string.adar_i_choices : R.string.other_adar);
                choices = this.activity.getResources().getTextArray(R.array.example_day);
                map[0] = -1;
                map[1] = 1;
                map[2] = 0;
            } else if ((dualCalendarDate.dayOfMonth == 29)
                    && (dualCalendarDate.monthIndex == 5)) {
                choiceType = 5;
                message = this.activity.getResources().getText(R.string.adar_ii_second_choices);
                choices = this.activity.getResources().getTextArray(R.array.adar_ii_second_choice_array);
                map[0] = 2;
                map[1] = -1;
                map[2] = 1;
                map[3] = 0;
            }
        }

        // Any earlier repeat dialog is dismissed first, so only one choice dialog is open. Its
        // cancel listener is RepeatChoiceCancelListener.
        if (choiceType != 0) {
            if (this.repeatDialog != null) {
                this.repeatDialog.dismiss();
                this.repeatDialog = null;
            }

            final DialogKit.Builder builder = new DialogKit.Builder(this.activity);
            builder.params.title = message;
            final ChoiceListener itemsListener = new ChoiceListener(this, choiceType, map);
            builder.params.items = choices;
            builder.params.itemsListener = itemsListener;
            final DialogKit dialog = builder.create();
            dialog.show();
            this.repeatDialog = dialog;
            this.repeatDialog.setOnCancelListener(new RepeatChoiceCancelListener(this));
        }
    }

    final void updateTimeZoneDisplay() {
        final String localTimezone = CalendarUtils.getTimeZoneId(this.activity,
                null);

        // The rows are hidden for all-day events, when the event zone equals the device zone, or
        // in recurrence mode 0. Otherwise they show the start and end in the device's zone.
        if (this.allDayCheckBox.isChecked()
                || TextUtils.equals(localTimezone,
                this.timeZone) || (recurrenceMode == 0)) {
            this.timeZoneRow.setVisibility(View.GONE);
            this.timeZoneDetailRow.setVisibility(View.GONE);
        } else {
            // Shows the start and end in the device's time zone.
            final TimeZone local_timezone = TimeZone.getTimeZone(localTimezone);

            int flags = DateUtils.FORMAT_SHOW_TIME;

            final boolean is24hours =
                    DateFormat.is24HourFormat(this.activity);

            if (is24hours) {
                flags |= DateUtils.FORMAT_24HOUR;
            }

            final long startMillis = this.startTime.toMillis(false);
            final long endMillis = this.endTime.toMillis(false);
            // The short zone name uses the start's DST flag. It is fetched again for the end only
            // when the end's flag differs, for example when the event spans a clock change.
            final boolean eventDst = this.startTime.isDst != 0;
            final boolean eventDstEnd = this.endTime.isDst != 0;
            String tzDisplay = local_timezone.getDisplayName(eventDst,
                    TimeZone.SHORT, Locale.getDefault());

            final StringBuilder builder = new StringBuilder();
            // Every formatDateRange call is preceded by a reset of the shared builder, so the
            // texts do not run together.
            EventEditorView.formatBuilder.setLength(0);

            builder.append(DateFormatUtils.formatDateRange(this.activity,
                    EventEditorView.formatter, startMillis, startMillis, flags,
                    localTimezone)).append(" ").append(tzDisplay);
            this.startTimeZoneView.setText(builder.toString());

            EventEditorView.formatBuilder.setLength(0);
            this.startTimeZoneDetail.setText(
                    DateFormatUtils.formatDateRange(this.activity,
                            EventEditorView.formatter,
                            startMillis,
                            startMillis,
                            DateUtils.FORMAT_ABBREV_ALL |
                                    DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_SHOW_YEAR |
                                    DateUtils.FORMAT_SHOW_WEEKDAY,
                            localTimezone).toString());

            /* End */

            if (eventDstEnd != eventDst) {
                tzDisplay = local_timezone.getDisplayName(eventDstEnd,
                        TimeZone.SHORT, Locale.getDefault());
            }

            // The 24-hour bit is set or cleared to match the device before the end time is
            // formatted.
            if (is24hours) {
                flags |= DateUtils.FORMAT_24HOUR;
            } else {
                flags &= ~DateUtils.FORMAT_24HOUR;
            }

            builder.setLength(0);
            EventEditorView.formatBuilder.setLength(0);

            builder.append(DateFormatUtils.formatDateRange(this.activity,
                    EventEditorView.formatter, endMillis, endMillis, flags,
                    localTimezone)).append(" ").append(tzDisplay);

            this.endTimeZoneView.setText(builder.toString());

            EventEditorView.formatBuilder.setLength(0);
            this.endTimeZoneDetail.setText(
                    DateFormatUtils.formatDateRange(this.activity,
                            EventEditorView.formatter,
                            endMillis,
                            endMillis,
                            DateUtils.FORMAT_ABBREV_ALL |
                                    DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_SHOW_YEAR |
                                    DateUtils.FORMAT_SHOW_WEEKDAY,
                            localTimezone).toString());

            this.timeZoneRow.setVisibility(View.VISIBLE);
            this.timeZoneDetailRow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onNothingSelected(final AdapterView<?> parent) {
        // nothing to do
    }

    /**
     * Suggests earlier event titles that begin with the typed text, at most four.
     */
    static final class TitleSuggestionAdapter extends CursorAdapterBase {

        private final ContentResolver resolver;

        public TitleSuggestionAdapter(final AppContext context) {
            super(context);
            this.resolver = context.getContentResolver();
        }

        @Override
        public final int getCount() {
            return Math.min(4, super.getCount());
        }

        @Override
        public final void bindView(final View view, final Context context,
                final Cursor cursor) {

            ((TextView) view).setText(cursor.getString(1));
        }

        @Override
        public final String convertToString(final Cursor cursor) {
            return cursor.getString(1);
        }

        @Override
        public final Cursor runQueryOnBackgroundThread(final CharSequence constraint) {
            // A null constraint returns no cursor. A typed prefix becomes a LIKE pattern with a
            // trailing %, and newest matches come first because of the _id DESC ordering.
            final String matchString = constraint == null
                    ? "" : constraint.toString() + "%";

            if (matchString.length() == 0) {
                return null;
            }

            final String where = "title LIKE ?";
            final String[] whereArgs = new String[]{matchString};
            final String orderBy = "_id DESC";
            final long start = System.currentTimeMillis();
            final Cursor cursor = this.resolver.query(CalendarProvider.Events.CONTENT_URI,
                    EventEditorView.TITLE_PROJECTION, where, whereArgs, orderBy);

            // The matches are copied into a MatrixCursor before the finally block closes the
            // provider cursor, so the returned cursor does not depend on it.
            if (cursor != null) {
                try {
                    final MatrixCursor resultCursor =
                            buildTitleCursor(cursor);
                    final long finish = System.currentTimeMillis();

                    new StringBuilder().append(
                            "Autocomplete of ").append(
                            constraint).append(
                            ": title query match took ").append(
                            finish - start).append("ms.");
                    return resultCursor;
                } finally {
                    cursor.close();
                }
            }

            return null;
        }

        /**
         * Keeps the first four distinct titles, ignoring case.
         */
        private static MatrixCursor buildTitleCursor(final Cursor cursor) {
            // The case-insensitive map keeps only the first row per title, and because of _id DESC
            // that is the newest. For example, Lunch then lunch keeps just the first. Rows come
            // out in case-insensitive title order.
            final TreeMap<String, String[]> map =
                    new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            final int columnCount = cursor.getColumnCount();
            cursor.moveToPosition(-1);

            while ((map.size() < 4) && cursor.moveToNext()) {
                final String title = cursor.getString(1).trim();
                final String[] row = new String[columnCount];

                if (!map.containsKey(title)) {
                    for (int column = 0; column < columnCount; column++) {
                        row[column] = cursor.getString(column);
                    }

                    map.put(title, row);
                }
            }

            final MatrixCursor newCursor =
                    new MatrixCursor(EventEditorView.TITLE_PROJECTION);
            final Collection<String[]> values = map.values();

            for (final String[] s : values) {
                newCursor.addRow(s);
            }

            newCursor.moveToFirst();
            return newCursor;
        }

    }

    /**
     * Binds calendar rows for the calendar spinner, showing a color bar, the display name and the
     * owner account. Each view is checked for null because the spinner and dropdown layouts may
     * lack some of them.
     */
    static final class CalendarsAdapter extends CursorAdapterBase {

        public CalendarsAdapter(final AppContext context, final MatrixCursor cursor) {
            super(context, R.layout.calendars_spinner_item, cursor);
            this.dropDownLayout = R.layout.calendars_dropdown_item;
        }

        @Override
        public final void bindView(final View view, final Context context,
                final Cursor cursor) {
            final View colorBar = view.findViewById(R.id.color);
            final int colorColumn = cursor.getColumnIndexOrThrow(
                    CalendarProvider.CalendarColumns.CALENDAR_COLOR);
            final int nameColumn = cursor.getColumnIndexOrThrow(
                    CalendarProvider.CalendarColumns.CALENDAR_DISPLAY_NAME);
            final int ownerColumn = cursor.getColumnIndexOrThrow("ownerAccount");

            if (colorBar != null) {
                colorBar.setBackgroundColor(
                        CalendarUtils.toDisplayColor(cursor.getInt(colorColumn)));
            }

            final TextView nameView = view.findViewById(R.id.calendar_name);

            if (nameView != null) {
                nameView.setText(cursor.getString(nameColumn));
                final TextView accountView = view.findViewById(R.id.account_name);

                if (accountView != null) {
                    accountView.setText(cursor.getString(ownerColumn));
                    accountView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Picks the start or end from the clicked button, passes the shared Time's day in the editor's
     * zone to a ChoiceDialog, and lets DateButtonListener handle the result.
     */
    final class DateClickListener implements View.OnClickListener {

        private Time time;

        public DateClickListener(final Time time) {
            this.time = time;
        }

        @Override
        public final void onClick(final View view) {
            final int which = view == EventEditorView.this.startDateButton
                    ? 1 : 2;

            final int julianDay = DualCalendarDate.millisToDayInZone(
                    this.time.toMillis(false),
                    EventEditorView.this.timeZone);

            final DateButtonListener listener = new DateButtonListener(
                    this, which);

            new ChoiceDialog(EventEditorView.this.activity, listener, julianDay,
                    EventEditorView.this.activity.getString(R.string.title_dateswitch)).show();
        }
    }

    /**
     * Opens a TimePickerDialog preset to the shared Time's hour and minute, in 24-hour mode when
     * the device uses it. The clicked view goes to TimeSetListener so it can tell start from end.
     */
    final class TimeClickListener implements View.OnClickListener {
        private final EventEditorView owner = EventEditorView.this;

        private Time time;

        public TimeClickListener(final Time time) {
            this.time = time;
        }

        @Override
        public final void onClick(final View view) {
            final TimePickerDialog timePicker =
                    new TimePickerDialog(this.owner.activity,
                            this.owner.new TimeSetListener(view),
                            this.time.hour,
                            this.time.minute,
                            DateFormat.is24HourFormat(
                                    this.owner.activity));

            timePicker.setCanceledOnTouchOutside(true);
            timePicker.show();
        }
    }

    final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
        private final EventEditorView owner = EventEditorView.this;

        private View anchor;

        public TimeSetListener(final View view) {
            this.anchor = view;
        }

        @Override
        public final void onTimeSet(final TimePicker view, final int hourOfDay,
                final int minute) {
            // Cache the member variables locally to avoid inner class overhead.
            final Time date_start = this.owner.startTime;
            final Time date_end = this.owner.endTime;
            long startMillis;
            long endMillis = 0;

            // A new start keeps the length through the hour and minute differences. Example: 9:30
            // to 11:00 gives gaps of 2 and -30; a new start of 10:15 sets the end to 12 hours and
            // -15 minutes, which normalize turns into 11:45.
            if (this.anchor == this.owner.startTimeButton) {
                final int gapHours = date_end.hour - date_start.hour;
                final int gapMinutes = date_end.minute - date_start.minute;

                date_start.hour = hourOfDay;
                date_start.minute = minute;
                startMillis = date_start.normalize(true);
                date_end.hour = hourOfDay + gapHours;
                date_end.minute = minute + gapMinutes;
                this.owner.refreshTimeZoneList(startMillis);
            } else {
                startMillis = date_start.toMillis(true);
                date_end.hour = hourOfDay;
                date_end.minute = minute;

                // An end earlier than the start is moved to the day after the start. For example,
                // a start at 22:00 and a new end of 01:00 gives 01:00 the next day.
                if (date_end.before(date_start)) {
                    date_end.monthDay = date_start.monthDay + 1;
                }
            }

            // A single normalize call, shared by both branches, folds out-of-range hours and
            // minutes into the date before the buttons are rewritten.
            endMillis = date_end.normalize(true);

            this.owner.setDateButtonText(this.owner.endDateButton, endMillis);
            this.owner.setTimeButtonText(this.owner.startTimeButton, startMillis);
            this.owner.setTimeButtonText(this.owner.endTimeButton, endMillis);
            this.owner.updateTimeZoneDisplay();
        }
    }

}
