/*
 * Runnable that passes the search activity's cursor, its refresh task and a time zone id to
 * CalendarUtils.refresh, then invalidates the options menu.
 */
package app.core;

import android.content.Context;

import com.nortetec.hebdate.SearchActivity;

/**
 * Refreshes state for the search activity and invalidates its options menu.
 */
public final class SearchMenuRefresher implements Runnable {
    private SearchActivity activity;

    public SearchMenuRefresher(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        CalendarUtils.refresh(SearchActivity.getSearchCursor(activity), SearchActivity.getRefreshTask(activity), CalendarUtils.getTimeZoneId((Context) activity, (Runnable) SearchActivity.getRefreshTask(activity)));
        // Runs after the refresh call returns, so the menu is rebuilt afterwards.
        activity.invalidateOptionsMenu();
    }
}
