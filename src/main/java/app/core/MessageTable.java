package app.core;

/**
 * The daily Tanya study line. Its title is kept in both reading orders, like the other study
 * cycles. The first commit holds no Tanya schedule, so getMessage gives an empty text and the
 * callers show no line for it.
 */
public final class MessageTable {

    public static String getMessage(DualCalendarDate date) {
        return "";
    }

    /**
     * The title, stored reversed (visual order) for the flipped case.
     */
    public static String pickWord(boolean flipped) {
        return flipped ? "אינת" : "תניא";
    }
}
