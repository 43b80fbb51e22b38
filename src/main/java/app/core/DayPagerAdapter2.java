/*
 * Pager adapter whose pages are the DayFragment2 instances held in a public list. The list size
 * sets the page count, and instantiateItem puts the fragment the FragmentManager returns back into
 * the list, so getItem returns the instance that is in use.
 */
package app.core;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;

public final class DayPagerAdapter2 extends FragmentPagerAdapter {

    /**
     * Callers fill this list before the pager asks for pages. Each position read by the pager must
     * already have an entry.
     */
    public ArrayList<DayFragment2> fragments = new ArrayList<DayFragment2>();

    public DayPagerAdapter2(FragmentManager fm) {
        super(fm);
    }

    @Override
    public final int getCount() {
        return fragments.size();
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        DayFragment2 f = (DayFragment2) super.instantiateItem(container, position);
        // The FragmentManager may hand back an instance it already holds rather than the one in
        // the list. Replacing the list entry keeps getItem and the list in line with what is
        // shown.
        fragments.set(position, f);
        return f;
    }

    @Override
    public final DayFragment2 getItem(int position) {
        return fragments.get(position);
    }
}
