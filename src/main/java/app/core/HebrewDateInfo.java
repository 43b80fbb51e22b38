/*
 * Derives Hebrew-calendar annotations for a single date. setDate reads year facts from the
 * DualCalendarDate's JewishCalendar: the start weekday, year length, day of year and week count.
 * The query methods all build on those facts. getEventFlags packs the day's events into bit fields
 * of one int and caches it until the next setDate; collectEvents, appendDayLabel and isHolidayFlag
 * decode those fields. fillHolidayInfo turns the day of year into an index into a string array of
 * weekly readings, and every label comes from the CalendarStrings formatter. The single-Context
 * constructor leaves date unset, so setDate must run before any query.
 */
package app.core;

import android.content.Context;

import java.util.ArrayList;

public final class HebrewDateInfo {
    /**
     * Days since the year's start day, as absoluteDay minus elapsedDays, so 0 on the start day
     * itself.
     */
    int dayOfYear;
    DualCalendarDate date;
    CalendarStrings formatter;
    /**
     * Weekday index 0 to 6 taken from the Hebrew date. Throughout, 6 gates readings, cycle flags
     * and the month-blessing check, and 5 forces type 1 in appendDayLabel.
     */
    byte weekday;
    /**
     * Number of weeks since the week containing the year's start, counted with that week as 0.
     */
    private byte weekCount;
    private int yearStartWeekday;
    private int elapsedDays;
    /**
     * Weekday on which the following year starts, used by fillHolidayInfo to decide which readings
     * are joined near year end.
     */
    int nextYearWeekday;
    int pentecostOffset;
    int yearLength;
    private boolean leapYear;
    /**
     * yearType minus one, so a yearType of 0 gives -1, which the day-1 to day-3 cases of month 3
     * test for.
     */
    private byte lengthType;
    // True selects the Israeli festival days and readings (e.g. Simchat Torah on 22 Tishrei).
    public boolean inDiaspora;
    /**
     * Enables the period field (bits 28 to 31) that getEventFlags adds from the Gregorian year and
     * Hebrew day.
     */
    private boolean showGregorianFlags;
    /**
     * Scratch object that collectEvents refills on every call, so its contents are only valid
     * right after that call.
     */
    private HolidayInfo holiday = new HolidayInfo();
    /**
     * Memo of getEventFlags; cached is cleared by setDate so the flags are rebuilt for each new
     * date.
     */
    private int cachedFlags;
    private boolean cached;

    /**
     * Creates an instance with no date; date stays null until setDate is called.
     */
    public HebrewDateInfo(Context context) {
        this.formatter = new CalendarStrings(context, FeatureFlags.isFlagOne());
    }

    public HebrewDateInfo(Context context, DualCalendarDate date, boolean inDiaspora, boolean showGregorianFlags, boolean useAltFormatter) {
        this.formatter = new CalendarStrings(context, useAltFormatter);
        setDate(date, inDiaspora, showGregorianFlags);
    }

    public HebrewDateInfo(Context context, DualCalendarDate date, boolean inDiaspora, boolean showGregorianFlags) {
        this(context, date, inDiaspora, showGregorianFlags, FeatureFlags.isFlagOne());
    }

    public final void setDate(DualCalendarDate date, boolean inDiaspora, boolean showGregorianFlags) {
        this.date = date;
        this.inDiaspora = inDiaspora;
        this.showGregorianFlags = showGregorianFlags;
        JewishCalendar cal = this.date.hebrew.month;
        this.lengthType = (byte) (cal.yearType - 1);
        this.leapYear = cal.isLeap;
        this.elapsedDays = cal.yearStartDay;
        // Normalises a negative remainder into 0 to 6, e.g. elapsedDays -3 gives -3 % 7 = -3, then
        // (-3 + 7) % 7 = 4.
        this.yearStartWeekday = ((this.elapsedDays % 7) + 7) % 7;
        // Worked numbers: lengthType 1 in a non-leap year gives 1 + 191 = 192, and a leap year
        // adds 30 for 222.
        this.yearLength = (lengthType + 191 + (leapYear ? 30 : 0));
        this.nextYearWeekday = (yearStartWeekday + yearLength) % 7;
        this.pentecostOffset = yearLength + 50;
        this.weekday = this.date.hebrew.dayOfWeek;
        // Adding the start weekday before dividing aligns weeks to the year's first week, e.g.
        // start weekday 3 and day 4 of the year give (4 + 3) / 7 = 1.
        this.weekCount = (byte) ((this.date.hebrew.absoluteDay - this.elapsedDays + yearStartWeekday) / 7);
        this.dayOfYear = date.hebrew.absoluteDay - this.elapsedDays;
        // Invalidates the flag memo, since every derived field above has just changed.
        this.cached = false;
    }

