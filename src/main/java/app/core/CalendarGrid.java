/*
 * Keeps a 6-by-7 grid of DualCalendarDate cells for one month, plus a cursor (rowIndex, colIndex),
 * using the Hebrew or the Gregorian fields depending on the constructor flag. selected holds the
 * start of the shown month, and refreshDays rebuilds the 42 cells from it, beginning on the
 * configured first weekday. The move methods step the cursor and return false while it stays
 * inside the month. Otherwise they shift selected to the neighbouring month, refresh the cells,
 * place the cursor and return true.
 */
package app.core;

public final class CalendarGrid
{

	/**
	 * Cursor column in 0..6; rowIndex is the cursor row in 0..5. A move may push either out of
	 * range only briefly, before a month change places the cursor again.
	 */
	int colIndex;
	// 42 cells: 6 weeks of 7 days
	DualCalendarDate days[];
	/**
	 * Chooses the Hebrew month and day fields when true and the Gregorian ones when false, and is
	 * also passed to CalendarUtils.getFirstDayOfWeek.
	 */
	boolean mondayFirst;
	int rowIndex;
	/**
	 * Start of the shown month; the move methods only shift it by whole months, and refreshDays
	 * derives every cell from it.
	 */
	private DualCalendarDate selected;
	private int weekRows;
	private int firstDay;

	public CalendarGrid(DualCalendarDate date, boolean hebrewMode)
	{
		weekRows = 6;
		selected = new DualCalendarDate();
		mondayFirst = hebrewMode;
		firstDay = CalendarUtils.getFirstDayOfWeek(mondayFirst);
		DualCalendarDate monthStart = selected;
		int year;
		if (hebrewMode)
			year = date.hebrew.month.year;
		else
			year = date.gregorian.year;
		byte month;
		if (hebrewMode)
			month = date.hebrew.monthIndex;
		else
			month = date.gregorian.month;
		if (hebrewMode)
			monthStart.setHebrewDate(year, month, 0);
		else
			monthStart.setGregorianDate(year, month, 0);
		refreshDays();
		byte day;
		if (hebrewMode)
			day = date.hebrew.dayOfMonth;
		else
			day = date.gregorian.day;
		// Adding 7 keeps the modulo from going negative. Example: leadingCells = 2 leading cells and day 10
		// give cellIndex = 12, so row 1, column 5.
		int weekdayOffset = selected.hebrew.dayOfWeek - firstDay;
		int leadingCells = (weekdayOffset + 7) % 7;
		int cellIndex = day + leadingCells;
		rowIndex = cellIndex / 7;
		colIndex = (day + leadingCells) % 7;
	}

	public final DualCalendarDate getCell()
	{
		// Math.abs plus modulo keeps the index in 0..41 for any cursor, so a stray cursor reads
		// some cell instead of throwing. Example: row -1, col 8 reads row 1, column 1, index 8.
		int row = rowIndex;
		int col = colIndex;
		// wrap row and column into the grid
		int index = Math.abs(row) % 6 * 7 + Math.abs(col) % 7;
		return days[index];
	}

	private int getStartOffset()
	{
		// Returns the number of days in selected's month, from the Hebrew month object or from the
		// Gregorian month and leap flag; the move methods add or subtract it to step selected by
		// one month.
		boolean hebrewMode = mondayFirst;
		int monthLength = 0;
		if (hebrewMode)
		{
			HebrewDate hebrewdate = selected.hebrew;
			byte monthIndex = hebrewdate.monthIndex;
			monthLength = hebrewdate.month.getDaysInMonth(monthIndex);
		} else
		{
			CivilDate civildate = selected.gregorian;
			monthLength = CivilDate.getDaysInMonth(civildate.month, civildate.isLeap);
		}
		return monthLength;
	}

	public final boolean isCellInMonth(int row, int col)
	{
		// Any position outside the 6-by-7 grid returns false, which is how the move methods detect
		// leaving the grid. Inside it, only the month number of the cell is compared with
		// selected's.
		boolean inMonth = false;
		if (row >= 0 && row < 6 && col >= 0 && col < 7)
		{
			byte cellMonth;
			if (mondayFirst)
				cellMonth = days[7 * row + col].hebrew.monthIndex;
			else
				cellMonth = days[7 * row + col].gregorian.month;
			inMonth = false;
			if (cellMonth == (mondayFirst ? selected.hebrew.monthIndex : selected.gregorian.month))
				inMonth = true;
		}
		return inMonth;
	}

