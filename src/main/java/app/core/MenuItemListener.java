/*
 * Turns a popup-menu choice into an action on its row. The select item enters select mode, and the
 * hide, move and show items call the panel's setRowMode with one number per item.
 */
package app.core;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

/*package*/ final class MenuItemListener implements PopupMenu.OnMenuItemClickListener
{
    private ZmanimRowView owner;

    MenuItemListener(ZmanimRowView owner)
    {
        this.owner = owner;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item)
    {
        int itemId = item.getItemId();

        switch (itemId)
        {
            case R.id.zmanim_select:
            {
                ZmanimRowView.setSelectMode(owner, true);
                break;
            }
            case R.id.zmanim_hide:
            {
                // Mode numbers are up 1, down 2, hide 3 and show 4; what each one does is decided
                // by setRowMode.
                owner.panel.setRowMode(owner, 3);
                break;
            }
            case R.id.zmanim_move_down:
            {
                owner.panel.setRowMode(owner, 2);
                break;
            }
            case R.id.zmanim_move_up:
            {
                owner.panel.setRowMode(owner, 1);
                break;
            }
            case R.id.zmanim_show:
            {
                owner.panel.setRowMode(owner, 4);
                break;
            }
            // Items not listed above return false, so the click is not reported as handled.
            default: { return false; }
        }
        return true;
    }
}
