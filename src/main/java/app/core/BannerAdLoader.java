/*
 * Banner store that parses POPUP entries from JSON, picks the image variant closest to a requested
 * size, and wraps an image as base64 data in an HTML page. In that page the body id is the banner
 * id and the image links to the given target. The constructor flag and data string go straight to
 * the base class, which calls these hooks. Lookups by id scan the base store's list.
 */
package app.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class BannerAdLoader extends BaseBannerStore {
    @Override
    protected final String buildImageTag(int bannerId, String link, String mimeType, String base64Data) {
        // Each %% becomes a literal percent sign in the viewport and width styles. Locale.US keeps
        // the %d banner id in plain ASCII digits.
        Object[] args = new Object[]{bannerId, link, mimeType, base64Data};
        return String.format(Locale.US, "<html><head><meta name=\"viewport\" content=\"width=100%%, height=100%%\" /></head><body id=\"%d\" style=\"margin:0;padding:0;background-color:#FFFFFF\"><center><a href=\"%s\"><img src=\"data:%s;base64,%s\" style=\"margin:0;padding:0;height:auto;width:100%%\" align=\"middle\" alt=\"Red dot\"/></a></center></body></html>", args);
    }

    @Override
    protected final ArrayList<AdEntry> parseBannerList(JSONObject json) throws JSONException {
        new AdEntry();
        return AdEntry.parseList(json, "POPUP");
    }

    @Override
    protected final ArrayList<String> parseImageNames(JSONObject json) {
        // Collects every top-level key in iteration order; the values are ignored.
        Iterator keys = json.keys();
        ArrayList names = new ArrayList();

        while (keys.hasNext()) {
            names.add(keys.next());
        }

        return names;
    }

    public BannerAdLoader(Context context, String bannerData) {
        super(context, false, bannerData);
    }

    public BannerAdLoader(Context context) {
        super(context, true, (String) null);
    }

    /**
     * Picks the image key ("R_" + width_height) whose aspect ratio is closest to the
     * requested size, preferring the closest width when ratios tie.
     */
    @Override
    protected final String loadContent(String size, AdEntry entry) {
        String bestKey = null;
        double bestRatioDiff = -1.0D;
        int bestWidthDiff = -1;
        // Sizes are width_height. With no underscore, indexOf returns -1 and substring throws.
        // Example: 300_250 gives width 300 and ratio 300/250 = 1.2.
        int width = Integer.parseInt(size.substring(0, size.indexOf("_")));
        double ratio = width / Double.parseDouble(size.substring(size.indexOf("_") + 1));
        JSONObject images = entry.images;
        if (images != null && images.length() > 0) {
            Iterator<String> keys = images.keys();

            while (keys.hasNext()) {
                // Keys are a two-character prefix followed by width_height, e.g. R_320_250;
                // substring(2) drops the prefix before parsing.
                String imageSize = keys.next().substring(2);
                int imageWidth = Integer.parseInt(imageSize.substring(0, imageSize.indexOf("_")));
                double imageRatio = imageWidth / Double.parseDouble(imageSize.substring(imageSize.indexOf("_") + 1));
                // A candidate wins if it is the first, if its ratio difference is strictly
                // smaller, or if it ties on ratio and is strictly closer in width. Example, asking
                // for 300_250 (1.2): R_600_500 sets ratio diff 0 and width diff 300; R_300_250
                // then ties on ratio with width diff 0 and replaces it.
                if (bestRatioDiff != -1.0D && !(Math.abs(ratio - imageRatio) < bestRatioDiff)
                        && (bestRatioDiff != Math.abs(ratio - imageRatio) || Math.abs(width - imageWidth) >= bestWidthDiff)) {
                    continue;
                }
                bestRatioDiff = Math.abs(ratio - imageRatio);
                bestWidthDiff = Math.abs(width - imageWidth);
                bestKey = "R_" + imageSize;
            }
        }

        // Null when the entry has no images.
        return bestKey;
    }

    @Override
    final int indexOfBannerId(int bannerId) {
        int index = 0;

        while (index < super.getBannerCount()) {
            AdEntry banner = super.getBannerAt(index);
            int id = banner.id;
            if (id == bannerId) {
                return index;
            }

            ++index;
        }

        return -1;
    }

    @Override
    final int getUpdateSource() {
        return 2;
    }

    @Override
    protected final long getLastUpdateTime() {
        AdClientSettings settings = AdClientSettings.getInstance();
        Context context = settings.context;
        return context.getSharedPreferences("adclient", 0).getLong("LAST_TIME_BANNER_UPDATE", 1L);
    }
}
