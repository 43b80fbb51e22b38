package app.core;

import android.graphics.Rect;
import android.util.FloatMath;

/**
 * Places timed events in a day column. Each hour boundary crossed adds hourOffset to the vertical
 * position.
 */
public final class EventLayout
{
	float hourOffset;
	float minuteWidth;
	float minWidth;
	int padding = 0;
	private int totalMinutes = 24 * 60;

	/**
	 * Returns false for all-day events and events not on day i. Otherwise it sets the event's
	 * bounds from top k, left j and width l.
	 */
	public final boolean layoutEvent(int i, int j, int k, int l, CalendarEvent calendarevent)
	{
		if (calendarevent.allDay)
			return false;
		float f = minuteWidth;
		int i1 = calendarevent.startDay;
		int j1 = calendarevent.endDay;
		if (i1 > i || j1 < i)
			return false;
		int k1 = calendarevent.startMinute;
		int l1 = calendarevent.endMinute;
		// A multi-day event is clipped to this day, from minute 0 to 24*60.
		if (i1 < i)
			k1 = 0;
		if (j1 > i)
			l1 = totalMinutes;
		int i2 = k1 / 60;
		int j2 = l1 / 60;
		int k2 = j2 * 60;
		int l2;
		// an event ending exactly on the hour does not cross into the next hour gap
		if (k2 == l1)
			l2 = j2 - 1;
		else
			l2 = j2;
		// Example: start 90, minuteWidth 1 and hourOffset 2 give a top of k + 90 + 2.
		calendarevent.top = (float)k + (float)k1 * f + (float)i2 * hourOffset;
		calendarevent.bottom = (float)k + (float)l1 * f + (float)l2 * hourOffset;
		float f1 = minWidth;
		// Very short events are stretched to at least minWidth tall.
		if (calendarevent.bottom < calendarevent.top + f1)
			calendarevent.bottom = calendarevent.top + f1;
		float f2;
		// A columnCount of 0 gives zero width instead of dividing by zero.
		if (calendarevent.columnCount == 0)
			f2 = 0.0F;
		else
			f2 = (float)(l - 2 * padding) / (float)calendarevent.columnCount;
		calendarevent.left = (float)(padding + j) + f2 * (float)calendarevent.column;
		calendarevent.right = f2 + calendarevent.left;
		return true;
	}

	/**
	 * Touching the event's right or bottom edge counts as overlap. Touching the rect's right or
	 * bottom edge does not.
	 */
	public static boolean overlapsRect(CalendarEvent calendarevent, Rect rect)
	{
		boolean flag;
		if ((float)rect.left <= calendarevent.right && calendarevent.left < (float)rect.right && (float)rect.top <= calendarevent.bottom && calendarevent.top < (float)rect.bottom)
			flag = true;
		else
			flag = false;
		return flag;
	}

	/**
	 * Distance from the point to the event's rectangle: 0 inside, a straight gap beside an edge,
	 * and a diagonal distance past a corner.
	 */
	public static float distanceTo(float f, float f1, CalendarEvent calendarevent)
	{
		float f2 = calendarevent.left;
		float f3 = calendarevent.right;
		float f4 = calendarevent.top;
		float f5 = calendarevent.bottom;
		float f6;
		float f7;
		if (f >= f2)
		{
			if (f <= f3)
			{
				if (f1 >= f4)
				{
					if (f1 <= f5)
						f6 = 0.0F;
					else
						f6 = f1 - f5;
					return f6;
				} else
				{
					return f4 - f1;
				}
			} else
			{
				f7 = f - f3;
				if (f1 >= f4)
					if (f1 <= f5)
					{
						f6 = f7;
						return f6;
					} else
					{
						f6 = FloatMath.sqrt(f7 * f7 + (f1 - f5) * (f1 - f5));
						return f6;
					}
				else
					f6 = FloatMath.sqrt(f7 * f7 + (f4 - f1) * (f4 - f1));
				return f6;
			}
		} else
		{
			f7 = f2 - f;
			if (f1 >= f4)
				if (f1 <= f5)
				{
					f6 = f7;
					return f6;
				} else
				{
					f6 = FloatMath.sqrt(f7 * f7 + (f1 - f5) * (f1 - f5));
					return f6;
				}
			else
				f6 = FloatMath.sqrt(f7 * f7 + (f4 - f1) * (f4 - f1));
			return f6;
		}
	}
}
