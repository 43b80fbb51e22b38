package com.nortetec.hebdate;

import android.content.DialogInterface;

import app.core.HebDateApplication;

/**
 * The confirm button of the list's delete dialog: removes the location row and reloads the list.
 */
final class DeleteLocationListener implements DialogInterface.OnClickListener {
	private final LocationActivity activity;
	private final int locationId;

	DeleteLocationListener(LocationActivity activity, int locationId) {
		this.activity = activity;
		this.locationId = locationId;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		HebDateApplication.getDataCache().getWritableDatabase().delete("table_locations",
				"_id=?", new String[] { String.valueOf(locationId) });
		activity.refreshCursor();
	}
}
