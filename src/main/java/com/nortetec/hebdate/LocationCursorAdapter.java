package com.nortetec.hebdate;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * Rows of the location list; the home location's name is marked with a star, as in the zmanim
 * view's location menu.
 */
final class LocationCursorAdapter extends SimpleCursorAdapter {
	private final LocationActivity activity;

	LocationCursorAdapter(LocationActivity activity, Context context, Cursor c,
			String[] from, int[] to) {
		super(context, android.R.layout.simple_list_item_1, c, from, to, 0);
		this.activity = activity;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		// Read at every bind, so invalidateViews shows a new home location at once.
		if (cursor.getInt(cursor.getColumnIndex("_id")) == activity.homeLocationId) {
			((TextView) view.findViewById(android.R.id.text1)).append(" \u2605");
		}
	}
}
