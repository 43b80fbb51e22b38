package app.core;

/**
 * A session that is prepared before use, paused and resumed, and released at the end.
 */
public interface Session {
    void prepare();

    void pause();

    void resume();

    boolean isReady();

    boolean hasPending();

    boolean isClosed();

    void release();
}
