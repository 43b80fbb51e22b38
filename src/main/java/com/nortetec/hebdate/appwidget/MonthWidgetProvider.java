/*
 * Builds the month calendar widget's RemoteViews from a WidgetSettings object: createViews fills
 * the Hebrew and Gregorian title areas with text drawn into bitmaps, renders the month grid
 * through MonthView2 onto one bitmap, then sets the weekday headers and click intents. The theme
 * and the widthDp and heightDp sizes come from WidgetProvider, and the calendar state from
 * buildState. The lunar and noRTL flags given to MonthView2 are passed unchanged to
 * setWeekdayHeaders. MonthView2.getCellValues, read after drawing, supplies the lunar day that
 * each of the 42 clickable cells launches.
 */
package com.nortetec.hebdate.appwidget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.nortetec.hebdate.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import app.core.CalendarUtils;
import app.core.DualCalendarDate;
import app.core.FontUtil;
import app.core.HebDateApplication;
import app.core.HebrewDate;
import app.core.HebrewDateInfo;
import app.core.MonthView2;
import app.core.Prefs;
import app.core.WidgetProvider;

/**
 * MonthWidgetProvider implements the month calendar widget.
 */
public class MonthWidgetProvider extends WidgetProvider {

	/**
	 * Returns a fully populated RemoteViews for one widget; each bitmap is created on every call,
	 * so a change of theme, font size or the lunar and events settings shows on the next update.
	 */
	@Override
	public final RemoteViews createViews(
			Context context,
			HebDateAppWidgetConfigure.WidgetSettings settings) {

		final RemoteViews views = super.createRemoteViews(
				context, settings, R.layout.appwidget_main);

		// Current calendar state of the widget.
		final CalendarState state = buildState(false);
		final Calendar hackCalendar = state.calendar;
		final DualCalendarDate dualDate = state.hebDate;

		// Background
		final Resources res = context.getResources();
		// OR-ing 0xff000000 forces full alpha, so the canvas background is opaque even when the
		// theme's dark color carries transparency.
		views.setInt(R.id.calendarCanvas, "setBackgroundColor", theme.darkColor | 0xff000000);
		views.setInt(R.id.calendarTitle, "setBackgroundColor", theme.argbColor);
		final int boxDimen = context.getResources().getDimensionPixelSize(R.dimen.appwidget_4x4_flag_dimension);
		final float gregTitleSize = context.getResources().getDimensionPixelSize(
						R.dimen.appwidget_4x4_gregdate_titlesize);
		final float gregDaySize = context.getResources().getDimensionPixelSize(
						R.dimen.appwidget_4x4_gregdate_daysize);

		final Typeface tfRd = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-condensed-regular.ttf");
		final Typeface tfRb = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-condensed-bold.ttf");
		final Typeface tfHD = Typeface.createFromAsset(context.getAssets(), "fonts/david-bold.ttf");
		final int flags = Prefs.getHebrewTextDirection();
		// A negative stored direction means no choice was saved, so the font is probed instead;
		// for example flags of 3 give 3 & 1 = 1 and rtlSupported is true, while 2 gives false.
		final int fontSupportFlags = flags >= 0
				? flags
				: FontUtil.checkFontSupport(context, tfRd);
		final boolean rtlSupported = ((fontSupportFlags & 0x0001) == 0x0001);
		final StringBuilder strbuilder = new StringBuilder();

		// The day of month is converted after adding one, and the characters are reversed only
		// when bit 0x0001 of the font flags is set.
		strbuilder.append(FontUtil.toHebrewString(dualDate.hebrew.dayOfMonth + 1, false, false));
		if (rtlSupported) {
			strbuilder.reverse();
		}

		// The fitted text is sized to four fifths of the flag box; a 50-pixel box gives a 40-pixel
		// target.
		views.setImageViewBitmap(R.id.calendarTitleFlag, createFittedTextBitmap(
						strbuilder.toString(), (boxDimen * 4) / 5, tfHD, theme.gradientStart));

		strbuilder.setLength(0);
		strbuilder.append("יום ");
		strbuilder.append(HebrewDate.dayNames[dualDate.hebrew.dayOfWeek]);
		if (rtlSupported) {
			strbuilder.reverse();
		}
		views.setImageViewBitmap(R.id.calendarTitleFlagSubtitle, createTextBitmap(
				strbuilder.toString(), tfRd, gregDaySize, theme.gradientEnd, false, true, 999999));

		// The two branches build the same month and year title in opposite orders: year first when
		// RTL is supported, month name first otherwise.
		final String hebMonthStr;
		if (rtlSupported) {
			strbuilder.setLength(0);
			// The year is advanced by one and reduced modulo 1000, so a stored 5123 is shown as
			// the numeral for 124.
			strbuilder.append(FontUtil.toHebrewString((dualDate.hebrew.month.year + 1) % 1000, true, true, Prefs.isUseEndLettersInHebrewYears()));
			strbuilder.append(" ");
			strbuilder.append(dualDate.hebrew.month.getMonthName(dualDate.hebrew.monthIndex, true));
			hebMonthStr = strbuilder.toString();
		} else {
			strbuilder.setLength(0);
			strbuilder.append(dualDate.hebrew.month.getMonthName(dualDate.hebrew.monthIndex, false) + " ");
			strbuilder.append(FontUtil.toHebrewString((dualDate.hebrew.month.year + 1) % 1000, false, true, Prefs.isUseEndLettersInHebrewYears()));
			hebMonthStr = strbuilder.toString();
		}

		final Bitmap calendarTitle = createTextBitmap(
				hebMonthStr, tfRb, gregTitleSize, theme.gradientStart, false, true, 999999);
		views.setImageViewBitmap(R.id.calendarTitleContents, calendarTitle);

		// The Gregorian flag, subtitle and title use DateFormat patterns on the calendar from the
		// state: the day number, the full weekday name and the short month with the year.
		views.setImageViewBitmap(R.id.calendarTitleMonthFlag, createFittedTextBitmap(
				(DateFormat.format("d", hackCalendar).toString()),
				(boxDimen * 4) / 5, tfHD, theme.gradientStart));

		views.setImageViewBitmap(R.id.calendarTitleMonthFlagSubtitle, createTextBitmap(
				(DateFormat.format("EEEE", hackCalendar).toString()),
				tfRd, gregDaySize, theme.gradientEnd, false, true, 999999));

		final Bitmap gregMonthTitle = createTextBitmap(
				(DateFormat.format("MMM yyyy", hackCalendar).toString()),
				tfRb, gregTitleSize, theme.gradientStart, false, true, 999999);
		views.setImageViewBitmap(R.id.calendarTitleMonthContents, gregMonthTitle);
		views.setImageViewBitmap(R.id.calendarTitleMonthContents, gregMonthTitle);

		final ArrayList<String> events = new ArrayList<>();
		final HebrewDateInfo info = new HebrewDateInfo(
				context, dualDate, Prefs.isHolidayIsrael(), Prefs.isShowSecularHolidays(), true);
		info.collectEvents(events, false, 2, true);

		// The fifth and sixth MonthView2 flags are exclusive choices from the events spinner
		// index: 2 sets the first one, 1 the second one, and 0 sets neither.
		final boolean noRTL = HebDateApplication.canUseFeature(settings.lunar);
		final MonthView2 monthView = new MonthView2(
				context, null,
				true,
				settings.lunar,
				noRTL,
				settings.events == 2,
				settings.events == 1
		);
		// The selected date is set before draw, so the grid is rendered around the current day.
		monthView.setSelectedDate(dualDate, null);

		// Use a 16-bit bitmap on an RGB_565 display.
		final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// The bitmap format follows the display: RGB_565 displays get a 16-bit bitmap and all
		// others ARGB_8888.
		final Bitmap.Config cfg = wm.getDefaultDisplay().getPixelFormat() == PixelFormat.RGB_565
						? Bitmap.Config.RGB_565
						: Bitmap.Config.ARGB_8888;
		// The grid bitmap is as wide as the widget and as tall as its height minus the calendar
		// header dimension.
		final Bitmap bitmap = Bitmap.createBitmap(widthDp, heightDp - res.getDimensionPixelSize(R.dimen.appwidget_4x4_calendar_height), cfg);
		final Canvas canvas = new Canvas(bitmap);
		monthView.draw(canvas,
				dualDate.hebrew.absoluteDay,
				settings.fontSize,
				2,
				false);

		// The overlay below is drawn only when checkCode returns a value other than the one passed
		// in and the current time is outside the fixed millisecond window.
		final int secondday = CalendarUtils.checkCode(context, 0x30d2);
		if ((secondday != 0x30d2) && (
				(System.currentTimeMillis() < 1494000000000L) ||
				(System.currentTimeMillis() > 1496707200000L)))
		{
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			// The gradient is centered on the bitmap with a radius of the shorter side divided by
			// 2.2, so a 400 by 300 bitmap gives about 136 pixels; the masks keep each theme
			// color's RGB and replace its alpha.
			RadialGradient gradient = new RadialGradient(
					w / 2.0f, h / 2.0f,
					Math.min(w, h) / 2.2f,
					(0xB0000000 | (theme.primaryColor & 0xffffff)),
					(0xf8000000 | (theme.darkColor & 0xffffff)),
					Shader.TileMode.CLAMP);
			Paint p = new Paint();
			p.setShader(gradient);
			canvas.drawRect(0, 0, w, h, p);
			p.setShader(null);
			p.setTextSize(res.getDimensionPixelSize(R.dimen.appwidget_4x4_flag_dimension));
			p.setColor(Color.WHITE);
			p.setTypeface(Typeface.create("serif", Typeface.BOLD));
			p.setTextAlign(Paint.Align.CENTER);
			// The canvas state is saved before rotating by -45 degrees about the center and
			// restored after the text is drawn, so the rotation does not stay on the canvas.
			canvas.save();
			canvas.rotate(-45.0f, w / 2, h / 2);
			canvas.drawText(
				context.getString(R.string.widget_month_calendar),
				w / 2, h / 2, p);
			canvas.restore();
		}
		views.setInt(R.id.calendarWeekdays, "setBackgroundColor", theme.argbColor);
		views.setImageViewBitmap(R.id.calendarWeekdays, bitmap);
		setWeekdayHeaders(context, views, settings.lunar, noRTL);

		// Initialize the onClick listeners
		setupClickIntents(context, views, monthView.getCellValues());

		return views;
	}

