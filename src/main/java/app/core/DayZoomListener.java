/*
 * Pinch zoom for DayFragment text. A gesture starts only if the preference allows it. Each scale
 * step multiplies the shared static textScale and rescales just the adapter's primary page.
 * Gesture end saves the scale under the fragment's storage key and rescales every page.
 */
package app.core;

import android.view.ScaleGestureDetector;

final class DayZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private DayFragment fragment;
    DayZoomListener(DayFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final boolean onScaleBegin(ScaleGestureDetector detector) {
        return Prefs.isDetailsViewAllowPinchZoom();
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        // Scale the day view
        DayFragment.textScale *= detector.getScaleFactor();

        // Limit the size (50% to 300%)
        DayFragment.textScale = Math.max(0.5f, DayFragment.textScale);
        // Example: 2.8 times a factor of 1.2 is 3.36, which is clamped to 3.0.
        DayFragment.textScale = Math.min(3.0f, DayFragment.textScale);

        // Apply the change
        DayFragment.DayView currentView = (DayFragment.DayView) fragment.pagerAdapter.primaryItem;
        currentView.scaleText();

        return true;
    }

    @Override
    public final void onScaleEnd(ScaleGestureDetector detector) {
        // Save the zoom level
        Prefs.setFloatPreference(fragment.getActivity(), fragment.getStorageKey(), DayFragment.textScale);

        // Apply the changes to each day
        fragment.refreshDays();
    }
}
