package app.core;

import android.view.Gravity;
import android.view.View;

import com.nortetec.hebdate.MainActivity;

public final class DrawerOpenListener implements View.OnClickListener {

    private MainActivity activity;

    public DrawerOpenListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        NavigationDrawer d = activity.drawer;
        // Looks up the drawer at the start edge. With none present, the click throws instead of
        // doing nothing.
        View drawerView = d.findDrawer(Gravity.START);
        if (drawerView == null) {
            throw new IllegalArgumentException("No drawer view found with gravity LEFT");
        }
        d.openDrawer(drawerView);
    }
}
