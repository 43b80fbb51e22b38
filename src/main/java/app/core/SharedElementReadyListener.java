/*
 * Adapts the compat listener interface to the platform's shared-element ready callback: each
 * onReady call goes straight to the wrapped OnSharedElementsReadyListener, which lets the
 * transition continue.
 */
package app.core;

import android.app.SharedElementCallback;

class SharedElementReadyListener implements SharedElementCallbackCompat.Listener {
    final ActivityTransitionCompat.TransitionCallbacks target;
    final SharedElementCallback.OnSharedElementsReadyListener readyListener;

    SharedElementReadyListener(ActivityTransitionCompat.TransitionCallbacks target, SharedElementCallback.OnSharedElementsReadyListener readyListener) {
        this.target = target;
        this.readyListener = readyListener;
    }

    @Override
    public void onReady() {
        this.readyListener.onSharedElementsReady();
    }
}
