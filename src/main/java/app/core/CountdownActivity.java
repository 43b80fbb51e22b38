/*
 * Shows a live countdown to a target time passed in through intent extras, along with that time's
 * date, clock time, time-zone name, and a name and location label. onCreate reads the extras and
 * binds the views into fields. It also attaches a text watcher to the clock view, which does the
 * per-tick arithmetic and writes into the fields declared here. launch builds the matching intent,
 * so its extra keys must stay in step with the ones read in onCreate.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CountdownActivity extends PermissionBaseActivity {

    /**
     * Digit and unit views filled in by the text watcher; they stay null until onCreate has looked
     * them up.
     */
    TextView hoursView;
    TextView daysView;
    TextView minutesView;
    TextView secondsView;
    TextView daysUnit;
    TextView hoursUnit;
    TextView minutesUnit;
    View daysContainer;
    /**
     * Target instant in epoch milliseconds; it is 0 when the intent carries no KEY_TIME extra.
     */
    long targetTime;


    @Override
    protected  void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ((HebDateApplication) getApplication()).logEvent("SCREEN", "CREATE", "Countdown Activity");
        setContentView(R.layout.countdown_activity);
        // The window stays awake while this screen shows; the watcher separately toggles
        // keep-screen-on on the seconds view.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent intent = getIntent();
        // These defaults apply only when there is no intent; a present intent without these extras
        // leaves the strings null.
        String dataString = "";
        CharSequence name = "";
        if (intent != null) {
            this.targetTime = intent.getLongExtra("KEY_TIME", 0);
            dataString = intent.getStringExtra("KEY_LOCATION");
            name = intent.getCharSequenceExtra("KEY_NAME");
        }
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        setTitle(R.string.countdown_view);
        this.daysView = (TextView) findViewById(R.id.countdown_days);
        this.hoursView = (TextView) findViewById(R.id.countdown_hours);
        this.minutesView = (TextView) findViewById(R.id.countdown_minutes);
        this.secondsView = (TextView) findViewById(R.id.countdown_seconds);
        this.daysContainer = findViewById(R.id.countdown_days_container);
        this.daysUnit = (TextView) findViewById(R.id.countdown_days_unit);
        this.hoursUnit = (TextView) findViewById(R.id.countdown_hours_unit);
        this.minutesUnit = (TextView) findViewById(R.id.countdown_minutes_unit);
        TextView countdownLocationNative = (TextView) findViewById(R.id.countdown_location);
        // A resource flag picks where the location goes: either into the toolbar title, replacing
        // the countdown title, or into its own text view.
        if (getResources().getBoolean(R.bool.location_in_title)) {
            countdownLocationNative.setVisibility(View.GONE);
            setTitle(dataString);
        } else {
            countdownLocationNative.setText(dataString);
        }
        ((TextView) findViewById(R.id.countdown_name)).setText(name);
        Date date = new Date(this.targetTime);
        // Date and time are formatted with the default locale and time zone.
        String format = DateFormat.getDateInstance().format(date);
        ((TextView) findViewById(R.id.countdown_date)).setText(format);
        DateFormat timeFormat = DateFormat.getTimeInstance();
        TimeZone zone = timeFormat.getTimeZone();
        String timeStr = timeFormat.format(date);
        ((TextView) findViewById(R.id.countdown_time)).setText(timeStr);
        // The short zone name uses the daylight or standard form that applies on the target date,
        // not today.
        String zoneInfo = zone.getDisplayName(zone.inDaylightTime(date), TimeZone.SHORT, Locale.getDefault());
        ((TextView) findViewById(R.id.countdown_zone)).setText(zoneInfo);
        ((TextView) findViewById(R.id.countdown_clock)).addTextChangedListener(new CountdownTextWatcher(this));
        if (Prefs.isImmersiveActive()) {
            HighlightView highlightView = new HighlightView(getWindow().getDecorView().getRootView());
            highlightView.setMode(1, 2);
            highlightView.setMode(2, 3);
            highlightView.setEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        HebDateApplication app = (HebDateApplication) getApplication();
        Class<?> clazz = getClass();
        // Analytics may be absent, so screen tracking is skipped when it is null.
        if (app.analytics != null) {
            app.analytics.setCurrentScreen(this, "Countdown Activity", clazz.getSimpleName());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    static void launch(Context context, long targetTime, String dateString, CharSequence name) {
        Intent intent = new Intent(context, CountdownActivity.class);
        intent.putExtra("KEY_TIME", targetTime);
        intent.putExtra("KEY_LOCATION", dateString);
        intent.putExtra("KEY_NAME", name);
        // With these flags an existing countdown instance is brought to the front rather than a
        // second one being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }
}
