/*
 * Choice listener that unchecks the item at each position it reports through the stored
 * ResultSource.
 */
package app.core;

import com.nortetec.hebdate.MainActivity;

public final class NavigatorSelectListener implements ChoiceDialog.ChoiceListener {

    private MainActivity activity;
    private ResultSource controller;

    public NavigatorSelectListener(MainActivity activity, ResultSource controller) {
        this.activity = activity;
        this.controller = controller;
    }

    @Override
    public final void onPageChanged(int position) {
        // The false argument marks the item as not checked.
        controller.setItemChecked(position, false);
    }
}
