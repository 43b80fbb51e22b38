/*
 * Runnable started once on a background thread to gather diagnostics into a shared FeedbackInfo.
 * It reads the logcat, adds device time and time zone to the provider's device JSON, and builds a
 * user JSON from purchase state, ad session settings, saved zmanim locations and exported
 * preferences. Each group sits in its own try block, so a failure drops only that group.
 * deviceInfo and userInfo are assigned to the shared object only at the end, so readers see null
 * until collection completes.
 */
package app.core;

import com.crashlytics.android.Crashlytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

final class FeedbackInfoCollector implements Runnable {

	private FeedbackInfo info;
	private DeviceInfoProvider deviceInfoProvider;
	private FeedbackActivity activity;

	FeedbackInfoCollector(FeedbackInfo info, DeviceInfoProvider deviceInfoProvider, FeedbackActivity activity) {
		this.info = info;
		this.deviceInfoProvider = deviceInfoProvider;
		this.activity = activity;
	}

	@Override
	public final void run() {
		JSONObject _deviceInfo = deviceInfoProvider.getDeviceInfo();
		JSONObject _userInfo = new JSONObject();
		try {
			// The logcat is written straight into info before anything else; a read failure leaves
			// it null and is ignored.
			info.logcat = LogcatReader.read();
		} catch (Exception ignored) {
		}
		try {
			// Locale.US keeps day and month names in English whatever the device locale is.
			SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z z", Locale.US);
			_deviceInfo.put("deviceTime", dateFormat.format(Calendar.getInstance().getTime()));
			TimeZone deviceTimeZone = TimeZone.getDefault();
			_deviceInfo.put("deviceTimeZone", "Name: " + deviceTimeZone.getDisplayName(false, TimeZone.LONG) + " ID: " + deviceTimeZone.getID());
		} catch (Exception ignored) {
		}
		// A JSONException stops the rest of this block, but user fields already put stay in the
		// object.
		try {
			final AdClientSettings adClientSettings = HebDateApplication.getSession();
			boolean isPurchased = CalendarUtils.checkCode(activity, 7259) == 7259;
			_userInfo.put("premiumUser", isPurchased);
			_userInfo.put("bannerLicenseID", HebDateApplication.getBannerLicenseId());
			_userInfo.put("bannerOrdersID", HebDateApplication.getPendingMessages());
			_userInfo.put("advertiserID", adClientSettings.advertiserId);
			_userInfo.put("appName", adClientSettings.appName);
			_userInfo.put("appVersionCode", adClientSettings.appVersion);
			_userInfo.put("appVersionName", CalendarUtils.getAppVersionName(activity));
			_userInfo.put("uuid", adClientSettings.getDeviceUuid());
			_userInfo.put("lastLocation", AdClientSettings.getPreferences(adClientSettings.context).getString("LAST_LOCATION_DATA_STRING", "{}"));
		} catch (JSONException e) {
			Crashlytics.logException(e);
		}
		try {
			Location2 defaultLocation = LocationWriter.loadLocation(Prefs.getDefaultLocation());
			// Each location is added only when loadLocation returns a non-null value.
			if (defaultLocation != null) {
				_userInfo.put("zmanimLocationDefault", defaultLocation.toJson());
			}
			Location2 currentLocation = LocationWriter.loadLocation(Prefs.getLastLocation());
			if (currentLocation != null) {
				_userInfo.put("zmanimLocationCurrent", currentLocation.toJson());
			}
		} catch (JSONException e) {
			Crashlytics.logException(e);
		}
		try {
			_userInfo.put("userPreferences", Prefs.exportPreferencesJson(activity));
		} catch (JSONException ignored) {
		}
		info.deviceInfo = _deviceInfo;
		info.userInfo = _userInfo;
	}
}
