/*
 * Maps a date to one page of a fixed reading cycle. The days since a fixed start day are taken
 * modulo the cycle length. That remainder is walked through the ordered tractate table to find the
 * tractate and the offset into it. The offset then becomes a page number plus a side marker.
 * getUnitName separately picks one of two label strings.
 */
package app.core;

public final class DafYomi {
	/**
	 * Ordered cycle table in which pages counts sides. All pages sum to 5416, the modulus used
	 * below, so the lookup loop always stops inside the table.
	 */
	private static Tractate[] tractates = {
		new Tractate("ברכות",		125,	3),
		new Tractate("שבת",			312,	3),
		new Tractate("עירובין",		207,	3),
		new Tractate("פסחים",		240,	3),
		new Tractate("שקלים",		 66,	1),
		new Tractate("יומא",		173,	3),
		new Tractate("סוכה",		110,	3),
		new Tractate("ביצה",		 78,	3),
		new Tractate("ראש השנה",		 67,	3),
		new Tractate("תענית",		 59,	3),
		new Tractate("מגילה",		 61,	3),
		new Tractate("מועד קטן",		 55,	3),
		new Tractate("חגיגה",		 51,	3),
		new Tractate("יבמות",		242,	3),
		new Tractate("כתובות",		222,	3),
		new Tractate("נדרים",		180,	3),
		new Tractate("נזיר",		130,	3),
		new Tractate("סוטה",		 96,	3),
		new Tractate("גיטין",		178,	3),
		new Tractate("קידושין",		162,	3),
		new Tractate("בבא קמא",		236,	3),
		new Tractate("בבא מציעא",	235,	3),
		new Tractate("בבא בתרא",		350,	3),
		new Tractate("סנהדרין",		224,	3),
		new Tractate("מכות",			 46,	3),
		new Tractate("שבועות",		 96,	3),
		new Tractate("עבודה זרה",	150,	3),
		new Tractate("הוריות",		 25,	3),
		new Tractate("זבחים",		238,	3),
		new Tractate("מנחות",		217,	3),
		new Tractate("חולין",		281,	3),
		new Tractate("בכורות",		119,	3),
		new Tractate("ערכין",		 65,	3),
		new Tractate("תמורה",		 65,	3),
		new Tractate("כריתות",		 54,	3),
		new Tractate("מעילה",		 41,	3),
		new Tractate("תמיד",			 17,	50),
		new Tractate("נדה",			143,	3)
	};
	
	public static String getDafYomi(DualCalendarDate date) {
		int delta;
		int absoluteDay = date.hebrew.absoluteDay;
		if (absoluteDay < 2093727) return "";	// date of first daf yomi
		delta = (absoluteDay - 2093727) % 5416;
		int nTractate = 0;
		while (nTractate<tractates.length && delta>=tractates[nTractate].pages) {
			delta -= tractates[nTractate].pages;
			nTractate++;
		}
		// startAmud shifts the offset onto the tractate's first side, and odd totals get the "."
		// side. For delta 0 in the first entry the total is 3, giving "." and page (3+1)/2 = 2;
		// delta 1 gives 4, ":" and page 2.
		delta += tractates[nTractate].startAmud;
		String amud = delta % 2 == 1 ? "." : ":";
		delta = (delta + 1) / 2;
		StringBuilder buf = new StringBuilder(8);
		FontUtil.appendHebrew(buf, delta, false, false);

		return String.format("%s %s%s", tractates[nTractate].name, buf.toString(), amud);
	}
	
	public static String getUnitName(boolean isHakhel) {
		if (isHakhel) {
			return "ימוי דומע";	// Yamuy Domei'ah
		} else {
			return "עמוד יומי";	// Amud Yomi
		}
	}
	
	static final class Tractate {
		final String name;
		short pages;
		short startAmud;
		
		Tractate(String inName, int inPages, int inStartAmud) {
			name = inName;
			pages = (short)inPages;
			startAmud = (short)inStartAmud;
		}
	}
}
