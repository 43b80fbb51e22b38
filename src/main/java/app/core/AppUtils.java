/*
 * Every parent-activity lookup goes through getParentActivityNameFromManifest, which reads the
 * declared parent from the package manager. When that parent has no parent of its own, the lookups
 * build an Intent that opens it as a main activity. The reflective setConstantState handle is
 * looked up once and cached in static fields shared by every call. logWarning relies on logger and
 * logTag being assigned beforehand.
 */
package app.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.os.Build;
import android.support.v4.app.AppOpsManagerCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

/**
 * Static helpers: drawable state, blend modes, parent activities, permission checks and the
 * process log. Its members that nothing calls and that need classes this build lacks are in
 * AppUtilsUnbuilt, which stays out of the build.
 */
public final class AppUtils {
    /**
     * Must be assigned before logWarning runs, since that method dereferences it without a null
     * check.
     */
    public static FileLogger logger;
    private static Method setConstantStateMethod;
    public static String logTag;
    /**
     * Set after the first lookup even when it failed, so a failed lookup is not retried and
     * setConstantStateMethod stays null from then on.
     */
    private static boolean constantStateMethodFetched;

    public static boolean setDrawableConstantState(final DrawableContainer drawableContainer, final Drawable.ConstantState constantState) {
        if (!AppUtils.constantStateMethodFetched) {
            try {
                (AppUtils.setConstantStateMethod = DrawableContainer.class.getDeclaredMethod("setConstantState", DrawableContainer.DrawableContainerState.class)).setAccessible(true);
            }
            catch (NoSuchMethodException ex2) {
                Log.e("DrawableUtils", "Could not fetch setConstantState(). Oh well.");
            }
            AppUtils.constantStateMethodFetched = true;
        }
        if (AppUtils.setConstantStateMethod != null) {
            try {
                AppUtils.setConstantStateMethod.invoke(drawableContainer, constantState);
                // Returns true only when the reflective call completed; a missing method or any
                // exception from invoke gives false.
                return true;
            }
            catch (Exception ex) {
                Log.e("DrawableUtils", "Could not invoke setConstantState(). Oh well.");
            }
        }
        return false;
    }
    
    AppUtils() {
    }

    /**
     * Only 3, 5, 9, 14 and 15 map to a mode, e.g. 14 gives MULTIPLY; any other value gives null,
     * which callers must handle.
     */
    public static PorterDuff.Mode getPorterDuffMode(final int value) {
        switch (value) {
            case 3: {
                return PorterDuff.Mode.SRC_OVER;
            }
            case 5: {
                return PorterDuff.Mode.SRC_IN;
            }
            case 9: {
                return PorterDuff.Mode.SRC_ATOP;
            }
            case 14: {
                return PorterDuff.Mode.MULTIPLY;
            }
            case 15: {
                return PorterDuff.Mode.SCREEN;
            }
            default: {
                return null;
            }
        }
    }

    public static Intent getParentActivityIntent(final AppCompatActivity appContext) {
        // On API 16 and above the platform's own parent intent is preferred; a null from it falls
        // through to the manifest lookup below.
        if (Build.VERSION.SDK_INT >= 16) {
            final Intent parentActivityIntent = appContext.getParentActivityIntent();
            if (parentActivityIntent != null) {
                return parentActivityIntent;
            }
        }
        // Throws IllegalArgumentException if this activity's own component is unknown to the
        // package manager.
        final String parentActivityName = getParentActivityName((Activity)appContext);
        if (parentActivityName == null) {
            return null;
        }
        final ComponentName componentName = new ComponentName(appContext, parentActivityName);
        try {
            // A parent with no parent of its own gets a main-activity intent; otherwise a plain
            // component intent is built.
            if (getParentActivityNameFromManifest(appContext, componentName) == null) {
                return Intent.makeMainActivity(componentName);
            }
            return new Intent().setComponent(componentName);
        }
        catch (PackageManager.NameNotFoundException ex) {
            // Reached when the named parent is not a known activity, so the caller gets null
            // instead of an exception.
            Log.e("NavUtils", "getParentActivityIntent: bad parentActivityName '" + parentActivityName + "' in manifest");
            return null;
        }
    }

