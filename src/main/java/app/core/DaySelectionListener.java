/*
 * Rebinds the five molad date rows whenever a tab of the day picker is selected, so the index of
 * the selected tab picks the time zone that InfoView.bindDateView formats in. The anchor view and
 * the list of five Calendars come from the InfoViewUpdater run that registered this listener.
 * Unselect and reselect events are ignored.
 */
package app.core;

import android.support.design.widget.TabLayout;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;

final class DaySelectionListener implements TabLayout.OnTabSelectedListener {
    private View anchor;
    private ArrayList dates;
    private InfoViewUpdater updater;

    DaySelectionListener(InfoViewUpdater updater, View view, ArrayList arrayList) {
        this.updater = updater;
        this.anchor = view;
        this.dates = arrayList;
    }

    @Override
    public final void onTabSelected(TabLayout.Tab selection) {
        // Tab position 0 formats in the device zone, 1 in Asia/Jerusalem and 2 in Etc/GMT-2; the
        // list order must match the rows, index 0 to 4.
        this.updater.infoView.bindDateView(this.anchor, R.id.on_molad_1, selection.getPosition(), (Calendar) this.dates.get(0), "Molad");
        this.updater.infoView.bindDateView(this.anchor, R.id.on_molad_2, selection.getPosition(), (Calendar) this.dates.get(1), "3 Days");
        this.updater.infoView.bindDateView(this.anchor, R.id.on_molad_3, selection.getPosition(), (Calendar) this.dates.get(2), "7 Days");
        this.updater.infoView.bindDateView(this.anchor, R.id.on_molad_4, selection.getPosition(), (Calendar) this.dates.get(3), "End Rema");
        this.updater.infoView.bindDateView(this.anchor, R.id.on_molad_5, selection.getPosition(), (Calendar) this.dates.get(4), "End Mechaber");
    }

    @Override
    public final void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public final void onTabReselected(TabLayout.Tab tab) {
    }
}
