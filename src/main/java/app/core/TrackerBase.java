package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

/** Implements functionality specific to event trackers. */
abstract class TrackerBase {
	/** The number of open objects, for singleton functionality. */
	private int openCount = 0;
	
	/** The database holding impressions. */
	TrackerDbHelper database = null;
	
	/** Holds the event counts. */
	HashMap<String, EventCounts> counters = new HashMap<String, EventCounts>();

	/** A count of the number of events recorded since the last time events were flushed. */
	int pendingCount = 0;

	/** The number of events to wait for before flushing them to the database. */
	private int flushThreshold = 25;
	
	/** Connects to the tracker database. */
	public void open(Context context) {
		// Only the first open creates the helper; later opens share it.
		if (this.openCount == 0) this.database = new TrackerDbHelper(context);
		this.openCount++;
	}
	
	/** Closes the tracker database. */
	public void close() {
		// Pending events are flushed while the database is still open.
		if (this.pendingCount > 0) this.flush();
		this.openCount--;
		if (this.openCount == 0) {
			// Only the close that balances the first open releases the helper.
			this.database.close();
			this.database = null;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Make sure that the database is closed.
		this.close();
		// Finalization counts as one more close on top of any explicit ones.
		super.finalize();
	}
	
	/** Records an event of a particular kind for a particular ad.
	 * @param forAd The relevant ad.
	 * @param kindOfEvent The kind of event to be recorded.
	 */
	public void recordEvent(AdEntry forAd, int kindOfEvent) {
		// Find or create the counts for the ad.
		String adId = Integer.toString(forAd.id);
		// Counts are keyed by the ad id as a string, one entry per ad.
		EventCounts adCounts = this.counters.get(adId);
		if (adCounts == null) {
			adCounts = new EventCounts();
			this.counters.put(adId, adCounts);
		}
		// Count the event.
		if (kindOfEvent == 2) ++adCounts.type2Count;
		else if (kindOfEvent == 1) ++adCounts.type1Count;
		else if (kindOfEvent == 3) ++adCounts.type3Count;
		// Every call is counted toward a flush, including unknown event kinds.
		++this.pendingCount;
		// Flush if required.
		if (this.pendingCount > this.flushThreshold) {
			// The test is strictly greater, so the 26th pending event triggers the flush.
			this.flush();
		}
	}

	/** Flushes the stats for particular ads back to the database. */
	abstract void flush();
	
	/** Uploads tracking records from the specified database table.
	 * @param context Provides SQLite access.
	 * @param tableName The table name to upload.
	 * @param force Whether to upload even if the table is empty.
	 * @return True if the upload completed, false otherwise.
	 */
	static boolean upload(Context context, String tableName, boolean force) {
		// Initialize the result;
		boolean result = false;
		// Open the local database holding the tracking records.
		TrackerDbHelper dbHelper = null;
		SQLiteDatabase database = null;
		try {
			dbHelper = new TrackerDbHelper(context);
			// A writable handle is opened because successful uploads delete the rows.
			database = dbHelper.getWritableDatabase();
			// Only upload if there are entries or this is a force upload.
			if (DatabaseUtils.queryNumEntries(database, tableName) >= 1 || force) {
				// Initialize the XML data.
				String data = "";
				String compression = ""; // Set to gzip-base64 if compressed.
				// Get the XML representing the table.
				XmlDatabaseWriter writer = new XmlDatabaseWriter(database);
				writer.output = writer.new Output();
				XmlDatabaseWriter.Output output = writer.output;
				// With fragment set to true, the database wrapper elements below are never
				// written.
				output.fragment = true;
				output.builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
				if (!output.fragment) output.builder.append("<database name='" + "adclient_tracker.db" + "'>");
				writer.writeTable(tableName);
				// output is read again after writing the table.
				output = writer.output;
				if (!output.fragment) output.builder.append("</database>");
				data = output.builder.toString();
				// Compress the data if possible. Only API level 8 onwards can.
				try {
					// This jumps to the catch below, so compression stays "" and plain XML is
					// sent.
					if (Build.VERSION.SDK_INT < 8) throw new ClassNotFoundException("Not supported");
					// Compress the data.
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length());
					GZIPOutputStream gzipStream;
					gzipStream = new GZIPOutputStream(outputStream);
					// getBytes uses the platform default charset.
					gzipStream.write(data.getBytes());
					// The gzip stream must be closed before toByteArray so its trailer is
					// included.
					gzipStream.close();
					byte[] compressedData = outputStream.toByteArray();
					outputStream.close();
					// NO_WRAP keeps the Base64 text on a single line.
					data = Base64.encodeToString(compressedData, Base64.NO_WRAP);
					compression = "gzip-base64";
				} catch (Exception e) {
					// Cannot compress, upload the uncompressed XML will be done below.
				}
				AdClientSettings settings = AdClientSettings.getInstance();
				// Create the nameValue pairs to be sent.
				ContentValues values = new ContentValues(10);
				values.put("compression", compression);
				values.put("xml", data);
				values.put("deviceUuid", settings.getDeviceUuid());
				values.put("os", "android");
				values.put("osVersion", Integer.toString(Build.VERSION.SDK_INT));
				values.put("appName", settings.appName);
				values.put("appVersion", Integer.toString(settings.appVersion));
				values.put("adclientVersion", Integer.toString(AdClientSettings.getAdClientVersion()));
				values.put("languageCode", Locale.getDefault().getLanguage());
				values.put("bannerVersion", Integer.toString(3000));
				values.put("nothing", "0");
				// POST the data. On error the records stay saved.
				int response = HttpUtil.postForCode(AdClientSettings.buildUrl("api", "/tracker/android"), values, 15);
				Logger.info("AdClient Tracker", "Trying to post, responseCode " + tableName + "=" + response);
				// If it worked, remove the now uploaded data.
				if (response == 200) {
					result = true;
					// Every row in the table is removed, not just the rows that were read.
					database.delete(tableName, null, null);
				}
			}
		}
		catch (Exception e) {
			// The upload failed, so the records stay in SQLite and might get uploaded next time.
			Logger.error("AdClient Tracker", "uploadTracking, error uploading, " + e.getMessage());
		}
		// Both handles are closed on success and on failure alike.
		if (database != null) database.close();
		if (dbHelper != null) dbHelper.close();
		Logger.info("AdClient Tracker", "Finished uploadTracking " + tableName + ", success = " + result);
		return result;
	}

	/* ===== inner classes ===== */
	
	/** Event counts for a single ad. */
	public final static class EventCounts {
		/** The number of times the ad was shown (event kind 1). */
		int type1Count;
		/** The number of events of kind 2. */
		int type2Count;
		/** The number of events of kind 3. */
		int type3Count;
		
		/** Constructor. */
		protected EventCounts(){ this.type1Count = 0; this.type2Count = 0; this.type3Count = 0; }
	}	
}
