/*
 * Shows one day's information page in a pager: the fragment builds or reuses an InfoViewItem for
 * each page index, and that item fills its text views whenever the date changes. onDateChanged
 * asks a HolidayFinder for holiday names, candle lighting, parsha, rosh chodesh, omer count,
 * Pirkei Avot and special days. It collects each into its own reusable StringBuilder and hides any
 * view whose text ends up empty. It also shows the molad in one of two layouts, plus learning rows
 * that are built lazily and chosen by preferences. The builders and info holders are made once in
 * init and reset on every date change.
 */
package com.nortetec.hebdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortetec.hebdate.CustomPageAdapter.CustomPageAdapterItem;
import com.nortetec.hebdate.calendar.DateFormatter;
import com.nortetec.hebdate.calendar.HolidayFinder;
import com.nortetec.hebdate.calendar.HolidayNameFormatter;
import com.nortetec.hebdate.calendar.MoladCalculator;
import com.nortetec.hebdate.calendar.ParshaInfo;
import com.nortetec.hebdate.calendar.learning.ChafetzChaimCalculator;
import com.nortetec.hebdate.calendar.learning.DafYomiCalculator;
import com.nortetec.hebdate.calendar.learning.DafYomiInfo;
import com.nortetec.hebdate.calendar.learning.MishnaCalculator;
import com.nortetec.hebdate.calendar.learning.RambamCalculator;
import com.nortetec.hebdate.calendar.learning.TanyaCalculator;
import com.nortetec.hebdate.calendar.learning.YerushalmiCalculator;
import com.nortetec.hebdate.calendar.learning.YerushalmiInfo;

public class InfoFragment extends DayFragment {
	/**
	 * Creates the fragment already set to the given day, so callers need no separate setup call.
	 */
	static public InfoFragment showDay(int day) {
		InfoFragment fragment = new InfoFragment();
		fragment.setCurrentDay(day);
		return fragment;
	}

	@Override
	public final CustomPageAdapterItem createItem(int page,
			CustomPageAdapterItem previousInstance) {
		// A recycled item passed in by the pager is reused, keeping its views and builders; only a
		// null previous instance builds a new view. The page index is passed on directly as the
		// day.
		InfoViewItem item = (InfoViewItem) previousInstance;
		if (item == null) {
			item = new InfoViewItem(this.getActivity());
		}
		item.setDay(page);
		return item;
	}

	@Override
	public final String getTitle() {
		return "info";
	}

	@Override
	final String getPreferenceKey() {
		return "preferences_info_view_font_scale";
	}

	@Override
	public final int getHeaderResId() {
		return 6;
	}

	static public class InfoViewItem extends DayViewItem {
		/**
		 * These result holders and the builders below stay null until init runs; after that they
		 * are cleared with setLength(0) on each date change rather than re-created.
		 */
		DafYomiInfo dafYomiInfo;
		YerushalmiInfo yerushalmiInfo;

		StringBuilder candleLightingText;
		StringBuilder parshaText;
		StringBuilder holidayText;
		StringBuilder roshChodeshText;
		StringBuilder sefiraText;
		StringBuilder pirkeiAvotText;
		StringBuilder specialText;
		ParshaInfo parshaInfo;
		StringBuilder learningText;

		public InfoViewItem(Context context) {
			super(context);
		}

		@Override
		final int getLayoutResId() {
			return R.layout.info_view;
		}

		@Override
		final void init() {
			super.init();

			learningText = new StringBuilder();

			candleLightingText = new StringBuilder();
			parshaText = new StringBuilder();
			holidayText = new StringBuilder();
			roshChodeshText = new StringBuilder();
			sefiraText = new StringBuilder();
			pirkeiAvotText = new StringBuilder();
			specialText = new StringBuilder();
			parshaInfo = new ParshaInfo();

			dafYomiInfo = new DafYomiInfo();
			yerushalmiInfo = new YerushalmiInfo();

			// With Hebrew display and option one both on, the molad header gets its reversed text,
			// matching the character reversal applied to the texts in onDateChanged.
			if (HebDate.usesHebrewDisplay() && HebDate.hasOptionOneValue()) {
				(((TextView) findViewById(R.id.molad_header_rtl)))
						.setText(R.string.calendar_holiday_name_hebrew_molad_reversed_header);
			}

			applyFontScale();
		}

