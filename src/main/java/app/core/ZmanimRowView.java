/*
 * Builds one card per kind of time in the panel: a title, an icon, a menu button and a growing
 * list of check-box lines, each pairing an opinion's label with a formatted clock time. create
 * picks the subclass by the item's name, and each subclass's populate calls addZman once per
 * opinion. addZman decides from the item's saved flags, the line's default, select mode and the
 * panel's expanded state whether that line appears. refresh hides every line and reruns populate,
 * so lines are handed out again from index 0 in call order, and the card's own visibility follows
 * populate's result. Select mode, entered from the popup menu, reveals every line, draws the check
 * boxes and keeps a change listener registered with the panel until it is left.
 */
package app.core;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class represents each entry in a ZmanimPanel, and is responsible
 * for displaying each row.
 */
abstract class ZmanimRowView extends LinearLayout implements View.OnClickListener
{
    /**
     * After a first entry, lists the sixteen item names that create matches, in the same order as
     * its branches.
     */
    static final String[] typeNames =
    {
        "02", "SHABBOS", "TAANIS", "SPECIAL_ONE", "SPECIAL_TWO", "DAWN", "TALIS", "SUNRISE",
        "SHMA","TEFILAH","CHATZOS","MINCHAH_GEDOLAH","MINCHA_KETANAH","PLAG","SUNSET",
        "DUSK","SHAH_ZMANIT"
    };

	/**
	 * Calendar data for the day shown. The Shabbos, fast and special rows read its event flags in
	 * populate, so it must be set before refresh runs for them.
	 */
	HebrewDateInfo calendarInfo;

    /**
     * The platform's check-mark drawable, taken from the first check box acquireRow inflates;
     * select mode gives each box its own new instance built from it.
     */
    Drawable checkDrawable;
    /**
     * A color of 0 is fully transparent, so outside select mode the boxes show only their label
     * text.
     */
    ColorDrawable uncheckedDrawable;

    /**
     * Its Hebrew absolute day anchors calendar events in onClick, and its Hebrew month index picks
     * titles in ShabbosRow.
     */
    DualCalendarDate dayClock;

    /**
     * While true, addZman shows every line whatever the saved flags, and the check boxes are drawn
     * and clickable.
     */
    boolean selectMode = false;
    /**
     * False for a row the user hid. Such a row is drawn only while the panel is expanded, and it
     * gets the hidden-row background.
     */
    boolean shown = true;

    /**
     * Non-null only during select mode: it is registered with the panel on entry and removed on
     * exit.
     */
    ZmanimChangeListener changeListener = null;

    ZmanimPanel panel;
    String typeName;

	/**
	 * use24Hour and roundToMinute are read from preferences once, in the constructor, so a row
	 * keeps the time format it was built with. clickEnabled decides whether new time views take
	 * clicks.
	 */
	private boolean use24Hour, roundToMinute, clickEnabled;

    /**
     * Its flags field holds one bit per opinion line, or Integer.MIN_VALUE when nothing has been
     * saved and each line's default applies.
     */
    ZmanimFragment.ZmanimItem item;

    /**
     * These three lists run in parallel: index i of each refers to the same inflated line, and the
     * index acquireRow returns addresses all three.
     */
    ArrayList<ViewGroup> rows;
    ArrayList<TextView> timeViews;
    ArrayList<CheckBox> checkBoxes;

    ImageView iconView;
    TextView titleView;
    ImageButton menuButton;

    /**
     * Acts only on a real change, so a repeated call neither redraws nor registers a second change
     * listener.
     */
    static void setSelectMode(ZmanimRowView row, boolean enabled)
    {
        if (enabled != row.selectMode)
        {
            row.selectMode = enabled;
            // Runs before the check-box loop because in select mode populate reveals every line,
            // possibly inflating new ones, and the loop must reach those too.
            row.refresh();

            for (CheckBox checkBox : row.checkBoxes)
            {
                // Each box gets a fresh drawable from the shared constant state, so boxes do not
                // share one drawable's checked state. Leaving select mode puts the shared
                // transparent drawable back.
                checkBox.setButtonDrawable(enabled
                    ? row.checkDrawable.getConstantState().newDrawable()
                    : row.uncheckedDrawable);
                checkBox.setFocusable(enabled);
                checkBox.setClickable(enabled);
            }
            // While selecting, the menu button gives way to the confirm and discard buttons.
            row.findViewById(R.id.menuButton).setVisibility(enabled ? View.GONE : View.VISIBLE);

            ImageButton btnConfirm = (ImageButton)row.findViewById(R.id.confirmSettings);
            ImageButton btnDiscard = (ImageButton)row.findViewById(R.id.discardSettings);
            btnConfirm.setVisibility(enabled ? View.VISIBLE : View.GONE);
            btnDiscard.setVisibility(enabled ? View.VISIBLE : View.GONE);

            if (enabled)
            {
                // Discard leaves select mode through HideMenuListener, and confirm is handled by
                // ConfirmListener.
                btnDiscard.setOnClickListener(new HideMenuListener(row));
                btnConfirm.setOnClickListener(new ConfirmListener(row));

                row.changeListener = new ZmanimChangeListener(row);
                row.panel.addChangeListener(row.changeListener);
                // Returning here skips the cleanup below, which applies only when leaving select
                // mode.
                return;
            }

            btnConfirm.setOnClickListener(null);
            btnDiscard.setOnClickListener(null);

            // Null-checked so leaving select mode does nothing harmful when no listener was
            // registered.
            if (row.changeListener != null)
            {
                row.panel.removeChangeListener(row.changeListener);
                row.changeListener = null;
            }
        }
    }

