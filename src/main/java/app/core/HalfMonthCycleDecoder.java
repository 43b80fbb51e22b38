/*
 * Maps a date to a segment and a day in a cycle of 39 named segments whose lengths sum to 1554
 * days, the cycle length decode uses. decode first drops early dates and two excluded days per
 * year. It then counts days from a fixed base, less every excluded day already passed, and reduces
 * the count modulo 1554. Finally it walks the segments table to find the segment and the day
 * within it.
 */
package app.core;

public final class HalfMonthCycleDecoder {
	/**
	 * offset is 1 for every entry here, turning the zero-based remainder into a 1-based day.
	 */
	static final class HalfMonthCycleSegment {
		final String name;
		short length;
		short offset;

		HalfMonthCycleSegment(String name, int length) {
			this.name = name;
			this.length = (short) length;
			this.offset = 1;
		}
	}

	/**
	 * For dates decode skips, text is empty and both segmentIndex and day are -1.
	 */
	public static final class HalfMonthCycleResult {
		public short day;
		public byte segmentIndex;
		public String text;
	}

	private static HalfMonthCycleSegment[] segments = new HalfMonthCycleSegment[39];
	static {
		segments[0] = new HalfMonthCycleSegment("ברכות", 68);
		segments[1] = new HalfMonthCycleSegment("פאה", 37);
		segments[2] = new HalfMonthCycleSegment("דמאי", 34);
		segments[3] = new HalfMonthCycleSegment("כלאים", 44);
		segments[4] = new HalfMonthCycleSegment("שביעית", 31);
		segments[5] = new HalfMonthCycleSegment("תרומות", 59);
		segments[6] = new HalfMonthCycleSegment("מעשרות", 26);
		segments[7] = new HalfMonthCycleSegment("מעשר שני", 33);
		segments[8] = new HalfMonthCycleSegment("חלה", 28);
		segments[9] = new HalfMonthCycleSegment("ערלה", 20);
		segments[10] = new HalfMonthCycleSegment("ביכורים", 13);
		segments[11] = new HalfMonthCycleSegment("שבת", 92);
		segments[12] = new HalfMonthCycleSegment("ערובין", 65);
		segments[13] = new HalfMonthCycleSegment("פסחים", 71);
		segments[14] = new HalfMonthCycleSegment("ביצה", 22);
		segments[15] = new HalfMonthCycleSegment("ראש השנה", 22);
		segments[16] = new HalfMonthCycleSegment("יומא", 42);
		segments[17] = new HalfMonthCycleSegment("סוכה", 26);
		segments[18] = new HalfMonthCycleSegment("תענית", 26);
		segments[19] = new HalfMonthCycleSegment("שקלים", 33);
		segments[20] = new HalfMonthCycleSegment("מגילה", 34);
		segments[21] = new HalfMonthCycleSegment("חגיגה", 22);
		segments[22] = new HalfMonthCycleSegment("מועד קטן", 19);
		segments[23] = new HalfMonthCycleSegment("יבמות", 85);
		segments[24] = new HalfMonthCycleSegment("כתובות", 72);
		segments[25] = new HalfMonthCycleSegment("סוטה", 47);
		segments[26] = new HalfMonthCycleSegment("נדרים", 40);
		segments[27] = new HalfMonthCycleSegment("נזיר", 47);
		segments[28] = new HalfMonthCycleSegment("גיטין", 54);
		segments[29] = new HalfMonthCycleSegment("קדושין", 48);
		segments[30] = new HalfMonthCycleSegment("בבא קמא", 44);
		segments[31] = new HalfMonthCycleSegment("בבא מציעא", 37);
		segments[32] = new HalfMonthCycleSegment("בבא בתרא", 34);
		segments[33] = new HalfMonthCycleSegment("שבועות", 44);
		segments[34] = new HalfMonthCycleSegment("מכות", 9);
		segments[35] = new HalfMonthCycleSegment("סנהדרין", 57);
		segments[36] = new HalfMonthCycleSegment("עבודה זרה", 37);
		segments[37] = new HalfMonthCycleSegment("הוריות", 19);
		segments[38] = new HalfMonthCycleSegment("נדה", 13);
	}

	public static HalfMonthCycleResult decode(DualCalendarDate date) {
		HalfMonthCycleResult ret = new HalfMonthCycleResult();
		ret.text = "";
		ret.segmentIndex = -1;
		ret.day = -1;

		int absoluteDay = date.hebrew.absoluteDay;
		// The empty result covers dates before the first cycle day and day 9 of month index 0. It
		// also covers one day in month index 11 of a leap year, or 10 otherwise: day 8, unless
		// that day is dayOfWeek 6, or else day 9 when it is dayOfWeek 0. So exactly one day of
		// that month is dropped.
		if (absoluteDay < 2096275) {
			return ret;
		} else if (date.hebrew.monthIndex == 0 && date.hebrew.dayOfMonth == 9) {
			return ret;
		} else {
			byte monthMetonic = (byte)(date.hebrew.month.isLeap?11:10);
			if (date.hebrew.monthIndex == monthMetonic &&
				(date.hebrew.dayOfMonth == 8 && date.hebrew.dayOfWeek != 6 ||
				 date.hebrew.dayOfMonth == 9 && date.hebrew.dayOfWeek == 0)) {
				return ret;
			}
		}

		final int cycleDays = 1554;
		int day = absoluteDay - 2096142 - 132;
		// Each year drops two days, so two are removed for every year since 5739; in 5742, for
		// example, six are removed.
		day -= (date.hebrew.month.year - 5739) << 1;
		// Removes this year's first dropped day once the date is past day 9 of month index 0.
		if (date.hebrew.monthIndex > 0 || date.hebrew.dayOfMonth > 9) {
			day--;
		}

		byte monthMetonic = (byte)(date.hebrew.month.isLeap?11:10);
		// Removes this year's second dropped day. Past day 8 of that month it has already gone by,
		// whether it was the 8th or, when the 8th is dayOfWeek 6, the 9th.
		if (date.hebrew.monthIndex > monthMetonic
				|| (date.hebrew.monthIndex == monthMetonic && date.hebrew.dayOfMonth > 8)) {
			day--;
		}

		day %= cycleDays;

		int i=0, len;
		// Subtracts segment lengths until the remainder fits. A remainder of 100 passes segment 0
		// (68) and leaves 32, which is below 37, so the result is segment 1, day 33 after the
		// offset.
		for (i=0; i<segments.length; i++) {
			len = segments[i].length;
			if (day < len) {
				break;
			} else {
				day -= len;
			}
		}

		day += segments[i].offset;

		StringBuilder day_HE = new StringBuilder(8);
		FontUtil.appendHebrew(day_HE, day, false, true);
		ret.text = String.format("%s %s", segments[i].name, day_HE.toString());
		ret.segmentIndex = (byte) i;
		ret.day = (short) day;

		return ret;
	}

	public static String label(boolean israeli) {
		if (israeli) {
			return "ימלשורי";
		}
		return "ירושלמי";
	}
}
