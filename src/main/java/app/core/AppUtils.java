package app.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers plus a task callback; the instance form passes each task completion on to its
 * owner.
 */
public final class AppUtils implements TaskCallback {
    public static FileLogger logger;
    private static Method setConstantStateMethod;
    public static String logTag;
    private static boolean constantStateMethodFetched;
    private HostActivity owner;

    AppUtils(final HostActivity owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onComplete() {
        HostActivity.handleTaskComplete(this.owner);
    }

    /**
     * Looks up the hidden method by reflection once per process. Returns true only when the invoke
     * succeeded.
     */
    public static boolean setDrawableConstantState(final DrawableContainer drawableContainer, final Drawable.ConstantState constantState) {
        if (!AppUtils.constantStateMethodFetched) {
            try {
                (AppUtils.setConstantStateMethod = DrawableContainer.class.getDeclaredMethod("setConstantState", DrawableContainer.DrawableContainerState.class)).setAccessible(true);
            }
            catch (NoSuchMethodException ex2) {
                Log.e("DrawableUtils", "Could not fetch setConstantState(). Oh well.");
            }
            // Set even when the lookup failed, so the lookup is never retried and later calls
            // return false at once.
            AppUtils.constantStateMethodFetched = true;
        }
        if (AppUtils.setConstantStateMethod != null) {
            try {
                AppUtils.setConstantStateMethod.invoke(drawableContainer, constantState);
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
     * Only the codes listed map to a mode. Any other value returns null, so callers must handle
     * null.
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

    /**
     * On API 16+ the platform answer is tried first. Otherwise the manifest is read. Returns null
     * when no parent is declared or the declared name does not resolve.
     */
    public static Intent getParentActivityIntent(final AppContext appContext) {
        if (Build.VERSION.SDK_INT >= 16) {
            final Intent parentActivityIntent = appContext.getParentActivityIntent();
            if (parentActivityIntent != null) {
                return parentActivityIntent;
            }
        }
        // appContext must be an Activity, or this cast throws ClassCastException.
        final String parentActivityName = getParentActivityName((Activity)appContext);
        if (parentActivityName == null) {
            return null;
        }
        final ComponentName componentName = new ComponentName(appContext, parentActivityName);
        try {
            // A parent that has no parent of its own gets an ACTION_MAIN/CATEGORY_LAUNCHER intent;
            // any other parent gets a plain component intent.
            if (getParentActivityNameFromManifest(appContext, componentName) == null) {
                return Intent.makeMainActivity(componentName);
            }
            return new Intent().setComponent(componentName);
        }
        catch (PackageManager.NameNotFoundException ex) {
            Log.e("NavUtils", "getParentActivityIntent: bad parentActivityName '" + parentActivityName + "' in manifest");
            return null;
        }
    }

    /**
     * Same lookup as above, for any component. Returns null when none is declared, and propagates
     * NameNotFoundException.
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
            // An activity missing from the package manager is treated as a caller error.
            throw new IllegalArgumentException(ex);
        }
    }

    private static String getParentActivityNameFromManifest(final Context context, final ComponentName componentName) throws PackageManager.NameNotFoundException {
        // 128 is GET_META_DATA. Without it metaData is null and the support-library key below is
        // never found.
        final ActivityInfo activityInfo = context.getPackageManager().getActivityInfo(componentName, 128);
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
        // A leading dot is relative to the app package, so ".Settings" in package app.core becomes
        // "app.core.Settings".
        if (string.charAt(0) == '.') {
            return context.getPackageName() + string;
        }
        return string;
    }

    /**
     * Returns 0 when granted, -1 when the permission check fails or the uid has no packages, and
     * -2 when the app op is refused.
     */
    public static int checkAppPermission(final Context context, final String permission, final int pid, final int uid, String packageName) {
        if (context.checkPermission(permission, pid, uid) == -1) {
            return -1;
        }
        final String op = AppOpsHelper.permissionToOp(permission);
        // A permission with no app op is granted on the plain check alone.
        if (op == null) {
            return 0;
        }
        if (packageName == null) {
            final String[] packagesForUid = context.getPackageManager().getPackagesForUid(uid);
            if (packagesForUid == null || packagesForUid.length <= 0) {
                return -1;
            }
            // With no package given, the first package of the uid is used.
            packageName = packagesForUid[0];
        }
        if (AppOpsHelper.noteProxyOp(context, op, packageName) != 0) {
            return -2;
        }
        return 0;
    }

    public static int logWarning(final String source, final String message) {
        // logger must be set before the first call.
        return AppUtils.logger.log(AppUtils.logTag, Thread.currentThread().getId(), "warn", source, message);
    }
    
    /**
     * Empty input yields a JSON null. Input that ends part-way through a value is a syntax error.
     */
    public static JsonTree readValue(final JsonInput reader) {
        boolean isEmpty = true;
        try {
            reader.peek();
            // Cleared only once peek succeeds. An EOF thrown by peek itself therefore means there
            // was no content at all.
            isEmpty = false;
            return JsonAdapters.TREE_ADAPTER.read(reader);
        }
        catch (EOFException ex) {
            if (!isEmpty) {
                throw new JsonSyntaxError(ex);
            }
            return JsonNullTree.INSTANCE;
        }
        catch (MalformedJsonError ex) {
            throw new JsonSyntaxError(ex);
        }
        catch (IOException ex2) {
            throw new JsonIoError(ex2);
        }
        catch (NumberFormatException ex3) {
            throw new JsonSyntaxError(ex3);
        }
    }

    /**
     * Each row's selected positions index into list2 and list3, so both lists must stay in the
     * order of the spinner adapters.
     */
    public static ArrayList<EventData.Reminder> collectSpinnerSelections(final ArrayList<ViewGroup> list, final ArrayList<Integer> list2, final ArrayList<Integer> list3) {
        final int size = list.size();
        final ArrayList<EventData.Reminder> list4 = new ArrayList<EventData.Reminder>(size);
        for (int i = 0; i < size; ++i) {
            final ViewGroup viewGroup = list.get(i);
            final Spinner spinner = (Spinner)viewGroup.findViewById(2131296788);
            final Spinner spinner2 = (Spinner)viewGroup.findViewById(2131296787);
            list4.add(new EventData.Reminder(list2.get(spinner.getSelectedItemPosition()), list3.get(spinner2.getSelectedItemPosition())));
        }
        return list4;
    }

    /**
     * Keeps list sorted ascending, with list2 holding the label at the same index. A value already
     * present is ignored.
     */
    public static void addReminderOption(final ParentActivity parentActivity, final ArrayList list, final ArrayList list2, final int minutes) {
        // minutes is boxed, so indexOf compares by value.
        if (list.indexOf(minutes) != -1) {
            return;
        }
        final Resources resources = parentActivity.getResources();
        int quantity;
        int pluralsId;
        // Quantity uses the largest divisor that divides evenly: 90 gives 90, 120 gives 2
        // (120/60), 2880 gives 2 (2880/1440).
        if (minutes % 60 != 0) {
            quantity = minutes;
            pluralsId = 2131623939;
        }
        else if (minutes % 1440 != 0) {
            quantity = minutes / 60;
            pluralsId = 2131623937;
        }
        else {
            quantity = minutes / 1440;
            pluralsId = 2131623936;
        }
        final String format = String.format(resources.getQuantityString(pluralsId, quantity), quantity);
        final int size = list.size();
        for (int i = 0; i < size; ++i) {
            if (minutes < (Integer)list.get(i)) {
                list.add(i, minutes);
                list2.add(i, format);
                return;
            }
        }
        list.add(minutes);
        list2.add(size, format);
    }

    /**
     * Keeps only entries whose value occurs in csv and drops the matching list2 entries. If any
     * token is not a plain integer (for example " 5"), nothing is removed. "5,10" keeps 5 and 10.
     */
    public static void retainValuesFromCsv(final ArrayList<Integer> list, final ArrayList<String> list2, final String csv) {
        final String[] split = csv.split(",");
        final int[] array = new int[split.length];
        for (int i = 0; i < array.length; ++i) {
            try {
                array[i] = Integer.parseInt(split[i], 10);
            }
            catch (NumberFormatException ex) {
                return;
            }
        }
        // Walks backwards so each removal does not shift indices still to be visited.
        for (int i = list.size() - 1; i >= 0; --i) {
            final int intValue = list.get(i);
            int j;
            for (j = array.length - 1; j >= 0 && intValue != array[j]; --j) {}
            if (j < 0) {
                list.remove(i);
                list2.remove(i);
            }
        }
    }

    private static void setupSpinner(final ParentActivity parentActivity, final Spinner spinner, final ArrayList list) {
        spinner.setPrompt(parentActivity.getResources().getString(2131755956));
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(parentActivity, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(2131427487);
        spinner.setAdapter(adapter);
    }

    /**
     * Returns false and adds nothing once maxReminders rows exist. list holds the rows,
     * list2/list3 hold minute values/labels, and list4/list5 hold method values/labels.
     */
    public static boolean addReminderRow(final ParentActivity parentActivity, final ScrollView scrollView, final View.OnClickListener onClickListener, final ArrayList list, final ArrayList list2, final ArrayList list3, final ArrayList list4, final ArrayList list5, final EventData.Reminder reminder, final int maxReminders, final HostItemSelectListener spinnerSelectedListener) {
        if (list.size() >= maxReminders) {
            return false;
        }
        final LayoutInflater layoutInflater = parentActivity.getLayoutInflater();
        final ViewGroup viewGroup = (ViewGroup)scrollView.findViewById(2131296786);
        final ViewGroup viewGroup2 = (ViewGroup)layoutInflater.inflate(2131427412, null);
        viewGroup.addView(viewGroup2);
        final ImageButton imageButton = (ImageButton)viewGroup2.findViewById(2131296789);
        imageButton.setOnClickListener(onClickListener);
        final Spinner spinner = (Spinner)viewGroup2.findViewById(2131296788);
        setupSpinner(parentActivity, spinner, list3);
        final int minutes = reminder.minutes;
        int indexOf;
        // A value that is not listed falls back to the -1 entry, then to position 0 with a log.
        if ((indexOf = list2.indexOf(minutes)) == -1) {
            indexOf = list2.indexOf(-1);
        }
        if (indexOf == -1) {
            Log.e("EventViewUtils", "Cannot find minutes (" + minutes + ") in list");
            indexOf = 0;
        }
        spinner.setSelection(indexOf);
        if (spinnerSelectedListener != null) {
            // The tag records the initial position, and is set only when a listener was given.
            spinner.setTag(indexOf);
        }
        spinner.setOnItemSelectedListener(new MinutesSelectedListener(list2, spinnerSelectedListener));
        final Spinner spinner2 = (Spinner)viewGroup2.findViewById(2131296787);
        setupSpinner(parentActivity, spinner2, list5);
        int indexOf2;
        if ((indexOf2 = list4.indexOf(reminder.method)) == -1) {
            indexOf2 = 0;
        }
        spinner2.setSelection(indexOf2);
        if (spinnerSelectedListener != null) {
            spinner2.setTag(indexOf2);
            spinner2.setOnItemSelectedListener(spinnerSelectedListener);
        }
        // The row is recorded only after full setup. collectSpinnerSelections reads rows in this
        // order.
        list.add(viewGroup2);
        return true;
    }

    public static void updateAddButtonVisibility(final View view, final ArrayList<ViewGroup> list, final int maxReminders) {
        final View viewById = view.findViewById(2131296784);
        if (viewById == null) {
            return;
        }
        if (list.size() >= maxReminders) {
            viewById.setEnabled(false);
            // 8 is View.GONE, so the button takes no space at the limit. 0 below is View.VISIBLE.
            viewById.setVisibility(8);
            return;
        }
        viewById.setEnabled(true);
        viewById.setVisibility(0);
    }
    
    public static void addShutdownHook(final String serviceName, final ExecutorService executorService, final TimeUnit timeUnit) {
        // Every call registers another hook. The executor is shut down only when the runtime
        // exits.
        Runtime.getRuntime().addShutdownHook(new Thread(new ExecutorShutdownTask(serviceName, executorService, timeUnit), "Crashlytics Shutdown Hook for " + serviceName));
    }

    /**
     * True when the first certificate's subject names the second's issuer and its key verifies the
     * second's signature. Any verify failure gives false.
     */
    public static boolean isIssuedBy(final X509Certificate x509Certificate, final X509Certificate x509Certificate2) {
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
