package app.core;

/**
 * Told of each day that a day chooser moves to, as an absolute day number.
 */
public interface OnDaySelectedListener {
    void onDaySelected(int day);
}
