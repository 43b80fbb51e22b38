/*
 * Renders the wide "today" widget as a set of bitmaps pushed into RemoteViews. createViews takes
 * the current calendar state from buildState and draws a gradient background whose alpha comes
 * from the transparency setting. It then draws the Hebrew date (day, weekday, month, year) and the
 * Gregorian date (day, weekday, month, year) as separate text bitmaps. Next it gathers the day's
 * events and each learning schedule enabled in cfg.limudim into one list of lines, which is drawn
 * into the bottom area. When the font flags say so, Hebrew strings are reversed before drawing,
 * and a tap on the widget opens the launcher activity.
 */
package com.nortetec.hebdate;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import com.nortetec.hebdate.appwidget.HebDateAppWidgetConfigure;

import java.util.ArrayList;
import java.util.Calendar;

import app.core.DafYomi;
import app.core.HalfMonthCycleDecoder;
import app.core.HebDateApplication;
import app.core.HebrewDate;
import app.core.HebrewDateFormatter2;
import app.core.HebrewDateInfo;
import app.core.HebrewMonthCycleDecoder;
import app.core.FontUtil;
import app.core.BibleBookIndex;
import app.core.ChapterLabel;
import app.core.DualCalendarDate;
import app.core.MessageTable;
import app.core.MishnehTorahIndex;
import app.core.Prefs;
import app.core.ShulchanAruchCycle;
import app.core.SnackbarCallback;
import app.core.StringTable;
import app.core.TractateIndex;
import app.core.WidgetProvider;

public class TodaysDateProvider extends WidgetProvider {

	
	/**
	 * Builds the whole view tree on each call; the Hebrew and Gregorian parts both come from the
	 * same CalendarState, so the two dates stay in step with the dusk setting passed to
	 * buildState.
	 */
	@Override
	public final RemoteViews createViews(Context c, HebDateAppWidgetConfigure.WidgetSettings cfg)
	{
		final RemoteViews views = super.createRemoteViews(c, cfg, R.layout.widget_todays_date);

		CalendarState calState = buildState(cfg.dusk);
		Calendar calendar = calState.calendar;
		DualCalendarDate dhd = calState.hebDate;

		int opacity = cfg.transparency;
		// Turns the transparency percent into an 8-bit alpha: 0 gives 255 (opaque), 100 gives 0,
		// and 25 gives round(75 * 255 / 100) = round(191.25) = 191.
		int alpha = Math.round(((100 - opacity) * 255.0f / 100.0f));
		
		Resources res = c.getResources();
		
		// Draw background 		
		Bitmap background = createGradientBitmap(
			c, widthDp,
			res.getDimensionPixelSize(R.dimen.today_widget_6x1_height),
			alpha << 24 | (theme.gradientStart & 0xffffff),
			alpha << 24 | (theme.gradientEnd & 0xffffff),
			false);
		// The alpha byte of each gradient colour was replaced by the computed alpha through alpha
		// << 24 | (colour & 0xffffff), so the transparency setting governs the whole background;
		// this bitmap's width is reused below to limit the bottom text.
		views.setImageViewBitmap(R.id.widget_background, background);

        // Text sizes and fonts
        final int primaryTextSize = res.getDimensionPixelSize(R.dimen.today_widget_6x1_primary_text_size) * 4 / 5;
        final float secondaryHebDateSize = res.getDimensionPixelSize(R.dimen.today_widget_secondary_heb_date_size);
        final float secondaryDateSize = res.getDimensionPixelSize(R.dimen.today_widget_secondary_date_size);
        final float yearSize = res.getDimensionPixelSize(R.dimen.today_widget_year_size);
        // Only the learning-line size follows cfg.fontSize; the date sizes come straight from the
        // dimensions. The primary size above is scaled in integer pixels, so a 50 px dimension
        // becomes 50 * 4 / 5 = 40 px.
        final float limudSize = res.getDimensionPixelSize(R.dimen.today_widget_limud_size) * cfg.fontSize;
        // Three typefaces are loaded from assets on each call: the regular one for weekdays, years
        // and the bottom lines, the bold one for month names, and the David font for both
        // day-of-month numbers.
        Typeface defaultTf = Typeface.createFromAsset(c.getAssets(), "fonts/roboto-regular.ttf");
        Typeface boldTf = Typeface.createFromAsset(c.getAssets(), "fonts/roboto-bold.ttf");
        Typeface secondaryTf = Typeface.createFromAsset(c.getAssets(), "fonts/david-bold.ttf");
        
		// Bit 0 of the font flags tells that Hebrew text has to be reversed before drawing
        final boolean forceRTL;
        // A negative stored direction means there is no user choice, so the default typeface is
        // probed with FontUtil.checkFontSupport and its flags are used instead.
        int corrections = Prefs.getHebrewTextDirection();
        if (corrections < 0) {
        	corrections = FontUtil.checkFontSupport(c, defaultTf);
        }
        forceRTL = (corrections & 1) == 1;
		// Separate the text areas when the widget is wide enough
        int x1Dp = res.getDimensionPixelSize(R.dimen._24dp);
		// RemoteViews.setViewPadding exists only from API 16, so older devices skip the padding.
		// The width must also be at least twice the 24dp dimension before both day numbers get
		// side margins.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && widthDp >= x1Dp + x1Dp) {
			int margin = res.getDimensionPixelSize(R.dimen._6dp);
			views.setViewPadding(R.id.day_of_month, margin, 0, margin, 0);
			views.setViewPadding(R.id.secondary_day_of_month, margin, 0, margin, 0);
		}
        
