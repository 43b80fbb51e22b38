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
  private static boolean tipShown = false;
  private TextView titleView;
  private FrameLayout frame;
  private Cursor locationCursor = null;
  private SQLiteDatabase database = null;
  public boolean showAll = false;
  private int todayIndex;
  private String standardLabel = "ST";
  private String dstLabel = "DST";
  private Location2 location;
  private int pendingDay = -1;

  public static ZmanimFragment createForDay(int paramInt)
  {
    TimingTracer.startTimes.get("ZmanFragment");
    // Stores the start time in milliseconds; it is cleared when the options menu is first created.
    TimingTracer.startTimes.put("ZmanFragment", Long.valueOf(System.nanoTime() / 1000000L));
    ZmanimFragment localZmanimFragment = new ZmanimFragment();
    // Reuses an existing arguments bundle instead of replacing it.
    Bundle localBundle = localZmanimFragment.getArguments();
    if (localBundle == null)
      localBundle = new Bundle();
    localBundle.putInt("key_current_day", paramInt);
    localZmanimFragment.setArguments(localBundle);
    return localZmanimFragment;
  }

  @Override
  public final View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    View localView = super.onCreateView(paramLayoutInflater, paramViewGroup, paramBundle);
    this.titleView = ((TextView)localView.findViewById(R.id.title));
    this.frame = ((FrameLayout)localView.findViewById(R.id.title_frame));
    this.frame.setVisibility(View.VISIBLE);
    this.frame.setOnClickListener(new ClickForwarder(this));
    // The static flag limits the tip to once per process, not once per fragment instance.
    if (!tipShown)
    {
      BaseTransientBottomBar localBar = Snackbar.make(localView.findViewById(R.id.pager_coordinator), R.string.zmanim_tip, -1);
      localBar.show();
      tipShown = true;
    }
    return localView;
  }

  @Override
  public final void onActivityCreated(Bundle paramBundle)
  {
    super.onActivityCreated(paramBundle);
    this.standardLabel = getActivity().getString(R.string.zmanim_standard_time);
    this.dstLabel = getActivity().getString(R.string.zmanim_dst);
    ((HebDateApplication)getActivity().getApplication()).logEvent("SCREEN", "CREATE", "HebDate ZmanimFragment");
    View localView = getActivity().findViewById(R.id.pager);
    if (localView != null)
      localView.requestFocus();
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
    HebDateApplication localHebDateApplication = (HebDateApplication)getActivity().getApplication();
    FragmentActivity localActivity = getActivity();
    Class localClass = getClass();
    if (localHebDateApplication.analytics != null)
      localHebDateApplication.analytics.setCurrentScreen(localActivity, "HebDate ZmanimFragment", localClass.getSimpleName());
    this.todayIndex = Prefs.getDefaultLocation();
    this.database = HebDateApplication.getDataCache().getReadableDatabase();
    // Rows come back in name order, and that order fixes the order of the location menu.
    this.locationCursor = this.database.query("table_locations", new String[] { "_id", "locations_name" }, null, null, null, null, "locations_name");
    int i = Prefs.getLastLocation();
    int j = Prefs.getDefaultLocation();
    // A location already chosen in this fragment overrides the stored preference when the screen
    // resumes.
    if (this.location != null)
      i = this.location.locationId;
    // An empty table leaves no row, so getInt(0) below fails; at least one location must exist.
    this.locationCursor.moveToFirst();
    int k = this.locationCursor.getInt(0);
    // Prefer the current location, else the home location, else the first row
    do
    {
      int m = this.locationCursor.getInt(0);
      if (m == i)
      {
        k = i;
        break;
      }
      if (m == j)
        k = j;
    }
    while (this.locationCursor.moveToNext());
    selectLocation(k);
  }

  @Override
  public final void onPause()
  {
    super.onPause();
    // Nulling the cursor makes the menu code skip location entries until the next onResume.
    this.locationCursor.close();
    this.locationCursor = null;
    this.database.close();
    this.database = null;
  }

  @Override
  public final void onCreateOptionsMenu(Menu paramMenu, MenuInflater paramMenuInflater)
  {
    super.onCreateOptionsMenu(paramMenu, paramMenuInflater);
    // No menu item is added while paused, because the cursor is closed then.
    if (this.locationCursor == null)
      return;
    if (!getResources().getBoolean(R.bool.location_in_title))
    {
      MenuItem localMenuItem1 = paramMenu.add(0, R.id.action_location, 2, R.string.zmanim_location_action);
      Context localContext = getContext();
      if (localContext != null)
      {
        Drawable localDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(localContext, R.drawable.ic_action_location));
        DrawableCompat.setTint(localDrawable, ContextCompat.getColor(localContext, R.color.icon_on_primary));
        localMenuItem1.setIcon(localDrawable);
      }
      localMenuItem1.setShowAsAction(2);
    }
    // Drops the start time recorded in newInstance once the menu is built.
    if (TimingTracer.startTimes.get("ZmanFragment") != null)
      TimingTracer.startTimes.remove("ZmanFragment");
  }

  final void showLocationMenu()
  {
    ContextThemeWrapper localContextThemeWrapper = new ContextThemeWrapper(getContext(), R.style.LocationPopup);
    PopupMenu localPopupMenuBuilder = new PopupMenu(localContextThemeWrapper, getActivity().findViewById(R.id.toolbar));
    Menu localMenu = localPopupMenuBuilder.getMenu();
    // Menu order: home is 1, current is 2, the others follow from 3 in name order. The edit entry
    // takes the next free order, so it sorts last.
    int k = 3;
    int i = Prefs.getLastLocation();
    int j = Prefs.getDefaultLocation();
    if ((this.locationCursor != null) && (this.locationCursor.moveToFirst()))
      do
      {
        int m = this.locationCursor.getInt(0);
        String str = this.locationCursor.getString(1);
        if ((str == null) || (str.isEmpty()))
          str = "Error";
        if (m == i)
          localMenu.add(R.id.location_menu_group, m, 2, m == j ? str + " ★" : str).setChecked(true);
        else if (m == j)
          localMenu.add(R.id.location_menu_group, m, 1, str + " ★");
        else
          localMenu.add(R.id.location_menu_group, m, k++, str);
      }
      while (this.locationCursor.moveToNext());
    // Checkable and exclusive, so only one location shows as checked.
    localMenu.setGroupCheckable(R.id.location_menu_group, true, true);
    SpannableString localSpannableString = new SpannableString("✎   " + getContext().getString(R.string.zmanim_edit_locations));
    // The span starts at 1, so the leading pencil sign keeps its default colour.
    localSpannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.edit_locations_text)), 1, localSpannableString.length(), 33);
    localMenu.add(R.id.location_menu_edit_group, -1, k, localSpannableString).setCheckable(false);
    localPopupMenuBuilder.setOnMenuItemClickListener(new MenuItemClickForwarder(this));
    localPopupMenuBuilder.show();
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    if (paramMenuItem.getItemId() == R.id.action_location)
    {
      showLocationMenu();
      return true;
    }
    return super.onOptionsItemSelected(paramMenuItem);
  }

  @Override
  public final void onDataUpdated(int paramInt)
  {
    super.onDataUpdated(paramInt);
    // Posting defers the callback to a later run of the UI thread queue instead of running it
    // during this update.
    this.pager.post(new DeferredCallback(this));
  }

  final void selectLocation(int paramInt)
  {
    this.location = LocationWriter.loadLocation(paramInt);
    // Persists the loaded id, so onResume and the menu pick it up as the current location.
    Prefs.setLastLocation(getActivity(), this.location.locationId);
    ViewPager localPagerView = (ViewPager)getView().findViewById(R.id.pager);
    localPagerView.getAdapter().notifyDataSetChanged();
    localPagerView.invalidate();
    ((AdFragment.FragmentHost)getActivity()).setLoading(false);
    // The frame background marks whether the shown location is the home location.
    this.frame.setBackgroundResource(this.location.locationId == this.todayIndex ? R.color.zmanim_title_home : R.color.zmanim_title_other);
    refreshTitle(localPagerView);
  }

  final void refreshTitle(ViewPager paramPagerView)
  {
    if (paramPagerView == null)
      return;
    ZmanimPanel localZmanimPanel = (ZmanimPanel)paramPagerView.findViewWithTag(paramPagerView.getCurrentItem());
    if ((localZmanimPanel != null) && (this.titleView != null) && (this.location != null))
    {
      // A panel with no times yet counts as no DST offset and gets the standard-time label.
      int j = localZmanimPanel.calculator != null ? localZmanimPanel.calculator.dstOffset : 0;
      String str = new StringBuilder().append(this.location.locationName).append(" (")
          .append(j == 0 ? this.standardLabel : this.dstLabel).append(")").toString();
      Spannable localSpannable = new SpannableString(str);
      // The span covers " (label)", from the end of the name to the end of the text. For "X (ST)"
      // that is offsets 1 to 6. 18 is SPAN_INCLUSIVE_INCLUSIVE.
      localSpannable.setSpan(new RelativeSizeSpan(0.75F), this.location.locationName.length(), str.length(), 18);
      localSpannable.setSpan(new StyleSpan(1), this.location.locationName.length(), str.length(), 18);
      this.titleView.setText(localSpannable);
      this.titleView.setTag(this.location.locationName);
    }
  }

  final void moveChildView(int paramInt1, int paramInt2)
  {
    for (DayPagerAdapter3.DayCell localPage : ((DayPagerAdapter3)((ViewPager)getView().findViewById(R.id.pager)).getAdapter()).getAllCells())
    {
      ZmanimPanel localZmanimPanel = (ZmanimPanel)localPage;
      // Removes the view before inserting it, so paramInt2 counts positions after the removal.
      // Every page is changed so all keep the same row order.
      View localView = localZmanimPanel.container.getChildAt(paramInt1);
      localZmanimPanel.container.removeViewAt(paramInt1);
      localZmanimPanel.container.addView(localView, paramInt2);
    }
  }

  final void setChildVisible(int paramInt, boolean paramBoolean)
  {
    for (DayPagerAdapter3.DayCell localPage : ((DayPagerAdapter3)((ViewPager)getView().findViewById(R.id.pager)).getAdapter()).getAllCells())
      ((ZmanimRowView)((ZmanimPanel)localPage).container.getChildAt(paramInt)).setVisible(!paramBoolean);
  }

  public final void setShowAll(boolean paramBoolean)
  {
    this.showAll = paramBoolean;
    for (DayPagerAdapter3.DayCell localPage : ((DayPagerAdapter3)((ViewPager)getView().findViewById(R.id.pager)).getAdapter()).getAllCells())
      ((ZmanimPanel)localPage).setShowAll(paramBoolean);
  }

  @Override
  public final DayFragment.DayView createPage(int paramInt, boolean paramBoolean, DayPagerAdapter3.DayCell paramPage)
  {
    ZmanimPanel localZmanimPanel = (ZmanimPanel)paramPage;
    if (localZmanimPanel == null)
      localZmanimPanel = new ZmanimPanel(this, paramBoolean);
    // The location must be set before setDay so the day is computed for it.
    localZmanimPanel.location = this.location;
    localZmanimPanel.setDay(paramInt);
    return localZmanimPanel;
  }

  /**
   * A null string gives the default list. An empty string splits into an empty array, so
   * arrayOfString[0] fails.
   */
  public static ArrayList<ZmanimItem> parseZmanimSettings(String paramString)
  {
    String[] arrayOfString;
    if (paramString == null)
      arrayOfString = ZmanimRowView.typeNames;
    else
      arrayOfString = TextUtils.split(paramString, "\\|");
    int length = arrayOfString.length;
    ArrayList<ZmanimItem> localArrayList = new ArrayList<>(length);
    int version;
    // Only the exact token "01" means version 1; any other first token, "02" included, is read as
    // version 2.
    if ("01".equals(arrayOfString[0]))
      version = 1;
    else
      version = 2;
    // Version 01 lists get the fixed items first; their own CANDLE and special entries are skipped
    if (version == 1)
    {
      localArrayList.add(new ZmanimItem("SHABBOS", true, Integer.MIN_VALUE));
      localArrayList.add(new ZmanimItem("TAANIS", true, Integer.MIN_VALUE));
      localArrayList.add(new ZmanimItem("SPECIAL_ONE", true, Integer.MIN_VALUE));
      localArrayList.add(new ZmanimItem("SPECIAL_TWO", true, Integer.MIN_VALUE));
    }
    // Starts at 1 because index 0 holds the version token.
    for (int i = 1; i < length; i++)
    {
      if (version == 2 || !"CANDLE".equals(arrayOfString[i]) && !"SPECIAL_ONE".equals(arrayOfString[i]) && !"SPECIAL_TWO".equals(arrayOfString[i]))
        localArrayList.add(ZmanimItem.parse(arrayOfString[i]));
    }
    return localArrayList;
  }

  public static String serializeZmanimSettings(ArrayList<ZmanimItem> paramArrayList)
  {
    // Always writes version "02", so reading the result back never adds the fixed version-1 items.
    StringBuilder localStringBuilder = new StringBuilder(paramArrayList.size() << 4);
    localStringBuilder.append("02");
    for (ZmanimItem localZmanimItem : paramArrayList)
    {
      localStringBuilder.append("|");
      // Names must not contain ',' or '|', since those separate fields and items. Flags are
      // written in hex: Integer.MIN_VALUE becomes "80000000".
      localStringBuilder.append(String.format(Locale.US, "%s,%s,%X", localZmanimItem.name, localZmanimItem.enabled ? "1" : "0", Integer.valueOf(localZmanimItem.flags)));
    }
    return localStringBuilder.toString();
  }

  public static void updateItem(Context paramContext, ZmanimItem paramZmanimItem)
  {
    ArrayList<ZmanimItem> localArrayList = Prefs.getZmanimSectionOrder();
    int size = localArrayList.size();
    for (int i = 0; i < size; i++)
    {
      // Replaces only the first item with the same name. With no match, nothing is saved.
      if (localArrayList.get(i).name.equals(paramZmanimItem.name))
      {
        localArrayList.set(i, paramZmanimItem);
        Prefs.setZmanimSectionOrder(paramContext, localArrayList);
        return;
      }
    }
  }

  public static final class ZmanimItem
  {
    public final String name;
    public boolean enabled;
    public int flags;

    public ZmanimItem(String paramString, boolean paramBoolean, int paramInt)
    {
      this.name = paramString;
      this.enabled = paramBoolean;
      this.flags = paramInt;
    }

    public static ZmanimItem parse(String paramString)
    {
      String[] arrayOfString = TextUtils.split(paramString, ",");
      // A missing enabled field defaults to true.
      boolean bool = arrayOfString.length > 1 ? "1".equals(arrayOfString[1]) : true;
      int i = Integer.MIN_VALUE;
      if (arrayOfString.length > 2)
      {
        try
        {
          // parseInt accepts at most 7FFFFFFF here, so a negative flag written as "80000000" or
          // "FFFFFFFF" falls back to Integer.MIN_VALUE. Only non-negative flags survive a round
          // trip.
          i = Integer.parseInt(arrayOfString[2], 16);
        }
        catch (Exception localException)
        {
        }
      }
      return new ZmanimItem(arrayOfString[0], bool, i);
    }
  }
}
