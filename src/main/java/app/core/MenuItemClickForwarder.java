package app.core;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.nortetec.hebdate.LocationActivity;
import com.nortetec.hebdate.MainActivity;

final class MenuItemClickForwarder implements PopupMenu.OnMenuItemClickListener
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
    public final boolean onMenuItemClick(MenuItem item)
    {
        if (item.getGroupId() == R.id.location_menu_group)
        {
            this.owner.selectLocation(item.getItemId());
        }
        else if (item.getGroupId() == R.id.location_menu_edit_group && item.getItemId() == -1)
        {
            // Item id -1 in this group opens the locations list, as the main menu's locate item
            // does, and then closes the current activity.
            LocationActivity.launchForLocation((MainActivity) this.owner.getActivity(), this.owner.getCount());
            this.owner.getActivity().finish();
        }

        return true;
    }
}
