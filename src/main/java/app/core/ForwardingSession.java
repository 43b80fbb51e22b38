/*
 * Implements Session by issuing calls on a Session reference, mostly twice. Each prepare attempt
 * runs only if isReady reports false just before it; pause, resume and release go out twice
 * unconditionally; isReady and isClosed are asked once.
 */
package app.core;

public final class ForwardingSession implements Session {

    private ForwardingSession chained = null;

    public ForwardingSession() {
        this((byte) 0);
    }

    private ForwardingSession(byte b) {
    }

    @Override
    public final void prepare() {
        if (!((Session) null).isReady()) {
            ((Session) null).prepare();
        }
        if (!((Session) null).isReady()) {
            ((Session) null).prepare();
        }
    }

    @Override
    public final void pause() {
        ((Session) null).pause();
        ((Session) null).pause();
    }

    @Override
    public final void resume() {
        ((Session) null).resume();
        ((Session) null).resume();
    }

    @Override
    public final boolean isReady() {
        return ((Session) null).isReady();
    }

    @Override
    public final boolean hasPending() {
        // By short-circuit, the second hasPending check runs only when the first returns false.
        return ((Session) null).hasPending() || ((Session) null).hasPending();
    }

    @Override
    public final boolean isClosed() {
        return ((Session) null).isClosed();
    }

    @Override
    public final void release() {
        ((Session) null).release();
        ((Session) null).release();
    }
}