		@Override
		final void onDateChanged() {
			super.onDateChanged();

			DateFormatter formatter = dateModel.getDateFormatter();
			HolidayFinder finder = new HolidayFinder(getContext(), dateModel,
					CalendarPreferenceActivity.isHolidayIsrael(),
					CalendarPreferenceActivity.isShowSecularHolidays());
			HolidayNameFormatter hf = finder.getNameFormatter();
			// These holiday bit flags decide below whether a parsha is looked up and whether the
			// molad is shown.
			int retval = finder.getHolidayFlags();

			boolean hebrewDisplay = HebDate.usesHebrewDisplay();
			holidayText.setLength(0);
			candleLightingText.setLength(0);
			finder.appendHolidayNames(holidayText);
			finder.appendCandleLighting(candleLightingText);

			parshaText.setLength(0);
			// Parsha text is built only when the finder reports day of week 6. If any flag under
			// the 983055 mask is set, count is forced to 0, so the reused parshaInfo cannot show a
			// parsha left over from an earlier date.
			if (finder.getDayOfWeek() == 6) {
				if ((retval & 983055) == 0) {
					finder.fillParsha(parshaInfo);
				} else {
					parshaInfo.count = 0;
				}
				Resources r = this.getResources();
				String prefix = r
						.getString(CalendarPreferenceActivity
								.isShowNamesInHebrew() ? R.string.calendar_parsha_name_hebrew_parshas
								: R.string.calendar_parsha_name_local_parshas);

				// Count 2 joins both names with " - ", count 1 shows the first name alone, and any
				// other count leaves the text empty so the view is hidden.
				if (parshaInfo.count == 2) {
					parshaText.append(prefix).append(" ").append(parshaInfo.firstName)
							.append(" - ").append(parshaInfo.secondName);
				} else if (parshaInfo.count == 1)
					parshaText.append(prefix).append(" ").append(parshaInfo.firstName);
			}

			roshChodeshText.setLength(0);
			int roshChodesh = finder.getRoshChodesh();
			// A value of 2 or -1 gets a Hebrew or digit prefix before the rosh chodesh name; any
			// other nonzero value gets the name with no prefix.
			if (roshChodesh != 0) {
				if (roshChodesh == 2) {
					roshChodeshText.append(hebrewDisplay ? "\u05d1' \u05d3"
							: "2 ");
				} else if (roshChodesh == -1) {
					roshChodeshText.append(hebrewDisplay ? "\u05d0' \u05d3"
							: "1 ");
				}
				roshChodeshText.append(hf.getRoshChodeshName(false));
				roshChodeshText.append(" ");
				int month = dateModel.getMonth(true);
				// For -1 the following month is named: month 5 is shown with month 6's name.
				if (roshChodesh == -1)
					++month;
				roshChodeshText.append(formatter.getMonthFormatter().getMonthName(month));
			}

			String[] molad = null;
			// The molad is computed on any rosh chodesh day, or when the flags equal exactly 1,
			// using the same -1 month shift; otherwise molad stays null and both molad layouts are
			// hidden.
			if (roshChodesh != 0 || retval == 1) {
				int year = dateModel.getYear(true);
				int month = dateModel.getMonth(true);
				if (roshChodesh == -1)
					++month;
				molad = new MoladCalculator(year, month).getMoladParts(hebrewDisplay,
						HebDate.hasOptionOneValue());
			}

			sefiraText.setLength(0);
			byte sefira = finder.getOmerDay();
			// Omer day 0 means there is no count; day 33 is shown only outside Hebrew display.
			if (sefira != 0 && (sefira != 33 || !hebrewDisplay)) {
				sefiraText.append(hf.getOmerText(sefira, false));
			}

			pirkeiAvotText.setLength(0);
			int avot = finder.getPirkeiAvotChapter();
			// The finder must return 0 to 9 here. Values 1 to 6 map to single chapters and 7 to 9
			// to chapter pairs through index avot - 1, so a value of 8 gives "3-4".
			if (avot != 0) {
				if (hebrewDisplay) {
					String[] pa__ = new String[] { "א", "ב", "ג", "ד", "ה",
							"ו", "א-ב", "ג-ד", "ה-ו" };
					pirkeiAvotText.append("פרקי אבות ").append(pa__[avot - 1]);
				} else {
					String[] pa__ = new String[] { "1", "2", "3", "4", "5",
							"6", "1-2", "3-4", "5-6" };
					pirkeiAvotText
							.append(getResources()
									.getString(
											R.string.calendar_holiday_name_local_pirkei_avot,
											pa__[avot - 1]));
				}
			}

			specialText.setLength(0);
			// Only the highest-ranked special day present is shown: primary before secondary,
			// secondary before tertiary.
			if (finder.hasPrimarySpecialDay()) {
				specialText.append(hf.getPrimarySpecialDayName(false));
			} else if (finder.hasSecondarySpecialDay()) {
				specialText.append(hf.getSecondarySpecialDayName(false));
			} else if (finder.hasTertiarySpecialDay()) {
				specialText.append(hf.getTertiarySpecialDayName(false));
			}

			// With Hebrew display and option one, every text is reversed character by character
			// after it is fully built and before it is set on its view.
			if (hebrewDisplay && HebDate.hasOptionOneValue()) {
				candleLightingText.reverse();
				parshaText.reverse();
				holidayText.reverse();
				roshChodeshText.reverse();
				sefiraText.reverse();
				pirkeiAvotText.reverse();
				specialText.reverse();
			}

			// setTextViewText hides each view whose text is empty, so sections with nothing for
			// this date take no space.
			setTextViewText(this, R.id.holiday, holidayText.toString());
			setTextViewText(this, R.id.candle_lighting,
					candleLightingText.toString());
			setTextViewText(this, R.id.parsha, parshaText.toString());
			setTextViewText(this, R.id.rosh_chodesh, roshChodeshText.toString());
			setTextViewText(this, R.id.sefira, sefiraText.toString());
			setTextViewText(this, R.id.pirkei_avos, pirkeiAvotText.toString());
			setTextViewText(this, R.id.special, specialText.toString());

			if (molad == null) {
				this.findViewById(R.id.molad_ltr).setVisibility(View.GONE);
				this.findViewById(R.id.molad_rtl).setVisibility(View.GONE);
			} else {
				if (hebrewDisplay) {
					this.findViewById(R.id.molad_ltr).setVisibility(View.GONE);
					this.findViewById(R.id.molad_rtl).setVisibility(View.VISIBLE);
					
					// The molad parts are read in day, hours, minutes, chalokim order to match the
					// four views.
					setTextViewText(this, R.id.molad_day_rtl, molad[0]);
					setTextViewText(this, R.id.molad_hours_rtl, molad[1]);
					setTextViewText(this, R.id.molad_minutes_rtl, molad[2]);
					setTextViewText(this, R.id.molad_chalokim_rtl, molad[3]);
				} else {
					this.findViewById(R.id.molad_ltr).setVisibility(View.VISIBLE);
					this.findViewById(R.id.molad_rtl).setVisibility(View.GONE);
					
					setTextViewText(this, R.id.molad_day_ltr, molad[0]);
					setTextViewText(this, R.id.molad_hours_ltr, molad[1]);
					setTextViewText(this, R.id.molad_minutes_ltr, molad[2]);
					setTextViewText(this, R.id.molad_chalokim_ltr, molad[3]);
				}
			}

			SharedPreferences prefs = CalendarPreferenceActivity
					.getPreferences(this.getContext());
			boolean showDaf = prefs.getBoolean(
					"preferences_learning_show_dafyomi", true);
			boolean showYerushalmi = prefs.getBoolean(
					"preferences_learning_show_yerushalmi", true);
			boolean showMishna = prefs.getBoolean(
					"preferences_learning_show_mishna", true);
			boolean showChafetzChaim = prefs.getBoolean(
					"preferences_learning_show_chafetzchaim", true);
			boolean showRambamOne = prefs.getBoolean(
					"preferences_learning_show_rambam_one", true);
			boolean showRambamThree = prefs.getBoolean(
					"preferences_learning_show_rambam_three", true);
			boolean showTanya = prefs.getBoolean(
					"preferences_learning_show_tanya", true);
			boolean showMaharan = prefs.getBoolean(
					"preferences_learning_show_maharan", true);

			LinearLayout layout = (LinearLayout) findViewById(R.id.learning_layout);
			final boolean optionOne = HebDate.hasOptionOneValue();
			// Every tagged learning row is hidden first. setLearningRow then makes visible only
			// rows that get text for this date, so a row that is disabled in settings or empty
			// today stays hidden.
			for (int i = 0; i < layout.getChildCount(); i++) {
				View child = layout.getChildAt(i);
				if (child.getTag() instanceof String) {
					child.setVisibility(View.GONE);
				}
			}
			if (showDaf) {
				learningText.setLength(0);
				DafYomiCalculator.calculate(dateModel, dafYomiInfo);
				// Each learning source follows the same steps: clear the shared learningText,
				// append the result, skip the row when it is empty, reverse it under option one,
				// and show it under a label already stored reversed for option one.
				if (dafYomiInfo.text.length() > 0) {
					learningText.append(dafYomiInfo.text);
					if (HebDate.hasOptionOneValue()) {
						learningText.reverse();
					}
					setLearningRow(layout, optionOne ? "ילבב" : "בבלי",
							learningText.toString());
				}
			}
			if (showYerushalmi) {
				learningText.setLength(0);
				YerushalmiCalculator.calculate(dateModel, yerushalmiInfo);
				if (yerushalmiInfo.text.length() > 0) {
					learningText.append(yerushalmiInfo.text);
					if (optionOne) {
						learningText.reverse();
					}
					setLearningRow(layout, optionOne ? "ימלשורי" : "ירושלמי",
							learningText.toString());
				}
			}
			if (showMishna) {
				learningText.setLength(0);
				learningText.append(MishnaCalculator.calculate(dateModel));
				if (learningText.length() > 0) {
					if (optionOne) {
						learningText.reverse();
					}
					setLearningRow(layout, optionOne ? "הנשמ" : "משנה",
							learningText.toString());
				}
			}
			if (showRambamOne) {
				learningText.setLength(0);
				learningText.append(RambamCalculator.calculate(dateModel, false));
				if (learningText.length() > 0) {
					if (optionOne) {
						learningText.reverse();
					}
					setLearningRow(layout, optionOne ? "א - ם\"במר"
							: "רמב\"ם - א", learningText.toString());
				}
			}
			if (showRambamThree) {
				learningText.setLength(0);
				learningText.append(RambamCalculator.calculate(dateModel, true));
				if (learningText.length() > 0) {
					if (optionOne) {
						learningText.reverse();
					}
					setLearningRow(layout, optionOne ? "ג - ם\"במר"
							: "רמב\"ם - ג", learningText.toString());
				}
			}
			if (showTanya) {
				learningText.setLength(0);
				learningText.append(TanyaCalculator.calculate(dateModel));
				if (learningText.length() > 0) {
					if (optionOne) {
						learningText.reverse();
					}
					setLearningRow(layout, optionOne ? "אינת" : "תניא",
							learningText.toString());
				}
			}
			if (showMaharan) {
				learningText.setLength(0);
				// maharanText is the same builder as learningText, so the empty check below sees
				// the text appended to it.
				StringBuilder maharanText = learningText;
				// The day number is shifted by a fixed offset; days before the cycle start get
				// empty text and no row.
				int dayNumber = dateModel.getDayNumber() - 2092591;
				String maharan;
				if (dayNumber < 10363) {
					maharan = "";
				} else {
					// 331-page cycle: part 1 covers the first 244 pages, part 2 the rest
					dayNumber -= 10363;
					// Worked through: dayNumber 0 gives page 1, part 1, side 0, daf 1; dayNumber 1
					// gives page 2, side 1, still daf 1, so each daf spans two days with
					// alternating sides. dayNumber 244 gives page 245, which moves to part 2 and
					// restarts at daf 1. dayNumber 330 gives part 2, daf 44, side 0, and dayNumber
					// 331 wraps back to part 1, daf 1.
					int page = dayNumber % 331 + 1;
					int part = page / 245 + 1;
					if (page >= 245) {
						page -= 245;
						page++;
					}
					int side = (page + 1) % 2;
					page++;
					int daf = page / 2;
					StringBuilder builder = new StringBuilder();
					builder.append("\u05d7\u05dc\u05e7 ");
					// Part and side each choose between two single-letter strings; part 1 and side
					// 0 take the first of the pair.
					builder.append(part == 1 ? "\u05d0" : "\u05d1");
					builder.append(" \u05d3\u05e3 ");
					HebrewNumberFormatter.append(builder, daf, false, false);
					maharan = builder.append(" \u05e2\u05de\u05d5\u05d3 ")
							.append(side == 1 ? "\u05d1" : "\u05d0").toString();
				}
				maharanText.append(maharan);
				if (learningText.length() > 0) {
					if (optionOne) {
						learningText.reverse();
					}
					setLearningRow(layout, optionOne ? "ן\"רהומ" : "מוהר\"ן",
							learningText.toString());
				}
			}
			if (showChafetzChaim) {
				learningText.setLength(0);
				learningText.append(ChafetzChaimCalculator.calculate(dateModel));
				if (learningText.length() > 0) {
					if (optionOne) {
						learningText.reverse();
					}
					setLearningRow(layout, optionOne ? "םייח ץפח" : "חפץ חיים",
							learningText.toString());
				}
			}
		}

