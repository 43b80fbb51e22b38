/*
 * Switches the help text view between HelpFragment's two texts as tabs are selected: the first tab
 * shows the first text and any other tab shows the second.
 */
package app.core;

import android.support.design.widget.TabLayout;
import android.widget.TextView;

final class TabTextUpdater implements TabLayout.OnTabSelectedListener {
    private TextView textView;
    private HelpFragment helpFragment;

    TabTextUpdater(HelpFragment helpFragment, TextView t) {
        this.helpFragment = helpFragment;
        textView = t;
    }

    @Override
    public final void onTabSelected(TabLayout.Tab tab) {
        // The texts are read from the fragment at selection time, so they must be loaded before
        // any tab change.
        textView.setText(tab.getPosition() == 0 ? helpFragment.firstText : helpFragment.secondText);
    }

    @Override
    public final void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public final void onTabReselected(TabLayout.Tab tab) {
    }
}
