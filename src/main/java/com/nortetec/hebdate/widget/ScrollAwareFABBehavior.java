/*
 * Hides a speed-dial floating button once per nested scroll gesture inside a CoordinatorLayout. At
 * the first scroll event of a gesture it records whether the child was VISIBLE. If the child was
 * visible and shown, it collapses any open menu and hides the button. When the scroll stops, the
 * record is cleared so the next gesture runs the check again.
 */
package com.nortetec.hebdate.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import io.github.yavski.fabspeeddial.FabSpeedDialBehaviour;

import o.ViewUtils;
import o.SpeedDialLayout;

public class ScrollAwareFABBehavior extends FabSpeedDialBehaviour {

    /**
     * Null means no scroll event has arrived in the current gesture; otherwise it holds whether
     * the child was VISIBLE at that first event.
     */
    private Boolean visibleOnStart = null;

    /**
     * This two-argument signature lets CoordinatorLayout create the behaviour from a layout XML
     * attribute; the arguments are not used.
     */
    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        // Attaching this behaviour to any other view type throws ClassCastException here.
        SpeedDialLayout speedDialLayout = (SpeedDialLayout) child;
        if (visibleOnStart == null) {
            visibleOnStart = speedDialLayout.getVisibility() == View.VISIBLE;
            // On the first scroll event, close an open menu and hide the button
            if (visibleOnStart && ViewUtils.isShown(speedDialLayout)) {
                boolean hasMenuItems = speedDialLayout.container.getChildCount() > 0;
                if (hasMenuItems) {
                    if (ViewUtils.isShown(speedDialLayout) && speedDialLayout.container.getChildCount() > 0) {
                        speedDialLayout.fab.setSelected(false);
                        speedDialLayout.collapseMenu();
                    }
                }
                speedDialLayout.fab.hide();
            }
        }
        // Every event, not only the first, still reaches the parent behaviour.
        super.onNestedScroll(coordinatorLayout, speedDialLayout, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes, int type) {
        // The extra test matches only the pure vertical flag, so a combined horizontal and
        // vertical value does not pass it.
        return super.onStartNestedScroll(coordinatorLayout, (SpeedDialLayout) child, directTargetChild, target, nestedScrollAxes, type) || nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target, int type) {
        SpeedDialLayout speedDialLayout = (SpeedDialLayout) child;
        // Clearing the flag here makes the next gesture's first event hide the button again.
        visibleOnStart = null;
        super.onStopNestedScroll(coordinatorLayout, speedDialLayout, target, type);
    }
}