		private void setLearningRow(ViewGroup layout, String name,
				String text) {
			// Rows are found by their label tag and inflated only the first time a label is used,
			// then appended at the end, so rows keep the order in which their labels first
			// appeared. Labels differ with option one, so both forms can exist, and the hide loop
			// covers both.
			View row = layout.findViewWithTag(name);
			if(row == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
						(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.info_layout_learning, null);
				row.setTag(name);
				scaleViews((ViewGroup) row);
				layout.addView(row);
			}
			
			TextView nameView = ((TextView) row.findViewById(R.id.name));
			nameView.setTypeface(HebDate.getTypeface(false));
			nameView.setText(name);
			// The learning text takes the name's colors and has its click handling cleared, so the
			// row reads as plain text.
			ColorStateList colors = nameView.getTextColors();

			TextView colonView = ((TextView) row.findViewById(R.id.colon));
			colonView.setTypeface(HebDate.getTypeface(false));
			TextView learningView = (TextView) row.findViewById(R.id.learning);
			learningView.setTypeface(HebDate.getTypeface(false));
			learningView.setText(text);
			learningView.setClickable(false);
			learningView.setOnClickListener(null);
			learningView.setTextColor(colors);
			
			row.setVisibility(View.VISIBLE);
			row.requestLayout();
		}

		private static void setTextViewText(View v, int resId, String text) {
			TextView textView = (TextView) v.findViewById(resId);
			textView.setTypeface(HebDate.getTypeface(false));
			textView.setText(text);
			// The check reads the text the view holds after setText: an empty string hides the
			// view, and any text makes it visible again.
			textView.setVisibility(textView.getText().length() <= 0 ? View.GONE
					: View.VISIBLE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
}
