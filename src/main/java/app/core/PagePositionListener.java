package app.core;

import com.nortetec.hebdate.DatePickerActivity;

/**
 * Day-selection listener that, for each reported value, unchecks the item at that index in the
 * given result source.
 */
public final class PagePositionListener implements OnDaySelectedListener {
    private DatePickerActivity activity;
    private ResultSource calendarView;

    public PagePositionListener(DatePickerActivity datePickerActivity, ResultSource source) {
        this.activity = datePickerActivity;
        calendarView = source;
    }

    @Override
    public final void onDaySelected(int year) {
        calendarView.setItemChecked(year, false);
    }
}
