package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.format.DateUtils;
import android.view.Menu;
import android.widget.ListView;

import com.nortetec.hebdate.DatePickerActivity;

import java.io.File;
import java.util.Calendar;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the screens: the shown time zone, week layout, units, files, and the
 * licence probes. There is no licence service on this side, so every probe answers "not paid".
 */
public final class CalendarUtils {

    /**
     * Receives the code that a licence request answers with.
     */
    public interface ResultCallback {
        void onResult(int result);
    }

    // Zone id chosen by setTimeZone; null follows the device.
    private static String timeZoneId;
    private static boolean timeZoneSet;
    private static int requestId;

    private CalendarUtils() {
    }

    /**
     * The zone the app shows times in: the home zone when enabled in the settings, else the
     * device zone. The callback is for callers that load the zone later; here it is known at once.
     */
    public static String getTimeZoneId(Context context, Runnable callback) {
        if (!timeZoneSet) {
            setTimeZone(context, Prefs.isHomeTzEnabled() ? Prefs.getHomeTz() : "auto");
        }
        return timeZoneId != null ? timeZoneId : TimeZone.getDefault().getID();
    }

    /**
     * "auto" follows the device zone; any other value is used as the zone id.
     */
    public static void setTimeZone(Context context, String zoneId) {
        timeZoneId = (zoneId == null || "auto".equals(zoneId)) ? null : zoneId;
        timeZoneSet = true;
    }

    /**
     * Runs the task on the handler just after the next midnight in the given zone.
     */
    public static void refresh(Handler handler, Runnable task, String zoneId) {
        if (handler == null || task == null || zoneId == null) {
            return;
        }
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone(zoneId));
        Calendar midnight = (Calendar) now.clone();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 1);
        midnight.set(Calendar.MILLISECOND, 0);
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        handler.removeCallbacks(task);
        handler.postDelayed(task, midnight.getTimeInMillis() - now.getTimeInMillis());
    }

    public static String formatDateRange(Context context, long startMillis, long endMillis) {
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR;
        return DateUtils.formatDateRange(context, new Formatter(new StringBuilder(50), Locale.getDefault()),
                startMillis, endMillis, flags, getTimeZoneId(context, null)).toString();
    }

    /**
     * First weekday of a grid row, 0 = Sunday. A Hebrew (lunar) grid starts on Sunday; a civil
     * grid follows the week-start setting (1 = Sunday ... 7 = Saturday, else the locale's).
     */
    public static int getFirstDayOfWeek(boolean lunar) {
        if (lunar) {
            return 0;
        }
        int setting = Prefs.getWeekStartsOn();
        if (setting < 1 || setting > 7) {
            setting = Calendar.getInstance().getFirstDayOfWeek();
        }
        return setting - 1;
    }

    /**
     * Whether grid column col, in a row starting on weekday first, is Shabbat.
     */
    public static boolean isRestDayColumn(int col, int first) {
        return (col + first) % 7 == 6;
    }

    /**
     * Whether grid column col, in a row starting on weekday first, is Friday.
     */
    public static boolean isWeekendColumn(int col, int first) {
        return (col + first) % 7 == 5;
    }

    public static boolean contains(int[] values, int value) {
        if (values != null) {
            for (int v : values) {
                if (v == value) {
                    return true;
                }
            }
        }
        return false;
    }

    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static float getDefaultTextScale(Context context) {
        return 1.0f;
    }

    public static boolean getBoolean(Context context, int resId) {
        return context.getResources().getBoolean(resId);
    }

    /**
     * Calendar colours are shown a little more saturated and darker, so white text stays readable.
     */
    public static int toDisplayColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[1] = Math.min(hsv[1] * 1.3f, 1.0f);
        hsv[2] = hsv[2] * 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * Returns the current request id; it advances unless keep is set.
     */
    public static int nextRequestId(boolean keep) {
        return keep ? requestId : requestId++;
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The app's folder on external storage, or null when none is mounted.
     */
    public static File getExternalDirectory() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return new File(Environment.getExternalStorageDirectory(), "HebDate");
    }

    public static File getPictureDir() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        return dir;
    }

    public static void openDatePicker(Context context) {
        Intent intent = new Intent(context, DatePickerActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Draws the settings list's dividers in the given colour.
     */
    public static void applyLayout(PreferenceActivity activity, PreferenceScreen screen, int colorRes) {
        ListView list = activity.getListView();
        if (list != null) {
            list.setDivider(new ColorDrawable(ContextCompat.getColor(activity, colorRes)));
            list.setDividerHeight(1);
        }
    }

    public static void applyMenuTint(Context context, Menu menu, int colorRes) {
        int color = ContextCompat.getColor(context, colorRes);
        for (int i = 0; i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                icon = DrawableCompat.wrap(icon.mutate());
                DrawableCompat.setTint(icon, color);
                menu.getItem(i).setIcon(icon);
            }
        }
    }

    /**
     * Reloads the settings cache, e.g. after a restore replaced the settings file.
     */
    public static void resetState(Activity activity) {
        Prefs.reloadPreferences((HebDateApplication) activity.getApplication());
    }

    /**
     * The system clock is trusted when it is not set before the system's build time.
     */
    public static boolean isClockValid() {
        return System.currentTimeMillis() >= Build.TIME;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Licence probe: answers code only for a paid feature. Nothing is paid here, so it answers 0.
     */
    public static int checkCode(Context context, int code) {
        return 0;
    }

    /**
     * Licence probe for the feature bits; nothing is paid here.
     */
    public static int getFlagBits(Context context) {
        return 0;
    }

    /**
     * Licence request for a feature: the callback gets unpaidCode, or paidCode for a paid feature.
     * Nothing is paid here.
     */
    public static void requestChoice(Context context, String feature, ResultCallback callback, int unpaidCode, int paidCode) {
        callback.onResult(unpaidCode);
    }
}
