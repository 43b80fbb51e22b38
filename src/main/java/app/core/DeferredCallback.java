package app.core;

/**
 * Refreshes the owner's title with its pending value, if there is one.
 */
final class DeferredCallback implements Runnable {
    private ZmanimFragment owner;

    DeferredCallback(ZmanimFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // pending is read when the callback runs, not when it is created; nothing happens if it is
        // null.
        if (owner.pager != null) owner.refreshTitle(owner.pager);
    }
}