    /**
     * Fills info with a reading index and level: 0 means none, 1 a single label at day, 2 a joined
     * pair at day and day + 1. Labels are looked up in one of two string arrays chosen by
     * formatter.alts.
     */
    public final void fillHolidayInfo(HolidayInfo info) {
        byte level;
        byte parashaOffset;
        info.day = -1;
        info.level = 0;
        info.firstLabel = "";
        info.secondLabel = "";
        if (dayOfYear >= 22) {
            // Aligns the count to whole weeks from day 22, e.g. start weekday 2 gives (2 + 22) % 7
            // = 3, shift 3, and day 36 gives (36 + 3 - 22) / 7 = 2.
            int shift = (yearStartWeekday + 22) % 7 != 0 ? yearStartWeekday + 1 : 0;
            parashaOffset = (byte) ((dayOfYear + shift - 22) / 7);
            // Near the end of the year each condition removes one week from the count. The last
            // two apply only when inDiaspora is false and the next year starts on weekday 6 or 4.
            if (dayOfYear >= (yearLength + 7) - nextYearWeekday) {
                parashaOffset--;
            }
            if (dayOfYear >= yearLength + 8 && nextYearWeekday == 6 && !inDiaspora) {
                parashaOffset--;
            }
            if (dayOfYear >= pentecostOffset + 2 && nextYearWeekday == 4 && !inDiaspora) {
                parashaOffset--;
            }
            // level is reused here as a scratch value derived from the next year's start weekday;
            // c6 depends on it.
            level = (byte) ((nextYearWeekday + 2) % 7);
            boolean c0 = !this.leapYear && (this.yearStartWeekday != 4 || this.lengthType != 1);
            boolean c1 = !leapYear;
            boolean c2 = !leapYear;
            boolean c3 = !leapYear && (nextYearWeekday != 6 || !inDiaspora);
            boolean c4 = (nextYearWeekday == 4 && !inDiaspora);
            boolean c5 = (!leapYear || (yearStartWeekday != 4 && (nextYearWeekday != 6 || !inDiaspora)));
            boolean c6 = (level != 1 && level != 2);
            // Positions where two entries may be joined; each joined pair that is passed shifts the index.
            byte[] dayCheck = {21, 26, 28, 31, 38, 41, 50};
            boolean[] flags = {c0, c1, c2, c3, c4, c5, c6};
            // Walks the thresholds in ascending order. Each passed threshold whose flag is true
            // adds one to the index to skip the merged second entry. Trace: index 22 with c0 true
            // passes 21 and becomes 23, then stops below 26 as a single entry. Landing exactly on
            // a threshold gives a pair when its flag is true.
            for (int i = 0; i < dayCheck.length; i++) {
                if (parashaOffset < dayCheck[i]) {
                    info.day = parashaOffset;
                    info.level = 1;
                    break;
                } else if (parashaOffset == dayCheck[i]) {
                    info.day = parashaOffset;
                    info.level = (byte) (flags[i] ? 2 : 1);
                    break;
                } else if (flags[i]) {
                    parashaOffset++;
                }
            }
            // An index past every threshold is still accepted up to 53; anything larger leaves
            // level 0 and no labels.
            if (info.level == 0 && parashaOffset <= 53) {
                info.day = parashaOffset;
                info.level = 1;
            }
        } else {
            // Before day 22 the index is picked from the year's start weekday and weekCount. Start
            // weekdays 1 and 2 clamp weekCount to 2, so week 0 gives 54 - 3 = 51 and week 2 or
            // later gives 53.
            if (yearStartWeekday == 1 || yearStartWeekday == 2) {
                level = weekCount > 2 ? 2 : weekCount;
                info.day = (byte) (54 - (3 - level));
            } else if (yearStartWeekday == 4) {
                info.day = (byte) (weekCount > 0 ? 53 : 52);
            } else if (yearStartWeekday == 6) {
                info.day = (byte) (weekCount < 2 ? 52 : 53);
            }
            info.level = 1;
        }
        if (info.level > 0) {
            CalendarStrings fmt = formatter;
            byte idx = info.day;
            info.firstLabel = fmt.getStringFromArray(fmt.alts ? R.array.renamedHolidays : R.array.defaultHolidays, idx);
        }
        if (info.level >= 2) {
            CalendarStrings fmt = formatter;
            int idx = info.day + 1;
            // Second half of a joined pair is always the next array entry after day.
            info.secondLabel = fmt.getStringFromArray(fmt.alts ? R.array.renamedHolidays : R.array.defaultHolidays, idx);
        }
    }

