/*
 * Fills the two centre text lines (center_line_1 and center_line_2) of a header view and of a
 * container with a Hebrew-calendar line and a Gregorian or numeric date line, in an order the
 * caller chooses. bindDayText writes plain strings, while bindDaySpans asks buildDayText for
 * styled text that can list every month a week or a month touches, shrinking and colouring the
 * months other than the date's own. appendStyled attaches those spans, and setTopText and
 * setBottomText pick the typeface. An instance holds the views, a DualCalendarDate and a time zone
 * id with today's day number, which its DateRefreshTask recomputes when run.
 */
package app.core;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ScaleXSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Formatter;
import java.util.Locale;

public final class DateHeader
{
  /**
   * Seven-entry table read only through getDayOrder; an index outside 0 to 6 throws
   * ArrayIndexOutOfBoundsException.
   */
  private static int[] dayOrder;
  private final boolean showHeader;
  private final StringBuilder builder;
  /**
   * Writes into builder with the default locale, so the formatter and the 50-character builder
   * share one buffer.
   */
  private final Formatter formatter;
  public DualCalendarDate date;
  public final View model;
  public int position;
  /**
   * Time zone id from CalendarUtils.getTimeZoneId; DateRefreshTask.run replaces it together with
   * today.
   */
  public String timeText;
  /**
   * Day number of the current time in the timeText zone, so it must be recomputed whenever
   * timeText changes.
   */
  public int today;
  final boolean flagEnabled;
  final Context context;
  final ViewGroup container;
  final DateRefreshTask refresher;

  static
  {
    HebDateApplication.isNotBlackberry();
    dayOrder = new int[] { 4, 5, 3, 2, 1, 6, 7 };
  }

  public DateHeader(Context context, View headerView, ViewGroup container, int day)
  {
    // Created first because the refresher is passed to getTimeZoneId below and must already exist.
    this.refresher = new DateRefreshTask(this);
    this.showHeader = true;
    this.position = day;
    this.context = context;
    this.model = headerView;
    this.container = container;
    this.date = new DualCalendarDate(day);
    this.builder = new StringBuilder(50);
    this.formatter = new Formatter(this.builder, Locale.getDefault());
    // Read from Prefs once, so later changes to the setting do not reach an existing header.
    this.flagEnabled = Prefs.isShowTitleAllMonths();
    this.timeText = CalendarUtils.getTimeZoneId(this.context, this.refresher);
    // Depends on timeText, which is why it follows the time zone lookup; the current time is taken
    // once here.
    this.today = DualCalendarDate.millisToDayInZone(System.currentTimeMillis(), this.timeText);
  }

  /**
   * hebrewOnTop true puts the Hebrew month and year on top and the numeric date below; false
   * swaps them. Either target may be null and is then skipped.
   */
  public static void bindDayText(Context context, View headerView, View container, DualCalendarDate date, boolean hebrewOnTop)
  {
    StringBuilder hebrewBuilder = new StringBuilder();
    HebrewDate hebrewDate = date.hebrew;
    // Right-to-left text formats the year with FontUtil; flagBitTwo puts the year before the month
    // name when set and after it otherwise, and is also passed to both the name and the year
    // formatting.
    if (HebDateApplication.isRightToLeft())
    {
      boolean flagBitTwo = HebDateApplication.isFlagBitTwo();
      hebrewBuilder.append(flagBitTwo
          ? FontUtil.toHebrewString(date.hebrew.month.year + 1, flagBitTwo, false, Prefs.isUseEndLettersInHebrewYears())
          : hebrewDate.month.getMonthName(hebrewDate.monthIndex, flagBitTwo));
      hebrewBuilder.append(" ");
      hebrewBuilder.append(flagBitTwo
          ? hebrewDate.month.getMonthName(hebrewDate.monthIndex, flagBitTwo)
          : FontUtil.toHebrewString(hebrewDate.month.year + 1, flagBitTwo, false, Prefs.isUseEndLettersInHebrewYears()));
    }
    else
    {
      hebrewBuilder.append(hebrewDate.month.getMonthName(hebrewDate.monthIndex));
      hebrewBuilder.append(" ");
      JewishCalendar jewishCalendar = hebrewDate.month;
      // Non-negative stored years are shown plus one and negative ones unchanged: a stored 5783
      // prints 5784, a stored -1 prints -1.
      hebrewBuilder.append(Integer.toString(jewishCalendar.year >= 0 ? jewishCalendar.year + 1 : jewishCalendar.year));
    }
    String hebrewText = hebrewBuilder.toString();
    String numericText = DateFormatter.formatNumericDate(context, date, true, true, false, false);
    // The top line gets typeface index 0 and the bottom index 1, neither condensed; a null
    // headerView skips this and only the container is filled.
    if (headerView != null)
    {
      setTopText(headerView, hebrewOnTop ? hebrewText : numericText, true, false);
      setBottomText(headerView, hebrewOnTop ? numericText : hebrewText, false, false);
    }
    if (container != null)
    {
      ((TextView)container.findViewById(R.id.center_line_1)).setText(hebrewOnTop ? hebrewText : numericText);
      ((TextView)container.findViewById(R.id.center_line_2)).setText(hebrewOnTop ? numericText : hebrewText);
    }
  }

