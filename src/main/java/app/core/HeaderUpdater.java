/*
 * Rebuilds the activity's header text for the current page type, then asks the activity to rebuild
 * its options menu and clears its refresh-pending flag. For day-style pages (types 1, 2, 6 and 7)
 * it builds a two-line title. The top line uses a relative day word or the weekday, then the
 * Hebrew date. The bottom line uses a relative day word or the weekday name, then a numeric date.
 * Types 3, 4 and 5 are passed to DateHeader's span or plain-text binders, and all other types
 * leave the text unchanged. The menu rebuild and flag clear run even when there is no widget
 * state.
 */
package app.core;

import android.widget.TextView;

import com.nortetec.hebdate.MainActivity;
import com.nortetec.hebdate.R;

// Updates the header to reflect the current view.
public final class HeaderUpdater implements Runnable {

    private MainActivity activity;

    public HeaderUpdater(MainActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        if (MainActivity.getWidgetState(activity) != null) {
            DateHeader header = MainActivity.getWidgetState(activity);
            int pageType = MainActivity.getFragmentType();
            switch (pageType) {
                case 1:
                case 2:
                case 6:
                case 7: {
                    DualCalendarDate day = header.date;
                    int today = header.today;
                    StringBuilder header2;
                    header2 = new StringBuilder(24);
                    boolean isRightToLeft = HebDateApplication.isRightToLeft();
                    int hebrewDay = day.hebrew.absoluteDay;
                    // In right-to-left mode the top line shows today as a fixed literal and every
                    // other day as a weekday, with no yesterday or tomorrow. Outside
                    // right-to-left, with today at 100, day 99 gives the yesterday string, day 101
                    // gives tomorrow, and day 98 gives the weekday name.
                    if (isRightToLeft && hebrewDay == today) {
                        header2.append("היום");
                    } else if (isRightToLeft) {
                        header2.append(DateFormatter.formatWeekday(day, false));
                    } else if (hebrewDay == today) {
                        header2.append(header.context.getString(R.string.header_today));
                    } else if (hebrewDay == today - 1) {
                        header2.append(header.context.getString(R.string.header_yesterday));
                    } else if (hebrewDay == today + 1) {
                        header2.append(header.context.getString(R.string.header_tomorrow));
                    } else {
                        header2.append(DateFormatter.formatWeekdayName(day, true));
                    }
                    header2.append(", ");
                    // Right-to-left uses the formatted date; otherwise it uses the Hebrew date's
                    // own toString.
                    header2.append(isRightToLeft ? DateFormatter.formatDate(day, true) : day.hebrew.toString());
                    String hebrewTitle = header2.toString();
                    // The builder is reused for the bottom line. The top text is already stored in
                    // hebrewTitle.
                    header2.setLength(0);
                    // The bottom line always uses the relative words, whatever the text direction.
                    if (hebrewDay == today) {
                        header2.append(header.context.getString(R.string.header_today));
                    } else if (hebrewDay == today - 1) {
                        header2.append(header.context.getString(R.string.header_yesterday));
                    } else if (hebrewDay == today + 1) {
                        header2.append(header.context.getString(R.string.header_tomorrow));
                    } else {
                        header2.append(DateFormatter.formatWeekdayName(day, true));
                    }
                    header2.append(", ");
                    header2.append(DateFormatter.formatNumericDate(header.context, day, true, true, true, true));
                    // The model and the container views are updated separately, and each only if
                    // it is present.
                    if (header.model != null) {
                        // Set the top and bottom header lines.
                        DateHeader.setTopText(header.model, hebrewTitle, false, true);
                        DateHeader.setBottomText(header.model, header2.toString(), true, true);
                    }
                    if (header.container != null) {
                        TextView line1 = (TextView) header.container.findViewById(R.id.center_line_1);
                        line1.setText(hebrewTitle);
                        TextView line2 = (TextView) header.container.findViewById(R.id.center_line_2);
                        line2.setText(header2.toString());
                    }
                    break;
                }
                case 3: {
                    // flagEnabled chooses span-based binding over plain text. Type 3 never puts
                    // the Hebrew date on top.
                    if (header.flagEnabled) {
                        DualCalendarDate day = header.date;
                        DateHeader.bindDaySpans(header.context, header.model, header.container,
                                day, false, true);
                    } else {
                        DualCalendarDate day = header.date;
                        DateHeader.bindDayText(header.context, header.model, header.container,
                                day, false);
                    }
                    break;
                }
                case 4:
                case 5: {
                    if (header.flagEnabled) {
                        DualCalendarDate day = header.date;
                        // Only type 5 puts the Hebrew date on top; type 4 keeps it below.
                        boolean hebrewOnTop = pageType == 5;
                        DateHeader.bindDaySpans(header.context, header.model, header.container,
                                day, hebrewOnTop, false);
                    } else {
                        DualCalendarDate day = header.date;
                        boolean hebrewOnTop = pageType == 5;
                        DateHeader.bindDayText(header.context, header.model, header.container,
                                day, hebrewOnTop);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        activity.supportInvalidateOptionsMenu();
        // Cleared last, after the header and menu updates have been requested.
        MainActivity.clearRefreshPending(activity);
    }
}