    /**
     * Chooses the subclass by exact, case-sensitive name. A name matching none of the sixteen
     * branches leaves row null, and null is returned.
     */
    public static ZmanimRowView create(ZmanimPanel panel, ZmanimFragment.ZmanimItem item)
    {
        ZmanimRowView row = null;
        if (item.name.equals("SHABBOS"))
        {
            row = new ShabbosRow(panel, item);
        }
        else if (item.name.equals("TAANIS"))
        {
            row = new TaanisRow(panel, item);
        }
        else if (item.name.equals("SPECIAL_ONE"))
        {
            row = new SpecialOneRow(panel, item);
        }
        else if (item.name.equals("SPECIAL_TWO"))
        {
            row = new SpecialTwoRow(panel, item);
        }
        else if (item.name.equals("DAWN"))
        {
            row = new DawnRow(panel, item);
        }
        else if (item.name.equals("TALIS"))
        {
            row = new TalisRow(panel, item);
        }
        else if (item.name.equals("SUNRISE"))
        {
            row = new SunriseRow(panel, item);
        }
        else if (item.name.equals("SHMA"))
        {
            row = new ShmaRow(panel, item);
        }
        else if (item.name.equals("TEFILAH"))
        {
            row = new TefilahRow(panel, item);
        }
        else if (item.name.equals("CHATZOS"))
        {
            row = new ChatzosRow(panel, item);
        }
        else if (item.name.equals("MINCHAH_GEDOLAH"))
        {
            row = new MinchahGedolahRow(panel, item);
        }
        else if (item.name.equals("MINCHA_KETANAH"))
        {
            row = new MinchaKetanahRow(panel, item);
        }
        else if (item.name.equals("PLAG"))
        {
            row = new PlagRow(panel, item);
        }
        else if (item.name.equals("SUNSET"))
        {
            row = new SunsetRow(panel, item);
        }
        else if (item.name.equals("DUSK"))
        {
            row = new DuskRow(panel, item);
        }
        else if (item.name.equals("SHAH_ZMANIT"))
        {
            row = new ShahZmanitRow(panel, item);
        }
        return row;
    }