    // The result is cached until setDate is called again.
    public final int getEventFlags() {
        // These locals are read before the cache test, so date must be non-null even on a cached
        // call.
        int flags = 0;
        int hMonth = date.hebrew.monthIndex;
        int hDay = date.hebrew.dayOfMonth + 1;
        if (cached) return cachedFlags;
        // In leap years index 5 becomes 12 and index 6 becomes 13, and later months shift down by
        // one, so the switch uses one numbering for all years.
        if (leapYear) {
            if (hMonth == 5) hMonth = 12;
            else if (hMonth == 6) hMonth = 13;
            else if (hMonth > 6) hMonth--;
        }
        // Layout decoded by collectEvents: bits 0–3 prefix, 4–11 suffix, 12–15 unit, 16–19
        // ordinal, 20–23 tens, 24–27 cycle, 28–31 period. Each stores name index + 1, so 0 means
        // absent.
        switch (hMonth) {
            case 0:
                switch (hDay) {
                    case 1: flags = 1; break;
                    case 2: flags = 2; break;
                    // 65536 << 4 is 0x100000, tens field 1. Days 3 and 4 split on weekday so the
                    // event is set on one of them.
                    case 3: if (weekday != 6) flags = 65536 << 4; break;
                    case 4: if (weekday == 0) flags = 65536 << 4; break;
                    case 9: flags = 512; flags <<= 4; break;
                    // 150994947 is 0x09000003: prefix field 3 plus cycle field 9.
                    case 10: flags = 150994947; break;
                    case 14: flags = 192; flags <<= 6; break;
                    case 15: flags = 4; break;
                    case 16: if (!inDiaspora) flags = 5; else flags = 65536; break;
                    case 17: if (!inDiaspora) flags = 65536; else flags = 131072; break;
                    case 18: if (!inDiaspora) flags = 131072; else flags = 196608; break;
                    case 19: if (!inDiaspora) flags = 196608; else flags = 262144; break;
                    case 20: if (!inDiaspora) flags = 262144; else flags = 327680; break;
                    // 0x4000 puts 4 in the unit field and also stops collectEvents from printing
                    // the ordinal set on the same day.
                    case 21: if (!inDiaspora) flags = 327680; else flags = 393216; flags |= 0x4000; break;
                    case 22: if (inDiaspora) flags = 150994951; else flags = 150994950; break;
                    case 23: if (!inDiaspora) flags = 7; break;
                }
                break;
            case 1:
                // The single & evaluates both comparisons but yields the same result as && here.
                if (weekday == 1 && hDay >= 4 & hDay <= 17 || weekday == 4 && hDay >= 7 && hDay <= 13) flags = 167772160; break;
            case 2:
                switch (hDay) {
                    case 24: flags = 20480; break;
                    case 25: flags = 16; break;
                    case 26: flags = 32; break;
                    case 27: flags = 48; break;
                    case 28: flags = 64; break;
                    case 29: flags = 80; break;
                    case 30: flags = 96; break;
                }
                break;
            case 3:
                switch (hDay) {
                    // When lengthType is -1 the labels for days 1 and 2 move back by one value,
                    // and day 3 takes the value day 2 would otherwise have.
                    case 1: if (lengthType == -1) flags = 96; else flags = 112; break;
                    case 2: if (lengthType == -1) flags = 112; else flags = 128; break;
                    case 3: if (lengthType == -1) flags = 128; break;
                    case 10: flags = 2097152; break;
                }
                break;
            case 4:
                switch (hDay) {
                    case 15: flags = 9; flags <<= 4; break;
                }
                break;
            case 5:
            case 13:
                switch (hDay) {
                    case 11: if (weekday == 4) flags = 3145728; break;
                    case 13: if (weekday != 6) flags = 3145728; break;
                    case 14: flags = 12; flags <<= 4; break;
                    case 15: flags = 13; flags <<= 4; break;
                }
                break;
            case 6:
                switch (hDay) {
                    case 12: if (weekday == 4) flags = 134217728; break;
                    // The second assignment replaces the shifted value entirely, so weekday 6
                    // keeps 384 << 6 and every other weekday gets 134242304.
                    case 14: flags = 384; flags <<= 6; if (weekday != 6) flags = 134242304; break;
                    case 15: flags = 8; break;
                    case 16: if (!inDiaspora) flags = 9; else flags = 458752; break;
                    case 17: if (!inDiaspora) flags = 458752; else flags = 524288; break;
                    case 18: if (!inDiaspora) flags = 524288; else flags = 589824; break;
                    case 19: if (!inDiaspora) flags = 589824; else flags = 655360; break;
                    case 20: if (!inDiaspora) flags = 655360; else flags = 720896; flags |= 0x7000; break;
                    case 21: if (inDiaspora) flags = 150994954; else flags = 10; break;
                    case 22: if (!inDiaspora) flags = 150994955; break;
                }
                break;
            case 7:
                // A match in the switch below overwrites this cycle value rather than combining
                // with it.
                if (weekday == 1 && hDay >= 4 & hDay <= 17 || weekday == 4 && hDay >= 7 && hDay <= 13) flags = 167772160;
                switch (hDay) {
                    case 14: flags = 7; flags <<= 5; break;
                    case 18: flags = 15; flags <<= 4; break;
                }
                break;
            case 8:
                switch (hDay) {
                    case 5: flags = 1; flags <<= 15; break;
                    case 6: if (inDiaspora) flags = 150994956; else flags = 12; break;
                    case 7: if (!inDiaspora) flags = 150994957; break;
                }
                break;
            case 9:
                switch (hDay) {
                    case 17: if (weekday != 6) flags = 4194304; break;
                    case 18: if (weekday == 0) flags = 4194304; break;
                }
                break;
            case 10:
                switch (hDay) {
                    case 8: if (weekday != 5) flags = 36864; break;
                    case 9: if (weekday == 6) flags = 36864; else flags = 16 << 4; break;
                    case 10: if (weekday == 0) flags = 16 + 1 << 4; break;
                }
                break;
            case 11:
                switch (hDay) {
                    case 29: flags = 1 << 12; break;
                }
                break;
            case 12:
                switch (hDay) {
                    case 14: flags = 10; flags <<= 4; break;
                    case 15: flags = 176; break;
                }
                break;
            default: break;
        }

        // On weekday 6, ORs a cycle value of 1 to 7 into bits 24–27 depending on where dayOfYear
        // falls relative to yearLength.
        if (weekday == 6) {
            if (dayOfYear >= yearLength - 49 && dayOfYear <= yearLength - 43) {
                flags |= 2 << 24;
            } else if (dayOfYear >= yearLength - 36 && dayOfYear < yearLength - 30) {
                flags |= 3 << 24;
            } else if (dayOfYear >= yearLength - 27 && dayOfYear <= yearLength - 21) {
                flags |= 4 << 24;
            } else if (dayOfYear >= yearLength - 20 && dayOfYear <= yearLength - 14) {
                flags |= 5 << 24;
            } else if (dayOfYear >= yearLength - 7 && dayOfYear <= yearLength - 1) {
                flags |= 6 << 24;
            } else if (dayOfYear >= 2 && dayOfYear <= 8) {
                flags |= 1 << 24;
            } else if (dayOfYear >= yearLength + 153 && dayOfYear <= yearLength + 159) {
                flags |= 7 << 24;
            }
        }

        int gMonth;
        if (showGregorianFlags) {
            // hYear receives the month index and is remapped for leap years as at the top of this
            // method; gMonth then collects bits 28–31.
            int hYear = date.hebrew.monthIndex, hDayInMonth = date.hebrew.dayOfMonth + 1, gYear = date.gregorian.year + 1;
            if (this.leapYear) {
                if (hYear == 5) {
                    gMonth = 12;
                } else if (hYear == 6) {
                    gMonth = 13;
                } else if (hYear > 6) {
                    gMonth = hYear - 1;
                } else {
                    gMonth = hYear;
                }
            } else {
                gMonth = hYear;
            }

            // Outside Gregorian years 1948 to 2100 no period bits are set, and months 6 and 7 have
            // later lower bounds of their own.
            if (gYear < 1948 || gYear > 2100) {
                gMonth = 0;
            } else if (gMonth == 6) {
                if (gYear < 1953) {
                    gMonth = 0;
                } else if ((hDayInMonth == 25 || hDayInMonth == 26) && weekday == 4) {
                    gMonth = 1 << 30;
                } else if (hDayInMonth == 27 && weekday != 5 && weekday != 6 && weekday != 0) {
                    gMonth = 1 << 30;
                } else if (hDayInMonth == 28 && weekday == 1) {
                    gMonth = 1 << 30;
                } else {
                    gMonth = 0;
                }
            } else if (gMonth == 7) {
                if (gYear < 1951) {
                    gMonth = hDayInMonth == 5 ? 1 << 28 : 0;
                } else if (gYear < 2004) {
                    if (hDayInMonth == 5 && weekday != 6 && weekday != 5) {
                        gMonth = 1 << 28;
                    } else if ((hDayInMonth == 3 || hDayInMonth == 4) && weekday == 4) {
                        gMonth = 1 << 28;
                    } else if (hDayInMonth == 4 && weekday != 5 && weekday != 4) {
                        gMonth = 3 << 28;
                    } else if ((hDayInMonth == 2 || hDayInMonth == 3) && weekday == 3) {
                        gMonth = 3 << 28;
                    } else {
                        gMonth = 0;
                    }

                } else if (hDayInMonth == 5 && weekday != 6 && weekday != 5 && weekday != 1) {
                    gMonth = 1 << 28;
                } else if ((hDayInMonth == 3 || hDayInMonth == 4) && weekday == 4) {
                    gMonth = 1 << 28;
                } else if (hDayInMonth == 6 && weekday == 2) {
                    gMonth = 1 << 28;
                } else if (hDayInMonth == 4 && weekday != 5 && weekday != 4 && weekday != 0) {
                    gMonth = 3 << 28;
                } else if ((hDayInMonth == 2 || hDayInMonth == 3) && weekday == 3) {
                    gMonth = 3 << 28;
                } else if (hDayInMonth == 5 && weekday == 1) {
                    gMonth = 3 << 28;
                } else {
                    gMonth = 0;
                }

                // From 1968 on, day 28 of this month sets 1 << 29 (period field 2), replacing
                // whatever the branches above chose.
                if (gYear >= 1968) {
                    if (hDayInMonth == 28) {
                        gMonth = 1 << 29;
                    }
                }
            } else {
                gMonth = 0;
            }
        } else {
            gMonth = 0;
        }

        // The result is memoised until the next setDate.
        flags |= gMonth;
        cachedFlags = flags;
        cached = true;
        return flags;
    }

