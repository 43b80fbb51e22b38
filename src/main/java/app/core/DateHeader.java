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

/**
 * Formats one header's dates as a Hebrew-calendar text and a numeric date, placed as a top line
 * and a bottom line.
 */
public final class DateHeader
{
  private static int[] dayOrder;
  private final boolean showHeader;
  private final StringBuilder builder;
  private final Formatter formatter;
  public DualCalendarDate date;
  public final View model;
  public int position;
  public String timeText;
  public int today;
  final boolean flagEnabled;
  final Context context;
  final ViewGroup container;
  final DateRefreshTask refresher;

  static
  {
    HebDateApplication.isNotBlackberry();
    // Holds each value 1 to 7 exactly once, so getDayOrder maps an index 0 to 6 onto a one-to-one
    // ordering.
    dayOrder = new int[] { 4, 5, 3, 2, 1, 6, 7 };
  }

  public DateHeader(Context paramContext, View paramHeaderView, ViewGroup paramViewGroup, int paramInt)
  {
    this.refresher = new DateRefreshTask(this);
    this.showHeader = true;
    this.position = paramInt;
    this.context = paramContext;
    this.model = paramHeaderView;
    this.container = paramViewGroup;
    this.date = new DualCalendarDate(paramInt);
    this.builder = new StringBuilder(50);
    // The formatter writes into builder, so the two share one buffer and its text.
    this.formatter = new Formatter(this.builder, Locale.getDefault());
    this.flagEnabled = Prefs.isShowTitleAllMonths();
    // timeText must be built before today, because today is derived in the zone that timeText
    // gives.
    this.timeText = CalendarUtils.getTimeZoneId(this.context, this.refresher);
    this.today = DualCalendarDate.millisToDayInZone(System.currentTimeMillis(), this.timeText);
  }

  /**
   * paramBoolean true puts the Hebrew month and year on top and the numeric date below; false
   * swaps them. Either target may be null and is then skipped.
   */
  public static void bindDayText(Context paramContext, View paramHeaderView, View paramView, DualCalendarDate paramDualCalendarDate, boolean paramBoolean)
  {
    StringBuilder localStringBuilder = new StringBuilder();
    HebrewDate localHebrewDate = paramDualCalendarDate.hebrew;
    if (HebDateApplication.isRightToLeft())
    {
      boolean bool1 = HebDateApplication.isFlagBitTwo();
      // With the flag set the year comes first, otherwise the month name comes first.
      localStringBuilder.append(bool1
          ? FontUtil.toHebrewString(paramDualCalendarDate.hebrew.month.year + 1, bool1, false, Prefs.isUseEndLettersInHebrewYears())
          : localHebrewDate.month.getMonthName(localHebrewDate.monthIndex, bool1));
      localStringBuilder.append(" ");
      localStringBuilder.append(bool1
          ? localHebrewDate.month.getMonthName(localHebrewDate.monthIndex, bool1)
          : FontUtil.toHebrewString(localHebrewDate.month.year + 1, bool1, false, Prefs.isUseEndLettersInHebrewYears()));
    }
    else
    {
      localStringBuilder.append(localHebrewDate.month.getMonthName(localHebrewDate.monthIndex));
      localStringBuilder.append(" ");
      JewishCalendar localJewishCalendar = localHebrewDate.month;
      localStringBuilder.append(Integer.toString(localJewishCalendar.year >= 0 ? localJewishCalendar.year + 1 : localJewishCalendar.year));
    }
    String str1 = localStringBuilder.toString();
    String str2 = DateFormatter.formatNumericDate(paramContext, paramDualCalendarDate, true, true, false, false);
    if (paramHeaderView != null)
    {
      setTopText(paramHeaderView, paramBoolean ? str1 : str2, true, false);
      setBottomText(paramHeaderView, paramBoolean ? str2 : str1, false, false);
    }
    if (paramView != null)
    {
      ((TextView)paramView.findViewById(R.id.center_line_1)).setText(paramBoolean ? str1 : str2);
      ((TextView)paramView.findViewById(R.id.center_line_2)).setText(paramBoolean ? str2 : str1);
    }
  }

