package app.core;

import android.view.ViewGroup;

import java.util.ArrayList;

public final class DayPagerAdapter2 extends u72a {

    /**
     * Its size is the page count. It must already hold an entry for every position, because set()
     * does not grow the list.
     */
    public ArrayList<DayFragment2> fragments = new ArrayList<DayFragment2>();

    public DayPagerAdapter2(ufe95 fm) {
        super(fm);
    }

    @Override
    public final int ۦ() {
        return fragments.size();
    }

    @Override
    public final Object ۦ(ViewGroup container, int position) {
        DayFragment2 f = (DayFragment2) super.ۦ(container, position);
        // Replaces the stored entry with the fragment the superclass returns, so later lookups by
        // position give that instance.
        fragments.set(position, f);
        return f;
    }

    @Override
    public final DayFragment2 ۦ(int position) {
        return fragments.get(position);
    }
}
