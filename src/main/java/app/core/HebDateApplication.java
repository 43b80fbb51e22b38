/*
 * Application subclass whose onCreate sets up the file logger, Crashlytics, Firebase Analytics,
 * the app locale, preferences, a chain-computed licensed flag and process-wide statics (fonts,
 * text-direction bits, platform flags, location cache, ad session), which static getters then
 * expose. Until onCreate has run, those getters return the fields' initial values. initValues can
 * also be called on its own and loads only fonts that are still null. TimingTracer.startTimes gets
 * millisecond start marks for each phase, and the onCreate and initValues marks are removed when
 * those phases end. As a BundleProcessor it answers a single request action.
 */
package app.core;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nortetec.hebdate.MainActivity;
import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

public class HebDateApplication extends Application implements BundleProcessor
{
    /**
     * Byte table read only by decryptString; index 19 also supplies the arguments that
     * hasGooglePlayInstalled passes to it.
     */
    private static final byte[] keyBytes = new byte[] {(byte)121, (byte)99, (byte) - 81, (byte) - 50, 8, (byte) - 6, (byte) - 67, (byte)47, 9, (byte) - 14, 10, (byte) - 7, (byte) - 10, (byte) - 9, (byte) - 58, (byte)68, (byte) - 21, 5, (byte) - 14, 1, 1, (byte) - 11};
    private static Typeface regularFont = null;
    private static Typeface condensedFont = null;
    private static Typeface boldFont = null;
    private static Typeface condensedBoldFont = null;
    /**
     * Bits 0 and 1 of the text-direction value that initValues reads from preferences or probes
     * from the font.
     */
    private static boolean flagBitOne = false;
    private static boolean flagBitTwo = false;
    /**
     * True when, after onCreate's locale override, the default locale's language is he or iw.
     */
    private static boolean isHebrewLocale = false;
    /**
     * Starts true; onCreate recomputes it through a chain of checks, and isDateInRange narrows the
     * allowed dates only while it is true.
     */
    private static boolean licensed = true;
    private static boolean blackberry = false;
    private static boolean googlePlayPresent = false;
    private static String currentTag = "";
    /**
     * Taken from the default locale the first time onCreate runs on API 14 or later, before the
     * default is replaced.
     */
    private static String language = null;
    /**
     * Set only when onCreate applies a language; while null, applyLocale returns its context
     * unchanged.
     */
    private static Locale appLocale = null;
    private static LocationDbHelper dataCache;
    /**
     * Created lazily by addPendingMessage; as a HashSet it drops duplicate messages and has no
     * fixed join order.
     */
    private static HashSet<String> pendingMessages = null;
    /**
     * Built once, on the first isDateInRange call made while licensed is true, and kept for all
     * later calls as the month every date is compared against.
     */
    private static DualCalendarDate dateState = null;
    public static long startTime = System.nanoTime();
    public FirebaseAnalytics analytics;
    /**
     * Assigned in onCreate through AdClientSettings.create and null before then; AppUserIdUpdater
     * reads it.
     */
    static AdClientSettings session;

    // Decodes an obfuscated string from keyBytes
    private static String decryptString(int startIndex, byte length, short rotation)
    {
        // The output has 19 - length*3 bytes. The first byte is rotation*4 + 99, and each later
        // byte adds keyBytes[keyIndex] + 4 to the previous value, where keyIndex starts one past 3
        // - startIndex*4. Each value is cut to 8 bits, and the deprecated String(byte[], int)
        // constructor turns each byte into a char with high byte 0. For example, length 5 gives 4
        // bytes. A length of 7 or more makes the size zero or negative, which throws.
        int size = 19 - length * 3;
        int keyIndex = 3 - startIndex * 4;
        int position = 0;
        int current = rotation * 4 + 99;
        byte[] key = keyBytes;
        byte[] result = new byte[size];
        int lastPosition = size - 1;

        while (true)
        {
            result[position] = (byte)current;

            if (position == lastPosition)
            {
                return new String(result, 0);
            }

            ++keyIndex;
            byte delta = key[keyIndex];
            ++position;
            current = delta + current + 4;
        }
    }

