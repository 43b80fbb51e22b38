/*
 * Builds the country list for a list view from a gzipped asset of fixed-width records, one per
 * line after a header. Each record is a 2-character country code followed by six 5-character
 * base-32 numbers (bounding box and centre). Each number is decoded to degrees, and the country's
 * name is shown in the device language. A read error stops parsing silently and keeps the entries
 * added so far.
 */
package app.core;

import android.widget.ArrayAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

public final class CountryAdapter extends ArrayAdapter<CountryAdapter.CountryEntry> {
    public CountryAdapter(PermissionBaseActivity context) {
        super(context, android.R.layout.simple_list_item_1);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(
                    context.getAssets().open("locations/countries.txt.gz.bin"))));
            char[] code = new char[2];
            char[] minLat = new char[5];
            char[] minLon = new char[5];
            char[] maxLat = new char[5];
            char[] maxLon = new char[5];
            char[] centerLat = new char[5];
            char[] centerLon = new char[5];
            Locale locale = Locale.getDefault();
            // The first line is a header and is skipped.
            String line = reader.readLine();
            while (true) {
                reader.read(code);
                reader.read(minLat);
                reader.read(minLon);
                reader.read(maxLat);
                reader.read(maxLon);
                reader.read(centerLat);
                reader.read(centerLon);
                String cc = new String(code);
                // readLine consumes the rest of the current record's line; when it returns null
                // the fields just read are dropped and the loop ends.
                line = reader.readLine();
                if (line == null)
                    break;
                CountryEntry entry = new CountryEntry();
                entry.countryCode = cc;
                // Coordinates are stored base-32 with an offset, in units of 1/10000 degree
                entry.minLatitude = (Integer.parseInt(new String(minLat), 32)
                        - 900000f) / 10000f;
                // Longitudes use an offset of 1800000 (180 degrees) rather than 900000, so a raw
                // value of 1800000 decodes to 0.0 and 0 decodes to -180.0.
                entry.minLongitude = (Integer.parseInt(new String(minLon), 32)
                        - 1800000f) / 10000f;
                entry.maxLatitude = (Integer.parseInt(new String(maxLat), 32)
                        - 900000f) / 10000f;
                entry.maxLongitude = (Integer.parseInt(new String(maxLon), 32)
                        - 1800000f) / 10000f;
                entry.centerLatitude = (Integer.parseInt(new String(centerLat), 32)
                        - 900000f) / 10000f;
                entry.centerLongitude = (Integer.parseInt(new String(centerLon), 32)
                        - 1800000f) / 10000f;
                // A locale with only a country yields the country's name in the current language.
                entry.displayName = new Locale("",
                        cc).getDisplayName(locale);
                add(entry);
            }
        } catch (IOException ignored1) {
        }
        // Closing happens after the catch, so it also runs when parsing stopped on an IOException.
        if (reader != null)
            try {
                reader.close();
            } catch (IOException ignored) {
            }
    }

    public final static class CountryEntry {

        String countryCode;
        float minLatitude;
        float maxLatitude;
        float minLongitude;
        float maxLongitude;
        float centerLatitude;
        float centerLongitude;
        String displayName;

        /**
         * ArrayAdapter uses toString for the row text, so rows show the localised country name.
         */
        @Override
        public final String toString() {
            return displayName;
        }
    }
}
