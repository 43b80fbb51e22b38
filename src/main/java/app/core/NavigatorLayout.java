/*
 * LinearLayout that, when focus is passed into it, gives focus to its selected child instead of
 * following the default order.
 */
package app.core;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class NavigatorLayout extends LinearLayout {

    public NavigatorLayout(Context context) {
        super(context);
    }

    public NavigatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigatorLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction,
                                                  Rect previouslyFocusedRect) {
        // Scans from the last child to the first and stops at the first selected one. If no child
        // is selected it returns false, so no child takes focus.
        for (int i = getChildCount()-1; i >= 0; i--) {
            View v = getChildAt(i);
            if (v != null && v.isSelected()) {
                return v.requestFocus();
            }
        }
        return false;
    }
}
