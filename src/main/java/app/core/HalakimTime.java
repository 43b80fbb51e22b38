/*
 * Holds a span of days, hours and parts, normalized to hours 0..23 and parts 0..1079. The (year,
 * month) constructor counts the lunar months from a fixed epoch to the requested month and
 * multiplies the month length by that count. toGregorianCalendar turns the result into a GMT
 * instant, adding an offset chosen by its argument.
 */
package app.core;

import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class HalakimTime {
    int days;
    int hours;
    int parts;

    public HalakimTime() {
        this.days = 0;
        this.hours = 0;
        this.parts = 0;
    }

    public HalakimTime(int targetYear, int monthOffset) {
        HalakimTime epoch = new HalakimTime(1, 5, 204);  // starting molad
        HalakimTime lunarMonth = new HalakimTime(29, 12, 793);  // mean lunar month
        if (targetYear < 0) {
            // move negative years forward by whole 19-year cycles and move the epoch back by as much
            int cycles = (targetYear / -19) + 1;
            int yearShift = -19 * cycles;
            int cycleMonths = cycles * 235;
            HalakimTime cycleLength = new HalakimTime(lunarMonth.days * cycleMonths, lunarMonth.hours * cycleMonths, lunarMonth.parts * cycleMonths);
            epoch = new HalakimTime(epoch.days - cycleLength.days, epoch.hours - cycleLength.hours, epoch.parts - cycleLength.parts);
            targetYear -= yearShift;
        }
        // leap months before each year of the 19-year cycle
        byte[] leapMonthsBefore = {0, 0, 0, 1, 1, 1, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 6, 6};
        // E.g. year 3 gives 3 * 12 + 1 = 37 months plus monthOffset, where the 1 counts the leap
        // month of year 2.
        int yearInCycle = targetYear % 19;
        int months = ((targetYear / 19) * 235) + (yearInCycle * 12) + leapMonthsBefore[yearInCycle] + monthOffset;
        HalakimTime elapsed = new HalakimTime(lunarMonth.days * months, lunarMonth.hours * months, lunarMonth.parts * months);
        HalakimTime molad = new HalakimTime(elapsed.days + epoch.days, elapsed.hours + epoch.hours, elapsed.parts + epoch.parts);
        // Products and sums are formed before carrying, so raw parts can far exceed 1080 until
        // normalize carries them into hours and days.
        normalize(molad.days, molad.hours, molad.parts);
    }

    private HalakimTime(int days, int hours, int parts) {
        normalize(days, hours, parts);
    }

    // 1080 parts to the hour, 24 hours to the day
    private void normalize(int days, int hours, int parts) {
        // Java's / and % truncate toward zero, so a negative remainder borrows one unit. E.g. -100
        // parts carries 0 hours, then borrows an hour and leaves 980 parts.
        int carriedHours = hours + (parts / 1080);
        int remainingParts = parts % 1080;
        if (remainingParts < 0) {
            carriedHours--;
            remainingParts += 1080;
        }
        int carriedDays = days + (carriedHours / 24);
        int remainingHours = carriedHours % 24;
        if (remainingHours < 0) {
            carriedDays--;
            remainingHours += 24;
        }
        this.days = carriedDays;
        this.hours = remainingHours;
        this.parts = remainingParts;
    }

    public final GregorianCalendar toGregorianCalendar(int zman) {
        GregorianCalendar gregorianCalendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        // Parts are multiplied by 3600000 before the division by 1080 so that only one rounding
        // step occurs; 540 parts gives 1800000 ms.
        long dayToMillis = DualCalendarDate.dayToMillis(this.days) + (this.hours * 3600000L) + ((this.parts * 3600000L) / 1080L) - 21600000L - 1361000L - 7200000L;
        // Each zman value adds its own fixed millisecond offset to the same base instant. Any
        // value outside 1..5 throws IllegalArgumentException.
        switch (zman) {
            case 1:
                gregorianCalendar.setTimeInMillis(dayToMillis);
                return gregorianCalendar;
            case 2:
                gregorianCalendar.setTimeInMillis(dayToMillis + 259200000);
                return gregorianCalendar;
            case 3:
                gregorianCalendar.setTimeInMillis(dayToMillis + 604800000);
                return gregorianCalendar;
            case 4:
                gregorianCalendar.setTimeInMillis(dayToMillis + 1275721667);
                return gregorianCalendar;
            case 5:
                gregorianCalendar.setTimeInMillis(dayToMillis + 1296000000);
                return gregorianCalendar;
            default:
                throw new IllegalArgumentException("Unknown Zman passed to getZmanKidushLevana");
        }
    }
}
