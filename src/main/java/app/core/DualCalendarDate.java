package app.core;

import android.text.TextUtils;

import java.util.TimeZone;

/**
 * Keeps a Hebrew and a Gregorian view of the same absolute day. Setters update both; nextDay
 * advances each on its own.
 */
public class DualCalendarDate {
	public HebrewDate hebrew;
	public CivilDate gregorian;
	private boolean localeFlag;
	
	public DualCalendarDate() {
		// Integer.MIN_VALUE is the marker for "leave unset".
		this(Integer.MIN_VALUE);
	}
	/**
	 * Creates a new date for the current day in the default time zone.
	 */
	public DualCalendarDate(byte dummyVariable) {
		// The byte value is ignored; only the overload choice matters.
		this(millisToDayLocal(System.currentTimeMillis()));
	}
	/**
	 * Creates a new date for the specified absolute day; Integer.MIN_VALUE leaves it unset.
	 */
	public DualCalendarDate(int absday) {
		localeFlag = FeatureFlags.isFlagOne();
		
		hebrew = new HebrewDate();
		gregorian = new CivilDate();

		if (absday != Integer.MIN_VALUE) {
			this.setAbsoluteDay(absday);
		}
	}
	
	/**
	 * Creates a new date with contents copied from the specified one.
	 */
	public DualCalendarDate(DualCalendarDate which) {
		this.localeFlag = which.localeFlag;
		
		hebrew = new HebrewDate(which.hebrew);
		gregorian = new CivilDate(which.gregorian);
	}
	
	/**
	 * Sets the date to the specified Hebrew or Gregorian date.
	 */
	public final int setDate(boolean useHebrew, int year, int month, int dayOfMonth) {
		if (useHebrew) {
			hebrew.month = JewishCalendar.getInstance(year);
			int absday = hebrew.computeAbsoluteDay(hebrew.month, month, dayOfMonth);
			// days before the Gregorian reform use the Julian calendar
			if (absday < 1951164)
				gregorian.fromJulianDay(absday);
			else
				gregorian.fromGregorianDay(absday);

			return absday;
		}
		else {
			int absday = gregorian.setDate(year, month, dayOfMonth);
			hebrew.setAbsoluteDay(absday);
			return absday;
		}
	}	
	
	/**
	 * Sets the date to the specified Hebrew date.
	 */
	public final int setHebrewDate(int hebrewYear, int month, int dayOfMonth)
	{	
		hebrew.month = JewishCalendar.getInstance(hebrewYear);
		int absday = hebrew.computeAbsoluteDay(hebrew.month, month, dayOfMonth);
		if (absday < 1951164)
			gregorian.fromJulianDay(absday);
		else
			gregorian.fromGregorianDay(absday);
		return absday;
	}
	
	/**
	 * Sets the date to the specified Hebrew date within the year the passed object represents.
	 */
	public final int setHebrewDate(JewishCalendar month, int hebrewMonthOfYear, int dayOfMonth) {
		int absday = hebrew.computeAbsoluteDay(month, hebrewMonthOfYear, dayOfMonth);
		
		if (absday < 1951164)
			gregorian.fromJulianDay(absday);
		else
			gregorian.fromGregorianDay(absday);
		return absday;
	}
	
	/**
	 * Sets the date to the specified Gregorian date. 
	 */
	public final int setGregorianDate(int gregorianYear, int month, int dayOfMonth)	{
		int absday = gregorian.setDate(gregorianYear, month, dayOfMonth);
		hebrew.setAbsoluteDay(absday);
		return absday;
	}
	
	/**
	 * Sets the date to the specified absolute day number.
	 */
	public final int setAbsoluteDay(int absday)	{
		hebrew.setAbsoluteDay(absday);
		if (absday < 1951164)
			gregorian.fromJulianDay(absday);
		else
			gregorian.fromGregorianDay(absday);
		return absday;
	}
	
