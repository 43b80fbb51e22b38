package core;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

import com.nortetec.hebdate.R;

import java.util.List;

import app.core.DualCalendarDate;
import app.core.FocusDrawable;
import app.core.FontUtil;

/**
 * Helpers of the main screen: the start time of a launch intent, today's-date menu icons, the
 * search field and the Hebcal dialog.
 */
public final class DensityUtil {

    private DensityUtil() {
    }

    /**
     * The time a launch intent asks for: its beginTime extra, else a ".../time/<millis>" data
     * URI, else now.
     */
    public static long getIntentMillis(Intent intent) {
        long millis = intent.getLongExtra("beginTime", -1L);
        Uri data = intent.getData();
        if (millis == -1L && data != null && data.isHierarchical()) {
            List<String> segs = data.getPathSegments();
            if (segs.size() == 2 && segs.get(0).equals("time")) {
                try {
                    millis = Long.valueOf(data.getLastPathSegment());
                } catch (NumberFormatException e) {
                    // Not a time; now is used.
                }
            }
        }
        if (millis <= 0) {
            millis = System.currentTimeMillis();
        }
        return millis;
    }

    /**
     * The given icon with today's day of the month in the zone drawn on it: the Hebrew day in
     * Hebrew numerals when lunar, else the civil day.
     */
    public static Drawable tintIcon(Drawable icon, Context context, String timeZone, boolean lunar) {
        DualCalendarDate today = new DualCalendarDate(
                DualCalendarDate.millisToDayInZone(System.currentTimeMillis(), timeZone));
        String day = lunar
                ? FontUtil.toHebrewString(today.hebrew.dayOfMonth + 1, false, false)
                : Integer.toString(today.gregorian.day + 1);
        return new FocusDrawable(icon, day, ContextCompat.getColor(context, R.color.menu_bg));
    }

    /**
     * Gives the menu item today's-date icon.
     */
    public static void applyIcon(MenuItem item, Context context, String timeZone, boolean lunar) {
        item.setIcon(tintIcon(ContextCompat.getDrawable(context, android.R.drawable.ic_menu_today),
                context, timeZone, lunar));
    }

    /**
     * Connects the search field to the activity's searchable settings.
     */
    public static void attachSearch(SearchView searchView, Activity activity) {
        SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
        }
    }

    /**
     * Offers the Jewish holidays calendar of hebcal.com, opened in the browser.
     */
    public static void showHebcalDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.menu_rr)
                .setMessage(R.string.hebcal_message)
                .setPositiveButton(R.string.hebcal_open, new HebcalOpenListener(activity))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    static final class HebcalOpenListener implements DialogInterface.OnClickListener {
        private final Activity activity;

        HebcalOpenListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(activity.getString(R.string.hebcal_url))));
            } catch (ActivityNotFoundException e) {
                // No browser on this device.
            }
        }
    }
}
