/*
 * Callback contract with attach, detach and refresh hooks, each receiving a View.
 */
package app.core;

import android.view.View;

public interface ViewCallback {
    void attach(View view);

    void detach(View view);

    void refresh(View view);
}
