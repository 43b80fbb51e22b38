/*
 * Wraps a scroll-change listener so it fires only while a weak reference, read reflectively from a
 * PopupWindow field, still points at a live object.
 */
package app.core;

import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

final class PopupScrollListener implements ViewTreeObserver.OnScrollChangedListener {

    final Field referenceField;

    final ViewTreeObserver.OnScrollChangedListener listener;

    final PopupWindow popupWindow;

    PopupScrollListener(Field field, PopupWindow popupWindow, ViewTreeObserver.OnScrollChangedListener onScrollChangedListener) {
        this.referenceField = field;
        this.popupWindow = popupWindow;
        this.listener = onScrollChangedListener;
    }

    @Override
    public final void onScrollChanged() {
        // If the field cannot be read, IllegalAccessException is swallowed and the event is
        // dropped; other exceptions, such as a failed WeakReference cast, propagate.
        try {
            // Only forward while the popup still holds a live reference
            WeakReference weakReference = (WeakReference) this.referenceField.get(this.popupWindow);
            // A null reference and a cleared referent both skip forwarding.
            if (weakReference != null) {
                if (weakReference.get() != null) {
                    this.listener.onScrollChanged();
                }
            }
        } catch (IllegalAccessException unused) {
        }
    }
}