    // Decodes the packed event flags into display labels.
    public final int collectEvents(ArrayList<String> labels, boolean assumeGregorian, int mode, boolean dualMode) {
        // Decodes getEventFlags into labels and returns the same flags.
        labels.clear();
        boolean isShort = mode == 0;
        int flags = getEventFlags();

        if (flags != 0) {
            // Each field's value minus one is passed to the formatter, e.g. a prefix field of 5
            // asks for prefix name 4.
            if ((flags & 15) != 0) labels.add(formatter.getPrefixName((flags & 0xF) - 1, mode));
            if ((flags >> 4 & 0xFF) != 0) labels.add(formatter.getSuffixName((flags >> 4 & 0xFF) - 1, mode));
            if ((flags >> 12 & 0xF) != 0) labels.add(formatter.getUnitName((flags >> 12 & 0xF) - 1, mode));
            if ((flags >> 20 & 0xF) != 0) labels.add(formatter.getTensName((flags >> 20 & 0xF) - 1, mode));
            // The ordinal label is dropped whenever bit 0x4000 is set, as on day 21 of month 0.
            if ((flags >> 16 & 0xF) != 0 && (flags & 0x4000) != 0x4000) labels.add(formatter.getOrdinalName((flags >> 16 & 0xF) - 1, mode));
            if ((flags >> 24 & 0xF) != 0) labels.add(formatter.getCycleName((flags >> 24 & 0xF) - 1, mode));
            if ((flags >> 28 & 0xF) != 0) labels.add(formatter.getPeriodName((flags >> 28 & 0xF) - 1, mode));
        }

        if (weekday == 6 || dualMode) {
            // The reading is added only when both the prefix field and the ordinal field (mask
            // 0xf000f) are zero. Dual mode joins a pair into one string after a fixed prefix;
            // otherwise the pair becomes two labels, the first ending in a hyphen.
            if ((0xf000f & flags) == 0) {
                fillHolidayInfo(holiday);
                if (dualMode) {
                    StringBuilder sb = new StringBuilder();
                    if (holiday.level > 0) sb.append("פרשת ").append(holiday.firstLabel);
                    if (holiday.level >= 2) sb.append("-").append(holiday.secondLabel);
                    if (sb.length() > 1) labels.add(sb.toString());
                } else {
                    if (holiday.level > 0) labels.add(holiday.firstLabel + (holiday.level >= 2 ? "-" : ""));
                    if (holiday.level >= 2) labels.add(holiday.secondLabel);
                }
            }
        }

        // getRoshChodeshTitle is called only when this status is nonzero, and those are exactly
        // the cases where it returns a name.
        int roshStatus = getRoshChodeshStatus();
        if (roshStatus != 0) {
            String base = formatter.getShortDayLabel(isShort || mode != 0);
            if (mode != 0) base += " " + getRoshChodeshTitle();
            // In mode 2, status -1 takes month label 1 and status 2 takes month label 2, prepended
            // to the base text.
            if (mode == 2 && (roshStatus == -1 || roshStatus == 2))
                base = formatter.getMonthLabel(roshStatus == -1 ? 1 : 2) + base;
            labels.add(base);
        } else if (isShabbatMevarchim()) {
            labels.add(formatter.getWeekLabel(isShort));
        }

        if (assumeGregorian) {
            // Only days 1 to 49 past yearLength get a count label, e.g. dayOfYear 230 with
            // yearLength 222 gives 8; value 33 is skipped when FeatureFlags.isFlagTwo() is true.
            int diff = dayOfYear - yearLength;
            byte month = diff > 0 && diff <= 49 ? (byte) diff : 0;
            if (month != 0) {
                if (month != 33 || !FeatureFlags.isFlagTwo()) {
                    CharSequence label = formatter.getYearLabel(month, isShort);
                    if (label.length() > 0) labels.add(label.toString());
                }
            }
        }

        if (isSpecialDay()) {
            labels.add(formatter.getCountLabel(mode));
        } else {
            // Subtracting -87573 adds it, so this is true once every 10227 days of absoluteDay at
            // a fixed offset.
            boolean isSabbaticalRelated = ((date.hebrew.absoluteDay - -87573 - 5928) % 10227 == 0);
            if (isSabbaticalRelated) {
                labels.add(formatter.getEraLabel(isShort));
            } else {
                if (isHolidayFlag()) labels.add(formatter.getOrderLabel(mode));
            }
        }

        return flags;
    }

