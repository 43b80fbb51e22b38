/*
 * Click listener that opens the owning ZmanimFragment's location menu on every click of its view.
 */
package app.core;

import android.view.View;

final class ClickForwarder implements View.OnClickListener
{
    private ZmanimFragment owner;

    ClickForwarder(ZmanimFragment fragment)
    {
        this.owner = fragment;
    }

    @Override
    public final void onClick(View view)
    {
        this.owner.showLocationMenu();
    }
}
