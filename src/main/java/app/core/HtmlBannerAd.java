/*
 * Supplies HTML banner ads to the banner store base class. Default entries are parsed from a
 * bundled raw resource, and server data is read from its "BANNERAD" key. Content and image names
 * are resource keys prefixed with "R_". Each image is wrapped in HTML as an inline base64 data
 * URI, with the markup chosen by the device API level.
 */
package app.core;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class HtmlBannerAd extends BaseBannerStore {
    /**
     * Hands the base store a true flag and no JSON; the two-argument constructor passes false with
     * the caller's JSON text.
     */
    public HtmlBannerAd(Context context) {
        super(context, true, null);
    }

    public HtmlBannerAd(Context context, String jsonData) {
        super(context, false, jsonData);
    }

    @Override // app.core.BaseBannerStore
    protected final String loadContent(String catName, AdEntry adEntry) {
        // The key depends only on the category, so adEntry is ignored; for example, "top" gives
        // "R_top".
        return "R_" + catName;
    }

    @Override // app.core.BaseBannerStore
    final int getUpdateSource() {
        return 1;
    }

    @Override // app.core.BaseBannerStore
    protected final ArrayList<AdEntry> createDefaultBanners() {
        // The raw resource is read fully into text, then parsed by the base store's parser.
        return parseBanners(readStream(this.context.getResources().openRawResource(R.raw.data_html_banners)));
    }

    @Override // app.core.BaseBannerStore
    protected final ArrayList<AdEntry> parseBannerList(JSONObject data) throws JSONException {
        new AdEntry();
        return AdEntry.parseList(data, "BANNERAD");
    }

    @Override // app.core.BaseBannerStore
    protected final ArrayList<String> parseImageNames(JSONObject images) {
        // The images argument is not read; the result always holds three names in this order: the
        // 320x50 string resource with "R_" prefixed, then "R_0480_0050", then "R_0064_0320".
        ArrayList<String> names = new ArrayList<>();
        names.add("R_" + this.context.getResources().getString(R.string.ad_banner_320x50));
        StringBuilder sb = new StringBuilder("R_");
        this.context.getResources();
        names.add(sb.append("0480_0050").toString());
        StringBuilder sb2 = new StringBuilder("R_");
        this.context.getResources();
        names.add(sb2.append("0064_0320").toString());
        return names;
    }

    @Override // app.core.BaseBannerStore
    protected final long getLastUpdateTime() {
        // Returns 1 when the preference has never been stored.
        return AdClientSettings.getPreferences(AdClientSettings.getInstance().context).getLong("LAST_TIME_BANNER_UPDATE", 1L);
    }

    @Override // app.core.BaseBannerStore
    protected final String buildImageTag(int index, String link, String mime, String base64) {
        String format;
        // API 14 and later get a bare body fragment, where the opening anchor appears only for a
        // non-empty link; older versions get a full document with a viewport meta tag.
        if (Build.VERSION.SDK_INT >= 14) {
            Locale locale = Locale.US;
            Object[] formatArgs = new Object[5];
            formatArgs[0] = Integer.valueOf(index);
            this.context.getResources();
            formatArgs[1] = "#212120";
            formatArgs[2] = (link == null || link.isEmpty()) ? "" : "<a href=\"" + link + "\">";
            formatArgs[3] = mime;
            formatArgs[4] = base64;
            // Each "%%" becomes a literal percent sign, so the image is sized to width and height
            // 100%.
            format = String.format(locale, "<body id=\"%d\" style=\"margin:0;padding:0;background-color:%s\">%s<img src=\"data:%s;base64,%s\" style=\"margin:0;padding:0;width:100%%;height:100%%\" align=\"middle\" alt=\"Red dot\"></a></body>", formatArgs);
        } else {
            format = String.format(Locale.US, "<html><head><meta name=\"viewport\" content=\"width=device-width, height=device-height\" /></head><body id=\"%d\" style=\"margin:0;padding:0;background-color:#FFFFFF\"><a href=\"%s\"><img src=\"data:%s;base64,%s\" style=\"margin:0;padding:0\" align=\"middle\" alt=\"Red dot\"/></a></body></html>", Integer.valueOf(index), link, mime, base64);
        }
        return format;
    }

    @Override // app.core.BaseBannerStore
    public final AdEntry getBanner(Context context, String catName, boolean isBanner, boolean isWebView, int bannerId, ArrayList<Integer> idFilter) {
        return super.getBanner(context, catName, isBanner, isWebView, bannerId, idFilter);
    }
}
