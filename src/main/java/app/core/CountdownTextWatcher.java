/*
 * Recomputes the time left until the activity's target each time the watched text changes. It
 * repaints the day, hour, minute and second fields only when the whole-second value differs from
 * the last one drawn. Future times use the ahead colour; past times use the past colour and show
 * the magnitude.
 */
package app.core;

import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import java.util.Locale;

final class CountdownTextWatcher implements TextWatcher {
    private CountdownActivity countdown;
    /**
     * Last whole-second difference rendered; starts at 0.
     */
    private long lastSeconds;

    CountdownTextWatcher(CountdownActivity countdownActivity) {
        this.countdown = countdownActivity;
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // Both times are truncated to whole seconds before subtracting, so sub-second changes
        // never trigger a repaint.
        long seconds = this.countdown.targetTime / 1000 - System.currentTimeMillis() / 1000;
        // Clamping to plus or minus 8639999 s (99 days 23:59:59) keeps the int casts below in
        // range and the day count within two digits.
        if (seconds > 8639999) {
            seconds = 8639999;
        } else if (seconds < -8639999) {
            seconds = -8639999;
        }
        if (this.lastSeconds != seconds) {
            boolean negative = false;
            this.lastSeconds = seconds;
            if (seconds < 0) {
                negative = true;
                seconds = -seconds;
            }
            // Example: 93784 s gives 26 total hours, so 1 day and 2 hours; the 184 s remainder
            // gives 3 minutes and 4 seconds.
            int totalHours = (int) seconds / 3600;
            int days = totalHours / 24;
            int hours = totalHours % 24;
            int minutes = ((int) (seconds % 3600)) / 60;
            int secs = ((int) (seconds % 3600)) % 60;
            int color = ContextCompat.getColor(this.countdown, negative ? R.color.countdown_past : R.color.countdown_ahead);
            // With no full days, the day block and its unit are hidden entirely.
            if (days == 0) {
                this.countdown.daysContainer.setVisibility(View.GONE);
                this.countdown.daysUnit.setVisibility(View.GONE);
            } else {
                this.countdown.daysContainer.setVisibility(View.VISIBLE);
                this.countdown.daysUnit.setVisibility(View.VISIBLE);
                this.countdown.daysView.setText(String.format(Locale.US, "%02d", days));
                this.countdown.daysView.setTextColor(color);
                this.countdown.daysUnit.setTextColor(color);
            }
            this.countdown.hoursView.setText(String.format(Locale.US, "%02d", hours));
            this.countdown.hoursView.setTextColor(color);
            this.countdown.hoursUnit.setTextColor(color);
            this.countdown.minutesView.setText(String.format(Locale.US, "%02d", minutes));
            this.countdown.minutesView.setTextColor(color);
            this.countdown.minutesUnit.setTextColor(color);
            this.countdown.secondsView.setText(String.format(Locale.US, "%02d", secs));
            this.countdown.secondsView.setTextColor(color);
            // The seconds view keeps the screen on only during the final hour before the target,
            // not after it has passed.
            this.countdown.secondsView.setKeepScreenOn(!negative && days == 0 && hours == 0);
        }
    }
}
