/*
 * Key handler for drawer navigation, created by FocusListener and reading the activity through it.
 * On key down only, soft right toggles the navigation drawer, 0 closes the search bar or focuses
 * the navigator, soft left toggles the add-on panel, and 1 to 9 switch to the page type listed at
 * that position. It returns true for these keys, so they are consumed, and false for all other
 * keys so they pass on.
 */
package app.core;

import android.support.v4.widget.SlidingPaneLayout;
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
        // Only presses are handled. Release and repeat events return false, so a key acts once for
        // each press.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_SOFT_RIGHT) {
            // Toggle navigation drawer.
            if (owner.activity.isDrawerOpen()) {
                owner.activity.drawerLayout.closeDrawer(Gravity.START);
                owner.activity.drawerLayout.clearFocus();
            } else {
                // Opening the drawer here means moving focus into it rather than calling
                // openDrawer.
                owner.activity.drawerLayout.focusSearch(View.FOCUS_FORWARD);
                owner.activity.drawerLayout.requestFocus();
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_0) {
            // Close search bar.
            if (owner.activity.searchView != null) {
                owner.activity.searchView.setIconified(true);
            } else if (MainActivity.getNavController(owner.activity) != null) {
                // With no search view, 0 sends focus to the navigator icon bar instead.
                MainActivity.getNavController(owner.activity).container.requestFocus();
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_SOFT_LEFT) {
            // Toggle add-on panel.
            SlidingPaneLayout panel = (SlidingPaneLayout) owner.activity.findViewById(R.id.side_addon_content);
            // Throws if the activity has no side_addon_content view.
            if (panel.isOpen()) {
                panel.closePane();
            } else {
                panel.openPane();
            }
            return true;
        }
        // Number keys (1-9) switch pages.
        if (keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_9) {
            int order = -1;
            // KEYCODE_1 maps to index 0, so key 3 selects getFragmentTypes()[2]. A key past the
            // end leaves order at -1, and the key is still consumed without switching.
            int index = keyCode - KeyEvent.KEYCODE_1;
            if (index < owner.activity.getFragmentTypes().length) {
                order = owner.activity.getFragmentTypes()[index];
            }

            int currentView = -1;
            if (MainActivity.getCurrentFragment(owner.activity) != null) {
                currentView = ((ResultSource) MainActivity.getCurrentFragment(owner.activity))
                        .getPosition();
            }
            // Switching to the page already shown is skipped, so pressing its key again does not
            // reopen it.
            if (order >= 0 && order != currentView) {
                MainActivity.openFragment(owner.activity, order);
            }
            return true;
        }
        return false;
    }
}
