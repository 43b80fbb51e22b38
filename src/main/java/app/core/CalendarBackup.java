/*
 * Copies the system calendar provider to JSON and back. Export reads calendars, their colors,
 * events, attendees, reminders and extended properties into separate arrays; with the local-only
 * option the calendar ids narrow the event query and the event ids narrow the child queries.
 * Import must run in parent-to-child order: calendars first, recording old-to-new ids in a
 * SparseArray, then events re-pointed at the new calendar ids with their own old-to-new map, and
 * last attendees and reminders through insertChildRows using that event map. Any row whose parent
 * was not mapped is dropped at the next stage.
 */
package app.core;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONObject;

/**
 * Exports calendars, colors, events, attendees, reminders, and extended properties;
 * imports calendars, colors, events, attendees and reminders.
 */
public final class CalendarBackup extends BackupHelper {

	/************************************************************************/
	/********* CALENDAR EVENTS/ATTENDEES/REMINDERS *************************/
	/************************************************************************/
	public static JSONObject exportCalendars(ContextWrapper ctx, boolean exportLocal) {
		Cursor c = null;
		final JSONObject root = new JSONObject();
		try
        {
			final ContentResolver cr = ctx.getContentResolver();

			// The LIKE pattern selects every calendar whose account type begins with LOCAL; when
			// not exporting local calendars the query has no filter and reads all calendars.
			final String where = exportLocal ? "("+ CalendarContract.Calendars.ACCOUNT_TYPE +" LIKE ?)" : null;
			final String[] whereArgs = exportLocal ? new String[]{"LOCAL" + "%"} : null;
            
			c = cr.query(
					CalendarContract.Calendars.CONTENT_URI,
					null, where, whereArgs, null);
			root.put("calendars", cursorToJsonArray(c));

			String cal_ids = null;
			if (exportLocal) {
				// Must run before close; joinIds moves the cursor back to its first row after
				// cursorToJsonArray has read past the end.
				cal_ids = joinIds(c, CalendarContract.Calendars._ID);
			}
			c.getCount();

			c.close();


			// Below API 15 the colors table does not exist.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			{
				final String colorWhere = exportLocal ? "("+ CalendarContract.Colors.ACCOUNT_TYPE +" LIKE ?)" : null;
				final String[] colorWhereArgs = exportLocal ? new String[]{"LOCAL" + "%"} : null;
                
				c = cr.query(
						CalendarContract.Colors.CONTENT_URI,
						null, colorWhere, colorWhereArgs, null);
				root.put("colors", cursorToJsonArray(c));

				c.close();
			}
			

			final String[] where_events_args = cal_ids == null ? null : cal_ids.split(",");
			// One placeholder per id: for cal_ids "3,7" the arguments are "3" and "7" and the
			// clause reads CALENDAR_ID IN (?,?).
			final String where_events = cal_ids == null ? null : "("+ CalendarContract.Events.CALENDAR_ID +" IN ("+ TextUtils.join(",", Collections.nCopies(where_events_args.length, "?")) +"))";

			c = cr.query(
                    CalendarContract.Events.CONTENT_URI,
                    null, where_events, where_events_args, null);
			root.put("events", cursorToJsonArray(c));

			// Event ids are only collected in local mode; otherwise event_ids stays null and the
			// three child queries below run without a filter.
			String event_ids = cal_ids == null ? null : joinIds(c, CalendarContract.Events._ID);
            c.getCount();
			c.close();


			final String[] where_attendees_args = event_ids == null ? null : event_ids.split(",");
			// Same pattern as the event filter, now keyed on the exported event ids.
			final String where_attendees = event_ids == null ? null : "("+ CalendarContract.Attendees.EVENT_ID +" IN ("+ TextUtils.join(",", Collections.nCopies(where_attendees_args.length, "?")) +"))";

			c = cr.query(
                    CalendarContract.Attendees.CONTENT_URI,
                    null, where_attendees, where_attendees_args, null);
			root.put("attendees", cursorToJsonArray(c));

			c.close();

			final String[] where_reminders_args = event_ids == null ? null : event_ids.split(",");
			final String where_reminders = event_ids == null ? null : "("+ CalendarContract.Reminders.EVENT_ID +" IN ("+ TextUtils.join(",", Collections.nCopies(where_reminders_args.length, "?")) +"))";

			c = cr.query(
                    CalendarContract.Reminders.CONTENT_URI,
                    null, where_reminders, where_reminders_args, null);
			root.put("reminders", cursorToJsonArray(c));

			c.close();

			final String[] where_extprop_args = event_ids == null ? null : event_ids.split(",");
			final String where_extprop = event_ids == null ? null : "("+ CalendarContract.ExtendedProperties.EVENT_ID +" IN ("+ TextUtils.join(",", Collections.nCopies(where_extprop_args.length, "?")) +"))";

			c = cr.query(
                    CalendarContract.ExtendedProperties.CONTENT_URI,
                    null, where_extprop, where_extprop_args, null);
			root.put("extendedProperties", cursorToJsonArray(c));

			c.close();
		} catch (final Exception e) {
			if (c != null && !c.isClosed()) {
				c.close();
			}
			return null;
		}

