package app.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import core.CalendarHelper;

/**
 * The month page of the main screen: a civil month grid, or a Hebrew month grid when hebrew is
 * set. Its pages swipe between months and years (ShiftLayout) and share one font scale
 * (ZoomContainer). The selected day is what the main screen's header shows.
 */
public final class CalendarFragment extends AdFragment implements ResultSource, ShiftLayout.ShiftListener {

    private static final String KEY_HEBREW = "key_hebrew";
    private static final String KEY_DAY = "key_current_day";

    // Null leaves the pages without events.
    EventLoader eventSource;
    CalendarHelper eventHandler;
    // Set by the pound and center keys: the arrows then turn pages instead of moving the cursor.
    boolean controllerActive;
    ZoomContainer pager;
    // Zero-based day of the month that the page scrolled in by a key takes as its cursor; -1 none.
    int selectedDay = -1;

    public static CalendarFragment create(boolean hebrew, int day) {
        CalendarFragment fragment = new CalendarFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_HEBREW, hebrew);
        args.putInt(KEY_DAY, day);
        fragment.setArguments(args);
        return fragment;
    }

    private boolean isHebrew() {
        return getArguments().getBoolean(KEY_HEBREW);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventSource = new EventLoader(getActivity());
        eventHandler = CalendarHelper.create(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int day = getArguments().getInt(KEY_DAY);
        if (savedInstanceState != null) {
            day = savedInstanceState.getInt(KEY_DAY, day);
        }
        pager = new ZoomContainer(getActivity());
        pager.setAdapter(new ShiftLayout.PageAdapter(getActivity(), this, new DualCalendarDate(day), isHebrew()));
        pager.setShiftListener(this);
        return pager;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        pager = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_DAY, getCount());
    }

    /**
     * Moves to the page holding day. With animate the page slides in from the side where the
     * day lies, on the axis that changes the month.
     */
    final void jumpToDay(int day, boolean animate) {
        MonthView middle = pager == null ? null : (MonthView) pager.childViews[ShiftLayout.PageIndex.MIDDLE];
        // Before the pages are built, the day is kept for them.
        if (middle == null) {
            getArguments().putInt(KEY_DAY, day);
            if (pager != null) {
                pager.adapter.date = new DualCalendarDate(day);
            }
            return;
        }
        int index = ShiftLayout.PageIndex.MIDDLE;
        if (animate) {
            boolean later = day > middle.calendarView.firstDayValue;
            if (Prefs.isMonthViewLeftUpFlipped()) {
                index = later != HebDateApplication.canUseFeature(isHebrew())
                        ? ShiftLayout.PageIndex.RIGHT : ShiftLayout.PageIndex.LEFT;
            } else {
                index = later ? ShiftLayout.PageIndex.DOWN : ShiftLayout.PageIndex.UP;
            }
        }
        pager.updateDay(new DualCalendarDate(day), index);
    }

    /**
     * The cursor moved inside the page: the host reads the new day through getCount.
     */
    final void onSelectionChanged() {
        FragmentHost host = (FragmentHost) getActivity();
        if (host != null) {
            host.refresh();
        }
    }

    @Override
    public final void onPagerShifted(ShiftLayout pagerView) {
    }

    @Override
    public final void onViewSelected(View view) {
        if (selectedDay >= 0) {
            MonthView page = (MonthView) view;
            DualCalendarDate date = new DualCalendarDate(page.calendarView.monthGrid.getCell());
            boolean hebrew = isHebrew();
            date.setDate(hebrew, hebrew ? date.hebrew.month.year : date.gregorian.year,
                    hebrew ? date.hebrew.monthIndex : date.gregorian.month, selectedDay);
            selectedDay = -1;
            page.calendarView.setSelectedDate(date, page.redrawRunnable);
            page.invalidate();
        }
        onSelectionChanged();
    }

    /**
     * Reloads the events of every page, after the device calendar changed.
     */
    @Override
    public final void refresh() {
        if (pager != null) {
            pager.refreshEvents();
        }
    }

    @Override
    public final int getPosition() {
        return isHebrew() ? 5 : 4;
    }

    @Override
    public final int getCount() {
        if (pager == null) {
            return getArguments().getInt(KEY_DAY);
        }
        return pager.getSelectedDate().hebrew.absoluteDay;
    }

    @Override
    public final String getLabel() {
        return isHebrew() ? "lunar" : "month";
    }

    @Override
    public final void setItemChecked(int position, boolean checked) {
        jumpToDay(position, false);
    }

    @Override
    public final void reset() {
        jumpToDay(DualCalendarDate.millisToDayLocal(System.currentTimeMillis()), false);
    }
}
