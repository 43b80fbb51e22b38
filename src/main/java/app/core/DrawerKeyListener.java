package app.core;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;

import com.nortetec.hebdate.MainActivity;
import com.nortetec.hebdate.R;

// Handles key inputs when drawer navigation is in use.
public final class DrawerKeyListener implements View.OnKeyListener {

    private FocusListener owner;

    DrawerKeyListener(FocusListener owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only key-down events are handled; other actions return false and pass on. Every key
        // handled below is consumed by returning true.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        // Closing needs a drawer at the start edge and throws without one. Opening only moves
        // focus into the drawer.
        if (keyCode == KeyEvent.KEYCODE_SOFT_RIGHT) {
            // Toggle navigation drawer.
            if (owner.activity.isDrawerOpen()) {
                NavigationDrawer drawer = owner.activity.drawer;
                View drawerView = drawer.findDrawer(Gravity.START);
                if (drawerView == null) {
                    throw new IllegalArgumentException("No drawer view found with gravity LEFT");
                }
                drawer.closeDrawer(drawerView);
                owner.activity.drawer.clearFocus();
            } else {
                owner.activity.drawer.focusSearch();
                owner.activity.drawer.requestFocus();
            }
            return true;
        }
        // The key is consumed even when there is neither a search bar nor a navigator to act on.
        if (keyCode == KeyEvent.KEYCODE_0) {
            // Close search bar.
            if (owner.activity.searchBar != null) {
                owner.activity.searchBar.setShown(false);
            } else if (MainActivity.getNavigatorFragment(owner.activity) != null) {
                MainActivity.getNavigatorFragment(owner.activity).container.requestFocus();
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_SOFT_LEFT) {
            // Toggle add-on panel.
            SlidingPanel panel = (SlidingPanel) owner.activity.findViewById(R.id.side_addon_content);
            // The panel is looked up on every press, so it must be present in the activity layout.
            if (panel.isOpen()) {
                panel.close();
            } else {
                panel.open();
            }
            return true;
        }
        // Number keys (1-9) switch pages.
        if (keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_9) {
            int order = -1;
            // KEYCODE_1 maps to index 0, so key 3 selects getNavigatorItems()[2]. A key past the
            // end leaves order at -1, and the key is still consumed without switching.
            int index = keyCode - KeyEvent.KEYCODE_1;
            if (index < owner.activity.getNavigatorItems().length) {
                order = owner.activity.getNavigatorItems()[index];
            }

            // Stays -1 when there is no result source, so any valid order then switches.
            int currentView = -1;
            if (MainActivity.getResultSource(owner.activity) != null) {
                currentView = ((ResultSource) MainActivity.getResultSource(owner.activity))
                        .getPosition();
            }
            // Switching is skipped when the target is already the current page.
            if (order >= 0 && order != currentView) {
                MainActivity.setViewType(owner.activity, order);
            }
            return true;
        }
        return false;
    }
}
