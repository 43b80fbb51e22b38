package app.core;

/**
 * A fixed grid of 42 consecutive days with the selected cell at rowIndex and colIndex. When the
 * flag is set, it reads Hebrew month fields; otherwise it reads Gregorian ones. The flag also
 * chooses the first weekday.
 */
public final class CalendarGrid
{

	int colIndex;
	// 42 cells: 6 weeks of 7 days
	DualCalendarDate days[];
	boolean mondayFirst;
	int rowIndex;
	private DualCalendarDate selected;
	private int weekRows;
	private int firstDay;

	public CalendarGrid(DualCalendarDate dualcalendardate, boolean flag)
	{
		weekRows = 6;
		selected = new DualCalendarDate();
		mondayFirst = flag;
		firstDay = CalendarUtils.getFirstDayOfWeek(mondayFirst);
		DualCalendarDate dualcalendardate1 = selected;
		int i;
		if (flag)
			i = dualcalendardate.hebrew.month.year;
		else
			i = dualcalendardate.gregorian.year;
		byte byte0;
		if (flag)
			byte0 = dualcalendardate.hebrew.monthIndex;
		else
			byte0 = dualcalendardate.gregorian.month;
		// The selected date is set to the month with day 0, not to the given day. The given day is
		// turned into a cell position below.
		if (flag)
			dualcalendardate1.setHebrewDate(i, byte0, 0);
		else
			dualcalendardate1.setGregorianDate(i, byte0, 0);
		refreshDays();
		byte byte1;
		if (flag)
			byte1 = dualcalendardate.hebrew.dayOfMonth;
		else
			byte1 = dualcalendardate.gregorian.day;
		// Adding 7 keeps the modulo from going negative. Example: k = 2 leading cells and day 10
		// give l = 12, so row 1, column 5.
		int j = selected.hebrew.dayOfWeek - firstDay;
		int k = (j + 7) % 7;
		int l = byte1 + k;
		rowIndex = l / 7;
		colIndex = (byte1 + k) % 7;
	}

	public final DualCalendarDate getCell()
	{
		int i = rowIndex;
		int j = colIndex;
		// wrap row and column into the grid
		int k = Math.abs(i) % 6 * 7 + Math.abs(j) % 7;
		return days[k];
	}

	/**
	 * This is the number of days from the selected date to the next month's start: the Gregorian
	 * month length, or the Hebrew monthStartWeekday value.
	 */
	private int getStartOffset()
	{
		boolean flag = mondayFirst;
		int i = 0;
		if (flag)
		{
			HebrewDate hebrewdate = selected.hebrew;
			byte byte0 = hebrewdate.monthIndex;
			i = hebrewdate.month.getDaysInMonth(byte0);
		} else
		{
			CivilDate civildate = selected.gregorian;
			i = CivilDate.getDaysInMonth(civildate.month, civildate.isLeap);
		}
		return i;
	}

	/**
	 * Coordinates outside 6x7 always return false, so navigation never indexes past the 42 cells.
	 */
	public final boolean isCellInMonth(int i, int j)
	{
		boolean flag = false;
		if (i >= 0 && i < 6 && j >= 0 && j < 7)
		{
			byte byte0;
			if (mondayFirst)
				byte0 = days[7 * i + j].hebrew.monthIndex;
			else
				byte0 = days[7 * i + j].gregorian.month;
			flag = false;
			if (byte0 == (mondayFirst ? selected.hebrew.monthIndex : selected.gregorian.month))
				flag = true;
		}
		return flag;
	}

