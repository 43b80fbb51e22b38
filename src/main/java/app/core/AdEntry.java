/*
 * Holds one ad parsed from the server's banner JSON and renders text-only banners as HTML.
 * parseList reads the array under a given type key and passes each object to parseOne, which drops
 * objects without a readable integer ID. Only entries active at that moment are kept, in their
 * original order. buildHtml gets a banner from a BaseBannerStore, random when no index is given,
 * and fills placeholders in a raw HTML template with that banner's link, colors, text and a size
 * scaled to the device width.
 */
package app.core;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AdEntry {
    private String backgroundColor;
    private long   expires;
    private boolean hasText = false;
    int     id;
    int     displayWeight;
    private int    start;
    private String lineOneColor;
    private String lineTwoColor;
    private String lineOneText;
    private String lineTwoText;
    String  type;
    String  title;
    String  description;
    String  subtitle;
    String  link;
    private int     premiumLevel;
    JSONObject images;
    JSONArray  categories;
    String  imageUrl;
    boolean visible = false;
    /** Set when the banner's cached content could not be used, so the next pick retries it. */
    boolean stale;
    int smartListListingId;

    // START and EXPIRES are given in seconds
    private boolean isActive() {
        // A start or expires value of 0 or less means no bound on that side. start is widened with
        // 1000L so the multiplication does not overflow int.
        return ((start <= 0) || (start * 1000L < System.currentTimeMillis()))
                && ((expires <= 0) || (expires * 1000 > System.currentTimeMillis()));
    }

    /**
     * Returns null when this entry is not of type BANNER. Returns an empty string when the chosen
     * banner has no text or reading the template throws an IOException.
     */
    final String buildHtml(Context context, BaseBannerStore client, int bannerIndex, String size, ArrayList<Integer> listingIds) {
        if (type.equals("BANNER") == false) {
            return null;
        }
        String content = "";
        AdEntry banner;
        // The type check uses this entry, but the text and colors come from the banner the store
        // returns. A negative index makes the store pick a random one among listingIds, looked up
        // through getDefaultBanner instead of getBannerAt.
        if (bannerIndex < 0) {
            bannerIndex = client.pickRandomIndex(null, true, listingIds);
            banner = client.getDefaultBanner(bannerIndex);
        } else {
            banner = client.getBannerAt(bannerIndex);
        }
        if ((banner.lineOneText != null && !banner.lineOneText.isEmpty())
                || (banner.lineTwoText != null && !banner.lineTwoText.isEmpty())) {
            // hasText is set once either line has text and is not reset here.
            banner.hasText = true;
        }

        if (!banner.hasText) {
            return "";
        }

        try {
            InputStream stream = context.getResources().openRawResource(R.raw.text_banner);
            byte[] streamBytes = new byte[stream.available()];
            stream.read(streamBytes);
            // new String below decodes these bytes with the platform's default charset.
            stream.close();

            Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            int w = display.getWidth();
            float density = displayMetrics.density;
            // This gives the display width in dp, pixels divided by density. For example, 1080 px
            // at density 3 gives 360.
            float deviceWidth = w / density;

            // size has the form "xxWIDTH_HEIGHT"
            float currentAdWidth = Integer.parseInt(size.substring(2, size.indexOf("_", 2)));
            // For a size string with a two-character prefix and "320_50", the width parses to 320
            // and the height to 50.
            float currentAdHeight = Integer.parseInt(size.substring(size.indexOf("_", 2) + 1));

            float adScreenWidth = deviceWidth;
            // The ad keeps its ratio at full device width. With 360 dp and 320x50 the height is
            // 56.25, which gives PH_WIDTH 358, PH_HEIGHT 54, PH_LINE_HEIGHT 3, PH_FONT_HEIGHT 3
            // and rotation "0". Ads taller than they are wide get "270".
            float adScreenHeight = currentAdHeight * deviceWidth / currentAdWidth;
            content = new String(streamBytes).replace("PH_URL", banner.link)
                    .replace("PH_WIDTH", Integer.toString((int) adScreenWidth - 2))
                    .replace("PH_HEIGHT", Integer.toString((int) adScreenHeight - 2))
                    .replace("PH_BACKGROUND_COLOR", banner.backgroundColor)
                    .replace("PH_LINE_HEIGHT", Integer.toString((int) (adScreenHeight / 14.2)))
                    .replace("PH_FONT_HEIGHT", Integer.toString((int) (adScreenHeight / 14.5)))
                    .replace("PH_LINE_ONE_COLOR", banner.lineOneColor)
                    .replace("PH_LINE_ONE_TEXT", banner.lineOneText)
                    .replace("PH_LINE_TWO_COLOR", banner.lineTwoColor)
                    .replace("PH_LINE_TWO_TEXT", banner.lineTwoText)
                    .replace("PH_ROTATION", currentAdWidth > currentAdHeight ? "0" : "270");
        } catch (IOException e) {
        }

        return content;
    }

    /**
     * A missing or non-array key gives an empty list. An element that is not an object makes
     * getJSONObject throw a JSONException to the caller. Adding at index k++ appends, so the order
     * is kept.
     */
    static ArrayList<AdEntry> parseList(JSONObject bannersJson, String type) throws JSONException {
        ArrayList<AdEntry> bannerList = new ArrayList<AdEntry>();
        JSONArray banners = bannersJson.optJSONArray(type);
        if (banners != null) {
            int k = 0;
            for (int i = 0; i < banners.length(); ++i) {
                JSONObject bannerJson = banners.getJSONObject(i);
                AdEntry banner = parseOne(bannerJson);
                if (banner != null) {
                    if (banner.isActive()) {
                        bannerList.add(k++, banner);
                    }
                }
            }
        }
        return bannerList;
    }

    /**
     * Returns null only when ID is missing or not readable as an int. smartListListingId defaults
     * to -1, which getSmartListIds skips. Missing weights default to 1. start and expires default
     * to 0, meaning unbounded. Text fields stay null when there is no TEXT object.
     */
    private static AdEntry parseOne(JSONObject bannerJson) {
        AdEntry b = new AdEntry();
        try {
            b.id = bannerJson.getInt("ID");
        } catch (JSONException e1) {
            return null;
        }

        b.type = bannerJson.optString("TYPE");
        b.link = bannerJson.optString("LINK");

        b.smartListListingId = bannerJson.optInt("SMARTLIST_LISTING_ID", -1);
        b.displayWeight = bannerJson.optInt("DISPLAY_WEIGHT", 1);
        b.premiumLevel = bannerJson.optInt("PREMIUM_LEVEL", 1);

        b.images = bannerJson.optJSONObject("IMAGES");
        b.categories = bannerJson.optJSONArray("CATEGORIES");
        b.start = bannerJson.optInt("START");
        b.expires = bannerJson.optInt("EXPIRES");

        JSONObject textJson = bannerJson.optJSONObject("TEXT");
        if (textJson != null) {
            b.lineOneText = textJson.optString("LineOneText");
            b.lineTwoText = textJson.optString("LineTwoText");
            b.lineOneColor = textJson.optString("LineOneColor");
            b.lineTwoColor = textJson.optString("LineTwoColor");
            b.backgroundColor = textJson.optString("BackgroundColor");
        }

        return b;
    }
}