    /**
     * Unlike getParentActivityIntent, both lookups here let NameNotFoundException propagate, and
     * the parent class name is resolved in the given component's package.
     */
    public static Intent getParentIntent(final Context context, final ComponentName componentName) throws PackageManager.NameNotFoundException {
        final String parentActivityNameFromManifest = getParentActivityNameFromManifest(context, componentName);
        if (parentActivityNameFromManifest == null) {
            return null;
        }
        final ComponentName componentName2 = new ComponentName(componentName.getPackageName(), parentActivityNameFromManifest);
        if (getParentActivityNameFromManifest(context, componentName2) == null) {
            return Intent.makeMainActivity(componentName2);
        }
        return new Intent().setComponent(componentName2);
    }

    public static String getParentActivityName(final Activity activity) {
        try {
            return getParentActivityNameFromManifest(activity, activity.getComponentName());
        }
        catch (PackageManager.NameNotFoundException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    private static String getParentActivityNameFromManifest(final Context context, final ComponentName componentName) throws PackageManager.NameNotFoundException {
        final ActivityInfo activityInfo = context.getPackageManager().getActivityInfo(componentName, 128);
        // The manifest attribute wins on API 16 and above; the meta-data entry is read only when
        // it is absent or on older releases.
        if (Build.VERSION.SDK_INT >= 16) {
            final String parentActivityName = activityInfo.parentActivityName;
            if (parentActivityName != null) {
                return parentActivityName;
            }
        }
        if (activityInfo.metaData == null) {
            return null;
        }
        final String string = activityInfo.metaData.getString("android.support.PARENT_ACTIVITY");
        if (string == null) {
            return null;
        }
        // A leading dot marks a name relative to the context's package, e.g. ".MainActivity" in
        // package com.example becomes com.example.MainActivity.
        if (string.charAt(0) == '.') {
            return context.getPackageName() + string;
        }
        return string;
    }

    /**
     * Returns 0 when granted, -1 when the permission is denied or the uid has no package, and -2
     * when the permission passes but its app op is refused; a permission with no app op stops at 0
     * after the first check.
     */
    public static int checkAppPermission(final Context context, final String permission, final int pid, final int uid, String packageName) {
        if (context.checkPermission(permission, pid, uid) == -1) {
            return -1;
        }
        final String op = AppOpsManagerCompat.permissionToOp(permission);
        if (op == null) {
            return 0;
        }
        if (packageName == null) {
            final String[] packagesForUid = context.getPackageManager().getPackagesForUid(uid);
            if (packagesForUid == null || packagesForUid.length <= 0) {
                return -1;
            }
            // With no package given, the first package for the uid is used for the op check.
            packageName = packagesForUid[0];
        }
        if (AppOpsManagerCompat.noteProxyOp(context, op, packageName) != 0) {
            return -2;
        }
        return 0;
    }

    public static int logWarning(final String source, final String message) {
        return AppUtils.logger.log(AppUtils.logTag, Thread.currentThread().getId(), "warn", source, message);
    }
    
    public static boolean isIssuedBy(final X509Certificate x509Certificate, final X509Certificate x509Certificate2) {
        // Argument order matters: the first certificate is the candidate issuer, and the second is
        // checked against it first by name and then by signature; any verification failure gives
        // false.
        if (!x509Certificate.getSubjectX500Principal().equals(x509Certificate2.getIssuerX500Principal())) {
            return false;
        }
        try {
            x509Certificate2.verify(x509Certificate.getPublicKey());
            return true;
        }
        catch (GeneralSecurityException ex) {
            return false;
        }
    }
}
