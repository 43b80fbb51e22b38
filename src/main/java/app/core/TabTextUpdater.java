package app.core;

import android.widget.TextView;

/**
 * Swaps the help text on tab selection: tab 0 shows the about text, any other tab the usage text.
 */
final class TabTextUpdater implements TabLayout.OnTabSelectedListener {
    private TextView textView;
    private HelpFragment helpFragment;

    TabTextUpdater(HelpFragment helpFragment, TextView t) {
        this.helpFragment = helpFragment;
        textView = t;
    }

    @Override
    public final void onTabSelected(TabLayout.Tab tab) {
        textView.setText(tab.position == 0 ? helpFragment.firstText : helpFragment.secondText);
    }
}
