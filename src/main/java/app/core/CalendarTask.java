package app.core;

import android.app.Application;

import java.lang.reflect.InvocationTargetException;

/**
 * A view's request for an optional feature, answered by the optional delegate class "o.aP" (see
 * aP): when the build holds the delegate, it calls the callback back with the request code once the
 * feature is there. A build without the delegate never calls back, so the feature stays off.
 */
public final class CalendarTask {

    private CalendarTask() {
    }

    public static void start(Application application, CalendarUtils.ResultCallback callback, int code) {
        Class<?> delegate = aP.ClassResolver.resolve("o.aP");
        if (delegate == null) {
            return;
        }
        try {
            delegate.getMethod("\u06e6", Application.class, CalendarUtils.ResultCallback.class, int.class)
                    .invoke(null, application, callback, code);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
