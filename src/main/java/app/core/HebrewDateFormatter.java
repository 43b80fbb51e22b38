package app.core;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the display strings for a date: the day label, the Shabbat name, events, Rosh Chodesh,
 * molad, omer, Pirkei Avot and special day texts.
 */
public final class HebrewDateFormatter {
    /*
    extraParts holds the five values HalakimTime.toGregorianCalendar gives for the molad
     */
    public ArrayList extraParts;

    /*
    timeParts is 5 items.
    [0]: Weekday of the molad
    [1]: hour of the molad
    [2]: parts of the molad divided by 18
    [3]: parts of the molad modulo 18
    [4]: Hebrew month name
     */
    public ArrayList timeParts;
    /*
    Formatted date string, suitable for display in a view
     */
    public String header;
    /*
    dateText is the text indicating Rosh Chodesh or the Shabbat before it
     */
    public String dateText;
    /*
    holidayText is the name of the Shabbat, if it is Shabbat
     */
    public String holidayText;
    /*
    omerText is the text indicating the omer day, which is expected to be displayed in the omer
    view
     */
    public String omerText;
    /*
    parashaText is the chapter of Pirkei Avot for this Shabbat, if any
     */
    public String parashaText;
    /*
    eventText is a string indicating the event that occurs on this day, if it is an event
     */
    public String eventText;
    /*
    specialText is the text marking a special day
     */
    public String specialText;

    /**
     * Create a formatter for the given date information.
     *
     * @param context A context for loading string resources.
     * @param dualDate The date to be formatted.
     */
    public HebrewDateFormatter(Context context, DualCalendarDate dualDate) {
        // Uses size 2 for all name lookups.
        this(context, dualDate, 2);
    }

