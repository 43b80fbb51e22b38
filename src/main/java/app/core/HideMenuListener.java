/*
 * Click handler that ends select mode on the row it was built for, through
 * ZmanimRowView.setSelectMode.
 */
package app.core;

import android.view.View;

/*package*/ final class HideMenuListener implements View.OnClickListener
{
    private ZmanimRowView owner;

    HideMenuListener(ZmanimRowView owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v)
    {
        ZmanimRowView.setSelectMode(owner, false);
    }
}
