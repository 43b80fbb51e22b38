/*
 * Computes one location's solar times for one date, in hours of local clock time. The constructor
 * resolves the day's DST minutes from the location's DST mode and builds a SolarTimeCalculator
 * with the total offset. It then pre-fills a cache with sunrise, sunset, noon and candle-lighting
 * values. getTime serves every other type on demand from angle arguments or seasonal hours,
 * recursing into itself for the dawn, dusk and hour-length values it builds on.
 */
package app.core;

import android.util.SparseArray;

import java.util.Date;
import java.util.TimeZone;

public final class DayTimes {
	/**
	 * Constructor - requires Location and Date for which to calculate
	 * different types of essential daily times
	 */
	public DayTimes(DualCalendarDate date, Location2 loc) {
		// Without a location every field keeps its default, so cache stays null and getTime
		// returns 0 for every type.
		if (loc == null) return;
		int year = date.gregorian.year;
		byte month = date.gregorian.month;
		byte day = date.gregorian.day;

		TimeZone tz = TimeZone.getTimeZone(loc.timeZone);
		// Standard-time offset in minutes; the DST minutes are added separately when the
		// calculator is built.
		int timeZoneOffset = Math.round(tz.getRawOffset() / 60000);

		// DST minutes by loc.dstType: 2, or any year up to 1900, means none; 3 means a fixed 60; 1
		// means a rule of start/end month, weekday and week; 0 means the TimeZone data; any other
		// value means none.
		int dst;
		if (year <= 1900 || loc.dstType == 2) {
			dst = 0;
		} else if (loc.dstType == 3) {
			dst = 60;
		} else if (loc.dstType == 1) {
			boolean is13months = date.gregorian.isLeap;
			byte hmonth = date.hebrew.dayOfWeek;
			final byte DAYS_PER_MONTH[]  = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
			boolean isActive;
			boolean isReversed = false;
			boolean isActive1wk = false;
			boolean isActive2wk = false;
			byte w1 = loc.dstStartWhich;
			byte d1 = loc.dstStartDay;
			byte m1 = loc.dstStartMonth;
			byte w2 = loc.dstEndWhich;
			byte d2 = loc.dstEndDay;
			byte m2 = loc.dstEndMonth;
			// Equal start and end months count as DST all year. When the start month is after the
			// end month, the bounds are swapped, the complementary window is tested and the result
			// is inverted.
			if (m1 == m2) {
				isActive = true;
			} else {
				if (m1 > m2) {
					isReversed = true;
					w1 = loc.dstEndWhich;
					d1 = loc.dstEndDay;
					m1 = loc.dstEndMonth;
					w2 = loc.dstStartWhich;
					d2 = loc.dstStartDay;
					m2 = loc.dstStartMonth;
				}
				if (month > m1) {
					isActive1wk = true;
				} else if (month == m1) {
					// 42 is a multiple of 7, so it changes no remainder but keeps the dividend
					// non-negative for day values up to 31 and small weekday numbers.
					int daysPastSaturday = (hmonth + 42 - d1 - day) % 7;
					int saturday1 = (7 - daysPastSaturday) % 7; // Day of DST start week (on Gregorian calendar)
					int last = DAYS_PER_MONTH[month] - saturday1;
					// month indexes DAYS_PER_MONTH directly, and the leap-day bump applies to
					// index 1, the 28-day entry.
					if (month==1 && is13months) last++;
					// Week index 4 means the last week, since weekCount is last/7 rounded up. For
					// example, last 30 gives 5 weeks and weeks[4] = 4, while last 28 gives 4 weeks
					// and weeks[4] = 3.
					int weekCount = (last + 6) / 7;
					int[] weeks = { 0, 1, 2, 3, 4 };
					weeks[4] = weekCount - 1;
					if (day >= (saturday1 + 7 * weeks[w1])) isActive1wk = true;
				}
				if (month < m2) {
					isActive2wk = true;
				} else if (month == m2) {
					int daysPastSaturday = (hmonth + 42 - d2 - day) % 7;
					int saturday1 = (7 - daysPastSaturday) % 7; // Day of last week (on Gregorian calendar)
					int last = DAYS_PER_MONTH[month] - saturday1;
					if (month==1 && is13months) last++;
					int weekCount = (last + 6) / 7;
					int[] weeks = { 0, 1, 2, 3, 4 };
					weeks[4] = weekCount - 1;
					if (day < (saturday1 + 7 * weeks[w2])) isActive2wk = true;
				}
				isActive = isActive1wk && isActive2wk;
				if (isReversed) isActive = !isActive;
			}
			dst = isActive ? (short)60 : (short)0;
		} else if (loc.dstType == 0) {
			// Midday of this date less the DST saving, in epoch milliseconds
			// (2092591 is the absolute day number of the epoch)
			long pseudotime = ((long)date.hebrew.absoluteDay - 2092591L) * 86400000  +
					(43200000 - tz.getDSTSavings());
			// For this zone in these years the fixed table replaces TimeZone data, and the loop
			// counts the transitions at or before the pseudo time.
			if ((loc.timeZone.equals("Israel") || loc.timeZone.equals("Asia/Jerusalem")) && year >= 2012 && year <= 2018) {
				// Israel DST transition times in Unix seconds;
				// an odd count of passed transitions means DST is in effect
				int d[] = {1364522400, 1382839200, 1395972000, 1414288800, 1427421600, 1445738400, 1458871200,
						1477792800, 1490320800, 1509242400, 1521770400, 1540692000, 1553824800, 1572141600,
						1585274400, 1603591200};
				int x=(int)(pseudotime/1000);
				int nDate;
				for(nDate=0;nDate<d.length&&x>=d[nDate];nDate++);
				if ((nDate&1)==1) dst = 60; else dst = 0;
			} else {
				// Otherwise the platform TimeZone decides, and the offset is its DST saving
				// converted to minutes.
				if (tz.inDaylightTime(new Date(pseudotime)))
					dst = Math.round(tz.getDSTSavings() / 60000);
				else dst = 0;
			}
		} else {
			dst = 0;
		}
		dstOffset = dst;

		// When this flag is off, or the observer is less than 0.1 m above a horizon, that side's
		// elevation is zeroed.
		boolean horizonAdjust = FeatureFlags.isFlagFour();
		
		solar = new SolarTimeCalculator(loc.latitude, loc.longitude, timeZoneOffset + dst, year, month, day);
		
		float effHorizonElevE = loc.elevationMeters - loc.elevationHorizonEast;
		if (!horizonAdjust || effHorizonElevE < 0.1) effHorizonElevE = 0;
		float effHorizonElevW = loc.elevationMeters - loc.elevationHorizonWest;
		if (!horizonAdjust || effHorizonElevW < 0.1) effHorizonElevW = 0;
		// Sea-level and horizon-corrected times are both kept; the cache below stores them under
		// separate keys.
		float sunriseSea = solar.getSunriseTime(0);
		float sunsetSea = solar.getSunsetTime(0);
		float sunriseHorizon = solar.getSunriseTime(effHorizonElevE);
		float sunsetHorizon = solar.getSunsetTime(effHorizonElevW);
		sunrise = (effHorizonElevE < 0.1) ? sunriseHorizon : sunriseSea;
		sunset = (effHorizonElevW < 0.1) ? sunsetHorizon : sunsetSea;
		// Compute solar noon
		noon = sunrise + (sunset - sunrise) / 2;
		// Throughout the class, negative angle arguments give morning-side times and positive ones
		// give evening-side times.
		solarMidnight = solar.computeLocalTime(-91.583f);
		solarMidnightEnd = solar.computeLocalTime(91.583f);
		float candleLightingTime = loc.candleLightingElevation ? sunsetHorizon : sunset;
		// loc.candleLightingTime is in minutes and is converted to hours, so sunset 19.5 with 18
		// minutes gives 19.2.
		candleLightingTime -= loc.candleLightingTime / 60f;
		// Every pre-filled key has its lower 16 bits zero, and getTime answers these keys without
		// computing anything.
		cache = new SparseArray<Float>();
		cache.put(0x10000, sunriseHorizon);
		cache.put(0x20000, sunsetHorizon);
		cache.put(0x30000, noon);
		cache.put(0xD0000, candleLightingTime);
		cache.put(0xF0000, sunriseSea);
		cache.put(0x100000, sunsetSea);
	}
	private SolarTimeCalculator solar;
	private float sunrise;
	private float sunset;
	private float noon;
	private float solarMidnight;
	private float solarMidnightEnd;
	public int dstOffset;
	private SparseArray<Float> cache = null;