    private static boolean hasGooglePlayInstalled(Context context)
    {
        // Both lookups take their decryptString arguments from keyBytes[19]. The first result is
        // interned but not used.
        byte offset = (byte)(keyBytes[19] - 1);
        byte lengthKey = offset;
        decryptString(offset, lengthKey, lengthKey).intern();
        PackageManager packageManager = context.getPackageManager();

        try
        {
            byte packageOffset = (byte)(keyBytes[19] - 1);
            byte packageLengthKey = packageOffset;
            // getPackageInfo throws NameNotFoundException when the package named by the
            // decryptString result is not installed, and the second name below is then tried.
            packageManager.getPackageInfo(decryptString(packageOffset, packageLengthKey, packageLengthKey).intern(), 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            try
            {
                packageManager.getPackageInfo("com.google.market", 0);
                return true;
            }
            catch (PackageManager.NameNotFoundException e1)
            {
                return false;
            }
        }
    }

    private static boolean hasActiveNetwork(HebDateApplication app)
    {
        try
        {
            // Any exception from the service lookup or the query counts as no network.
            NetworkInfo networkInfo = ((ConnectivityManager)app.getSystemService("connectivity")).getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected())
            {
                return true;
            }
        }
        catch (Exception e)
        {
            ;
        }

        return false;
    }

    public final void logEvent(String eventName, String action, String label)
    {
        Bundle params = new Bundle();
        params.putString("ACTION", action);
        params.putString("LABEL", label);
        // Requires analytics to be non-null, which is not the case when
        // FirebaseAnalytics.getInstance failed in onCreate.
        this.analytics.logEvent(eventName, params);
    }

