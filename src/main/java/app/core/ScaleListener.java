/*
 * Handles pinch zoom on the month view. Each step multiplies the container's fontScale, clamped to
 * 0.5–2.0, and redraws; the gesture's end persists the scale and marks all pages dirty.
 */
package app.core;

import android.view.ScaleGestureDetector;

final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    private MonthView view;

    ScaleListener(MonthView view) {
        this.view = view;
    }

    @Override
    public final boolean onScaleBegin(ScaleGestureDetector detector) {
        // Rechecks the preference so a pinch is refused if zoom is disabled after the detector
        // exists.
        return Prefs.isMonthViewAllowPinchZoom();
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        // A scale of 1.8 pinched by 1.2 gives 2.16, stored as 2.0.
        float scale = Math.min(2.0F, Math.max(0.5F, ((ZoomContainer) this.view.getParent()).fontScale * detector.getScaleFactor()));
        ((ZoomContainer) this.view.getParent()).setFontScale(scale);
        MonthView monthView = this.view;
        monthView.calendarView.needsLayout = true;
        monthView.invalidate();
        return true;
    }

    @Override
    public final void onScaleEnd(ScaleGestureDetector detector) {
        float scale = ((ZoomContainer) this.view.getParent()).fontScale;
        Prefs.setFloatPreference(this.view.getContext(), "preferences_month_view_font_scale", scale);
        ((ZoomContainer) this.view.getParent()).markAllDirty();
    }
}
