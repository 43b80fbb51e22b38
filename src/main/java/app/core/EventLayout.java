/*
 * Positions timed calendar events as rectangles in a day column and measures how points and
 * rectangles relate to them. layoutEvent clips an event to one day and maps minutes to pixels with
 * minuteWidth, adding hourOffset for each hour boundary passed. It also enforces minWidth as the
 * minimum height and splits the padded column among the event's columns. overlapsRect and
 * distanceTo then read the bounds that layoutEvent stored.
 */
package app.core;

import android.graphics.Rect;
import android.util.FloatMath;

public final class EventLayout
{
	float hourOffset;
	float minuteWidth;
	float minWidth;
	int padding = 0;
	/**
	 * Minutes in a day; on any day before an event's last day, the event runs to this end.
	 */
	private int totalMinutes = 24 * 60;

	/**
	 * Returns false for all-day events and events not on day dayNumber. Otherwise it sets the event's
	 * bounds from top y, left x and width columnWidth.
	 */
	public final boolean layoutEvent(int dayNumber, int x, int y, int columnWidth, CalendarEvent event)
	{
		if (event.allDay)
			return false;
		float pxPerMinute = minuteWidth;
		int startDay = event.startDay;
		int endDay = event.endDay;
		if (startDay > dayNumber || endDay < dayNumber)
			return false;
		int startMinute = event.startMinute;
		int endMinute = event.endMinute;
		// On days after the event's first day, it starts at minute 0.
		if (startDay < dayNumber)
			startMinute = 0;
		if (endDay > dayNumber)
			endMinute = totalMinutes;
		int startHour = startMinute / 60;
		int endHour = endMinute / 60;
		int endHourStart = endHour * 60;
		int endHourGaps;
		// an event ending exactly on the hour does not cross into the next hour gap
		if (endHourStart == endMinute)
			endHourGaps = endHour - 1;
		else
			endHourGaps = endHour;
		// Example: start 90, minuteWidth 1 and hourOffset 2 give a top of y + 90 + 2.
		event.top = (float)y + (float)startMinute * pxPerMinute + (float)startHour * hourOffset;
		// Example: endMinute 120 with minuteWidth 1 and hourOffset 2 gives endHourGaps 1 and a
		// bottom of y + 120 + 2. endMinute 121 would give y + 121 + 4.
		event.bottom = (float)y + (float)endMinute * pxPerMinute + (float)endHourGaps * hourOffset;
		float minHeight = minWidth;
		if (event.bottom < event.top + minHeight)
			event.bottom = event.top + minHeight;
		float eventWidth;
		// Example: columnWidth 100, padding 5 and columnCount 3 give a width of 30, so column 1
		// spans x + 35 to x + 65. A columnCount of 0 yields a zero-width box at the left padding.
		if (event.columnCount == 0)
			eventWidth = 0.0F;
		else
			eventWidth = (float)(columnWidth - 2 * padding) / (float)event.columnCount;
		event.left = (float)(padding + x) + eventWidth * (float)event.column;
		event.right = eventWidth + event.left;
		return true;
	}

	public static boolean overlapsRect(CalendarEvent event, Rect rect)
	{
		boolean overlaps;
		// Touching edges count only on the rect's left and top sides: rect.left equal to
		// event.right overlaps, but rect.right equal to event.left does not.
		if ((float)rect.left <= event.right && event.left < (float)rect.right && (float)rect.top <= event.bottom && event.top < (float)rect.bottom)
			overlaps = true;
		else
			overlaps = false;
		return overlaps;
	}

	public static float distanceTo(float x, float y, CalendarEvent event)
	{
		float left = event.left;
		float right = event.right;
		float top = event.top;
		float bottom = event.bottom;
		float distance;
		float dx;
		// Returns 0 inside or on the border, and the straight gap when the point is level with the
		// box on one axis. Otherwise it returns the distance to the nearest corner. Example: box
		// 0..10 by 0..10 and point (13, 14) give sqrt(9 + 16) = 5.
		if (x >= left)
		{
			if (x <= right)
			{
				if (y >= top)
				{
					if (y <= bottom)
						distance = 0.0F;
					else
						distance = y - bottom;
					return distance;
				} else
				{
					return top - y;
				}
			} else
			{
				dx = x - right;
				if (y >= top)
					if (y <= bottom)
					{
						distance = dx;
						return distance;
					} else
					{
						distance = FloatMath.sqrt(dx * dx + (y - bottom) * (y - bottom));
						return distance;
					}
				else
					distance = FloatMath.sqrt(dx * dx + (top - y) * (top - y));
				return distance;
			}
		} else
		{
			dx = left - x;
			if (y >= top)
				if (y <= bottom)
				{
					distance = dx;
					return distance;
				} else
				{
					distance = FloatMath.sqrt(dx * dx + (y - bottom) * (y - bottom));
					return distance;
				}
			else
				distance = FloatMath.sqrt(dx * dx + (top - y) * (top - y));
			return distance;
		}
	}
}
