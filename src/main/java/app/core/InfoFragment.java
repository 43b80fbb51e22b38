/*
 * Provides the info page of the day pager: a fragment that supplies InfoView pages for given days,
 * and the InfoView that lays out a day's texts, molad dates and learning entries. createPage
 * reuses or builds a page and sets its day, and refresh runs or posts an InfoViewUpdater that
 * fills the views and marks the page selected. The view also owns a one-time tooltip: the updater
 * stores its anchor in tooltipAnchor, and onSelectionChanged shows the tooltip on selection and
 * fades it out on deselection. Date rows carry their title and Calendar as tags so that
 * DateClickListener can add them as calendar events.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class InfoFragment extends DayFragment {
    /**
     * Stores the day under "key_current_day", adding it to any arguments bundle already set
     * instead of replacing that bundle.
     */
    public static InfoFragment createForDay(int day) {
        InfoFragment fragment = new InfoFragment();
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putInt("key_current_day", day);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final int getPosition() {
        return 6;
    }

    @Override
    public final String getLabel() {
        return "info";
    }

    @Override
    final String getStorageKey() {
        return "preferences_info_view_font_scale";
    }

    @Override
    public final DayView createPage(int day, boolean reuse, DayPagerAdapter3.DayCell oldPage) {
        // The cast assumes the recycled page is an InfoView; a null page means a new one is built.
        // setDay runs in both cases, so a reused page is rebound to the new day.
        InfoView page = (InfoView) oldPage;
        if (page == null) {
            page = new InfoView(this, reuse);
        }
        page.setDay(day);
        return page;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((HebDateApplication) getActivity().getApplication()).logEvent("SCREEN", "CREATE", "HebDate " + "InfoFragment");
        // The container is looked up in the activity's layout and may be absent; focus is
        // requested only when it exists.
        View infoContainer = getActivity().findViewById(R.id.info_container);
        if (infoContainer != null) {
            infoContainer.requestFocus();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        HebDateApplication app = (HebDateApplication) getActivity().getApplication();
        FragmentActivity activity = getActivity();
        Class cls = getClass();
        // With no analytics instance, no screen name is reported.
        if (app.analytics != null) {
            app.analytics.setCurrentScreen(activity, "HebDate InfoFragment", cls.getSimpleName());
        }
    }

    public static final class InfoView extends DayView {
        /**
         * Set by InfoViewUpdater while the molad tooltip has not yet been shown; read when the
         * page becomes selected.
         */
        View tooltipAnchor = null;
        /**
         * Tooltip currently shown or pending, kept so that deselection can fade it out.
         */
        private Tooltip.TooltipView tooltip = null;
        /**
         * True when the current day has molad data; ToggleClickListener expands the molad rows
         * only while this is set.
         */
        boolean hasMoladData = false;
        /**
         * Flips on each release of key code 18 and decides whether clickable children are
         * focusable.
         */
        private boolean altHeld = false;

        public InfoView(InfoFragment fragment, boolean reuse) {
            super(fragment.getActivity(), fragment, reuse);
        }

        @Override
        final int getLayoutId() {
            return R.layout.info_view_content;
        }

        @Override
        final void bindViews() {
            // Timing entry keyed by this instance's hash code; it holds the start time in
            // milliseconds and is removed once binding ends.
            String flame = "initInfoView:" + hashCode();
            TimingTracer.startTimes.get(flame);
            TimingTracer.startTimes.put(flame, System.nanoTime() / 1000000L);
            super.bindViews();
            // With right-to-left layout and flag bit two both set, the molad label gets a fixed
            // replacement text.
            if (HebDateApplication.isRightToLeft() && HebDateApplication.isFlagBitTwo()) {
                ((TextView) findViewById(R.id.label_moladText)).setText("\u05d3\u05dc\u05d5\u05de");
            }
            scaleText();
            if (TimingTracer.startTimes.get(flame) != null) {
                TimingTracer.startTimes.remove(flame);
            }
        }

        @Override
        final void refresh() {
            super.refresh();
            // Tooltip state from the previous day is dropped before the updater may set a new
            // anchor.
            tooltipAnchor = null;
            tooltip = null;
            InfoViewUpdater updater = new InfoViewUpdater(this, this);
            // A selected page is filled at once; any other page waits 250 ms, and the updater
            // marks the page selected when it finishes.
            if (selected) {
                updater.run();
            } else {
                postDelayed(updater, 250);
            }
        }

        @Override
        public final boolean onKey(View v, int keyCode, KeyEvent event) {
            // Key code 18 is KEYCODE_POUND and action 1 is ACTION_UP, so the toggle happens once
            // per key release and the event is consumed.
            if (keyCode == 18 && event.getAction() == 1) {
                boolean toggled;
                if (this.altHeld) {
                    toggled = false;
                } else {
                    toggled = true;
                }
                this.altHeld = toggled;
                // Walks every descendant of the content group. Focus is cleared first so that a
                // view does not keep focus after it stops being focusable.
                ViewGroup content = (ViewGroup) findViewById(R.id.content);
                boolean focusable = this.altHeld;
                int childCount = content.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = content.getChildAt(i);
                    if (child.isClickable()) {
                        if (!focusable) {
                            child.clearFocus();
                        }
                        child.setFocusable(focusable);
                    }
                    if (child instanceof ViewGroup) {
                        setFocusableRecursive((ViewGroup) child, focusable);
                    }
                }
                return true;
            }
            return super.onKey(v, keyCode, event);
        }

        /**
         * Applies the same rule as onKey, depth-first, to each nested group.
         */
        private void setFocusableRecursive(ViewGroup parent, boolean focusable) {
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (child.isClickable()) {
                    if (!focusable) {
                        child.clearFocus();
                    }
                    child.setFocusable(focusable);
                }
                if (child instanceof ViewGroup) {
                    setFocusableRecursive((ViewGroup) child, focusable);
                }
            }
        }

        @Override
        public final void onSelectionChanged(boolean isSelected) {
            super.onSelectionChanged(isSelected);
            // Deselection fades the tooltip to alpha 0 over its animation's duration, handing the
            // exit listener the tooltip and a TooltipRemoveListener.
            if (!isSelected) {
                if (this.tooltip != null) {
                    Tooltip.TooltipView ulResult = this.tooltip;
                    TooltipRemoveListener removeListener = new TooltipRemoveListener(ulResult);
                    Tooltip.FadeAnimation animation = ulResult.animation;
                    TooltipExitListener exitListener = new TooltipExitListener(ulResult, removeListener);
                    // fade the tooltip out before it is removed
                    ulResult.animate().alpha(0.0f).setDuration(animation.duration)
                            .setListener(exitListener);
                    // With the anchor cleared, a later selection shows no tooltip unless the
                    // updater sets a new anchor.
                    this.tooltip = null;
                    this.tooltipAnchor = null;
                }
            } else if (this.tooltipAnchor != null) {
                View viewTarget = this.tooltipAnchor;
                Tooltip ulBuilder = new Tooltip(new Tooltip.ContextHolder(Tooltip.resolveContext(viewTarget.getContext())), viewTarget);
                ulBuilder.tooltipView.setAutoHide(true);
                ulBuilder.tooltipView.setDuration(9000L);
                ulBuilder.tooltipView.setClickToHide(true);
                int color = ContextCompat.getColor(getContext(), R.color.WHITE);
                ulBuilder.tooltipView.setColor(color);
                int textColor = ContextCompat.getColor(getContext(), R.color.DARKBLUE);
                ulBuilder.tooltipView.setTextColor(textColor);
                Tooltip.Position position = Tooltip.Position.BOTTOM;
                ulBuilder.tooltipView.setPosition(position);
                ulBuilder.tooltipView.setText(R.string.OTHER_TOOLTIP);
                Context context = ulBuilder.tooltipView.getContext();
                // Showing needs the activity's decor view and is posted on the anchor 100 ms
                // later. With a non-Activity context nothing is posted, yet the field below still
                // keeps the tooltip view.
                if (context != null && context instanceof Activity) {
                    ViewGroup decorView = (ViewGroup) ((Activity) context).getWindow().getDecorView();
                    ulBuilder.anchorView.postDelayed(new TooltipShowRunnable(ulBuilder, decorView), 100L);
                }
                this.tooltip = ulBuilder.tooltipView;
            }
        }

        /**
         * Prepares one molad date row: it stores the message and Calendar as tags for
         * DateClickListener, formats the time, and wires the key and click handlers. timeZoneId 2
         * uses Etc/GMT-2 (UTC+2) plus 1361000 ms, 1 uses Asia/Jerusalem, and any other value uses
         * the device default.
         */
        final void bindDateView(View parentView, int viewId, int timeZoneId, Calendar date, String message) {
            TextView dateDetailView = (TextView) parentView.findViewById(viewId);
            dateDetailView.setTypeface(HebDateApplication.getTypeface(0));
            dateDetailView.setTag(R.id.tag_event_title, message);
            dateDetailView.setTag(R.id.tag_event_time, date);
            // Fallback used if the locale's format is not a SimpleDateFormat, where the cast
            // throws, or if building the pattern fails.
            String format = "EEE dd MMM HH:mm:ss z";
            try {
                // the locale's medium date-time pattern without the year
                format = "EEE, " + ((SimpleDateFormat) DateFormat.getDateTimeInstance(2, 2)).toPattern()
                        .replaceAll(",? ?\\W?[Yy]+\\W?", ", ");
            } catch (Exception e) {
                // keep the fallback pattern
            }
            // For example, a medium pattern "MMM d, yyyy h:mm:ss a" has ", yyyy " replaced by ",
            // ", giving "EEE, MMM d, h:mm:ss a" in the default locale.
            DateFormat dateFormat = new SimpleDateFormat(format);
            if (timeZoneId == 2) {
                dateFormat.setTimeZone(TimeZone.getTimeZone("Etc/GMT-2"));
            } else if (timeZoneId == 1) {
                dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Jerusalem"));
            } else {
                dateFormat.setTimeZone(TimeZone.getDefault());
            }
            // Calendar.getTime returns a new Date, so adding the offset does not change the
            // Calendar kept in the view's tag.
            Date d = date.getTime();
            if (timeZoneId == 2) {
                d.setTime(d.getTime() + 1361000L);
            }
            dateDetailView.setText(dateFormat.format(d));
            dateDetailView.setOnKeyListener(this);
            dateDetailView.setOnClickListener(new DateClickListener(this));
        }

        /**
         * Sets typeface 0 and the text, then hides the view (GONE 8) when the text is empty or
         * shows it (VISIBLE 0) otherwise; returns whether any text was set.
         */
        static boolean setTextOrHide(View parentView, int viewId, String text) {
            TextView textView = (TextView) parentView.findViewById(viewId);
            textView.setTypeface(HebDateApplication.getTypeface(0));
            textView.setText(text);
            boolean hasText = textView.getText().length() > 0;
            textView.setVisibility(hasText ? 0 : 8);
            return hasText;
        }

        /**
         * Entries are keyed by their label through the view tag. An empty value hides an existing
         * entry, a first value inflates and appends one, and later calls update that entry in
         * place. Because new entries are appended, their order follows the first time each label
         * is shown.
         */
        void showLearningEntry(LinearLayout learningContainer, String label, String learningValue) {
            View learningEntry = learningContainer.findViewWithTag(label);
            if (TextUtils.isEmpty(learningValue)) {
                if (learningEntry != null) {
                    learningEntry.setVisibility(View.GONE);
                }
                return;
            }
            if (learningEntry == null) {
                // Inflated without a parent and tagged with the label, so findViewWithTag finds it
                // on later calls.
                View newEntry = ((LayoutInflater) getContext().getSystemService("layout_inflater"))
                        .inflate(R.layout.info_view_learning_entry, null);
                newEntry.setTag(label);
                scaleTextSizes((ViewGroup) newEntry);
                TextView titleView = (TextView) newEntry.findViewById(R.id.label_learning_title);
                titleView.setTypeface(HebDateApplication.getTypeface(0));
                titleView.setText(label);
                // The title's colors are read here and applied to the value text before the entry
                // is added.
                ColorStateList titleColor = titleView.getTextColors();
                ((TextView) newEntry.findViewById(R.id.label_learning_value_label)).setTypeface(HebDateApplication.getTypeface(0));
                TextView valueView = (TextView) newEntry.findViewById(R.id.label_learning_value);
                valueView.setTypeface(HebDateApplication.getTypeface(0));
                valueView.setText(learningValue);
                // The value starts unclickable; it gets a key listener only once the started task
                // reports result 3751 to KeyListenerBinder.
                valueView.setClickable(false);
                valueView.setOnClickListener(null);
                // When the page has no fragment or activity, the task is not started, so the value
                // never gets the key listener.
                if (fragment != null && fragment.getActivity() != null) {
                    Application application = fragment.getActivity().getApplication();
                    KeyListenerBinder keyListenerBinder = new KeyListenerBinder(this, valueView);
                    try {
                        Object[] args = new Object[3];
                        args[2] = 3751;
                        args[1] = keyListenerBinder;
                        args[0] = application;
                        // the binder gets the key listener once the result 3751 arrives
                        CalendarTask.class.getMethod("start", Application.class, CalendarUtils.ResultCallback.class, int.class)
                                .invoke(null, args);
                    } catch (Throwable e) {
                        // Reflection wraps an error thrown by start in an
                        // InvocationTargetException; its cause is rethrown unchecked through
                        // rethrow.
                        throw rethrow(e.getCause());
                    }
                }
                valueView.setTextColor(titleColor);
                learningContainer.addView(newEntry);
                newEntry.requestLayout();
                return;
            }
            learningEntry.setVisibility(View.VISIBLE);
            ((TextView) learningEntry.findViewById(R.id.label_learning_title)).setText(label);
            ((TextView) learningEntry.findViewById(R.id.label_learning_value)).setText(learningValue);
        }

        /**
         * The unchecked cast to a type parameter lets a checked Throwable be thrown without a
         * throws clause; the RuntimeException return type only lets callers write throw.
         */
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
