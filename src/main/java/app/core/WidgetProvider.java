/*
 * Base for the app's home-screen widgets. Each system callback sends its update through the static
 * updateWidget, which reads the widget's provider info and stored settings. It then picks a new
 * subclass instance by provider class name or widget type, measures the widget into that instance,
 * asks it for RemoteViews and pushes them. Subclasses implement createViews and can use the shared
 * helpers: createRemoteViews for the theme and tap-to-configure intent, buildState for today's
 * Hebrew and civil dates, and bitmap builders for gradients and text. Failures during updates are
 * logged to Crashlytics.
 */
package app.core;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.crashlytics.android.Crashlytics;
import com.nortetec.hebdate.R;
import com.nortetec.hebdate.TodaysDateProvider;
import com.nortetec.hebdate.TodaysDateSmallProvider;
import com.nortetec.hebdate.appwidget.HebDateAppWidgetConfigure;
import com.nortetec.hebdate.appwidget.IconWidgetProvider;
import com.nortetec.hebdate.appwidget.MonthWidgetProvider;

import java.util.ArrayList;
import java.util.Calendar;

public abstract class WidgetProvider extends AppWidgetProvider {
    /**
     * Valid only after createRemoteViews has run on this instance.
     */
    public ColorTheme theme;
    /**
     * updateSize writes widthDp and heightDp before updateWidget calls createViews. With size
     * options present they are the option values times densityDpi/160, so 180 at 320 dpi gives
     * 360.
     */
    public int widthDp;
    public int heightDp;

    /**
     * Returned by buildState. changed is true only when the sunset check advanced the Hebrew date
     * by one day.
     */
    public static final class CalendarState {
        public boolean changed;
        public DualCalendarDate hebDate;
        public Calendar calendar;

        protected CalendarState() {
        }
    }

