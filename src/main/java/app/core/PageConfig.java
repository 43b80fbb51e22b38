package app.core;

/**
 * What one plain intro page shows (DayFragment2.newInstance): its type for ImageCallback, its
 * colours, image, title and text, and the permissions that the page asks for.
 */
final class PageConfig {
    int type;
    int primaryColor;
    int secondaryColor;
    int imageRes;
    String title;
    CharSequence text;
    String[] contactPermissions;
    String[] calendarPermissions;
}
