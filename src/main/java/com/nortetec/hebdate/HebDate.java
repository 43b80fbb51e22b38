/*
 * Holds process-wide static state that other classes read through static getters. onCreate loads
 * preference defaults and computes isExpired from the clock, an installed-package check and
 * network availability. It then calls initialize and sets up location data, the data store and the
 * ad client. initialize applies the preferred language on API 14 and up, loads the two Roboto
 * typefaces once, and works out the Hebrew text-direction bits, caching them in preferences. It
 * also records density, locale and device flags, and the getters reflect these only after
 * initialize has run.
 */
package com.nortetec.hebdate;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.nortetec.adclient.AdClient;
import com.nortetec.hebdate.calendar.HebrewDate;

import java.util.GregorianCalendar;
import java.util.Locale;

public class HebDate extends Application {
  private static Typeface regularTypeface = null;
  private static Typeface boldTypeface = null;
  private static boolean hasOptionOne = false;
  private static boolean hasOptionTwo = false;
  private static boolean isHebrewLocale = false;
  private static float scaledDensity = 1.0f;
  private static AppDataStore dataStore;
  private static boolean isExpired = false;
  private static boolean isQnx = false;
  private static boolean isAmazon = false;
  private static HebrewDate todayDate = null;
  
  public static final Typeface getTypeface(boolean bold) {
    return (bold) ? boldTypeface : regularTypeface;
  }

  public static void initialize(final Context context) {
    // apply the language chosen in the preferences
    if( Build.VERSION.SDK_INT >= 14 ) {
      String language = CalendarPreferenceActivity.getLanguage();
      if (language.length() == 0
          && Locale.getDefault().getLanguage() == "he" ) {
        language = "iw";
      }
      // A non-empty language replaces both the default locale and the resource configuration.
      if (language.length() > 0) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        context.getResources().updateConfiguration(config,
            context.getResources().getDisplayMetrics());
      }
    }
    
    // The typefaces are static, so they are loaded once per process even if initialize runs again.
    if( regularTypeface == null ) {
      regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-regular.ttf");
    }
    
    if (boldTypeface == null) {
      boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-bold.ttf");
    }
    
    int hebrewTextDirection = CalendarPreferenceActivity.getHebrewTextDirection();
    // A negative value means the direction is still undetermined; the FontChecker result is stored
    // only when non-negative, so a failed check is retried on the next launch.
    if( hebrewTextDirection < 0 ) {
      hebrewTextDirection = FontChecker.checkFont(context, regularTypeface);
      if( hebrewTextDirection >= 0 ) {
        CalendarPreferenceActivity.setHebrewTextDirection(context, hebrewTextDirection);
      }
    }
    
    // Bit 0 and bit 1 are read independently; a value of 3 sets both flags.
    hasOptionOne = ( hebrewTextDirection & 1 ) == 1;
    hasOptionTwo = ( hebrewTextDirection & 2 ) == 2;
    scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
    String locale = Locale.getDefault().getLanguage();
    // Java may report Hebrew under either the code "he" or the code "iw", so both are accepted.
    isHebrewLocale = locale.equals("he") || locale.equals("iw");
    isQnx = System.getProperty("os.name").equals("qnx");
    isAmazon = Build.MANUFACTURER.equals("Amazon");
  }

  public static boolean isQnxDevice() {
    return isQnx;
  }
  
  /**
   * Returns true when isExpired is set. Otherwise it compares months as year*12+month: a date one
   * month ahead of today gives diff 1 and returns true, while two months ahead gives 2 and returns
   * false. todayDate is cached on the first call and not refreshed afterwards.
   */
  static boolean isWithinOneMonth(HebrewDate date, boolean isInIsrael) {
    if( isExpired ) {
      return true;
    } else {
      if( todayDate == null ) {
        todayDate = new HebrewDate(date.getContext(), HebrewDate.toDayNumber(System.currentTimeMillis()));
      }
      int diff = (date.getYear(isInIsrael) * 12) + date.getMonth(isInIsrael) - (
          (todayDate.getYear(isInIsrael) * 12) + todayDate.getMonth(isInIsrael));
      return diff >= -1 && diff <= 1; 
    }
  }
  
  public static boolean hasOptionOneValue() {
    return hasOptionOne;
  }

  private static boolean isNetworkAvailable(Context context) {
      boolean networkFound = false;
      try {
          ConnectivityManager connMng = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
          NetworkInfo networkInfo = connMng.getActiveNetworkInfo();
          if ((networkInfo != null) && networkInfo.isAvailable() && networkInfo.isConnected()) {
              networkFound = true;
          }
      } catch (Exception err) {return false;}
      return networkFound;
  }

  static boolean isLocaleSupported(boolean isHebrew) {
    return CalendarPreferenceActivity.isMonthRightToLeft() || (isHebrew && !CalendarPreferenceActivity.isSecularRightToLeft());
  }
  
  public static boolean hasOptionTwoValue() {
    return hasOptionTwo;
  }
  
  static boolean isHebrewLocaleValue() {
    return isHebrewLocale;
  }
  
  public static boolean usesHebrewDisplay() {
    return isHebrewLocale || CalendarPreferenceActivity.isShowNamesInHebrew();
  }

  public static float getScaledDensity() {
    return scaledDensity;
  }
  
  static AppDataStore getDataStore() {
    return dataStore;
  }
  
  static boolean isExpiredState() {
    return isExpired;
  }
  
  static boolean isNotQnx() {
    return !isQnx;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    
    CalendarPreferenceActivity.loadDefaults(this);
    // isExpired starts true while the clock is before a fixed cutoff; otherwise it becomes true if
    // the package is missing, or failing that, if no network is available.
    isExpired = System.currentTimeMillis() < new GregorianCalendar(2014, 10-1, 31).getTimeInMillis();
    if( !isExpired ) {
      isExpired = !DeviceUtils.isPackageInstalled(this, "com.android.packageinstaller");
    }
    if( !isExpired ) {
      isExpired = ! isNetworkAvailable(this);
    }
    // Runs after isExpired is computed, with the application context so no activity is held by the
    // static state.
    initialize(getApplicationContext());
    LocationDao.initialize(getApplicationContext(), false);
    dataStore = new AppDataStore(getApplicationContext());
    AdClient.init(this, "YOUR_AD_CLIENT_APP_ID");
  }
}