	public final int copyDate(DualCalendarDate which) {
		int absday = which.hebrew.absoluteDay; 
		hebrew.setAbsoluteDay(absday);
		if (absday < 1951164)
			gregorian.fromJulianDay(absday);
		else
			gregorian.fromGregorianDay(absday);
		return absday;
	}
	
	/**
	 * Adds a given number of years to the object's current date.
	 */
	public final DualCalendarDate addYears(int years, boolean hebrewFlag) {
		int newYear = (hebrewFlag) ? hebrew.month.year : gregorian.year; 
		int newMonth = (hebrewFlag) ? hebrew.monthIndex : gregorian.month;
		int newDay = (hebrewFlag) ? hebrew.dayOfMonth : gregorian.day;
		
		
		boolean monthSchemeAlternates = hebrew.month.isLeap;
		boolean monthSchemeAlternatesAfter;
		
		if (!hebrewFlag) {
			// Days are zero-based, so 28 means the 29th or later. Setting day 0 of the target
			// month first refreshes gregorian.isLeap for the target year before clamping. Example:
			// Feb 29 (day 28) plus one year clamps to min(28, 28-1) = 27, which is Feb 28.
			if (newDay >= 28) {
				// Move to the start of the target month first, then clamp the day to its length
				int absday = gregorian.setDate(newYear + years, newMonth, 0);
				hebrew.setAbsoluteDay(absday);
				newDay = Math.min(newDay, CivilDate.getDaysInMonth(newMonth, gregorian.isLeap) - 1);
			}
			// Set new date as requested
			int absday = gregorian.setDate(newYear + years, newMonth, newDay);
			hebrew.setAbsoluteDay(absday);
		}
		else {
			JewishCalendar newMonthObject = JewishCalendar.getInstance(newYear + years);
			
			// Check for alternation of month scheme and alter date appropriately
			monthSchemeAlternatesAfter = newMonthObject.isLeap;
		
			// Indexes from 6 upward shift by one when the leap status of the year changes; lower
			// indexes keep their number.
			if (monthSchemeAlternates && !monthSchemeAlternatesAfter) {
				// The leap month is gone in the new year
				if (newMonth >= 6)
					newMonth--;
			}
			else if (!monthSchemeAlternates && monthSchemeAlternatesAfter) {
				// The new year has an extra month
				if (newMonth >= 6)
					newMonth++;
			}
			
			newDay = Math.min(newDay, newMonthObject.getDaysInMonth(newMonth) - 1);
			setHebrewDate(newMonthObject,newMonth,newDay);
		} 
		
		return this;
	}
	
	/**
	 * Adds a given number of months to the date.
	 */
	public final DualCalendarDate addMonths(int months, boolean hebrewFlag) {		
		int year = (hebrewFlag) ? hebrew.month.year : gregorian.year; 
		int month = (hebrewFlag) ? hebrew.monthIndex : gregorian.month;
		int day = (hebrewFlag) ? hebrew.dayOfMonth : gregorian.day;
		int maxDay;
		
		month += months;
		
		if (!hebrewFlag) {
			while (month < 0) {
				month += 12;
				year--;
			}
			while (month >= 12) {
				month -= 12;
				year++;
			}
			
			if (day >= 28) {
				// Move to the start of the target month first, then clamp the day to its length
				int absday = gregorian.setDate(year, month, 0);
				hebrew.setAbsoluteDay(absday);
				day = Math.min(day, CivilDate.getDaysInMonth(month, gregorian.isLeap) - 1);
			}
			
			// Set new date as requested
			int absday = gregorian.setDate(year, month, day);
			hebrew.setAbsoluteDay(absday);
		}
		else {		
			JewishCalendar monthObject = hebrew.month;

			// Going back, month is raised by the month count of the year being entered. Going
			// forward, it is lowered by the count of the year being left. Example: index 12 in a
			// 13-month year plus 1 gives 13, which becomes index 0 of the next year.
			while (month < 0) {
				// Step back a year and add that year's months
				year--;
				monthObject = JewishCalendar.getInstance(year);
				month += (monthObject.isLeap) ? 13 : 12;
			}
			
			while (month >= (monthObject.isLeap ? 13 : 12)) {	
				month -= (monthObject.isLeap) ? 13 : 12;
				year++;
				monthObject = JewishCalendar.getInstance(year);
			}
			
			// Get max number of days in the new month 
			maxDay = monthObject.getDaysInMonth(month);
			// Set new day as not too large
			day = Math.min(day,maxDay-1);
			
			// Finally, set the new date's properties
			setHebrewDate(monthObject,month,day);
		}
		
		return this;
	}
	
