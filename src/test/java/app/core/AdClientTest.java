package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.content.Context;
import android.content.Intent;
import com.nortetec.adclient.WebviewActivity;
import android.os.Looper;
import java.io.File;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The ad client's jobs against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AdClientTest {
    private AdServer server;
    private Context context;

    @Before
    public void startServer() throws Exception {
        server = new AdServer(0, new File("stubs/adserver/data"));
        context = RuntimeEnvironment.getApplication();
        AdClientSettings.getPreferences(context).edit().putString("SERVER_URL", server.getUrl()).commit();
        AdClientSettings.create(context, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void clickIsCountedAndUploaded() {
        AdBannerView2 view = new AdBannerView2(context);
        view.holder = AdClientSettings.getInstance().getBannerController();
        view.loadAd(true, -1, new ArrayList<Integer>());
        AdEntry shown = (AdEntry) view.getTag(R.id.TagCurrentAd);
        assertNotNull(shown);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://brandone.example/offer");
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), opened.getComponent().getClassName());
        view.tracker.close();
        assertTrue(TrackerBase.upload(context, "banner_tracker", false));
        String upload = server.posts.get(server.posts.size() - 1);
        assertTrue(upload, upload.contains("<col name='listing_code'>" + shown.id + "</col><col name='count_shown'>1</col><col name='count_click'>1</col>"));
    }

    @Test
    public void updateJobFillsCacheAndBannerShowsIt() {
        new UpdateAdsTask(new BannerDownloader(), context, null, null).run();
        File dir = new File(context.getFilesDir(), "cache/adclient/banners/v3000");
        assertTrue(new File(dir, "banners.json").exists());
        assertTrue(new File(dir, "images/banner1_320x50.png").exists());
        shadowOf(Looper.getMainLooper()).idle();
        AdBannerView2 view = new AdBannerView2(context);
        view.holder = AdClientSettings.getInstance().getBannerController();
        view.loadAd(true, -1, new ArrayList<Integer>());
        AdEntry shown = (AdEntry) view.getTag(R.id.TagCurrentAd);
        assertNotNull(shown);
        assertEquals(101, shown.id);
    }
}
