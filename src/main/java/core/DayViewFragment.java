package core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;

import app.core.AdFragment;
import app.core.CalendarView;
import app.core.DualCalendarDate;
import app.core.ResultSource;

/**
 * The day and week pages of the main screen: a CalendarView of one or seven days, with the
 * Hebrew holidays and the device calendar's events.
 */
public final class DayViewFragment extends AdFragment implements ResultSource {

    private static final String KEY_DAY = "key_current_day";
    private static final String KEY_DAYS = "key_day_count";
    private static final String KEY_POSITION = "key_position";

    private CalendarView calendarView;

    /**
     * The page of the day that starts at millis (UTC midnight, as DateState.dayToMillis gives),
     * a week of it when week is set.
     */
    public static DayViewFragment create(long millis, boolean week) {
        return create(DualCalendarDate.millisToDay(millis), week ? 7 : 1, week ? 3 : 1);
    }

    /**
     * The page of dayCount days around the absolute day, for the main screen's page type position.
     */
    static DayViewFragment create(int day, int dayCount, int position) {
        DayViewFragment fragment = new DayViewFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_DAY, day);
        args.putInt(KEY_DAYS, dayCount);
        args.putInt(KEY_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int day = getArguments().getInt(KEY_DAY);
        if (savedInstanceState != null) {
            day = savedInstanceState.getInt(KEY_DAY, day);
        }
        calendarView = new CalendarView(getActivity(), getArguments().getInt(KEY_DAYS));
        calendarView.setDay(day, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        return calendarView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The time zone may have changed while the screen was away.
        calendarView.refreshTimezone();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        calendarView = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_DAY, getCount());
    }

    /**
     * Reloads the events, after the device calendar changed.
     */
    @Override
    public final void refresh() {
        if (calendarView != null) {
            calendarView.reloadEvents();
        }
    }

    @Override
    public final int getPosition() {
        return getArguments().getInt(KEY_POSITION);
    }

    @Override
    public final int getCount() {
        if (calendarView == null) {
            return getArguments().getInt(KEY_DAY);
        }
        return calendarView.getSelectedDay();
    }

    @Override
    public final String getLabel() {
        return getArguments().getInt(KEY_DAYS) == 1 ? "day" : "week";
    }

    @Override
    public final void setItemChecked(int position, boolean checked) {
        getArguments().putInt(KEY_DAY, position);
        if (calendarView != null) {
            calendarView.setDay(position, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        }
    }

    @Override
    public final void reset() {
        setItemChecked(DualCalendarDate.millisToDayLocal(System.currentTimeMillis()), false);
    }
}
