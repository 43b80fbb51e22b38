/*
 * Hosts the main calendar screen. It picks a starting day from saved state, launch extras or a
 * calendar view-event URI, then either opens the welcome screen or requests permission group 1,
 * and both the grant and the denial of that group end in initDelegate, which builds the views and
 * the optional reflective delegate. View types 1 to 7 become fragments through showFragment: types
 * that need a permission request a group first, and onPermissionGranted calls showFragment again
 * with calendar true. setFragment records the shown fragment, syncs the drawer selection and posts
 * the header update on the shared handler, with refreshPending preventing duplicate posts.
 * onResume registers the time-change receiver and calendar observer and replays any view-event
 * request saved by parseEventIntent; onPause undoes those registrations.
 */
package com.nortetec.hebdate;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.List;

import app.core.AdBannerView;
import app.core.AdFragment;
import app.core.CalendarFragment;
import app.core.CalendarUtils;
import core.CalendarHelper;
import app.core.CalendarObserver;
import app.core.ChoiceDialog;
import app.core.DateHeader;
import app.core.DualCalendarDate;
import core.DayViewFragment;
import core.DensityUtil;
import app.core.DrawerOpenListener;
import app.core.DrawerKeyListener;
import app.core.FeedbackActivity;
import app.core.FocusableImageListener;
import core.FragmentFactory;
import app.core.HeaderUpdater;
import app.core.HebDateApplication;
import app.core.HebDateBarNotifier;
import app.core.HighlightView;
import app.core.InfoFragment;
import app.core.MainInitTask;
import app.core.NavigatorFragment;
import app.core.NavigatorSelectListener;
import app.core.PermissionBaseActivity;
import app.core.Prefs;
import app.core.ResultSource;
import app.core.SwipeHintOverlay;
import core.TimeChangeReceiver;
import app.core.TimingTracer;
import app.core.ViewClickListener;
import app.core.WelcomeActivity;
import app.core.WidgetRefreshTask;
import app.core.ZmanimFragment;
import app.core.aP;

/**
 * Receives the menu and host callbacks of CalendarHelper and AdFragment, plus the SearchView and
 * NavigationView listener calls, all on this single instance.
 */
