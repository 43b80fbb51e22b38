/*
 * Shows the Hebrew date bar as an ongoing status notification, either posted directly or left to
 * BarService. refresh asks CalendarUtils for a choice; BarResultCallback stores the answer in
 * barState and calls updateBar. maybeShowAbout reads barState to offer two dialogs, each once,
 * through a saved step. buildNotification draws the day and month onto a bitmap, picks a small
 * icon for the date and fills a RemoteViews layout with the dates and events.
 */
package app.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.RemoteViews;

import com.nortetec.hebdate.MainActivity;
import com.nortetec.hebdate.R;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public final class HebDateBarNotifier {

	/**
	 * States 1 and 2 both show the bar; isBarShown is true for every value except 0, including the
	 * initial -1.
	 */
	static int barState = -1;
	/**
	 * Cached copy of the saved dialog step: -1 not yet loaded, 0 before the first dialog, 1 after
	 * it, 2 after the second.
	 */
	private static int aboutState = -1;
	/**
	 * Last enabled value seen by applyEnabled, as 1 or 0; the initial -1 makes the first call
	 * always refresh.
	 */
	private static int lastBarEnabled = -1;

	static void updateBar(final Context context, final boolean showBar) {
		if (showBar) {
			// In service mode BarService takes over; otherwise the notification is posted here
			// under id 2, the same id that cancel uses below.
			if (Prefs.isHebdatebarShowAsService()) {
				ContextCompat.startForegroundService(context, new Intent(context, BarService.class));
			} else {
				HebDateBarNotifier notifier = new HebDateBarNotifier(context);
				Notification n = notifier.buildNotification();
				if (n != null)
					NotificationManagerCompat.from(notifier.appContext).notify(2, n);
			}
		} else {
			context.stopService(new Intent(context, BarService.class));
			NotificationManagerCompat.from(context).cancel(2);
		}
	}

	/**
	 * Shows or hides the bar according to the current preference.
	 */
	public static void refresh(final Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (Prefs.isShowHebdatebar()) {
				CalendarUtils.requestChoice(context, "hebdatebar",
			        new BarResultCallback(context),
			        5624, 5621);
			} else {
				HebDateBarNotifier.updateBar(context, false);
			}
		}
	}
	
	/**
	 * Refreshes the bar when the enabled preference changed, or always when forced.
	 */
	public static void applyEnabled(final Context context, final boolean force) {
		final int barEnabled = Prefs.isShowHebdatebar() ? 1 : 0;
		if (force || barEnabled != lastBarEnabled) {
			lastBarEnabled = barEnabled;
			HebDateBarNotifier.refresh(context);
		}
	}

	public static boolean isBarShown() {
		return (barState != 0);
	}

	public static boolean maybeShowAbout(final MainActivity activity) {
		boolean showDialog = false;
		if (aboutState == -1)
			aboutState = Prefs.sharedPrefs(activity).getInt("key_about_hebdatebar_shown", 0);
		// First dialog: shown once when barState is 2; its negative button turns the bar
		// preference off through BarEnableListener.
		if (aboutState == 0 && barState == 2) {
			showDialog = true;
			// The step is advanced and saved before the dialog appears, so dismissing the dialog
			// does not bring it back.
			aboutState = 1;
			Prefs.setIntPreference(activity, "key_about_hebdatebar_shown", aboutState);
			AlertDialog.Builder db = new AlertDialog.Builder(activity);
			db.setTitle(db.getContext().getText(R.string.label_hebdate_bar));
			db.setMessage(db.getContext().getText(R.string.label_bar_offer_body));
			db.setPositiveButton(db.getContext().getText(R.string.label_ok), null);
			BarEnableListener enableListener = new BarEnableListener(activity);
			db.setNegativeButton(db.getContext().getText(R.string.label_toggle_bar), enableListener);
			db.create().show();
		} else if (aboutState == 1 && barState == 0) {
			// Second dialog: only after the first one, and once barState has dropped to 0; its
			// positive button goes through BarSettingsListener.
			showDialog = true;
			aboutState = 2;
			Prefs.setIntPreference(activity, "key_about_hebdatebar_shown", aboutState);
			AlertDialog.Builder db = new AlertDialog.Builder(activity);
			db.setTitle(db.getContext().getText(R.string.label_hebdate_bar));
			db.setMessage(db.getContext().getText(R.string.label_bar_granted_body));
			db.setNegativeButton(db.getContext().getText(R.string.label_ok), null);
			BarSettingsListener settingsListener = new BarSettingsListener(activity);
			db.setPositiveButton(db.getContext().getText(R.string.label_bar_settings), settingsListener);
			db.create().show();
		}
		return showDialog;
	}

	private Context appContext;

	public HebDateBarNotifier(final Context c) {
		super();
		appContext = c.getApplicationContext();
	}

	final Notification buildNotification() {
		Notification notification = null;
		Intent intent = HebDateApplication.createLauncherIntent(appContext);
		intent.putExtra("Intent_Action_Code", 1);
		// Request code 1 with FLAG_CANCEL_CURRENT replaces any earlier launch PendingIntent, so
		// the extra is always current.
		PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// init components
		WidgetProvider.CalendarState state = WidgetProvider.buildState(Prefs.isHebdatebarDusk());
		// The Gregorian calendar and the dual date come from one state built with the dusk
		// preference, so both texts describe the same day.
		Calendar gc = state.calendar;
		DualCalendarDate dc = state.hebDate;

		// measures
		Resources resources = appContext.getResources();

		Typeface boldFont = Typeface.createFromAsset(appContext.getAssets(), "fonts/roboto-bold.ttf");

		// begin
		StringBuilder reverseBuf = new StringBuilder();
		int fontOverride = Prefs.getHebrewTextDirection();
		// A non-negative text direction preference overrides the font probe; bit 0 of the result
		// becomes canUseThisFont, which the string helpers and the reversals below depend on.
		int fontSupport = (fontOverride >= 0) ? fontOverride : FontUtil.checkFontSupport(appContext, boldFont);
		boolean canUseThisFont = (fontSupport & 1) == 1;
		String dayNum = FontUtil.toHebrewString((dc.hebrew.dayOfMonth + 1), canUseThisFont, false);
		String monthName = dc.hebrew.month.getMonthName(dc.hebrew.monthIndex, canUseThisFont);
		int yr = (dc.hebrew.month.year + 1);
		FontUtil.toHebrewString(yr % 1000, canUseThisFont, true, Prefs.isUseEndLettersInHebrewYears());

		int width = resources.getDimensionPixelSize(R.dimen.bar_notification_width);
		int height = resources.getDimensionPixelSize(R.dimen.bar_notification_height);

		// Draw the custom view
		Bitmap bitmap = Bitmap.createBitmap(width + 1, height + 1, Bitmap.Config.ARGB_8888);
		Canvas bm = new Canvas(bitmap);
		RadialGradient shader = new RadialGradient(width / 2, height / 2, Math.min(width, height), 0xFFFF5350, 0xFFFF605E, Shader.TileMode.CLAMP);

		final Paint hdrPaint = new Paint();
		hdrPaint.setDither(true);
		hdrPaint.setShader(shader);
		hdrPaint.setAntiAlias(true);
		bm.drawRoundRect(new RectF(0, 0, width, height), width / 12, height / 12, hdrPaint);

		// Calculate a Bounding Box
		hdrPaint.setShader(null);
		hdrPaint.setAntiAlias(true);
		hdrPaint.setSubpixelText(true);
		hdrPaint.setTypeface(Typeface.DEFAULT_BOLD);
		hdrPaint.setStyle(Paint.Style.FILL);
		hdrPaint.setColor(resources.getColor(android.R.color.white));
		hdrPaint.setTextAlign(Paint.Align.CENTER);
		hdrPaint.setAlpha(0xFF);
		Rect bBox = new Rect();
		// paint day

		// a lone yod is measured as a vav
		String measureText = dayNum;
		// Only the bounds are measured with the substitute letter; the real day text is still
		// drawn.
		if (dayNum.equals("\u05d9")) {
			measureText = "\u05d5";
		}

		hdrPaint.setTypeface(boldFont);
		// The day text is 60% of the icon height; its bounds, grown by 2dp on each side, set the
		// baseline, e.g. 40px glyphs at 2px per 2dp give 44 plus 2, so 46.
		hdrPaint.setTextSize(height * 0.60f);
		Paint.FontMetrics fm = hdrPaint.getFontMetrics();
		hdrPaint.getTextBounds(measureText, 0, measureText.length(), bBox);
		int toPx = CalendarUtils.dpToPx(2.0f);
		int footStart = toPx;
		bBox.inset(-toPx, -toPx);
		float baseline = bBox.height() + footStart;
		bm.drawText(dayNum, width / 2, baseline, hdrPaint);

		// paint month
		int mFooter = CalendarUtils.dpToPx(4.0f);
		// mFooter becomes the icon height minus twice 4dp, the lower limit for the month text.
		mFooter = (height - mFooter) - mFooter; // bottom
		hdrPaint.setTextSize(height * 0.40f);
		hdrPaint.getTextBounds(monthName, 0, monthName.length(), bBox);
		float sum = mFooter - baseline - bBox.height();
		// The month is centred between the day baseline and that limit, then lowered by the day
		// font's descent; e.g. limit 92, baseline 46 and height 20 give 79 plus descent.
		baseline = mFooter - (sum / 2) + fm.descent;
		bm.drawText(monthName, width / 2, baseline, hdrPaint);

		// SMALL ICON, chosen by the Hebrew month and day-of-month
		int[] shvat = new int[] {
			1, 2, 3, 4, 5, 13, 14, 7, 8, 9, 10, 11, 12};

		// In leap years the month index is remapped through the table, e.g. index 5 gives 13 and
		// index 7 gives 7; otherwise the number is the index plus one.
		int month = 0;
		if (dc.hebrew.month.isLeap)
			month = shvat[dc.hebrew.monthIndex];
		else
			month = dc.hebrew.monthIndex + 1;

		int dom = dc.hebrew.dayOfMonth + 1; // 1-based

		Resources res = appContext.getResources();
		// Builds a name such as ic_c_03_15 for month 3, day 15; getIdentifier returns 0 when no
		// such drawable exists.
		String icName = String.format(Locale.US, "ic_c_%02d_%02d", month, dom);
		int appIconId = res.getIdentifier(icName, "drawable", appContext.getPackageName());

		String gregDate = DateFormat.getDateInstance().format(gc.getTime());

		String hebDate = null;
		if (HebDateApplication.isRightToLeft()) {
			hebDate = DateFormatter.formatDate(dc, true);
		} else {
			hebDate = dc.hebrew.toString();
		}
		if (canUseThisFont && HebDateApplication.isRightToLeft()) {
			reverseBuf.setLength(0);
			reverseBuf.append(hebDate);
			reverseBuf.reverse();
			hebDate = reverseBuf.toString();
		}

		// EVENTS.
		ArrayList<String> events = new ArrayList<>();
		new HebrewDateInfo(appContext, dc, Prefs.isHolidayIsrael(), Prefs.isShowSecularHolidays(), true)
		    .collectEvents(events, Prefs.isHebdatebarDusk(), 2, true);

		StringBuilder theEvents = new StringBuilder();
		for (String e : events) {
			reverseBuf.setLength(0);
			reverseBuf.append(e);
			// Each event is reversed whenever the font is usable, whatever the locale, unlike the
			// date string above.
			if (canUseThisFont)
				reverseBuf.reverse();
			if (theEvents.length() > 0)
				theEvents.append('\n');

			// Events that begin with this fixed prefix get the weekday written before them; the
			// prefix test uses the unreversed text.
			if (e.startsWith("\u05e4\u05e8\u05e9\u05ea ")) {
				theEvents.append(DateFormatter.formatWeekday(dc, dc.hebrew.dayOfWeek != 6));
				theEvents.append(' ');
			}
			theEvents.append(reverseBuf);
		}

		// Without a matching icon, nothing is built and null is returned.
		if (appIconId != 0) {
			RemoteViews rv = new RemoteViews(appContext.getPackageName(), R.layout.hebdate_bar_item_l);
			rv.setImageViewBitmap(R.id.bar_icon, bitmap);
			rv.setTextViewText(R.id.bar_hebdate, hebDate);
			rv.setTextViewText(R.id.bar_events, theEvents.toString());
			rv.setTextViewText(R.id.bar_gregdate, gregDate);
			// Calendar.DAY_OF_WEEK runs from 1 to 7 starting on Sunday, so subtracting one gives 0
			// for Sunday.
			int dayOfWeek = gc.get(Calendar.DAY_OF_WEEK) - 1;
			String dayName = DateFormatter.getWeekdayName(dayOfWeek); // they're 1-based
			rv.setTextViewText(R.id.bar_daynm, dayName);
			// From Android O a channel is required; creating the same channel id again on later
			// builds does not add a second channel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				int importance = NotificationManager.IMPORTANCE_LOW;
				NotificationManager mNotificationManager = (NotificationManager) this.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
				NotificationChannel mChannel = new NotificationChannel("hebdatebar_01", appContext.getString(R.string.label_hebdate_bar), importance);
				mChannel.setDescription(appContext.getString(R.string.interp_hr_choose_alternative_calendar));
				mChannel.setShowBadge(false);
				mNotificationManager.createNotificationChannel(mChannel);
			}
			NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(appContext, "hebdatebar_01");
			// The same RemoteViews serves as both collapsed and expanded content, and setOngoing
			// keeps the bar from being swiped away.
			nBuilder.setContentIntent(pendingIntent).setContent(rv).setCustomBigContentView(rv).setSmallIcon(appIconId).
			    setWhen(System.currentTimeMillis()).
			    setShowWhen(false). /* hide time */
			    setAutoCancel(false).setOngoing(true).
			    setColor(ContextCompat.getColor(appContext, R.color.accent_support)).
			    setPriority(0).
			    setVisibility(-1).
			    setDefaults(1).
			    setCategory(Notification.CATEGORY_STATUS);
			notification = nBuilder.build();

			// MIUI only: mark the notification as having a customized icon
			try {
				Class<?> killer = Class.forName("android.app.MiuiNotification");
				Object miuiNotif = killer.newInstance();
				{
					Field field = miuiNotif.getClass().getDeclaredField("customizedIcon");
					field.setAccessible(true);
					field.set(miuiNotif, true);
				}

				Field field = notification.getClass().getField("extraNotification");
				field.setAccessible(true);
				field.set(notification, miuiNotif);
			} catch (Exception e0) {
				// do nothing
			}
		}
		return notification;
	}

}