        StringBuilder sb = new StringBuilder();
    	
    	// Hebrew date
    	sb.append(FontUtil.toHebrewString(dhd.hebrew.dayOfMonth + 1, false, false));
        if (forceRTL) sb.reverse();
        // Both large day numbers use createFittedTextBitmap, while the other fields use
        // createTextBitmap.
        Bitmap hebDayBmp = createFittedTextBitmap(sb.toString(), primaryTextSize, secondaryTf, theme.argbColor);
        views.setImageViewBitmap(R.id.day_of_month, hebDayBmp);
        
        // The builder is reused for each string, so it must be cleared before appending.
        sb.setLength(0);
        sb.append(HebrewDate.dayNames[dhd.hebrew.dayOfWeek]);
        if (forceRTL) sb.reverse();
    	final Bitmap hebWeekdayBmp = createTextBitmap(sb.toString(),
    			defaultTf, secondaryDateSize, theme.darkColor, false, true, 999999);        
    	views.setImageViewBitmap(R.id.weekday, hebWeekdayBmp);
        
    	// The month name is given forceRTL and handles its own ordering, so it does not go through
    	// the builder.
    	final Bitmap hebMonthBmp = createTextBitmap(dhd.hebrew.month.getMonthName(dhd.hebrew.monthIndex, forceRTL),
    			boldTf, secondaryHebDateSize, theme.argbColor, false, true, 999999);
    	views.setImageViewBitmap(R.id.month, hebMonthBmp);
    	
    	// Only three digits of the year are shown: year + 1, then modulo 1000, so a year field of
    	// 5784 gives 5785 % 1000 = 785. The converter handles the reversal and the end-letter
    	// choice.
    	final Bitmap hebYearBmp = createTextBitmap(FontUtil.toHebrewString((dhd.hebrew.month.year + 1) % 1000, forceRTL, true, Prefs.isUseEndLettersInHebrewYears()),
    			defaultTf, yearSize, theme.darkColor, false, true, 999999);
    	views.setImageViewBitmap(R.id.year, hebYearBmp);
    	
    	// Gregorian date
    	final Bitmap dowBmp = createFittedTextBitmap(DateFormat.format("d", calendar).toString(),
    			primaryTextSize, secondaryTf, theme.argbColor);
    	views.setImageViewBitmap(R.id.secondary_day_of_month, dowBmp);
    	
        // The Gregorian fields format the same Calendar with DateFormat patterns ("d" day number,
        // "E" weekday, "MMM" month, "yyyy" year) and are never reversed.
        final Bitmap dowLblBmp = createTextBitmap(DateFormat.format("E", calendar).toString(),
    			defaultTf, secondaryDateSize, theme.darkColor, false, true, 999999);        
    	views.setImageViewBitmap(R.id.secondary_weekday, dowLblBmp);
    	
        final Bitmap monthBmp = createTextBitmap(DateFormat.format("MMM", calendar).toString(),
    			boldTf, secondaryHebDateSize, theme.argbColor, false, true, 999999);        
    	views.setImageViewBitmap(R.id.secondary_month, monthBmp);
    	
