package app.core;

import android.view.MenuItem;

final class MenuItemClickForwarder implements ActionPopupMenu.OnMenuItemClickListener
{
    private ZmanimFragment owner;

    MenuItemClickForwarder(ZmanimFragment fragment)
    {
        this.owner = fragment;
    }

    /**
     * Always reports the item as handled, even when its group matches neither branch.
     */
    @Override
    public final boolean onMenuItemSelected(MenuItem item)
    {
        if (item.getGroupId() == 2131296670)
        {
            this.owner.selectLocation(item.getItemId());
        }
        else if (item.getGroupId() == 2131296669 && item.getItemId() == -1)
        {
            // Item id -1 in this group relaunches the owner's launch intent and then closes the
            // current activity.
            ActivityLauncher.launch(this.owner.getActivity(), this.owner.getLaunchIntent());
            this.owner.getActivity().finish();
        }

        return true;
    }
}
