package app.core;

/**
 * The Dirshu study lines: 0 the daily halacha, 1 the daily mussar. Their titles are kept in both
 * reading orders, like the other study cycles. The first commit holds no Dirshu library, so lookup
 * gives an empty entry and the callers hide the row.
 */
public final class StringTable {
    private static final String[] LABELS = {"דרשו הלכה", "דרשו מוסר"};
    private static final String[] LABELS_REVERSED = {"הכלה ושרד", "רסומ ושרד"};

    public static String lookup(DualCalendarDate date, int which) {
        return "";
    }

    public static String pickLabel(int which, boolean flipped) {
        return flipped ? LABELS_REVERSED[which] : LABELS[which];
    }
}
