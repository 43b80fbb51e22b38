/*
 * Menu presenter whose setExpanded runs the base class logic first, then applies the same flag to
 * its menu, cast to MenuBuilder.
 */
package app.core;

import android.content.Context;

public final class MenuPresenterImpl extends MenuPresenterBase {
    public MenuPresenterImpl(Context context, MenuHost host, MenuDelegate delegate) {
        super(context, host, delegate);
    }

    @Override
    public final void setExpanded(boolean z) {
        super.setExpanded(z);
        ((MenuBuilder) this.menu).setExpanded(z);
    }
}
