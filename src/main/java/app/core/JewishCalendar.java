/*
 * Describes one Hebrew year: the day number of its first day, whether it has 13 months, and a type
 * derived from its length, from which month lengths follow. The first day comes from the molad of
 * the year's first month, with postponement rules applied. Each year's length also needs the next
 * year's start, so start days go into a static cache keyed by year, and whole instances are cached
 * per year too. Month name tables are static and stay English until initNames replaces them.
 */
package app.core;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseIntArray;

public final class JewishCalendar {
    public int year;
    public int yearStartDay; // day number of Tishrei 1
    public int yearType;     // 0 deficient, 1 regular, 2 complete
    public boolean isLeap;
    public static final String[] monthNamesEnglish = {"Tishrei", "Cheshvon", "Kislev", "Teves", "Shvat", "Adar", "Nissan", "Iyar", "Sivan", "Tammuz", "Av", "Elul"};
    public static final String[] leapMonthNamesEnglish = {"Tishrei", "Cheshvon", "Kislev", "Teves", "Shvat", "Adar 1", "Adar 2", "Nissan", "Iyar", "Sivan", "Tammuz", "Av", "Elul"};
    private static String[] monthNamesHebrew = {"\u05ea\u05e9\u05e8\u05d9", "\u05d7\u05e9\u05d5\u05df", "\u05db\u05e1\u05dc\u05d5", "\u05d8\u05d1\u05ea", "\u05e9\u05d1\u05d8", "\u05d0\u05d3\u05e8", "\u05e0\u05d9\u05e1\u05df", "\u05d0\u05d9\u05d9\u05e8", "\u05e1\u05d9\u05d5\u05df", "\u05ea\u05de\u05d5\u05d6", "\u05d0\u05d1", "\u05d0\u05dc\u05d5\u05dc"};
    private static String[] leapMonthNamesHebrew = {"\u05ea\u05e9\u05e8\u05d9", "\u05d7\u05e9\u05d5\u05df", "\u05db\u05e1\u05dc\u05d5", "\u05d8\u05d1\u05ea", "\u05e9\u05d1\u05d8", "\u05d0\u05d3\u05e8 \u05d0'", "\u05d0\u05d3\u05e8 \u05d1'", "\u05e0\u05d9\u05e1\u05df", "\u05d0\u05d9\u05d9\u05e8", "\u05e1\u05d9\u05d5\u05df", "\u05ea\u05de\u05d5\u05d6", "\u05d0\u05d1", "\u05d0\u05dc\u05d5\u05dc"};
    private static String[] monthNamesHebrewReversed = {"\u05d9\u05e8\u05e9\u05ea", "\u05df\u05d5\u05e9\u05d7", "\u05d5\u05dc\u05e1\u05db", "\u05ea\u05d1\u05d8", "\u05d8\u05d1\u05e9", "\u05e8\u05d3\u05d0", "\u05df\u05e1\u05d9\u05e0", " \u05e8\u05d9\u05d9\u05d0", "\u05df\u05d5\u05d9\u05e1", "\u05d6\u05d5\u05de\u05ea", "\u05d1\u05d0", "\u05dc\u05d5\u05dc\u05d0"};
    private static String[] leapMonthNamesHebrewReversed = {"\u05d9\u05e8\u05e9\u05ea", "\u05df\u05d5\u05e9\u05d7", "\u05d5\u05dc\u05e1\u05db", "\u05ea\u05d1\u05d8", "\u05d8\u05d1\u05e9", "'\u05d0 \u05e8\u05d3\u05d0", "'\u05d1 \u05e8\u05d3\u05d0", "\u05df\u05e1\u05d9\u05e0", " \u05e8\u05d9\u05d9\u05d0", "\u05df\u05d5\u05d9\u05e1", "\u05d6\u05d5\u05de\u05ea", "\u05d1\u05d0", "\u05dc\u05d5\u05dc\u05d0"};
    private static String[] monthNames = monthNamesEnglish;
    private static String[] leapMonthNames = leapMonthNamesEnglish;
    private static SparseIntArray yearStartCache = new SparseIntArray();
    private static SparseArray<JewishCalendar> instances = new SparseArray<>();

    /**
     * Until this runs, getMonthName(int) uses the English tables. A true flag selects the built-in
     * Hebrew arrays; otherwise the app's string resources are used.
     */
    public static void initNames(Context context) {
        boolean isFlagOne = FeatureFlags.isFlagOne();
        monthNames = isFlagOne ? monthNamesHebrew : context.getResources().getStringArray(R.array.months);
        leapMonthNames = isFlagOne ? leapMonthNamesHebrew : context.getResources().getStringArray(R.array.leapMonths);
    }

    public static JewishCalendar getInstance(int year) {
        JewishCalendar jewishCalendar = instances.get(year);
        if (jewishCalendar == null) {
            jewishCalendar = new JewishCalendar(year);
            instances.put(year, jewishCalendar);
        }
        return jewishCalendar;
    }

    /**
     * Only instances are dropped; yearStartCache keeps its start days, which depend on the year
     * alone.
     */
    public static void clearCache() {
        instances.clear();
    }

