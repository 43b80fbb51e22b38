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
        // Opens the drawer at the start edge. With none present, the click throws instead of
        // doing nothing.
        activity.drawerLayout.openDrawer(Gravity.START);
    }
}
