/*
 * Maps a date to a segment and a day in a repeating cycle of 40 named segments. decode picks one
 * of two cycles by start day. From the later start the cycle is 2711 days, the sum of all segment
 * lengths; the earlier cycle is 2702 days because segment 4 is nine days shorter there. decode
 * reduces the day count modulo the cycle length, walks the table subtracting lengths and adds the
 * segment's offset to get the day shown.
 */
package app.core;

public final class HebrewMonthCycleDecoder {
	/**
	 * offset is the number shown for a segment's first day: 2 for most segments, larger for a few,
	 * as segment 36 counts from 22.
	 */
	static final class MonthCycleSegment {
		final String name;
		short length;
		short offset;

		MonthCycleSegment(String name, int length, int offset) {
			this.name = name;
			this.length = (short) length;
			this.offset = (short) offset;
		}
	}

	public static final class MonthCycleResult {
		public short day;
		public byte segmentIndex;
		public String text;
	}

	private static MonthCycleSegment[] segments = new MonthCycleSegment[40];
	static {
		segments[0] = new MonthCycleSegment("ברכות", 63, 2);
		segments[1] = new MonthCycleSegment("שבת", 156, 2);
		segments[2] = new MonthCycleSegment("עירובין", 104, 2);
		segments[3] = new MonthCycleSegment("פסחים", 120, 2);
		segments[4] = new MonthCycleSegment("שקלים", 21, 2);
		segments[5] = new MonthCycleSegment("יומא", 87, 2);
		segments[6] = new MonthCycleSegment("סוכה", 55, 2);
		segments[7] = new MonthCycleSegment("ביצה", 39, 2);
		segments[8] = new MonthCycleSegment("ראש השנה", 34, 2);
		segments[9] = new MonthCycleSegment("תענית", 30, 2);
		segments[10] = new MonthCycleSegment("מגילה", 31, 2);
		segments[11] = new MonthCycleSegment("מועד קטן", 28, 2);
		segments[12] = new MonthCycleSegment("חגיגה", 26, 2);
		segments[13] = new MonthCycleSegment("יבמות", 121, 2);
		segments[14] = new MonthCycleSegment("כתובות", 111, 2);
		segments[15] = new MonthCycleSegment("נדרים", 90, 2);
		segments[16] = new MonthCycleSegment("נזיר", 65, 2);
		segments[17] = new MonthCycleSegment("סוטה", 48, 2);
		segments[18] = new MonthCycleSegment("גיטין", 89, 2);
		segments[19] = new MonthCycleSegment("קידושין", 81, 2);
		segments[20] = new MonthCycleSegment("בבא קמא", 118, 2);
		segments[21] = new MonthCycleSegment("בבא מציעא", 118, 2);
		segments[22] = new MonthCycleSegment("בבא בתרא", 175, 2);
		segments[23] = new MonthCycleSegment("סנהדרין", 112, 2);
		segments[24] = new MonthCycleSegment("מכות", 23, 2);
		segments[25] = new MonthCycleSegment("שבועות", 48, 2);
		segments[26] = new MonthCycleSegment("עבודה זרה", 75, 2);
		segments[27] = new MonthCycleSegment("הוריות", 13, 2);
		segments[28] = new MonthCycleSegment("זבחים", 119, 2);
		segments[29] = new MonthCycleSegment("מנחות", 109, 2);
		segments[30] = new MonthCycleSegment("חולין", 141, 2);
		segments[31] = new MonthCycleSegment("בכורות", 60, 2);
		segments[32] = new MonthCycleSegment("ערכין", 33, 2);
		segments[33] = new MonthCycleSegment("תמורה", 33, 2);
		segments[34] = new MonthCycleSegment("כריתות", 27, 2);
		segments[35] = new MonthCycleSegment("מעילה", 20, 2);
		segments[36] = new MonthCycleSegment("קינים", 3, 22);
		segments[37] = new MonthCycleSegment("תמיד", 9, 25);
		segments[38] = new MonthCycleSegment("מדות", 4, 34);
		segments[39] = new MonthCycleSegment("נדה", 72, 2);
	}

	public static MonthCycleResult decode(DualCalendarDate date) {
		boolean leap;
		int dayCount, day;
		MonthCycleResult ret = new MonthCycleResult();

		int absoluteDay = date.hebrew.absoluteDay;
		// Dates before the earlier start get empty text, with segmentIndex and day of -1; leap is
		// true only for the earlier range.
		if (absoluteDay >= 2094591) {
			leap = false;
			dayCount = 2711;
			day = absoluteDay - 2094591;
		}
		else if (absoluteDay >= 2075677) {
			leap = true;
			dayCount = 2702;
			day = absoluteDay - 2075677;
		}
		else {
			ret.text = "";
			ret.segmentIndex = -1;
			ret.day = -1;
			return ret;
		}

		day %= dayCount;
		short i, len;
		// A remainder of 70 exceeds segment 0's 63 and leaves 7, which is below 156, so the result
		// is segment 1, day 9 after offset 2.
		for (i=0; i<40; i++) {
			len = segments[i].length;
			// the earlier cycle used a shorter segment 4
			if (leap && i == 4) len -= 9;
			if (day < len) {
				break;
			} else {
				day -= len;
			}
		}

		// Converts the zero-based remainder to the displayed day; for segment 37, remainder 0
		// shows as 25.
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
			return "ילבב";
		}
		return "בבלי";
	}
}
