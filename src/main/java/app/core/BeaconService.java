/*
 * Runs a background beacon service that watches for configured Bluetooth beacons and reacts when
 * one is close enough. The first onHandleWork that passes the permission and availability checks
 * configures the shared BeaconManager, restores recent beacons from preferences and binds.
 * onBeaconServiceConnect then attaches the range and monitor listeners and starts LoadBeaconsTask,
 * which loads a JSON beacon list (fetched, cached or built-in) into configuredBeacons and
 * monitoringRegions before monitoring starts. Entering a region starts ranging, and each ranged
 * beacon is matched against the configuration so its actions can fire, throttled by per-action
 * lastTriggered times that are saved to the "savedBeaconList" preferences.
 */
package app.core;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.nortetec.adclient.AdClientFirebaseMessagingService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BleNotAvailableException;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconService extends WakefulReceiver implements BeaconConsumer {

	/**
	 * Null until the first successful onHandleWork; its non-null value is what stops later calls
	 * from configuring and binding again.
	 */
	BeaconManager beaconManager;
	private File beaconCacheDir;
	private int beaconVersion;
	private long lastUpdated;
	/**
	 * At most five recently seen beacons, oldest first; their action times are saved to
	 * preferences under slots 0 to 4.
	 */
	ArrayList<BeaconGroup> recentBeacons;
	private BackgroundPowerSaver powerSaver;
	/**
	 * Regions passed to startMonitoringBeaconsInRegion, one per distinct configured uuid; stopped
	 * before each refresh of the beacon list.
	 */
	private ArrayList<Region> monitoringRegions;
	/**
	 * Groups parsed from the beacon list whose date window is open; the range listener copies
	 * settings from the first one that matches a seen beacon.
	 */
	private ArrayList<BeaconGroup> configuredBeacons;
	private BeaconRangeListener rangeNotifier;
	private BeaconMonitorListener monitorListener;

   /**
    * Binder handed to clients in onBind; incoming messages go to BeaconHandler with this service
    * as its target.
    */
   private Messenger messenger = new Messenger(new BeaconHandler(this));

   /**
    * True only on API 18 or later and when both BLUETOOTH and BLUETOOTH_ADMIN are granted to this
    * process; every other entry point checks it before scanning.
    */
   public static boolean hasBluetoothPermissions(Context context) {
      return
         android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.JELLY_BEAN_MR2
         && AppUtils.checkAppPermission(
               context, Manifest.permission.BLUETOOTH, Process.myPid(), Process.myUid(), context.getPackageName()
            )==PackageManager.PERMISSION_GRANTED
         && AppUtils.checkAppPermission(
               context, Manifest.permission.BLUETOOTH_ADMIN, Process.myPid(), Process.myUid(), context.getPackageName()
            )==PackageManager.PERMISSION_GRANTED;
   }

   /**
    * Sends an empty message of the given type with both args set to 0. It returns false for a null
    * messenger or a RemoteException, so callers get a boolean result and never an exception.
    */
   static boolean sendMessage(Messenger messenger, int messageType) {
      if (messenger==null)
         return false;
      Message msg = Message.obtain(null, messageType, 0, 0);
      try {
         messenger.send(msg);
         return true;
      } catch (RemoteException e) {
         return false;
      }
   }

   @Override
   public IBinder onBind(Intent intent) {
      return messenger.getBinder();
   }

   @Override
   public void onCreate() {
      super.onCreate();
      Logger.info("Beacon AdClient", "Service created ...");
      // The power saver is created only when scanning is allowed, so the service can still be
      // created without Bluetooth permissions.
      if (hasBluetoothPermissions(this))
         powerSaver = new BackgroundPowerSaver(BeaconService.this);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      Logger.info("Beacon AdClient", "Service destroyed ...");
      if (beaconManager!=null) {
         // The manager is the application's; notifiers left on it would keep this service and act twice.
         beaconManager.removeRangeNotifier(rangeNotifier);
         beaconManager.removeMonitorNotifier(monitorListener);
         // Unbinding comes last, after both notifiers are detached from the shared manager.
         beaconManager.unbind(this);
      }
   }

   @Override
   protected final void onHandleWork(Intent intent) {

      Logger.info("Beacon AdClient", "onHandleWork called");

      // Without the permissions the service stops itself and does no scanning, even if the intent
      // carries an action.
      if (!hasBluetoothPermissions(this)) {
         stopSelf();
         return;
      }
      if (intent != null) {
         String action = intent.getAction();
         // Intent actions come from notification buttons: "custom_sound_off" silences the ringer,
         // and any action starting with "http" is opened as a URL in a new task. Other actions are
         // ignored, but setup below still runs.
         if (action != null && action.equalsIgnoreCase("custom_sound_off"))
            muteSound(this);
         else if (action != null && action.startsWith("http")) {
            Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
               startActivity(launchIntent);
            } catch (ActivityNotFoundException ex) {
               Toast.makeText(this, getString(R.string.could_not_open_url), Toast.LENGTH_SHORT).show();
               Logger.warn("Popup Window", "Failed to launch: " + action + " | Got " + ex.toString());
            }
         }
      }

      // Getting the manager and calling checkAvailability may throw. Any failure leaves
      // setupComplete false, so the service stops instead of binding to a manager that cannot
      // scan.
      boolean setupComplete = false;
      BeaconManager iBeaconManager = null;
      try {
         iBeaconManager = beaconManager!=null? beaconManager : BeaconManager.getInstanceForApplication(getBaseContext());
         if (iBeaconManager != null)
            try {
               setupComplete = iBeaconManager.checkAvailability();
            } catch (BleNotAvailableException ex) {
               // do nothing
            }
      } catch (Exception ex) {
         // do nothing
      }
      if (!setupComplete) {
         stopSelf();
         return;
      }

      // Runs once per service instance: background scans are 300000 ms (5 minutes) apart and
      // foreground scans 10000 ms (10 s) apart, and background mode is switched off.
      if (beaconManager==null) {
         beaconManager = iBeaconManager;
         beaconManager.setBackgroundBetweenScanPeriod(300000); // milliseconds
         beaconManager.setForegroundBetweenScanPeriod(10000); // milliseconds
         beaconManager.setBackgroundMode(false);

         recentBeacons = new ArrayList<BeaconGroup>();

         // recentBeacons must exist before loadSavedBeacons, which adds into it.
         loadSavedBeacons();

         SharedPreferences settings = getSharedPreferences("adclient", 0);
         // Binding can be switched off with the "BLUETOOTH_DISABLED" flag in the "adclient"
         // preferences; the manager is still configured either way.
         if (!settings.getBoolean("BLUETOOTH_DISABLED", false))
            bindBeacons();
      }

   }

   /**
    * Called by the manager after bind. The lists are rebuilt here because LoadBeaconsTask adds
    * into them and the listeners read them. Both notifiers are attached before the task can start
    * monitoring.
    */
   @Override
   public void onBeaconServiceConnect() {

      configuredBeacons = new ArrayList<BeaconGroup>();
      monitoringRegions = new ArrayList<Region>();
      rangeNotifier = new BeaconRangeListener();
      monitorListener = new BeaconMonitorListener();

      beaconManager.addMonitorNotifier(monitorListener);
      beaconManager.addRangeNotifier(rangeNotifier);
      
      LoadBeaconsTask beaconsTask = new LoadBeaconsTask();
      // Runs without parameters, so force is false and the cached list is used while it is fresh.
      beaconsTask.execute();
          
   }
   
   public final void bindBeacons() {
      // The layout defines three identifiers (bytes 4-19, 20-21 and 22-23) plus a power byte;
      // elsewhere getId1, getId2 and getId3 read them as uuid, major and minor. It must be
      // registered before bind so that ranged beacons are parsed with it.
      beaconManager.getBeaconParsers().add(new BeaconParser().
			   setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
      beaconManager.bind(BeaconService.this);
   }
   		
  	/**
  	 * Does nothing unless MODIFY_AUDIO_SETTINGS is granted. When it is granted, it switches the
  	 * ringer to silent and shows a toast.
  	 */
  	public static void muteSound(ContextWrapper ctx) {
		if (ContextCompat.checkSelfPermission(ctx,
		      Manifest.permission.MODIFY_AUDIO_SETTINGS)==PackageManager.PERMISSION_GRANTED) {
			AudioManager audioManager = (AudioManager) ctx.getSystemService( Context.AUDIO_SERVICE );
			audioManager.getRingerMode();
			audioManager.setRingerMode( AudioManager.RINGER_MODE_SILENT );
			Toast.makeText(ctx, "Sound is off.", Toast.LENGTH_LONG).show();
		}
	}
   
   /**
    * Receives ranging results. For each seen beacon it finds the configuration, fires the actions
    * that are due, and updates and saves the recent-beacon list.
    */
   final class BeaconRangeListener implements RangeNotifier {
   	
   	private BeaconService owner = BeaconService.this;

		@Override
		public final void didRangeBeaconsInRegion(Collection<Beacon> iBeacons, Region region) {
      	iBeacons.size();
   		for (Beacon iBeacon : iBeacons) {
            
            // A group built from the ranged beacon has no actions, categories or dates until a
            // configured group is copied into it.
            BeaconGroup beacon = new BeaconGroup(iBeacon);
            Logger.info("Beacons AC", "I see a beacon, " + iBeacon.getIdentifiers().toString() + ", in region ["+region.getUniqueId()+"], about " +
					   iBeacon.getDistance() + " meters away.");
            
            // if beacon is configured, copy it over config
            configuredBeacons: {
            	// Only the first configured group that matches is used; the labelled break leaves
            	// the block once it has been copied. If it is also in recentBeacons, its saved
            	// lastTriggered times are carried over so the throttling survives across ranging
            	// cycles.
            	for (int i=0;i<owner.configuredBeacons.size();i++) {
      				if (owner.configuredBeacons.get(i).matches(beacon)) {
      					beacon.updateFrom(owner.configuredBeacons.get(i));
      					int match;
      					if ((match=owner.recentBeacons.indexOf(beacon)) >= 0)
      						beacon.mergeActionTimes(owner.recentBeacons.get(match));
      					break configuredBeacons;
      				}
            	}
            }

      		boolean dirtyFlag = false;
            // Actions run only when the current time is after startDate and before endDate; an
            // endDate of 0 means no end.
            if (beacon.actions!=null && beacon.startDate<System.currentTimeMillis() &&
            		(beacon.endDate>System.currentTimeMillis() || beacon.endDate==0)) {
            	for (int i=0;i<beacon.actions.size();i++) {
            		BeaconAction action = beacon.actions.get(i);
            		if (action != null) {

            			// proximity: 1 near, 2 medium, 3 far, 4 unknown
            			int distance = 0;
            			// Distance in metres becomes a proximity code: -1 gives 4, 0.5 gives 1,
            			// 2.0 gives 2 and 5.0 gives 3. The action fires only if its proximities
            			// list contains that code.
            			if (iBeacon.getDistance()==-1d)
            				distance = 4;
            			else if (iBeacon.getDistance()<1d)
            				distance = 1;
            			else if (iBeacon.getDistance()<3d)
            				distance = 2;
            			else
            				distance = 3;
            			
            			// Throttle: with frequencyMillis 300000, an action last run at time T can
            			// run again only after T+300000.
            			if (action.lastTriggered<(System.currentTimeMillis()-action.frequencyMillis) &&
            					action.proximities.contains(distance)) {
            				if (action.actionType.equals("notify_server")) {
            					// lastTriggered is stamped only after the server answers HTTP 200,
            					// so a failed notify is tried again on the next ranging pass.
            					if (sendBeaconNotification(iBeacon))
            						action.lastTriggered = System.currentTimeMillis();
            				}
            				else if (action.actionType.equals("message")) {
            					// Beacons with the "shul" category show the notification only if
            					// the SHUL_ALERT_ENABLED setting is true; groups without
            					// categories always show it.
            					if (beacon.categories == null || !beacon.categories.contains("shul") ||
            							(boolean)AdClientSettings.getInstance().getSettings(true).getValue("SHUL_ALERT_ENABLED")) {
            						AdClientFirebaseMessagingService.showBeaconNotification(owner, "alert", beacon.record, beacon.categories);
            						action.lastTriggered = System.currentTimeMillis();
            					}
            				}
            				
            				// dirtyFlag is set whenever an action is due, even if nothing was
            				// sent, so the recent list is saved. The continue skips the lines
            				// after it for that action.
            				dirtyFlag = true;
            				continue;
            			}
            		}

            		Calendar c = Calendar.getInstance();
            		Calendar c2 = Calendar.getInstance();
            		c2.setTimeInMillis(action.lastTriggered);
            		DateFormat.getDateTimeInstance().format(c.getTime());
            	}
            	
            	// update local store and list of most recent beacons
            	int match;
   				// The matching entry is removed and the beacon added at the end, so the list stays
   				// ordered by last sighting. An existing entry is removed before the size check, so
   				// the list never goes over five.
   				if ((match=owner.recentBeacons.indexOf(beacon)) >= 0)
   					owner.recentBeacons.remove(match);
   				if (owner.recentBeacons.size() > 4)
   					owner.recentBeacons.remove(0);
   				owner.recentBeacons.add(beacon);
   				
   				if (dirtyFlag) {
	            	// Layout shared with LoadBeaconsTask and read back by loadSavedBeacons:
	            	// "BEACON_i" holds the group key and "ACTION_i_type" holds that action's
	            	// lastTriggered, with i being the beacon's position in recentBeacons.
	            	SharedPreferences.Editor editor = owner.getSharedPreferences("savedBeaconList", 0).edit();
	    				editor.putLong("lastUpdatedBeaconJSON", owner.lastUpdated);
	    				for (int i=0;i<owner.recentBeacons.size();i++) {
	        				BeaconGroup recentBeacon = owner.recentBeacons.get(i);
	        				editor.putString("BEACON_"+i, recentBeacon.getKey());
	    					String s = recentBeacon.getKey();
	    	            	for (int j=0;j<recentBeacon.actions.size();j++) {
	    	            		BeaconAction action = recentBeacon.actions.get(j);
	    	    				editor.putLong("ACTION_"+i+"_"+action.actionType, action.lastTriggered);
	    	    			}
	    				}
	    				editor.apply();
   				}
            }
         }
		}
   }
   
   /**
    * Turns region monitoring into ranging. Entering a region starts ranging its identifiers, and
    * leaving stops ranging the region last entered.
    */
   final class BeaconMonitorListener implements MonitorNotifier {
   	
   	private Region activeRegion;
   	private BeaconService owner = BeaconService.this;
   		   	
		@Override
		public final void didEnterRegion(Region region) {
         Logger.info("Beacon AdClient", "I just entered a region for the first time! Region: "+region.getUniqueId());
         // The ranging region copies the three identifiers of the entered region under the fixed
         // id "rangingBeacon", so ranging covers exactly what the monitored region matched.
         activeRegion = new Region("rangingBeacon", region.getId1(), region.getId2(), region.getId3());
         try {
            owner.beaconManager.startRangingBeaconsInRegion(activeRegion);
         } catch (Exception ex) {
            Logger.error("Beacon AdClient", ex.getMessage());
         }
		}

		@Override
		public final void didExitRegion(Region region) {
         Logger.info("Beacon AdClient", "I no longer see a beacon in region: "+region.getUniqueId());
         try {
            owner.beaconManager.stopRangingBeaconsInRegion(activeRegion);
         } catch (Exception ex) {
            Logger.error("Beacon AdClient", ex.getMessage());
         }
		}

		@Override
		public final void didDetermineStateForRegion(int state, Region region) {
         Logger.info("Beacon AdClient", "I have just switched from seeing/not seeing beacons in this region: "+region.getUniqueId()+", "+state);
		}
   	
   }
   
   /**
    * Reads the whole file into a buffer sized by file.length() and decodes it with the platform
    * default charset. It returns null on IOException, and the caller then uses the built-in list.
    */
   private static String readFile( File file ) {
	     String retstr;
	     byte[] buffer = new byte[(int) file.length()];
	     FileInputStream f = null;
	     try {
			   f = new FileInputStream(file);
			   f.read(buffer);
			   retstr = new String(buffer);
	     } catch (IOException e) {
	     	retstr = null;
	     } finally {
            if (f != null)
               try {
                  f.close();
               } catch (Exception e) {
               }
         }
	  return retstr;
	}
   
   /**
    * One configured reaction to a beacon: its type ("notify_server" or "message"), the minimum gap
    * in milliseconds, the proximity codes it accepts and when it last ran.
    */
   final class BeaconAction {
   	private BeaconService owner;
   	String actionType;
   	int frequencyMillis;
   	ArrayList<Integer> proximities;
   	long lastTriggered;

   	public BeaconAction(String actionType, int frequencyMillis, ArrayList<Integer> proximities) {
   		this(actionType, frequencyMillis, proximities, 0);
   	}
   	
   	public BeaconAction(String actionType, int frequencyMillis, ArrayList<Integer> proximities, long lastTriggered) {
   		   owner = BeaconService.this;
         this.actionType = actionType;
         this.frequencyMillis = frequencyMillis;
         this.proximities = proximities;
         this.lastTriggered = lastTriggered;
      }
   	
   	/**
   	 * Equality is by actionType alone, so indexOf finds an action of the same type; updateFrom and
   	 * mergeActionTimes rely on this to pair actions.
   	 */
   	@Override
   	public final boolean equals(Object object) {
	      return this.actionType.equals(((BeaconAction)object).actionType);
      }
   }
   
   /**
    * Either a concrete beacon seen while ranging or a configured group whose major and minor are
    * range patterns. The same type serves as the matching key and as the holder of merged
    * settings.
    */
   final class BeaconGroup {
   	
   	private BeaconService owner;

   	String uuid;
		BeaconRecord record;
		DefaultRangePattern major;
		DefaultRangePattern minor;
		ArrayList<String> categories;
		long startDate;
		long endDate;
		ArrayList<BeaconAction> actions;

		/**
		 * If either identifier cannot be parsed as a pattern, both major and minor become null.
		 */
		BeaconGroup(Beacon beacon) {
			   owner = BeaconService.this;
         uuid = beacon.getId1().toString();
         try {
            major = new DefaultRangePattern(beacon.getId2().toString());
            minor = new DefaultRangePattern(beacon.getId3().toString());
         } catch (NumberFormatException ex) {
            major = null;
            minor = null;
         }
		}

		BeaconGroup(String uuid, String majorPattern, String minorPattern, ArrayList<BeaconAction> actions) {
			   owner = BeaconService.this;
         this.uuid = uuid;
         try {
            major = new DefaultRangePattern(majorPattern);
            minor = new DefaultRangePattern(minorPattern);
         } catch (NumberFormatException ex) {
            major = null;
            minor = null;
         }
			this.actions = actions;
		}

		BeaconGroup(String uuid, String majorPattern, String minorPattern, ArrayList<String> categories,
            long startDate, long endDate, ArrayList<BeaconAction> actions, BeaconRecord record) {
			   owner = BeaconService.this;
         this.uuid = uuid;
         this.categories = categories;
         this.startDate = startDate;
         this.endDate = endDate;
         this.actions = actions;
         this.record = record;
         try {
            major = new DefaultRangePattern(majorPattern);
            minor = new DefaultRangePattern(minorPattern);
         } catch (NumberFormatException ex) {
            major = null;
            minor = null;
         }
		}
		
		/**
		 * Key of the form uuid:major:minor. loadSavedBeacons splits it on ':' back into the three
		 * parts.
		 */
		final String getKey() {
			return uuid+":"+major+":"+minor;
		}
		
		@Override
		public final boolean equals(Object object) {
			return matches((BeaconGroup)object);
		}
		
		/**
		 * The argument is treated as the concrete beacon: the first value of its major and minor
		 * patterns is tested against this group's patterns, and the uuid is compared ignoring
		 * case.
		 */
		public final boolean matches(BeaconGroup beacon) {
			int major = beacon.major.toArray()[0];
			int minor = beacon.minor.toArray()[0];
			return beacon.uuid.equalsIgnoreCase(uuid) && this.major.contains(major) && this.minor.contains(minor);
		}
		
		/**
		 * Copies the configured dates, categories and record. It adds a fresh copy of each
		 * configured action whose type is missing here, with lastTriggered 0, so timing starts
		 * anew unless mergeActionTimes restores it.
		 */
		final void updateFrom(BeaconGroup beacon) {
			categories =  beacon.categories;
			startDate = beacon.startDate;
			endDate = beacon.endDate;
			for (BeaconAction action : beacon.actions) {
				if (actions==null)
					actions = new ArrayList<BeaconAction>();
				if (actions.indexOf(action)<0)
					actions.add(owner.new BeaconAction(action.actionType, action.frequencyMillis, action.proximities));
			}
			this.record = beacon.record;			
		}
		
		/**
		 * For each action in the given group, copies its lastTriggered onto the action of the same
		 * type here; types with no counterpart are skipped.
		 */
		public final void mergeActionTimes(BeaconGroup beacon) {
   		for (BeaconAction action : beacon.actions) {
   			int match;
   			if ((match=actions.indexOf(action)) >= 0)  {
   				BeaconAction action2 = actions.get(match);
  					action2.lastTriggered = action.lastTriggered;
   			}
   		}
		}
   }
   
   /**
    * Builds the beacon configuration off the main thread and starts monitoring on it. It takes an
    * optional Boolean that forces a fresh download.
    */
   final class LoadBeaconsTask extends AsyncTask<Boolean,Void,Boolean> {
   	
   	private BeaconService owner;
   	
   	LoadBeaconsTask() {
   		owner = BeaconService.this;
   	}

	   @Override
      protected Boolean doInBackground(Boolean... params) {
	   	boolean force = params != null && params.length > 0 ? params[0] : false;
	   	boolean loaded = false;
			
			// The cache path has a version segment "1". When that directory is missing, the old
			// tree under the files directory is deleted before the new one is created.
			if (beaconCacheDir==null) {
				beaconCacheDir = new File(owner.getCacheDir().getAbsolutePath() + "/adclient/beacons/1");
				if (!beaconCacheDir.isDirectory()) {
					File tmp = new File(owner.getFilesDir().getAbsolutePath() + "/adclient/beacons/");
					if (tmp.isDirectory())
						AdShareUtils.deleteRecursively(tmp);
					beaconCacheDir.mkdirs();
				}
			}
			
			String beaconList = null;

	    	File infoFile = new File(beaconCacheDir, "beacon_list.json");
	    	// Downloads when there is no cached file, when the last update is more than 36000000
	    	// ms (10 hours) old, or when forced. Monitoring of the current regions stops first,
	    	// since they will be rebuilt.
	    	if (!infoFile.exists() || lastUpdated<(System.currentTimeMillis()-36000000) || force) {
	    		try {
	    		   for (Region region : monitoringRegions)
	    		      beaconManager.stopMonitoringBeaconsInRegion(region);
	    		} catch (RemoteException ex) {
	    		   Logger.error("Beacon AdClient", ex.getMessage());
	    		}

	       	beaconList = BeaconService.fetchBeaconInfo();

	     		if (beaconList!=null && !beaconList.isEmpty()) {
	     			try {
	     				// save json
	     				infoFile = new File(beaconCacheDir, "beacon_list.json");
	     				FileWriter writer = new FileWriter(infoFile, false);
	     				try {
	     					writer.write(beaconList);
	     				} finally {
	     					writer.close();
	     				}
	     				// lastUpdated advances only after the file is written, so a failed fetch
	     				// or write leads to another attempt on the next load.
	     				lastUpdated = System.currentTimeMillis();
	     			} catch (IOException ex) {
	     				Logger.error("Beacon AdClient", "Error while saving info file "+ex.toString());
					}
	     		}

	     		SharedPreferences.Editor editor = owner.getSharedPreferences("savedBeaconList", 0).edit();
				editor.putLong("lastUpdatedBeaconJSON", owner.lastUpdated);
         		for (int i=0;i<recentBeacons.size();i++) {
        					BeaconGroup recentBeacon = recentBeacons.get(i);
        					editor.putString("BEACON_"+i, recentBeacon.getKey());
    						String s = recentBeacon.getKey();
    	            		for (int j=0;j<recentBeacon.actions.size();j++) {
    	            			BeaconAction action = recentBeacon.actions.get(j);
    	    					editor.putLong("ACTION_"+i+"_"+action.actionType, action.lastTriggered);
    	    				}
    					}
    					editor.apply();
	    	} else if (infoFile.exists())
	    		beaconList = BeaconService.readFile(infoFile);
	    	
 			// If the fetch and the cache both yield nothing, a built-in list with one group is
 			// used so that scanning still has something to match.
 			if (beaconList==null || beaconList.isEmpty()) {
	  				Logger.error("Beacon AdClient", "Using default beacon info just for shuls.");
	  				beaconList = "{ \"BASE_URL\":\"beacons.example\\/beacon\\/\", \"VERSION\":\"1\", \"beacon_groups\":[ { \"uuid\":\"cbca52f9-8068-4678-bc8a-3ee43a6454f1\",  \"major\":\"-1\",  \"minor\":\"-1\",  \"categories\":[  \"shul\"  ],  \"start_date\":\"\",  \"end_date\":\"\",  \"actions\":[  {  \"type\":\"notify_server\",  \"frequency\":300,  \"proximity\":[1,2,3]  },  {  \"type\":\"message\",  \"frequency\":14400,  \"proximity\":[1,2]  }  ],  \"message\":{  \"title\":\"Shul Alert\",  \"summary\":\"\",  \"body\":\"You have just entered a shul - please turn off your phone!\",  \"alert\":\"beep|vibrate|led\",  \"buttons\":[  {  \"text\":\"Turn Off Sound\", \"action\":\"custom_sound_off\"  }  ],  \"dismiss\":\"900\"  },  \"beacons\":[ { \"minor\": \"[0-]\"  }  ]  } ] } ";
			}

	     	// if we have beacons, parse them
	    	try {
					JSONObject ret = new JSONObject(beaconList);
					// Lists with a VERSION above 1 are rejected: the task returns false and adds
					// no groups or regions.
					beaconVersion = ret.getInt("VERSION");
					if (beaconVersion>1)
						return false;
					JSONArray json = ret.getJSONArray("beacon_groups");
					for (int i=0;i<json.length();i++) {
						JSONObject groupJSON = json.getJSONObject(i);
						// The group object is parsed first and then used as the defaults for each
						// entry in its "beacons" array, so an entry only needs the fields that
						// differ from its group.
						BeaconGroup tmpBeaconGroup = parseBeaconGroup(groupJSON, null);
						JSONArray beaconsJSON = groupJSON.getJSONArray("beacons");
						for (int j=0;j<beaconsJSON.length();j++) {
							BeaconGroup beaconGroup = parseBeaconGroup(beaconsJSON.getJSONObject(j), tmpBeaconGroup);
							// only include if active
		     				if ((beaconGroup.startDate<System.currentTimeMillis() && beaconGroup.endDate>System.currentTimeMillis())
		     						|| beaconGroup.endDate==0) {
		     					configuredBeacons.add(beaconGroup);
		     					// Regions are keyed by uuid alone (major and minor are null); the
		     					// group key only names the region, and contains keeps duplicates
		     					// out of the list.
		     					Region region = new Region("monitoringRegion:"+beaconGroup.getKey(),
		  								Identifier.parse(beaconGroup.uuid), null, null);
		     					if (!monitoringRegions.contains(region))
		     						monitoringRegions.add(region);
		     				}
		     			}
					}
					// A JSONException part way through leaves the groups added before it in place
					// and the result false.
					loaded = true;
			} catch (JSONException ex) {
				// do nothing
			}
	    	return loaded;
      }
	   
	   @Override
	   protected void onPostExecute(Boolean result) {
	   	super.onPostExecute(result);
	   	try {
	   		monitoringRegions.size();
		   	for (Region region : monitoringRegions)
	         beaconManager.startMonitoringBeaconsInRegion(region);
	   	} catch (RemoteException ex) {
            Logger.error("Beacon AdClient", ex.getMessage());
	   	}
	   }

	   /**
	    * Each field falls back to the matching field of defaultValues when its key is missing, and
	    * to null or 0 when there are no defaults.
	    */
	   private BeaconGroup parseBeaconGroup(JSONObject groupJSON, BeaconGroup defaultValues) {

			int i=0;
			String uuid = groupJSON.optString("uuid",
					defaultValues==null ? null : defaultValues.uuid);
			String major = groupJSON.optString("major",
					defaultValues==null ? null : defaultValues.major.toString());
			String minor = groupJSON.optString("minor",
					defaultValues==null ? null : defaultValues.minor.toString());
			JSONArray categoryList = groupJSON.optJSONArray("categories");
			ArrayList<String> categories = new ArrayList<String>();
			if (categoryList==null)
				categories = defaultValues==null ? null : defaultValues.categories;
			else
				for (i=0;i<categoryList.length();i++)
					categories.add(categoryList.optString(i));
			// Dates in the JSON are in seconds and are stored in milliseconds. A default is
			// divided by 1000 before the shared multiply, so 1700000000 s becomes 1700000000000 ms
			// either way.
			long startDate = groupJSON.optLong("start_date",
					defaultValues==null ? 0 : (defaultValues.startDate/1000))*1000;
			long endDate = groupJSON.optLong("end_date",
					defaultValues==null ? 0 : (defaultValues.endDate/1000))*1000;
			JSONArray tmpActions = groupJSON.optJSONArray("actions");
			ArrayList<BeaconAction> actions = new ArrayList<BeaconAction>();
			if (tmpActions==null)
				actions = defaultValues==null ? null : defaultValues.actions;
			else
				for (i=0;i<tmpActions.length();i++) {
					JSONObject tmpObject = tmpActions.optJSONObject(i);
					String actionType = tmpObject.optString("type");
					if (actionType!=null) {
						JSONArray proximitiesJSON = tmpObject.optJSONArray("proximity");
						ArrayList<Integer> proximities = new ArrayList<Integer>();
						if (proximitiesJSON!=null)
							for (int j=0;j<proximitiesJSON.length();j++)
								proximities.add(proximitiesJSON.optInt(j));
						// The frequency in seconds becomes milliseconds. A missing frequency gives
						// 300 s for notify_server (300000 ms) and 864000 s for any other type.
						actions.add( owner.new BeaconAction(actionType,
								tmpObject.optInt("frequency",
										actionType.equals("notify_server")?300:864000)*1000, proximities) );
					}
				}
			
			BeaconRecord record = null;
			JSONObject recordJSON = groupJSON.optJSONObject("message");
			if (recordJSON==null)
				record = defaultValues==null ? null : defaultValues.record;
			else {
				String title = null;
				String summary = null;
				String body = null;
				String alert = null;
				long dismissInterval = 0;
				ArrayList<KeyValueParcel> actionList = null;
				// Without a default record the fields come straight from the JSON. Otherwise
				// missing ones are taken from the default record's identifier, namespace,
				// instance, label and timestamp.
				if (defaultValues==null || defaultValues.record==null) {
					title = recordJSON.optString("title");
					summary = recordJSON.optString("summary");
					body = recordJSON.optString("body");
					alert = recordJSON.optString("alert");
					JSONArray actionListJSON = recordJSON.optJSONArray("buttons");
					actionList = new ArrayList<KeyValueParcel>();
					dismissInterval = recordJSON.optLong("dismiss");
				} else {
					title = recordJSON.optString("title", defaultValues.record.identifier);
					summary = recordJSON.optString("summary", defaultValues.record.namespace);
					body = recordJSON.optString("body", defaultValues.record.instance);
					alert = recordJSON.optString("alert", defaultValues.record.label);
					dismissInterval = recordJSON.optLong("dismiss", defaultValues.record.timestamp);
				}
				JSONArray actionListJSON = recordJSON.optJSONArray("buttons");
				actionList = new ArrayList<KeyValueParcel>();
				// Buttons become text/action pairs. A missing "buttons" array inherits the default
				// record's actions or stays null.
				if (actionListJSON == null) {
					if (defaultValues != null && defaultValues.record != null)
						actionList = defaultValues.record.actions;
					else
						actionList = null;
				} else
					for (i = 0; i < actionListJSON.length(); i++) {
						JSONObject tmpObject = actionListJSON.optJSONObject(i);
						String text = tmpObject.optString("text");
						String action = tmpObject.optString("action");
						actionList.add(new KeyValueParcel(text, action));
					}
				record = new BeaconRecord(title, summary, body, alert, actionList, dismissInterval);
			}

			return owner.new BeaconGroup(uuid, major, minor, categories, startDate, endDate, actions, record);
      }
   }

   /**
    * Posts device, app and OS details along with client version 1.2, and returns the response
    * body. The caller treats null or empty as a failed fetch.
    */
   static String fetchBeaconInfo() {
      AdClientSettings settings = AdClientSettings.getInstance();
      ContentValues params = new ContentValues(11);
      params.put("deviceUuid", settings.getDeviceUuid());
      params.put("advertiserId", settings.advertiserId);
      params.put("appName", settings.appName);
      params.put("appVersion", settings.appVersion);
      params.put("os", settings.isBlackBerry ? "android-bb" : (settings.isKindle ? "android-kindle" : "android"));
      params.put("osVersion", Integer.toString(android.os.Build.VERSION.SDK_INT));
      String method = settings.isBlackBerry ? "android-bb" : (settings.isKindle ? "android-kindle" : "android");
      params.put("method", method+"-device");
      params.put("beaconClientVersion", 1);
      params.put("beaconClientVersionMinor", 2);
      params.put("nothing", "0");
      String url = AdClientSettings.buildUrl("adclient", "/beacons/info.json");
      return HttpUtil.postForBody(url, params, null);
   }

   /**
    * Sends the beacon's identifiers, estimated distance and RSSI. It returns true only on HTTP
    * 200, and any exception counts as a failure.
    */
   static boolean sendBeaconNotification(Beacon beacon) {
      AdClientSettings settings = AdClientSettings.getInstance();
      try {
         ContentValues params = new ContentValues(14);
         params.put("deviceUuid", settings.getDeviceUuid());
         params.put("advertiserId", settings.advertiserId);
         params.put("appName", settings.appName);
         params.put("appVersion", settings.appVersion);
         params.put("os", settings.isBlackBerry ? "android-bb" : (settings.isKindle ? "android-kindle" : "android"));
         params.put("osVersion", Integer.toString(android.os.Build.VERSION.SDK_INT));
         String method = settings.isBlackBerry ? "android-bb" : (settings.isKindle ? "android-kindle" : "android");
         params.put("method", method+"-device");
         params.put("beaconClientVersion", 1);
         params.put("beaconClientVersionMinor", 2);
         params.put("beaconAccuracy", beacon.getDistance());
         params.put("beaconMajor", beacon.getId2().toString());
         params.put("beaconMinor", beacon.getId3().toString());
         params.put("beaconRSSI", beacon.getRssi());
         params.put("beaconUUID", beacon.getId1().toString());
         params.put("nothing", "0");
         String url = AdClientSettings.buildUrl("adclient", "/beacons/notify");
         return (HttpUtil.postForCode(url, params, 10)==HttpsURLConnection.HTTP_OK);
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Rebuilds recentBeacons from the preference slots written by the range listener and
    * LoadBeaconsTask. It reads slots 0 to 4 and stops at the first missing "BEACON_i".
    */
   private void loadSavedBeacons() {
      SharedPreferences settings = getSharedPreferences("savedBeaconList", 0);
      lastUpdated = settings.getLong("lastUpdatedBeaconJSON", 0);
      for (int i=0;i<5;i++) {
         String groupKey = settings.getString("BEACON_"+i, null);
         if (groupKey==null)
            break;
         String[] groupKeyParts = groupKey.split(":");
         ArrayList<BeaconAction> beaconActions = new ArrayList<BeaconAction>();
         // Preference values that are not longs, such as the BEACON_ strings, throw
         // ClassCastException and are skipped. For i = 3, "ACTION_3_message" gives substring(9) =
         // "message".
         for (Map.Entry<String,?> actionEntry : settings.getAll().entrySet()) {
            try {
               String key = actionEntry.getKey();
               long value = (long)actionEntry.getValue();
               if (key.startsWith("ACTION_" +i))
                  beaconActions.add(new BeaconAction(key.substring(8+String.valueOf(i).length()), 0, null, value));
            } catch (ClassCastException ex) {
               // do nothing
            }
         }
         try {
            // Restored actions carry only their type and lastTriggered; frequency is 0 and
            // proximities null. They are used only through mergeActionTimes. A slot whose key
            // cannot be rebuilt is skipped.
            recentBeacons.add(i, new BeaconGroup(groupKeyParts[0], groupKeyParts[1], groupKeyParts[2], beaconActions));
         } catch (Exception ex) {
            ex.getMessage();
         }
      }
   }


}