  static void bindDaySpans(Context paramContext, View paramHeaderView, ViewGroup paramViewGroup, DualCalendarDate paramDualCalendarDate, boolean paramBoolean1, boolean paramBoolean2)
  {
    // Each text gets the reduced styling only when it lands on the bottom line. In week mode both
    // texts are styled, because buildDayText forces the styling on.
    SpannableStringBuilder localSpannableStringBuilder1 = buildDayText(paramContext, paramDualCalendarDate, true, paramBoolean2, !paramBoolean1);
    SpannableStringBuilder localSpannableStringBuilder2 = buildDayText(paramContext, paramDualCalendarDate, false, paramBoolean2, paramBoolean1);
    if (paramHeaderView != null)
    {
      setTopText(paramHeaderView, paramBoolean1 ? localSpannableStringBuilder1 : localSpannableStringBuilder2, true, false);
      // Only the bottom line requests the second pair of typefaces.
      setBottomText(paramHeaderView, paramBoolean1 ? localSpannableStringBuilder2 : localSpannableStringBuilder1, false, true);
    }
    if (paramViewGroup != null)
    {
      ((TextView)paramViewGroup.findViewById(R.id.center_line_1)).setText(paramBoolean1 ? localSpannableStringBuilder1 : localSpannableStringBuilder2);
      ((TextView)paramViewGroup.findViewById(R.id.center_line_2)).setText(paramBoolean1 ? localSpannableStringBuilder2 : localSpannableStringBuilder1);
    }
  }