    private JewishCalendar(int year) {
        this.year = year;
        this.isLeap = isLeapYear(year);
        // Integer.MIN_VALUE marks a year absent from the SparseIntArray.
        int startDay = yearStartCache.get(year, Integer.MIN_VALUE);
        if (startDay == Integer.MIN_VALUE) {
            startDay = computeYearStart(year);
            yearStartCache.put(year, startDay);
        }
        this.yearStartDay = startDay;
        int nextYear = this.year + 1;
        int nextStartDay = yearStartCache.get(nextYear, Integer.MIN_VALUE);
        if (nextStartDay == Integer.MIN_VALUE) {
            nextStartDay = computeYearStart(nextYear);
            yearStartCache.put(nextYear, nextStartDay);
        }
        int yearLength = nextStartDay - this.yearStartDay;
        // Common years have 353 to 355 days and leap years 383 to 385, so the 360 cutoff maps
        // either kind to 0, 1 or 2. E.g. 384 days gives 1.
        this.yearType = yearLength < 360 ? yearLength - 353 : yearLength - 383;
    }

    public static int getYearStart(int year) {
        int startDay = yearStartCache.get(year, Integer.MIN_VALUE);
        if (startDay == Integer.MIN_VALUE) {
            startDay = computeYearStart(year);
            yearStartCache.put(year, startDay);
        }
        return startDay;
    }

    // Molad of Tishrei with the postponement rules applied
    private static int computeYearStart(int year) {
        HalakimTime halakimTime = new HalakimTime(year, 0);
        int day = halakimTime.days;
        int hours = halakimTime.hours;
        int parts = halakimTime.parts;
        // A molad at or after hour 18 moves to the next day. Hours reset to 0, so the hour tests
        // below cannot fire for it.
        if (hours >= 18) {
            day++;
            hours = 0;
        }
        int mod7 = ((day % 7) + 7) % 7;
        // Remainders 0, 3 and 5 postpone by one day, even a day already moved at hour 18;
        // remainders 4 and 6 keep it.
        if (mod7 == 0 || mod7 == 3 || mod7 == 5) {
            day++;
        } else if (mod7 != 4 && mod7 != 6) {
            if (mod7 == 2) {
                // In a common year with remainder 2, the start moves two days once the molad
                // reaches 9 hours 204 parts: 9:203 stays and 9:204 moves.
                if (!isLeapYear(year) && hours >= 9 && (hours != 9 || parts >= 204)) {
                    day += 2;
                }
            } else if (mod7 == 1) {
                // With remainder 1, the start moves one day only after a leap year and a molad at
                // or after 15 hours 589 parts.
                if (!isLeapYear(year - 1)) {
                    return day;
                }
                if (hours >= 15 && (hours != 15 || parts >= 589)) {
                    day++;
                }
            } else {
                return 0;
            }
        }
        return day;
    }

    public final int getDaysInMonth(int month) {
        // Makes the index one-based and, in leap years, pulls months from index 5 on back by one,
        // so lengths alternate 30, 29 from month 0. E.g. in a leap year, index 5 gets 30 days and
        // index 6 gets 29. Type 2 lengthens adjusted month 2 to 30, and type 0 shortens adjusted
        // month 3 to 29.
        int month2 = month + 1;
        if (this.isLeap && month2 >= 6) {
            month2--;
        }
        int days = month2 % 2 != 0 ? 30 : 29;
        if (month2 == 2 && this.yearType - 1 > 0) {
            days = 30;
        }
        if (month2 == 3 && this.yearType - 1 < 0) {
            days = 29;
        }
        return days;
    }

    public static boolean isLeapYear(int year) {
        // The floor remainder keeps negative years in 0..18. The seven leap positions match the
        // steps in HalakimTime's leapMonthsBefore table.
        switch (((year % 19) + 19) % 19) {
            case 2:
            case 5:
            case 7:
            case 10:
            case 13:
            case 16:
            case 18:
                return true;
            default:
                return false;
        }
    }

    public final String getMonthName(int month) {
        // A month past the year's last index gives an empty string; a negative index throws.
        if (month >= (this.isLeap ? 13 : 12)) {
            return "";
        }
        return this.isLeap ? leapMonthNames[month] : monthNames[month];
    }

    /**
     * Reads only the built-in Hebrew tables, whatever initNames chose.
     */
    public final String getMonthName(int month, boolean reversed) {
        if (month >= (this.isLeap ? 13 : 12)) {
            return "";
        }
        return this.isLeap ? reversed ? leapMonthNamesHebrewReversed[month] : leapMonthNamesHebrew[month] : reversed ? monthNamesHebrewReversed[month] : monthNamesHebrew[month];
    }

    public static String[] getMonthNames(boolean leapYear, boolean hebrew, boolean reversed) {
        // Returns the shared static arrays themselves, so writing into the result changes what
        // every instance reports.
        return hebrew ? leapYear ? reversed ? leapMonthNamesHebrewReversed : leapMonthNamesHebrew : reversed ? monthNamesHebrewReversed : monthNamesHebrew : leapYear ? leapMonthNamesEnglish : monthNamesEnglish;
    }
}
