/*
 * Click listener that opens the date picker using the context of the view given to the
 * constructor, not the view that was clicked.
 */
package app.core;

import android.view.View;

import com.nortetec.hebdate.MainActivity;

public final class ViewClickListener implements View.OnClickListener {

    private MainActivity activity;
    private View view;

    public ViewClickListener(MainActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void onClick(View headerView) {
        CalendarUtils.openDatePicker(view.getContext());
    }
}
