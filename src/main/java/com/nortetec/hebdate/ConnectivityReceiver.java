package com.nortetec.hebdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

public class ConnectivityReceiver extends BroadcastReceiver
{
	private ConnectivityListener listener;
	private boolean connected;

	@Override
	public void onReceive(Context context, Intent intent) 
    {
		if (this.connected && intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) 
		{
			this.connected = false;
			if (this.listener != null)
			{
				// No callback is invoked on the listener here.
			}
		} 
		else if (!this.connected && !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) 
		{
			this.connected = true;
			if (this.listener != null)
			{
				// No callback is invoked on the listener here.
			}
		}
	}
}
