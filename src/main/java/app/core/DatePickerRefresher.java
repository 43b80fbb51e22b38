/*
 * Runnable that re-syncs the date picker screen with its current mode. It refreshes the options
 * menu, resizes the two centre title lines, rebinds the header day text from the argument date,
 * and then refreshes the remaining views.
 */
package app.core;

import android.util.TypedValue;
import android.widget.TextView;

import com.nortetec.hebdate.DatePickerActivity;

public final class DatePickerRefresher implements Runnable {

    private DatePickerActivity activity;

    public DatePickerRefresher(DatePickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.supportInvalidateOptionsMenu();
        // Mode 5 selects the lunar title and subtitle dimensions and any other mode the default
        // ones; sizes are set in pixels because getDimension returns pixels.
        boolean isLandscape = DatePickerActivity.getMode(this.activity) == 5;
        ((TextView) DatePickerActivity.getContentView(this.activity).findViewById(R.id.center_line_1)).setTextSize(TypedValue.COMPLEX_UNIT_PX, this.activity.getResources().getDimension(isLandscape ? R.dimen.date_picker_title_size_lunar : R.dimen.date_picker_title_size));
        ((TextView) DatePickerActivity.getContentView(this.activity).findViewById(R.id.center_line_2)).setTextSize(TypedValue.COMPLEX_UNIT_PX, this.activity.getResources().getDimension(isLandscape ? R.dimen.date_picker_subtitle_size_lunar : R.dimen.date_picker_subtitle_size));
        DateHeader.bindDayText(DatePickerActivity.getState(this.activity).getContext(), null, DatePickerActivity.getContentView(this.activity), new DualCalendarDate(DatePickerActivity.getArguments(this.activity).dateState.date), isLandscape);
        DatePickerActivity.refreshViews(this.activity);
    }
}