    public final int getRoshChodeshStatus() {
        int month = date.hebrew.monthIndex;
        int day = date.hebrew.dayOfMonth + 1;
        // Returns -1 on day 30. On day 1 it looks at the previous month's length: index 12 looks
        // back at 4, other indexes at index - 1, giving 2 after a 30-day month and 1 otherwise.
        // Day 1 of index 0 gives 0.
        if (day == 30) return -1;
        if (day == 1 && month != 0) {
            if (month == 12) month = 4;
            else month--;
            return date.hebrew.month.getDaysInMonth(month) == 30 ? 2 : 1;
        }
        return 0;
    }

    private String getRoshChodeshTitle() {
        int month = date.hebrew.monthIndex;
        int day = date.hebrew.dayOfMonth + 1;
        // Day 30 names the following month and day 1 the current one; isFlagTwo selects the
        // two-argument name lookup.
        if (day == 30) month++;
        else if (day != 1 || month == 0) return null;
        return FeatureFlags.isFlagTwo() ? date.hebrew.month.getMonthName(month, false) : date.hebrew.month.getMonthName(month);
    }

    public final boolean isShabbatMevarchim() {
        if (weekday != 6) return false;
        int month = date.hebrew.monthIndex;
        int day = date.hebrew.dayOfMonth + 1;
        // Leap-year months after index 6 are shifted down, so index 11 is excluded on the same
        // numbering in every year.
        if (leapYear && month > 6) month--;
        return month != 11 && day >= 23 && day < 30;
    }

