/*
 * Content observer that, on every reported change, sends one fixed event through the search
 * activity's data source; callbacks run on the Handler given at construction.
 */
package app.core;

import android.database.ContentObserver;
import android.os.Handler;

import com.nortetec.hebdate.SearchActivity;

/**
 * Content observer that re-issues the search query when the data changes.
 */
public final class SearchContentObserver extends ContentObserver {
    private SearchActivity activity;

    public SearchContentObserver(SearchActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    @Override
    public final boolean deliverSelfNotifications() {
        // Returning true makes changes notified by this observer itself also trigger onChange.
        return true;
    }

    @Override
    public final void onChange(boolean selfChange) {
        activity.dataSource.sendEvent(activity, 128L, null, null, null, 0, 2L, null, null);
    }
}
