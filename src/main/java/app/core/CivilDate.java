/*
 * Converts between a running day number and a zero-based year, month and day, using Julian rules
 * below day 1951164 and Gregorian rules from it on. setDate picks the calendar from the date, and
 * the matching ...ToDays method turns the date into a day number. fromJulianDay or
 * fromGregorianDay then rebuilds every field from that number, setting isLeap before
 * setMonthAndDay splits the day of the year. addDays moves along the same day line. Instances are
 * mutable, and they fetch month and weekday names lazily from the default-locale
 * DateFormatSymbols.
 */
package app.core;

import java.text.DateFormatSymbols;

public final class CivilDate {
    public static final String[] monthAbbreviations = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    /**
     * Day number from which year, month, day, isLeap and dayOfWeek are all rebuilt.
     */
    private int julianDay;
    public int year;
    public byte month;
    public byte day;
    byte dayOfWeek;
    public boolean isLeap;
    private boolean leapFlag;
    private String[] monthNameCache = null;
    private String[] weekdayNameCache = null;

    CivilDate() {
        this.julianDay = 0;
        this.year = 0;
        this.month = (byte) 0;
        this.day = (byte) 0;
        this.isLeap = false;
        this.leapFlag = false;
    }

    /**
     * Copies only the day number and rebuilds the fields from it, using the same 1951164 threshold
     * as addDays. The name caches start empty.
     */
    CivilDate(CivilDate civilDate) {
        int dayNumber = civilDate.julianDay;
        if (dayNumber < 1951164) {
            fromJulianDay(dayNumber);
        } else {
            fromGregorianDay(dayNumber);
        }
    }

    final int fromJulianDay(int dayNumber) {
        // Julian year -4000 begins at day -87573. An earlier day steps back in blocks of 365250
        // days, exactly 1000 Julian years, until it lies at or after the block start.
        int year = -4000;
        int millenniumStart = -87573;
        while (dayNumber < millenniumStart) {
            millenniumStart -= 365250;
            year -= 1000;
        }
        int dayInPeriod = dayNumber - millenniumStart;
        // Each 1461-day block holds four years, and only the last is leap. E.g. 1100 days into a
        // block, three subtractions of 365 leave 5, the year advances by 3, isLeap is set and the
        // date is month 0, day 5.
        int fourYearBlocks = dayInPeriod / 1461;
        year += fourYearBlocks << 2;
        dayInPeriod -= fourYearBlocks * 1461;
        this.isLeap = false;
        if (dayInPeriod >= 365) {
            year++;
            dayInPeriod -= 365;
        }
        if (dayInPeriod >= 365) {
            year++;
            dayInPeriod -= 365;
        }
        if (dayInPeriod >= 365) {
            year++;
            dayInPeriod -= 365;
            this.isLeap = true;
        }
        this.year = year;
        setMonthAndDay(dayInPeriod);
        this.julianDay = dayNumber;
        // Java's % keeps the dividend's sign, so adding 7 and taking % again keeps dayOfWeek in
        // 0..6 for negative day numbers.
        this.dayOfWeek = (byte) (((this.julianDay % 7) + 7) % 7);
        return dayNumber;
    }

    final int fromGregorianDay(int dayNumber) {
        boolean lastYearOfCentury = false;
        // Gregorian numbering puts year -4000 at day -87541, and 146097 days make one 400-year
        // cycle.
        int dayInPeriod = dayNumber - -87541;
        this.year = -4000;
        boolean fourthCentury = false;
        this.year = ((dayInPeriod / 146097) * 400) + -4000;
        dayInPeriod %= 146097;
        // Only the fourth century of a cycle has 36525 days, starting at 109572 = 3 * 36524. E.g.
        // 110000 days into a cycle, the fourth century leaves 428, one 365-day year leaves 63, and
        // a common year makes that month 2, day 4.
        if (dayInPeriod >= 109572) {
            fourthCentury = true;
        }
        if (dayInPeriod >= 109572) {
            dayInPeriod -= 109572;
            this.year += 300;
        } else if (dayInPeriod >= 73048) {
            dayInPeriod -= 73048;
            this.year += 200;
        } else if (dayInPeriod >= 36524) {
            dayInPeriod -= 36524;
            this.year += 100;
        }
        // 36159 = 24 * 1461 + 3 * 365 is the first day of a century's hundredth year, which is
        // leap only in the fourth century.
        if (dayInPeriod >= 36159) {
            lastYearOfCentury = true;
        }
        int fourYearBlocks = dayInPeriod / 1461;
        this.year += fourYearBlocks << 2;
        dayInPeriod -= fourYearBlocks * 1461;
        this.isLeap = false;
        if (dayInPeriod >= 1095) {
            this.year += 3;
            dayInPeriod -= 1095;
            if (!lastYearOfCentury || fourthCentury) {
                this.isLeap = true;
            }
        } else if (dayInPeriod >= 730) {
            this.year += 2;
            dayInPeriod -= 730;
        } else if (dayInPeriod >= 365) {
            this.year++;
            dayInPeriod -= 365;
        }
        setMonthAndDay(dayInPeriod);
        this.julianDay = dayNumber;
        this.dayOfWeek = (byte) (((this.julianDay % 7) + 7) % 7);
        return dayNumber;
    }

