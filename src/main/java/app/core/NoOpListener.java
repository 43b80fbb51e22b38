package app.core;

/**
 * Final listener with an empty body, adding no behaviour of its own.
 */
final class NoOpListener implements EventSource.Callbacks.Listener {
}