    /**
     * As a side effect this sets theme, falling back to "red" like fromName. It also makes a tap
     * on llOuter open the configuration activity for settings.appWidgetId.
     */
    public final RemoteViews createRemoteViews(Context context, HebDateAppWidgetConfigure.WidgetSettings settings, int layout) {
        theme = ColorTheme.fromName(settings == null || settings.color == null ?  "red" : settings.color);
        final RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        final Intent configIntent = new Intent(context, HebDateAppWidgetConfigure.class);
        configIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, settings.appWidgetId);
        // The widget id is the request code, which keeps one PendingIntent per widget. Intents
        // that differ only in extras would otherwise share one PendingIntent and open with the
        // wrong id.
        views.setOnClickPendingIntent(R.id.llOuter, PendingIntent.getActivity(context, settings.appWidgetId, configIntent, PendingIntent.FLAG_IMMUTABLE));
        return views;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // A null id array means there is nothing to update.
        if (appWidgetIds == null) {
            return;
        }
        for (int id : appWidgetIds) {
            // Each widget has its own try, so a failing widget is logged and the remaining ones
            // still update.
            try {
                updateWidget(context, appWidgetManager, id);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            // Removes the stored settings of each deleted widget.
            HebDateAppWidgetConfigure.clearSettings(context, id);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // A resize changes the size options, so the widget is rebuilt and updateSize reads the new
        // size.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        try {
            updateWidget(context, appWidgetManager, appWidgetId);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public static CalendarState buildState(boolean sunset) {
        CalendarState state = new CalendarState();
        state.changed = false;
        Calendar now = Calendar.getInstance();
        // teatime is a clone, so moving it to midnight and then to the computed time leaves now
        // unchanged; now is the calendar returned in the state.
        Calendar teatime = (Calendar) now.clone();
        // Without a saved location the sunset step is skipped, and the Hebrew date follows the
        // civil date.
        Location2 loc = LocationWriter.loadLocation(Prefs.getLastLocation());

        DualCalendarDate hebDate = new DualCalendarDate();

        // Passes the year minus one, Calendar's zero-based month and the day of month minus one.
        // The absolute day number returned then sets the Hebrew date.
        final int absoluteDay = hebDate.gregorian.setDate(
                (short) (teatime.get(Calendar.YEAR)-1),
                (short) teatime.get(Calendar.MONTH),
                (short)(teatime.get(Calendar.DAY_OF_MONTH)-1));

        hebDate.hebrew.setAbsoluteDay(absoluteDay);

        if (sunset) {
            if (loc != null) {
                final DayTimes times = new DayTimes(hebDate, loc);
                // Starts from today's midnight and adds the computed time: a getTime result of
                // 18.5 adds 66600 seconds, which gives 18:30.
                teatime.set(Calendar.HOUR_OF_DAY, 0);
                teatime.set(Calendar.MINUTE, 0);
                teatime.set(Calendar.SECOND, 0);
                // the day time is given in hours since midnight
                teatime.add(Calendar.SECOND, (int) (times.getTime(327687) * 3600f));
                // Once that time is not after now, only the Hebrew date moves forward a day. The
                // Gregorian part and the returned calendar keep today.
                if (!teatime.after(now)) {
                    hebDate.hebrew.addDays(1);
                    state.changed = true;
                }
            }
        }

        state.hebDate = hebDate;
        state.calendar = now;
        return state;
    }

    /**
     * Builds the finished views from the settings. A null result leaves the widget as it was.
     */
    public abstract RemoteViews createViews(Context context, HebDateAppWidgetConfigure.WidgetSettings settings);

    /**
     * Rebuilds the views of one Appwidget and pushes them to the AppWidgetManager
     *
     * @param context          the Context
     * @param appWidgetManager the AppWidgetManager to get info from
     * @param appWidgetId      the ID of the Appwidget being updated
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        WidgetProvider widget = null;
        // If the id is no longer bound, the info is null and nothing is updated.
        final AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
        //noinspection ConstantConditions
        if (info == null) {
            return;
        }
        final int type = HebDateAppWidgetConfigure.getWidgetType(info);
        final HebDateAppWidgetConfigure.WidgetSettings settings = HebDateAppWidgetConfigure.loadSettings(context, appWidgetId, type);
        info.provider.getClassName();
        // Type 3 is the month widget, 1 the small today widget and 2 the full today widget. Any
        // other type leaves the widget untouched. The icon widget counts as type 2 for its settings.
        if (info.provider.getClassName().endsWith("IconWidgetProvider")) {
            widget = new IconWidgetProvider();
        } else if (type == 3) {
            widget = new MonthWidgetProvider();
        } else if (type == 1) {
            widget = new TodaysDateSmallProvider();
        } else if (type == 2) {
            widget = new TodaysDateProvider();
        }

        RemoteViews views = null;
        if (widget != null) {
            try {
                // updateSize must run first so that widthDp and heightDp are set when createViews
                // runs. A NullPointerException from either call leaves views null, so the widget
                // is not updated; this includes the one updateSize throws when the info is gone.
                widget.updateSize(context, appWidgetManager, appWidgetId, null);
                views = widget.createViews(context, settings);
            } catch (NullPointerException e) {
            }
        }
        if (views != null) {
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Notify all Appwidgets to update
     *
     * @param context the Context
     */
    public static void updateAll(Context context, boolean withEvents) {
        // withEvents limits the update to ids for which hasEvents is true. An exception stops the
        // loop for the remaining ids, but the notifier refresh below has its own try and still
        // runs.
        try {
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            final ArrayList<Integer> ids = new ArrayList<Integer>();
            HebDateAppWidgetConfigure.collectColorWidgetIds(context, ids);
            final int cnt = ids.size();
            for (int i = 0; i < cnt; i++) {
                int id = ids.get(i);
                if (!withEvents || HebDateAppWidgetConfigure.hasEvents(context, id)) {
                    updateWidget(context, appWidgetManager, id);
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        try {
            HebDateBarNotifier.refresh(context);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public static Bitmap createGradientBitmap(Context context, int gradPixW, int gradPixH, int gradStartColor, int gradEndColor, boolean rounded) {
        float roundRad = 0f;
        if (rounded) {
            // The radius dimension is truncated to whole pixels. Bitmaps that are not rounded use
            // radius 0 and get square corners.
            roundRad = (int) context.getResources().getDimension(R.dimen.radius);
        }
        // The gradient is centred on the top-right corner and reaches 0.75 of the longer side. A
        // 400 by 200 bitmap gets radius 300, and beyond that CLAMP keeps the end colour.
        float radius = Math.max(gradPixW,gradPixH) * .75f;
        Bitmap bgBitmap = Bitmap.createBitmap(gradPixW, gradPixH, Bitmap.Config.ARGB_8888);
        Canvas bgCanvas = new Canvas(bgBitmap);
        final RadialGradient radialGradient = new RadialGradient(gradPixW, 0f, radius, gradStartColor, gradEndColor, Shader.TileMode.CLAMP);

        final Paint bgPaint = new Paint();
        bgPaint.setShader(radialGradient);
        bgPaint.setDither(true);
        bgPaint.setShadowLayer(1f, 0f, 0f, 0xFF000000);

        bgCanvas.drawRoundRect(new RectF(0f, 0f, gradPixW, gradPixH), roundRad, roundRad, bgPaint);
        return bgBitmap;
    }
    public static Bitmap createFittedTextBitmap(String text, int iconPixH, Typeface tfdHeb, int textColor) {
        // The loop pre-increments, so the first size tried is 9, and 8 is the smallest size this
        // can return.
        int textSizeInPixels = 8;
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setTypeface(tfdHeb);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setShadowLayer(1f, 0f, 0f, 0xB2000000);

        // grow the text until it is taller than the icon, then use the last size that fitted
        final Rect textBounds = new Rect();
        do {
            paint.setTextSize(++textSizeInPixels);
            paint.getTextBounds(text, 0, text.length(), textBounds);
        } while (textBounds.height() <= iconPixH);

        // Steps back to the last size that fitted. If 24 px text is 18 px tall, 25 px text is 19
        // px tall and iconPixH is 18, the result is 24.
        paint.setTextSize(--textSizeInPixels);
        paint.getTextBounds(text, 0, text.length(), textBounds);
        // The bitmap matches the tight text bounds. Drawing at minus left and minus top moves the
        // bounding box to the origin.
        final Bitmap tbmp = Bitmap.createBitmap(textBounds.width(), textBounds.height(), Bitmap.Config.ARGB_8888);
        final Canvas lightcan = new Canvas(tbmp);
        lightcan.drawText(text, -textBounds.left, -textBounds.top, paint);
        return tbmp;
    }
    public static Bitmap createTextBitmap(String text, Typeface tfdHeb, float textSize, int textColor, boolean rtl, boolean shadow, int maxW) {
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setTypeface(tfdHeb);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(textSize);
        if (shadow) {
            paint.setShadowLayer(1f, 0f, 0f, 0xB2000000);
        }

        final Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Height comes from the font's ascent and descent, not from the actual glyphs, so every
        // line at one size is equally tall. The baseline sits at the absolute ascent.
        float textHeight = fontMetrics.descent - fontMetrics.ascent;
        float textWidth = paint.measureText(text);
        // Width is capped at maxW and 0.5 is added before rounding, so 120.3 becomes 121.
        final Bitmap tbmp = Bitmap.createBitmap(Math.round(Math.min(textWidth, maxW) + 0.5f), Math.round(0.5f+textHeight), Bitmap.Config.ARGB_8888);
        if (tbmp != null) {
            final Canvas canvas = new Canvas(tbmp);
            // When right-to-left text is wider than maxW, it is drawn shifted left by the overflow
            // so that its right end stays visible: width 150 with maxW 100 is drawn at x = -50.
            // Other text starts at 0 and loses its right end.
            canvas.drawText(text, (rtl && Math.min(textWidth, maxW) < textWidth) ? Math.min(textWidth, maxW) - textWidth : 0f, Math.abs(fontMetrics.ascent), paint);
        }
        return tbmp;
    }
    public static Bitmap createTextLinesBitmap(String[] text, Typeface tfdHeb, float textSize, int textColor, int maxW) {
        // Each string becomes its own right-to-left, shadowless line clipped to maxW. The lines
        // are stacked top to bottom in one bitmap as wide as the widest line and as tall as all
        // lines together.
        final Bitmap[] daybmps = new Bitmap[text.length];
        int textW = 0;
        int textH = 0;
        for (int i = 0, cnt = daybmps.length; i < cnt; i++) {
            daybmps[i] = createTextBitmap(text[i], tfdHeb, textSize, textColor, true, false, maxW);
            // Lines whose bitmap is null are left out of both the size and the drawing.
            if (daybmps[i] != null) {
                textH += daybmps[i].getHeight();
                if (daybmps[i].getWidth() > textW) {
                    textW = daybmps[i].getWidth();
                }
            }
        }
        final Paint paint = new Paint();
        final Bitmap bmp = Bitmap.createBitmap(textW, textH, Bitmap.Config.ARGB_8888);
        if (bmp == null) {
            return null;
        }
        final Canvas canvas = new Canvas(bmp);
        int left, top = 0;
        for (int x = 0, cnt = daybmps.length; x < cnt; x++) {
            if (daybmps[x] != null) {
                // lines are right-aligned
                left = (textW - daybmps[x].getWidth()) + 0;
                canvas.drawBitmap(daybmps[x], left, top, paint);
                top += daybmps[x].getHeight();
            }
        }
        return bmp;
    }

    @TargetApi(16)
    private void updateSize(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle options) {
        // This resource flag picks the size pair. True takes the maximum width with the minimum
        // height; false takes the minimum width with the maximum height.
        final boolean szFirst = context.getResources().getBoolean(R.bool.app_widget_type_use_first_size);
		final AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
        if (appWidgetInfo == null) {
            throw new NullPointerException("getAppWidgetInfo returned null");
        }
        // The provider info's minimum sizes are the fallback when no usable size options exist.
        int lsPortW = appWidgetInfo.minWidth;
        int lsLandW = appWidgetInfo.minWidth;
        int lsPortH = appWidgetInfo.minHeight;
        int lsLandH = appWidgetInfo.minHeight;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // On API 16 and up the manager's options replace the options argument, so the passed
            // Bundle only counts on older versions.
            options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        }
        if (options != null) {
            // A minimum width of 0 keeps the fallback. Otherwise all four options are scaled by
            // densityDpi/160, so 250 at 480 dpi becomes 750.
            if (options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) > 0) {
                lsPortW = Math.round(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
                lsLandW = Math.round(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH) * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
                lsPortH = Math.round(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
                lsLandH = Math.round(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
            }
        }
        widthDp = szFirst ? lsLandW : lsPortW;
        heightDp = szFirst ? lsPortH : lsLandH;
    }
}