    /**
     * isLeap must already be set. Months are walked from 0, subtracting each length, and the
     * remainder becomes the zero-based day. The return value is always 0.
     */
    private int setMonthAndDay(int dayOfYear) {
        int monthLength;
        this.month = (byte) 0;
        while (true) {
            monthLength = getDaysInMonth(this.month, this.isLeap);
            if (monthLength <= dayOfYear) {
                this.month = (byte) (this.month + 1);
                dayOfYear -= monthLength;
            } else {
                this.day = (byte) dayOfYear;
                return 0;
            }
        }
    }

    // The Gregorian calendar applies from 14 October 1581 (zero-based month and day)
    public final int setDate(int year, int month, int day) {
        // Worked check: gregorianToDays(1581, 9, 14) gives 1951164, the threshold used elsewhere
        // to choose the calendar.
        if (year > 1581) {
            return gregorianToDays(year, month, day);
        }
        if (year < 1581) {
            return julianToDays(year, month, day);
        }
        if (month > 9) {
            return gregorianToDays(year, month, day);
        }
        if (month < 9) {
            return julianToDays(year, month, day);
        }
        if (day >= 14) {
            return gregorianToDays(year, month, day);
        }
        return julianToDays(year, month, day);
    }

    private int gregorianToDays(int year, int month, int day) {
        // The +4000 shift makes years from -4000 on non-negative. E.g. year 2023 splits into 15
        // cycles, 0 centuries, 5 blocks and 3 years, so it is leap. January 1 is then day 2112314,
        // whose remainder mod 7 of 1 reads weekday index 2, and toString shows the year as 2024.
        int years = year + 4000;
        int[] daysBeforeMonth = new int[]{0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int leap = 1;
        int quadricentennials = years / 400;
        years %= 400;
        int centuries = years / 100;
        years %= 100;
        int quadrennials = years / 4;
        years %= 4;
        // Index 3 of a block is leap, except in a century's last block (24) outside the fourth
        // century (3).
        if (years != 3 || (quadrennials == 24 && centuries != 3)) {
            leap = 0;
        }
        int dayNumber = ((((((quadricentennials * 146097) + -87541) + (centuries * 36524)) + (quadrennials * 1461)) + (years * 365)) + daysBeforeMonth[month]);
        // The leap day falls after February, so only months from index 2 on gain it.
        if (leap != 0 && month >= 2) {
            dayNumber++;
        }
        return fromGregorianDay(dayNumber + day);
    }

    private int julianToDays(int year, int month, int day) {
        int leap;
        // Julian years need only 4-year blocks counted from day -87573, with index 3 of each block
        // leap, matching fromJulianDay.
        int years = year + 4000;
        int[] daysBeforeMonth = new int[]{0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int quadrennials = years / 4;
        years %= 4;
        if (years != 3) {
            leap = 0;
        } else {
            leap = 1;
        }
        int dayNumber = ((((quadrennials * 1461) + -87573) + (years * 365)) + daysBeforeMonth[month]);
        if (leap != 0 && month >= 2) {
            dayNumber++;
        }
        return fromJulianDay(dayNumber + day);
    }

    public static int getDaysInMonth(int month, boolean leap) {
        // month outside 0..11 throws ArrayIndexOutOfBoundsException.
        int days = new byte[]{(byte) 31, (byte) 28, (byte) 31, (byte) 30, (byte) 31, (byte) 30, (byte) 31, (byte) 31, (byte) 30, (byte) 31, (byte) 30, (byte) 31}[month];
        if (month == 1 && leap) {
            days++;
        }
        return days;
    }

    public final CivilDate addDays(int days) {
        // Changes this object and returns it. Days are added in place only when the result stays
        // in the current month and the year is not 1581; every other case is recomputed from the
        // day number.
        if (this.day + days < 0 || this.day + days >= getDaysInMonth(this.month, this.isLeap) || this.year == 1581) {
            int dayNumber = days + this.julianDay;
            if (dayNumber < 1951164) {
                fromJulianDay(dayNumber);
            } else {
                fromGregorianDay(dayNumber);
            }
        } else {
            this.day = (byte) (this.day + days);
            this.julianDay += days;
            this.dayOfWeek = (byte) (((this.julianDay % 7) + 7) % 7);
        }
        return this;
    }

    public final String getMonthName() {
        if (this.monthNameCache == null) {
            // Filled once per instance and indexed by the zero-based month.
            this.monthNameCache = new DateFormatSymbols().getMonths();
        }
        return this.monthNameCache[this.month];
    }

    public final String getWeekdayName() {
        if (this.weekdayNameCache == null) {
            this.weekdayNameCache = new DateFormatSymbols().getWeekdays();
        }
        // getWeekdays() leaves index 0 empty with Sunday at 1, so dayOfWeek 0 maps to Sunday.
        return this.weekdayNameCache[this.dayOfWeek + 1];
    }

    @Override
    public final String toString() {
        // Non-negative years display one higher, so stored 0 shows as 1 while -1 stays -1. The day
        // is shown one-based, as "Month / day / year".
        int displayYear = this.year;
        if (displayYear >= 0) {
            displayYear++;
        }
        return new StringBuilder().append(getMonthName()).append(" / ").append(Integer.toString(this.day + 1)).append(" / ").append(Integer.toString(displayYear)).toString();
    }
}
