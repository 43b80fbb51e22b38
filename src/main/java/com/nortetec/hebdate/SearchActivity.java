/*
 * Searches run from ACTION_SEARCH intents, both at create and on onNewIntent. search queries
 * CalendarContract.Events with a LIKE on three columns and swaps the cursor into the adapter.
 * While resumed, the screen registers with CalendarHelper and a content observer. onEventUpdated
 * re-runs the last query. Submitting in the action-bar SearchView does not query directly; it
 * sends event 256 with the words. A row tap sends event 2 with that event's times.
 */
package com.nortetec.hebdate;

import android.Manifest;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import app.core.SearchContentObserver;
import app.core.SearchMenuRefresher;
import core.CalendarHelper;

/**
 * Lists the device-calendar events whose title, description or place holds the searched words.
 * The list follows changes of the calendar while the screen is shown; choosing an event views it.
 */
public class SearchActivity extends AppCompatActivity implements CalendarHelper.HebDateMenu,
        AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {

    /**
     * Column order matters: the binder and onItemClick read index 0 as _ID, 2 as DTSTART, 3 as
     * DTEND and 4 as ALL_DAY. SimpleCursorAdapter also needs the _id column.
     */
    private static final String[] PROJECTION = {
            CalendarContract.Events._ID,
            CalendarContract.Events.TITLE,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND,
            CalendarContract.Events.ALL_DAY
    };
    /**
     * Deleted rows are skipped. All three placeholders get the same pattern, so one match in any
     * column is enough.
     */
    private static final String SELECTION = CalendarContract.Events.DELETED + "=0 AND ("
            + CalendarContract.Events.TITLE + " LIKE ? OR "
            + CalendarContract.Events.DESCRIPTION + " LIKE ? OR "
            + CalendarContract.Events.EVENT_LOCATION + " LIKE ?)";

    public CalendarHelper dataSource;
    private final Handler handler = new Handler();
    private final SearchMenuRefresher refreshTask = new SearchMenuRefresher(this);
    private SearchContentObserver observer;
    private SimpleCursorAdapter adapter;
    private String query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);
        dataSource = CalendarHelper.create(this);
        observer = new SearchContentObserver(this, handler);
        // The title binds as plain text to text1. The start time is routed to text2 through the
        // binder below.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[] {CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART},
                new int[] {android.R.id.text1, android.R.id.text2}, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int column) {
                // Only DTSTART, column 2, is formatted here; returning false lets the adapter bind
                // the title itself.
                if (column != 2) {
                    return false;
                }
                // All-day events start at midnight UTC and have no time of day.
                boolean allDay = cursor.getInt(4) != 0;
                ((TextView) view).setText(DateUtils.formatDateTime(SearchActivity.this, cursor.getLong(2),
                        DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                                | (allDay ? DateUtils.FORMAT_UTC : DateUtils.FORMAT_SHOW_TIME)));
                return true;
            }
        });
        ListView list = (ListView) findViewById(android.R.id.list);
        // The empty view shows while the cursor is null or has no rows.
        list.setEmptyView(findViewById(android.R.id.empty));
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the intent keeps later getIntent calls in step with the latest search.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Intents with any other action leave the list as it is.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            search(intent.getStringExtra(SearchManager.QUERY));
        }
    }

    /**
     * An empty query, or no permission to read the calendar, lists nothing.
     */
    private void search(String words) {
        // The words are kept for onEventUpdated and for the SearchView text.
        query = words;
        setTitle(TextUtils.isEmpty(words) ? getString(R.string.menu_search) : words);
        Cursor cursor = null;
        if (!TextUtils.isEmpty(words) && ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            // Searching "seder" gives "%seder%", which matches any title, description or place
            // containing it. A % or _ typed by the user also works as a wildcard.
            String like = "%" + words + "%";
            cursor = getContentResolver().query(CalendarContract.Events.CONTENT_URI, PROJECTION, SELECTION,
                    new String[] {like, like, like}, CalendarContract.Events.DTSTART + " ASC");
        }
        // changeCursor closes the previous cursor. A null here empties the list.
        adapter.changeCursor(cursor);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This pairs with deregisterHandler in onPause, so handler registration spans only the
        // resumed period.
        dataSource.registerFirstHandler(this);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR)
                == PackageManager.PERMISSION_GRANTED) {
            // The observer is registered only when the calendar can be read.
            getContentResolver().registerContentObserver(CalendarContract.Events.CONTENT_URI, true, observer);
        }
        // One direct run on each resume; onPause drops any repost left on the handler.
        refreshTask.run();
    }

    @Override
    protected void onPause() {
        super.onPause();
        dataSource.deregisterHandler(Integer.valueOf(0));
        getContentResolver().unregisterContentObserver(observer);
        handler.removeCallbacks(refreshTask);
    }

    @Override
    protected void onDestroy() {
        // Clearing the cursor closes the last query's cursor with the screen.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(0, R.id.menu_action_search, 0, R.string.menu_search);
        item.setIcon(R.drawable.ic_menu_search);
        MenuItemCompat.setShowAsAction(item,
                MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView searchView = new SearchView(this);
        // This puts the current words back into the new SearchView; a null query leaves it empty.
        searchView.setQuery(query, false);
        searchView.setOnQueryTextListener(this);
        MenuItemCompat.setActionView(item, searchView);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextSubmit(String words) {
        // The words go out as event 256 with this component, and the results come back as a new
        // search intent. Returning true stops the SearchView's own submit handling.
        dataSource.sendEvent(this, 256L, null, null, null, 0, 0L, words, getComponentName());
        return true;
    }

    @Override
    public boolean onQueryTextChange(String words) {
        // Typing alone never searches.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = adapter.getCursor();
        // This guards against no cursor and against a position the current cursor no longer holds.
        if (cursor == null || !cursor.moveToPosition(position)) {
            return;
        }
        // The event id, start, end and all-day flag of the tapped row go out as event 2.
        dataSource.sendEventWithExtra(this, 2L, cursor.getLong(0), cursor.getLong(2), cursor.getLong(3), 0, 0,
                CalendarHelper.AdEvent.create(0, cursor.getInt(4) != 0), -1L);
    }

    /**
     * Only changes of the calendar's events reach this screen.
     */
    @Override
    public long getInitialMillis() {
        return 128L;
    }

    @Override
    public void onEventUpdated(CalendarHelper.AdEvent event) {
        // The same words are run again, so the list shows the calendar's current rows.
        search(query);
    }

    /**
     * These static getters give classes outside this one the private handler and refresh task.
     */
    public static Handler getSearchCursor(SearchActivity activity) {
        return activity.handler;
    }

    public static SearchMenuRefresher getRefreshTask(SearchActivity activity) {
        return activity.refreshTask;
    }
}
