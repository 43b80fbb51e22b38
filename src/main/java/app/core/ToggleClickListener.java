/*
 * Click handler of the upper molad block: when the page has molad data, it switches the lower date
 * rows between visible (0) and gone (8), then clears the clicked view's focus.
 */
package app.core;

import android.view.View;

final class ToggleClickListener implements View.OnClickListener {
    private InfoViewUpdater updater;

    ToggleClickListener(InfoViewUpdater updater) {
        this.updater = updater;
    }

    @Override
    public final void onClick(View v) {
        if (this.updater.infoView.hasMoladData) {
            View moladTapTarget = this.updater.infoView.findViewById(R.id.molad_lower);
            moladTapTarget.setVisibility(moladTapTarget.getVisibility() == 0 ? 8 : 0);
        }
        v.clearFocus();
    }
}
