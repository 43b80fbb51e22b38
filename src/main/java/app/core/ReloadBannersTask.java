/*
 * Runs on the main thread after an update. It makes the banner and popup stores reload, collects
 * every image either store still references for the given categories, and tidies the shared image
 * directory. Files in "unused" older than 30 days are deleted. Then every file in the image
 * directory that is no longer referenced is moved into "unused", where BannerDownloader can
 * restore it from later.
 */
package app.core;

import java.io.File;
import java.util.ArrayList;

final class ReloadBannersTask implements Runnable {
    private UpdateAdsTask task;
    private ArrayList categories;

    ReloadBannersTask(UpdateAdsTask task, ArrayList categories) {
        this.task = task;
        this.categories = categories;
    }

    @Override
    public final void run() {
        Logger.info("AdClientInfoDownloader", "Finishing updateAds, AdClient bannerController is reading Ads again.");
        AdClientSettings settings = AdClientSettings.getInstance();

        settings.getBannerController().loadBanners(null, false);
        Logger.info("AdClientInfoDownloader", "Finishing updateAds, AdClient popupController is reading Ads again.");
        settings.getPopupController().loadBanners(null, false);
        BaseBannerStore[] stores = {settings.getBannerController(), settings.getPopupController()};

        ArrayList categories = this.categories;
        ArrayList<String> bannerImages = new ArrayList<String>();
        for (int i = 0; i < 2; ++i) {
            // The two lists are merged with possible duplicates, which is harmless because the
            // list is only used for contains checks.
            ArrayList<String > cachedImages = stores[i].getCachedImages(true, false, categories);
            bannerImages.addAll(cachedImages);
        }

        // The banner store's imageDir serves as the image directory for both stores.
        File bannerDir = stores[0].imageDir;
        bannerDir.mkdirs();
        if (!bannerDir.isDirectory()) {
            return;
        }

        File unusedDir = new File(bannerDir, "unused");
        unusedDir.mkdirs();
        if (!unusedDir.isDirectory()) {
            return;
        }

        // Delete unused banners older than 30 days
        final long daysAgo = 30L * 24 * 60 * 60 * 1000;
        final long limit = System.currentTimeMillis() - daysAgo;
        File[] listFiles = unusedDir.listFiles();
        for (File childUnused: listFiles) {
            if (childUnused.isFile() && childUnused.lastModified() < limit) {
                childUnused.delete();
            }
        }
        // Move banners that are no longer referenced into the unused folder
        String[] bannerFileNames = bannerDir.list();
        if (bannerFileNames != null) {
            for (String bannerFileName : bannerFileNames) {
                // Names are matched exactly, so any file or folder not in the referenced list is
                // moved.
                if (!bannerImages.contains(bannerFileName)) {
                    File oldBannerFile = new File(bannerDir, bannerFileName);
                    File newBannerFile = new File(unusedDir, bannerFileName);
                    oldBannerFile.renameTo(newBannerFile);
                }
            }
        }
    }
}
