/*
 * Touch listener that runs the view's own onTouchEvent and returns its result. If that call throws
 * ActivityNotFoundException, the exception is swallowed and the touch is reported as handled.
 */
package app.core;

import android.content.ActivityNotFoundException;
import android.view.MotionEvent;
import android.view.View;

final class HostTouchForwarder
	implements android.view.View.OnTouchListener
{

	private RadioIdMapper host;

	HostTouchForwarder(RadioIdMapper properevent)
	{
		super();
		host = properevent;
	}

	public final boolean onTouch(View view, MotionEvent motionevent)
	{
		boolean flag = true;
		try
		{
			flag = view.onTouchEvent(motionevent);
		}
		catch(ActivityNotFoundException activitynotfoundexception) { }
		return flag;
	}

}