    public final boolean isSpecialDay() {
        if (inDiaspora) {
            byte month = date.hebrew.monthIndex;
            int day = date.hebrew.dayOfMonth + 1;
            return month == 1 && day == 7;
        }
        // Position within a 1461-day cycle; e.g. cycle 730 gives 730 % 365 = 0, true unless
        // weekday is 6, and on weekday 0 cycle 731 also matches. 1460 is excluded because 1460 %
        // 365 is 0.
        int cycle = (date.hebrew.absoluteDay - -87573 - 731 - 325) % 1461;
        if (cycle == 1460) return false;
        return (weekday != 6 && cycle % 365 == 0) || (weekday == 0 && cycle % 365 == 1);
    }

    public final byte appendDayLabel(StringBuilder sb) {
        if (sb != null) sb.setLength(0);
        int flags = getEventFlags();
        byte type = 0;
        int lowNibble = flags & 0xF;
        int midByte = flags & 0xF000;

        // A unit field other than 0, 5 or 9 gives type 1 on weekdays and 2 on weekday 6. Without
        // one, prefix 1 gives type 2, and when inDiaspora is false so do the even prefixes 4 to
        // 12.
        if ((midByte != 0 && midByte != 0x5000 && midByte != 0x9000)) {
            type = (weekday != 6) ? (byte) 1 : (byte) 2;
        } else if (lowNibble == 1 || (lowNibble != 0 && !inDiaspora &&
                (lowNibble == 4 || lowNibble == 6 || lowNibble == 8 ||
                        lowNibble == 10 || lowNibble == 12))) {
            type = 2;
        }

        // Weekday 5 always forces type 1, overriding both branches above.
        if (weekday == 5) type = 1;

        // sb may be null; the type is still returned, and a string is appended only for a nonzero
        // type.
        if (sb != null && type > 0) {
            int res = formatter.alts ? R.string.saturdayNight : R.string.saturdayNight2;
            sb.append(formatter.ctx.getResources().getString(res));
        }
        return type;
    }

