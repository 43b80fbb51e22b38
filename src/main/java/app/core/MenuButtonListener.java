package app.core;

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

    /**
     * Builds a fresh popup on each click, so the item hidden below always follows the current
     * shown state.
     */
    @Override
    public final void onClick(View v)
    {
        ImageButton imageButton = owner.menuButton;

        ContextThemeWrapper wrapper = new ContextThemeWrapper(
            imageButton.getContext(), R.style.PopupMenu);
        PopupMenuBuilder menuBuilder = new PopupMenuBuilder(
            wrapper, imageButton, Gravity.TOP | Gravity.RIGHT, R.attr.popupMenuStyle);

        MenuInflater2 inflater = new MenuInflater2(menuBuilder.context);
        inflater.inflate(R.menu.zmanim_popup, menuBuilder.menu);
        menuBuilder.itemClickListener = new MenuItemListener(owner);

        PopupMenuHelper helper = new PopupMenuHelper(
            owner.getContext(), (PopupMenuModel)menuBuilder.menu, imageButton);
        // Of these two items, only the one that fits the row's current state remains, so a shown
        // row cannot be set shown again.
        menuBuilder.menu.findItem(owner.shown ? 2131296838 : 2131296566)
            .setVisible(false);
        helper.forceShowIcon = true;
        // The flag is also pushed to an already created popup, which would not pick up
        // forceShowIcon otherwise.
        if (helper.popup != null)
        {
            helper.popup.setForceShowIcon(true);
        }

        helper.show();
    }
}
