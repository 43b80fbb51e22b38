/*
 * Click listener that starts the host's stored intent for a result with request code 0. If no
 * activity can handle the intent, it shows a toast through RadioIdMapper.showToast instead of
 * letting the exception escape.
 */
package app.core;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

final class ActivityLauncher
	implements android.view.View.OnClickListener
{

	private RadioIdMapper host;
	private Intent intent;


	ActivityLauncher(RadioIdMapper properevent, Intent intent)
	{
		super();
		host = properevent;
		this.intent = intent;
	}

	public final void onClick(View view)
	{
		try
		{
			host.startActivityForResult(intent, 0);
		}
		catch(ActivityNotFoundException activitynotfoundexception)
		{
			RadioIdMapper.showToast(host.activity, 2131296624, 8);
		}
	}

}
