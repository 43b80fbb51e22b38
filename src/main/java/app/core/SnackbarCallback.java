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
        BaseTransientBottomBar baseTransientBottomBar = this.bar;
        // Dismisses only a bar that is current or next in the snackbar queue.
        if (baseTransientBottomBar.isShownOrQueued()) {
            baseTransientBottomBar.dismiss();
        }
    }

    SnackbarCallback(BaseTransientBottomBar baseTransientBottomBar) {
        this.bar = baseTransientBottomBar;
    }

    public SnackbarCallback() {
    }

    // Builds the part, page and side label for the day's place in a repeating 331-entry cycle.
    public static String dailyPageLabel(DualCalendarDate dualCalendarDate) {
        int dayOffset = dualCalendarDate.hebrew.absoluteDay - 2092591;
        // Days before the cycle start produce an empty label.
        if (dayOffset < 10363) {
            return "";
        }
        // i runs from 1 to 331. For example, dayOffset 10363 gives i = 1, part א, page 1, side א.
        int i = ((dayOffset - 10363) % 331) + 1;
        int i2 = (i / 245) + 1;
        // From 245 on, numbering restarts in part two. For example, i = 245 becomes 1, and i = 244
        // stays in part one as page 122, side ב.
        if (i >= 245) {
            i = (i - 245) + 1;
        }
        int i3 = i + 1;
        // An even i gives side ב. Integer division pairs i = 1 and 2 onto page 1.
        boolean z = i3 % 2 == 1;
        int i4 = (i + 1) / 2;
        StringBuilder sb = new StringBuilder();
        sb.append("חלק ");
        sb.append(i2 == 1 ? "א" : "ב");
        sb.append(" דף ");
        StringBuilder sb2 = sb;
        FontUtil.appendHebrew(sb2, i4, false, false);
        sb2.append(" עמוד ");
        sb2.append(z ? "ב" : "א");
        return sb2.toString();
    }
}
