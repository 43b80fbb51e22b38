/*
 * Shows a countdown screen for one event. start packs the event time, location name and event name
 * into an intent, and onCreate reads them back, fills the location, name, date and time views,
 * keeps the screen on and attaches a ClockTextWatcher to the DigitalClock so every clock tick
 * reaches that watcher.
 */
package com.nortetec.hebdate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.DigitalClock;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CountdownActivity extends SherlockActivity
{
    long time;
    TextView countdownText;

    static void start(Context context, long time, String locationName, String eventName)
    {
        Intent i = new Intent(context, CountdownActivity.class);
        i.putExtra("KEY_TIME", time);
        i.putExtra("KEY_LOCATION", locationName);
        i.putExtra("KEY_NAME", eventName);
        // REORDER_TO_FRONT with SINGLE_TOP brings a running instance forward rather than always
        // creating a new one.
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(i);
    }

    @Override
    public final boolean a(com.actionbarsherlock.a.j item)
    {
        boolean bReturn;

        switch (item.getItemId())
        {
            // The home item acts like the back key; other items are passed to the superclass's a.
            case android.R.id.home:
                onBackPressed();
                bReturn = true;
                break;

            default:
                bReturn = super.a(item);
                break;
        }
        return bReturn;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.countdown_activity);

        // The screen stays on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent intent = getIntent();
        String locationName = "";
        String eventName = "";
        // Without an intent, time stays 0, so the epoch instant is shown, and the location and
        // name labels stay empty.
        if (intent != null)
        {
            time = intent.getLongExtra("KEY_TIME", 0);
            locationName = intent.getStringExtra("KEY_LOCATION");
            eventName = intent.getStringExtra("KEY_NAME");
        }

        ActionBar actionBar = super.a().getActionBar();
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        setTitle(R.string.countdown_view);

        countdownText = (TextView)findViewById(R.id.textCountdown);
        TextView textLocation = (TextView)findViewById(R.id.textLocation);
        textLocation.setText(locationName);

        TextView textName = (TextView)findViewById(R.id.textName);
        textName.setText(eventName);

        Date date = new Date(time);

        DateFormat dateFormat = DateFormat.getDateInstance();
        String sDate = dateFormat.format(date);
        TextView textDate = (TextView)findViewById(R.id.textDate);
        textDate.setText(sDate);

        DateFormat timeFormat = DateFormat.getTimeInstance();
        TimeZone timeZone = timeFormat.getTimeZone();
        // The zone suffix is the short daylight or standard name for the event's own date rather
        // than today's; both formats use the default locale and time zone.
        String sTime = timeFormat.format(date) + " " + timeZone.getDisplayName(timeZone.inDaylightTime(date), TimeZone.SHORT,
                Locale.getDefault());
        TextView textTime = (TextView)findViewById(R.id.textTime);
        textTime.setText(sTime);

        DigitalClock digitalClock = (DigitalClock)findViewById(R.id.digitalClock);
        // Every change to the clock's text calls the ClockTextWatcher, which is given this
        // activity.
        digitalClock.addTextChangedListener(new ClockTextWatcher(this));
    }
}
