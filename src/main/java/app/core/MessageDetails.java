package app.core;

/**
 * One pushed message as MessageManager stores it. The field names do not follow the columns they
 * are stored in; MessageManager.saveMessage gives the mapping.
 */
public final class MessageDetails {
    /** The message id. */
    public int type;
    /** The message type, such as "cal". */
    public String messageId;
    /** When it is due (ms). */
    public long startTime;
    /** When it expires (ms). */
    public long receivedTime;
    /** The title. */
    public String description;
    /** The summary. */
    public String title;
    /** The details text. */
    public String colour;
    public boolean isAlert;
    /** Whether to vibrate. */
    public boolean isAllDay;
    /** Event start and end (ms) of a "cal" message. */
    public long startMillis;
    public long endTime;
    /** When it was shown (ms), 0 if not yet. */
    public long expiryTime;
    /** The notification channel. */
    public String organizer;
    /** The image to share. */
    public String category;
    /** The link to share. */
    public String senderName;
    /** The two share lines. */
    public String location;
    public String link;
    /** Whether it was opened. */
    public int priority;
}
