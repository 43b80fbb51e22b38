package app.core;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;

/**
 * Chooses a day by its day, month and year, in the Hebrew calendar or the civil one. As a dialog,
 * OK hands the absolute day to the ChoiceListener; the chooser's view can also be placed in a
 * screen, which daySelectedListener then tells of every change.
 */
public final class ChoiceDialog implements NumberPicker.OnValueChangeListener, DialogInterface.OnClickListener {

    public interface ChoiceListener {
        void onPageChanged(int position);
    }

    // The year picker offers this many years either side of the first day shown.
    private static final int YEAR_SPAN = 100;

    private final Context context;
    private final ChoiceListener listener;
    private final boolean lunar;
    final DualCalendarDate date;
    public final View view;
    private final NumberPicker dayPicker;
    private final NumberPicker monthPicker;
    private final NumberPicker yearPicker;
    public OnDaySelectedListener daySelectedListener;

    public ChoiceDialog(Context context, ChoiceListener listener, boolean lunar, int day) {
        this.context = context;
        this.listener = listener;
        this.lunar = lunar;
        this.date = new DualCalendarDate(day);
        this.view = LayoutInflater.from(context).inflate(R.layout.choice_dialog, null);
        this.dayPicker = (NumberPicker) view.findViewById(R.id.choice_day);
        this.monthPicker = (NumberPicker) view.findViewById(R.id.choice_month);
        this.yearPicker = (NumberPicker) view.findViewById(R.id.choice_year);
        // Years are shown one-based, as the calendars print them.
        int year = (lunar ? date.hebrew.month.year : date.gregorian.year) + 1;
        yearPicker.setMinValue(Math.max(1, year - YEAR_SPAN));
        yearPicker.setMaxValue(year + YEAR_SPAN);
        yearPicker.setWrapSelectorWheel(false);
        dayPicker.setMinValue(1);
        monthPicker.setMinValue(0);
        dayPicker.setOnValueChangedListener(this);
        monthPicker.setOnValueChangedListener(this);
        yearPicker.setOnValueChangedListener(this);
        bind();
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.action_change)
                .setView(view)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Moves the pickers to the given absolute day.
     */
    public void setDay(int day) {
        date.setAbsoluteDay(day);
        bind();
    }

    private void bind() {
        String[] months;
        int days;
        if (lunar) {
            HebrewDate hebrew = date.hebrew;
            months = new String[hebrew.month.isLeap ? 13 : 12];
            for (int i = 0; i < months.length; i++) {
                months[i] = hebrew.month.getMonthName(i);
            }
            days = hebrew.month.getDaysInMonth(hebrew.monthIndex);
        } else {
            months = new String[12];
            System.arraycopy(new DateFormatSymbols().getMonths(), 0, months, 0, 12);
            days = CivilDate.getDaysInMonth(date.gregorian.month, date.gregorian.isLeap);
        }
        // The displayed names are cleared first, because a shorter list can't stand beside a
        // larger maximum.
        monthPicker.setDisplayedValues(null);
        monthPicker.setMaxValue(months.length - 1);
        monthPicker.setDisplayedValues(months);
        dayPicker.setMaxValue(days);
        yearPicker.setValue((lunar ? date.hebrew.month.year : date.gregorian.year) + 1);
        monthPicker.setValue(lunar ? date.hebrew.monthIndex : date.gregorian.month);
        dayPicker.setValue((lunar ? date.hebrew.dayOfMonth : date.gregorian.day) + 1);
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
        int year = yearPicker.getValue() - 1;
        int month = monthPicker.getValue();
        if (lunar && !JewishCalendar.getInstance(year).isLeap) {
            // A plain year has no thirteenth month.
            month = Math.min(month, 11);
        }
        // The month is set first, so that the day can be kept inside its length.
        date.setDate(lunar, year, month, 0);
        int days = lunar ? date.hebrew.month.getDaysInMonth(date.hebrew.monthIndex)
                : CivilDate.getDaysInMonth(date.gregorian.month, date.gregorian.isLeap);
        date.setDate(lunar, year, month, Math.min(dayPicker.getValue(), days) - 1);
        bind();
        if (daySelectedListener != null) {
            daySelectedListener.onDaySelected(date.hebrew.absoluteDay);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.onPageChanged(date.hebrew.absoluteDay);
    }
}
