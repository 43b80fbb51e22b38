/*
 * Supplies DayFragment's pager with a fixed 500 pages, building each through createPage at
 * absolute day pagerOffset + position.
 */
package app.core;

final class DayPagerAdapter extends DayPagerAdapter3 {

    private DayFragment fragment;

    DayPagerAdapter(DayFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final int getCount() {
        return DayFragment.NUM_PAGES;
    }

    private int loadCount = 0;

    @Override
    public final DayFragment.DayView createView(int position, DayPagerAdapter3.DayCell parent) {
        // Create the page
        DayFragment.DayView view = fragment.createPage(fragment.pagerOffset + position,
                position == DayFragment.CENTER_PAGE || ++loadCount > 3, parent);
        // The flag passed above is true for the centre page and for views after the third
        // non-centre one, since short-circuiting raises loadCount only for non-centre pages. The
        // position tag lets findViewWithTag locate the page.
        view.setTag(position);

        return view;
    }
}