    /**
     * icon and text are the drawable and string resources for the default title. clickEnabled is
     * kept for acquireRow, which applies it to each new time view.
     */
    public ZmanimRowView(ZmanimPanel parent, ZmanimFragment.ZmanimItem item, String typeName, int icon, int text, boolean clickEnabled)
    {
    	super(parent.getContext());
        this.panel = parent;
        this.typeName = typeName;
        this.use24Hour = Prefs.isTwentyFourHourZmanim();
        this.roundToMinute = !Prefs.isShowSeconds();

        this.clickEnabled = clickEnabled;
        this.item = item;

        // Starts gone; refresh later decides whether the card appears.
        this.setVisibility(View.GONE);
        Context context = parent.getContext();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            //Custom layouts must be forced to left to right
            this.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        // Inflates the card layout with this view as its parent, so the findViewById calls below
        // reach the title, icon and buttons.
        this.inflate(context, R.layout.zmanim_grid, this);
        LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // 4 dp, converted to pixels for the screen density, is used on every side.
        int margin = CalendarUtils.dpToPx(4.0f);
        params.setMargins(margin, margin, margin, margin);
        this.setLayoutParams(params);

        rows = new ArrayList<>();
        timeViews = new ArrayList<>();
        checkBoxes = new ArrayList<>();

        iconView = (ImageView)findViewById(R.id.mainImage);
        titleView = (TextView)findViewById(R.id.mainTitle);

        iconView.setImageResource(icon);
        String title = getResources().getString(text);
        titleView.setText(title);

        menuButton = (ImageButton)findViewById(R.id.menuButton);
        // Each row gets its own listener bound to it, so menu actions apply to this row only.
        menuButton.setOnClickListener(new MenuButtonListener(this));

        // INVISIBLE keeps the button's space when the panel is collapsed.
        this.findViewById(R.id.menuButton).setVisibility(panel.expanded ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Records the user's show or hide choice. A hidden row gets the hidden-row color as its
     * background, and a shown row gets none.
     */
    public void setVisible(boolean visible)
    {
        this.shown = visible;
        ViewCompat.setBackground(this, visible ? null :
        	ContextCompat.getDrawable(this.getContext(), R.color.zmanim_hidden_row));

        // A hidden row still appears while the panel is expanded, so for example shown false with
        // expanded true still calls refresh.
        boolean showPopulatedRows = this.shown || panel.expanded;
        if (!showPopulatedRows)
        {
            this.setVisibility(View.GONE);
        }
        else
        {
            this.refresh();
        }
    }

    final void refresh()
    {
        // All lines are hidden first so populate can claim them again from index 0. For most
        // subclasses populate returns this same shown-or-expanded test, but the Shabbos, fast and
        // special rows return false on days they do not apply, which keeps the card gone.
        boolean showPopulatedRows = shown || panel.expanded;
        if (showPopulatedRows)
        {
            this.hideRows();
            boolean isVisible = this.populate();

            this.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
        else
        {
            this.setVisibility(View.GONE);
        }
    }

    final int acquireRow()
    {
        int i;

        //Find any row that is available and return it
        //Either it has not yet been used, or it was hidden
        for (i = 0; i < rows.size(); i++)
        {
            if (rows.get(i).getVisibility() == View.GONE)
            {
                rows.get(i).setVisibility(View.VISIBLE);
                return i;
            }
        }

        //If there are no rows available, then acquire a new row
        LinearLayout layout = (LinearLayout)findViewById(R.id.checkLayout);
        // Inflated without a parent, and attached to the layout only after it has been added to
        // the three lists.
        ViewGroup checkLayout = (ViewGroup)inflate(getContext(), R.layout.zmanim_check, null);
        
        CheckBox checkBox = (CheckBox)checkLayout.findViewById(R.id.check);

        // The first check box's own drawable is kept as the select-mode template before the line
        // below replaces it.
        if (checkDrawable == null)
        {
            checkDrawable = CompoundButtonCompat.getButtonDrawable(checkBox);
        }
        if (uncheckedDrawable == null)
        {
        	uncheckedDrawable = new ColorDrawable(0);
        }

        checkBox.setButtonDrawable(uncheckedDrawable);

        TextView timeView = (TextView)checkLayout.findViewById(R.id.checkTime);
        // Clickable time views report to this row's onClick, which turns the tagged time into a
        // calendar event.
        if (clickEnabled)
        {
            timeView.setClickable(true);
            timeView.setOnClickListener(this);
        }
        else
        { timeView.setClickable(false); }

        rows.add(checkLayout);
        timeViews.add(timeView);
        checkBoxes.add(checkBox);

        // i equals the list size from before the additions, which is the new line's index.
        layout.addView(checkLayout);
        return i;
    }

    private void hideRows()
    {
        // Marking every line gone lets acquireRow treat all of them as free again.
        for (ViewGroup row : rows)
        {
            row.setVisibility(View.GONE);
        }
    }

    /**
     * defName is the line's label string, time the code passed to the calculator, flag the line's
     * bit in item.flags, and defaultState whether the line is on when nothing is saved. Returns
     * the line's index, or -1 when the line is not shown.
     */
    final int addZman(int defName, int time, int flag, boolean defaultState)
    {
        int index = -1;
        boolean isChecked = false;
        // Integer.MIN_VALUE has only the sign bit set, so every flag used here, at most 512, tests
        // as 0 against it and defaultState alone decides.
        boolean useItemFlag = (item.flags != Integer.MIN_VALUE);
        
        // A line appears if its bit is set, if nothing is saved and it defaults on, or always in
        // select mode or an expanded panel. Example: with flags 5, flag 2 and defaultState true,
        // the bit is clear and flags are saved, so the line stays hidden unless selecting or
        // expanded.
        if (((item.flags & flag) != 0 || (!useItemFlag && defaultState)) || selectMode || panel.expanded)
        {
            index = this.acquireRow();

            String localName = getResources().getString(defName);

            //The calculator is created lazily, once a location is known
            DayTimes calculator;
            // Without a location no times can be computed. Once built, the calculator lives on the
            // panel and is shared by every row.
            if (panel.location == null)
            {
                calculator = null;
            }
            else
            {
                if (panel.calculator == null)
                {
                    panel.getContext();
                    panel.calculator = new DayTimes(panel.date, panel.location);
                }
                calculator = panel.calculator;
            }

            if (calculator == null)
            {
                // The line still shows its label and check state, but with an empty time and no
                // time tag, so onClick ignores taps on it.
                timeViews.get(index).setTag(R.id.TAG_DAY_TIME, null);
                timeViews.get(index).setText("");
                CheckBox box = checkBoxes.get(index);
                box.setText(localName);
                box.setTag(R.id.TAG_VALUE, flag);
                box.setChecked((item.flags & flag) != 0 || (useItemFlag == false && defaultState));
                return index;
            }

        	// getTime's result is treated as hours and scaled to seconds, truncated toward zero by
        	// the cast; dayTime is the same offset in milliseconds from the start of the day.
        	int seconds = (int)(calculator.getTime(time) * 3600.0F);
        	long dayTime = (long)seconds * 1000L;

            TextView timeView = timeViews.get(index);
            timeView.setTag(R.id.TAG_DAY_TIME, dayTime);
            // The event title is the row title with the opinion in brackets, or the title alone
            // when the label is empty.
            timeView.setTag(R.id.TAG_DAY_NAME, localName.length() > 0 ? titleView.getText() + " [" + localName + "]" : titleView.getText());

            CheckBox box = checkBoxes.get(index);
            box.setText(localName);
            box.setTag(R.id.TAG_VALUE, flag);

            // This is the visibility rule without the select and expanded cases, so lines revealed
            // only by those modes appear unchecked.
            isChecked = ((item.flags & flag) != 0 ||
                (useItemFlag == false && defaultState));
            box.setChecked(isChecked);

            //Wrap negative and overflowing times into a single day
            int second = (seconds % 86400 + 86400) % 86400;
            if (roundToMinute)
            {
            	// Rounds to the nearest minute with halves going up: 45 s becomes 60, and 29 s
            	// becomes 0.
            	second = (second + 30) / 60 * 60;
            }

            // Example: -120 seconds wraps to 86280, shown as 23:58:00, and 90000 wraps to 3600,
            // shown as 1:00:00.
            int hour = second / 3600;
            int min = (second % 3600) / 60;
            int sec = (second % 3600) % 60;
            String amText = "a";

            // In 12-hour mode hour 0 shows as 12a, hour 12 as 12p and hour 13 as 1p. 24-hour mode
            // drops the suffix.
            if (!use24Hour)
            {
                if (hour == 0)
                {
                    hour = 12;
                }
                else if (hour >= 12)
                {
                    if (hour > 12) //12 PM
                    {
                        hour -= 12;
                    }
                    amText = "p";
                }
            }
            else
            {
                amText = "";
            }

            if (roundToMinute)
            {
            	// Minutes and seconds are printed as two digits from their tens and units, while
            	// the hour is unpadded, for example 5:07p or 17:07:09. Locale.US keeps the digits
            	// ASCII in every locale.
            	timeView.setText(String.format(Locale.US, "%d:%d%d%s", hour, min / 10, min % 10, amText));
            }
            else
            {
            	timeView.setText(String.format(Locale.US, "%d:%d%d:%d%d%s", hour, min / 10, min % 10, sec / 10, sec % 10, amText));
            }
        }
        return index;
    }

    @Override
    public void onClick(View v)
    {
    	// When isLicensed returns true, only a toast is shown and no event is added.
    	if (HebDateApplication.isLicensed())
    	{
    		Toast.makeText(getContext(), R.string.calendar_add_unavailable, Toast.LENGTH_LONG).show();
    		return;
    	}
    	
        Object nameTag = v.getTag(R.id.TAG_DAY_NAME);
        Object timeTag = v.getTag(R.id.TAG_DAY_TIME);

        // Both tags exist only on lines that got a computed time, so taps on lines without a
        // location add nothing.
        if (nameTag != null && timeTag != null)
        {
            CharSequence name = (CharSequence)nameTag;
            Long dayTime = (Long)timeTag;
            // Local midnight of the shown Hebrew day plus the line's offset gives the wall-clock
            // time in milliseconds.
            Long absoluteTime = DualCalendarDate.dayToMillisLocal(dayClock.hebrew.absoluteDay, false) + dayTime;
            
            //Convert the local time of the location to UTC
        	TimeZone zone = TimeZone.getTimeZone(panel.location.timeZone);
        	// Example: 06:00 in a zone at UTC+2 has an offset of 7,200,000 ms, so 04:00 UTC is
        	// passed on. An unknown zone ID makes TimeZone return GMT, whose offset is 0.
        	absoluteTime -= zone.getOffset(absoluteTime);

            CalendarIntentHelper.addEvent(
                getContext(), absoluteTime, panel.location.locationName, name);
        }
    }

    /**
     * Fills this row's lines through addZman or acquireRow and returns whether the card should be
     * visible. It is called by refresh right after hideRows.
     */
    abstract boolean populate();

    /**
     * Picks one of three layouts, or none, from calendarInfo. Title and icon are set again in each
     * branch because an earlier populate may have changed them.
     */
    final static class ShabbosRow extends ZmanimRowView
    {
        public ShabbosRow(ZmanimPanel panel, ZmanimFragment.ZmanimItem item)
        {
            super(panel, item, "SHABBOS", R.drawable.zman_icon_candles, R.string.zman_candle_lighting, true);
        }

        @Override
        final boolean populate()
        {
            boolean showPopulatedRows = this.shown || panel.expanded;
            // The low four bits of the event flags, compared against fixed values further down.
            int weekDay = calendarInfo.getEventFlags() & 0xf;
            // Called with a null builder only for its byte result, which selects the layout: 2, 1
            // or anything else.
            byte found = calendarInfo.appendDayLabel((StringBuilder)null);
            if (found == 2)
            {
                String name = getResources().getString(R.string.zman_candle_lighting);
                titleView.setText(name);
                iconView.setImageResource(R.drawable.zman_icon_candles);

                String upTo = getResources().getString(R.string.zman_candles_from_flame);
                // This line is acquired directly, bypassing addZman's flag test, so it shows
                // whenever this branch runs, and it carries text instead of a clock time.
                int index = super.acquireRow();
                checkBoxes.get(index).setText("");
                timeViews.get(index).setText(upTo);
            }
            else if (found == 1)
            {
                // monthIndex 5 picks the Rosh Hashana label, and any other month picks the Shabbos
                // label.
                String eruv = getResources().getString(dayClock.hebrew.monthIndex == 5 ? R.string.zman_erev_rosh_hashana : R.string.zman_erev_shabbos);
                int eruvLength = eruv.length();

                String format = "%s (%s)";
                String eruvDay = String.format(format, eruv, getResources().getString(R.string.zman_candle_lighting));

                SpannableString sub = new SpannableString(eruvDay);
                // The span starts where the first label ends, so the space and the bracketed
                // candle-lighting text are drawn at 80% size.
                sub.setSpan(new RelativeSizeSpan(0.8f), eruvLength,
                    eruvDay.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                titleView.setText(sub);
                iconView.setImageResource(R.drawable.zman_icon_candles);

                this.addZman(R.string.zman_default, 851968, 1, true);
            }
            else if (dayClock.hebrew.monthIndex != 6 && weekDay != 2 && weekDay != 5 && weekDay != 7 && weekDay != 9
                && weekDay != 11 && weekDay != 13
                && (!calendarInfo.inDiaspora || weekDay != 4 && weekDay != 6 && weekDay != 8 && weekDay != 10 && weekDay != 12))
            {
                // Reached when monthIndex is not 6 and the weekday bits are none of 2, 5, 7, 9, 11
                // or 13, nor, when inDiaspora is set, any of 4, 6, 8, 10 or 12; the card then
                // stays hidden.
                showPopulatedRows = false;
            }
            else
            {
                iconView.setImageResource(R.drawable.zman_icon_dusk);

                // monthIndex 6 selects the Yom Tov wording.
                int upcomingShabbos = (dayClock.hebrew.monthIndex == 6) ? R.string.zman_yom_tov_ends : R.string.zman_shabbos_ends;
                this.titleView.setText(getResources().getString(upcomingShabbos));

                // Each bit is this line's own slot in item.flags. Only the zman_deg_6_45 and
                // zman_90_min lines default off.
                this.addZman(R.string.zman_deg_6_45, 327686, 1, false);
                this.addZman(R.string.zman_deg_8_5, 327687, 2, true);
                this.addZman(R.string.zman_72_min, 327682, 4, true);
                this.addZman(R.string.zman_deg_16_1, 327688, 8, true);
                this.addZman(R.string.zman_90_min, 327683, 16, false);
            }
            return showPopulatedRows;
        }
    }

    final static class TaanisRow extends ZmanimRowView
    {
        public TaanisRow(ZmanimPanel panel, ZmanimFragment.ZmanimItem item)
        {
            super(panel, item, "TAANIS", R.drawable.zman_icon_candles, R.string.zman_fast_begins, true);
        }

        @Override
        final boolean populate()
        {
            boolean showPopulatedRows = this.shown || panel.expanded;
            int flags = calendarInfo.getEventFlags();

            // Bits 12 to 15 equal to 9 select the fast-begins layout, which has a single line.
            if ((flags & 0xf000) == 0x9000)
            {
                this.iconView.setImageResource(R.drawable.zman_icon_sunset);
                String name = getResources().getString(R.string.zman_fast_begins);
                titleView.setText(name);
                
                this.addZman(R.string.zman_default, 131072, 1, true);
            }
            else if ((flags & 0xff0) == 256 || (flags & 0xff0) == 272)
            {
                // Reached when bits 4 to 11 of the flags hold exactly 0x100 or 0x110.
                this.iconView.setImageResource(R.drawable.zman_icon_dusk);
                String name = getResources().getString(R.string.zman_fast_ends);
                titleView.setText(name);
                
                // Here the zman_deg_6_45 line defaults on and zman_deg_16_1 off, the reverse of
                // ShabbosRow.
                this.addZman(R.string.zman_deg_6_45, 327686, 1, true);
                this.addZman(R.string.zman_deg_8_5, 327687, 2, true);
                this.addZman(R.string.zman_72_min, 327682, 4, true);
                this.addZman(R.string.zman_deg_16_1, 327688, 8, false);
                this.addZman(R.string.zman_90_min, 327683, 16, false);
            }
            else if ((flags & 0xf00000) != 0)
            {
                // Any set bit among bits 20 to 23 gives the same end-of-fast lines as the branch
                // above.
                this.iconView.setImageResource(R.drawable.zman_icon_dusk);
                String name = getResources().getString(R.string.zman_fast_ends);
                titleView.setText(name);

                this.addZman(R.string.zman_deg_6_45, 327686, 1, true);
                this.addZman(R.string.zman_deg_8_5, 327687, 2, true);
                this.addZman(R.string.zman_72_min, 327682, 4, true);
                this.addZman(R.string.zman_deg_16_1, 327688, 8, false);
                this.addZman(R.string.zman_90_min, 327683, 16, false);
            }
            else
            {
                showPopulatedRows = false;
            }
            return showPopulatedRows;
        }
    }

    final static class DawnRow extends ZmanimRowView
    {
        public DawnRow(ZmanimPanel panel, ZmanimFragment.ZmanimItem item)
        {
            super(panel, item, "DAWN", R.drawable.zman_icon_dawn,
                    R.string.zman_dawn, true);
        }

        @Override
        final boolean populate()
        {
            // Lines appear in call order, while each flag bit names the line's saved slot. Here
            // bit 16 sits third and bit 4 fourth, so bits need not rise with position, and
            // changing a bit would make a line read another slot.
            this.addZman(R.string.zman_deg_19_8, 262154, 1, true);
            this.addZman(R.string.zman_deg_18, 262153, 2, false);
            this.addZman(R.string.zman_deg_16_9, 262160, 16, false);
            this.addZman(R.string.zman_deg_16_1, 262152, 4, true);
            this.addZman(R.string.zman_72_min, 262146, 8, true);
            this.addZman(R.string.zman_tenth_of_day, 262149, 32, false);
            return this.shown || panel.expanded;
        }
    }

    final static class TalisRow extends ZmanimRowView
    {
        public TalisRow(ZmanimPanel panel, ZmanimFragment.ZmanimItem item)
        {
            super(panel, item, "TALIS", R.drawable.zman_icon_talis,
                    R.string.zman_talis, true);
        }

        @Override
        final boolean populate()
        {
            // Every line but the last defaults on.
            this.addZman(R.string.zman_talis_11_5, 393229, 1, true);
            this.addZman(R.string.zman_talis_11, 393228, 2, true);
            this.addZman(R.string.zman_talis_10_2, 393227, 4, true);
            this.addZman(R.string.zman_talis_50_min, 393230, 8, true);
            this.addZman(R.string.zman_talis_7_65, 393231, 16, false);
            return this.shown || panel.expanded;
        }
    }

    final static class SunriseRow extends ZmanimRowView
    {
        public SunriseRow(ZmanimPanel panel, ZmanimFragment.ZmanimItem item)
        {
            super(panel, item, "SUNRISE", R.drawable.zman_icon_sunrise, R.string.zman_sunrise, true);
        }

        @Override
        final boolean populate()
        {
            // The sea-level line stays off unless its bit is saved or the row is selecting or
            // expanded.
            this.addZman(R.string.zman_default, 65536, 1, true);
            this.addZman(R.string.zman_sea_level, 983040, 2, false);
            return this.shown || panel.expanded;
        }
    }

    final static class ShmaRow extends ZmanimRowView
    {
        public ShmaRow(ZmanimPanel panel, ZmanimFragment.ZmanimItem item)
        {
            super(panel, item, "SHMA", R.drawable.zman_icon_shma, R.string.zman_shma, true);
        }

        @Override
        final boolean populate()
        {
            // The first two lines default off, and the zman_opinion_gra line comes last although
            // it holds bit 16.
            this.addZman(R.string.zman_mga_19_8, 458762, 1, false);
            this.addZman(R.string.zman_mga_18, 458761, 2, false);
            this.addZman(R.string.zman_mga_16_1, 458760, 4, true);
            this.addZman(R.string.zman_mga_72, 458754, 8, true);
            this.addZman(R.string.zman_opinion_tanya, 458756, 32, false);
            this.addZman(R.string.zman_opinion_gra, 458753, 16, true);
            return this.shown || panel.expanded;
        }
    }

    final static class TefilahRow extends ZmanimRowView
    {
        public TefilahRow(ZmanimPanel panel, ZmanimFragment.ZmanimItem item)
        {
            super(panel, item, "TEFILAH", R.drawable.zman_icon_tefilah, R.string.zman_tefilah, true);
        }

        @Override
        final boolean populate()
        {
            // Same labels, bits and defaults as ShmaRow, with different time codes.
            this.addZman(R.string.zman_mga_19_8, 524298, 1, false);
            this.addZman(R.string.zman_mga_18, 524297, 2, false);
            this.addZman(R.string.zman_mga_16_1, 524296, 4, true);
            this.addZman(R.string.zman_mga_72, 524290, 8, true);
            this.addZman(R.string.zman_opinion_tanya, 524292, 32, false);
            this.addZman(R.string.zman_opinion_gra, 524289, 16, true);
            return this.shown || panel.expanded;
        }
    }

    final static class ChatzosRow extends ZmanimRowView
    {
        public ChatzosRow(ZmanimPanel panel, ZmanimFragment.ZmanimItem item)
        {
            super(panel, item, "CHATZOS", R.drawable.zman_icon_midday, R.string.zman_midday, true);
        }

        @Override
        final boolean populate()
        {
            // A single line that defaults on.
            this.addZman(R.string.zman_default, 196608, 1, true);
            return this.shown || panel.expanded;
        }
    }

    final static class MinchahGedolahRow extends ZmanimRowView
    {
        public MinchahGedolahRow(ZmanimPanel panel, ZmanimFragment.ZmanimItem item)
        {
            super(panel, item, "MINCHAH_GEDOLAH", R.drawable.zman_icon_mincha_gedola, 
            		R.string.zman_mincha_gedola, true);
        }

        @Override
        final boolean populate()
        {
            // Same label order, bits and defaults as MinchaKetanahRow and PlagRow, with different
            // time codes.
            this.addZman(R.string.zman_opinion_gra, 589825, 1, true);
            this.addZman(R.string.zman_opinion_tanya, 589828, 32, false);
            this.addZman(R.string.zman_mga_72, 589826, 2, true);
            this.addZman(R.string.zman_mga_16_1, 589832, 4, true);
            this.addZman(R.string.zman_mga_18, 589833, 8, false);
            this.addZman(R.string.zman_mga_19_8, 589834, 16, false);
            return this.shown || panel.expanded;
        }

    }

    final static class MinchaKetanahRow extends ZmanimRowView
    {
        public MinchaKetanahRow(ZmanimPanel panel, ZmanimFragment.ZmanimItem item)
        {
            super(panel, item, "MINCHA_KETANAH", R.drawable.zman_icon_mincha_ketana,
                    R.string.zman_mincha_ketana, true);
        }

        @Override
        final boolean populate()
        {
            this.addZman(R.string.zman_opinion_gra, 655361, 1, true);
            this.addZman(R.string.zman_opinion_tanya, 655364, 32, false);
            this.addZman(R.string.zman_mga_72, 655362, 2, true);
            this.addZman(R.string.zman_mga_16_1, 655368, 4, true);
            this.addZman(R.string.zman_mga_18, 655369, 8, false);
            this.addZman(R.string.zman_mga_19_8, 655370, 16, false);
            return this.shown || panel.expanded;
        }
    }

    final static class PlagRow extends ZmanimRowView
    {
        public PlagRow(ZmanimPanel panel, ZmanimFragment.ZmanimItem item)
        {
            super(panel, item, "PLAG", R.drawable.zman_icon_plag, R.string.zman_plag, true);
        }

        @Override
        final boolean populate()
        {
            this.addZman(R.string.zman_opinion_gra, 720897, 1, true);
            this.addZman(R.string.zman_opinion_tanya, 720900, 32, false);
            this.addZman(R.string.zman_mga_72, 720898, 2, true);
            this.addZman(R.string.zman_mga_16_1, 720904, 4, true);
            this.addZman(R.string.zman_mga_18, 720905, 8, false);
            this.addZman(R.string.zman_mga_19_8, 720906, 16, false);
            return this.shown || panel.expanded;
        }
    }

    final static class SunsetRow extends ZmanimRowView
    {
        public SunsetRow(ZmanimPanel panel, ZmanimFragment.ZmanimItem item)
        {
            super(panel, item, "SUNSET", R.drawable.zman_icon_sunset, R.string.zman_sunset, true);
        }

        @Override
        final boolean populate()
        {
            // The default line uses the same time code, 131072, as TaanisRow's fast-begins line.
            this.addZman(R.string.zman_default, 131072, 1, true);
            this.addZman(R.string.zman_sea_level, 1048576, 2, false);
            return this.shown || panel.expanded;
        }
    }

    final static class DuskRow extends ZmanimRowView
    {
        public DuskRow(ZmanimPanel panel, ZmanimFragment.ZmanimItem item)
        {
            super(panel, item, "DUSK", R.drawable.zman_icon_dusk, R.string.zman_nightfall, true);
        }

        @Override
        final boolean populate()
        {
            // Ten lines use bits 1 to 512, each once. The lines holding 256, 128, 512 and 64 sit
            // among lines with lower bits.
            this.addZman(R.string.zman_deg_5_95, 327728, 256, false);
            this.addZman(R.string.zman_deg_6, 327712, 128, false);
            this.addZman(R.string.zman_deg_6_45, 327686, 1, true);
            this.addZman(R.string.zman_deg_8_5, 327687, 2, true);
            this.addZman(R.string.zman_tenth_of_day, 327685, 512, false);
            this.addZman(R.string.zman_72_min, 327682, 4, true);
            this.addZman(R.string.zman_deg_16_1, 327688, 8, true);
            this.addZman(R.string.zman_90_min, 327683, 64, false);
            this.addZman(R.string.zman_deg_18, 327689, 16, false);
            this.addZman(R.string.zman_deg_19_8, 327690, 32, false);
            return this.shown || panel.expanded;
        }
    }

    final static class ShahZmanitRow extends ZmanimRowView
    {
        public ShahZmanitRow(ZmanimPanel panel, ZmanimFragment.ZmanimItem item)
        {
            // With clickEnabled false, this row's time views take no clicks, so its values never
            // become calendar events.
            super(panel, item, "SHAH_ZMANIT", R.drawable.zman_icon_seasonal_hour, R.string.zman_seasonal_hour, false);
        }

        @Override
        final boolean populate()
        {
            // Bits here start at 2, so bit 1 is used by no line of this row.
            this.addZman(R.string.zman_opinion_gra, 786433, 2, true);
            this.addZman(R.string.zman_opinion_tanya, 786436, 64, false);
            this.addZman(R.string.zman_mga_72, 786434, 4, true);
            this.addZman(R.string.zman_mga_16_1, 786440, 8, true);
            this.addZman(R.string.zman_mga_18, 786441, 16, false);
            this.addZman(R.string.zman_mga_19_8, 786442, 32, false);
            return this.shown || panel.expanded;
        }
    }

    final static class SpecialOneRow extends ZmanimRowView
    {
        public SpecialOneRow(ZmanimPanel panel, ZmanimFragment.ZmanimItem item)
        {
            super(panel, item, "SPECIAL_ONE", R.drawable.zman_icon_erev_pesach, R.string.zman_erev_pesach, true);
        }

        @Override
        final boolean populate()
        {
            boolean showPopulatedRows = this.shown || panel.expanded;
            int flags = calendarInfo.getEventFlags();

            // Bits 12 to 15 equal to 6 select this layout; on any other day the card stays hidden.
            if ((flags & 0xf000) == 0x6000)
            {
                String name = getResources().getString(R.string.zman_stop_eating_chametz);
                titleView.setText(name);
                iconView.setImageResource(R.drawable.zman_icon_chametz);
                // The title and icon set at construction are replaced here on every populate.
                this.addZman(R.string.zman_mga_16_1, 524296, 1, true);
                this.addZman(R.string.zman_mga_72, 524290, 2, true);
                this.addZman(R.string.zman_opinion_tanya, 524292, 8, false);
                this.addZman(R.string.zman_opinion_gra, 524289, 4, true);
            }
            else
            {
                showPopulatedRows = false;
            }
            return showPopulatedRows;
        }
    }

    final static class SpecialTwoRow extends ZmanimRowView
    {
        public SpecialTwoRow(ZmanimPanel panel, ZmanimFragment.ZmanimItem item)
        {
            super(panel, item, "SPECIAL_TWO", R.drawable.zman_icon_erev_pesach,
                    R.string.zman_erev_pesach, true);
        }

        @Override
        final boolean populate()
        {
            boolean showPopulatedRows = this.shown || panel.expanded;
            int flags = calendarInfo.getEventFlags();

            // Same day test as SpecialOneRow, so both cards show on the same days, with different
            // titles and time codes.
            if ((flags & 0xf000) == 0x6000)
            {
                String name = getResources().getString(R.string.zman_burn_chametz);
                titleView.setText(name);
                iconView.setImageResource(R.drawable.zman_icon_burn_chametz);
                // Same bits and defaults as SpecialOneRow.
                this.addZman(R.string.zman_mga_16_1, 917512, 1, true);
                this.addZman(R.string.zman_mga_72, 917506, 2, true);
                this.addZman(R.string.zman_opinion_tanya, 917508, 8, false);
                this.addZman(R.string.zman_opinion_gra, 917505, 4, true);
            }
            else
            {
                showPopulatedRows = false;
            }
            return showPopulatedRows;
        }
    }
}
