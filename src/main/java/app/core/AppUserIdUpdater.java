/*
 * Sets the static session's device UUID as the Crashlytics user identifier and, when analytics is
 * non-null, as the analytics user id; onCreate starts it on its own thread once the session
 * exists.
 */
package app.core;

import com.crashlytics.android.Crashlytics;

final class AppUserIdUpdater implements Runnable
{
    private HebDateApplication app;

    AppUserIdUpdater(HebDateApplication application)
    {
        this.app = application;
    }

    @Override
    public final void run()
    {
        Crashlytics.setUserIdentifier(HebDateApplication.session.getDeviceUuid());
        if (this.app.analytics != null)
        {
            this.app.analytics.setUserId(HebDateApplication.session.getDeviceUuid());
        }

    }
}
