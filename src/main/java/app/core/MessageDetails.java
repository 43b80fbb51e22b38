package app.core;

/**
 * One pushed message as MessageManager stores it; MessageManager.saveMessage gives the column of
 * each field.
 */
public final class MessageDetails {
    public int id;
    /** The message type, such as "cal". */
    public String type;
    /** When it is due (ms). */
    public long time;
    /** When it expires (ms). */
    public long expires;
    public String title;
    public String summary;
    public String details;
    public boolean isAlert;
    public boolean vibrate;
    /** Event start and end (ms) of a "cal" message. */
    public long startMillis;
    public long endTime;
    /** When it was shown (ms), 0 if not yet. */
    public long shownTime;
    /** The notification channel. */
    public String channel;
    /** The image to share. */
    public String shareImageUrl;
    /** The link to share. */
    public String shareLink;
    /** The two share lines. */
    public String shareLine1;
    public String shareLine2;
    /** Whether it was opened. */
    public int opened;
}
