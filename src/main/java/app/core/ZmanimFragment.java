/*
 * A DayFragment whose pager pages are ZmanimPanel views showing times for one stored location.
 * onResume opens the data cache database, queries the location table sorted by name and picks the
 * shown, last or home location; selectLocation then loads it, saves it as the last location,
 * refreshes the pager and recolours and retitles the title frame. onPause closes the cursor and
 * database again, and the options menu and popup read that cursor, so they list locations only
 * while the fragment is resumed. Row moves, visibility and show-all changes go to every page the
 * adapter holds, and the static helpers turn the item list into a 02|name,enabled,hexflags string
 * and back.
 */
package app.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public final class ZmanimFragment extends DayFragment
{
  /**
   * Static, so shared by every instance: the tip snackbar appears once per process.
   */
  private static boolean tipShown = false;
  private TextView titleView;
  private FrameLayout frame;
  /**
   * Both are opened in onResume and closed and nulled in onPause.
   */
  private Cursor locationCursor = null;
  private SQLiteDatabase database = null;
  public boolean showAll = false;
  /**
   * Default location read in onResume; decides the title frame colour in selectLocation.
   */
  private int homeLocationId;
  /**
   * Fallback labels, replaced with string resources in onActivityCreated.
   */
  private String standardLabel = "ST";
  private String dstLabel = "DST";
  /**
   * Location currently shown; createPage hands it to each page and refreshTitle reads it.
   */
  private Location2 location;
  private int pendingDay = -1;

  /**
   * Stores the day under key_current_day and records a start time under ZmanFragment in
   * TimingTracer, which onCreateOptionsMenu removes again.
   */
  public static ZmanimFragment createForDay(int day)
  {
    TimingTracer.startTimes.get("ZmanFragment");
    // Milliseconds, from System.nanoTime divided by 1000000.
    TimingTracer.startTimes.put("ZmanFragment", Long.valueOf(System.nanoTime() / 1000000L));
    ZmanimFragment fragment = new ZmanimFragment();
    Bundle args = fragment.getArguments();
    if (args == null)
      args = new Bundle();
    args.putInt("key_current_day", day);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View rootView = super.onCreateView(inflater, container, savedInstanceState);
    this.titleView = ((TextView)rootView.findViewById(R.id.title));
    this.frame = ((FrameLayout)rootView.findViewById(R.id.title_frame));
    this.frame.setVisibility(View.VISIBLE);
    this.frame.setOnClickListener(new ClickForwarder(this));
    if (!tipShown)
    {
      // Duration -1 is Snackbar.LENGTH_SHORT.
      BaseTransientBottomBar snackbar = Snackbar.make(rootView.findViewById(R.id.pager_coordinator), R.string.zmanim_tip, -1);
      snackbar.show();
      tipShown = true;
    }
    return rootView;
  }

  @Override
  public final void onActivityCreated(Bundle savedState)
  {
    super.onActivityCreated(savedState);
    this.standardLabel = getActivity().getString(R.string.zmanim_standard_time);
    this.dstLabel = getActivity().getString(R.string.zmanim_dst);
    ((HebDateApplication)getActivity().getApplication()).logEvent("SCREEN", "CREATE", "HebDate ZmanimFragment");
    View pagerView = getActivity().findViewById(R.id.pager);
    if (pagerView != null)
      pagerView.requestFocus();
  }

  @Override
  public final String getLabel()
  {
    return "zmanim";
  }

  @Override
  public final int getPosition()
  {
    return 7;
  }

  @Override
  final String getStorageKey()
  {
    return "preferences_zmanim_view_font_scale";
  }

  @Override
  public final void onResume()
  {
    super.onResume();
    HebDateApplication application = (HebDateApplication)getActivity().getApplication();
    FragmentActivity activity = getActivity();
    Class fragmentClass = getClass();
    if (application.analytics != null)
      application.analytics.setCurrentScreen(activity, "HebDate ZmanimFragment", fragmentClass.getSimpleName());
    this.homeLocationId = Prefs.getDefaultLocation();
    this.database = HebDateApplication.getDataCache().getReadableDatabase();
    // Columns come back as 0 = _id and 1 = locations_name, the indexes used below and in
    // showLocationMenu.
    this.locationCursor = this.database.query("table_locations", new String[] { "_id", "locations_name" }, null, null, null, null, "locations_name");
    int lastLocationId = Prefs.getLastLocation();
    int defaultLocationId = Prefs.getDefaultLocation();
    // A location already shown in this fragment wins over the stored last location.
    if (this.location != null)
      lastLocationId = this.location.locationId;
    this.locationCursor.moveToFirst();
    // Needs at least one row, since getInt(0) is read right after moveToFirst; this first id is
    // the fallback.
    int selectedId = this.locationCursor.getInt(0);
    // Prefer the current location, else the home location, else the first row
    do
    {
      // Example with rows 5, 9 and 12, last location 12 and home 9: row 9 sets 9, then row 12
      // matches and breaks, giving 12; with last location 7 instead the loop ends on 9.
      int locationId = this.locationCursor.getInt(0);
      if (locationId == lastLocationId)
      {
        selectedId = lastLocationId;
        break;
      }
      if (locationId == defaultLocationId)
        selectedId = defaultLocationId;
    }
    while (this.locationCursor.moveToNext());
    selectLocation(selectedId);
  }

  @Override
  public final void onPause()
  {
    super.onPause();
    // Closing both here pairs with opening them in onResume; with locationCursor null the menu
    // code skips the location list.
    this.locationCursor.close();
    this.locationCursor = null;
    this.database.close();
    this.database = null;
  }

  @Override
  public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    super.onCreateOptionsMenu(menu, inflater);
    // Paused or not yet resumed: returns before adding the location action and before the
    // TimingTracer entry is removed.
    if (this.locationCursor == null)
      return;
    if (!getResources().getBoolean(R.bool.location_in_title))
    {
      MenuItem locationItem = menu.add(0, R.id.action_location, 2, R.string.zmanim_location_action);
      Context context = getContext();
      if (context != null)
      {
        Drawable icon = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.ic_action_location));
        DrawableCompat.setTint(icon, ContextCompat.getColor(context, R.color.icon_on_primary));
        locationItem.setIcon(icon);
      }
      // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
      locationItem.setShowAsAction(2);
    }
    if (TimingTracer.startTimes.get("ZmanFragment") != null)
      TimingTracer.startTimes.remove("ZmanFragment");
  }

  /**
   * Popup of all locations ordered by menu order: home at 1 with a star, the last location at 2
   * and checked (starred too when it is also home), the rest from 3 upward in name order, then the
   * edit entry one past the last order used. The group is exclusive-checkable, so only one item
   * shows checked.
   */
  final void showLocationMenu()
  {
    ContextThemeWrapper themedContext = new ContextThemeWrapper(getContext(), R.style.LocationPopup);
    PopupMenu popup = new PopupMenu(themedContext, getActivity().findViewById(R.id.toolbar));
    Menu menu = popup.getMenu();
    int nextOrder = 3;
    int lastLocationId = Prefs.getLastLocation();
    int defaultLocationId = Prefs.getDefaultLocation();
    if ((this.locationCursor != null) && (this.locationCursor.moveToFirst()))
      do
      {
        int locationId = this.locationCursor.getInt(0);
        String locationName = this.locationCursor.getString(1);
        if ((locationName == null) || (locationName.isEmpty()))
          locationName = "Error";
        if (locationId == lastLocationId)
          menu.add(R.id.location_menu_group, locationId, 2, locationId == defaultLocationId ? locationName + " ★" : locationName).setChecked(true);
        else if (locationId == defaultLocationId)
          menu.add(R.id.location_menu_group, locationId, 1, locationName + " ★");
        else
          menu.add(R.id.location_menu_group, locationId, nextOrder++, locationName);
      }
      while (this.locationCursor.moveToNext());
    menu.setGroupCheckable(R.id.location_menu_group, true, true);
    SpannableString editLabel = new SpannableString("✎   " + getContext().getString(R.string.zmanim_edit_locations));
    // The colour span starts at index 1, leaving the pencil character unstyled; 33 is
    // Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
    editLabel.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.edit_locations_text)), 1, editLabel.length(), 33);
    // Id -1 in its own group and not checkable, which keeps it out of the checkable location
    // group.
    menu.add(R.id.location_menu_edit_group, -1, nextOrder, editLabel).setCheckable(false);
    popup.setOnMenuItemClickListener(new MenuItemClickForwarder(this));
    popup.show();
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == R.id.action_location)
    {
      showLocationMenu();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public final void onDataUpdated(int day)
  {
    super.onDataUpdated(day);
    // Posted to the pager, so DeferredCallback runs on the UI thread after the current update
    // returns.
    this.pager.post(new DeferredCallback(this));
  }

  final void selectLocation(int locationId)
  {
    // Set before the adapter is notified so pages created afterwards receive the new location in
    // createPage.
    this.location = LocationWriter.loadLocation(locationId);
    Prefs.setLastLocation(getActivity(), this.location.locationId);
    ViewPager pagerView = (ViewPager)getView().findViewById(R.id.pager);
    pagerView.getAdapter().notifyDataSetChanged();
    pagerView.invalidate();
    ((AdFragment.FragmentHost)getActivity()).setLoading(false);
    this.frame.setBackgroundResource(this.location.locationId == this.homeLocationId ? R.color.zmanim_title_home : R.color.zmanim_title_other);
    refreshTitle(pagerView);
  }

  /**
   * Finds the current page by a tag equal to the pager's current index and titles it name (label).
   * The suffix after the name gets 0.75 size and bold (StyleSpan 1 is Typeface.BOLD); 18 is
   * SPAN_INCLUSIVE_INCLUSIVE. For name Home and label ST the text is Home (ST) and both spans
   * cover indexes 4 to 9.
   */
  final void refreshTitle(ViewPager pagerView)
  {
    if (pagerView == null)
      return;
    ZmanimPanel panel = (ZmanimPanel)pagerView.findViewWithTag(pagerView.getCurrentItem());
    if ((panel != null) && (this.titleView != null) && (this.location != null))
    {
      // A panel with no times yet counts as no DST offset and gets the standard-time label.
      int dstOffset = panel.calculator != null ? panel.calculator.dstOffset : 0;
      String title = new StringBuilder().append(this.location.locationName).append(" (")
          .append(dstOffset == 0 ? this.standardLabel : this.dstLabel).append(")").toString();
      Spannable styledTitle = new SpannableString(title);
      styledTitle.setSpan(new RelativeSizeSpan(0.75F), this.location.locationName.length(), title.length(), 18);
      styledTitle.setSpan(new StyleSpan(1), this.location.locationName.length(), title.length(), 18);
      this.titleView.setText(styledTitle);
      // The tag keeps the plain name without the time label.
      this.titleView.setTag(this.location.locationName);
    }
  }

  /**
   * Example: rows A, B, C, D with index 0 and target 2 become B, C, A, D.
   */
  final void moveChildView(int index, int target)
  {
    for (DayPagerAdapter3.DayCell page : ((DayPagerAdapter3)((ViewPager)getView().findViewById(R.id.pager)).getAdapter()).getAllCells())
    {
      ZmanimPanel panel = (ZmanimPanel)page;
      // Removes the view before inserting it, so target counts positions after the removal.
      // Every page is changed so all keep the same row order.
      View row = panel.container.getChildAt(index);
      panel.container.removeViewAt(index);
      panel.container.addView(row, target);
    }
  }

  /**
   * hidden true calls setVisible(false); the index is a row position in each page's container.
   */
  final void setChildVisible(int index, boolean hidden)
  {
    for (DayPagerAdapter3.DayCell page : ((DayPagerAdapter3)((ViewPager)getView().findViewById(R.id.pager)).getAdapter()).getAllCells())
      ((ZmanimRowView)((ZmanimPanel)page).container.getChildAt(index)).setVisible(!hidden);
  }

  /**
   * Stores the flag and pushes it to every page the adapter holds; needs the fragment's view to
   * exist.
   */
  public final void setShowAll(boolean showAll)
  {
    this.showAll = showAll;
    for (DayPagerAdapter3.DayCell page : ((DayPagerAdapter3)((ViewPager)getView().findViewById(R.id.pager)).getAdapter()).getAllCells())
      ((ZmanimPanel)page).setShowAll(showAll);
  }

  /**
   * Reuses oldPage when given, otherwise builds a new panel; location and day are set on every
   * call, so a reused page picks up the current location.
   */
  @Override
  public final DayFragment.DayView createPage(int day, boolean selected, DayPagerAdapter3.DayCell oldPage)
  {
    ZmanimPanel panel = (ZmanimPanel)oldPage;
    if (panel == null)
      panel = new ZmanimPanel(this, selected);
    panel.location = this.location;
    panel.setDay(day);
    return panel;
  }

  /**
   * A null string gives the default list. An empty string splits into an empty array, so
   * tokens[0] fails.
   */
  public static ArrayList<ZmanimItem> parseZmanimSettings(String settings)
  {
    // The regex splits on a literal pipe: 02|A,1,0|B,0,FF gives 02, A,1,0 and B,0,FF.
    String[] tokens;
    // tokens[0] is always read as the version marker and items start at index 1, for the default
    // list as well.
    if (settings == null)
      tokens = ZmanimRowView.typeNames;
    else
      tokens = TextUtils.split(settings, "\\|");
    int length = tokens.length;
    ArrayList<ZmanimItem> items = new ArrayList<>(length);
    int version;
    // Anything other than 01, including an unknown marker, is read as version 2.
    if ("01".equals(tokens[0]))
      version = 1;
    else
      version = 2;
    // Version 01 lists get the fixed items first; their own CANDLE and special entries are skipped
    if (version == 1)
    {
      // Integer.MIN_VALUE matches the flags ZmanimItem.parse gives when none are present.
      items.add(new ZmanimItem("SHABBOS", true, Integer.MIN_VALUE));
      items.add(new ZmanimItem("TAANIS", true, Integer.MIN_VALUE));
      items.add(new ZmanimItem("SPECIAL_ONE", true, Integer.MIN_VALUE));
      items.add(new ZmanimItem("SPECIAL_TWO", true, Integer.MIN_VALUE));
    }
    for (int i = 1; i < length; i++)
    {
      // Version 2 keeps every token.
      if (version == 2 || !"CANDLE".equals(tokens[i]) && !"SPECIAL_ONE".equals(tokens[i]) && !"SPECIAL_TWO".equals(tokens[i]))
        items.add(ZmanimItem.parse(tokens[i]));
    }
    return items;
  }

  /**
   * Writes 02, then one |name,1 or 0,FLAGS per item in upper-case hex: an item (A, true, 255)
   * becomes 02|A,1,FF. Integer.MIN_VALUE is written as 80000000, which Integer.parseInt cannot
   * read as an int, so ZmanimItem.parse falls back to MIN_VALUE and the value comes back the same.
   */
  public static String serializeZmanimSettings(ArrayList<ZmanimItem> items)
  {
    // Initial capacity of 16 characters per item.
    StringBuilder builder = new StringBuilder(items.size() << 4);
    builder.append("02");
    for (ZmanimItem item : items)
    {
      builder.append("|");
      // Locale.US keeps the hex digits and formatting independent of the device locale.
      builder.append(String.format(Locale.US, "%s,%s,%X", item.name, item.enabled ? "1" : "0", Integer.valueOf(item.flags)));
    }
    return builder.toString();
  }

  /**
   * Replaces the first stored item with the same name and saves the list; when no name matches,
   * nothing is saved.
   */
  public static void updateItem(Context context, ZmanimItem item)
  {
    ArrayList<ZmanimItem> items = Prefs.getZmanimSectionOrder();
    int size = items.size();
    for (int i = 0; i < size; i++)
    {
      if (items.get(i).name.equals(item.name))
      {
        items.set(i, item);
        Prefs.setZmanimSectionOrder(context, items);
        return;
      }
    }
  }

  /**
   * One entry of the zmanim settings list: a name, whether it is enabled, and hex-parsed flags.
   */
  public static final class ZmanimItem
  {
    public final String name;
    public boolean enabled;
    public int flags;

    public ZmanimItem(String name, boolean enabled, int flags)
    {
      this.name = name;
      this.enabled = enabled;
      this.flags = flags;
    }

    /**
     * Splits on commas: A gives enabled true and flags Integer.MIN_VALUE, A,0 gives enabled false,
     * A,1,1A gives flags 26, and unparsable hex leaves MIN_VALUE. An empty entry splits into an
     * empty array, so parts[0] throws ArrayIndexOutOfBoundsException.
     */
    public static ZmanimItem parse(String entry)
    {
      String[] parts = TextUtils.split(entry, ",");
      boolean enabled = parts.length > 1 ? "1".equals(parts[1]) : true;
      int flags = Integer.MIN_VALUE;
      if (parts.length > 2)
      {
        try
        {
          flags = Integer.parseInt(parts[2], 16);
        }
        catch (Exception e)
        {
        }
      }
      return new ZmanimItem(parts[0], enabled, flags);
    }
  }
}