	/**
	 * Method to return an essential times
	 * type - the bits above the lower 16 select the kind of time,
	 * the lower 16 bits select its variant; results are cached
	 */
	public final float getTime(int type)
	{
		Float value;
		// cache is null only when the constructor returned early for a null location.
		if (cache == null) return 0;
		value = cache.get(type);
		if (value != null) {
			return value.floatValue();
		}
		float result = 0f;
		int level1 = (type & ~0xffff);
		int level2 = (type & 0xffff);
		// Unknown variants throw Error before reaching cache.put, so nothing is stored for them.
		if (level1 == 0x40000) {
			// dawn
			if (level2 == 6) {
				result = solar.computeLocalTime(-96.45f);
			} else if (level2 == 7) {
				result = solar.computeLocalTime(-98.5f);
			} else if (level2 == 8) {
				result = solar.computeLocalTime(-106.1f);
			} else if (level2 == 16) {
				result = solar.computeLocalTime(-106.9f);
			} else if (level2 == 9) {
				result = solar.computeLocalTime(-108.0f);
			} else if (level2 == 10) {
				result = solar.computeLocalTime(-109.8f);
			} else if (level2 == 2) {
				result = sunrise - 1.2f;	// 72 mins
			} else if (level2 == 5) {
				// A tenth of the day, so a 12-hour day puts dawn 1.2 hours before sunrise.
				result = sunrise - (sunset - sunrise) / 10;
			} else if (level2 == 3) {
				// Takes the earlier of 1.5 hours and an eighth of the day; the two tie for a
				// 12-hour day.
				result = Math.min(sunrise - 1.5f, sunrise - (sunset - sunrise) / 8);
			} else {
				throw new Error("Unknown Dawn TYpe");
			}
			// If the calculator yields NaN, dawn falls back to 12 hours before noon.
			if (Float.isNaN(result)) result = noon - 12f;
		} else if (level1 == 0x50000) {
			// dusk
			if (level2 == 48) {
				result = solar.computeLocalTime(95.95f);
			} else if (level2 == 32) {
				result = solar.computeLocalTime(96f);
			} else if (level2 == 6) {
				result = solar.computeLocalTime(96.45f);
			} else if (level2 == 7) {
				result = solar.computeLocalTime(98.5f);
			} else if (level2 == 8) {
				result = solar.computeLocalTime(106.1f);
			} else if (level2 == 9) {
				result = solar.computeLocalTime(108f);
			} else if (level2 == 10) {
				result = solar.computeLocalTime(109.8f);
			} else if (level2 == 2) {
				result = sunset + 1.2f;	// 72 mins
			} else if (level2 == 5) {
				result = sunset + (sunset - sunrise) / 10;
			} else if (level2 == 3) {
				result = Math.max(sunset + 1.5f, sunset + (sunset - sunrise) / 8);
			} else {
				throw new Error("Unknown Dusk TYpe");
			}
			if (Float.isNaN(result)) result = noon + 12f;
		} else if (level1 == 0x60000) {
			// talis
			if (level2 == 13) {
				result = solar.computeLocalTime(-101.5f);
			} else if (level2 == 12) {
				result = solar.computeLocalTime(-101.0f);
			} else if (level2 == 11) {
				result = solar.computeLocalTime(-100.2f);
			} else if (level2 == 15) {
				result = solar.computeLocalTime(-97.65f);
			} else if (level2 == 14) {
				result = sunrise - 0.8333333f;
			} else {
				throw new Error("Unknown Talis TYpe");
			}
			if (Float.isNaN(result)) result = noon + 12f;
		} else if (level1 == 0xC0000) {
			// length of a seasonal hour
			if (level2 == 1) {
				// Adding 24 covers a sunset at or before sunrise on the clock; sunrise 6 and
				// sunset 18 give a 1-hour seasonal hour.
				float dayLen = (sunset <= sunrise) ? (sunset + 24 - sunrise) : (sunset - sunrise);
				result = dayLen / 12;
			} else if (level2 == 4) {
				float nightLen = (solarMidnightEnd <= solarMidnight) ? (solarMidnightEnd + 24 - solarMidnight) : (solarMidnightEnd - solarMidnight);
				result = nightLen / 12;
			} else {
				// Other variants use dawn and dusk of the same variant, so level2 must be valid in
				// both branches. Variant 16 exists only for dawn and makes the dusk call throw.
				// Dawn 4.8 and dusk 19.2 give 1.2 hours.
				float dawn = getTime(0x40000 | level2);
				float dusk = getTime(0x50000 | level2);
				result = ((dusk <= dawn) ? (24 + dusk - dawn) : (dusk - dawn)) / 12;
			}
		} else if (level1 == 0x70000) {
			// 3 seasonal hours after the start of the day
			if (level2 == 1) {
				// Variant 1 counts from sunrise, 4 from solarMidnight and any other from its own
				// dawn. Nested results are cached, so repeated calls cost only a lookup.
				result = sunrise + getTime(0xC0000 | level2) * 3;
			} else if (level2 == 4) {
				result = solarMidnight + getTime(0xC0000 | level2) * 3;
			} else {
				getTime(0x40000 | level2);
				result = getTime(0x40000 | level2) + getTime(0xC0000 | level2) * 3;
			}
		} else if (level1 == 0x80000) {
			// 4 seasonal hours after the start of the day
			if (level2 == 1) {
				result = sunrise + getTime(0xC0000 | level2) * 4;
			} else if (level2 == 4) {
				result = solarMidnight + getTime(0xC0000 | level2) * 4;
			} else {
				getTime(0x40000 | level2);
				result = getTime(0x40000 | level2) + getTime(0xC0000 | level2) * 4;
			}
		} else if (level1 == 0x90000) {
			// half a seasonal hour after noon, at least half an hour when enabled
			float temp = getTime(0xC0000 | level2) / 2;
			// With isFlagFive true the offset is at least 0.5 hours, so a 0.8-hour seasonal hour
			// gives 0.4, raised to 0.5.
			if (FeatureFlags.isFlagFive() && temp < 0.5) temp = 0.5f;
			result = noon + temp;
		} else if (level1 == 0xA0000) {
			// Same start rule as the 3- and 4-hour kinds, offset by 9.5 seasonal hours.
			if (level2 == 1) {
				result = sunrise + getTime(0xC0000 | level2) * 9.5f;
			} else if (level2 == 4) {
				result = solarMidnight + getTime(0xC0000 | level2) * 9.5f;
			} else {
				result = getTime(0x40000 | level2) + getTime(0xC0000 | level2) * 9.5f;
			}
		} else if (level1 == 0xB0000) {
			// Same start rule, offset by 10.75 seasonal hours.
			if (level2 == 1) {
				result = sunrise + getTime(0xC0000 | level2) * 10.75f;
			} else if (level2 == 4) {
				result = solarMidnight + getTime(0xC0000 | level2) * 10.75f;
			} else {
				result = getTime(0x40000 | level2) + getTime(0xC0000 | level2) * 10.75f;
			}
		} else if (level1 == 0xE0000) {
			// Same start rule, offset by 5 seasonal hours.
			if (level2 == 1) {
				result = sunrise + getTime(0xC0000 | level2) * 5;
			} else if (level2 == 4) {
				result = solarMidnight + getTime(0xC0000 | level2) * 5;
			} else {
				result = getTime(0x40000 | level2) + getTime(0xC0000 | level2) * 5;
			}
		}
		// Every computed result is cached under its full type, including the 0 returned for a kind
		// this method does not recognise.
		cache.put(type, result);
		return result;
	}
}
