/*
 * Handles clicks in the widget configuration activity. On buttonOK it loads the widget's stored
 * settings and overwrites them with the form controls and the fields the seek listeners set. It
 * then saves them, redraws the widget and logs the creation. Each click ends the activity, and the
 * result is RESULT_OK only when that save happened.
 */
package app.core;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.nortetec.hebdate.R;
import com.nortetec.hebdate.appwidget.HebDateAppWidgetConfigure;

public final class SaveClickListener implements View.OnClickListener {
    private HebDateAppWidgetConfigure configure;

    public SaveClickListener(HebDateAppWidgetConfigure configure) {
        this.configure = configure;
    }

    @Override
    public final void onClick(View v) {
        // The activity itself serves as the Context for the widget manager, the settings storage
        // and the redraw.
        final Context context = configure;
        int resultCode = Activity.RESULT_CANCELED;

        final int id = v.getId();
        if (id == R.id.buttonOK) {
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            final AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(configure.appWidgetId);
            //noinspection ConstantConditions
            if (info != null) {
                final int type = HebDateAppWidgetConfigure.getWidgetType(info);
                // Loading first keeps every stored setting this form does not assign, such as
                // limudim entries whose check boxes are absent.
                final HebDateAppWidgetConfigure.WidgetSettings settings = HebDateAppWidgetConfigure.loadSettings(context, configure.appWidgetId, type);
                final ColorTheme selectedTheme = (ColorTheme) configure.colorSpinner.getSelectedItem();
                // With no spinner selection, the stored colour stays as it was.
                if (selectedTheme != null) {
                    settings.color = selectedTheme.name;
                }
                settings.dusk = configure.duskCheckBox.isChecked();
                // True only when radioHebDate is checked. When no button is checked the id is -1,
                // which gives false.
                settings.lunar = configure.lunarRadioGroup.getCheckedRadioButtonId() == R.id.radioHebDate;
                settings.fontSize = configure.fontSize;
                settings.transparency = configure.transparency;
                // This stores the spinner position, not a value, so reordering the spinner entries
                // changes what stored settings mean.
                settings.events = configure.eventsSpinner.getSelectedItemPosition();

                // Only type 2 widgets save the dark background flag and the limudim check boxes.
                if (type == 2) {
                    settings.darkBackground = configure.darkBackgroundCheckBox.isChecked();
                    final ViewGroup list = (ViewGroup) configure.findViewById(R.id.limudimTableParent);
                    if (list != null) {
                        final int cnt = list.getChildCount();
                        for (int i = 0; i < cnt; i++) {
                            final View child = list.getChildAt(i);
                            // Children that are not check boxes, or that lack a String tag, are
                            // skipped. The tag is the key under which the box's state is stored.
                            if (child instanceof CheckBox && child.getTag() instanceof String) {
                                settings.limudim.put((String) child.getTag(), ((CheckBox) child).isChecked());
                            }
                        }
                    }
                }
                // Saving must come before updateWidget, because updateWidget reloads the settings
                // from storage instead of taking this object.
                HebDateAppWidgetConfigure.saveSettings(configure, configure.appWidgetId, settings);
                WidgetProvider.updateWidget(context, appWidgetManager, configure.appWidgetId);
                // RESULT_OK is set only after both the save and the redraw have run without
                // throwing.
                resultCode = Activity.RESULT_OK;
                ((HebDateApplication) configure.getApplication()).logEvent("AppWidget", "Created", info.provider.getClassName());
            }
        }
        // The result always carries the widget id, as the widget host expects. A click on anything
        // but buttonOK, or a vanished widget, finishes with RESULT_CANCELED.
        final Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, configure.appWidgetId);
        configure.setResult(resultCode, resultValue);
        configure.finish();
    }
}
