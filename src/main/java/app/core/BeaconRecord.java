package app.core;

import java.util.ArrayList;

/**
 * The alert of a beacon group: its title, summary, body, alert flags ("beep|vibrate|led"), buttons
 * and the seconds after which the notification is dismissed.
 */
public final class BeaconRecord {
    /** The title. */
    public String identifier;
    /** The summary. */
    public String namespace;
    /** The body. */
    public String instance;
    /** The alert flags. */
    public String label;
    /** The buttons: text and action. */
    public ArrayList<KeyValueParcel> actions;
    /** The dismiss time in seconds. */
    public long timestamp;

    BeaconRecord(String identifier, String namespace, String instance, String label,
            ArrayList<KeyValueParcel> actions, long timestamp) {
        this.identifier = identifier;
        this.namespace = namespace;
        this.instance = instance;
        this.label = label;
        this.actions = actions;
        this.timestamp = timestamp;
    }
}
