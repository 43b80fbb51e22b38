/*
 * Shows the help page of the welcome pager: two HTML texts from raw resources, switched by a tab
 * bar through TabTextUpdater, plus a disclosure checkbox. The checkbox starts from the stored
 * acceptance and is hidden once it has been accepted. Its state decides whether the page may be
 * skipped and is written back to preferences on pause. onCreateView must run before canSkip or
 * onPause, since both read the checkbox it sets.
 */
package app.core;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class HelpFragment extends DayFragment2 {
    private CheckBox checkBox;
    CharSequence firstText;
    CharSequence secondText;

    @Override
    public final View onCreateView(LayoutInflater li, ViewGroup vg, Bundle b) {
        View v = li.inflate(R.layout.help_fragment, vg, false);
        checkBox = (CheckBox) v.findViewById(R.id.help_checkbox);
        checkBox.setChecked(Prefs.hasAcceptedDisclosure(v.getContext()));
        // Once the disclosure has been accepted, the checkbox is hidden for good because it always
        // starts checked.
        checkBox.setVisibility(checkBox.isChecked() ? View.GONE : View.VISIBLE);
        TextView t = (TextView) v.findViewById(R.id.help_text);
        try {
            firstText = Html.fromHtml(readRawResource(v.getContext(),
                    R.raw.help_about));
        } catch (IOException e) {
            // A failed read shows a fixed message instead of the help text, so the page still
            // renders.
            firstText = "Error Loading";
        }
        try {
            secondText = Html.fromHtml(readRawResource(v.getContext(),
                    R.raw.help_usage));
        } catch (IOException e) {
            secondText = "Error Loading";
        }
        t.setText(firstText);
        TabLayout tabLayout = (TabLayout) v.findViewById(R.id.help_tabs);
        // With no usage text there is nothing to switch to, so the tab bar is hidden.
        if (secondText.length() == 0)
            tabLayout.setVisibility(View.GONE);
        else {
            TabLayout.Tab tab = null;
            if (0 < tabLayout.getTabCount())
                tab = tabLayout.getTabAt(0);
            if (tab.parent == null)
                throw new IllegalArgumentException("Tab not attached to a TabLayout");
            // The first tab is selected before the listener is attached, so the first text set
            // just above is not replaced by a callback.
            tab.select();
            final TabTextUpdater tabTextUpdater = new TabTextUpdater(this, t);
            tabLayout.addOnTabSelectedListener(tabTextUpdater);
        }
        return v;
    }

    @Override
    public final int getPrimaryColor() {
        return R.color.help_page_primary;
    }

    @Override
    public final int getSecondaryColor() {
        return R.color.help_page_secondary;
    }

    @Override
    public final boolean canSkip() {
        return checkBox.isChecked();
    }

    @Override
    public final String getTitle() {
        return getString(R.string.MenuHelp);
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then decodes the bytes with the
     * platform default charset.
     */
    private static String readRawResource(Context app, int res) throws IOException {
        InputStream in = app.getResources().openRawResource(res);
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
        int read = in.read(buffer);
        while (read != -1) {
            dataOut.write(buffer, 0, read);
            read = in.read(buffer);
        }
        in.close();
        dataOut.close();
        return new String(dataOut.toByteArray());
    }

    @Override
    public final void onPause() {
        super.onPause();
        Prefs.setUserAcceptedDisclosure(getContext(), checkBox.isChecked());
    }
}
