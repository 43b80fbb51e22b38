/*
 * Two-line list adapter for message rows that colours the first line by the row's message_shown
 * value: black once it is above zero, red otherwise.
 */
package app.core;

import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

final class MessageCursorAdapter extends SimpleCursorAdapter
{
	private MessageListActivity activity;
	MessageCursorAdapter(MessageListActivity act, MessageListActivity context, Cursor c,
			String[] from, int[] to) 
	{
		super(context, android.R.layout.two_line_list_item, c, from, to);
		activity = act;
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) 
	{
		View v = super.getView(position, convertView, parent);
		TextView text1 = (TextView) v.findViewById(android.R.id.text1);
		// getItem returns the adapter's cursor moved to this row, so the column read here matches
		// the row being drawn.
		Cursor cursor = (Cursor) getItem(position);
		text1.setTextColor((cursor.getLong(cursor.getColumnIndex("message_shown")) > 0 ? Color.BLACK : Color.RED));
		return v;
	}
}
