package app.core;

import static org.junit.Assert.assertEquals;

import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.HebrewCalendar;
import com.ibm.icu.util.TimeZone;
import java.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * The date engine (DualCalendarDate, HebrewDate, JewishCalendar, HalakimTime) against ICU4J's
 * Hebrew calendar and the molad arithmetic. The app keeps years, months and days zero-based.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class HebrewCalendarTest {

    private static HebrewCalendar icu(LocalDate date) {
        HebrewCalendar h = new HebrewCalendar(TimeZone.GMT_ZONE);
        h.setTimeInMillis(date.toEpochDay() * 86400000L + 43200000L);
        return h;
    }

    private static boolean icuLeap(HebrewCalendar h) {
        return h.getActualMaximum(Calendar.DAY_OF_YEAR) > 380;
    }

    /** The app numbers Adar I/II as 5 and 6 only in leap years; ICU always skips a month 5. */
    private static int appMonth(HebrewCalendar h) {
        int m = h.get(Calendar.MONTH);
        return icuLeap(h) || m < HebrewCalendar.ADAR_1 ? m : m - 1;
    }

    @Test
    public void civilAndHebrewDatesAgreeWithIcuBothWays() {
        for (LocalDate day = LocalDate.of(1900, 1, 1); day.getYear() < 2100; day = day.plusDays(97)) {
            HebrewCalendar h = icu(day);
            DualCalendarDate date = new DualCalendarDate();
            date.setGregorianDate(day.getYear() - 1, day.getMonthValue() - 1, day.getDayOfMonth() - 1);
            String at = day.toString();
            assertEquals(at, h.get(Calendar.EXTENDED_YEAR), date.hebrew.month.year + 1);
            assertEquals(at, appMonth(h), date.hebrew.monthIndex);
            assertEquals(at, h.get(Calendar.DAY_OF_MONTH), date.hebrew.dayOfMonth + 1);
            assertEquals(at, h.get(Calendar.DAY_OF_WEEK) - 1, date.hebrew.dayOfWeek);

            DualCalendarDate back = new DualCalendarDate();
            back.setHebrewDate(h.get(Calendar.EXTENDED_YEAR) - 1, appMonth(h), h.get(Calendar.DAY_OF_MONTH) - 1);
            assertEquals(at, date.hebrew.absoluteDay, back.hebrew.absoluteDay);
            assertEquals(at, day.getMonthValue() - 1, back.gregorian.month);
            assertEquals(at, day.getDayOfMonth() - 1, back.gregorian.day);
        }
    }

    @Test
    public void leapYearsAndMonthLengthsAgreeWithIcu() {
        for (int year = 5600; year <= 5900; year++) {
            HebrewCalendar h = new HebrewCalendar(TimeZone.GMT_ZONE);
            h.clear();
            h.set(year, HebrewCalendar.TISHRI, 1);
            boolean leap = icuLeap(h);
            JewishCalendar cal = JewishCalendar.getInstance(year - 1);
            assertEquals("leap " + year, leap, cal.isLeap);
            assertEquals("leap " + year, leap, JewishCalendar.isLeapYear(year - 1));
            int appIndex = 0;
            for (int m = HebrewCalendar.TISHRI; m <= HebrewCalendar.ELUL; m++) {
                if (!leap && m == HebrewCalendar.ADAR_1) {
                    continue;
                }
                h.clear();
                h.set(year, m, 1);
                // In a leap year Adar I (index 5) has 30 days and Adar II (index 6) 29.
                assertEquals(year + "/" + m, h.getActualMaximum(Calendar.DAY_OF_MONTH), cal.getDaysInMonth(appIndex++));
            }
        }
    }

    @Test
    public void moladFollowsFromBaharad() {
        // Molad Tishrei 5784: Friday 15 September 2023, 5:49 and 0 parts, i.e. 11 hours after
        // the 18:00 start of the Hebrew day.
        HalakimTime tishrei = new HalakimTime(5783, 0);
        assertEquals(2092591 + LocalDate.of(2023, 9, 15).toEpochDay(), tishrei.days);
        assertEquals(11, tishrei.hours);
        assertEquals(49 * 18, tishrei.parts);
        // Adar II 5784 (month 6 of a leap year) lies six mean months of 29 d 12 h 793 p later.
        HalakimTime adar2 = new HalakimTime(5783, 6);
        long parts = ((tishrei.days * 24L + tishrei.hours) * 1080 + tishrei.parts) + 6 * ((29 * 24 + 12) * 1080L + 793);
        assertEquals(parts / 25920, adar2.days);
        assertEquals(parts % 25920 / 1080, adar2.hours);
        assertEquals(parts % 1080, adar2.parts);
    }
}
