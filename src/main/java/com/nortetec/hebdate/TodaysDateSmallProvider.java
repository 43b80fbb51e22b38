/*
 * Renders the small "today" widget with the Hebrew date only. createViews takes the calendar state
 * from buildState and draws a gradient background. It then draws the day of month, month, year and
 * weekday as separate text bitmaps, reversing Hebrew text when the font flags call for it. Unlike
 * the wide widget, it shows no Gregorian date, events or learning lines; a tap opens the launcher
 * activity.
 */
package com.nortetec.hebdate;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.widget.RemoteViews;

import com.nortetec.hebdate.appwidget.HebDateAppWidgetConfigure;

import app.core.DualCalendarDate;
import app.core.HebDateApplication;
import app.core.HebrewDate;
import app.core.FontUtil;
import app.core.Prefs;
import app.core.WidgetProvider;

public class TodaysDateSmallProvider extends WidgetProvider {
	
	@Override
	public final RemoteViews createViews(Context c, HebDateAppWidgetConfigure.WidgetSettings cfg)
	{
		final RemoteViews views = super.createRemoteViews(c, cfg, R.layout.widget_todays_date_small);

		CalendarState calState = buildState(cfg.dusk);
		DualCalendarDate dhd = calState.hebDate;
		HebrewDate hd = dhd.hebrew;
		
		Resources res = c.getResources();

			// The theme gradient colours keep their own alpha here, with no transparency-derived
			// alpha applied, and the bitmap is sized to both widthDp and heightDp.
			Bitmap background = createGradientBitmap(c, widthDp, heightDp,
				theme.gradientStart,
    			theme.gradientEnd,
    			true);
    	views.setImageViewBitmap(R.id.widget_background, background);
    	final int primaryTextSize = res.getDimensionPixelSize(R.dimen.today_widget_4x1_primary_text_size);
        final float secondaryHebDateSize = res.getDimensionPixelSize(R.dimen.today_widget_4x1_secondary_heb_date_size);
        final float secondaryDateSize = res.getDimensionPixelSize(R.dimen.today_widget_4x1_secondary_date_size);
        final float yearSize = res.getDimensionPixelSize(R.dimen.today_widget_4x1_year_size);
        Typeface defaultTf = Typeface.createFromAsset(c.getAssets(), "fonts/roboto-regular.ttf");
        Typeface boldTf = Typeface.createFromAsset(c.getAssets(), "fonts/david-bold.ttf");
        
        // Bit 0 of the font flags tells that Hebrew text has to be reversed before drawing
        int corrections = Prefs.getHebrewTextDirection();
        // A negative stored direction means there is no user choice, so the default typeface is
        // probed with FontUtil.checkFontSupport instead.
        if (corrections < 0) {
        	corrections = FontUtil.checkFontSupport(c, defaultTf);
        }
        boolean forceRTL = (corrections & 1) == 1;
        
        // Here the converter receives forceRTL and reverses the text itself. dayOfMonth + 1 gives
        // the shown day, and boldTf in this class is the David font.
        final Bitmap hebrewDateBmp = createTextBitmap(FontUtil.toHebrewString(hd.dayOfMonth + 1, forceRTL, false),
    			boldTf, primaryTextSize, theme.argbColor, false, true, 999999);        
    	views.setImageViewBitmap(R.id.day_of_month_small, hebrewDateBmp);
    	
        final Bitmap monthBmp = createTextBitmap(hd.month.getMonthName(hd.monthIndex, forceRTL),
    			boldTf, secondaryHebDateSize, theme.argbColor, false, true, 999999);
    	views.setImageViewBitmap(R.id.month_small, monthBmp);
    	
    	// year + 1 modulo 1000 keeps three digits; for example, a year field of 5784 gives 5785 %
    	// 1000 = 785.
    	final Bitmap yearBmp = createTextBitmap(FontUtil.toHebrewString((hd.month.year + 1) % 1000, forceRTL, true, Prefs.isUseEndLettersInHebrewYears()),
    			defaultTf, yearSize, theme.argbColor, false, true, 999999);        
    	views.setImageViewBitmap(R.id.year_small, yearBmp);
    	
    	StringBuilder sb = new StringBuilder(16);
    	sb.setLength(0);
        // The prefix is chosen by calState.changed. The prefix and weekday name are reversed
        // together as one string when forceRTL is set.
        sb.append(calState.changed? "ליל " : "יום ").append(HebrewDate.dayNames[hd.dayOfWeek]);
        if (forceRTL) sb.reverse();
        final Bitmap weekdayBmp = createTextBitmap(sb.toString(),
    			defaultTf, secondaryDateSize, theme.darkColor, false, true, 999999);      
    	views.setImageViewBitmap(R.id.weekday_small, weekdayBmp);
    	
        // A tap opens the launcher activity with Intent_Action_Code 1; FLAG_IMMUTABLE is required
        // for PendingIntents on Android 12 and later.
        Intent intent = HebDateApplication.createLauncherIntent(c);
    	intent.putExtra("Intent_Action_Code", 1);
		views.setOnClickPendingIntent(R.id.main_layout, PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        return views;
    }

}
