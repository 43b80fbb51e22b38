/*
 * Opens a row's popup menu anchored to its menu button. The items are inflated into a PopupMenu
 * built on a themed context, and the item listener for the same row is attached to it. The show or
 * hide item that does not match the row's current state is made invisible. A MenuPopupHelper then
 * displays that same menu with icons forced on.
 */
package app.core;

import android.support.v7.view.SupportMenuInflater;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;

/*package*/ final class MenuButtonListener implements View.OnClickListener
{
    private ZmanimRowView owner;

    MenuButtonListener(ZmanimRowView owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v)
    {
        ImageButton imageButton = owner.menuButton;

        ContextThemeWrapper wrapper = new ContextThemeWrapper(
            imageButton.getContext(), R.style.PopupMenu);
        PopupMenu menuBuilder = new PopupMenu(
            wrapper, imageButton, Gravity.TOP | Gravity.RIGHT, R.attr.popupMenuStyle, 0);

        SupportMenuInflater inflater = new SupportMenuInflater(wrapper);
        inflater.inflate(R.menu.zmanim_popup, menuBuilder.getMenu());
        menuBuilder.setOnMenuItemClickListener(new MenuItemListener(owner));

        MenuPopupHelper helper = new MenuPopupHelper(
            owner.getContext(), (MenuBuilder)menuBuilder.getMenu(), imageButton);
        // A shown row offers only the hide item, and a hidden row only the show item.
        menuBuilder.getMenu().findItem(owner.shown ? R.id.zmanim_show : R.id.zmanim_hide)
            .setVisible(false);
        // This also reaches a popup the helper has already created.
        helper.setForceShowIcon(true);

        helper.show();
    }
}
