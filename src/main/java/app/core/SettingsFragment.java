/*
 * Shows the settings page of the welcome pager: a two-way mode radio group and two option
 * checkboxes, all loaded from Prefs when the view is created and written back in onPause. The
 * radio buttons carry a check or cross mark before their label, which is refreshed whenever the
 * selection changes. Tapping a whole row container toggles the checkbox inside it.
 */
package app.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public final class SettingsFragment extends DayFragment2
        implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private RadioGroup modeGroup;
    private CheckBox secondCheckBox;
    private CheckBox firstCheckBox;
    private String firstLabel;
    private String secondLabel;

    @Override
    public final View onCreateView(LayoutInflater li, ViewGroup vg, Bundle b) {
        View v = li.inflate(R.layout.settings_fragment, vg, false);
        modeGroup = (RadioGroup) v.findViewById(R.id.radio_mode);
        secondCheckBox = (CheckBox) v.findViewById(R.id.settings_spiritual);
        firstCheckBox = (CheckBox) v.findViewById(R.id.settings_attractions);
        // The whole row is clickable; onClick forwards the tap to the checkbox inside it.
        v.findViewById(R.id.settings_container_spiritual).setOnClickListener(this);
        v.findViewById(R.id.settings_container_attractions).setOnClickListener(this);
        // In Hebrew the row for the Hebrew-names option is hidden.
        if (HebDateApplication.isHebrew())
            v.findViewById(R.id.settings_container_attractions).setVisibility(View.GONE);
        // The stored mode is applied before the change listener is attached, so this does not
        // trigger a callback.
        if (Prefs.isHolidayIsrael())
            ((RadioButton) modeGroup.findViewById(R.id.settings_usemode_secondary))
                    .setChecked(true);
        else
            ((RadioButton) modeGroup.findViewById(R.id.settings_usemode_main))
                    .setChecked(true);
        // The plain labels are captured before updateLabels adds a mark, so later updates prefix
        // the original text rather than stacking marks.
        firstLabel = ((RadioButton) modeGroup.findViewById(R.id.settings_usemode_main)).getText().toString();
        secondLabel = ((RadioButton) modeGroup.findViewById(R.id.settings_usemode_secondary)).getText().toString();
        updateLabels();
        modeGroup.setOnCheckedChangeListener(this);
        secondCheckBox.setChecked(Prefs.isShowSecularHolidays());
        firstCheckBox.setChecked(Prefs.isShowNamesInHebrew());
        return v;
    }

    @Override
    public final int getPrimaryColor() {
        return R.color.settings_page_primary;
    }

    @Override
    public final int getSecondaryColor() {
        return R.color.settings_page_secondary;
    }

    @Override
    public final boolean canSkip() {
        // This page may always be skipped.
        return true;
    }

    @Override
    public final void onClick(View view) {
        // Only row containers are handled; the checkbox is found by its "checkbox" tag, and a row
        // without one is ignored.
        if (view instanceof LinearLayout) {
            CheckBox checkBox = (CheckBox) view.findViewWithTag("checkbox");
            if (checkBox != null)
                checkBox.performClick();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // The secondary radio button means holiday Israel mode is on; any other selection stores
        // false.
        Prefs.setHolidayIsrael(getContext(), modeGroup.getCheckedRadioButtonId() == R.id.settings_usemode_secondary);
        Prefs.setShowNamesInHebrew(getContext(), firstCheckBox.isChecked());
        Prefs.setShowSecularHolidays(getContext(), secondCheckBox.isChecked());
    }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int i) {
        updateLabels();
    }

    /**
     * Both buttons are relabelled because checking one unchecks the other.
     */
    private void updateLabels() {
        RadioButton button = (RadioButton) modeGroup.findViewById(R.id.settings_usemode_secondary);
        setLabel(button, secondLabel);
        button = (RadioButton) modeGroup.findViewById(R.id.settings_usemode_main);
        setLabel(button, firstLabel);
    }

    private static void setLabel(RadioButton button, String label) {
        button.getText();
        if (button.isChecked())
            button.setText("✔ " + label);
        else
            button.setText("✘ " + label);
    }
}
