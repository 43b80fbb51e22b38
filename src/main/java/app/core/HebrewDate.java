package app.core;

/**
 * A date in the Hebrew calendar, with its absolute day, month, day of month and day of week.
 */
public final class HebrewDate {
    // Day names for the start of the week
    public static String[] dayNames = {
        "ראשון",
        "שני",
        "שלישי",
        "רביעי",
        "חמישי",
        "ששי",
        "שבת"
    };
    /**
     * Must keep the same order as dayNames, because getDayName uses one index for both arrays.
     */
    private static String[] dayNamesReversed = {
            "ןושאר",
            "ינש",
            "ישילש",
            "יעיבר",
            "ישימח",
            "ישש",
            "תבש"
    };

    /**
     * Equals month.yearStartDay plus the day of the year, as set by setDate.
     */
    public int absoluteDay;

    /**
     * dayOfMonth and monthIndex are zero-based; toString adds 1 to the day.
     */
    public byte dayOfMonth;
    public byte dayOfWeek;       // 0 = Sunday
    public byte monthIndex;

    public JewishCalendar month;

    // Whether we're currently in Israel
    private boolean inIsrael;

    /**
     * Create a new HebrewDate object.
     */
    public HebrewDate() {
        // month stays null until setAbsoluteDay or computeAbsoluteDay runs, and toString and
        // addDays need it.
        inIsrael = app.core.FeatureFlags.isFlagSix();
        this.absoluteDay = 0;
        this.monthIndex = 0;
        this.dayOfMonth = 0;
        this.dayOfWeek = 0;
    }

    /**
     * Create a HebrewDate object, set to the specified absolute day.
     *
     * @param absoluteDay the absolute day to set
     */
    public HebrewDate(int absoluteDay) {
        inIsrael = app.core.FeatureFlags.isFlagSix();
        setAbsoluteDay(absoluteDay);
    }

    /**
     * Create a copy of another HebrewDate object.
     *
     * @param other the date to copy
     */
    public HebrewDate(HebrewDate other) {
        this.inIsrael = other.inIsrael;
        // A copy recomputes every field from the other date's year, month and day.
        computeAbsoluteDay(other.month, other.monthIndex, other.dayOfMonth);
    }

    /**
     * Set the date to the given absolute day.
     */
    public final int setAbsoluteDay(int greg) {
        // Estimate the year from the whole cycles, then step forward while the next year has started
        int shiftedDay = greg - 3;
        int carriedOver = 0;
        // A negative shifted day is moved into range and the years are carried back.
        if (shiftedDay < 0) {
            carriedOver = -12350;
            shiftedDay += 4510800;
        }
        int number = shiftedDay / 90216;
        int remainder = shiftedDay % 90216;
        int cycles = remainder / 6940;
        int dayInCycle = remainder % 6940 + 3;
        int year = dayInCycle / 1094 * 3 + (carriedOver + number * 247 + cycles * 19) + dayInCycle % 1094 / 385;
        // The estimate is only corrected upward. year advances while the next year starts on or
        // before greg.
        for (int nextStart = JewishCalendar.getYearStart(year + 1); nextStart <= greg;
                nextStart = JewishCalendar.getYearStart(year + 1)) {
            year++;
        }

        JewishCalendar date = JewishCalendar.getInstance(year);
        return setDate(date, greg - date.yearStartDay);
    }

    public final int computeAbsoluteDay(JewishCalendar jcal, int month, int dayOfMonth) {
        // Day of the year on which the month starts, adjusted for leap years and the year's type
        final int pos = month + 1;
        // Example: month 2 in a non-leap year gives 58 + 3 / 2 = 59 days. Leap years count one
        // extra half from month 6.
        int totalDay = month * 29 + (jcal.isLeap && month >= 6 ? pos + 1 : pos) / 2;
        // A yearType above 1 adds a day from month 2; a yearType below 1 removes one from month 3.
        if (month >= 2 && jcal.yearType - 1 > 0) {
            totalDay++;
        } else if (month >= 3 && jcal.yearType - 1 < 0) {
            totalDay--;
        }
        return setDate(jcal, totalDay + dayOfMonth);
    }

    private int setDate(JewishCalendar jcal, int dayOfYear) {
        this.month = jcal;
        int days = jcal.yearStartDay;
        final int absolute = days + dayOfYear;

        // Double modulo keeps dayOfWeek in 0..6 when absolute is negative.
        this.dayOfWeek = (byte) ((absolute % 7 + 7) % 7);
        int month = 0;
        int cdays;
        // Using <= keeps dayOfMonth in 0 to (days in month - 1).
        while ((cdays = jcal.getDaysInMonth(month)) <= dayOfYear) {
            dayOfYear -= cdays;
            month++;
        }
        this.dayOfMonth = (byte) dayOfYear;
        this.monthIndex = (byte) month;
        return this.absoluteDay = absolute;
    }

    /**
     * Set this date forward or backward a certain number of days.
     * @param diff The number of days (positive or negative) to change the day
     * @return The current object
     */
    final public HebrewDate addDays(int diff) {
        int newday = dayOfMonth + diff;

        // Fast path only within the current month. Crossing a month recomputes everything from the
        // absolute day.
        if (newday >= 0 && newday < this.month.getDaysInMonth(monthIndex)) {
            this.dayOfWeek = (byte) (((dayOfWeek + diff) % 7 + 7) % 7);
            this.dayOfMonth = (byte) newday;
            this.absoluteDay += diff;
        } else {
            this.setAbsoluteDay(this.absoluteDay + diff);
        }
        return this;
    }

    @Override
    final public String toString() {
        return Integer.toString(dayOfMonth + 1) + " " +
                month.getMonthName(monthIndex) + " " +
                Integer.toString(month.year >= 0 ? month.year + 1 : month.year);
    }

    public static String getDayName(int diff, boolean reversed) {
        // Normalises any offset into 0..6, e.g. -1 gives 6.
        diff = ((diff % 7) + 7) % 7;
        if (reversed) {
            return dayNamesReversed[diff];
        } else {
            return dayNames[diff];
        }
    }
}