  /**
   * Lists the month names touched by a period: Hebrew months when paramBoolean1 is true, Gregorian
   * ones otherwise, followed by the year. paramBoolean2 selects the week range and paramBoolean3
   * turns on the reduced-size styling.
   */
  private static SpannableStringBuilder buildDayText(Context paramContext, DualCalendarDate paramDualCalendarDate, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3)
  {
    byte currentMonth;
    if (paramBoolean1)
      currentMonth = paramDualCalendarDate.hebrew.monthIndex;
    else
      currentMonth = paramDualCalendarDate.gregorian.month;
    // Never needs more than three entries, since the month range records at most the first, middle
    // and last day.
    DualCalendarDate[] arrayOfDualCalendarDate = new DualCalendarDate[3];
    int count;
    if (paramBoolean2)
    {
      // Week view: the months touched by the first and last day of the week
      paramBoolean3 = true;
      // Counts the days back to the week's first day. For example, dayOfWeek 3 with offset 2 gives
      // 1, so the week runs from 1 day before to 5 days after.
      int offset = (paramDualCalendarDate.hebrew.dayOfWeek - CalendarUtils.getFirstDayOfWeek(false) + 7) % 7;
      DualCalendarDate weekStart = paramDualCalendarDate.minusDays(offset);
      DualCalendarDate weekEnd = paramDualCalendarDate.plusDays(6 - offset);
      count = 1;
      arrayOfDualCalendarDate[0] = weekStart;
      byte endMonth = paramBoolean1 ? weekEnd.hebrew.monthIndex : weekEnd.gregorian.month;
      DualCalendarDate firstEntry = arrayOfDualCalendarDate[0];
      if (endMonth != (paramBoolean1 ? firstEntry.hebrew.monthIndex : firstEntry.gregorian.month))
      {
        count++;
        arrayOfDualCalendarDate[1] = weekEnd;
      }
    }
    else if (paramBoolean3)
    {
      // Month view: first, fifteenth and last day of the month of the other calendar
      int year = !paramBoolean1 ? paramDualCalendarDate.hebrew.month.year : paramDualCalendarDate.gregorian.year;
      byte month = !paramBoolean1 ? paramDualCalendarDate.hebrew.monthIndex : paramDualCalendarDate.gregorian.month;

      DualCalendarDate monthStart = new DualCalendarDate();
      if (!paramBoolean1)
        monthStart.setHebrewDate(year, month, 0);
      else
        monthStart.hebrew.setAbsoluteDay(monthStart.gregorian.setDate(year, month, 0));

      DualCalendarDate monthMiddle = new DualCalendarDate();
      if (!paramBoolean1)
        monthMiddle.setHebrewDate(year, month, 14);
      else
        monthMiddle.hebrew.setAbsoluteDay(monthMiddle.gregorian.setDate(year, month, 14));

      DualCalendarDate monthEnd = new DualCalendarDate();
      int daysInMonth;
      if (!paramBoolean1)
      {
        HebrewDate localHebrewDate = paramDualCalendarDate.hebrew;
        daysInMonth = localHebrewDate.month.getDaysInMonth(localHebrewDate.monthIndex);
      }
      else
      {
        CivilDate localCivilDate = paramDualCalendarDate.gregorian;
        daysInMonth = CivilDate.getDaysInMonth(localCivilDate.month, localCivilDate.isLeap);
      }
      // A 30-day month gives lastDay 29.
      int lastDay = daysInMonth - 1;
      if (!paramBoolean1)
        monthEnd.setHebrewDate(year, month, lastDay);
      else
        monthEnd.hebrew.setAbsoluteDay(monthEnd.gregorian.setDate(year, month, lastDay));

      count = 1;
      arrayOfDualCalendarDate[0] = monthStart;
      byte middleMonth = paramBoolean1 ? monthMiddle.hebrew.monthIndex : monthMiddle.gregorian.month;
      DualCalendarDate firstEntry = arrayOfDualCalendarDate[0];
      if (middleMonth != (paramBoolean1 ? firstEntry.hebrew.monthIndex : firstEntry.gregorian.month))
      {
        count++;
        arrayOfDualCalendarDate[1] = monthMiddle;
      }
      byte endMonth = paramBoolean1 ? monthEnd.hebrew.monthIndex : monthEnd.gregorian.month;
      DualCalendarDate previousEntry = arrayOfDualCalendarDate[count - 1];
      // The end is compared only with the last recorded entry, so a month already listed through
      // the middle day is not repeated.
      if (endMonth != (paramBoolean1 ? previousEntry.hebrew.monthIndex : previousEntry.gregorian.month))
        arrayOfDualCalendarDate[count++] = monthEnd;
    }
    else
    {
      count = 1;
      arrayOfDualCalendarDate[0] = paramDualCalendarDate;
    }

    // Month names joined by dashes, followed by the year after the last one
    SpannableStringBuilder localSpannableStringBuilder = new SpannableStringBuilder();
    // Runs count + 1 times. Passes 0 to count - 1 emit the months, with a dash before all but the
    // first, and the extra pass i == count emits the year.
    for (int i = 0; i <= count; i++)
    {
      if (i != 0 && i != count)
        appendStyled(localSpannableStringBuilder, "-", new ForegroundColorSpan(ContextCompat.getColor(paramContext, R.color.header_other_month)), null);
      if (!paramBoolean1)
      {
        if (i == count)
        {
          localSpannableStringBuilder.append(" ");
          String str = DateFormatter.formatNumericDate(paramContext, paramDualCalendarDate, true, false, false, false);
          if (paramBoolean3)
            appendStyled(localSpannableStringBuilder, str, new RelativeSizeSpan(0.85F), new ScaleXSpan(0.85F));
          else
            localSpannableStringBuilder.append(str);
        }
        else
        {
          DualCalendarDate entry = arrayOfDualCalendarDate[i];
          // Compares only the month index, not the year, with the month of the date being shown.
          boolean isCurrent = (paramBoolean1 ? entry.hebrew.monthIndex : entry.gregorian.month) == currentMonth;
          String str = DateFormatter.formatNumericDate(paramContext, arrayOfDualCalendarDate[i], false, true, false, !isCurrent);
          if (paramBoolean3)
            appendStyled(localSpannableStringBuilder, str, new RelativeSizeSpan(isCurrent ? 0.95F : 0.7F),
                isCurrent ? null : new ForegroundColorSpan(ContextCompat.getColor(paramContext, R.color.header_other_month)));
          else
            localSpannableStringBuilder.append(str);
        }
      }
      else if (HebDateApplication.isRightToLeft())
      {
        boolean bool = HebDateApplication.isFlagBitTwo();
        // The flag decides where the year goes: in front of the first month (i == 0) when set,
        // otherwise after the last month.
        if (i == 0 && bool || i == count && !bool)
        {
          if (i == count)
            localSpannableStringBuilder.append(" ");
          int year;
          if (paramBoolean1)
            year = paramDualCalendarDate.hebrew.month.year;
          else
            year = paramDualCalendarDate.gregorian.year;
          // The stored year is displayed plus one, with no sign check in this branch.
          year++;
          String str = FontUtil.toHebrewString(year, bool, false, Prefs.isUseEndLettersInHebrewYears());
          if (paramBoolean3)
            appendStyled(localSpannableStringBuilder, str, new RelativeSizeSpan(0.85F), new ScaleXSpan(0.85F));
          else
            localSpannableStringBuilder.append(str);
          if (i == 0)
            localSpannableStringBuilder.append(" ");
        }
        if (i != count)
        {
          DualCalendarDate entry = arrayOfDualCalendarDate[i];
          boolean isCurrent = (paramBoolean1 ? entry.hebrew.monthIndex : entry.gregorian.month) == currentMonth;
          HebrewDate entryDate = arrayOfDualCalendarDate[i].hebrew;
          String str = entryDate.month.getMonthName(entryDate.monthIndex, bool);
          if (paramBoolean3)
            appendStyled(localSpannableStringBuilder, str, new RelativeSizeSpan(isCurrent ? 0.95F : 0.7F),
                isCurrent ? null : new ForegroundColorSpan(ContextCompat.getColor(paramContext, R.color.header_other_month)));
          else
            localSpannableStringBuilder.append(str);
        }
      }
      else if (i == count)
      {
        localSpannableStringBuilder.append(" ");
        JewishCalendar localJewishCalendar = paramDualCalendarDate.hebrew.month;
        // Adds one only to non-negative years; a negative year is shown as stored.
        String str = Integer.toString(localJewishCalendar.year >= 0 ? localJewishCalendar.year + 1 : localJewishCalendar.year);
        if (paramBoolean3)
          appendStyled(localSpannableStringBuilder, str, new RelativeSizeSpan(0.85F), new ScaleXSpan(0.85F));
        else
          localSpannableStringBuilder.append(str);
      }
      else
      {
        DualCalendarDate entry = arrayOfDualCalendarDate[i];
        boolean isCurrent = (paramBoolean1 ? entry.hebrew.monthIndex : entry.gregorian.month) == currentMonth;
        HebrewDate entryDate = arrayOfDualCalendarDate[i].hebrew;
        String str = entryDate.month.getMonthName(entryDate.monthIndex);
        if (paramBoolean3)
          appendStyled(localSpannableStringBuilder, str, new RelativeSizeSpan(isCurrent ? 0.95F : 0.7F),
              isCurrent ? null : new ForegroundColorSpan(ContextCompat.getColor(paramContext, R.color.header_other_month)));
        else
          localSpannableStringBuilder.append(str);
      }
    }
    return localSpannableStringBuilder;
  }

