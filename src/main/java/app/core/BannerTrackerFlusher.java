package app.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

/**
 * TrackerScheduler implementation for banner view and click events.
 * Flushes accumulated event counts to the banner_tracker SQLite table.
 * Uses read-then-write pattern with positional ? bind args.
 */
public final class BannerTrackerFlusher extends TrackerBase {

    /**
     * Flushes pending counts to the banner_tracker SQLite table.
     * Reads existing totals, adds pending counts, and upserts back.
     * After all entries are written, resets pendingCount to 0.
     */
    @Override
    final void flush() {
        // The pending count is the only gate. When it is zero or negative, nothing is read or
        // written and the counters stay as they are.
        if (pendingCount <= 0) return;
        try {
            SQLiteDatabase db = database.getWritableDatabase();

            for (Map.Entry<String, EventCounts> entry : counters.entrySet()) {
                String listingCode = entry.getKey();
                EventCounts counts = entry.getValue();

                // Skip if no counts to flush
                if (counts.type1Count == 0 && counts.type2Count == 0) continue;

                // Read existing totals; a failed read counts as a new row
                int existingShown = 0;
                int existingClick = 0;
                boolean rowExists = false;

                try {
                    Cursor cursor = db.query("banner_tracker",
                            new String[]{"count_shown", "count_click"},
                            "listing_code=?", new String[]{listingCode}, null, null, null);
                    // Only the first row is read. The unique index on listing_code allows at most
                    // one row per listing.
                    if (cursor.moveToNext()) {
                        existingShown = cursor.getInt(cursor.getColumnIndex("count_shown"));
                        existingClick = cursor.getInt(cursor.getColumnIndex("count_click"));
                        rowExists = true;
                    }
                    cursor.close();
                } catch (Exception e) {
                    e.getMessage();
                }

                // Example: a stored total of 10 shown plus 3 pending gives 13 written back.
                int newTotalShown = existingShown + counts.type1Count;
                int newTotalClick = existingClick + counts.type2Count;

                try {
                    ContentValues values = new ContentValues();
                    values.put("count_shown", newTotalShown);
                    values.put("count_click", newTotalClick);

                    if (rowExists) {
                        db.update("banner_tracker", values, "listing_code=?", new String[]{listingCode});
                    } else {
                        values.put("listing_code", listingCode);
                        db.insert("banner_tracker", null, values);
                    }

                    // Counts are zeroed only after a successful write, so an entry that failed to
                    // write keeps its counts.
                    counts.type1Count = 0;
                    counts.type2Count = 0;
                } catch (Exception e) {
                    Logger.error("AdClient Tracker", "Error inserting tracking information: " + e.getMessage());
                }
            }
            db.close();
            // This is reset even when some entries failed to write. Those entries keep their
            // counts, but they are flushed again only after the pending count rises above zero.
            pendingCount = 0;
        } catch (Exception e) {
            e.getMessage();
        }
    }
}
