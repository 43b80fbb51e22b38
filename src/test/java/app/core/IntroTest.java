/*
 * Exercises three screens beside the calendar under Robolectric: the first-run intro the main
 * activity starts for a result, the feedback form that posts to a local help-desk server, and the
 * countdown screen fed by intent extras. The intro test builds both activities itself and hands
 * the intro's result back to the main one by hand, so its steps must run in that order. The
 * help-desk address reaches the form through a preference committed before the form is built, and
 * the tests poll the main looper until the send's toast shows. Countdown targets are the current
 * clock plus fixed offsets.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nortetec.hebdate.MainActivity;

import helpdesk.HelpDeskServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The intro pages, the feedback form and the countdown screen. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class IntroTest {

    /**
     * Runs the main looper's tasks due within the next second of fake time; a task posted for
     * later stays queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void next(WelcomeActivity intro) {
        intro.findViewById(R.id.intro_next).performClick();
        idle();
    }

    /** A first run opens the intro; its settings page saves the choices; Done returns RESULT_OK to the main screen. */
    @Test
    public void firstRunIntroSavesChoicesAndReturnsToMain() {
        Application app = TestDevice.start();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Robolectric records the start for a result instead of launching it, and the test reads
        // that record to check the target class and request code.
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(WelcomeActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(10096, started.requestCode);

        // The intro is built from the captured intent and driven by hand, because the recorded
        // start is never launched on its own.
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class, started.intent).setup();
        WelcomeActivity intro = controller.get();
        idle();
        // Read before the settings page is touched, so the end check can show the choices there
        // flipped it.
        boolean secular = Prefs.isShowSecularHolidays();
        // Three clicks on Next reach the settings page, the one before the help page at index 4.
        for (int i = 0; i < 3; i++)
            next(intro);
        ((RadioButton) intro.findViewById(R.id.settings_usemode_secondary)).setChecked(true);
        assertTrue(((RadioButton) intro.findViewById(R.id.settings_usemode_secondary)).getText().toString().startsWith("✔"));
        intro.findViewById(R.id.settings_container_spiritual).performClick();
        next(intro);
        // The help page can't be passed until its box is checked.
        assertEquals(4, intro.pager.getCurrentItem());
        assertTrue(((TextView) intro.findViewById(R.id.help_text)).getText().length() > 0);
        // Next is tried while the box is still unchecked, and the pager must stay on page 4.
        next(intro);
        assertEquals(4, intro.pager.getCurrentItem());
        ((CheckBox) intro.findViewById(R.id.help_checkbox)).setChecked(true);
        // At most three more clicks, stopping as soon as the intro finishes, so the test doesn't
        // hang on the exact number of pages left.
        for (int i = 0; i < 3 && !intro.isFinishing(); i++)
            next(intro);
        assertTrue(intro.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
        assertTrue(Prefs.isHolidayIsrael());
        assertEquals(!secular, Prefs.isShowSecularHolidays());
        assertTrue(Prefs.hasAcceptedDisclosure(intro));

        // Back on the main screen, which (the calendar allowed) shows its first view.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // The result is handed back to the main activity by hand, with the intro's intent and
        // RESULT_OK.
        shadowOf(main.get()).receiveResult(started.intent, Activity.RESULT_OK, null);
        idle();
        assertFalse(main.get().isFinishing());
        // A fragment in the nav_primary container shows the main screen went on to its first view
        // instead of closing.
        assertNotNull(main.get().getSupportFragmentManager().findFragmentById(R.id.nav_primary));
    }

    /** Opens the feedback form by the intent given (the app started), the help desk at the given address. */
    private static FeedbackActivity openFeedback(Intent intent, String helpDeskUrl) {
        // Committed before the activity is built, so the form finds the address when it sends.
        Prefs.sharedPrefs(RuntimeEnvironment.getApplication()).edit().putString("helpdesk_url", helpDeskUrl).commit();
        return Robolectric.buildActivity(FeedbackActivity.class, intent).setup().windowFocusChanged(true).get();
    }

    private static void fill(FeedbackActivity form, String name, String email, String message) {
        ((EditText) form.findViewById(R.id.name)).setText(name);
        ((EditText) form.findViewById(R.id.email)).setText(email);
        ((EditText) form.findViewById(R.id.message)).setText(message);
    }

    /** Waits, bounded, for the sender thread to post its toast. */
    private static void awaitToast(String text) throws InterruptedException {
        // At most 300 rounds of 100 ms, about 30 seconds; each round idles the main looper so a
        // toast posted from the sender thread gets shown, and the closing assert reports the text
        // last seen.
        for (int i = 0; i < 300 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** Feedback from the drawer: a bad email or an empty message marks that field; a valid form reaches the help desk. */
    @Test
    public void feedbackValidatesThenPostsToHelpDesk() throws Exception {
        // The server logs into an in-memory stream that is never read.
        HelpDeskServer server = HelpDeskServer.start(0, new PrintStream(new ByteArrayOutputStream()));
        try {
            MainActivity main = TestDevice.startMain(null);
            main.navigationView.getMenu().performIdentifierAction(R.id.nav_feedback, 0);
            // The drawer item starts the form by an intent the shadow records, and the form is
            // built from that intent.
            FeedbackActivity form = openFeedback(shadowOf(main).getNextStartedActivity(), server.getUrl());
            // ann@ has no domain part, so the email field gets an error and nothing is sent; a
            // message of one space below is likewise rejected.
            fill(form, "Ann", "ann@", "Hello");
            form.submit();
            assertNotNull(((EditText) form.findViewById(R.id.email)).getError());
            fill(form, "Ann", "ann@example.com", " ");
            form.submit();
            assertNotNull(((EditText) form.findViewById(R.id.message)).getError());
            // Neither rejected submit reached the server.
            assertEquals(0, server.getReceived().size());

            fill(form, "Ann", "ann@example.com", "The zmanim are great");
            form.submit();
            awaitToast(form.getString(R.string.FeedbackToastSuccess));
            assertTrue(form.isFinishing());
            Map<String, String> post = server.getReceived().get(0);
            assertEquals("The zmanim are great", post.get("message"));
            assertEquals("ann@example.com", post.get("email"));
            // Posted values arrive as strings, the flag as "false", and the form adds no logcat
            // field.
            assertEquals("false", post.get("premium_user"));
            assertEquals("Ann", post.get("name"));
            assertNull(post.get("logcat"));
        } finally {
            server.stop();
        }
    }

    /** With the help desk unreachable the form stays open and the toast reports the failure. */
    @Test
    public void feedbackFailureKeepsForm() throws Exception {
        HelpDeskServer server = HelpDeskServer.start(0, new PrintStream(new ByteArrayOutputStream()));
        String url = server.getUrl();
        // Starting and stopping the server leaves an address where nothing listens any more, so
        // the send fails.
        server.stop();
        Application app = TestDevice.start();
        FeedbackActivity form = openFeedback(new Intent(app, FeedbackActivity.class), url);
        fill(form, "Ann", "ann@example.com", "Hello");
        form.submit();
        awaitToast(form.getString(R.string.FeedbackToastFailed));
        assertFalse(form.isFinishing());
    }

    /**
     * Target time in epoch millis, place and name go in as extras; the idle lets the first display
     * update run.
     */
    private static CountdownActivity countdown(long target) {
        Intent intent = new Intent(TestDevice.start(), CountdownActivity.class)
                .putExtra("KEY_TIME", target)
                .putExtra("KEY_LOCATION", "Jerusalem")
                .putExtra("KEY_NAME", "Candle lighting");
        CountdownActivity screen = Robolectric.buildActivity(CountdownActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    /** Two days ahead shows 02 days 00 hours 05 minutes; a past time shows the time since it, in red. */
    @Test
    public void countdownShowsTimeLeftAndPast() {
        // 2 days 5 minutes 30 seconds ahead: the extra 30 s keeps the minutes at 05 while time
        // passes before the display, giving 02, 00 and 05 in whole units.
        CountdownActivity ahead = countdown(System.currentTimeMillis() + 2 * 86400000L + 5 * 60000L + 30000L);
        assertEquals("02", ahead.daysView.getText().toString());
        assertEquals("00", ahead.hoursView.getText().toString());
        assertEquals("05", ahead.minutesView.getText().toString());
        assertEquals("Candle lighting", ((TextView) ahead.findViewById(R.id.countdown_name)).getText().toString());

        // 1 h 2 min 30 s ago, under a day, so the days row is hidden and hours and minutes read 01
        // and 02, the extra 30 s again keeping the minutes off a boundary.
        CountdownActivity past = countdown(System.currentTimeMillis() - 3600000L - 2 * 60000L - 30000L);
        assertEquals(View.GONE, past.daysContainer.getVisibility());
        assertEquals("01", past.hoursView.getText().toString());
        assertEquals("02", past.minutesView.getText().toString());
        // The past state shows in the text colour, compared with the colour resource resolved for
        // the same screen.
        assertEquals(ContextCompat.getColor(past, R.color.countdown_past), past.hoursView.getCurrentTextColor());
    }
}
