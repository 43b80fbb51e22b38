/*
 * The start day is an absolute day number, taken from "INTENT_LUNAR_DAY" or else today, and a
 * saved state overrides it. DateHeader holds the chosen day, and ChoiceDialog shows the chooser in
 * the frame. PagePositionListener gets this screen as its ResultSource. Each change goes through
 * setItemChecked, which updates the header's date and queues refresher on the handler. OK sends
 * getCount back to MainActivity under the same extra key.
 */
package com.nortetec.hebdate;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import app.core.ChoiceDialog;
import app.core.DateHeader;
import app.core.DatePickerRefresher;
import app.core.DualCalendarDate;
import app.core.PagePositionListener;
import app.core.ResultSource;

/**
 * Picks a day under a header that shows it, then opens the main screen on that day. The chooser
 * follows the calendar of the main screen's view: Hebrew for the Hebrew month view (type 5), the
 * civil one otherwise.
 */
public class DatePickerActivity extends AppCompatActivity implements ResultSource {

    /**
     * What the screen works on: the main screen's view type and the header of the chosen day.
     */
    public static final class Arguments {
        /**
         * This is copied from MainActivity.getFragmentType once, in onCreate. A value of 5 picks
         * the Hebrew chooser and the label "lunar".
         */
        int mode;
        public DateHeader dateState;
    }

    private final Arguments arguments = new Arguments();
    private final Handler handler = new Handler();
    /**
     * It runs only through the handler; onDestroy removes any pending run.
     */
    private final DatePickerRefresher refresher = new DatePickerRefresher(this);
    private View contentView;
    private ChoiceDialog chooser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentView = getLayoutInflater().inflate(R.layout.date_picker, null);
        setContentView(contentView);
        arguments.mode = MainActivity.getFragmentType();
        int day = getIntent().getIntExtra("INTENT_LUNAR_DAY",
                DualCalendarDate.millisToDayLocal(System.currentTimeMillis()));
        if (savedInstanceState != null) {
            // A restored day wins over the intent's day. It is written under "mCurrentDay" by
            // onSaveInstanceState.
            day = savedInstanceState.getInt("mCurrentDay", day);
        }
        // The header must exist before anything calls getCount, which the menu and the save both
        // do.
        arguments.dateState = new DateHeader(this, null, (ViewGroup) contentView, day);
        // The third argument is true only for mode 5, which selects the Hebrew calendar.
        chooser = new ChoiceDialog(this, null, arguments.mode == 5, day);
        chooser.daySelectedListener = new PagePositionListener(this, this);
        ((ViewGroup) contentView.findViewById(R.id.date_picker_frame)).addView(chooser.view);
        // Posting makes the first refresh run after onCreate has returned.
        handler.post(refresher);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This saves the header date's Hebrew absolute day, which is the value restored above.
        outState.putInt("mCurrentDay", getCount());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Today is offered only while another day is chosen.
        if (getCount() != arguments.dateState.today) {
            menu.add(0, R.id.menu_action_today, 0, R.string.action_today)
                    .setIcon(android.R.drawable.ic_menu_today)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        menu.add(0, R.id.menu_action_go, 1, android.R.string.ok)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_action_today) {
            reset();
            return true;
        }
        if (item.getItemId() == R.id.menu_action_go) {
            // Action code 3 moves the shown view of the main screen to the day.
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("Intent_Action_Code", 3);
            // The day goes back as an absolute day number. With CLEAR_TOP and SINGLE_TOP, a main
            // screen already in the task receives this intent instead of a new one being stacked.
            intent.putExtra("INTENT_LUNAR_DAY", getCount());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Without this, a queued refresh could run after the screen is gone.
        handler.removeCallbacks(refresher);
        super.onDestroy();
    }

    @Override
    public int getPosition() {
        return arguments.mode;
    }

    @Override
    public int getCount() {
        // This is the chosen day as ResultSource reports it. It is read from the header, so it
        // reflects the latest setItemChecked.
        return arguments.dateState.date.hebrew.absoluteDay;
    }

    @Override
    public String getLabel() {
        return arguments.mode == 5 ? "lunar" : "month";
    }

    @Override
    public void setItemChecked(int day, boolean value) {
        // The second argument is not used. Removing before posting keeps at most one refresh
        // queued, however many picks come in quickly.
        arguments.dateState.date.setAbsoluteDay(day);
        handler.removeCallbacks(refresher);
        handler.post(refresher);
    }

    @Override
    public void reset() {
        // This is the Today action: it jumps to the header's today through the same path as a
        // pick.
        setItemChecked(arguments.dateState.today, false);
    }

    /**
     * These static getters let classes outside this one read its private fields.
     */
    public static int getMode(DatePickerActivity activity) {
        return activity.arguments.mode;
    }

    public static View getContentView(DatePickerActivity activity) {
        return activity.contentView;
    }

    public static View getState(DatePickerActivity activity) {
        return activity.chooser.view;
    }

    public static Arguments getArguments(DatePickerActivity activity) {
        return activity.arguments;
    }

    /**
     * Brings the chooser to the chosen day, after Today or a restore.
     */
    public static void refreshViews(DatePickerActivity activity) {
        // The chooser is moved to getCount, so it follows the header after Today or a restore.
        activity.chooser.setDay(activity.getCount());
    }
}
