/*
 * Runs one banner update, typically from the job service. A timestamp in preferences keeps runs
 * from overlapping. The run uploads tracker data when due, downloads the banner info JSON, builds
 * the banner and popup stores from it and downloads the images they need. If that succeeds well
 * enough, it saves the JSON and posts a ReloadBannersTask to the main thread. It then reports to
 * the job service, asking for a reschedule when no info was obtained, and clears the running
 * marker.
 */
package app.core;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.nortetec.adclient.UpdateAdsJobService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public final class UpdateAdsTask implements Runnable {
    private Context context;
    private BannerDownloader downloader;
    private JobParameters params;
    private UpdateAdsJobService service;

    public UpdateAdsTask(BannerDownloader bannerHandler, Context context, UpdateAdsJobService service, JobParameters params) {
        this.downloader = bannerHandler;
        this.context = context;
        this.service = service;
        this.params = params;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public final void run() {
        boolean infoDownloaded = false;

        AdClientSettings instance = AdClientSettings.getInstance();
        Context context = this.context;
        SharedPreferences prefs = AdClientSettings.getPreferences(context);
        // Locking the preferences object makes the check and the marker write one step for threads
        // that lock the same object.
        synchronized (prefs) {
            // Skip if another update started less than 10 minutes ago
            long bannerUpdateCurrentRunning = prefs.getLong("BANNER_UPDATE_CURRENT_RUNNING", 0);
            // The marker is reset to 0 when a run finishes, so only an unfinished run from the
            // last 10 minutes blocks this one. A run that died blocks for at most that long.
            if (bannerUpdateCurrentRunning + 600000 > System.currentTimeMillis()) {
                if (this.service != null) {
                    // Reports completion with false, so the skipped job is not rescheduled.
                    this.service.jobFinished(params, false);
                }
                return;
            }
            AdClientSettings.getPreferences(context).edit().putLong("BANNER_UPDATE_CURRENT_RUNNING", System.currentTimeMillis()).apply();
        }

        long updateTime = System.currentTimeMillis();
        instance.context.getSharedPreferences("adclient", 0).edit().putLong("LAST_TIME_BANNER_UPDATE", updateTime).apply();

        Context bannerContext = this.context;
        AdClientSettings bannerSettings = AdClientSettings.getInstance();
        long bannerCheckTime = System.currentTimeMillis();
        long lastBannerTrackerUpload = AdClientSettings.getPreferences(bannerSettings.context).getLong("LAST_TIME_BANNER_TRACKER_UPLOAD", 1);
        // The third argument is true once 604800000 ms (7 days) have passed since the last
        // recorded upload. The default of 1 makes it true on the first run. The timestamp advances
        // only when upload returns true.
        if (TrackerBase.upload(bannerContext, "banner_tracker", bannerCheckTime - lastBannerTrackerUpload >= 604800000)) {
            AdClientSettings.getPreferences(bannerSettings.context).edit().putLong("LAST_TIME_BANNER_TRACKER_UPLOAD", bannerCheckTime).apply();
        }

        Context popupContext = this.context;
        AdClientSettings popupSettings = AdClientSettings.getInstance();
        long popupCheckTime = System.currentTimeMillis();
        long lastPopupTrackerUpload = AdClientSettings.getPreferences(popupSettings.context).getLong("LAST_TIME_POPUP_TRACKER_UPLOAD", 1);
        // Same pattern for popups, with a 2419200000 ms (28 days) interval.
        if (TrackerBase.upload(popupContext, "popup_tracker", popupCheckTime - lastPopupTrackerUpload >= 2419200000L)) {
            AdClientSettings.getPreferences(popupSettings.context).edit().putLong("LAST_TIME_POPUP_TRACKER_UPLOAD", popupCheckTime).apply();
        }

        String prevEtag = HtmlBannerAd.readSavedETag(this.context);
        String info = BannerDownloader.downloadInfo(this.context, prevEtag);
        // Unchanged info is nulled so nothing is rewritten, but it still counts as downloaded, so
        // the job is not rescheduled.
        if (info == "HTTP_NOT_MODIFIED") {
            info = null;
            infoDownloaded = true;
        } else if (TextUtils.isEmpty(info)) {
            info = null;
        } else if (info.contains("Blue Coat")) {
            Logger.error("AdClientInfoDownloader", "JSON file blocked by K-9");
            info = null;
        }
        Context appContext = this.context;

        // Both stores are built from the same info string, which is null when nothing new arrived.
        HtmlBannerAd bannerClient = new HtmlBannerAd(appContext, info);
        bannerClient.getBannerCount();

        BannerAdLoader popupClient = new BannerAdLoader(appContext, info);
        popupClient.getBannerCount();

        ArrayList<String> categoryArray = (ArrayList<String>) instance.getSettings(true).getValue("CATEGORY_ARRAY");
        // The default here is "All", while downloadInfo sends an empty category when the setting
        // is unset.
        if (categoryArray == null) {
            categoryArray = new ArrayList<String>();
            categoryArray.add("All");
        }
        ArrayList<String> listBanner = bannerClient.getCachedImages(false, true, categoryArray);
        ArrayList<String> popupImages = popupClient.getCachedImages(false, true, categoryArray);
        if (0 < popupImages.size()) {
            listBanner.addAll(popupImages);
        }


        File parentDirectory = bannerClient.imageDir;
        // The update proceeds when there is nothing to download, when every download succeeded, or
        // when downloads failed but the banner store still has banners. Because of
        // short-circuiting, downloadBanners runs only for a non-empty list.
        if (listBanner.size() == 0
                || BannerDownloader.downloadBanners(BaseBannerStore.getBaseUrl(), listBanner, parentDirectory, categoryArray)
                || bannerClient.getBannerCount() > 0) {
            // The JSON is saved only inside this branch. If downloads failed and no banners
            // remain, the old info file stays and the job asks to be rescheduled.
            if (info != null) {
                if (writeInfoIntoFile(bannerClient, info)) {
                    infoDownloaded = true;
                }
            }

            ReloadBannersTask reloadBannersTask = new ReloadBannersTask(this, categoryArray);
            // Posted to the main looper so the stores reload on the UI thread.
            new Handler(appContext.getMainLooper()).post(reloadBannersTask);
        }
        if(this.service != null) {
            // The second argument asks for a reschedule when no info was obtained or saved.
            this.service.jobFinished(params, !infoDownloaded);
        }
        // Clearing the marker lets the next run start at once. The early return above leaves the
        // other run's marker untouched.
        prefs.edit().putLong("BANNER_UPDATE_CURRENT_RUNNING", 0).apply();
    }

    /**
     * Overwrites banners.json in the store's bannerDir and updates BaseBannerStore.loadedAt on
     * success. Returns false, after logging, on an IOException.
     */
    private boolean writeInfoIntoFile(HtmlBannerAd client, String info) {
        File infoFile = new File(client.bannerDir, "banners.json");
        try {
            FileWriter fileWriter = new FileWriter(infoFile, false);
            try {
                fileWriter.write(info);
            } finally {
                fileWriter.close();
            }
            BaseBannerStore.loadedAt = System.currentTimeMillis();
            return true;
        } catch (IOException e) {
            Logger.error("AdClientInfoDownloader", "Error while saving info file " + e.toString());
            return false;
        }
    }
}