	private void refreshDays()
	{
		int i = selected.hebrew.absoluteDay;
		int j = selected.hebrew.dayOfWeek - firstDay;
		int k = j + 7;
		// This steps back (dayOfWeek - firstDay + 7) % 7 days to reach the first cell. Example:
		// dayOfWeek 1 and firstDay 3 step back 5 days.
		int l = i - k % 7;
		if (days == null)
		{
			days = new DualCalendarDate[42];
			for (int i1 = 0; i1 < 42; i1++)
				days[i1] = new DualCalendarDate(i1 + l);
		} else
		if (days[0].hebrew.absoluteDay != l)
		{
			for (int j1 = 0; j1 < 42; j1++)
				days[j1].setAbsoluteDay(l + j1);
		}
	}

	public final boolean moveToPreviousMonth()
	{
		// Returns false if the move stays inside the month. Returns true if the month changed and
		// the cells were rebuilt.
		if (isCellInMonth(-1 + rowIndex, colIndex))
		{
			rowIndex = -1 + rowIndex;
			return false;
		}
		DualCalendarDate dualcalendardate = selected;
		// Steps one day back into the previous month, then moves 1 - offset further to reach that
		// month's start.
		dualcalendardate.hebrew.addDays(-1);
		dualcalendardate.gregorian.addDays(-1);
		DualCalendarDate dualcalendardate1 = selected;
		int i = 1 - getStartOffset();
		dualcalendardate1.hebrew.addDays(i);
		dualcalendardate1.gregorian.addDays(i);
		refreshDays();
		// Scans upward for the lowest in-month row in this column. The loop ends only because such
		// a row exists.
		rowIndex = 5;
		do
		{
			if (isCellInMonth(rowIndex, colIndex))
				return true;
			rowIndex = -1 + rowIndex;
		} while (true);
	}

	public final boolean moveToNextMonth()
	{
		if (isCellInMonth(1 + rowIndex, colIndex))
		{
			rowIndex = 1 + rowIndex;
			return false;
		}
		DualCalendarDate dualcalendardate = selected;
		int i = getStartOffset();
		dualcalendardate.hebrew.addDays(i);
		dualcalendardate.gregorian.addDays(i);
		refreshDays();
		rowIndex = 0;
		do
		{
			if (isCellInMonth(rowIndex, colIndex))
				return true;
			rowIndex = 1 + rowIndex;
		} while (true);
	}

	public final boolean moveToPreviousDay()
	{
		if (colIndex == 0)
		{
			rowIndex = -1 + rowIndex;
			colIndex = 6;
		} else
		{
			colIndex = -1 + colIndex;
		}
		if (isCellInMonth(rowIndex, colIndex))
			return false;
		DualCalendarDate dualcalendardate = selected;
		dualcalendardate.hebrew.addDays(-1);
		dualcalendardate.gregorian.addDays(-1);
		DualCalendarDate dualcalendardate1 = selected;
		int i = 1 - getStartOffset();
		dualcalendardate1.hebrew.addDays(i);
		dualcalendardate1.gregorian.addDays(i);
		refreshDays();
		// Puts the cursor on the last day of the new month: (length - 1) plus the leading cells.
		// Example: 30 days and 3 leading cells give 32, so row 4, column 4.
		int j = getStartOffset() - 1;
		int k = j + (selected.hebrew.dayOfWeek - firstDay + 7) % 7;
		int l = k % 7;
		rowIndex = k / 7;
		colIndex = l;
		return true;
	}

	public final boolean moveToNextDay()
	{
		if (colIndex == 6)
		{
			rowIndex = 1 + rowIndex;
			colIndex = 0;
		} else
		{
			colIndex = 1 + colIndex;
		}
		if (isCellInMonth(rowIndex, colIndex))
			return false;
		DualCalendarDate dualcalendardate = selected;
		int i = getStartOffset();
		dualcalendardate.hebrew.addDays(i);
		dualcalendardate.gregorian.addDays(i);
		refreshDays();
		// Starts at the top-left cell and scans right to the month's first day.
		rowIndex = 0;
		colIndex = 0;
		do
		{
			if (isCellInMonth(rowIndex, colIndex))
				return true;
			colIndex = 1 + colIndex;
		} while (true);
	}
}
