package app.core;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.DateFormatSymbols;

public final class DateFormatter {
	/**
	 * initSymbols must run before any Gregorian name lookup here. It captures the default locale
	 * at the time of the call.
	 */
	private static DateFormatSymbols symbols = null;
	
	public static void initSymbols() {
		symbols = new DateFormatSymbols();
	}
	
	/**
	 * Formats the day of the month and month of the given calendar date with a space separator. Day precedes month.
	 * @param date Date whose day and month is to be displayed.
	 * @param includeYear Whether or not to include year
	 * @return String of date
	 */
	public static String formatDate(DualCalendarDate date, boolean includeYear) {
		StringBuilder sb = new StringBuilder(50);
		HebrewDate hebrew = date.hebrew;		
		// Reversing the whole string also swaps the order of the day, month and year parts.
		boolean invert = FeatureFlags.isFlagThree();
		
		// Numeral for day
		sb.append(FontUtil.toHebrewString(hebrew.dayOfMonth + 1, false, false));
		
		if (sb.length() > 0)
			sb.append(" ");
		
		// Month name
		sb.append(hebrew.month.getMonthName(hebrew.monthIndex, false));
		
		if (includeYear) {
			if (sb.length() > 0)
				sb.append(" ");
			// Year
			sb.append(FontUtil.toHebrewString(hebrew.month.year + 1, false, false, FeatureFlags.isFlagEight()));
		}
		
		if (invert)
			sb.reverse();
		
		return sb.toString();
	}
	
	/**
	 * Formats the weekday name of a Calendar date
	 * @param date Date whose weekday name is to be returned.
	 * @param name Whether or not to put the word for "day" before the weekday name
	 * @return String of weekday name
	 */
	public static String formatWeekday(DualCalendarDate date, boolean name) {
		StringBuilder sb = new StringBuilder(50);
		HebrewDate hebrew = date.hebrew;		
		boolean invert = FeatureFlags.isFlagThree();
		final String prefix = "יום";
		
		if (name) {
			sb.append(prefix);
			sb.append(" ");
		}
		
		sb.append(HebrewDate.dayNames[hebrew.dayOfWeek]);
		
		if (invert)
			sb.reverse();
		
		return sb.toString();
	}
	
	/**
	 * Retrieve a number-based date from a date set to one's desired specificity.
	 * @param c The context necessary for retrieving the system locale.
	 * @param date The chosen calendar date
	 * @param wantYear Whether the number should include the year number
	 * @param wantMonth Whether the number should include the month number
	 * @param wantDay Whether the number should include the day number
	 * @param wantLetterMonth Whether, in the month number, the month should be expressed in abbreviated form (e.g. "1 Jan."), should the month be included to begin with.
	 * @return The Gregorian date in the system's date order
	 */
	public static String formatNumericDate(Context c, DualCalendarDate date, boolean wantYear, boolean wantMonth, boolean wantDay, boolean wantLetterMonth) {
		final CivilDate gregorian = date.gregorian; 
		final StringBuilder sb = new StringBuilder(50);
		
		char[] order = new char[]{'y','M','d'}; 
		
		try {
			// Patterns this call cannot parse throw IllegalArgumentException; the y-M-d default is
			// then used.
			order = DateFormat.getDateFormatOrder(c);
		} catch (IllegalArgumentException e) {
			// keep the default order
		}
		
		for (int i = 0, length = order.length; i < length;i++) {
			final char component = order[i];
			
			if (component == 'd' && wantDay) {
				if (sb.length() > 0)
					sb.append(" ");
				sb.append(Integer.toString(gregorian.day+1));
			}
		
			if (component == 'M' && wantMonth) {
				if (sb.length() > 0)
					sb.append(" ");
				if (wantLetterMonth)
					sb.append(symbols.getShortMonths()[gregorian.month]);
				else
					sb.append(symbols.getMonths()[gregorian.month]);
			}
			
			if (component == 'y' && wantYear) {
				if (sb.length() > 0)
					sb.append(" ");
				
				// A stored year of 0 or more prints one higher. Negative years print as stored, so
				// 0 gives 1 and -1 gives -1, and 0 is never printed.
				sb.append(Integer.toString((gregorian.year >= 0) ? (gregorian.year + 1) : (gregorian.year)));
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Retrieves the locale's name of the Gregorian weekday of a date
	 * @param date A date sharing the aspired-for weekday's identity 
	 * @param abbreviated Whether to return the abbreviated name instead of the full one
	 * @return The weekday name of the specified date or day
	 */
	public static String formatWeekdayName(DualCalendarDate date, boolean abbreviated) {
		// Index 0 of the symbols arrays is empty and Sunday is 1, so dayOfWeek counts from 0 for
		// Sunday.
		return ((abbreviated) ? (symbols.getShortWeekdays()[date.gregorian.dayOfWeek+1]) : (symbols.getWeekdays()[date.gregorian.dayOfWeek+1]));
	}
	
	public static String getWeekdayName(int day) {
		return symbols.getWeekdays()[day+1]; // the first one is an empty string
	}
}
