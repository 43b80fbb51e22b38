package app.core;

import android.support.design.widget.BaseTransientBottomBar;
import android.view.View;

public final class SnackbarCallback implements View.OnAttachStateChangeListener {

    BaseTransientBottomBar bar;

    @Override
    public final void onViewAttachedToWindow(View v) {
    }

    @Override
    public final void onViewDetachedFromWindow(View v) {
        BaseTransientBottomBar currentBar = this.bar;
        // Dismisses only a bar that is current or next in the snackbar queue.
        if (currentBar.isShownOrQueued()) {
            currentBar.dismiss();
        }
    }

    SnackbarCallback(BaseTransientBottomBar bar) {
        this.bar = bar;
    }

    public SnackbarCallback() {
    }

    // Builds the part, page and side label for the day's place in a repeating 331-entry cycle.
    public static String dailyPageLabel(DualCalendarDate date) {
        int dayOffset = date.hebrew.absoluteDay - 2092591;
        // Days before the cycle start produce an empty label.
        if (dayOffset < 10363) {
            return "";
        }
        // entry runs from 1 to 331. For example, dayOffset 10363 gives entry = 1, part א, page 1, side א.
        int entry = ((dayOffset - 10363) % 331) + 1;
        int part = (entry / 245) + 1;
        // From 245 on, numbering restarts in part two. For example, entry = 245 becomes 1, and entry = 244
        // stays in part one as page 122, side ב.
        if (entry >= 245) {
            entry = (entry - 245) + 1;
        }
        int nextEntry = entry + 1;
        // An even entry gives side ב. Integer division pairs entry = 1 and 2 onto page 1.
        boolean sideB = nextEntry % 2 == 1;
        int page = (entry + 1) / 2;
        StringBuilder sb = new StringBuilder();
        sb.append("חלק ");
        sb.append(part == 1 ? "א" : "ב");
        sb.append(" דף ");
        StringBuilder sb2 = sb;
        FontUtil.appendHebrew(sb2, page, false, false);
        sb2.append(" עמוד ");
        sb2.append(sideB ? "ב" : "א");
        return sb2.toString();
    }
}