    /**
     * Create a formatter for the given date information.
     *
     * @param context A context for loading string resources.
     * @param dualDate The date to be formatted.
     * @param size The size passed on to the name lookups.
     */
    public HebrewDateFormatter(Context context, DualCalendarDate dualDate, int size) {
        final StringBuilder headerBuilder = new StringBuilder();
        final StringBuilder holidayBuilder = new StringBuilder();
        final StringBuilder eventBuilder = new StringBuilder();
        final StringBuilder dateBuilder = new StringBuilder(); // The marker for special or rosh chodesh day
        final StringBuilder omerBuilder = new StringBuilder();
        final StringBuilder parashaBuilder = new StringBuilder();
        final StringBuilder specialTextBuilder = new StringBuilder();
        final HebrewDateInfo.HolidayInfo holidayInfo = new HebrewDateInfo.HolidayInfo();

        final HebrewDate date = dualDate.hebrew;
        // Feature flags are read once here, so the whole formatter sees one consistent setting
        // even if the flags change while it runs.
        final boolean elulAsSecond = app.core.FeatureFlags.isFlagSix();
        final boolean newYearsDay = app.core.FeatureFlags.isFlagSeven();
        final HebrewDateInfo info = new HebrewDateInfo(context, dualDate, elulAsSecond, newYearsDay);
        final CalendarStrings formatter = info.formatter;
        final int eventFlags = info.getEventFlags();
        final boolean isHebrew = app.core.FeatureFlags.isFlagOne();

        // Name of special event, if any
        final int eventFlag = info.getEventFlags();
        eventBuilder.setLength(0);
        if (eventFlag != 0) {
            // Each nibble or byte field of the flags stores a name index plus one, so zero means
            // no name. Only the first nonzero field in this order is shown; bits 20-23 are tested
            // before bits 16-19.
            if ((eventFlag & 0xf) != 0) {
                eventBuilder.append(info.formatter.getPrefixName((eventFlag & 0xf) - 1, size));
            } else if (((eventFlag >> 4) & 0xff) != 0) {
                eventBuilder.append(info.formatter.getSuffixName(((eventFlag >> 4) & 0xff) - 1, size));
            } else if (((eventFlag >> 12) & 0xf) != 0) {
                // When both bits 12-15 and bits 24-27 hold 6, this fixed text replaces the unit
                // name.
                if ((eventFlag & 0xf000) == 0x6000 && (eventFlag & 0xf000000) == 0x6000000) {
                    eventBuilder.append("ער\"פ שבה\"ג");
                } else {
                    eventBuilder.append(info.formatter.getUnitName(((eventFlag >> 12) & 0xf) - 1, size));
                }
            } else if (((eventFlag >> 20) & 0xf) != 0) {
                eventBuilder.append(info.formatter.getTensName(((eventFlag >> 20) & 0xf) - 1, size));
            } else if (((eventFlag >> 16) & 0xf) != 0) {
                eventBuilder.append(info.formatter.getOrdinalName(((eventFlag >> 16) & 0xf) - 1, size));
            } else if (((eventFlag >> 24) & 0xf) != 0) {
                eventBuilder.append(info.formatter.getCycleName(((eventFlag >> 24) & 0xf) - 1, size));
            } else if (((eventFlag >> 28) & 0xf) != 0) {
                eventBuilder.append(info.formatter.getPeriodName(((eventFlag >> 28) & 0xf) - 1, size));
            }
        }

        // Set the date string
        info.appendDayLabel(headerBuilder);

        // Name of Shabbat
        holidayBuilder.setLength(0);
        int week = info.weekday;
        if (week == 6) {
            // The mask covers bits 0-3 and 16-19. If either is set, holidayInfo keeps its initial
            // values, and the level checks below decide what is shown.
            if ((eventFlags & 0xf000f) == 0) {
                info.fillHolidayInfo(holidayInfo);
            }

            final Resources r = context.getResources();
            final String language = r.getString(FeatureFlags.isFlagSix() ? R.string.shabbatIsrael : R.string.shabbat);
            // Any level other than 1 or 2 leaves holidayText empty.
            if (holidayInfo.level == 2) {
                holidayBuilder.append(language).append(" ").append(holidayInfo.firstLabel).append(" - ").append(holidayInfo.secondLabel);
            } else if (holidayInfo.level == 1) {
                holidayBuilder.append(language).append(" ").append(holidayInfo.firstLabel);
            }
        }

        // Show Rosh Chodesh or the Shabbat before it
        dateBuilder.setLength(0);
        final int isRoshChodesh = info.getRoshChodeshStatus();
        final boolean isShabbatMevarchim = info.isShabbatMevarchim();
        if (isRoshChodesh != 0) {
            // Status 2 and -1 add a month label first; other nonzero values show only the day
            // label. Status -1 names the following month.
            if (isRoshChodesh == 2) {
                dateBuilder.append(formatter.getMonthLabel(2));
            } else if (isRoshChodesh == -1) {
                dateBuilder.append(formatter.getMonthLabel(1));
            }
            dateBuilder.append(formatter.getShortDayLabel(false));
            dateBuilder.append(" ");

            int monthIndex = dualDate.hebrew.monthIndex;
            if (isRoshChodesh == -1) {
                monthIndex++;
            }
            dateBuilder.append(date.month.getMonthName(monthIndex));
        } else if (isShabbatMevarchim) {
            dateBuilder.append(formatter.getWeekLabel(false));
            dateBuilder.append(" ");
            dateBuilder.append(date.month.getMonthName(dualDate.hebrew.monthIndex + 1));
        }

        // Molad data
        if (isRoshChodesh != 0 || eventFlags == 1 || isShabbatMevarchim) {
            final int year = dualDate.hebrew.month.year;
            int ekevMonth = dualDate.hebrew.monthIndex;
            if (isShabbatMevarchim || isRoshChodesh == -1) {
                ekevMonth++;
            }
            final String monthText = date.month.getMonthName(ekevMonth);

            final HalakimTime ht = new HalakimTime(year, ekevMonth);
            final boolean reverseStrings = FeatureFlags.isFlagThree();
            final String[] moladArray = new String[4];
            // Double modulo keeps the weekday in 0..6 when days is negative, e.g. -1 gives 6.
            int weekday = ((ht.days % 7) + 7) % 7;
            final StringBuilder day = new StringBuilder();
            if (isHebrew) {
                // Below hour 6 the molad falls in the night, so the text names that night rather
                // than the plain weekday.
                if (ht.hours < 6) {
                    if (weekday == 6) {
                        day.append("ליל שבת");
                    } else {
                        day.append("אור ל");
                        day.append(HebrewDateInfo.getWeekdayName(weekday));
                    }
                } else {
                    day.append(HebrewDateInfo.getWeekdayName(weekday));
                }

                // The day name must be reversed here because the reversal step at the end only
                // touches the builders, not timeParts.
                if (reverseStrings) {
                    day.reverse();
                }
                moladArray[0] = day.toString();
            } else {
                moladArray[0] = DateFormatter.getWeekdayName(weekday);
            }
            // Shifts the hour by 18, e.g. hours 2 is shown as 20 and hours 6 as 0.
            moladArray[1] = Integer.toString((ht.hours + 18) % 24);
            // Splits parts into groups of 18 and a remainder, e.g. 793 parts gives 44 and 1.
            moladArray[2] = Integer.toString(ht.parts / 18);
            moladArray[3] = Integer.toString(ht.parts % 18);

            List moladList = Arrays.asList(moladArray);
            // Arrays.asList is fixed-size, so it is copied into an ArrayList before the month name
            // is added as item [4].
            timeParts = new ArrayList(moladList);
            timeParts.add(monthText);

            // Item i holds toGregorianCalendar(i + 1), so the arguments run from 1 to 5 in order.
            extraParts = new ArrayList(5);
            extraParts.add(ht.toGregorianCalendar(1));
            extraParts.add(ht.toGregorianCalendar(2));
            extraParts.add(ht.toGregorianCalendar(3));
            extraParts.add(ht.toGregorianCalendar(4));
            extraParts.add(ht.toGregorianCalendar(5));
        }

        // Omer day
        omerBuilder.setLength(0);
        // The omer day is dayOfYear minus yearLength, kept only in 1..49, so the byte cast cannot
        // overflow. Day 33 is left blank in Hebrew only.
        final int daysInOmer = info.dayOfYear - info.yearLength;
        byte omerDay = (daysInOmer > 0 && daysInOmer <= 49) ? (byte) daysInOmer : 0;
        if (omerDay != 0 && (omerDay != 33 || !isHebrew)) {
            omerBuilder.append(formatter.getYearLabel(omerDay, false));
        }

        // Pirkei Avot chapter
        parashaBuilder.setLength(0);
        byte parashaNum = 0;
        parasha:
        if (info.weekday == 6) {
            // weekday = 6 means Shabbat

            // The first Shabbat that is counted
            int parsha0 = info.yearLength + 7  - info.nextYearWeekday;
            if (!info.inDiaspora && info.nextYearWeekday == 6) {
                parsha0 += 7;
            }
            if (info.dayOfYear >= parsha0) {
                // shavuot counts whole weeks from parsha0 to yearLength + 162. weekNum counts
                // weeks since parsha0.
                int shavuot = (info.yearLength + 162 - parsha0) / 7;
                int weekNum = (info.dayOfYear - parsha0) / 7;
                if (!info.inDiaspora && info.nextYearWeekday == 4) {
                    shavuot--;
                    int pentecost = info.pentecostOffset + 1;
                    // This Shabbat gets no chapter. Later Shabbatot move back one week so the
                    // sequence has no gap.
                    if (info.dayOfYear == pentecost) {
                        parashaNum = 0;
                        break parasha;
                    }
                    if (info.dayOfYear > pentecost) {
                        weekNum--;
                    }
                }
                if (info.nextYearWeekday == 6 || info.nextYearWeekday == 0) {
                    int chaguiga = info.yearLength + 111;
                    int succot = info.yearLength + 112;

                    shavuot--;
                    // Days yearLength + 111 and + 112 get no chapter. Shabbatot after + 112 move
                    // back one week.
                    if (info.dayOfYear == chaguiga || info.dayOfYear == succot) {
                        parashaNum = 0;
                        break parasha;
                    }
                    if (info.dayOfYear > succot) {
                        weekNum--;
                    }
                }

                // Chapters for each week of the cycle; 7, 8 and 9 stand for the paired chapters
                byte[] simpleParasha = new byte[]{1, 2, 3, 4, 5, 6};
                byte[] biweeklyParasha = new byte[]{1, 2, 3, 4, 9};
                byte[] doubleBiweeklyParasha = new byte[]{1, 2, 8, 9};
                byte[] desertParasha = new byte[]{7, 8, 9};

                // Now get parasha info
                final int parshaCycleWeek = weekNum / 6;
                byte[] parshaList;
                // Only the fourth six-week cycle (weekNum 18 to 23) can use a shorter list, chosen
                // by shavuot % 6.
                if (parshaCycleWeek == 3) {
                    int shavuotOffset = shavuot % 6;
                    if (shavuotOffset == 5) {
                        parshaList = biweeklyParasha;
                    } else if (shavuotOffset == 4) {
                        parshaList = doubleBiweeklyParasha;
                    } else if (shavuotOffset == 3) {
                        parshaList = desertParasha;
                    } else {
                        parshaList = simpleParasha;
                    }
                } else {
                    parshaList = simpleParasha;
                }
                parashaNum = parshaList[weekNum % 6];
            }
        }

        // parashaNum 0 means no chapter, including when the labelled break is taken. Values 1 to 9
        // index strNames at parashaNum - 1.
        if (parashaNum != 0) {
            if (isHebrew) {
                final String[] strNames = new String[]{"א", "ב", "ג", "ד", "ה", "ו",
                        "א-ב", "ג-ד", "ה-ו"};
                parashaBuilder.append("פרקי אבות ").append(strNames[parashaNum - 1]);
            } else {
                final String[] strNames = new String[]{"1", "2", "3", "4", "5", "6",
                        "1-2", "3-4", "5-6"};
                final Resources r = context.getResources();
                parashaBuilder.append(r.getString(R.string.otherParashot, strNames[parashaNum - 1]));
            }
        }

        // Special day text
        specialTextBuilder.setLength(0);
        // The first matching branch wins. The day-number test runs only when isSpecialDay is
        // false, and isHolidayFlag only when neither earlier test matched.
        if (info.isSpecialDay()) {
            specialTextBuilder.append(formatter.getCountLabel(2));
        } else if ((info.date.hebrew.absoluteDay + 81645) % 10227 == 0) {
            specialTextBuilder.append(formatter.getEraLabel(false));
        } else if (info.isHolidayFlag()) {
            specialTextBuilder.append(formatter.getOrderLabel(2));
        }

        // Reverse output if necessary.
        if (isHebrew && FeatureFlags.isFlagThree()) {
            headerBuilder.reverse();
            holidayBuilder.reverse();
            eventBuilder.reverse();
            dateBuilder.reverse();
            omerBuilder.reverse();
            parashaBuilder.reverse();
            specialTextBuilder.reverse();
        }

        this.header = headerBuilder.toString();
        this.holidayText = holidayBuilder.toString();
        this.eventText = eventBuilder.toString();
        this.dateText = dateBuilder.toString();
        this.omerText = omerBuilder.toString();
        this.parashaText = parashaBuilder.toString();
        this.specialText = specialTextBuilder.toString();
    }
}