	/**
	 * Increments the date by a day.
	 */
	public final DualCalendarDate nextDay() {
		hebrew.addDays(1);
		gregorian.addDays(1);
		
		return this;
	}
	
	/**
	 * Returns a new date the given number of days after this one.
	 */
	public final DualCalendarDate plusDays(int daysToAdd) {
		// Starts unset, then both fields are replaced with advanced copies, so this instance is
		// left unchanged.
		DualCalendarDate newDate = new DualCalendarDate();
		
		HebrewDate newHebrewDate = new HebrewDate(hebrew);		
		newHebrewDate.addDays(daysToAdd);
		newDate.hebrew = newHebrewDate;
		
		CivilDate newGregorianDate = new CivilDate(gregorian);
		newGregorianDate.addDays(daysToAdd);
		newDate.gregorian = newGregorianDate;
		
		return newDate;
	}
	
	/**
	 * Returns a new date the given number of days before this one.
	 */
	public final DualCalendarDate minusDays(int daysToSubtract) {
		DualCalendarDate newDate = new DualCalendarDate();
		
		HebrewDate newHebrewDate = new HebrewDate(hebrew);		
		newHebrewDate.addDays(-daysToSubtract);
		newDate.hebrew = newHebrewDate;
		
		CivilDate newGregorianDate = new CivilDate(gregorian);
		newGregorianDate.addDays(-daysToSubtract);
		newDate.gregorian = newGregorianDate;
		
		return newDate;
	}	

	public static int millisToDay(long millis) {
		// 1 Jan. 1970: 2092591
		millis /= 86400000L;
		return (int) (2092591 + millis ); 
	}
	public static int millisToDayLocal(long millis) {
		TimeZone tz = TimeZone.getDefault();
		if (tz != null)
			millis += tz.getOffset(millis);
		return (int)(2092591 + millis / 86400000L);
	}
	public static int millisToDayInZone(long millis, String olsonTZID) {
		// A null or empty id means no offset, which is UTC.
		TimeZone tz = (TextUtils.isEmpty(olsonTZID)) ? (null) : (TimeZone.getTimeZone(olsonTZID));
		if (tz != null)
			millis += tz.getOffset(millis);
		return (int)(2092591 + millis / 86400000L);
	}
	public static long dayToMillis(int day) {
		return ((long)(day - 2092591))*86400000L;
	}
	public static long dayToMillisLocal(int day, boolean tzAdjust) {
		long millis = ((long)(day - 2092591))*86400000L;
		TimeZone tz = (tzAdjust) ? (TimeZone.getDefault()) : (null);
		if (tz != null)
			millis -= tz.getOffset(millis);
		return millis;
	}
	public static long dayToMillisInZone(int day, String olsonTZID) {
		TimeZone tz = TimeZone.getTimeZone(olsonTZID);
		long millis = ((long)(day - 2092591))*86400000L;
		if (tz != null)
			millis -= tz.getOffset(millis);
		return millis;
	}
	
	@Override
	public boolean equals(Object o) {
		// Only the Hebrew absolute day is compared. The class must match exactly, so a subclass
		// instance never equals one of this class.
		return (o != null) && (o.getClass() == DualCalendarDate.class)	&& (hebrew.absoluteDay == ((DualCalendarDate) o).hebrew.absoluteDay); 
	}
}
