/*
 * Copies the transparency seek bar's progress unchanged into the configuration activity and shows
 * it as a percentage label.
 */
package app.core;

import android.widget.SeekBar;

import com.nortetec.hebdate.appwidget.HebDateAppWidgetConfigure;

import java.util.Locale;

public final class ValueSeekListener implements SeekBar.OnSeekBarChangeListener {
    private HebDateAppWidgetConfigure configure;

    public ValueSeekListener(HebDateAppWidgetConfigure configure) {
        this.configure = configure;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        configure.transparency = progress;
        // "%2d%%" pads to two characters, so 5 shows " 5%" and 40 shows "40%". Locale.US keeps the
        // digits ASCII.
        configure.transparencyText.setText(String.format(Locale.US, "%2d%%", configure.transparency));
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {}
}
