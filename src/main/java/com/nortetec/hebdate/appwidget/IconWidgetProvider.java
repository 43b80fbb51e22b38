/*
 * Renders an icon widget by drawing the Hebrew day of month as text into a square bitmap and
 * placing it in the RemoteViews built by WidgetProvider.createRemoteViews. The square's side comes
 * from the widget size minus margins, and the text size is stepped down until its measured bounds
 * fit. The date comes from WidgetProvider.buildState using the settings' dusk value. A tap on the
 * widget opens the app's launcher intent with action code 1.
 */
package com.nortetec.hebdate.appwidget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.widget.RemoteViews;

import com.nortetec.hebdate.R;

import app.core.FontUtil;
import app.core.HebDateApplication;
import app.core.HebrewDate;
import app.core.Prefs;
import app.core.WidgetProvider;

@SuppressWarnings("UnnecessaryLocalVariable")
public class IconWidgetProvider extends WidgetProvider {
    public static final int F = 0;

    @Override
    public final RemoteViews createViews(Context context, HebDateAppWidgetConfigure.WidgetSettings wallInfo) {
        RemoteViews rv = super.createRemoteViews(context, wallInfo, R.layout.vc);
        CalendarState state = WidgetProvider.buildState(wallInfo.dusk);
        HebrewDate hebMonth = state.hebDate.hebrew;

        boolean isHebrewNumeric = false;
        Typeface typeface = Typeface.SANS_SERIF;
        Typeface fontGuide = HebDateApplication.getTypeface(Typeface.NORMAL);

        // A negative stored flag defers to the font check with the drawing font; otherwise only its
        // lowest bit decides right-to-left.
        boolean isRTL; {
            int storedDirection = Prefs.getHebrewTextDirection();
            int fontSupport = storedDirection < 0 ? FontUtil.checkFontSupport(context, fontGuide) : storedDirection;
            isRTL = (fontSupport & 1) == 1;
        }

        // The value passed is dayOfMonth plus one, and the direction found above goes straight
        // into toHebrewString rather than being applied afterwards.
        String dayText = FontUtil.toHebrewString(hebMonth.dayOfMonth + 1,
                isRTL, isHebrewNumeric,
                false);

        // measured with vav instead of yod, the drawn text stays unchanged
        String measureStr = dayText.replace("י", "ו");

        final int margin = context.getResources().getDimensionPixelSize(R.dimen.el);
        // The margin is taken off both sides of each dimension, and the smaller result sets the
        // square side: widthDp 120, heightDp 100 and margin 5 give 110 and 90, so side is 90.
        final int totalH = heightDp - margin - margin;
        final int totalW = widthDp - margin - margin;

        float side = Math.min(totalH, totalW);
        // The limits are fractions of side. With side 100 the measured height must be at most
        // rectW (30) and the width at most rectH (40), starting from text size 36.
        float rectH = 0.40f * side;
        float rectW = 0.30f * side;
        final float TEXT_SIZE = 0.36f * side;
        float fittedSize = TEXT_SIZE;

        Rect textBounds = new Rect();
        Paint paint;
        // A fresh Paint is built on each pass and the size drops by 0.5 until the text fits or the
        // next size would be 16 or less. The last measured Paint is the one drawn with, so
        // starting from 36 the smallest size used is 16.5. With side 40 (start 14.4), a failing
        // first measure ends the loop and 14.4 is drawn anyway.
        while (true) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setSubpixelText(true);
            paint.setTypeface(fontGuide);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(fittedSize);

            paint.getTextBounds(measureStr, 0, measureStr.length(), textBounds);
            float textH = textBounds.height();
            float textW = textBounds.width();
            if (textH<=rectW && textW<=rectH)
                break;

            fittedSize = fittedSize - 0.5f;
            if (fittedSize <= 16)
                break;
        }

        // An ARGB_8888 bitmap starts fully transparent, so only the drawn text shows, and the side
        // is rounded to whole pixels in both dimensions.
        Bitmap bmp = Bitmap.createBitmap(
                Math.round(side), Math.round(side),
                Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(bmp);
        // CENTER alignment makes x the horizontal middle of the text, shifted one pixel right. y
        // is the baseline, placed lower (0.70 of side instead of 0.68) only when the text is
        // exactly ל.
        float x = (canvas.getWidth()/2.0f) + 1.0f;
        float y = side * (dayText.equals("ל")? 0.70f : 0.68f);
        canvas.drawText(dayText,
                x, y, paint);

        if (rv!=null)
            rv.setImageViewBitmap(R.id.id, bmp);

        Intent calendarIntent = HebDateApplication.createLauncherIntent(context);
        calendarIntent.putExtra("Intent_Action_Code", 1);
        int requestID = 0;
        // With request code 0 and an equal intent, getActivity returns any existing matching
        // PendingIntent, and since no update flag is given, its extras stay as first created.
        final PendingIntent calendarPendingIntent = PendingIntent.getActivity(context, requestID, calendarIntent, PendingIntent.FLAG_IMMUTABLE);
        rv.setOnClickPendingIntent(R.id.vvr, calendarPendingIntent);
        return rv;
    }
}