public class MainActivity extends PermissionBaseActivity implements
    	CalendarHelper.HebDateMenu, AdFragment.FragmentHost, SearchView.OnQueryTextListener,
    	SearchView.OnCloseListener, NavigationView.OnNavigationItemSelectedListener {
	/**
	 * Evaluated once, when the class loads, from the SDK level of the running device.
	 */
	public static boolean isApiAtLeast11 =
        (Build.VERSION.SDK_INT >= 11);
    private MenuItem todayMenuItem = null;
    /**
     * Static, so the value outlives a recreated activity in the same process. It starts as the
     * preferred launch type, is overwritten by setFragment with the position of the shown
     * fragment, is saved and restored through the bundle, and is reloaded by resetFragmentType.
     */
    public static int fragmentType;
    static {
        fragmentType = Prefs.getDefaultActionLaunch();
    }
    private CalendarHelper eventReceiver;
    /**
     * Registered in onResume only when READ_CALENDAR is granted, which is why onPause unregisters
     * it inside a try.
     */
    private final CalendarObserver calendarObserver = new CalendarObserver(this, new Handler());
    private ContentResolver contentResolver;
    public NavigatorFragment navController;
    public SearchView searchView;
    private MenuItem searchMenuItem;
    public AdBannerView viewPagerHolder;
    public DrawerLayout drawerLayout;
    public AdFragment currentFragment;
    public NavigationView navigationView;
    /**
     * Paired with onResume, where it is registered for the time, date and time-zone change
     * broadcasts, and with onPause, where it is removed.
     */
    private TimeChangeReceiver timeChangeReceiver = new TimeChangeReceiver(this);
    public Handler handler;
    public ActionBar actionBar;
    public int currentDay;
    public DateHeader widgetState;
    /**
     * Set by updateTimeZone to the day number of the current time in the resolved zone, and
     * returned by getPageCount.
     */
    private int timeZoneOffset;
    public String timeZoneId;
    private boolean showTodayItem = true;
    /**
     * True while updateRunnable is queued on handler. setLoading(false) posts nothing while it is
     * set, and clearRefreshPending resets it.
     */
    private boolean refreshPending = false;
    /**
     * The pending* fields are filled by parseEventIntent from a calendar VIEW intent and consumed
     * once by onResume. A value of -1 in the id or either time means no request is pending.
     */
    private long pendingEventId = -1L;
    private long pendingBeginTime = -1L;
    private long pendingEndTime = -1L;
    private int pendingAttendeeStatus = 0;
    private boolean pendingAllDay = false;
    /**
     * One-shot flags: firstFocus for the first window focus, and firstKeyHint for the quick-key
     * toast in onKeyDown.
     */
    private boolean firstFocus = true;
    private boolean firstKeyHint = true;
    public DrawerKeyListener keyListener = null;
    public SwipeHintOverlay fragmentListener = null;
    public HighlightView pendingDialog = null;
    /**
     * An instance of the class that aP.ClassResolver resolves. It is created in initDelegate and
     * reached only through reflection, from onDestroy, onActivityResult and permission group 8. It
     * stays null when that class cannot be resolved.
     */
    public Object delegate = null;
    /**
     * Passed to CalendarUtils.getTimeZoneId, run directly at the end of every onResume, and
     * removed from handler in onPause.
     */
    public final MainInitTask refreshRunnable = new MainInitTask(this);
    private final HeaderUpdater updateRunnable = new HeaderUpdater(this);
    public boolean destroyed;

    @Override
	public void onCreate(Bundle savedInstanceState) {
        // Each marker stores nanoTime divided by 1,000,000, a millisecond count from an arbitrary
        // origin, so only differences between markers mean anything.
        TimingTracer.startTimes.get("MainActivity Launch");
        TimingTracer.startTimes.put("MainActivity Launch", System.nanoTime() / 1000000L);
        TimingTracer.startTimes.get("MainActivity onCreate");
        TimingTracer.startTimes.put("MainActivity onCreate", System.nanoTime() / 1000000L);
        super.onCreate(savedInstanceState);
        eventReceiver = CalendarHelper.create((Context) this);
        contentResolver = getContentResolver();
        setTitle(R.string.app_name);

        // Default starting fragment
        final Intent intent = getIntent();
        // Uses -1 as the absent value, so the two fallbacks below run only while no time has been
        // found.
        long currentMillis = intent.getLongExtra("CURRENT_MILLIS", -1L);
        // Without a starting time, look for an event in a view intent.
        if (currentMillis < 0 && "android.intent.action.VIEW"
            .equals(intent.getAction())) {
            // Besides returning the event's begin time, this records the event's id and times in
            // the pending* fields for onResume to replay.
            currentMillis = parseEventIntent(intent);
        }
    	// Passed a starting time in millis?
    	if (currentMillis < 0) {
    		currentMillis = DensityUtil.getIntentMillis(intent);
    	}
    	// Clock startup.
    	if (currentMillis == -256L) {
    		timeZoneOffset = 2131427439;
    	}
        // The rest of onCreate works with a day number rather than millis: restored state,
        // lunar-day extras and every fragment factory take a day.
        currentDay = DualCalendarDate.millisToDayLocal(currentMillis);
        handler = new Handler();
        // The zone is resolved before updateTimeZone runs. widgetState is still null at this
        // point, so that call sets only timeZoneOffset.
        timeZoneId = CalendarUtils.getTimeZoneId(
                getApplicationContext(),
                refreshRunnable);
        updateTimeZone(this, timeZoneId);

        int lunarDay;
        // A lunarDay of 0 means no day was passed, and every branch below ignores values that are
        // not positive.
        if (intent == null) {
        	lunarDay = 0;
        } else {
        	lunarDay = intent.getIntExtra("INTENT_LUNAR_DAY", 0);
        }

        // Recover starting date and fragment type.
        if (savedInstanceState != null) { 
            // Restored state takes precedence over every intent extra, so a recreated activity
            // keeps the day and view the user last had.
            currentDay = savedInstanceState.getInt("mCurrentDay", 
            		currentDay);
            fragmentType = savedInstanceState.getInt("lastFragmentType",
                fragmentType);
        }
        // Action code 3 opens the given day.
        else if (intent != null 
            && intent.getIntExtra("Intent_Action_Code", 0) == 3) {
            if (lunarDay > 0) {
                currentDay = lunarDay;
            }
            // Action code 3 always opens type 2, the type that nav_weeks selects, even when no
            // valid day is passed.
            fragmentType = 2;
        }
        // Use the passed day if valid.
        else if (lunarDay > 0) {
            currentDay = lunarDay;
        }
        // The widget refresh runs on its own thread on every creation, separate from the UI
        // thread.
        new Thread(new WidgetRefreshTask(this)).start();
        if (HebDateApplication.isLicensed()) {
            Toast.makeText(this, R.string.licensed, Toast.LENGTH_LONG).show();
        }
        // The welcome screen opens only on API 15 and newer while the intro is unshown. Its result
        // (request 10096) decides in onActivityResult whether the delegate is initialised or the
        // activity finishes. Otherwise permission group 1 is requested at once, and both
        // onPermissionGranted and onPermissionDenied route it to initDelegate.
        if (!Prefs.hasAcceptedDisclosure(this) 
        	&& Build.VERSION.SDK_INT >= 15) {
        	((HebDateApplication) getApplication())
            	.logEvent("INTRO", "Startup", 
                	Prefs.isFreshInstallFlag() 
                	? "From Install" 
                	: "From Update");
        	final Intent helpIntent =
                new Intent(getApplicationContext(), WelcomeActivity.class);
        	startActivityForResult(helpIntent, 10096);
        } else {
        	// Check delegate init.
        	requestPermissionGroup(1);
        }

        // Registers this activity as the first handler. onResume registers it again and onPause
        // removes the registration under key 0.
        eventReceiver.registerFirstHandler(this);

        // Removes the onCreate marker so that a later creation stores a fresh start time.
        if (TimingTracer.startTimes.get("MainActivity onCreate") != null) {
        	TimingTracer.startTimes.remove("MainActivity onCreate");
        }
	}

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including a return from another activity, not only on first launch.
        HebDateBarNotifier.maybeShowAbout(this);
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // Both values are read back in onCreate, where they override the intent extras.
        outState.putInt("mCurrentDay", currentDay);
        outState.putInt("lastFragmentType", fragmentType);
	}

    @Override
    public void onPause() {
        // Everything registered in onResume is released here, so work started by resume does not
        // run while the activity is paused.
        super.onPause();
        // Unregister the event handler.
        eventReceiver.deregisterHandler(Integer.valueOf(0));
        // Remove any pending callbacks from handler.
        handler.removeCallbacks(refreshRunnable);
        // Unregister listeners.
        try {
            // unregisterReceiver throws when the receiver is not registered, so a missed
            // registration must not break pausing.
            unregisterReceiver(timeChangeReceiver);
        } catch (Exception x) {
            // Receiver not registered.
        }
        try {
            // The observer is registered only when calendar permission is granted, so it may be
            // absent here.
            contentResolver.unregisterContentObserver(calendarObserver);
        } catch (Exception x) {
            // Observer not registered.
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        eventReceiver.registerFirstHandler(this);
        // Send any pending view-event request.
        if (pendingEventId != -1L
            && pendingBeginTime != -1L
            && pendingEndTime != -1L) {
        	// A replay happens only when the id and both times differ from -1. The current time is
        	// passed only when it falls strictly inside the event. For example, with begin 1,000,
        	// end 5,000 and now 3,000, the value 3,000 is sent; at now 6,000, -1 is sent. Missing
        	// time extras are stored as 0, which passes this check.
        	long localTime = System.currentTimeMillis();
        	final boolean displayEvent =
            	(localTime > pendingBeginTime && localTime < pendingEndTime);
            eventReceiver.sendEventWithExtra(
            	this, 
            	2L, 
                pendingEventId,
                pendingBeginTime, 
                pendingEndTime, 
                -1, 
                -1, 
                CalendarHelper.AdEvent.create(
                	pendingAttendeeStatus, 
                	pendingAllDay),
                displayEvent ? localTime : -1L);
            // Clearing the markers makes each parsed request replay once. pendingAttendeeStatus is
            // left as is until the next parse overwrites it.
            pendingEventId = -1L;
            pendingBeginTime = -1L;
            pendingEndTime = -1L;
            pendingAllDay = false;
        }

        // Check for calendar modifications when app is resumed.
        try {
            // Registration follows the current permission on every resume. A failure is logged to
            // crash reporting, and resume continues.
            if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.READ_CALENDAR) 
                	== PackageManager.PERMISSION_GRANTED) {
                contentResolver.registerContentObserver(
                    CalendarContract.Events.CONTENT_URI, 
                    true, 
                    calendarObserver);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        // Register time update receiver.
        IntentFilter timeFilter = new IntentFilter();
        // Any of these three broadcasts reaches timeChangeReceiver, which was built with this
        // activity.
        timeFilter.addAction(Intent.ACTION_TIME_CHANGED);
        timeFilter.addAction(Intent.ACTION_DATE_CHANGED);
        timeFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        registerReceiver(timeChangeReceiver, timeFilter);
        
        // Runs synchronously on every resume, after the receivers are in place, instead of being
        // posted.
        refreshRunnable.run();
    }

    @Override
	protected void onDestroy() {
		// All failures, including checked causes taken from the reflective call, are rethrown
		// unchanged through sneakyThrow.
		try {
			super.onDestroy();
	        destroyed = true;
	        if (delegate != null) {
	        	Object target = delegate;
	        	// The delegate is created and called reflectively.
	        	try {
	        		// Invokes a no-argument method on the delegate. The cause of the reflection
	        		// wrapper is rethrown so that the delegate's own exception surfaces.
	        		aP.ClassResolver.resolve("o.aP").getMethod("\u06e6", null).invoke(target, null);
	        	} catch (Throwable e) {
	        		throw e.getCause();
	        	}
	        }
	        // Dropping these references lets the views and fragment be collected. Callbacks that
	        // arrive later see a null handler, and setLoading checks for that.
	        delegate = null;
	        currentFragment = null;
	        navController = null;
	        navigationView = null;
	        drawerLayout = null;
	        widgetState = null;
	        actionBar = null;
	        todayMenuItem = null;
	        handler = null;
	        // Detaches drawables and child views under the expanded pager container. A missing
	        // container is ignored.
	        unbindViews(findViewById(R.id.pager_container_expanded));
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override
    public final long getInitialMillis() {
        // Always 0 for this host, whatever day is shown.
        return 0L;
    }

	@Override
	public final void onEventUpdated(final CalendarHelper.AdEvent ux) {
		// We don't need to process the event here.
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first, and only a second press reaches the default behaviour.
		boolean drawerOpen;
		if (drawerLayout != null) {
			drawerOpen = drawerLayout.isDrawerOpen(Gravity.START);
		} else {
			drawerOpen = false;
		}
		if (drawerOpen) {
			drawerLayout.closeDrawer(Gravity.START);
			return;
		}
		super.onBackPressed();
	}

	private void unbindViews(final View view) {
        // Recursive: backgrounds lose their callbacks so the drawables no longer refer to their
        // views. Children are unbound before their parent is emptied.
        if (view == null) {
        	return; // Nothing to unbind.
        }
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        // AdapterView is skipped because its removeAllViews throws UnsupportedOperationException,
        // and its children belong to its adapter.
        if (view instanceof ViewGroup 
        	&& !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                unbindViews(((ViewGroup)view).getChildAt(i));
            }
            ((ViewGroup)view).removeAllViews();
        }
    }

    @Override
	public final boolean onQueryTextSubmit(final String query) {
        // The search field collapses first. The query is then sent as a type-256 event together
        // with this component's name, and true marks the submit as handled.
        MenuItemCompat.collapseActionView(searchMenuItem);

        eventReceiver.sendEvent(this,
        	256L, 
        	null, 
        	null, 
        	null, 
        	0,
        	0L, 
        	query,
            getComponentName());
        return true;
    }

	@Override
	public final boolean onQueryTextChange(final String newText) {
		// Returning false leaves text changes to SearchView's default handling.
		return false;
	}

	@Override
	public final boolean onClose() {
		MenuItemCompat.collapseActionView(searchMenuItem);
		// Returning false lets SearchView carry out its own close after the item collapses.
		return false;
	}

	@Override
	public boolean onSearchRequested() {
        // searchMenuItem exists only once onCreateOptionsMenu has added the browse items.
        // Returning false keeps the system search from starting.
        if (searchMenuItem != null) {
        	MenuItemCompat.expandActionView(searchMenuItem);
        }
        return false;
	}

	/**
	 * Settings returns at once and leaves the drawer as it is, because handleMenuAction finishes
	 * the activity. Other handled actions still close the drawer. An unknown id returns false with
	 * the drawer left open. Choosing the view that is already shown, such as nav_monthly while
	 * type 4 is showing, builds nothing and returns false but closes the drawer.
	 */
	@Override
	public final boolean onNavigationItemSelected(final MenuItem item) {
        boolean success = false;
        final int selectedItem = item.getItemId();

        if (selectedItem == R.id.nav_settings) {
        	return handleMenuAction(selectedItem);
        }
        if (handleMenuAction(selectedItem)) {
        	success = true;
        }
        else {
            // Sets the view fragment.
            int fragmentType = -1;
        	switch (selectedItem) {
                case R.id.nav_day:
                    fragmentType = 1;
                    break;
                case R.id.nav_weeks:
                    fragmentType = 2;
                    break;
                case R.id.nav_info:
                    fragmentType = 6;
                    break;
                case R.id.nav_yearly:
                    fragmentType = 5;
                    break;
                case R.id.nav_monthly:
                    fragmentType = 4;
                    break;
                case R.id.nav_zmanim:
                    fragmentType = 3;
                    break;
                case R.id.nav_omer:
                    fragmentType = 7;
                    break;
                default :
                	break;
            }
        	if (fragmentType < 0) {
        		return false;
        	}

        	// Every fragment shown here is expected to implement ResultSource. Its position is the
        	// view type that setFragment stored.
        	int position = currentFragment != null? 
                    ((ResultSource) currentFragment).getPosition() 
                    : -1;
            if (fragmentType != position) {
                success = showFragment(fragmentType, false);
            }
        }

        // Closes navigation drawer.
        drawerLayout.closeDrawer(Gravity.START);
        return success;
    }

    /**
     * For types 1, 2, 3 and 7 with calendar false, only a permission request starts.
     * onPermissionGranted then calls back with calendar true (group 4 → 1, 2 → 2, 3 → 3, 5 → 7).
     * Types 4, 5 and 6 are built at once either way. Returns true only when a fragment was set
     * here.
     */
    public final boolean showFragment(
    	int fragmentType, 
    	boolean calendar) {
    	// viewPagerHolder is dereferenced whenever a fragment is built, so this method needs
    	// initViews to have run.
    	boolean success = false;
    	AdFragment target = null;
        switch (fragmentType) {
            case 1:
            	if (calendar) {
                    target = 
                        DayViewFragment.create(
                            DualCalendarDate.dayToMillis(currentDay),
                            false);
                }
                else {
                    requestPermissionGroup(4);
                }
                break;
            case 2:
            	if (calendar) {
                    target =
                        FragmentFactory.create(
                            1,
                            currentDay);
                }
                else {
                    requestPermissionGroup(2);
                }
                break;
            case 3:
        		if (calendar) {
                	target =
        				FragmentFactory.create(
        					7,
        					currentDay);
                }
        		else {
                	requestPermissionGroup(3);
                }
        		break;
            case 4:
                target = CalendarFragment.create(
                    false,
                    currentDay);
                break;
            case 5:
                target = CalendarFragment.create(
                    true,
                    currentDay);
                break;   
            case 6:
                target = InfoFragment.createForDay(currentDay);
                break;
            // Zmanim Fragment
            case 7:
            	if (calendar) {
            		target = ZmanimFragment.createForDay(currentDay);
            	}
            	else {
            		requestPermissionGroup(5);
            	}
            	break;
            default:
            	break;
        }
    	// Setting a fragment also reloads the banner ad. Without an ad view, the helper's
    	// smartListId is reset to -1 instead.
    	if (target != null) {
        	setFragment(target);
        	AdBannerView.AdBannerHelper adHelper = viewPagerHolder.helper;
            if (adHelper.adView != null) {
                adHelper.adView.loadAd(true, -1, adHelper.getSmartListIds());
            } else {
            	adHelper.smartListId = -1;
            }
        	if (fragmentListener != null) {
        		fragmentListener.animateHints(true);
        	}
        	success = true;
        }
    	return success;
    }

    /**
     * The inverse of the id-to-type switch in onNavigationItemSelected. For example, type 3 gives
     * nav_zmanim. Unknown types give -1, which makes setFragment skip setCheckedItem.
     */
    private static int getMenuIdForType(final int position) {
    	final int returnVal;
        switch (position) {
            case 1 :
            	returnVal = R.id.nav_day;
            	break;
            case 2 :
            	returnVal = R.id.nav_weeks;
            	break;
            case 3 :
            	returnVal = R.id.nav_zmanim;
            	break;
            case 4 :
            	returnVal = R.id.nav_monthly;
            	break;
            case 5 :
            	returnVal = R.id.nav_yearly;
            	break;
            case 6 :
            	returnVal = R.id.nav_info;
            	break;
            case 7 :
            	returnVal = R.id.nav_omer;
            	break;
            default :
            	returnVal = -1;
        }
		return returnVal;
	}

    /**
     * Builds the main screen: the toolbar with the date header, the drawer with its navigation
     * panel, the view navigator, the view area and the ad banner; then shows the view of the
     * current type.
     */
    private void initViews() {
        // Every field the fragment code uses (actionBar, drawerLayout, navigationView,
        // navController, widgetState, viewPagerHolder) is assigned before showFragment runs at the
        // end.
        setContentView(R.layout.main_activity);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        toolbar.setNavigationIcon(new DrawerArrowDrawable(toolbar.getContext()));
        toolbar.setNavigationOnClickListener(new DrawerOpenListener(this));
        navigationView = (NavigationView) findViewById(R.id.navigation);
        navigationView.setNavigationItemSelectedListener(this);
        navController = (NavigatorFragment) getSupportFragmentManager()
        		.findFragmentById(R.id.navigator);
        widgetState = new DateHeader(this, null,
        		(ViewGroup) findViewById(R.id.date_row1), currentDay);
        // Must exist before showFragment below, which reloads the banner ad through it.
        viewPagerHolder = new AdBannerView(this, false, 0);
        ((ViewGroup) findViewById(R.id.ad_container)).addView(viewPagerHolder);
        // Passes calendar false, so a type that needs a permission requests its group here instead
        // of showing at once.
        showFragment(fragmentType, false);
    }

    private void initDelegate() {
    	// Runs after permission group 1 is granted or denied, so the screen is built whatever the
    	// user chose.
    	try {
			TimingTracer.startTimes.get("MainActivity init");
			TimingTracer.startTimes.put("MainActivity init", System.nanoTime() / 1000000L);
			// The views come first, so they exist before the delegate is constructed with this
			// activity.
			initViews();
			// The delegate is created and called reflectively. It is optional: when this build
			// does not hold its class, delegate stays null.
			if (aP.ClassResolver.resolve("o.aP") != null) {
				Object created;
				try {
					Object[] args = {this};
					created = aP.ClassResolver.resolve("o.aP")
							.getDeclaredConstructor(MainActivity.class).newInstance(args);
				} catch (Throwable e) {
					throw e.getCause();
				}
				delegate = created;
				TimingTracer.startTimes.get("MainActivity init");
				Object target = delegate;
				try {
					aP.ClassResolver.resolve("o.aP").getMethod("\u0208", null).invoke(target, null);
				} catch (Throwable e) {
					throw e.getCause();
				}
			}
			TimingTracer.startTimes.get("MainActivity init");

			// Check delegate init.
			final Intent intent = getIntent();
			if (intent != null && 
				intent.getIntExtra("Intent_Action_Code", 0) == 2) {
				// Uses the same test as openDelegateOrToast. Group 8 is requested only with a
				// delegate, because its grant invokes the delegate. Otherwise a toast is shown.
				if (HebDateApplication.canUseGooglePlay()
						&& delegate != null) {
					requestPermissionGroup(8);
					return;
				}
				Toast.makeText(this, R.string.menu_mslurge_bad,
						Toast.LENGTH_SHORT).show();
			}
    	} catch (Throwable thrown) {
    		throw sneakyThrow(thrown);
    	}
	}
	
	// Snackbar handler.
    private void showSnackbar(final View container, final int msgId) {
    	// Without a view to attach a snackbar to, the message is shown as a long toast instead.
    	if(container == null) {
    		Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
    		return;
    	}
    	// A duration of 0 is Snackbar's long length. The action passes the container to
    	// ViewClickListener.
    	final BaseTransientBottomBar bar =
    		Snackbar.make(container, msgId, 0)
    	    .setAction(R.string.action_change, new ViewClickListener(this, container));
    	bar.show();
    }
	
    @Override
	public final void onPermissionGranted(final int actionId) {
    	try {
	    	// Group 1 builds the screen. Groups 2 to 5 show their gated view with calendar true.
	    	// Group 8 invokes the delegate. Groups 9 and 10 are forwarded to the current fragment
	    	// with the group id.
	    	switch(actionId) {
	    	case 1 :
	    		initDelegate();
	    		return;
	    	case 2 :
	    		showFragment(2, true);
				return;
			case 3 :
				showFragment(3, true);
				return;
			case 4 :
				showFragment(1, true);
				return;
			case 5 :
				showFragment(7, true);
				return;
			case 8 : {
				// Invokes a no-argument delegate method. The request path reaches this only with a
				// non-null delegate.
				Object target = delegate;
				try {
					aP.ClassResolver.resolve("o.aP").getMethod("\u0998", null).invoke(target, null);
					return;
				} catch (Throwable e) {
					throw e.getCause();
				}
			}
			// Only these two groups are left to the fragment, and nothing happens when no fragment
			// is shown yet.
			case 9 :
			case 10 :
				if(currentFragment != null) {
					currentFragment.onSelect(actionId);
				}
				break;
			default:
				break;
	    	}
    	} catch (Throwable thrown) {
    		throw sneakyThrow(thrown);
    	}
    }

    @Override
	public final void onPermissionDenied(final int resId) {
    	// Group 1 still builds the screen and then shows the loading toast. The app keeps running
    	// without the permission.
    	switch(resId) {
        	case 1 :
        		initDelegate();
                Toast.makeText(this,
                		R.string.loading, Toast.LENGTH_LONG)
                		.show();
        		return;
			case 2 :
			case 3 :
			case 4 :
				// These branches may run before currentFragment is set. showSnackbar falls back
				// to a toast when there is no fragment or it has no view, and the month view,
				// which needs no permission, is shown instead of asking again.
				showSnackbar(
					currentFragment != null ? currentFragment.getView() : null, 
					R.string.loading);
				// For example, when a calendar permission is denied at first launch,
				// currentFragment is null and type 4, the month view, is shown.
				showFragment(currentFragment != null ? fragmentType : 4, false);
				return;
			case 5 :
				showSnackbar(
					currentFragment != null ? currentFragment.getView() : null,
					R.string.loading_zmanim);
				showFragment(currentFragment != null ? fragmentType : 4, false);
				return;
			// Uses the current fragment's view without the null fallback that groups 2 to 5 use.
			case 8 :
				showSnackbar(
					currentFragment.getView(), 
					R.string.loading_menu);
				return;
            // Groups 9 and 10 only show the load-mode message. Nothing is requested again.
            case 9 :
            case 10 :
				showSnackbar(
					currentFragment.getView(), 
					R.string.intro_load_mode);
				break;
        	default: 
        		// Nothing.
        }
    }

    @Override
	protected void onNewIntent(final Intent intent) {
	    super.onNewIntent(intent);
	    
	    // Action codes 1 to 3 are handled first and return. Only intents without one of these
	    // codes reach the VIEW handling below.
	    final int optionId =
	    	intent.getIntExtra("Intent_Action_Code", 0);
	    // Code 1 resets the primary fragment, like the today menu actions.
	    if (optionId == 1) {
            Fragment fragment =
            	getSupportFragmentManager()
            		.findFragmentById(R.id.nav_primary);
            if (fragment instanceof ResultSource) {
                ((ResultSource)fragment).reset();
            }
            return;
	    }
	    // Same test as openDelegateOrToast: group 8 is requested only when a delegate exists.
	    if (optionId == 2) {
			if (HebDateApplication.canUseGooglePlay()
				&& delegate != null) {
				requestPermissionGroup(8);
				return;
			}
			Toast.makeText(this, R.string.menu_mslurge_bad,
					Toast.LENGTH_SHORT).show();
			return;
	    }
        // Code 3 checks the passed day in the current fragment and does not switch to another
        // view, unlike the same code in onCreate.
        if (optionId == 3) {
            int dayKey = intent.getIntExtra("INTENT_LUNAR_DAY", 0);
            if (dayKey > 0 && currentFragment != null) {
                ((ResultSource)currentFragment)
                    .setItemChecked(dayKey, false);
            }
            return;
        }
	    // Check if intent is calendar type.
	    if ("android.intent.action.VIEW".equals(intent.getAction())
	    && !intent.getBooleanExtra("KEY_HOME", false)) {
	    	// An event URI sets pendingEventId, so the time event below is skipped and onResume,
	    	// which follows, replays the event instead. For example, a path of /events/42 stores
	    	// 42 and sends no type-32 event.
	    	long eventMillis = parseEventIntent(intent);
	    	// Parse event time if there was no event id
	    	if (eventMillis == -1L) {
	    		eventMillis = DensityUtil.getIntentMillis(intent);
	    	}
	    	// Valid event request.
	        if (eventMillis != -1L
					&& pendingEventId == -1L
		        	&& eventReceiver != null) {
				// Process time intent.
		    	final Time time = new Time(timeZoneId);
		    	// The time is set in the activity's resolved zone. normalize(true) ignores the
		    	// daylight-saving flag when it recomputes the fields.
		    	time.set(eventMillis);
				time.normalize(true);
		        eventReceiver.sendTimeEvent(this,
		        	32L, 
		        	time, 
		        	time);
	        }
	    }
	}

	/**
	 * Accepts only hierarchical URIs whose path has exactly two segments, the first being events.
	 * A number in the last segment becomes pendingEventId. The method returns the beginTime extra,
	 * or -1 when nothing is parsed.
	 */
	private long parseEventIntent(final Intent intent) {
		long intentMillis = -1L;
    	// Extract event information from calendar.
    	Uri data = intent.getData();
    	if (data != null && data.isHierarchical()) {
    	    final List<String> segs = data.getPathSegments();
    	    if ((segs.size() == 2) && (segs.get(0).equals("events"))) {
        		try {
        		    // A non-numeric segment throws before the assignment, so pendingEventId keeps
        		    // its earlier value.
        		    pendingEventId = Long.valueOf(data.getLastPathSegment());
        		    if (pendingEventId != -1L) {
        		    	// Missing extras become 0 rather than -1, so onResume still replays the
        		    	// event with zero times.
        		    	pendingBeginTime = 
        					intent.getLongExtra("beginTime", 0L);
        		    	pendingEndTime = 
        					intent.getLongExtra("endTime", 0L);
        		        pendingAttendeeStatus = 
        					intent.getIntExtra("attendeeStatus", 0);
        		        pendingAllDay =
        					intent.getBooleanExtra("allDay", false);
        		        intentMillis = pendingBeginTime;
        		    }
        		} catch (NumberFormatException e) {
        		    // Not an event id.
        		}
    	    }
    	}
    	return intentMillis;
	}

    @Override
	protected void onActivityResult(
		final int requestCode, 
		final int resultCode, 
        final Intent data) {
    	try {
	    	// Request 10095 is handled only with result -1, RESULT_OK, and data. Any other result
	    	// for 10095 is dropped without reaching the delegate or super.
	    	if (requestCode == 10095) {
	    		if (resultCode == -1
					&& data != null) {
	    			final CalendarHelper.AdEvent ae =
	    					(CalendarHelper.AdEvent)
	    						data.getParcelableExtra(
	    							"VIEW_EVENT_RESULT_KEY");
	    			if (ae != null) {
	                	if (currentFragment != null) {
	    					currentFragment.onEventUpdated(ae);
	                	}
	    				if (eventReceiver != null 
	    					&& ae.type == 2L) {
	        				eventReceiver.dispatch(this, ae);
	    				}
	    			}
	    			return;
	    		}
	    	}
	    	else {
	    		// Request 10096 comes from the welcome screen: an accepted result continues
	    		// startup through group 1, and any other result finishes the activity.
	    		if (requestCode == 10096) {
		    		if (resultCode == -1) {
		    			requestPermissionGroup(1);
		    			return;
		    		}
	    			finish();
	    			return;
	    		}
	            // The delegate sees every other result first, through a reflective method taking
	            // (int, int, Intent) that returns a Boolean. true ends handling here.
	            if (delegate != null) {
	            	Object target = delegate;
	            	boolean handled;
	            	// Let the delegate handle its own results.
	            	try {
	            		// The array is filled in reverse order, but the positions match the
	            		// parameter order: requestCode, then resultCode, then data.
	            		Object[] args = new Object[3];
	            		args[2] = data;
	            		args[1] = resultCode;
	            		args[0] = requestCode;
	            		handled = (Boolean) aP.ClassResolver.resolve("o.aP")
	            				.getMethod("\u06e6", int.class, int.class, Intent.class)
	            				.invoke(target, args);
	            	} catch (Throwable e) {
	            		throw e.getCause();
	            	}
	            	if (handled) {
	            		return;
	            	}
	            }
	            // Reached when there is no delegate or the delegate returns false.
	            super.onActivityResult(requestCode, resultCode, data);
	    	}
    	} catch (Throwable thrown) {
    		throw sneakyThrow(thrown);
    	}
    }

    public final void setFragment(final AdFragment fragment) {
    	currentFragment = fragment;
        // commit only schedules the transaction, so the new fragment's view may not exist yet when
        // this method returns.
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.nav_primary, fragment)
            .commit();
    	// The static type is taken from the fragment itself, so later saves and permission
    	// fallbacks use the type actually shown.
    	fragmentType = ((ResultSource) currentFragment).getPosition();
    	((ResultSource) currentFragment).getLabel();
        // The fragment receives calendar events under the container id, alongside the activity's
        // own first-handler registration.
        eventReceiver.registerHandler(R.id.nav_primary, currentFragment);
        // Set drawer selection.
        navController.selectItem(fragmentType);
        // Set view menu selection.
        final int menuPosition = getMenuIdForType(fragmentType);
        // Unknown types map to -1, and the drawer's checked item is left unchanged.
        if (menuPosition >= 0) {
        	navigationView.setCheckedItem(menuPosition);
        }
        // Posts the header update, unless one is already queued.
        setLoading(false);
    }
    
    @Override
	public final void setLoading(final boolean loading) {
    	// A call with false posts only when no update is pending, while true always posts. For
    	// example, two setFragment calls in a row queue one update, but refresh queues another.
    	// With a null handler, after onDestroy, nothing is posted.
    	if (!refreshPending || loading) {
    		if (handler != null) {
    			refreshPending = true;
    			handler.post(updateRunnable);
    		}
    	}
    }

    /**
     * Returns today's day number in the resolved zone, as updateTimeZone computed it, or the value
     * assigned in onCreate's startup branch.
     */
    @Override
    public final int getPageCount() {
        return timeZoneOffset;
    }

    @Override
	public final String getTimeZoneId() {
    	return timeZoneId;
    }

    @Override
    public final int getCurrentPage() {
    	return currentDay;
    }
    
    @Override
	public final void refresh() {
    	// The fragment's getCount is read as the day it is showing, and currentDay follows it.
    	int dayFrag = currentDay;
    	if (currentFragment != null
			&& currentFragment instanceof ResultSource) {
    	    dayFrag = ((ResultSource)currentFragment).getCount();
    	}
    	// Only a change is applied. For example, with currentDay 100 and the fragment reporting
    	// 101, the header moves to day 101 and a forced update is posted. Without a header, only
    	// currentDay changes.
    	if (dayFrag != currentDay) {
    		currentDay = dayFrag;
    		if (widgetState != null) {
    			widgetState.position = currentDay;
                widgetState.date.setAbsoluteDay(currentDay);
                setLoading(true);
    		}
    	}
    }

	/**
	 * Only clears the focus of the search field. The activity stays open.
	 */
	@Override
	public final void finishAndClose() {
        if (searchView != null) {
            searchView.clearFocus();
        }
	}

	/**
	 * The position is treated as a view type and shown with calendar false, so gated types request
	 * permission first.
	 */
	@Override
	public final void setPageIndex(int position) {
        showFragment(position, false);
	}

    @Override
	public final int[] getFragmentTypes() {
    	// On platforms other than Blackberry, all seven types are returned in this order.
    	// Otherwise types 1, 2 and 3 are dropped.
    	final int[] typeIds = 
    		new int[] {4, 5, 3, 2, 1, 6, 7};
        int[] filteredTypes = new int[] {4, 5, 6, 7};
        if (HebDateApplication.isNotBlackberry()) {
        	return typeIds;
        }
        return filteredTypes;
    }
    
    /**
     * Reports false while the layout is not built yet or has been released in onDestroy.
     */
    @Override
	public final boolean isDrawerOpen() {
    	if (drawerLayout != null) {
    		if (drawerLayout.isDrawerOpen(Gravity.START)) {
    			return true;
    		}
    	}
    	return false;
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
    	// Without a key listener, the first key from KEYCODE_0 through KEYCODE_DPAD_CENTER
    	// (digits, star, pound and the d-pad) shows the hint once. The key is then processed
    	// normally.
    	if(keyListener == null) {
			// Show one time hint on quick key.
			if (firstKeyHint
				&& keyCode >= KeyEvent.KEYCODE_0
				&& keyCode <= KeyEvent.KEYCODE_DPAD_CENTER) {
	    		firstKeyHint = false;
	            Toast.makeText(this, getResources().getString(R.string.key_hint),
	            		Toast.LENGTH_LONG).show();
			}
    	}
    	else {
    		// Let the key listener handle keys outside of text entry.
    		if (!(getCurrentFocus() instanceof EditText)
    			&& (searchView == null
    			|| searchView.isIconified())
    			&& keyListener.onKey(null, keyCode, keyEvent)) {
    			// The listener gets keys only when no EditText has focus and the search field is
    			// absent or iconified. A key it consumes does not reach the default handling.
    			return true;
    		}
    	}
    	// Process the regular key request.
		return super.onKeyDown(keyCode, keyEvent);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs only on the first focus gain of this instance.
		if (hasFocus && firstFocus) {
			firstFocus = false;
			long launchTime = HebDateApplication.startTime;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Until a fragment and the ad holder exist, no items are added, and only the tint and the
		// default menu handling apply.
		if (currentFragment != null && viewPagerHolder != null) {
			// The normal layout with the today item hooks the toolbar's ActionMenuView, searching
			// from the last child down, and tints the overflow icon depending on whether the
			// fragment's label is lunar. Otherwise a today item that is always shown is added
			// instead.
			if (!Prefs.isSpecialLayout()
				&& showTodayItem) {
				// Add focus listener to toolbar menu view.
				Toolbar tb = (Toolbar)findViewById(R.id.toolbar);
				for(int i = tb.getChildCount(); i >= 0; i--) {
					final View child = tb.getChildAt(i);
					if(child instanceof ActionMenuView) {
						((ActionMenuView) child).setOnHierarchyChangeListener(
								new FocusableImageListener(this));
						break;
					}
				}

				// Set icon tint on the toolbar's overflow icon.
				tb.setOverflowIcon(
						DensityUtil.tintIcon(
								tb.getOverflowIcon(),
								getApplicationContext(),
								timeZoneId,
								((ResultSource) currentFragment)
										.getLabel()
										.equals("lunar")));
			}
			// Add regular today menu.
			else {
		        todayMenuItem = menu.add(0, R.id.menu_today_date,
		    			100, R.string.action_today);
				todayMenuItem.setVisible(showTodayItem);
		        todayMenuItem.setShowAsAction(
		    			MenuItem.SHOW_AS_ACTION_ALWAYS);
		        DensityUtil.applyIcon(
		        	todayMenuItem, getApplicationContext(), timeZoneId,
		        	((ResultSource)currentFragment).getLabel()
		        		.equals("lunar"));
			}
	        // This today action and the change action sit in the menu_tabs group. The zmanim view
	        // adds its two extra items to the same group.
	        if (showTodayItem) {
	            menu.add(R.id.menu_tabs, R.id.menu_action_today,
	                0, R.string.action_today)
	                .setIcon(android.R.drawable.ic_menu_today);
	        }

	        menu.add(R.id.menu_tabs, R.id.menu_action_change,
	            1, R.string.action_change)
	            	.setIcon(R.drawable.ic_menu_datepicker);

	        if (((ResultSource)currentFragment).getLabel()
	            .equals("zmanim")) {
	            menu.add(R.id.menu_tabs, R.id.menu_action_all,
	    			2, R.string.action_zmanim_label)
	    			.setIcon(R.drawable.ic_menu_new_event);

	            menu.add(R.id.menu_tabs, R.id.menu_action_locate,
	    			3, R.string.action_location)
	    			.setIcon(R.drawable.ic_menu_mylocation);
	        }

	        // Set up browse info on non-blackberry platforms.
	        if (!HebDateApplication.isBlackberry()
	        	&& !((ResultSource)currentFragment).getLabel()
	            	.equals("zmanim")) {
	            // In the normal layout the browse items go into a calendar submenu under group
	            // menu_tabs_list. Otherwise they go straight into menu_tabs.
	            Menu targetMenu = menu;
	            int menuGroup = R.id.menu_tabs;
	            if (Prefs.isNotSpecialLayout()) {
	                menuGroup = R.id.menu_tabs_list;
	                targetMenu = menu.addSubMenu(R.id.menu_tabs,
	                    0, 5, R.string.title_calendar)
	                        .setIcon(R.drawable.ic_menu_month);
	            }
	            targetMenu.add(menuGroup, R.id.menu_action_details,
	                3, R.string.action_details)
	                .setIcon(R.drawable.ic_menu_add_event);
	            // searchMenuItem is assigned only here, so the search callbacks work with the item
	            // from the last menu build that included browse items.
	            searchMenuItem =
	            	targetMenu.add(menuGroup, R.id.menu_action_search, 5,
	                	R.string.menu_search);
	            MenuItemCompat.setShowAsAction(searchMenuItem, 
	            	MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	            // A new SearchView is created on each menu build, and this activity is its query
	            // and close listener.
	            searchView = new SearchView(this);
	            MenuItemCompat.setActionView(searchMenuItem, searchView);
	            searchMenuItem.setIcon(R.drawable.ic_menu_search);

	            // Set Searchable properties.
	            DensityUtil.attachSearch(searchView, this);
	            searchView.setOnQueryTextListener(this);
	            searchView.setOnCloseListener(this);

	            targetMenu.add(menuGroup, R.id.menu_action_rr,
		            5, R.string.menu_rr)
		            .setIcon(R.drawable.ic_menu_hebcal);
	        }
	        // The XML options are added after the code-built items, and only in the normal layout.
	        if (!Prefs.isSpecialLayout()) {
	            getMenuInflater().inflate(R.menu.main_options, menu);
	        }
		}

        // The tint applies even when no items were added above.
        CalendarUtils.applyMenuTint(this, menu, R.color.menu_bg);
		return super.onCreateOptionsMenu(menu);
	}

    @Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
        // The item exists only for the zmanim view. Its title gets " ✓" appended while showAll is
        // set.
        MenuItem item = menu.findItem(R.id.menu_action_all);
        if (item != null) {
            if (((ResultSource)currentFragment).getLabel()
                .equals("zmanim")) {
                String label =
            	    	getResources().getString(
            	    		R.string.action_zmanim_label);
                item.setTitle(((ZmanimFragment)currentFragment)
                    .showAll
                    		? label + " \u2713"
                    		: label);
            }
        }
	    return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch(item.getItemId()) {
            case R.id.menu_action_rr :
            	DensityUtil.showHebcalDialog(this);
				return true;
            case R.id.menu_action_details : {
                Fragment fragment =
                    getSupportFragmentManager()
                    	.findFragmentById(R.id.nav_primary);
                if (!(fragment instanceof ResultSource)) {
                	return true;
                }
                // The day comes from the fragment's getCount and is shifted by 12 hours. The event
                // spans one hour from there: from a day value T, the times are T + 43,200,000 and
                // T + 46,800,000.
                long goToMillis =
                    DualCalendarDate.dayToMillisLocal(((ResultSource)fragment)
                        .getCount(), true)
                        + DateUtils.HOUR_IN_MILLIS * 12;
                // Type 1 with event id -1 asks the event receiver to open a related event over
                // that hour.
                eventReceiver.sendRelatedEvent(this,
                    1L, 
                    -1L,
                    goToMillis, 
                    goToMillis + DateUtils.HOUR_IN_MILLIS,
                    0, 
                    0,
                    -1L);
                return true;
            }
            case R.id.menu_today_date :
            case R.id.menu_action_today : {
                Fragment fragment =
                    getSupportFragmentManager()
                    	.findFragmentById(R.id.nav_primary);
                if (fragment instanceof ResultSource) {
                    ((ResultSource)fragment).reset();
                }
                return true;
            }
            case R.id.menu_action_change : {
            	Fragment fragment =
                    getSupportFragmentManager()
                    	.findFragmentById(R.id.nav_primary);
                if (!(fragment instanceof ResultSource)) {
                	return true;
                }
                ResultSource callback = (ResultSource)fragment;
                boolean isLunar = callback.getLabel() == "lunar";
                NavigatorSelectListener listener = 
                	new NavigatorSelectListener(this, callback);
                new ChoiceDialog(this, listener, isLunar, callback.getCount()).show();
                return true;
            }
    		case R.id.menu_action_locate:
                // Opens the location screen for the current day and finishes this activity.
                LocationActivity.launchForLocation(this, currentDay);
                finish();
                return true;
            case R.id.menu_action_all:
            	if (((ResultSource)currentFragment).getLabel()
                    .equals("zmanim")) {
            		// Toggles the zmanim fragment's showAll. onPrepareOptionsMenu shows the new
            		// state with the check mark.
            		final boolean show =
            			((ZmanimFragment)currentFragment).showAll;
                    ((ZmanimFragment)currentFragment)
                    	.setShowAll(!show);
                }
                return true;
			case R.id.nav_settings :
			case R.id.nav_license :
            case R.id.nav_feedback :
			case R.id.nav_intro :
				return handleMenuAction(item.getItemId());
			default:
				return super.onOptionsItemSelected(item);
        }
	}

    /**
     * Returns true only for the four ids below, so onNavigationItemSelected falls through to its
     * view switch for every other id.
     */
    private boolean handleMenuAction(final int menuResId) {
    	boolean success = false;
    	Intent intent;
		switch (menuResId) {
    		case R.id.nav_intro :
    			((HebDateApplication) getApplication())
        			.logEvent("INTRO", "Startup", "From Menu");
        	intent = 
        		new Intent(getApplicationContext(), WelcomeActivity.class);
        	startActivity(intent);
        	success = true;
        	break;
    		case R.id.nav_license :
            	openDelegateOrToast();
                success = true;
            	break;
    		case R.id.nav_feedback :
    			FeedbackActivity.startFeedback(this);
    			success = true;
            	break;
    		case R.id.nav_settings :
    			// Prefs is started as an activity with the current day. SINGLE_TOP and
    			// REORDER_TO_FRONT reuse an existing instance.
    			intent = 
    				new Intent(getApplicationContext(), Prefs.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                	| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("INTENT_LUNAR_DAY", currentDay);
                startActivity(intent);
				// This activity finishes after settings open, so the screen is rebuilt when the
				// user comes back to it.
				finish();
                success = true;
            	break;
		}
		return success;
	}

	/**
	 * Group 8 invokes the delegate from onPermissionGranted, so it is requested only when Google
	 * Play is usable and the delegate exists.
	 */
	private void openDelegateOrToast() {
		if (HebDateApplication.canUseGooglePlay()
				&& delegate != null) {
			requestPermissionGroup(8);
			return;
		}
		Toast.makeText(
			this, R.string.menu_mslurge_bad, Toast.LENGTH_SHORT)
				.show();
	}

	// Rethrows a checked throwable without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// At call sites T is inferred as RuntimeException, so no throws clause is needed. The
		// erased cast throws the original throwable unchanged and never returns, and the return
		// type lets callers write throw sneakyThrow(...).
		throw (T) thrown;
	}
	
    /**
     *
     * Returns the time zone.
     */
    public static String getTimeZone(MainActivity mainActivity) {
    	return mainActivity.timeZoneId;
    }
    
    /**
     *
     * Set the time zone.
     */
    public static String assignTimeZone(MainActivity mainActivity, String string) {
    	mainActivity.timeZoneId = string;
    	return string;
    }

    /**
     *
     * Changes time zone where appropriate.
     */
    public static void updateTimeZone(MainActivity mainActivity, String timeZone) {
    	// Stores today's day number in the given zone. The header is updated only when it exists,
    	// so the call from onCreate sets this value alone.
    	mainActivity.timeZoneOffset =
    		DualCalendarDate.millisToDayInZone(System.currentTimeMillis(), timeZone);
    	if (mainActivity.widgetState != null) {
			mainActivity.widgetState.timeText = timeZone;
        	mainActivity.widgetState.today =
            	DualCalendarDate.millisToDayInZone(
            		System.currentTimeMillis(),
            		mainActivity.widgetState.timeText);
    	}
    }

    /**
    *
    * Returns the refresh runnable.
    */
    public static MainInitTask getRefreshRunnable(MainActivity mainActivity) {
    	return mainActivity.refreshRunnable;
    }

    /**
     * Shows the given fragment type.
     */
    public static boolean openFragment(MainActivity mainActivity, int type) {
    	// Passes calendar false, so a gated type may only start a permission request and return
    	// false.
    	return mainActivity.showFragment(type, false);
    }
	
	/**
     * Handler
     */
    public static Handler getHandler(MainActivity mainActivity) {
    	return mainActivity.handler;
    }

	/**
     * Reloads the default fragment type.
     */
    public static void resetFragmentType() {
    	// Takes effect the next time fragmentType is used, such as in initViews or a permission
    	// fallback.
    	fragmentType = Prefs.getDefaultActionLaunch();
    }

    /**
     * Opens the main screen with action code 2.
     */
    public static void openLicense(Activity activity) {
    	// Code 2 is handled by initDelegate after a fresh creation, or by onNewIntent when an
    	// existing instance receives the intent.
    	Intent intent = new Intent(activity, MainActivity.class);
    	intent.putExtra("Intent_Action_Code", 2);
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	activity.startActivity(intent);
    }

    public static NavigatorFragment getNavController(MainActivity mainActivity) {
    	return mainActivity.navController;
    }

    /**
     * @return the currentFragment
     */
    public static AdFragment getCurrentFragment(MainActivity mainActivity) {
        return mainActivity.currentFragment;
    }

    /**
     * Always returns false. After this call, the next setLoading(false) can post again.
     */
    public static boolean clearRefreshPending(MainActivity mainActivity) {
    	mainActivity.refreshPending = false;
    	return false;
    }

    public static DateHeader getWidgetState(MainActivity mainActivity) {
    	return mainActivity.widgetState;
    }

    /**
     * Reads the static type shared by every instance.
     */
    public static int getFragmentType() {
    	return fragmentType;
    }
}
