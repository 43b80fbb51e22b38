/*
 * Handles the network side of banner updates. downloadInfo posts device, app, category and
 * optional location values to fetch the banner info JSON, passing the previous ETag.
 * downloadBanners fetches the listed image files into the images directory. Each download is
 * streamed into a temp file under "tmp" and then renamed into place, and images still in "unused"
 * are moved back instead of downloaded again. Both methods skip the network when the category list
 * contains "None".
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public final class BannerDownloader {
    private String placeholder = "unused";

    /**
     * Returns null when the categories contain "None" or the request throws. Otherwise it returns
     * whatever postForBody gives, which UpdateAdsTask also checks for an "HTTP_NOT_MODIFIED"
     * marker. An unset CATEGORY_ARRAY is sent as a single empty category.
     */
    static String downloadInfo(Context context, String prevEtag) {
        String requestUrl = AdClientSettings.getServerUrl() + "/banners/infonew.json";
        String result = null;
        try {
            ArrayList<String> categories = (ArrayList<String>) AdClientSettings.getInstance().getSettings(true).getValue("CATEGORY_ARRAY");
            if (categories == null) {
                categories = new ArrayList<String>();
                categories.add("");
            } else if (categories.contains("None")) {
                return null;
            }
            result = HttpUtil.postForBody(requestUrl, buildRequestValues(context, categories), prevEtag);
        } catch (Exception e) {
            return result;
        }
        return result;
    }

    private static ContentValues buildRequestValues(Context context, ArrayList<String> categories) {
        Location bestLocation;
        LocationFinder finder = new LocationFinder(context);
        // A failed location lookup is tolerated; the location fields are then left out of the
        // request.
        try {
            bestLocation = finder.getBestLocation();
        } catch (Exception e) {
            bestLocation = null;
        }
        AdClientSettings instance = AdClientSettings.getInstance();
        ContentValues keyValuePairs = new ContentValues(10);
        keyValuePairs.put("deviceUuid", instance.getDeviceUuid());
        keyValuePairs.put("advertiserId", instance.advertiserId);
        // If both the BlackBerry and Kindle flags are set, BlackBerry wins.
        keyValuePairs.put("os", instance.isBlackBerry ? "android-bb" : instance.isKindle ? "android-kindle" : "android");
        keyValuePairs.put("osVersion", Integer.toString(Build.VERSION.SDK_INT));
        keyValuePairs.put("appName", instance.appName);
        keyValuePairs.put("appVersion", Integer.valueOf(instance.appVersion));
        keyValuePairs.put("adclientVersion", Integer.toString(AdClientSettings.getAdClientVersion()));
        keyValuePairs.put("languageCode", Locale.getDefault().getLanguage());
        keyValuePairs.put("bannerVersion", Integer.toString(3000));
        // Read from the "adclient" preferences, with an empty string when there is no token.
        keyValuePairs.put("registrationCode", instance.context.getSharedPreferences("adclient", 0).getString("DEFAULT_TOKEN", ""));
        String joinedCategories = "";
        if (categories != null) {
            // Categories are joined with "|", so ["news", "sports"] becomes "news|sports". The
            // default [""] becomes "".
            for (String s2 : categories) {
                if (joinedCategories.length() > 0) {
                    joinedCategories = joinedCategories + "|";
                }
                joinedCategories = joinedCategories + s2;
            }
        }
        keyValuePairs.put("categories", joinedCategories);
        if (bestLocation != null) {
            double latitude = bestLocation.getLatitude();
            double longitude = bestLocation.getLongitude();
            long time = bestLocation.getTime();
            // Coordinates are sent as integer millionths of a degree, so 40.7128 becomes 40712800.
            // The fix time is converted from milliseconds to seconds, and accuracy is rounded to
            // whole meters.
            String latitudeRoundedString = Integer.toString((int)Math.round(1000000.0 * latitude));
            String longitudeRoundedString = Integer.toString((int)Math.round(1000000.0 * longitude));
            String timeString = Long.toString(time / 1000);
            String accuracyRoundedString = Long.toString(Math.round(bestLocation.getAccuracy()));
            keyValuePairs.put("locationDate", timeString);
            keyValuePairs.put("locationAccuracy", accuracyRoundedString);
            keyValuePairs.put("latitude", latitudeRoundedString);
            keyValuePairs.put("longitude", longitudeRoundedString);
        }
        keyValuePairs.put("nothing", "0");
        return keyValuePairs;
    }

    /**
     * Consumes imageNames: each name is removed as it is taken, so after a failure the list holds
     * only names not yet tried. Returns false for "None" or after the failure limit is reached.
     */
    static boolean downloadBanners(String bannerBaseUrl, ArrayList<String> imageNames, File imagesDirectory, ArrayList<String> categories) {
        if (categories.contains("None")) {
            return false;
        }
        // retryCount counts consecutive images whose download failed. It is incremented before
        // each needed download and reset to 0 on success, so five failures in a row stop the loop.
        int retryCount = 0;
        boolean failed = false;
        Iterator<String> iterator = imageNames.iterator();
        File tempDirectory = new File(imagesDirectory, "tmp");
        tempDirectory.mkdir();
        final File unusedDirectory = new File(imagesDirectory, "unused");
        while (iterator.hasNext() && !failed) {
            String bannerName = iterator.next();
            iterator.remove();
            File bannerFile = new File(imagesDirectory, bannerName);
            // Names that resolve outside the images directory, such as ones containing "../", are
            // logged and skipped.
            if (!isInsideDirectory(imagesDirectory, bannerFile)) {
                Logger.error("AdClientInfoDownloader", "Invalid banner name " + bannerName);
                continue;
            }
            if (!bannerFile.exists()) {
                // Restore the banner from the unused folder if it is still there
                File unusedFile = new File(unusedDirectory, bannerName);
                if (unusedFile.exists()) {
                    File bannerNewFile = new File(imagesDirectory, bannerName);
                    unusedFile.renameTo(bannerNewFile);
                    // The existence check, not renameTo's result, decides whether the restore
                    // worked.
                    if (bannerNewFile.exists()) {
                        continue;
                    }
                }
                ++retryCount;
                String bannerUrl = bannerBaseUrl + bannerName;
                // Each image gets up to three attempts. A 400 sets i to 3, so the continue ends
                // the loop without retrying; other non-200 codes retry.
                for (int i = 0; i < 3; i++) {
                    HttpUtil request = new HttpUtil(bannerUrl);
                    try {
                        File fileDownload = null;
                        try {
                            request.timeoutSeconds = 10;
                            int responseCode = request.execute();
                            if (responseCode != 200) {
                                if (responseCode == 400) {
                                    i = 3;
                                }
                                Logger.error("AdClientInfoDownloader", "Error " + responseCode + " while retrieving banner");
                                continue;
                            }

                            InputStream stream = request.inputStream;
                            if (stream == null) {
                                continue;
                            }
                            fileDownload = File.createTempFile("bnr_", null, tempDirectory);
                            FileOutputStream out = new FileOutputStream(fileDownload);
                            try {
                                byte[] buffer = new byte[1024];
                                int count;
                                while ((count = stream.read(buffer)) != -1) {
                                    out.write(buffer, 0, count);
                                }
                                out.flush();
                            } finally {
                                out.close();
                            }
                            // An empty download counts as a failed attempt and is retried.
                            if (fileDownload.length() == 0) {
                                fileDownload.delete();
                                continue;
                            }
                            File fileSaved = new File(imagesDirectory, bannerName);
                            fileSaved.delete();
                            fileDownload.renameTo(fileSaved);
                        } catch (Exception e) {
                            if(fileDownload != null && fileDownload.exists()) {
                                fileDownload.delete();
                            }
                            Logger.error("AdClientInfoDownloader", "Error while retrieving banner " + e.toString());
                            continue;
                        }
                        // Reached only after a successful save. The finally block disconnects, and
                        // then the break stops further attempts. The continue paths skip the break
                        // but still run the finally.
                        retryCount = 0;
                    } finally {
                        request.disconnect();
                    }
                    break;
                }

                if (retryCount >= 5) {
                    failed = true;
                    Logger.warn("AdClientInfoDownloader", "Error downloading banners from server. Check internet connection.");
                }
            }
        }
        return !failed;
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The appended separator stops a sibling such
     * as "images2" from matching "images". An IOException counts as outside.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