    	final Bitmap yearBmp = createTextBitmap(DateFormat.format("yyyy", calendar).toString(),
    			defaultTf, yearSize, theme.darkColor, false, true, 999999);         
    	views.setImageViewBitmap(R.id.secondary_year, yearBmp);
    	
        // Holds each bottom line in display order: events first, then schedules in the fixed order
        // of the blocks below.
        ArrayList<String> descriptions = new ArrayList<String>();
        
    	// Events of the day, then the enabled daily learning schedules
        HebrewDateInfo hi = new HebrewDateInfo(c, dhd, Prefs.isHolidayIsrael(), Prefs.isShowSecularHolidays(), true);
        // Events come from HebrewDateInfo using the Israel-holiday and secular-holiday
        // preferences, and collectEvents appends them into descriptions.
        hi.collectEvents(descriptions, cfg.dusk, 2, true);
		// A null map leaves only the events. Each key is tested with Boolean.TRUE.equals, so a
		// missing key or a null value counts as disabled. A schedule whose text is null or empty
		// adds no line, and each line takes the form "label:  text" with two spaces.
		if (cfg.limudim != null) {
			
			if (Boolean.TRUE.equals(cfg.limudim.get("preferences_learning_show_dafyomi"))) {
				HebrewMonthCycleDecoder.MonthCycleResult mcr = HebrewMonthCycleDecoder.decode(dhd);
				String label = HebrewMonthCycleDecoder.label(false);
				String text = mcr.text; 
				if (!TextUtils.isEmpty(text))
					descriptions.add(String.format("%s:  %s", label,text));
			}
			if (Boolean.TRUE.equals(cfg.limudim.get("preferences_learning_show_yerushalmi"))) {
				HalfMonthCycleDecoder.HalfMonthCycleResult hmcr = HalfMonthCycleDecoder.decode(dhd);
				String label = HalfMonthCycleDecoder.label(false);
				String text = hmcr.text; 
				if (!TextUtils.isEmpty(text))
					descriptions.add(String.format("%s:  %s", label,text));
			}
			if (Boolean.TRUE.equals(cfg.limudim.get("preferences_learning_show_amudyomi"))) {
				String label = DafYomi.getUnitName(false);
				String text = DafYomi.getDafYomi(dhd);
				if (!TextUtils.isEmpty(text))
					descriptions.add(String.format("%s:  %s", label,text));
			}
			if (Boolean.TRUE.equals(cfg.limudim.get("preferences_learning_show_nachyomi"))) {
				String label = BibleBookIndex.getNachYomiLabel(false);
				String text = BibleBookIndex.formatBibleReference(dhd);
				if (!TextUtils.isEmpty(text))
					descriptions.add(String.format("%s:  %s", label,text));
			}
			if (Boolean.TRUE.equals(cfg.limudim.get("preferences_learning_show_mishna"))) {
				String label = TractateIndex.getMishnaYomiLabel(false);
				String text = TractateIndex.formatDafLocation(dhd);
				if (!TextUtils.isEmpty(text))
					descriptions.add(String.format("%s:  %s", label,text));
			}
			if (Boolean.TRUE.equals(cfg.limudim.get("preferences_learning_show_mishna_perek"))) {
				String label = TractateIndex.getDafYomiLabel(false);
				String text = TractateIndex.formatMishnaChapter(dhd);
				if (!TextUtils.isEmpty(text))
					descriptions.add(String.format("%s:  %s", label,text));
			}
			if (Boolean.TRUE.equals(cfg.limudim.get("preferences_learning_show_halacha"))) {
				String label = ChapterLabel.getTitle(false);
				String text = ChapterLabel.formatDayLabel(dhd);
				if (!TextUtils.isEmpty(text))
					descriptions.add(String.format("%s:  %s", label,text));
			}
			if (Boolean.TRUE.equals(cfg.limudim.get("preferences_learning_show_rambam_one"))) {
				String label = MishnehTorahIndex.formatSeparator(false, false);				
				String text = MishnehTorahIndex.formatLearning(dhd, false);
				if (!TextUtils.isEmpty(text))
					descriptions.add(String.format("%s:  %s", label, text));
			}
			if (Boolean.TRUE.equals(cfg.limudim.get("preferences_learning_show_rambam_three"))) {
				String label = MishnehTorahIndex.formatSeparator(true, false);				
				String text = MishnehTorahIndex.formatLearning(dhd, true);
				if (!TextUtils.isEmpty(text))
					descriptions.add(String.format("%s:  %s", label, text));
			}
			if (Boolean.TRUE.equals(cfg.limudim.get("preferences_learning_show_tanya"))) {
				String label = MessageTable.pickWord(false);
				String text = MessageTable.getMessage(dhd);
				if (!TextUtils.isEmpty(text))
					descriptions.add(String.format("%s:  %s", label, text));
			}
			if (Boolean.TRUE.equals(cfg.limudim.get("preferences_learning_show_maharan"))) {
				// This is the only schedule whose label is a fixed literal rather than the result
				// of a call.
				String label = "ליקוטי  מוהר\"ן";
				String text = SnackbarCallback.dailyPageLabel(dhd);
				if (!TextUtils.isEmpty(text))
					descriptions.add(String.format("%s:  %s", label, text));
			}
			if (Boolean.TRUE.equals(cfg.limudim.get("preferences_learning_show_likutei_halochos"))) {
				String label = ShulchanAruchCycle.getTitle(false);
				String text = ShulchanAruchCycle.formatSectionLabel(dhd);
				if (!TextUtils.isEmpty(text))
					descriptions.add(String.format("%s:  %s", label, text));
			}
			if (Boolean.TRUE.equals(cfg.limudim.get("preferences_learning_show_chafetzchaim"))) {
				String label = HebrewDateFormatter2.label(false);
				String text = HebrewDateFormatter2.formatDate(dhd);
				if (!TextUtils.isEmpty(text))
					descriptions.add(String.format("%s:  %s", label, text));
			}
			
			// The two StringTable schedules share their lookup code and differ only in the index,
			// 0 or 1, passed to both pickLabel and lookup.
			if (Boolean.TRUE.equals(cfg.limudim.get("preferences_learning_show_dirshu_halacha"))) {
				String label = StringTable.pickLabel(0, false);
				String text = StringTable.lookup(dhd, 0);
				if (!TextUtils.isEmpty(text))
					descriptions.add(String.format("%s:  %s", label, text));
			}
			
			if (Boolean.TRUE.equals(cfg.limudim.get("preferences_learning_show_dirshu_mussar"))) {
				String label = StringTable.pickLabel(1, false);
				String text = StringTable.lookup(dhd, 1);
				if (!TextUtils.isEmpty(text))
					descriptions.add(String.format("%s:  %s", label, text));
			}

		}
    	
