/*
 * Collects the device's make, model, Android release and API level, screen size and density, and
 * default locale into a JSON object; each call to getDeviceInfo builds a fresh one.
 */
package app.core;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The device's make, model, system and screen, sent with a feedback post (FeedbackInfoCollector).
 */
final class DeviceInfoProvider {
    private Context context;

    DeviceInfoProvider(Context context) {
        // Keeps the application context, so the provider holds no reference to a shorter-lived
        // context such as an activity.
        this.context = context.getApplicationContext();
    }

    JSONObject getDeviceInfo() {
        JSONObject info = new JSONObject();
        // If a put throws, the keys already added stay and the object is still returned.
        try {
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("brand", Build.BRAND);
            info.put("model", Build.MODEL);
            info.put("device", Build.DEVICE);
            info.put("product", Build.PRODUCT);
            info.put("androidVersion", Build.VERSION.RELEASE);
            info.put("apiLevel", Build.VERSION.SDK_INT);
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Width by height in pixels, then density, e.g. "1080x1920 @480dpi".
            info.put("screen", metrics.widthPixels + "x" + metrics.heightPixels + " @" + metrics.densityDpi + "dpi");
            info.put("locale", Locale.getDefault().toString());
        } catch (JSONException ignored) {
        }
        return info;
    }
}
