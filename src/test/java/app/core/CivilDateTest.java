package app.core;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import org.junit.Test;

/** Civil-date arithmetic that the month and info views rest on, checked against java.time. */
public class CivilDateTest {

    @Test
    public void dayNumbersCountDaysAndWeekdays() {
        CivilDate date = new CivilDate();
        // CivilDate keeps years one lower than shown and zero-based months and days.
        int start = date.setDate(1999, 1, 28); // 29 February 2000, a Tuesday
        assertEquals(2, date.dayOfWeek);
        int end = date.setDate(2025, 11, 15); // 16 December 2026
        assertEquals(ChronoUnit.DAYS.between(LocalDate.of(2000, 2, 29), LocalDate.of(2026, 12, 16)), end - start);
        assertEquals(3, date.dayOfWeek); // a Wednesday

        date.addDays(20);
        assertEquals(2026, date.year);
        assertEquals(0, date.month);
        assertEquals(4, date.day);
        assertEquals("January / 5 / 2027", date.toString());
    }

    @Test
    public void gregorianReformSkipsTenDays() {
        CivilDate date = new CivilDate();
        // 4 October 1582 (Julian) was followed by 15 October 1582 (Gregorian).
        int lastJulian = date.setDate(1581, 9, 3);
        int firstGregorian = date.setDate(1581, 9, 14);
        assertEquals(1, firstGregorian - lastJulian);
        date.setDate(1499, 1, 28); // 29 February 1500 exists in the Julian calendar
        assertEquals(1, date.month);
        assertEquals(28, date.day);
    }
}
