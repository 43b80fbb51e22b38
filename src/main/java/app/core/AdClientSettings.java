package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;

import com.nortetec.adclient.WebviewActivity;

import java.util.UUID;

/**
 * The ad client: one instance, made by the application at start, that holds the client's settings
 * and identity, its banner stores, its message database and the binding to the beacon service.
 * Callers that name it AdActionHandler mean this class.
 */
public final class AdClientSettings {
    /** The one instance, set by create. */
    private static AdClientSettings instance;
    /** Reported to the server with every request. */
    private static final int ADCLIENT_VERSION = 1;

    Context context;
    String appName;
    int appVersion;
    boolean isBlackBerry;
    boolean isKindle;
    String advertiserId;
    /** Answers the client's questions to the host application (may be null). */
    BundleProcessor optionsProvider;
    AdSettings settings = new AdSettings();
    PeriodicTasksManager taskScheduler;
    /** The message database, created on first use. */
    DatabaseHelper databaseHelper;
    boolean serviceBound;
    Messenger serviceMessenger;
    /** Host options that no setting consumed. */
    private Bundle options;
    private HtmlBannerAd bannerController;
    private BannerAdLoader popupController;
    private ServiceConnection serviceConnection;

    private AdClientSettings(Context context, BundleProcessor optionsProvider) {
        this.context = context.getApplicationContext();
        this.optionsProvider = optionsProvider;
        this.appName = this.context.getPackageName();
        try {
            this.appVersion = this.context.getPackageManager().getPackageInfo(appName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            this.appVersion = 0;
        }
        this.isKindle = "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
        this.isBlackBerry = "BlackBerry".equalsIgnoreCase(Build.MANUFACTURER);
        this.settings.load(getPreferences(this.context));
        this.advertiserId = getDeviceUuid();
    }

    /** Makes the client and starts its set-up in the background. */
    public static AdClientSettings create(Context context, BundleProcessor optionsProvider) {
        AdClientSettings client = new AdClientSettings(context, optionsProvider);
        instance = client;
        new Thread(new AdClientInitRunnable(client)).start();
        return client;
    }

    public static AdClientSettings getInstance() {
        return instance;
    }

    public static boolean isReady() {
        return instance != null;
    }

    /** The client's own preferences file, "adclient". */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("adclient", 0);
    }

    /** The ad server's address: the "SERVER_URL" preference, else the ad_server_url resource. */
    public static String getServerUrl() {
        Context context = instance.context;
        return getPreferences(context).getString("SERVER_URL", context.getString(R.string.ad_server_url));
    }

    /** One server answers every service of the client, so the service name picks no other host. */
    public static String buildUrl(String service, String path) {
        return getServerUrl() + path;
    }

    public static int getAdClientVersion() {
        return ADCLIENT_VERSION;
    }

    /** The time the AdClient token last reached the server, 0 if never. */
    static long getLastTokenTime(AdClientSettings client) {
        return getPreferences(client.context).getLong("LAST_TIME_REG_ID_SENT", 0L);
    }

    /** Starts and binds the beacon service while shul alerts are on, otherwise lets it go. */
    static void applySettings(AdClientSettings client) {
        Context context = client.context;
        AdSettings settings = client.settings;
        Intent intent = new Intent(context, BeaconService.class);
        if (settings.shulAlertEnabled && !settings.bluetoothDisabled && BeaconService.hasBluetoothPermissions(context)) {
            try {
                context.startService(intent);
            } catch (IllegalStateException e) {
                // Not allowed while the app is in the background; the binding below starts it.
            }
            if (client.serviceConnection == null) {
                client.serviceConnection = new AdClientServiceConnection(client);
                context.bindService(intent, client.serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } else if (client.serviceConnection != null) {
            context.unbindService(client.serviceConnection);
            client.serviceConnection = null;
            client.serviceBound = false;
            client.serviceMessenger = null;
        }
    }

    /** Posts the messages that have come due since the app last ran. */
    static void refreshState(AdClientSettings client) {
        MessageManager.rescheduleMessages(client.context);
    }

    /** The settings, read again from the preferences first when reload is true. */
    public final AdSettings getSettings(boolean reload) {
        if (reload) settings.load(getPreferences(context));
        return settings;
    }

    /** This device's id (the OpenUDID that OpenUDID_service hands out), made once. */
    public final String getDeviceUuid() {
        SharedPreferences prefs = context.getSharedPreferences("com_nortetec_adclient_openudid_prefs", Context.MODE_PRIVATE);
        synchronized (AdClientSettings.class) {
            String uuid = prefs.getString("openudid", null);
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                prefs.edit().putString("openudid", uuid).commit();
            }
            return uuid;
        }
    }

    /** The session's state as one line: client version, device id and when its token last reached the server. */
    public final String getStatusMessage() {
        return "AdClient " + ADCLIENT_VERSION + ", device " + getDeviceUuid() + ", token sent " + getLastTokenTime(this);
    }

    /** Takes a host option that names a setting; returns false for any other key. */
    final boolean consumeOption(String key, Object value) {
        return settings.setValue(key, value, getPreferences(context));
    }

    final void setOptions(Bundle options) {
        this.options = options;
    }

    /** Handles a notice from the host: a data change runs the set-up again. */
    public final void handle(Bundle bundle) {
        if (bundle.getInt("NOTIFY_APP_DATA_CHANGE", 0) != 0) {
            new Thread(new AdClientInitRunnable(this)).start();
        }
    }

    /** Opens an ad link in the ad web view; "adclient://=" carries the link after the "=". */
    public final void handle(Context context, String url) {
        if (url.startsWith("adclient://=")) {
            url = Uri.decode(url.substring("adclient://=".length()));
        }
        Intent intent = new Intent(context, WebviewActivity.class);
        intent.putExtra("URL", url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public final void handleUrl(Context context, String url) {
        handle(context, url);
    }

    /** Opens the place that an ad link redirected to. */
    final void handleRedirect(Context context, String location) {
        handle(context, location);
    }

    /** Sends a banner event (type 1) or a message status (type 2) to the server in the background. */
    final void report(int actionType, String payload) {
        new Thread(new ReportActionRunnable(this, actionType, payload)).start();
    }

    final void onLocationRegistered() {
        Logger.info("AdClient", "Device registration reached the server.");
    }

    /** The banner store of the main screen, made on first use. */
    public final synchronized HtmlBannerAd getBannerController() {
        if (bannerController == null) bannerController = new HtmlBannerAd(context);
        return bannerController;
    }

    /** The popup ad store, made on first use. */
    public final synchronized BannerAdLoader getPopupController() {
        if (popupController == null) popupController = new BannerAdLoader(context);
        return popupController;
    }

    /** The pushed-message database. */
    final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "adclient_messages.db", null, 1);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            db.execSQL("create table table_messages (_id integer primary key, message_type text, message_time integer,"
                    + " message_expires integer, message_title text, message_summary text, message_details text,"
                    + " message_alert integer, message_vibrate integer, message_start integer, message_end integer,"
                    + " message_shown integer, message_deleted integer, message_opened integer,"
                    + " message_reserved_string_1 text, message_share_image_url text, message_share_link text,"
                    + " message_share_line_1 text, message_share_line_2 text);");
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS table_messages");
            onCreate(db);
        }
    }
}
