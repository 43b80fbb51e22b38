package app.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

/**
 * The region time zones as a settings list: row 0 holds the zone ids, row 1 the labels
 * "(GMT+02:00) Asia/Jerusalem", ordered by their offset at the given time. The given zone is
 * always listed.
 */
final class TimeZoneList {
    private static CharSequence[][] entries;

    TimeZoneList(Context context, String defaultId, final long millis) {
        List<String> ids = new ArrayList<>();
        for (String id : TimeZone.getAvailableIDs()) {
            if (id.indexOf('/') > 0 && !id.startsWith("Etc/") && !id.startsWith("SystemV/") || id.equals(defaultId)) {
                ids.add(id);
            }
        }
        String[] sorted = ids.toArray(new String[0]);
        Arrays.sort(sorted, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                int diff = Integer.compare(TimeZone.getTimeZone(a).getOffset(millis), TimeZone.getTimeZone(b).getOffset(millis));
                return diff != 0 ? diff : a.compareTo(b);
            }
        });
        CharSequence[] labels = new CharSequence[sorted.length];
        for (int i = 0; i < sorted.length; i++) {
            int minutes = TimeZone.getTimeZone(sorted[i]).getOffset(millis) / 60000;
            labels[i] = String.format("(GMT%c%02d:%02d) %s", minutes < 0 ? '-' : '+',
                    Math.abs(minutes) / 60, Math.abs(minutes) % 60, sorted[i].replace('_', ' '));
        }
        entries = new CharSequence[][]{sorted, labels};
    }

    static CharSequence[][] getAllEntries() {
        return entries;
    }
}