    @Override
    public void onCreate()
    {
        // Stores start marks in milliseconds for launch and for onCreate. The values read back
        // into timing only decide whether the onCreate mark is removed at the end.
        Long timing = TimingTracer.startTimes.get("HebDate Launch");
        TimingTracer.startTimes.put("HebDate Launch", System.nanoTime() / 1000000L);
        timing = TimingTracer.startTimes.get("HebDate onCreate");
        TimingTracer.startTimes.put("HebDate onCreate", System.nanoTime() / 1000000L);
        super.onCreate();
        File filesDir = this.getFilesDir();

        try
        {
            int pid = android.os.Process.myPid();
            // Finds this process's name by matching its pid among the running processes; when no
            // entry matches, the name is empty.
            Iterator<ActivityManager.RunningAppProcessInfo> iterator = ((ActivityManager)this.getSystemService("activity")).getRunningAppProcesses().iterator();
            String processName;

            while (true)
            {
                if (!iterator.hasNext())
                {
                    processName = "";
                    break;
                }

                ActivityManager.RunningAppProcessInfo info = iterator.next();

                if (info.pid == pid)
                {
                    processName = info.processName;
                    break;
                }
            }

            AppUtils.logTag = processName;
            // Colons and dots become underscores so the name fits in a log file name; for example,
            // a.b:c becomes a_b_c.
            AppUtils.logTag = processName.replace(":", "_");
            AppUtils.logTag = AppUtils.logTag.replace(".", "_");
            LogConfig.LogConfigBuilder builder = new LogConfig.LogConfigBuilder();
            builder.directory = filesDir;
            String fileName = "Log_File_Name_" + AppUtils.logTag;

            // The builder's fields are set directly, so its checks are repeated here. fileName and
            // maxFileSize are set just below, so of the last three checks only the directory check
            // can throw.
            if (builder.fileName != null)
            {
                throw new IllegalArgumentException("logFileName is already set for this Logger. Please create new logger.");
            }

            builder.fileName = fileName;
            // Caps the log file at 2 MiB (2 * 1024 * 1024 bytes), and the file is not opened in
            // append mode.
            builder.maxFileSize = 2097152L;
            builder.append = false;

            if (builder.directory == null)
            {
                throw new IllegalArgumentException("No log directory was specified. Please specify directory for log file");
            }

            if (builder.fileName == null)
            {
                throw new IllegalArgumentException("No log file name was specified. Please specify log file name");
            }

            if (builder.maxFileSize == 0L)
            {
                throw new IllegalArgumentException("No max file size specified. Please specify max file size");
            }

            AppUtils.logger = new FileLogger(builder.directory, builder.fileName, builder.maxFileSize, builder.append);
        }
        catch (IOException e)
        {
            // An IOException while setting up logging does not stop startup; AppUtils.logger keeps
            // its previous value.
            ;
        }

        timing = TimingTracer.startTimes.get("HebDate onCreate");
        // Crashlytics is started before analytics so that the analytics failure below can be
        // passed to Crashlytics.logException.
        CrashlyticsCore core = new CrashlyticsCore.Builder().disabled(false).build();
        Fabric.with(this, new Crashlytics.Builder().core(core).build());

        try
        {
            this.analytics = FirebaseAnalytics.getInstance(this);
            this.analytics.setAnalyticsCollectionEnabled(true);
            // A session counts after 1 s of activity and ends after 300000 ms (5 minutes) of
            // inactivity.
            this.analytics.setMinimumSessionDuration(1000L);
            this.analytics.setSessionTimeoutDuration(300000L);
        }
        catch (Exception e)
        {
            Log.e("HebDateApplication", "Failed to load FirebaseAnalytics", e);
            Crashlytics.logException(e);
        }

        timing = TimingTracer.startTimes.get("HebDate onCreate");
        // Loads the shared preferences before the locale and preference reads that follow.
        Prefs.sharedPrefs(this);
        timing = TimingTracer.startTimes.get("HebDate initValues");
        TimingTracer.startTimes.put("HebDate initValues", System.nanoTime() / 1000000L);

        // On API 14 and later, the stored preferences_language, or a fallback based on the device
        // language when it is empty, becomes the process default Locale and appLocale.
        if (Build.VERSION.SDK_INT >= 14)
        {
            String preferredLanguage = Prefs.sharedPrefs((Context)this).getString("preferences_language", "");

            if (language == null)
            {
                language = Locale.getDefault().getLanguage();
            }

            if (language == "he")
            {
                language = "iw";
            }

            if (preferredLanguage.length() == 0 && Locale.getDefault().getLanguage() == "he")
            {
                preferredLanguage = "iw";
            }
            else if (preferredLanguage.length() == 0 && Locale.getDefault().getLanguage() != language)
            {
                preferredLanguage = language;
            }

            if (preferredLanguage.length() > 0)
            {
                appLocale = new Locale(preferredLanguage);
                Locale.setDefault(appLocale);

                // Below API 24 the application resources are updated in place. From API 24 on,
                // applyLocale has to wrap each Context instead.
                if (Build.VERSION.SDK_INT < 24)
                {
                    Configuration configuration = new Configuration();
                    configuration.setToDefaults();
                    configuration.locale = appLocale;
                    this.getResources().updateConfiguration(configuration, this.getResources().getDisplayMetrics());
                }
            }
        }

        String defaultLanguage = Locale.getDefault().getLanguage();
        // Read after the override, so a Hebrew preference on a non-Hebrew device still counts.
        // Both the he and iw codes are accepted.
        isHebrewLocale = defaultLanguage.equals("he") || defaultLanguage.equals("iw");
        Prefs.setDefaultPreferenceValues(this);
        Prefs.reloadPreferences(this);
        // The flag stays true only while each step of this chain passes, in this order: the clock
        // is at or after a fixed instant, CalendarUtils.isClockValid holds, checkCode returns
        // something other than its argument, com.android.packageinstaller is installed, and a
        // network is active. A later step runs only while the flag is still true.
        licensed = System.currentTimeMillis() >= (new GregorianCalendar(2020, 9, 21)).getTimeInMillis();

        if (licensed)
        {
            licensed = CalendarUtils.isClockValid();
        }

        if (licensed)
        {
            licensed = CalendarUtils.checkCode(this, 40401842) != 40401842;
        }

        if (licensed)
        {
            licensed = CalendarUtils.isPackageInstalled(this, "com.android.packageinstaller");
        }

        if (licensed)
        {
            licensed = hasActiveNetwork(this);
        }

        // Settings version 2 is current. Any other stored version runs upgradeSettingsVersion, and
        // versions below 2 also get missing calendar colors added. For example, version 1 runs
        // both steps and version 3 runs only the upgrade.
        int prefsVersion = Prefs.getSettingsVersion();
        if (prefsVersion != 2)
        {
            Prefs.upgradeSettingsVersion(this);

            if (prefsVersion < 2)
            {
                CalendarCreator.addMissingColors(this);
            }
        }

        timing = TimingTracer.startTimes.get("HebDate onCreate");
        // Runs after preferences are loaded and upgraded, because initValues reads the
        // text-direction and theme preferences and may write the direction.
        initValues(this.getApplicationContext());
        timing = TimingTracer.startTimes.get("HebDate onCreate");
        dataCache = new LocationDbHelper(this.getApplicationContext());
        timing = TimingTracer.startTimes.get("HebDate onCreate");
        // The session must be created before the updater thread starts, because AppUserIdUpdater
        // reads it.
        session = AdClientSettings.create(this, this);
        timing = TimingTracer.startTimes.get("HebDate onCreate");
        (new Thread(new AppUserIdUpdater(this))).start();
        timing = TimingTracer.startTimes.get("HebDate onCreate");

        // Removes the onCreate mark once startup ends; the launch mark is left in place.
        if (timing != null)
        {
            TimingTracer.startTimes.remove("HebDate onCreate");
        }

    }

