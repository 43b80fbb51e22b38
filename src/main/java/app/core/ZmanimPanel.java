package app.core;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;

/**
 * One day's page of the zmanim screen: a ZmanimRowView for each saved zmanim item, showing the
 * times that DayTimes computes for the chosen location on that day.
 */
final class ZmanimPanel extends DayFragment.DayView {
    /**
     * Set by ZmanimFragment.createPage before setDay; while it is null no times are shown.
     */
    Location2 location;
    /**
     * Made by the first row that needs it, for location and date, and dropped on every refresh.
     */
    DayTimes calculator;
    DualCalendarDate date;
    /**
     * Show all: hidden rows and every variant of a row are listed.
     */
    boolean expanded;
    ViewGroup container;
    private HebrewDateInfo calendarInfo;
    private ArrayList<ZmanimChangeListener> changeListeners;

    ZmanimPanel(ZmanimFragment fragment, boolean selected) {
        super(fragment.getActivity(), fragment, selected);
    }

    @Override
    final int getLayoutId() {
        return R.layout.zmanim_panel;
    }

    /**
     * Runs from the DayView constructor, before this class's field initializers, so the fields it
     * sets have none. The rows follow the saved item order.
     */
    @Override
    final void bindViews() {
        expanded = ((ZmanimFragment) fragment).showAll;
        changeListeners = new ArrayList<>();
        container = (ViewGroup) findViewById(R.id.zmanim_container);
        for (ZmanimFragment.ZmanimItem item : Prefs.getZmanimSectionOrder()) {
            ZmanimRowView row = ZmanimRowView.create(this, item);
            if (row != null) {
                row.shown = item.enabled;
                container.addView(row);
            }
        }
    }

    @Override
    final void refresh() {
        date = day;
        calculator = null;
        if (calendarInfo == null) {
            calendarInfo = new HebrewDateInfo(getContext(), day, Prefs.isHolidayIsrael(), Prefs.isShowSecularHolidays());
        } else {
            calendarInfo.setDate(day, Prefs.isHolidayIsrael(), Prefs.isShowSecularHolidays());
        }
        if (location == null) {
            return;
        }
        for (int i = 0; i < container.getChildCount(); i++) {
            ZmanimRowView row = (ZmanimRowView) container.getChildAt(i);
            row.dayClock = date;
            row.calendarInfo = calendarInfo;
        }
        for (ZmanimChangeListener listener : new ArrayList<>(changeListeners)) {
            listener.onPanelChanged();
        }
        refreshRows();
    }

    private void refreshRows() {
        for (int i = 0; i < container.getChildCount(); i++) {
            ZmanimRowView row = (ZmanimRowView) container.getChildAt(i);
            row.setVisible(row.shown);
        }
        scaleText();
    }

    final void setShowAll(boolean showAll) {
        expanded = showAll;
        for (int i = 0; i < container.getChildCount(); i++) {
            ZmanimRowView row = (ZmanimRowView) container.getChildAt(i);
            if (!row.selectMode) {
                row.menuButton.setVisibility(expanded ? View.VISIBLE : View.INVISIBLE);
            }
        }
        if (location != null) {
            refreshRows();
        }
    }

    /**
     * Mode 1 moves the row up and mode 2 down, on every page and in the saved order; mode 3 hides
     * the row and mode 4 shows it again.
     */
    final void setRowMode(ZmanimRowView row, int mode) {
        ZmanimFragment owner = (ZmanimFragment) fragment;
        int index = container.indexOfChild(row);
        if (mode == 1 || mode == 2) {
            int target = mode == 1 ? index - 1 : index + 1;
            if (target < 0 || target >= container.getChildCount()) {
                return;
            }
            ArrayList<ZmanimFragment.ZmanimItem> items = Prefs.getZmanimSectionOrder();
            int from = items.indexOf(row.item);
            int to = items.indexOf(((ZmanimRowView) container.getChildAt(target)).item);
            if (from >= 0 && to >= 0) {
                Collections.swap(items, from, to);
                Prefs.setZmanimSectionOrder(getContext(), items);
            }
            owner.moveChildView(index, target);
        } else {
            row.item.enabled = mode == 4;
            ZmanimFragment.updateItem(getContext(), row.item);
            owner.setChildVisible(index, mode == 3);
        }
    }

    final void addChangeListener(ZmanimChangeListener listener) {
        changeListeners.add(listener);
    }

    final void removeChangeListener(ZmanimChangeListener listener) {
        changeListeners.remove(listener);
    }
}
