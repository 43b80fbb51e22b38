/*
 * Checks DayTimes against a reference computed here. noaa() follows the NOAA solar equations to
 * give sunrise and sunset in local clock hours, and the first test requires DayTimes to match it
 * within one minute for three cities on four days. The second test gives a location its own
 * daylight-saving rule and compares DayTimes.dstOffset with java.time's zone rules for every day
 * of three years.
 */
package app.core;

import static java.lang.Math.acos;
import static java.lang.Math.asin;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.tan;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;
import static org.junit.Assert.assertEquals;

import java.time.LocalDate;
import java.time.ZoneId;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** Sunrise and sunset (DayTimes, SolarTimeCalculator) against NOAA's solar equations. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ZmanimTest {

    /**
     * Only latitude, longitude and zone are set; every other field, including the DST rule, keeps
     * its default.
     */
    private static Location2 city(float lat, float lon, String zone) {
        Location2 loc = new Location2();
        loc.latitude = lat;
        loc.longitude = lon;
        loc.timeZone = zone;
        return loc;
    }

    private static DualCalendarDate date(LocalDate day) {
        return new DualCalendarDate(2092591 + (int) day.toEpochDay());
    }

    /** NOAA's sunrise/sunset (zenith 90.833), in local clock hours. */
    private static double noaa(Location2 loc, LocalDate day, boolean rise) {
        // The zone offset at local noon is used for the whole day; utc starts at local noon in UTC
        // hours, e.g. 9.0 for Jerusalem's +3 in June.
        double zone = ZoneId.of(loc.timeZone).getRules().getOffset(day.atTime(12, 0)).getTotalSeconds() / 3600.0;
        double utc = 12 - zone;
        // Three passes refine the estimate: each pass evaluates the sun's position at the current
        // event time and yields a new UTC time for the next pass.
        for (int i = 0; i < 3; i++) {
            // Julian centuries since J2000, where the epoch day plus 2440587.5 is the Julian day
            // of that UTC midnight.
            double jc = (day.toEpochDay() + 2440587.5 + utc / 24 - 2451545) / 36525;
            double l0 = (280.46646 + jc * (36000.76983 + jc * 0.0003032)) % 360;
            double m = toRadians(357.52911 + jc * (35999.05029 - 0.0001537 * jc));
            double e = 0.016708634 - jc * (0.000042037 + 0.0000001267 * jc);
            double c = sin(m) * (1.914602 - jc * (0.004817 + 0.000014 * jc)) + sin(2 * m) * (0.019993 - 0.000101 * jc) + sin(3 * m) * 0.000289;
            double omega = toRadians(125.04 - 1934.136 * jc);
            double lambda = toRadians(l0 + c - 0.00569 - 0.00478 * sin(omega));
            double eps = toRadians(23 + (26 + (21.448 - jc * (46.815 + jc * (0.00059 - jc * 0.001813))) / 60) / 60 + 0.00256 * cos(omega));
            double decl = asin(sin(eps) * sin(lambda));
            double y = tan(eps / 2) * tan(eps / 2);
            double l = toRadians(l0);
            double eqTime = 4 * toDegrees(y * sin(2 * l) - 2 * e * sin(m) + 4 * e * y * sin(m) * cos(2 * l)
                    - 0.5 * y * y * sin(4 * l) - 1.25 * e * e * sin(2 * m));
            double lat = toRadians(loc.latitude);
            // Hour angle for the standard zenith of 90.833°, which allows for refraction and the
            // sun's radius beyond the geometric horizon.
            double ha = toDegrees(acos(cos(toRadians(90.833)) / (cos(lat) * cos(decl)) - tan(lat) * tan(decl)));
            // Sunrise is solar noon minus the hour angle and sunset is solar noon plus it, at four
            // minutes per degree; longitude is positive east, so a western city's events come
            // later in UTC.
            utc = (720 - 4 * (loc.longitude + (rise ? ha : -ha)) - eqTime) / 60;
        }
        return utc + zone;
    }

    @Test
    public void sunriseAndSunsetWithinAMinuteOfNoaa() {
        FeatureFlags.setFlagFour(false);
        Location2[] cities = {city(31.767f, 35.233f, "Asia/Jerusalem"), city(40.760f, -73.980f, "America/New_York"),
                city(51.5f, -0.117f, "Europe/London")};
        LocalDate[] days = {LocalDate.of(2024, 6, 21), LocalDate.of(2024, 12, 21), LocalDate.of(2025, 3, 20), LocalDate.of(1995, 10, 1)};
        for (Location2 loc : cities) {
            for (LocalDate day : days) {
                DayTimes times = new DayTimes(date(day), loc);
                String at = loc.timeZone + " " + day;
                // A tolerance of 1/60 hour is one minute; the twelve city-and-day pairs cover both
                // solstices, an equinox and a date in 1995.
                assertEquals("sunrise " + at, noaa(loc, day, true), times.getTime(0xF0000), 1 / 60.0);
                assertEquals("sunset " + at, noaa(loc, day, false), times.getTime(0x100000), 1 / 60.0);
            }
        }
    }

    @Test
    public void ownDstRuleMatchesTheZoneRules() {
        // New York's row keeps its own US rule: from the 2nd Sunday of March to the 1st Sunday of
        // November (which 1 / 0, day 0 = Sunday, months 2 / 10, all zero-based).
        Location2 rule = city(40.760f, -73.980f, "America/New_York");
        rule.dstType = 1;
        rule.dstStartWhich = 1;
        rule.dstStartMonth = 2;
        rule.dstEndMonth = 10;
        ZoneId zone = ZoneId.of("America/New_York");
        for (LocalDate day = LocalDate.of(2024, 1, 1); day.getYear() < 2027; day = day.plusDays(1)) {
            // The offset is expected to be 60 minutes when the zone is on daylight time at local
            // noon, so each switch day already counts as switched; every day from 2024 through
            // 2026 is checked.
            int expected = zone.getRules().isDaylightSavings(day.atTime(12, 0).atZone(zone).toInstant()) ? 60 : 0;
            assertEquals(day.toString(), expected, new DayTimes(date(day), rule).dstOffset);
        }
    }
}
