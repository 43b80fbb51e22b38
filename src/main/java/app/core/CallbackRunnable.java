/*
 * Runnable that, when run, sets the held ViewHost's state to 0.
 */
package app.core;

final class CallbackRunnable implements Runnable {
    final ViewHost target;

    CallbackRunnable(ViewHost target) {
        this.target = target;
    }

    @Override
    public void run() {
        target.setState(0);
    }
}