        // Copies the list into an array. When forceRTL is set, each whole line (label, colon and
        // any digits included) is reversed as one string.
        String[] holidayDesc = new String[descriptions.size()];
        for (int j = 0; j < holidayDesc.length; ++j) {
        	sb.setLength(0);
	        sb.append(descriptions.get(j));
	        if (forceRTL) sb.reverse();
            holidayDesc[j] = sb.toString();
        }
        
        // Sets the grey level of the bottom area: 255 on a light background and 64 on a dark one,
        // combined with the same alpha. With alpha 191 and a dark background this gives argb(191,
        // 64, 64, 64).
        int i = 0xff;
        if (cfg.darkBackground)
            i = 64;
		views.setInt(R.id.bottom_area, "setBackgroundColor",
            Color.argb(alpha, i, i, i));
        
        // Text is white on the dark background and black otherwise; the line width limit is the
        // background bitmap width less yearSize pixels.
        Bitmap holidayBackground = createTextLinesBitmap(holidayDesc, defaultTf, limudSize, cfg.darkBackground ? 0xffffffff : 0xff000000, background.getWidth() - (int) yearSize);        	
        // A null result leaves the bottom area showing only the colour set above.
        if (holidayBackground != null)
        	views.setImageViewBitmap(R.id.bottom_area, holidayBackground);
        
        // A tap anywhere opens the launcher activity with Intent_Action_Code 1; FLAG_IMMUTABLE is
        // required for PendingIntents on Android 12 and later.
        Intent intent = HebDateApplication.createLauncherIntent(c);
        intent.putExtra("Intent_Action_Code", 1);
		views.setOnClickPendingIntent(R.id.main_layout, PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        return views;
	}
	
}