  /**
   * Builds a styled Hebrew line and a styled Gregorian line with buildDayText and writes them in
   * the order set by hebrewOnTop. Only the line placed at the bottom is built with reduced
   * styling, because one call passes hebrewOnTop and the other its negation; with weekRange set,
   * buildDayText reduces both anyway. The bottom line in headerView gets typeface index 3, that is
   * 1 plus 2 for the condensed flag.
   */
  static void bindDaySpans(Context context, View headerView, ViewGroup container, DualCalendarDate date, boolean hebrewOnTop, boolean weekRange)
  {
    SpannableStringBuilder hebrewText = buildDayText(context, date, true, weekRange, !hebrewOnTop);
    SpannableStringBuilder gregorianText = buildDayText(context, date, false, weekRange, hebrewOnTop);
    if (headerView != null)
    {
      setTopText(headerView, hebrewOnTop ? hebrewText : gregorianText, true, false);
      setBottomText(headerView, hebrewOnTop ? gregorianText : hebrewText, false, true);
    }
    if (container != null)
    {
      ((TextView)container.findViewById(R.id.center_line_1)).setText(hebrewOnTop ? hebrewText : gregorianText);
      ((TextView)container.findViewById(R.id.center_line_2)).setText(hebrewOnTop ? gregorianText : hebrewText);
    }
  }

