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
		final int arrays[] = {R.array.event_prefix_short, R.array.event_prefix_primary, R.array.event_prefix_full, R.array.event_prefix_short_he, R.array.event_prefix_primary_he, R.array.event_prefix_full_he};
		return getStringFromArray(arrays[ ((alts) ? (3) : (0)) + type], month);
	}

	final String getSuffixName(int weekday, int type) {
		final int arrays[] = {R.array.event_suffix_short, R.array.event_suffix_primary, R.array.event_suffix_full, R.array.event_suffix_short_he, R.array.event_suffix_primary_he, R.array.event_suffix_full_he};
		return getStringFromArray(arrays[ ((alts) ? (3) : (0)) + type], weekday);
	}
	
	final String getUnitName(int unit, int type) {
		final int arrays[] = {R.array.event_unit_short, R.array.event_unit_primary, R.array.event_unit_full, R.array.event_unit_short_he, R.array.event_unit_primary_he, R.array.event_unit_full_he};
		return getStringFromArray(arrays[ ((alts) ? (3) : (0)) + type], unit);
	}
	
	final String getTensName(int tens, int type) {
		final int arrays[] = {R.array.event_tens_short, R.array.event_tens_primary, R.array.event_tens_full, R.array.event_tens_short_he, R.array.event_tens_primary_he, R.array.event_tens_full_he};
		return getStringFromArray(arrays[ ((alts) ? (3) : (0)) + type], tens);
	}
	
	
	final String getOrdinalName(int num, int type) {
		final int arrays[] = {R.array.event_ordinal_short, R.array.event_ordinal_primary, R.array.event_ordinal_full, R.array.event_ordinal_short_he, R.array.event_ordinal_primary_he, R.array.event_ordinal_full_he};
		return getStringFromArray(arrays[ ((alts) ? (3) : (0)) + type], num);
	}
	
	final String getCycleName(int num, int type) {
		final int arrays[] = {R.array.event_cycle_short, R.array.event_cycle_primary, R.array.event_cycle_full, R.array.event_cycle_short_he, R.array.event_cycle_primary_he, R.array.event_cycle_full_he};
		return getStringFromArray(arrays[ ((alts) ? (3) : (0)) + type], num);
	}
	
	final String getPeriodName(int num, int type) {
		final int arrays[] = {R.array.event_period_short, R.array.event_period_primary, R.array.event_period_full, R.array.event_period_short_he, R.array.event_period_primary_he, R.array.event_period_full_he};
		return getStringFromArray(arrays[ ((alts) ? (3) : (0)) + type], num);
	}
	
	/**
	 * Retrieves a day label in the current style
	 * @param langOnly Selects which of the two day labels to use
	 * @return The day label
	 */
	public final String getShortDayLabel(boolean langOnly) {
		return ctx.getResources().getString(alts ? ((langOnly) ? (R.string.label_rosh_chodesh_short_he) : (R.string.label_rosh_chodesh_he)) : ((langOnly) ? (R.string.label_rosh_chodesh_short) : (R.string.label_rosh_chodesh)));
	}
	
	/**
	 * Retrieves a month label in the current style
	 * @param month The month; 1 selects its own label
	 * @return Month-label appropriate for current style
	 */
	public final String getMonthLabel(int month) {
		return ctx.getResources().getString(alts ? ((month==1) ? (R.string.label_rosh_chodesh_day1_he) : (R.string.label_rosh_chodesh_day2_he)) : ((month==1) ? (R.string.label_rosh_chodesh_day1) : (R.string.label_rosh_chodesh_day2)));
	}
	
	/**
	 * Retrieves a week label in the current style
	 * @param zayin Selects which of the two week labels to use
	 * @return The week label
	 */
	public final String getWeekLabel(boolean zayin) {
		return ctx.getResources().getString(alts ? ((zayin) ? (R.string.label_mevarchim_short_he) : (R.string.label_mevarchim_he)) : ((zayin) ? (R.string.label_mevarchim_short) : (R.string.label_mevarchim)));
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
			return (alts ? ctx.getResources().getString(short_legend ? R.string.label_omer_short_he : R.string.label_omer_he,FontUtil.toHebrewString(year,false,true)) : ctx.getResources().getString(short_legend ? R.string.label_omer_short : R.string.label_omer,Integer.toString(year)));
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
				id = (alts) ? R.string.label_tal_umatar_short_he : R.string.label_tal_umatar_short;
				break;
			case 1:
				id = (alts) ? R.string.label_tal_umatar_primary_he : R.string.label_tal_umatar_primary;
				break;
			case 2:
				id = (alts) ? R.string.label_tal_umatar_full_he : R.string.label_tal_umatar_full;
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
				id = (alts) ? R.string.label_eruv_short_he : R.string.label_eruv_short;
				break;
			case 1:
				id = (alts) ? R.string.label_eruv_primary_he : R.string.label_eruv_primary;
				break;
			case 2:
				id = (alts) ? R.string.label_eruv_full_he : R.string.label_eruv_full;
		}
		
		return ctx.getResources().getString(id);
	}
	
	/**
	 * Retrieves an era label in the current style
	 * @param langOnly Selects which of the two era labels to use
	 * @return The era label
	 */
	public final String getEraLabel(boolean langOnly) {
		return ctx.getResources().getString(alts ? ((langOnly) ? (R.string.label_birkat_hachama_short_he) : (R.string.label_birkat_hachama_he)) : ((langOnly) ? (R.string.label_birkat_hachama_short) : (R.string.label_birkat_hachama)));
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
