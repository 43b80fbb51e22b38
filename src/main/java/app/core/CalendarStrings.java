package app.core;

import android.content.Context;
import android.util.SparseArray;

/**
 * Supplies label strings in one of two styles. alts picks the style and is fixed at construction.
 */
public final class CalendarStrings {
	/**
	 * Each array is keyed by resource id and loaded once. Cached arrays are never dropped, and the
	 * same array instance is returned every time.
	 */
	private SparseArray<String[]> stringArrayCache = new SparseArray<String[]>(32);
	Context ctx;
	boolean alts;

	CalendarStrings(Context c, boolean useAlts) {
		// Holds the application context, so this cache does not keep an Activity alive.
		ctx = c.getApplicationContext();
		alts = useAlts;
	}
	
	
	// type picks one of three string arrays; alts switches to the second set of three
	final String getPrefixName(int month, int type) {
		final int arrays[] = {2130903066, 2130903064, 2130903062, 2130903065, 2130903063, 2130903061};
		return getStringFromArray(arrays[ ((alts) ? (3) : (0)) + type], month);
	}

	final String getSuffixName(int weekday, int type) {
		final int arrays[] = {2130903072, 2130903070, 2130903068, 2130903071, 2130903069, 2130903067};
		return getStringFromArray(arrays[ ((alts) ? (3) : (0)) + type], weekday);
	}
	
	final String getUnitName(int unit, int type) {
		final int arrays[] = {2130903054, 2130903052, 2130903050, 2130903053, 2130903051, 2130903049};
		return getStringFromArray(arrays[ ((alts) ? (3) : (0)) + type], unit);
	}
	
	final String getTensName(int tens, int type) {
		final int arrays[] = {2130903060, 2130903058, 2130903056, 2130903059, 2130903057, 2130903055};
		return getStringFromArray(arrays[ ((alts) ? (3) : (0)) + type], tens);
	}
	
	
	final String getOrdinalName(int num, int type) {
		final int arrays[] = {2130903048, 2130903046, 2130903044, 2130903047, 2130903045, 2130903043};
		return getStringFromArray(arrays[ ((alts) ? (3) : (0)) + type], num);
	}
	
	final String getCycleName(int num, int type) {
		final int arrays[] = {2130903084, 2130903082, 2130903080, 2130903083, 2130903081, 2130903079};
		return getStringFromArray(arrays[ ((alts) ? (3) : (0)) + type], num);
	}
	
	final String getPeriodName(int num, int type) {
		final int arrays[] = {2130903078, 2130903076, 2130903074, 2130903077, 2130903075, 2130903073};
		return getStringFromArray(arrays[ ((alts) ? (3) : (0)) + type], num);
	}
	
	/**
	 * Retrieves a day label in the current style
	 * @param langOnly Selects which of the two day labels to use
	 * @return The day label
	 */
	public final String getShortDayLabel(boolean langOnly) {
		return ctx.getResources().getString(alts ? ((langOnly) ? (2131755179) : (2131755178)) : ((langOnly) ? (2131755332) : (2131755331)));
	}
	
	/**
	 * Retrieves a month label in the current style
	 * @param month The month; 1 selects its own label
	 * @return Month-label appropriate for current style
	 */
	public final String getMonthLabel(int month) {
		return ctx.getResources().getString(alts ? ((month==1) ? (2131755152) : (2131755185)) : ((month==1) ? (2131755305) : (2131755338)));
	}
	
	/**
	 * Retrieves a week label in the current style
	 * @param zayin Selects which of the two week labels to use
	 * @return The week label
	 */
	public final String getWeekLabel(boolean zayin) {
		return ctx.getResources().getString(alts ? ((zayin) ? (2131755191) : (2131755190)) : ((zayin) ? (2131755344) : (2131755343)));
	}
	
	/**
	 * Retrieve the string to display for the year in its appropriate style
	 * @param year The year; Hebrew letters are used in the alternative style
	 * @param short_legend Selects which of the two year formats to use
	 * @return The formatted year, or an empty string for year 0
	 */
	public final String getYearLabel(int year, boolean short_legend) {
		// Year 0 never reaches toHebrewString, so its zero word never appears here.
		if (year != 0) {
			return (alts ? ctx.getResources().getString(short_legend ? 2131755163 : 2131755162,FontUtil.toHebrewString(year,false,true)) : ctx.getResources().getString(short_legend ? 2131755315 : 2131755314,Integer.toString(year)));
		}
		else {
			return "";
		}
	}
	
	/**
	 * Retrieves one of three count labels in the current style
	 * @param index 0, 1 or 2
	 * @return The label for the given index
	 */
	public final String getCountLabel(int index) {
		// Only 0, 1 and 2 select a resource; any other index leaves id at 0.
		int id = 0;
		switch (index) {
			case 0:
				id = (alts) ? 2131755224 : 2131755377;
				break;
			case 1:
				id = (alts) ? 2131755223 : 2131755376;
				break;
			case 2:
				id = (alts) ? 2131755222 : 2131755375;
		}
		
		return ctx.getResources().getString(id);
	}
	
	/**
	 * Retrieves the string to display for first, second and third in the current style
	 * @param index 0, 1 or 2
	 * @return The label for the given index
	 */
	public final String getOrderLabel(int index) {
		int id = 0;
		switch (index) {
			case 0:
				id = (alts) ? 2131755133 : 2131755286;
				break;
			case 1:
				id = (alts) ? 2131755132 : 2131755285;
				break;
			case 2:
				id = (alts) ? 2131755131 : 2131755284;
		}
		
		return ctx.getResources().getString(id);
	}
	
	/**
	 * Retrieves an era label in the current style
	 * @param langOnly Selects which of the two era labels to use
	 * @return The era label
	 */
	public final String getEraLabel(boolean langOnly) {
		return ctx.getResources().getString(alts ? ((langOnly) ? (2131755100) : (2131755099)) : ((langOnly) ? (2131755253) : (2131755252)));
	}
	
	final String getStringFromArray(int resid, int index) {
		final String[] cached = stringArrayCache.get(resid);

		// An index outside the array throws, both on a cache hit and on a miss.
		if (cached != null)
			return cached[index];
		else {
			final String[] READ_ONLY = ctx.getResources().getStringArray(
					resid);
			stringArrayCache.put(resid, READ_ONLY);
			return READ_ONLY[index];
		}
	}
}
