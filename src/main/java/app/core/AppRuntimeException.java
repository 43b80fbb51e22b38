/*
 * Package-private unchecked Android runtime exception that carries only a message.
 */
package app.core;

import android.util.AndroidRuntimeException;

final class AppRuntimeException extends AndroidRuntimeException {
    public AppRuntimeException(String message) {
        super(message);
    }
}
