/*
 * Result callback for a day view. Only for result 3731 does it make the day view the key listener
 * of its scrollView child; any other result does nothing.
 */
package app.core;

import android.view.View;

final class ScrollKeyBinder implements CalendarUtils.ResultCallback
{
	private DayFragment.DayView dayView;
	ScrollKeyBinder(DayFragment.DayView daybodyview)
	{
		super();
		dayView = daybodyview;
	}

	@Override
	public final void onResult(int i)
	{
		if (i == 3731)
		{
			DayFragment.DayView daybodyview = dayView;
			int j = R.id.scrollView;
			View view = daybodyview.findViewById(j);
			view.setOnKeyListener(dayView);
		}
	}

}