  /**
   * Lists the month names touched by a period: Hebrew months when useHebrew is true, Gregorian
   * ones otherwise, followed by the year. weekRange selects the week range and reducedStyle
   * turns on the reduced-size styling.
   */
  private static SpannableStringBuilder buildDayText(Context context, DualCalendarDate date, boolean useHebrew, boolean weekRange, boolean reducedStyle)
  {
    // Month of the date itself in the chosen calendar; listed months equal to it are drawn at 0.95
    // size, others at 0.7 with the header_other_month colour.
    byte currentMonth;
    if (useHebrew)
      currentMonth = date.hebrew.monthIndex;
    else
      currentMonth = date.gregorian.month;
    // Holds up to three dates whose months are listed; count says how many slots are filled.
    DualCalendarDate[] entries = new DualCalendarDate[3];
    int count;
    if (weekRange)
    {
      // Week view: the months touched by the first and last day of the week
      reducedStyle = true;
      // Days since the first day of the week; adding 7 keeps it non-negative. With dayOfWeek 1 and
      // a first day of 2, (1 - 2 + 7) % 7 = 6, so the week runs from six days back up to the date
      // itself.
      int offset = (date.hebrew.dayOfWeek - CalendarUtils.getFirstDayOfWeek(false) + 7) % 7;
      DualCalendarDate weekStart = date.minusDays(offset);
      DualCalendarDate weekEnd = date.plusDays(6 - offset);
      count = 1;
      entries[0] = weekStart;
      byte endMonth = useHebrew ? weekEnd.hebrew.monthIndex : weekEnd.gregorian.month;
      DualCalendarDate firstEntry = entries[0];
      // The week end is listed only when its month differs from the week start, so a week inside
      // one month yields one name.
      if (endMonth != (useHebrew ? firstEntry.hebrew.monthIndex : firstEntry.gregorian.month))
      {
        count++;
        entries[1] = weekEnd;
      }
    }
    else if (reducedStyle)
    {
      // Month view: first, fifteenth and last day of the month of the other calendar
      int year = !useHebrew ? date.hebrew.month.year : date.gregorian.year;
      // Uses the other calendar's month: Gregorian text lists the Gregorian months covered by the
      // date's Hebrew month, and Hebrew text lists the Hebrew months covered by its Gregorian
      // month.
      byte month = !useHebrew ? date.hebrew.monthIndex : date.gregorian.month;

      // Days are zero-based: 0, 14 and daysInMonth - 1 sample the first, fifteenth and last days.
      DualCalendarDate monthStart = new DualCalendarDate();
      // For Hebrew text the Gregorian date is set first and the value setDate returns is handed to
      // setAbsoluteDay to fill the Hebrew side.
      if (!useHebrew)
        monthStart.setHebrewDate(year, month, 0);
      else
        monthStart.hebrew.setAbsoluteDay(monthStart.gregorian.setDate(year, month, 0));

      DualCalendarDate monthMiddle = new DualCalendarDate();
      if (!useHebrew)
        monthMiddle.setHebrewDate(year, month, 14);
      else
        monthMiddle.hebrew.setAbsoluteDay(monthMiddle.gregorian.setDate(year, month, 14));

      DualCalendarDate monthEnd = new DualCalendarDate();
      int daysInMonth;
      if (!useHebrew)
      {
        HebrewDate hebrewDate = date.hebrew;
        daysInMonth = hebrewDate.month.getDaysInMonth(hebrewDate.monthIndex);
      }
      else
      {
        CivilDate gregorianDate = date.gregorian;
        daysInMonth = CivilDate.getDaysInMonth(gregorianDate.month, gregorianDate.isLeap);
      }
      // Zero-based last day, so a 30-day month gives 29.
      int lastDay = daysInMonth - 1;
      if (!useHebrew)
        monthEnd.setHebrewDate(year, month, lastDay);
      else
        monthEnd.hebrew.setAbsoluteDay(monthEnd.gregorian.setDate(year, month, lastDay));

      count = 1;
      entries[0] = monthStart;
      byte middleMonth = useHebrew ? monthMiddle.hebrew.monthIndex : monthMiddle.gregorian.month;
      DualCalendarDate firstEntry = entries[0];
      // The middle date is listed only when its month differs from the start.
      if (middleMonth != (useHebrew ? firstEntry.hebrew.monthIndex : firstEntry.gregorian.month))
      {
        count++;
        entries[1] = monthMiddle;
      }
      byte endMonth = useHebrew ? monthEnd.hebrew.monthIndex : monthEnd.gregorian.month;
      // The end is compared with the last listed entry, not the start. Example for Gregorian text:
      // a 30-day Hebrew month beginning on 31 January of a common year samples 31 January, 14
      // February and 1 March, giving three entries.
      DualCalendarDate previousEntry = entries[count - 1];
      if (endMonth != (useHebrew ? previousEntry.hebrew.monthIndex : previousEntry.gregorian.month))
        entries[count++] = monthEnd;
    }
    else
    {
      // Neither week nor reduced form: only the date's own month is listed.
      count = 1;
      entries[0] = date;
    }

    // Month names joined by dashes, followed by the year after the last one
    SpannableStringBuilder text = new SpannableStringBuilder();
    // Runs count + 1 times: passes 0 to count - 1 add month names and pass count adds the year,
    // except right-to-left with flagBitTwo set, where the year comes first. A dash precedes each
    // month after the first, so count 2 gives A-B, then a space and the year.
    for (int i = 0; i <= count; i++)
    {
      if (i != 0 && i != count)
        appendStyled(text, "-", new ForegroundColorSpan(ContextCompat.getColor(context, R.color.header_other_month)), null);
      if (!useHebrew)
      {
        if (i == count)
        {
          text.append(" ");
          // The year comes from formatNumericDate of the original date, not of the listed entries.
          String yearText = DateFormatter.formatNumericDate(context, date, true, false, false, false);
          if (reducedStyle)
            appendStyled(text, yearText, new RelativeSizeSpan(0.85F), new ScaleXSpan(0.85F));
          else
            text.append(yearText);
        }
        else
        {
          DualCalendarDate entry = entries[i];
          boolean isCurrent = (useHebrew ? entry.hebrew.monthIndex : entry.gregorian.month) == currentMonth;
          String monthText = DateFormatter.formatNumericDate(context, entries[i], false, true, false, !isCurrent);
          if (reducedStyle)
            appendStyled(text, monthText, new RelativeSizeSpan(isCurrent ? 0.95F : 0.7F),
                isCurrent ? null : new ForegroundColorSpan(ContextCompat.getColor(context, R.color.header_other_month)));
          else
            text.append(monthText);
        }
      }
      else if (HebDateApplication.isRightToLeft())
      {
        // Reached only with useHebrew true. With flagBitTwo set the year is written at pass 0
        // followed by a space; otherwise it is written at pass count after a space.
        boolean flagBitTwo = HebDateApplication.isFlagBitTwo();
        if (i == 0 && flagBitTwo || i == count && !flagBitTwo)
        {
          if (i == count)
            text.append(" ");
          int year;
          if (useHebrew)
            year = date.hebrew.month.year;
          else
            year = date.gregorian.year;
          // Shown plus one, as in the right-to-left part of bindDayText.
          year++;
          String yearText = FontUtil.toHebrewString(year, flagBitTwo, false, Prefs.isUseEndLettersInHebrewYears());
          if (reducedStyle)
            appendStyled(text, yearText, new RelativeSizeSpan(0.85F), new ScaleXSpan(0.85F));
          else
            text.append(yearText);
          if (i == 0)
            text.append(" ");
        }
        if (i != count)
        {
          DualCalendarDate entry = entries[i];
          boolean isCurrent = (useHebrew ? entry.hebrew.monthIndex : entry.gregorian.month) == currentMonth;
          HebrewDate entryDate = entries[i].hebrew;
          String monthName = entryDate.month.getMonthName(entryDate.monthIndex, flagBitTwo);
          if (reducedStyle)
            appendStyled(text, monthName, new RelativeSizeSpan(isCurrent ? 0.95F : 0.7F),
                isCurrent ? null : new ForegroundColorSpan(ContextCompat.getColor(context, R.color.header_other_month)));
          else
            text.append(monthName);
        }
      }
      else if (i == count)
      {
        text.append(" ");
        JewishCalendar jewishCalendar = date.hebrew.month;
        // Hebrew text in left-to-right mode: the year follows the months, with the same
        // sign-dependent plus one as bindDayText.
        String yearText = Integer.toString(jewishCalendar.year >= 0 ? jewishCalendar.year + 1 : jewishCalendar.year);
        if (reducedStyle)
          appendStyled(text, yearText, new RelativeSizeSpan(0.85F), new ScaleXSpan(0.85F));
        else
          text.append(yearText);
      }
      else
      {
        DualCalendarDate entry = entries[i];
        boolean isCurrent = (useHebrew ? entry.hebrew.monthIndex : entry.gregorian.month) == currentMonth;
        HebrewDate entryDate = entries[i].hebrew;
        String monthName = entryDate.month.getMonthName(entryDate.monthIndex);
        if (reducedStyle)
          appendStyled(text, monthName, new RelativeSizeSpan(isCurrent ? 0.95F : 0.7F),
              isCurrent ? null : new ForegroundColorSpan(ContextCompat.getColor(context, R.color.header_other_month)));
        else
          text.append(monthName);
      }
    }
    return text;
  }

