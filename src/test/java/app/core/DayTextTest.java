package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** Day texts (HebrewDateInfo, HebrewDateFormatter) on dates whose holidays are known. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DayTextTest {
    private Context context;

    @Before
    public void englishLabels() {
        context = TestDevice.start();
        FeatureFlags.setFlagOne(false);
        FeatureFlags.setFlagSix(false);
    }

    private static DualCalendarDate date(int y, int m, int d) {
        return new DualCalendarDate(2092591 + (int) LocalDate.of(y, m, d).toEpochDay());
    }

    /** Full English labels; israel selects the Israeli holiday days and readings. */
    private List<String> labels(int y, int m, int d, boolean israel) {
        ArrayList<String> labels = new ArrayList<>();
        new HebrewDateInfo(context, date(y, m, d), israel, false, false).collectEvents(labels, false, 2, false);
        return labels;
    }

    @Test
    public void israelAndDiasporaKeepTheirOwnHolidaysAndReadings() {
        // 22 Tishrei 5784 (Shabbat): Simchat Torah in Israel, Shemini Atzeret abroad, Yizkor in both.
        assertEquals(List.of("Simchat Torah", "Yizkor"), labels(2023, 10, 7, true));
        assertEquals(List.of("Shemini Atzeret", "Yizkor"), labels(2023, 10, 7, false));
        // 23 Tishrei is Simchat Torah only abroad.
        assertEquals(List.of("Simchat Torah"), labels(2023, 10, 8, false));
        assertTrue(labels(2023, 10, 8, true).isEmpty());
        // 22 Nisan 5782 fell on Shabbat: Pesach VIII abroad, while Israel read Acharei Mot; a week
        // later Israel read Kedoshim and the diaspora Acharei Mot.
        assertEquals(List.of("Acharon shel Pesach", "Yizkor"), labels(2022, 4, 23, false));
        assertEquals(List.of("Acharei Mot"), labels(2022, 4, 23, true));
        assertTrue(labels(2022, 4, 30, true).contains("Kedoshim"));
        assertTrue(labels(2022, 4, 30, false).contains("Acharei Mot"));
    }

    @Test
    public void purimIsInAdarTwoOfALeapYear() {
        assertEquals(List.of("Purim"), labels(2023, 3, 7, false));       // 14 Adar 5783
        assertEquals(List.of("Purim Katan"), labels(2024, 2, 23, false)); // 14 Adar I 5784
        assertEquals(List.of("Purim"), labels(2024, 3, 24, false));      // 14 Adar II 5784
        assertFalse(labels(2024, 3, 23, false).contains("Purim"));
    }

    @Test
    public void formatterNamesRoshChodeshAndItsMolad() {
        // 30 Tishrei 5784 is the first of two days of Rosh Chodesh Cheshvan.
        HebrewDateFormatter text = new HebrewDateFormatter(context, date(2023, 10, 15));
        assertTrue(text.dateText, text.dateText.startsWith("Day 1, Rosh Chodesh "));
        assertEquals("", text.eventText);
        // Molad Cheshvan = molad Tishrei (Friday 11 h 882 p) + 29 d 12 h 793 p = Sunday 0 h 595 p,
        // i.e. Saturday 18:33 and 1 part.
        assertEquals(List.of("18", "33", "1"), text.timeParts.subList(1, 4));
    }
}
