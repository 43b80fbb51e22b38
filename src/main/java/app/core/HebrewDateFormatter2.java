/*
 * Formats dates from year 5731 on as a label drawn from two packed code tables, one for leap years
 * and one for common years. formatDate turns the date into a table index by counting days from the
 * latest of three anchor days it has reached, shifting the index where entries are skipped. It
 * then unpacks the chosen code into a name, an optional section, a sub-entry and an optional day
 * number, and joins them. label picks one of two fixed strings.
 */
package app.core;

public final class HebrewDateFormatter2 {
	private static String[] primaryNames = new String[]{"הקדמה", "פתיחה", "לאוין", "עשין", "ארורין", "לשה\"ר", "רכילות", "ציורים"};
	private static String[] secondaryNames = new String[]{"ברוך", "וכאשר", "ונראה", "ואחשבה", "על כן", "ואחלה", "ואל", "באהבת", "ומפני"};

	private static int[] commonYearCodes = new int[]{
		16384,16640,16896,17152,17408,17664,17920,16795392,16795648,33554690,33555204,33555718,33556232,33557003,33557517,33558031,33558545,50331906,50332420,50332934,50333448,50333962,50334476,50334990,67109123,83951874,83952388,83952902,83953416,84017410,84017924,84018438,84018952,84019466,84019980,84020237,84082946,84083460,84083974,84084488,84148482,84148996,84149510,84150024,84150538,84151052,84151297,84214276,84215046,84215560,84279554,84280068,84280582,84281096,84281610,84282124,84345090,84345604,84346118,84346632,84347136,84347404,84348174,84410626,84411140,84411655,84412425,84412939,84413440,84413710,84476162,84476676,84477190,84541698,84542212,84542726,84543240,84543754,84544268,84544782,84545296,84545792,100729091,100729861,100730375,100730889,100731403,100794626,100795140,100860160,100860420,100925699,100991234,100991748,100992256,100992519,101056770,101057284,101057799,101058570,101122304,101122560,101122820,101123328,101187843,101188613,101253378,101253892,101254406,101254921,101255680,101255948,101256448,101256719,117440771,117441541,117442055,117442569,117443083
	};
	private static int[] leapYearCodes = new int[]{
		16384,16640,16896,17152,17408,17664,17920,16795392,16795648,33554690,33555204,33555718,33556232,33557003,33557517,33558031,33558545,50331906,50332420,50332934,50333448,50333962,50334476,50334990,67109123,83951874,83952388,83952902,83953416,84017410,84017924,84018438,84018952,84019466,84019980,84020237,84082946,84083460,84083974,84084488,84148482,84148996,84149510,84150024,84150538,84151052,84151296,84148480,84214272,84214532,84215046,84215560,84279554,84280068,84280582,84281096,84281610,84282124,84345090,84345604,84346118,84346632,84347136,84347392,84347660,84348174,84410626,84411140,84411654,84412160,84412425,84412939,84413440,84413710,84476162,84476676,84477190,84541698,84542208,84542464,84542726,84543240,84543754,84544268,84544768,84545024,84545296,84545792,100729090,100729600,100729861,100730375,100730889,100731403,100794626,100795140,100860160,100860420,100925699,100991234,100991748,100992256,100992519,101056770,101057284,101057798,101058304,101058569,101059072,101122304,101122560,101122820,101123328,101187843,101188613,101253378,101253892,101254406,101254921,101255680,101255948,101256448,101256719,117440770,117441280,117441541,117442055,117442569,117443083
	};
	public static String formatDate(DualCalendarDate date) {
		if (date.hebrew.month.year < 5731) {
			return "";
		}
		HebrewDate hebrew = date.hebrew;
		JewishCalendar month = hebrew.month;
		int absoluteDay = hebrew.absoluteDay;
		boolean leap = month.isLeap;
		// complete holds when yearType is 0 or 1, and deficient only when it is 0, so a deficient
		// year is also complete.
		int dayDiff = month.yearType - 1;
		boolean complete = dayDiff <= 0;
		boolean deficient = dayDiff < 0;
		byte monthIndex = hebrew.monthIndex;
		byte day = hebrew.dayOfMonth;
		int[] codes = leap?leapYearCodes:commonYearCodes;

		// start is reused: each computeAbsoluteDay call leaves its result in start.absoluteDay,
		// which must be read before the next call overwrites it.
		HebrewDate start = new HebrewDate();
		start.computeAbsoluteDay(month, 4, (short)(leap?10:0));
		int absoluteStart = start.absoluteDay;
		start.computeAbsoluteDay(month, 8, (short)(leap?19:0));
		int absolutePirket = start.absoluteDay;
		int month_codeIndex;
		// In both later ranges, entry 6 past the anchor is never used: an offset of 6 or more
		// moves up by one, so a date 6 days past an anchor reads index 7.
		if (absoluteDay >= absolutePirket) {
			month_codeIndex = absoluteDay - absolutePirket;
			if (month_codeIndex >= 6) {
				month_codeIndex++;
			}
		} else if (absoluteDay >= absoluteStart) {
			month_codeIndex = absoluteDay - absoluteStart;
			if (month_codeIndex >= 6) {
				month_codeIndex++;
			}
		} else {
			// Before both anchors, the offset runs from the year start. It moves up one past month
			// index 1 in a complete year, and one more past month index 2 in a deficient year; 10
			// days into a deficient year at month index 3 gives 12.
			month_codeIndex = absoluteDay - month.yearStartDay;
			if (monthIndex > 1 && complete) {
				month_codeIndex++;
			}
			if (monthIndex > 2 && deficient) {
				month_codeIndex++;
			}
		}

		// Each code packs four bytes: name index, section, paragraph, sub-paragraph
		int code = codes[month_codeIndex];
		byte[] numbers = {(byte)(code>>24), (byte)(code>>16), (byte)(code>>8), (byte)code};
		String month_monthNames = primaryNames[numbers[0] & 255];
		// A zero section byte gives null, which is printed as a dash. A third byte of 64 or more
		// selects secondaryNames[byte - 64], so 66 gives the third name; a smaller byte is shown
		// as a numeral.
		String month_year = numbers[1]>0?"כלל " + FontUtil.toHebrewString(numbers[1], false, false):null;
		String month_week = numbers[2]>=64?secondaryNames[numbers[2] - 64]:FontUtil.toHebrewString(numbers[2], false, false);
		int day_dayNumber = numbers[3];
		String day_dayNumber_HE;

		// On day 28 of month index 1 in a complete year, or of month index 2 in a deficient year,
		// the day number comes from the low byte of the next entry. The name and section still
		// come from the current entry.
		if ((monthIndex == 1 & day == 28) && complete || (monthIndex == 2 & day == 28) && deficient) {
			day_dayNumber = codes[month_codeIndex+1] & 0xff;
		}

		day_dayNumber_HE = day_dayNumber>0?FontUtil.toHebrewString(day_dayNumber, false, false):null;

		// The result reads name, section or dash, and sub-entry, followed by a hyphen and the day
		// number only when that number is positive.
		StringBuilder formattedDate = new StringBuilder(32);
		formattedDate.append(month_monthNames);
		formattedDate.append(' ');
		formattedDate.append(month_year == null ? "-" : month_year);
		formattedDate.append(' ');
		formattedDate.append(month_week);
		if (day_dayNumber_HE != null) {
			formattedDate.append('-');
			formattedDate.append(day_dayNumber_HE);
		}
		return formattedDate.toString();
	}

	public static String label(boolean useFortress) {
		if (useFortress) {
			return "םייח ץפח";
		}
		return "חפץ חיים";
	}
}