  /**
   * Appends text and spans exactly that new range with style and, when non-null, extraStyle. Flag
   * 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so the spans do not grow over text appended after
   * them.
   */
  private static SpannableStringBuilder appendStyled(SpannableStringBuilder target, String text, CharacterStyle style, CharacterStyle extraStyle)
  {
    int start = target.length();
    target.append(text);
    target.setSpan(style, start, target.length(), 33);
    if (extraStyle != null)
      target.setSpan(extraStyle, start, target.length(), 33);
    return target;
  }

  static int getDayOrder(int index)
  {
    return dayOrder[index];
  }

  /**
   * Sets center_line_2 in headerView; regular selects typeface index 0, otherwise 1. A layout
   * without that view is left unchanged.
   */
  static void setBottomText(View headerView, CharSequence text, boolean regular, boolean condensed)
  {
    TextView textView = (TextView)headerView.findViewById(R.id.center_line_2);
    if (textView != null)
    {
      int style;
      if (regular)
        style = 0;
      else
        style = 1;
      // Typeface index is 0 or 1, plus 2 when condensed is set, so it always lies in 0 to 3.
      textView.setTypeface(HebDateApplication.getTypeface(condensed ? style + 2 : style));
      textView.setText(text);
    }
  }

  /**
   * Same typeface rule as setBottomText but for center_line_1: regular true with condensed true
   * gives index 2.
   */
  static void setTopText(View headerView, CharSequence text, boolean regular, boolean condensed)
  {
    TextView textView = (TextView)headerView.findViewById(R.id.center_line_1);
    if (textView != null)
    {
      int style;
      if (regular)
        style = 0;
      else
        style = 1;
      textView.setTypeface(HebDateApplication.getTypeface(condensed ? style + 2 : style));
      textView.setText(text);
    }
  }
}