    @Override
    public final Bundle process(Bundle request)
    {
        // Only GET_LANDSCAPE_VERTICAL is answered, always with LANDSCAPE_VERTICAL set to true. Any
        // other ACTION, including a missing one, returns null.
        if ("GET_LANDSCAPE_VERTICAL".equals(request.getString("ACTION")))
        {
            Bundle result = new Bundle();
            result.putBoolean("LANDSCAPE_VERTICAL", true);
            return result;
        }
        else
        {
            return null;
        }
    }

    public static AdClientSettings getSession()
    {
        return session;
    }

    public static Context applyLocale(Context context)
    {
        Locale locale = appLocale;

        // Below API 24, or while appLocale is null, the context is returned as is. Otherwise the
        // result is a new context created from the resources' configuration with appLocale set.
        if (Build.VERSION.SDK_INT >= 24 && locale != null)
        {
            Configuration configuration = context.getResources().getConfiguration();
            configuration.setLocale(locale);
            context = context.createConfigurationContext(configuration);
        }

        return context;
    }

    public static void initValues(Context context)
    {
        Long timing = TimingTracer.startTimes.get("HebDate initValues");
        TimingTracer.startTimes.put("HebDate initValues", System.nanoTime() / 1000000L);
        // Each font loads only while its field is null, so onCreate and any later caller share the
        // first Typefaces.
        if (regularFont == null)
        {
            regularFont = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-regular.ttf");
        }

        if (boldFont == null)
        {
            boldFont = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-bold.ttf");
        }

        if (condensedFont == null)
        {
            condensedFont = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-condensed-regular.ttf");
        }

        if (condensedBoldFont == null)
        {
            condensedBoldFont = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-condensed-bold.ttf");
        }

        timing = TimingTracer.startTimes.get("HebDate initValues");
        // A negative stored direction means none has been determined yet. FontUtil then probes the
        // regular font, and only a non-negative result is saved, so the probe repeats on later
        // calls until it succeeds once.
        int flags = Prefs.getHebrewTextDirection();

        if (flags < 0)
        {
            flags = FontUtil.checkFontSupport(context, regularFont);
            if (flags >= 0)
            {
                Prefs.setHebrewTextDirection(context, flags);
            }
        }

        timing = TimingTracer.startTimes.get("HebDate initValues");
        // A value that stays negative still feeds these bit tests. For example, -1 sets both
        // flags, 3 sets both, and 2 sets only flagBitTwo.
        flagBitOne = (flags & 1) == 1;
        flagBitTwo = (flags & 2) == 2;
        // The first comparison is between two literals, so the flag is set only when os.name
        // equals qnx.
        blackberry = "android".equals("blackberry") || System.getProperty("os.name").equals("qnx");
        if (Build.MANUFACTURER.equals("Amazon"))
        {
            ;
        }

        // Checks the package list again on every initValues call.
        googlePlayPresent = hasGooglePlayInstalled(context);
        DateFormatter.initSymbols();

        // AppCompat night mode 1 (never night) is the default. Only when checkCode returns its own
        // argument does the theme preference pick 2 for dark or 0 for daynight.
        int themeMode = 1;
        if (CalendarUtils.checkCode(context, 522597) == 522597)
        {
            String themeName = Prefs.getThemeName();

            if (themeName.equals("dark"))
            {
                themeMode = 2;
            }
            else if (themeName.equals("daynight"))
            {
                themeMode = 0;
            }
        }

        android.support.v7.app.AppCompatDelegate.setDefaultNightMode(themeMode);
        timing = TimingTracer.startTimes.get("HebDate initValues");

        if (timing != null)
        {
            TimingTracer.startTimes.remove("HebDate initValues");
        }

    }

    public static boolean isBlackberry()
    {
        return blackberry;
    }

    public static boolean isGooglePlayPresent()
    {
        return googlePlayPresent;
    }

