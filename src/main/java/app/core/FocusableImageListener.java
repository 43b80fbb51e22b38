package app.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nortetec.hebdate.MainActivity;

// Listener for child view changes in view hierarchy.
public final class FocusableImageListener implements ViewGroup.OnHierarchyChangeListener {

    private MainActivity activity;

    public FocusableImageListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Sees only children added directly to the parent it is set on. The drawable is checked once,
     * at add time, so a FocusDrawable set later is not caught.
     */
    @Override
    public final void onChildViewAdded(View parent, View child) {
        if (child instanceof ImageView) {
            // Images showing a FocusDrawable are made non-focusable.
            ImageView imageView = (ImageView) child;
            if (imageView.getDrawable() instanceof FocusDrawable) {
                child.setFocusable(false);
            }
        }
    }

    @Override
    public final void onChildViewRemoved(View parent, View child) {
        // Nothing to do on remove.
    }
}