    public final boolean isHolidayFlag() {
        int flags = getEventFlags() & 0xf000;
        if (flags == 0) return false;
        // Checks only the unit field: value 1 on weekday 3, 7 or 8 on weekday 4, or, when
        // inDiaspora is false, 3, 4 or 6 on weekday 3.
        return (flags == 0x1000 && weekday == 3) ||
                (weekday == 4 && (flags == 0x7000 || flags == 0x8000)) ||
                (weekday == 3 && !inDiaspora && (flags == 0x3000 || flags == 0x4000 || flags == 0x6000));
    }

    public static String getWeekdayName(int index) {
        String prefix = "";
        switch (index) {
            case 0: prefix += "יום א"; break;
            case 1: prefix += "יום ב"; break;
            case 2: prefix += "יום ג"; break;
            case 3: prefix += "יום ד"; break;
            case 4: prefix += "יום ה"; break;
            case 5: prefix += "יום ו"; break;
            case 6: prefix += "שבת"; break;
            default: prefix = "error"; break;
        }
        // Indexes 0 to 5 end with an apostrophe; index 6 is returned without one.
        if (index < 6) prefix += "'";
        return prefix;
    }

    /**
     * Output holder for fillHolidayInfo; day is the array index and level is 0, 1 or 2 as
     * described there.
     */
    public static final class HolidayInfo {
        public String firstLabel;
        public String secondLabel;
        public byte level;
        public byte day;
    }
}