    public static boolean canUseGooglePlay()
    {
        return !blackberry && googlePlayPresent;
    }

    /**
     * True for a Hebrew default locale, or when the preference to show names in Hebrew is on.
     */
    public static boolean isRightToLeft()
    {
        return isHebrewLocale || Prefs.isShowNamesInHebrew();
    }

    public static final Typeface getTypeface(int style)
    {
        // Style 1 gives bold, 2 condensed, 3 condensed bold and any other value regular. Each is
        // null until initValues has run.
        if (style == 1)
        {
            return boldFont;
        }
        else if (style == 2)
        {
            return condensedFont;
        }
        else
        {
            return style == 3 ? condensedBoldFont : regularFont;
        }
    }

    public static boolean isFlagBitOne()
    {
        return flagBitOne;
    }

    public static boolean isFlagBitTwo()
    {
        return flagBitTwo;
    }

    public static boolean isLicensed()
    {
        return licensed;
    }

    public static boolean isHebrew()
    {
        return isHebrewLocale;
    }

    public static boolean isNotBlackberry()
    {
        return !blackberry;
    }

    public static String getCurrentTag()
    {
        return currentTag;
    }

    public static void setCurrentTag(String tag)
    {
        currentTag = tag;
    }

    /**
     * The device and system build, shown with the pending messages in the about dialog.
     */
    public static String getBuildInfo()
    {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public static String getPendingMessages()
    {
        // Joins the messages with newlines, and returns an empty string when none were added.
        return pendingMessages != null && pendingMessages.size() != 0 ? TextUtils.join("\n", pendingMessages) : "";
    }

    /**
     * The bought licence that hides the banners, which the feedback post reports. No licence
     * service is in this build (CalendarUtils' probes answer "not paid"), so there is none.
     */
    public static String getBannerLicenseId()
    {
        return "";
    }

    public static void addPendingMessage(String message)
    {
        // Adding the same message twice keeps one copy.
        if (pendingMessages == null)
        {
            pendingMessages = new HashSet<>();
        }

        pendingMessages.add(message);
    }

    // While restricted, only dates within one month of the current date are allowed
    static boolean isDateInRange(DualCalendarDate date, boolean hebrew)
    {
        // When licensed is false every date passes. Otherwise the date must fall within one month
        // either side of dateState's month.
        if (!licensed)
        {
            return true;
        }
        else
        {
            // Creates the reference date on first use only, so every later call compares against
            // the same object.
            if (dateState == null)
            {
                dateState = new DualCalendarDate((byte)0);
            }

            int year;
            // The hebrew flag makes both dates use the Hebrew year and month index; otherwise both
            // use the Gregorian fields.
            if (hebrew)
            {
                year = date.hebrew.month.year;
            }
            else
            {
                year = date.gregorian.year;
            }

            int month;
            if (hebrew)
            {
                month = date.hebrew.monthIndex;
            }
            else
            {
                month = date.gregorian.month;
            }

            // Months are flattened to year*12 + month so dates in different years compare
            // directly. For example, year 10 month 1 against year 9 month 11 gives 121 - 119 = 2,
            // which fails, while months 5 and 4 of the same year differ by 1, which passes.
            int monthIndex = year * 12 + month;

            int currentYear;
            if (hebrew)
            {
                currentYear = dateState.hebrew.month.year;
            }
            else
            {
                currentYear = dateState.gregorian.year;
            }

            int currentMonth;
            if (hebrew)
            {
                currentMonth = dateState.hebrew.monthIndex;
            }
            else
            {
                currentMonth = dateState.gregorian.month;
            }

            int difference = monthIndex - (currentYear * 12 + currentMonth);
            return difference >= -1 && difference <= 1;
        }
    }

    public static boolean canUseFeature(boolean allowed)
    {
        // True whenever isMonthRightToLeft is set. Otherwise it requires both allowed and
        // isMonthRtlSecondOption being off, since && binds tighter than ||.
        return Prefs.isMonthRightToLeft() || allowed && !Prefs.isMonthRtlSecondOption();
    }

    public static Intent createLauncherIntent(Context context)
    {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        // With these flags MainActivity starts in a new task, or its existing task is brought
        // forward, as a launcher tap does.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.setClass(context, MainActivity.class);
        return intent;
    }

    public static LocationDbHelper getDataCache()
    {
        // Null until onCreate has run.
        return dataCache;
    }
}
