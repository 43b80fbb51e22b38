/*
 * Turns the font-size seek bar's progress into a scale factor on the configuration activity and
 * shows that factor as a whole-number percentage.
 */
package app.core;

import android.widget.SeekBar;

import com.nortetec.hebdate.appwidget.HebDateAppWidgetConfigure;

import java.text.NumberFormat;

public final class PercentSeekListener implements SeekBar.OnSeekBarChangeListener {
    private HebDateAppWidgetConfigure configure;

    public PercentSeekListener(HebDateAppWidgetConfigure configure) {
        this.configure = configure;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is offset by 50 and divided by 100, so progress 0 gives 0.5 ("50%") and
        // progress 75 gives 1.25 ("125%").
        configure.fontSize = (50 + progress) / 100f;
        final NumberFormat percentInstance = NumberFormat.getPercentInstance();
        // With no fraction digits the label is rounded to whole percent, and its format follows
        // the default locale.
        percentInstance.setMaximumFractionDigits(0);
        configure.fontSizeText.setText(percentInstance.format(configure.fontSize));
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {}
}