	private void refreshDays()
	{
		// The first cell is the latest day on or before selected that falls on firstDay. Example:
		// selected on weekday 3 with firstDay 1 gives (3 - 1 + 7) % 7 = 2, so the grid starts two
		// days earlier.
		int selectedDay = selected.hebrew.absoluteDay;
		int weekdayOffset = selected.hebrew.dayOfWeek - firstDay;
		int shiftedOffset = weekdayOffset + 7;
		int firstCellDay = selectedDay - shiftedOffset % 7;
		// Cells are allocated once and then reused in place, and they are rewritten only when the
		// first cell's day changes.
		if (days == null)
		{
			days = new DualCalendarDate[42];
			for (int i1 = 0; i1 < 42; i1++)
				days[i1] = new DualCalendarDate(i1 + firstCellDay);
		} else
		if (days[0].hebrew.absoluteDay != firstCellDay)
		{
			for (int j1 = 0; j1 < 42; j1++)
				days[j1].setAbsoluteDay(firstCellDay + j1);
		}
	}

	public final boolean moveToPreviousMonth()
	{
		// A move up that stays in the month only changes rowIndex and reports false.
		if (isCellInMonth(-1 + rowIndex, colIndex))
		{
			rowIndex = -1 + rowIndex;
			return false;
		}
		// Going back one day reaches the previous month's last day, and going back that month's
		// length minus one more reaches its first day. Example: for a 30-day month, -1 then -29.
		// The hebrew and gregorian parts move together so they stay in step.
		DualCalendarDate dualcalendardate = selected;
		dualcalendardate.hebrew.addDays(-1);
		dualcalendardate.gregorian.addDays(-1);
		DualCalendarDate dualcalendardate1 = selected;
		int daysBack = 1 - getStartOffset();
		dualcalendardate1.hebrew.addDays(daysBack);
		dualcalendardate1.gregorian.addDays(daysBack);
		refreshDays();
		// Scan upward from the bottom row for the last week whose cell in this column lies in the
		// new month.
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
		// Adding the current month's length to its first day lands on the first day of the next
		// month; both date parts move together.
		int monthLength = getStartOffset();
		dualcalendardate.hebrew.addDays(monthLength);
		dualcalendardate.gregorian.addDays(monthLength);
		refreshDays();
		// Scan downward from the top row for the first week whose cell in this column is in the
		// new month.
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
		// Column 0 wraps to column 6 of the row above; that row may become -1, which isCellInMonth
		// rejects and so triggers the month change.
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
		// Same two-step move to the previous month's first day as in moveToPreviousMonth.
		DualCalendarDate dualcalendardate = selected;
		dualcalendardate.hebrew.addDays(-1);
		dualcalendardate.gregorian.addDays(-1);
		DualCalendarDate dualcalendardate1 = selected;
		int daysBack = 1 - getStartOffset();
		dualcalendardate1.hebrew.addDays(daysBack);
		dualcalendardate1.gregorian.addDays(daysBack);
		refreshDays();
		// The cursor lands on the new month's last day: its cell index is length - 1 plus the
		// leading cells. Example: 30 days and 3 leading cells give index 32, so row 4, column 4.
		int lastDayOffset = getStartOffset() - 1;
		int cellIndex = lastDayOffset + (selected.hebrew.dayOfWeek - firstDay + 7) % 7;
		int col = cellIndex % 7;
		rowIndex = cellIndex / 7;
		colIndex = col;
		return true;
	}

	public final boolean moveToNextDay()
	{
		// Column 6 wraps to column 0 of the row below; row 6 falls outside the grid and triggers
		// the month change.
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
		int monthLength = getStartOffset();
		dualcalendardate.hebrew.addDays(monthLength);
		dualcalendardate.gregorian.addDays(monthLength);
		refreshDays();
		// Scan row 0 from column 0 to the first cell in the new month, which is its first day.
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
