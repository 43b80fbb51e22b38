package com.nortetec.hebdate.appwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.DateChangeReceiver;

/**
 * HebDateAppWidgetBroadcastReceiver forwards the broadcasts it receives to the
 * DateChangeReceiver, passing on only their action, data and type.
 */
public class HebDateAppWidgetBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		new StringBuilder("intent=").append(intent);

		// Only action, data and type carry over; extras, flags and any component of the incoming
		// intent are not forwarded.
		final Intent reencoded = new Intent();
		reencoded.setAction(intent.getAction());
		reencoded.setDataAndType(intent.getData(), intent.getType());

		DateChangeReceiver.enqueue(context, reencoded);
	}
}
