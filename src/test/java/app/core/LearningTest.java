package app.core;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** Daily learning cycles and Hebrew numerals on known dates and values. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class LearningTest {

    private static DualCalendarDate date(int y, int m, int d) {
        return new DualCalendarDate(2092591 + (int) LocalDate.of(y, m, d).toEpochDay());
    }

    private static void assertDaf(int segment, int daf, String text, DualCalendarDate date) {
        HebrewMonthCycleDecoder.MonthCycleResult r = HebrewMonthCycleDecoder.decode(date);
        assertEquals(segment, r.segmentIndex);
        assertEquals(daf, r.day);
        if (text != null) {
            assertEquals(text, r.text);
        }
    }

    @Test
    public void dafYomiOnKnownDates() {
        assertDaf(0, 2, "ברכות ב'", date(2020, 1, 5));  // the 14th cycle began on 5 January 2020
        assertDaf(39, 73, null, date(2020, 1, 4));      // and the 13th ended with Niddah 73
        assertDaf(1, 2, "שבת ב'", date(2020, 3, 8));   // Berachot's 63 pages later, Shabbat began
        assertDaf(0, 2, null, date(2012, 8, 3));        // the 13th cycle began on 3 August 2012
        // Before 24 June 1975 the cycle had the short Shekalim, and the 7th cycle ended on 23 June.
        assertDaf(39, 73, null, date(1975, 6, 23));
        assertDaf(0, 2, null, date(1975, 6, 24));
    }

    @Test
    public void rambamCyclesBeganOn27Nisan5744() {
        DualCalendarDate start = date(1984, 4, 29);
        assertEquals(27 - 1, start.hebrew.dayOfMonth);
        // Day one: chapters 1-3 of the first section, the introduction.
        assertEquals("הקדמה חלק א' - ג'", MishnehTorahIndex.formatLearning(start, true));
        assertEquals("", MishnehTorahIndex.formatLearning(date(1984, 4, 28), true));
    }

    @Test
    public void hebrewNumerals() {
        assertEquals("ה'", FontUtil.toHebrewString(5, false, true));
        assertEquals("ט\"ו", FontUtil.toHebrewString(15, false, true));
        assertEquals("ט\"ז", FontUtil.toHebrewString(16, false, true));
        assertEquals("קמ\"ד", FontUtil.toHebrewString(144, false, true));
        assertEquals("תש\"ף", FontUtil.toHebrewString(5780 % 1000, false, true, true));
        assertEquals("תשפ\"ד", FontUtil.toHebrewString(784, false, true, true));
    }
}