		return root;
	}

	public static  boolean importCalendars(ContextWrapper ctx, JSONObject json, ArrayList stats) {
		// Whitelist of calendar columns read from the backup; entries that are empty strings stand
		// for columns the running platform lacks and are skipped by jsonToContentValues. _ID is
		// included only so the old id can be read and mapped.
		final String[] calendarsCols = new String[]{
				CalendarContract.Calendars._ID,
				CalendarContract.Calendars.ACCOUNT_NAME,
				CalendarContract.Calendars.ACCOUNT_TYPE,
				CalendarContract.Calendars.NAME,
				CalendarContract.Calendars.OWNER_ACCOUNT,
				CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
				CalendarContract.Calendars.CALENDAR_COLOR,
				CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
				CalendarContract.Calendars.VISIBLE,
				CalendarContract.Calendars.OWNER_ACCOUNT,
				CalendarContract.Calendars.SYNC_EVENTS,
				CalendarContract.Calendars.CALENDAR_TIME_ZONE,
				CalendarContract.Calendars.CAN_ORGANIZER_RESPOND,
				CalendarContract.Calendars.MAX_REMINDERS,
				CalendarContract.Calendars.ALLOWED_REMINDERS,
				CalendarContract.Calendars.CALENDAR_COLOR,
				CalendarContract.Calendars.CAN_MODIFY_TIME_ZONE,
				CalendarContract.Calendars.CAN_PARTIALLY_UPDATE,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ? CalendarContract.Calendars.ALLOWED_AVAILABILITY : "",
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ? CalendarContract.Calendars.ALLOWED_ATTENDEE_TYPES : "",
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ? CalendarContract.Calendars.CALENDAR_COLOR_KEY : "",
		};
		// _ID is read for the old-to-new event map, and ORIGINAL_ID links an exception instance to
		// its recurring master event so it can be re-pointed below.
		final String[] eventsCols = new String[]{
				CalendarContract.Events._ID,
				CalendarContract.Events.CALENDAR_ID,
				CalendarContract.Events.ORGANIZER,
				CalendarContract.Events.TITLE,
				CalendarContract.Events.EVENT_LOCATION,
				CalendarContract.Events.DESCRIPTION,
				CalendarContract.Events.EVENT_COLOR,
				CalendarContract.Events.DTSTART,
				CalendarContract.Events.DTEND,
				CalendarContract.Events.EVENT_TIMEZONE,
				CalendarContract.Events.EVENT_END_TIMEZONE,
				CalendarContract.Events.DURATION,
				CalendarContract.Events.ALL_DAY,
				CalendarContract.Events.RRULE,
				CalendarContract.Events.RDATE,
				CalendarContract.Events.EXRULE,
				CalendarContract.Events.EXDATE,
				CalendarContract.Events.ORIGINAL_ID,
				CalendarContract.Events.ORIGINAL_SYNC_ID,
				CalendarContract.Events.ORIGINAL_INSTANCE_TIME,
				CalendarContract.Events.ORIGINAL_ALL_DAY,
				CalendarContract.Events.ACCESS_LEVEL,
				CalendarContract.Events.AVAILABILITY,
				CalendarContract.Events.GUESTS_CAN_MODIFY, 
				CalendarContract.Events.GUESTS_CAN_INVITE_OTHERS,
				CalendarContract.Events.GUESTS_CAN_SEE_GUESTS,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ? CalendarContract.Events.EVENT_COLOR_KEY : "",
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? CalendarContract.Events.CUSTOM_APP_PACKAGE : "",
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? CalendarContract.Events.CUSTOM_APP_URI : "",
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? CalendarContract.Events.IS_ORGANIZER : "",
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? CalendarContract.Events.UID_2445 : ""
		};
		final String[] colorsCols = new String[]{
			CalendarContract.Colors.ACCOUNT_NAME,
			CalendarContract.Colors.ACCOUNT_TYPE,
			CalendarContract.Colors.COLOR,
			CalendarContract.Colors.COLOR_KEY,
			CalendarContract.Colors.COLOR_TYPE
		};
		// No _ID column is listed, so the provider assigns new ids; EVENT_ID is rewritten from the
		// event map.
		final String[] attendeesCols = new String[] {
				CalendarContract.Attendees.ATTENDEE_EMAIL,
				CalendarContract.Attendees.ATTENDEE_NAME,
				CalendarContract.Attendees.ATTENDEE_RELATIONSHIP,
				CalendarContract.Attendees.ATTENDEE_STATUS,
				CalendarContract.Attendees.ATTENDEE_TYPE,
				CalendarContract.Attendees.EVENT_ID,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? CalendarContract.Attendees.ATTENDEE_IDENTITY : "",
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? CalendarContract.Attendees.ATTENDEE_ID_NAMESPACE : ""
		};
		final String[] remindersCols = new String[]{
				CalendarContract.Reminders.EVENT_ID,
				CalendarContract.Reminders.MINUTES,
				CalendarContract.Reminders.METHOD
		};
		
		final ContentResolver cr = ctx.getContentResolver();

		final ImportStats calStat = new ImportStats(ctx.getString(R.string.settings_backup_title_cal));
		final ImportStats eventStat = new ImportStats(ctx.getString(R.string.settings_backup_title_cal_events));

		// Get content values from JSON key as CALENDARS(table)
		final ContentValues[] calValues = jsonToContentValues(json.optJSONArray("calendars"), calendarsCols);
		// Both checks return before anything is written, so a backup without calendars or events
		// leaves the provider untouched.
		if (calValues == null) {
			return false;
		}

		// Get content values from JSON key as EVENTS(table)
		final ContentValues[] eventValues = jsonToContentValues(json.optJSONArray("events"), eventsCols);
		if (eventValues == null) {
			return false;
		}

		// Get content values from JSON key as COLORS(table)
		final ContentValues[] calColors = jsonToContentValues(json.optJSONArray("colors"), colorsCols);


		// Map old ids from the backup to the newly inserted ids
		final SparseArray<Integer> calIds = new SparseArray<Integer>();
		final SparseArray<Integer> eventIds = new SparseArray<Integer>();

		// Id of the row being imported, as stored in the backup
		int idIdx;

		// Should we try to match up local calendar with system accounts?
		Account[] accounts = null;
		// Without this permission accounts stays null, and calendars are matched and inserted
		// under the account type stored in the backup.
		if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
			try {
                final AccountManager am = AccountManager.get(ctx);
                accounts = am.getAccounts();
			} catch (final Exception ignored) {
				// Ignored
			}
		}

		for (final ContentValues cv : calValues) {
			// We need to find out if the calendar already exists
			final String accountName = getStringValue(cv, CalendarContract.Calendars.ACCOUNT_NAME, "");
			String accountType = getStringValue(cv, CalendarContract.Calendars.ACCOUNT_TYPE, "");
			final String backupAccountType = accountType;
			// A calendar without both an account name and type cannot be matched or inserted, so
			// it is counted as failed.
			if (!TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(accountType)) {

				// Remember the Id of the row we're importing 
				idIdx = getIntValue(cv, CalendarContract.Calendars._ID);
				// Removed so the provider assigns a fresh id instead of reusing the backup's.
				cv.remove(CalendarContract.Calendars._ID);


				final int colorKey = getIntValue(cv, CalendarContract.Calendars.CALENDAR_COLOR_KEY);
				// The color key is held back until the colors it refers to have been inserted,
				// then set by the update below; a key that does not parse as an int reads as 0 and
				// is not restored.
				cv.remove(CalendarContract.Calendars.CALENDAR_COLOR_KEY);

				int calId = 0;

				// Examine db to see if the calendar already exists (if so we just skip it)
				for (int i = 0; i < 2; i++) {	// two attempts

					final String[] calCols = new String[]{
							CalendarContract.Calendars._ID,
							CalendarContract.Calendars.ACCOUNT_NAME,
							CalendarContract.Calendars.ACCOUNT_TYPE
					};
                    
					// A calendar counts as the same one when account name, account type and owner
					// account all match.
					final String calWhere = CalendarContract.Calendars.ACCOUNT_NAME + "= ? AND " + CalendarContract.Calendars.ACCOUNT_TYPE + "= ? AND " + CalendarContract.Calendars.OWNER_ACCOUNT + " = ?";
					final String[] calWhereArgs = new String[]{
							accountName, accountType, getStringValue(cv, CalendarContract.Calendars.OWNER_ACCOUNT, "")
					};
                    
					final Cursor c = cr.query(CalendarContract.Calendars.CONTENT_URI, calCols, calWhere, calWhereArgs, null);
                    			
					// An existing calendar is reused: its id goes into the map so this backup's
					// events still land in it, and it is counted as skipped.
					if (c.getCount() > 0) {
						c.moveToFirst();
						calId = c.getInt(0);
						calStat.skippedCount++;
						c.close();
						break;
					} else {
						c.close();
						// No calendar found, try to match up the type with an account
						if (accounts == null || accountType.equals(CalendarContract.ACCOUNT_TYPE_LOCAL)) {
							break;
						}
						// Test to see if there is an account with this name and type
						boolean found = false;
						for (final Account a : accounts) {
							if (accountName.equals(a.name) && accountType.equals(a.type)) {
								found = true;
								break;
							}
						}

						if (!found) {
							accountType = CalendarContract.ACCOUNT_TYPE_LOCAL;
							cv.put(CalendarContract.Calendars.ACCOUNT_TYPE, accountType);
						} else {
							// The account exists on the device, so the calendar is inserted under
							// it unchanged.
							break; // ends that for loop!
						}
					}
				}

				if (calId == 0) {
                    
					// Calendars are inserted as a sync adapter, with the account name and type in
					// the URI as the provider requires for such calls.
					final Uri calUri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
							.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, accountName)
							.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, accountType)
							.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
							.build();

					Uri newCalUri = null;
					try {
						if ((newCalUri = cr.insert(calUri, cv)) == null) {
							calStat.failedCount++;
						} else {
							calStat.insertedCount++;
						}
					} catch (final Exception e) {
						// A failed insert leaves calId at 0, so this calendar maps to 0 and its
						// events are dropped later.
						calStat.failedCount++;
						Crashlytics.logException(e);
					}

					// Parse the new Id
					if (newCalUri != null) {
						// The new row id is the last path segment of the returned URI.
						calId = (int) ContentUris.parseId(newCalUri);
					}

					if (calId != 0 && calColors != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
						

						final ArrayList<ContentValues> calColorsFiltered = new ArrayList<ContentValues>(12);
						for (final ContentValues clr : calColors) {
							// Colors are picked by the backup's original account type, then
							// rewritten to the type actually used, which may have become LOCAL.
							if (clr.getAsString(CalendarContract.Colors.ACCOUNT_NAME).equals(accountName)
									&& clr.getAsString(CalendarContract.Colors.ACCOUNT_TYPE).equals(backupAccountType)) {
								final ContentValues clrCopy = new ContentValues(clr);
								clrCopy.put(CalendarContract.Colors.ACCOUNT_TYPE, accountType);
								calColorsFiltered.add(clrCopy);
							}
						}

						// Insert if we have colors
						if (calColorsFiltered.size() > 0) {


                            final Uri calColorsUri = CalendarContract.Colors.CONTENT_URI.buildUpon()
                                    .appendQueryParameter(CalendarContract.Colors.ACCOUNT_NAME, accountName)
                                    .appendQueryParameter(CalendarContract.Colors.ACCOUNT_TYPE, accountType)
                                    .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                                    .build();

							try
                            {

								cr.bulkInsert(calColorsUri, calColorsFiltered.toArray(new ContentValues[0]));

								// A color key of 0 means none was stored or it did not parse, so
								// the calendar keeps the color it was inserted with.
								if (colorKey > 0) {
									final ContentValues v = new ContentValues();
									v.put(CalendarContract.Calendars.CALENDAR_COLOR_KEY, colorKey);
									cr.update(ContentUris.withAppendedId(calUri, calId), v, null, null);
								}

							} catch (final Exception e) {
								// A color failure is only logged; the calendar stays counted as
								// inserted.
								Crashlytics.logException(e);
							}
						}
					}
				}

				// Map the old calendar id to the new one
				calIds.append(idIdx, calId);
			} else {
				calStat.failedCount++;
			}
		}

		// Default timezone will only be used if a timezone is NOT stored already
		final String defTz = Calendar.getInstance().getTimeZone().getID();

		for (final ContentValues cv : eventValues) {
			// Make sure we have a valid calendar reference for this event
			idIdx = getIntValue(cv, CalendarContract.Events.CALENDAR_ID);
			// Events whose calendar was not imported or matched map to 0 and are skipped without
			// being counted.
			final int calId = calIds.get(idIdx, 0);
			if (calId <= 0) {
				continue;
			}

			final boolean isallday = getIntValue(cv, CalendarContract.Events.ALL_DAY) != 0;

			cv.put(CalendarContract.Events.CALENDAR_ID, calId);

			if (!cv.containsKey(CalendarContract.Events.EVENT_TIMEZONE)) {
				// All-day events get UTC, other events the device zone.
				cv.put(CalendarContract.Events.EVENT_TIMEZONE, isallday ? "UTC" : defTz);
			}


			if (!cv.containsKey(CalendarContract.Events.DTEND) && !cv.containsKey(CalendarContract.Events.DURATION)) {

				// An event with neither end nor duration is given one: a day (P1D) if all-day,
				// otherwise 3600 seconds.
				cv.put(CalendarContract.Events.DURATION, isallday ? "P1D" : "P3600S");
			}
			// Skip the event insert if an identical event already exists
			final String evChecksum = " AND ifnull(" + CalendarContract.Events.TITLE + ",'') = ?"
					+ " AND " + CalendarContract.Events.DTSTART + " = ?"
					+ " AND ifnull(" + CalendarContract.Events.RRULE + ",'') = ?"
					+ " AND ifnull(" + CalendarContract.Events.RDATE + ",'') = ?"
					+ " AND ifnull(" + CalendarContract.Events.EVENT_TIMEZONE + ",?) = ?";

			final String evWhere = CalendarContract.Events.CALENDAR_ID + " = ?" + evChecksum;

			final String[] evWhereArgs = new String[]{
					cv.getAsString(CalendarContract.Events.CALENDAR_ID),
					getStringValue(cv, CalendarContract.Events.TITLE, ""),
					cv.getAsString(CalendarContract.Events.DTSTART),
					getStringValue(cv, CalendarContract.Events.RRULE, ""),
					getStringValue(cv, CalendarContract.Events.RDATE, ""),
					cv.getAsString(CalendarContract.Events.EVENT_TIMEZONE),
					cv.getAsString(CalendarContract.Events.EVENT_TIMEZONE)
			};

			final String[] evCols = new String[]{
					CalendarContract.Events._ID
			};

			Cursor cursor = null;
			try {
				cursor = cr.query(CalendarContract.Events.CONTENT_URI, evCols, evWhere, evWhereArgs, null);
			} catch (final Exception e) {
				Crashlytics.logException(e);
			}

			// A failed duplicate query leaves cursor null and is treated as no duplicate, so the
			// event is inserted.
			if (cursor == null || cursor.getCount() == 0) {
				idIdx = getIntValue(cv, CalendarContract.Events._ID);
				cv.remove(CalendarContract.Events._ID);

				// check the ORIGINAL_ID
				final int originalId = getIntValue(cv, CalendarContract.Events.ORIGINAL_ID);
				// Example: master event 10 from the backup was inserted as 55, so an exception
				// with ORIGINAL_ID 10 gets 55. If the master has not been imported earlier in the
				// array, the link is removed.
				if (originalId > 0) {
					final int id = eventIds.get(originalId, 0);
					if (id > 0) {
						cv.put(CalendarContract.Events.ORIGINAL_ID, id);
					} else {
						cv.remove(CalendarContract.Events.ORIGINAL_ID);
					}
				}

				Uri eventUri = null;
				try {
					if ((eventUri = cr.insert(CalendarContract.Events.CONTENT_URI, cv)) == null) {
						eventStat.failedCount++;
					} else {
						eventStat.insertedCount++;
					}
				} catch (final Exception e) {
					eventStat.failedCount++;
					Crashlytics.logException(e);
				}

				// Parse the new Id
				if (eventUri != null) {
					// Only newly inserted events enter the map, so attendees and reminders of
					// skipped duplicates are not imported.
					eventIds.append(idIdx, (int) ContentUris.parseId(eventUri));
				}
			} else {
				eventStat.skippedCount++;
			}
			if (cursor != null) {
				cursor.close();
			}
		}

		// Attendees and reminders go in last because they need the finished event map.
		ContentValues[] vals = jsonToContentValues(json.optJSONArray("attendees"), attendeesCols);
		insertChildRows(cr, CalendarContract.Attendees.CONTENT_URI, vals, CalendarContract.Attendees._ID, CalendarContract.Attendees.EVENT_ID, eventIds);

		vals = jsonToContentValues(json.optJSONArray("reminders"), remindersCols);
		insertChildRows(cr, CalendarContract.Reminders.CONTENT_URI, vals, CalendarContract.Reminders._ID, CalendarContract.Reminders.EVENT_ID, eventIds);
		
		// Only the calendar and event counts are reported to the caller.
		stats.add(calStat);
		stats.add(eventStat);
        
		// True means the backup had the calendars and events arrays, not that every row was
		// stored.
		return true;
	}

	/**
	 * Removes each row's own id, replaces its parent id using the old-to-new map and inserts it.
	 * Rows whose parent maps to 0 are skipped and are not counted as skipped or failed. An insert
	 * counts as done unless it throws.
	 */
	private static ImportStats insertChildRows(ContentResolver cr, Uri uri, ContentValues[] values, String idKey, String parentKey, SparseArray<Integer> hash) {

		final ImportStats stat = new ImportStats(null);
				
		for (final ContentValues cv : values) {
			// Remove the id parameter
			cv.remove(idKey);

			int id = hash.get(cv.getAsInteger(parentKey), 0);
			if (id > 0) {
				cv.put(parentKey, id);
				try {
					cr.insert(uri, cv);
					stat.insertedCount++;
				} catch (final Exception e) {
					Crashlytics.logException(e);
					stat.failedCount++;
				}
			}
		}

		return stat;
	}

}
