package core;

import app.core.AdFragment;

/**
 * Builds the main screen's day pages by their number of days: 1 is the one-day page (page type
 * 2), 7 the week page (page type 3).
 */
public final class FragmentFactory {

    private FragmentFactory() {
    }

    public static AdFragment create(int kind, int day) {
        return DayViewFragment.create(day, kind, kind == 7 ? 3 : 2);
    }
}
