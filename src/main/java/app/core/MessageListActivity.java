/*
 * Lists current messages from table_messages and marks them as shown. onResume gets the shared
 * database helper, creating it if needed. It queries rows not deleted whose message_time has
 * passed and whose message_expires is still ahead, newest first, and installs a
 * MessageCursorAdapter; onPause closes that cursor. onDestroy stamps message_shown with the
 * current time on not-yet-shown rows in the same time window, so they show in black the next time
 * the list is opened.
 */
package app.core;

import android.app.ListActivity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.SimpleCursorAdapter;

public class MessageListActivity extends ListActivity
{
	private SQLiteDatabase database = null;
	private Cursor cursor = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Until onResume loads messages, the list holds an adapter with the still-null cursor, so
		// the click listener is in place from creation.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.two_line_list_item, cursor, 
			new String[] {}, new int[] {android.R.id.text1, android.R.id.text2});
		setListAdapter(adapter);
		this.getListView().setOnItemClickListener(new MessageItemClickListener(this));
	}
	
	@Override
	protected void onPause() 
	{
		try {
			// The cursor is released on every pause; onResume builds a new one each time.
			if (cursor != null) cursor.close();
			cursor = null;
			database = null;
		}
		catch (Exception ex) {}
		
		super.onPause();
	}

	@Override
	protected void onResume() 
	{
		//Retrieve messages to display, but exclude those marked as "deleted"
		boolean ok = true;
		Cursor cursor = null;
		try {
			AdClientSettings ma = AdClientSettings.getInstance();
			// The helper is created on first use and kept on the settings singleton for later
			// calls.
			if (ma.databaseHelper == null) ma.databaseHelper = ma.new DatabaseHelper(ma.context.getApplicationContext());
			database = ma.databaseHelper.getReadableDatabase();
			String current_time = "'" + System.currentTimeMillis() + "'";
			SQLiteDatabase db = database;
			cursor = db.query("table_messages", null, MessageManager.notShownCondition("message_deleted") 
				+ " AND message_time<=" + current_time + " AND message_expires>" + current_time, null, null, null, "message_time DESC");
			if (cursor != null) cursor.moveToFirst();
			this.cursor = cursor;
			ok = true;
		}
		catch (Exception ex) {ok = false;}
		// If the query throws, the earlier adapter stays in place and no new rows are shown.
		if (!ok) { super.onResume(); return; }
		cursor.getCount();
		
		//Display items in the list view
		setListAdapter(new MessageCursorAdapter(this, this, cursor, new String[] {
				"message_title", "message_summary"}, new int[] {android.R.id.text1, android.R.id.text2}));
		
		super.onResume();
	}
	
	@Override
	protected void onDestroy() 
	{
		getApplicationContext();
		long current_time = System.currentTimeMillis();

		//Mark the messages that are currently visible and not yet shown as shown
		AdClientSettings ma = AdClientSettings.getInstance();
		if (ma.databaseHelper == null) ma.databaseHelper = ma.new DatabaseHelper(ma.context.getApplicationContext());
		SQLiteDatabase db = ma.databaseHelper.getWritableDatabase();
		String current_time_str = "'" + current_time + "'";
		String condition = "message_time <= " + current_time_str + " AND  message_expires > " + current_time_str
			+ " AND  " + MessageManager.notShownCondition("message_shown");
		ContentValues values = new ContentValues ();
		// The stored value is the millisecond time, so message_shown is above zero once set, which
		// is the test MessageCursorAdapter applies.
		values.put("message_shown", current_time);
		db.update("table_messages", values, 
			condition, null);
			
		super.onDestroy();
	}
}
