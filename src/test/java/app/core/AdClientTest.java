package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.nortetec.adclient.UpdateAdsJobService;
import com.nortetec.adclient.WebviewActivity;
import com.nortetec.hebdate.MainActivity;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowLooper;

/** The ad client, started by the app, against the stand-in ad server (its address is the SERVER_URL setting). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AdClientTest {
    private AdServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        server = new AdServer(0, new File("stubs/adserver/data"));
        app = TestDevice.start();
        AdClientSettings.getPreferences(app).edit().putString("SERVER_URL", server.getUrl()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs every looper, then checks the condition, until it holds (background threads post back to them). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1200; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
            Thread.sleep(25);
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("timed out");
    }

    /** The main screen, drawn once as the device draws it: the first draw creates the banner. */
    private static AdBannerView.AdBannerHelper mainBanner(MainActivity main) {
        View root = main.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        TestDevice.idle();
        return main.viewPagerHolder.helper;
    }

    private File cache() {
        return new File(app.getFilesDir(), "cache/adclient/banners/v3000");
    }

    private static int shownId(AdBannerView.AdBannerHelper banner) {
        return ((AdEntry) banner.adView.getTag(R.id.TagCurrentAd)).id;
    }

    /** Runs the update job (job 3, which the app's start scheduled) as the job scheduler does. */
    private ShadowJobService runUpdateJob() throws InterruptedException {
        // A running update makes the job skip (a banner store starts one when made, and the reload that an
        // update posts may make the stores): wait till none runs, twice, the loopers running in between.
        waitFor(() -> !updating());
        waitFor(() -> !updating());
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(3);
        assertEquals(UpdateAdsJobService.class.getName(), job.getService().getClassName());
        UpdateAdsJobService service = Robolectric.buildService(UpdateAdsJobService.class).create().get();
        assertTrue(service.onStartJob(null));
        ShadowJobService shadow = shadowOf(service);
        waitFor(shadow::getIsJobFinished);
        return shadow;
    }

    private static boolean updating() {
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getClassName().equals(UpdateAdsTask.class.getName()));
    }

    private long trackerRows() {
        return DatabaseUtils.queryNumEntries(new TrackerDbHelper(app).getReadableDatabase(), "banner_tracker");
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void mainScreenShowsServedBanner() throws Exception {
        MainActivity main = TestDevice.startMain(null);
        AdBannerView.AdBannerHelper banner = mainBanner(main);
        // Until the list arrives the built-in house banner shows; the banner's store fetches the list.
        assertEquals(1, shownId(banner));
        waitFor(() -> new File(cache(), "images/banner1_320x50.png").exists());
        waitFor(() -> MainActivity.openFragment(main, 4) && shownId(banner) == 101);
        // The screen's width, and the height that keeps the banner's 320x50 shape.
        assertEquals(480, main.viewPagerHolder.getMeasuredWidth());
        assertEquals(75, main.viewPagerHolder.getMeasuredHeight());
        assertEquals(75, banner.adView.getMeasuredHeight());
    }

    /** Banners already on disk are no failed downloads: one missing banner after them doesn't stop the rest. */
    @Test
    public void missingBannerAfterCachedOnesDoesNotStopTheRest() throws Exception {
        File dir = new File(app.getCacheDir(), "banners");
        dir.mkdirs();
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            names.add("cached" + i + ".png");
            new File(dir, names.get(i)).createNewFile();
        }
        names.addAll(Arrays.asList("missing.png", "banner1_320x50.png"));
        assertTrue(BannerDownloader.downloadBanners(server.getUrl() + "/banners/files/", names, dir, new ArrayList<String>()));
        assertTrue(new File(dir, "banner1_320x50.png").length() > 0);
    }

    @Test
    public void clickIsCountedAndUploadedByUpdateJob() throws Exception {
        MainActivity main = TestDevice.startMain(null);
        AdBannerView.AdBannerHelper banner = mainBanner(main);
        int id = shownId(banner);
        waitFor(() -> !updating()); // the store's first update (it uploads the counts so far) has run
        assertTrue(shadowOf(banner.adView).getWebViewClient().shouldOverrideUrlLoading(banner.adView, "https://brandone.example/offer"));
        // An ad domain's link opens in the client's own web screen.
        WebviewActivity opened = Robolectric.buildActivity(WebviewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        WebView page = (WebView) ((ViewGroup) opened.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://brandone.example/offer", shadowOf(page).getLastLoadedUrl());
        // The screen's window goes (as when it closes): the banner, detached, writes its counts.
        main.getWindowManager().removeViewImmediate(main.getWindow().getDecorView());
        assertEquals(1, trackerRows());
        assertFalse(runUpdateJob().getIsRescheduleNeeded());
        assertTrue(server.posts.toString(), server.posts.toString().contains("<col name='listing_code'>" + id
                + "</col><col name='count_shown'>1</col><col name='count_click'>1</col>"));
        assertEquals(0, trackerRows());
    }

    @Test
    public void updateJobFillsCacheAndEndsForRetryWithServerStopped() throws Exception {
        waitFor(() -> ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(3) != null);
        assertFalse(runUpdateJob().getIsRescheduleNeeded());
        assertTrue(new File(cache(), "banners.json").exists());
        assertTrue(new File(cache(), "images/banner1_64x320.png").exists());
        assertTrue(new File(cache(), "images/popup1_320x480.png").exists());

        // A banner shown (its count kept), then the server stops: the job ends asking to be run again.
        BannerTrackerFlusher tracker = new BannerTrackerFlusher();
        tracker.open(app);
        tracker.recordEvent(new AdEntry(), 1);
        tracker.close();
        server.stop();
        assertTrue(runUpdateJob().getIsRescheduleNeeded());
        assertEquals(1, trackerRows());
        assertTrue(new File(cache(), "banners.json").exists());
    }
}