  private static SpannableStringBuilder appendStyled(SpannableStringBuilder paramSpannableStringBuilder, String paramString, CharacterStyle paramCharacterStyle1, CharacterStyle paramCharacterStyle2)
  {
    int i = paramSpannableStringBuilder.length();
    paramSpannableStringBuilder.append(paramString);
    // 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so text appended later does not inherit these styles.
    paramSpannableStringBuilder.setSpan(paramCharacterStyle1, i, paramSpannableStringBuilder.length(), 33);
    if (paramCharacterStyle2 != null)
      paramSpannableStringBuilder.setSpan(paramCharacterStyle2, i, paramSpannableStringBuilder.length(), 33);
    return paramSpannableStringBuilder;
  }

  /**
   * Throws ArrayIndexOutOfBoundsException outside 0 to 6.
   */
  static int getDayOrder(int paramInt)
  {
    return dayOrder[paramInt];
  }

  static void setBottomText(View paramHeaderView, CharSequence paramCharSequence, boolean paramBoolean1, boolean paramBoolean2)
  {
    TextView localTextView = (TextView)paramHeaderView.findViewById(R.id.center_line_2);
    // If the layout has no such view, nothing changes.
    if (localTextView != null)
    {
      int i;
      if (paramBoolean1)
        i = 0;
      else
        i = 1;
      // Typeface index is 0 or 1, plus 2 when paramBoolean2 is set, so it always lies in 0 to 3.
      localTextView.setTypeface(HebDateApplication.getTypeface(paramBoolean2 ? i + 2 : i));
      localTextView.setText(paramCharSequence);
    }
  }

  static void setTopText(View paramHeaderView, CharSequence paramCharSequence, boolean paramBoolean1, boolean paramBoolean2)
  {
    TextView localTextView = (TextView)paramHeaderView.findViewById(R.id.center_line_1);
    if (localTextView != null)
    {
      int i;
      if (paramBoolean1)
        i = 0;
      else
        i = 1;
      localTextView.setTypeface(HebDateApplication.getTypeface(paramBoolean2 ? i + 2 : i));
      localTextView.setText(paramCharSequence);
    }
  }
}