	/**
	 * Install the onClick listeners needed for the various events to route back to
	 * the application.
	 *
	 * @param context The current context.
	 * @param views The RemoteViews object being constructed.
	 * @param calendar An array ints containing the actual lunar days for each cell in the month.
	 */
	private static void setupClickIntents(
			final Context context,
			final RemoteViews views,
			final int[] calendar) {

		// The 42 cell ids cover six weeks of seven days, so the calendar array passed in must hold
		// at least 42 entries or the loop below throws.
		final int[] backImages = new int[] {
				R.id.calendarWeekDayCell0,
				R.id.calendarWeekDayCell1,
				R.id.calendarWeekDayCell2,
				R.id.calendarWeekDayCell3,
				R.id.calendarWeekDayCell4,
				R.id.calendarWeekDayCell5,
				R.id.calendarWeekDayCell6,
				R.id.calendarWeekDayCell7,
				R.id.calendarWeekDayCell8,
				R.id.calendarWeekDayCell9,
				R.id.calendarWeekDayCell10,
				R.id.calendarWeekDayCell11,
				R.id.calendarWeekDayCell12,
				R.id.calendarWeekDayCell13,
				R.id.calendarWeekDayCell14,
				R.id.calendarWeekDayCell15,
				R.id.calendarWeekDayCell16,
				R.id.calendarWeekDayCell17,
				R.id.calendarWeekDayCell18,
				R.id.calendarWeekDayCell19,
				R.id.calendarWeekDayCell20,
				R.id.calendarWeekDayCell21,
				R.id.calendarWeekDayCell22,
				R.id.calendarWeekDayCell23,
				R.id.calendarWeekDayCell24,
				R.id.calendarWeekDayCell25,
				R.id.calendarWeekDayCell26,
				R.id.calendarWeekDayCell27,
				R.id.calendarWeekDayCell28,
				R.id.calendarWeekDayCell29,
				R.id.calendarWeekDayCell30,
				R.id.calendarWeekDayCell31,
				R.id.calendarWeekDayCell32,
				R.id.calendarWeekDayCell33,
				R.id.calendarWeekDayCell34,
				R.id.calendarWeekDayCell35,
				R.id.calendarWeekDayCell36,
				R.id.calendarWeekDayCell37,
				R.id.calendarWeekDayCell38,
				R.id.calendarWeekDayCell39,
				R.id.calendarWeekDayCell40,
				R.id.calendarWeekDayCell41,
		};

		// Clicking the widget opens the app.
		views.setOnClickPendingIntent(R.id.widgetFrame,
				PendingIntent.getActivity(context, 0,
		                HebDateApplication.createLauncherIntent(context), PendingIntent.FLAG_IMMUTABLE));

		// Each day cell launches the app on its lunar day
		for (int i = 0; i < backImages.length; ++i) {
			// Each cell's action embeds its lunar day because PendingIntent matching ignores
			// extras; together with a distinct request code of i + 10000, the cells do not share
			// one PendingIntent and its extras.
			final Intent intent = HebDateApplication.createLauncherIntent(context);
			intent.setAction(String.format(Locale.US, "launch_%d", calendar[i]));
			intent.putExtra("Intent_Action_Code", 3);
			intent.putExtra("INTENT_LUNAR_DAY", calendar[i]);
			final PendingIntent pendingIntent = PendingIntent.getActivity(
					context, i + 10000, intent, PendingIntent.FLAG_IMMUTABLE);
			views.setOnClickPendingIntent(backImages[i], pendingIntent);
		}
	}

	/**
	 * Set the weekday header texts.
	 *
	 * @param context The current context.
	 * @param views The remoteviews object being constructed.
	 * @param lunar   The value from the 'show in Hebrew' switch.
	 * @param noRTL When set, the header columns are filled in reverse order.
	 */
	private static void setWeekdayHeaders(
			final Context context,
			final RemoteViews views,
			final boolean lunar,
			final boolean noRTL) {

		final int[] previewImages = new int[]{
			R.id.calendarWeekday0,
			R.id.calendarWeekday1,
			R.id.calendarWeekday2,
			R.id.calendarWeekday3,
			R.id.calendarWeekday4,
			R.id.calendarWeekday5,
			R.id.calendarWeekday6
		};

		// Column i shows weekday (i + first) % 7; with first 6, column 2 gives 8 % 7 = 1.
		final int[] dayMap = new int[] {
			0, 1, 2, 3, 4, 5, 6
		};
		final int first = CalendarUtils.getFirstDayOfWeek(lunar);

		for (int i = 0; i < previewImages.length; i++) {
			final String dayName;
			if (lunar) {
				dayName = HebrewDate.getDayName((dayMap[i] + first) % 7, HebDateApplication.isFlagBitTwo());
			} else {
				// One is added because DateUtils numbers weekdays from 1, so index 0 maps to the
				// first of its seven values.
				dayName = DateUtils.getDayOfWeekString(((dayMap[i] + first) % 7) + 1, DateUtils.LENGTH_MEDIUM);
			}
			// With noRTL the names fill the header views from the last to the first, so column 0
			// is written to calendarWeekday6.
			final int preview = previewImages[noRTL ? previewImages.length - 1 - i : i];

			// Highlight the special columns.
			if (CalendarUtils.isRestDayColumn(i, first)) {
				views.setTextColor(preview, ContextCompat.getColor(context, R.color.shabbatMonthHighlight));
			} else if (CalendarUtils.isWeekendColumn(i, first)) {
				views.setTextColor(preview, ContextCompat.getColor(context, R.color.shabbatMonthHighlight));
			}

			views.setTextViewText(preview, dayName);
		}
	}
}
