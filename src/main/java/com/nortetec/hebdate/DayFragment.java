/*
 * Shows a pager of day pages in which pager index plus pagerOffset gives the day number. showDay
 * recentres the pager: it sets the offset so the requested day lands at index 250, invalidates the
 * attached pages, then moves to or reselects that page; every selection calls the activity's
 * onDayChanged. The first day comes from saved state or arguments, and the offset is saved
 * alongside it. A static fontScale, loaded under the subclass's preference key, is applied by
 * DayViewItem's text scaling and by refreshItems, and a ZoomGestureListener drives it through the
 * pager.
 */
package com.nortetec.hebdate;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortetec.hebdate.CustomPageAdapter.CustomPageAdapterItem;
import com.nortetec.hebdate.calendar.HebrewDate;
import com.nortetec.hebdate.widget.DayViewPager;

public abstract class DayFragment extends BaseCalendarFragment implements OnPageChangeListener, CalendarHost {

  protected DayViewPager pager;
  CustomPageAdapter adapter;
  static float fontScale = 1.0f;
  final int middlePosition = 500;
  /**
   * Pager index at which showDay places the requested day; for example, day 5000 gives pagerOffset
   * 4750.
   */
  final int halfCenter = 250;
  final float maxZoom = 3.0f;
  final float minZoom = 0.5f;
  /**
   * -1 means no day has been shown yet; onCreateView calls showDay only in that case.
   */
  int pagerOffset = -1;

  public DayFragment() {
  }

  @Override
  public final void selectDay(int day, boolean invalidate) {
    showDay(day);
  }

  @Override
  public final int getCurrentDay() {
    // Before the view exists, this falls back to the activity's day; otherwise, index 250 with
    // offset 4750 gives day 5000.
    return ( pager == null ) ? ((CalendarActivity)getActivity()).getCurrentDay() : pager.getCurrentItem() + pagerOffset;
  }
  
  public abstract CustomPageAdapterItem createItem(int position, CustomPageAdapterItem recycledItem);
  
  @Override
  public final void goToToday() {
    showDay(HebrewDate.toDayNumber(System.currentTimeMillis()));
  }

  @Override
  public String getTitle() {
    return null;
  }
  
  @Override
  public int getHeaderResId() {
    return 0;
  }

  abstract String getPreferenceKey();
  
  private void notifyActivity() {
    ((CalendarActivity)this.getActivity()).onDayChanged();
  }
  
  private void showDay(int date) {
    pagerOffset = date - halfCenter;
    // Must run before moving the pager, so pages built for the old offset are marked POSITION_NONE
    // and recreated for the new days.
    adapter.notifyDataSetChanged();
    int currentDay = date - pagerOffset;
    // currentDay is always halfCenter here; if the pager already sits on it, setCurrentItem would
    // not fire a selection, so onPageSelected is called directly to notify the activity.
    if( currentDay == pager.getCurrentItem() ) {
      onPageSelected(currentDay);
    } else {
      pager.setCurrentItem(currentDay, false);
    }
  }
  
  /**
   * Stores the day in the arguments, which onCreateView reads when there is no saved state.
   */
  final void setCurrentDay(int date) {
    Bundle args = getArguments();
    if( args == null ) {
      args = new Bundle();
    }
    args.putInt("key_current_day", date);
    setArguments(args);
  }
  
  final void refreshItems() {
    int c=0;
    int count = pager.getChildCount();
    
    for( ; c<count; ++c ) {
      // Every pager child is cast to DayViewItem.
      DayViewItem item = (DayViewItem)pager.getChildAt(c);
      item.applyFontScale();
    }
    
    pager.requestLayout();
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    notifyActivity();
    
    //setup page zoom detector
    ScaleGestureDetector detector = new ScaleGestureDetector(getActivity(), new ZoomGestureListener(this));
    pager.setScaleGestureDetector(detector);
  }
    
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // fontScale is static and shared by all DayFragment instances; its current value serves as the
    // default when the preference is absent.
    fontScale = CalendarPreferenceActivity.getFloatPreference(getActivity(), getPreferenceKey(), fontScale) ;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_pager, container, false);

    int currentDay = 0;
    // Saved state wins over arguments. A restored offset of 0 or more skips showDay below, so the
    // saved day is not applied again here.
    if(savedInstanceState != null) {
      currentDay = savedInstanceState.getInt("key_current_day", 0);
      pagerOffset = savedInstanceState.getInt("key_pager_offset", pagerOffset);
    } else if ( getArguments() != null ) {
      currentDay = getArguments().getInt("key_current_day", 0);
    } else {
      // Creating this fragment without arguments or saved state is rejected.
      throw new IllegalArgumentException("No arguments passed to DayFragment");
    }
    pager = (DayViewPager) view.findViewById(R.id.pager);
    adapter = new DayPageAdapter(this);
    pager.setAdapter(adapter);

    pager.setOnPageChangeListener(this);

    if( pagerOffset < 0 ) {
      showDay(currentDay);
    }
    
    return view;
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }
  
  @Override
  public void onPageScrolled(int position, float currentOffset, int offsetDiff) {
    // do nothing
  }
  
  @Override
  public void onPageSelected(int position) {
    notifyActivity();
  }
  
  @Override
  public void onPause() {
    super.onPause();
  }
  
  @Override
  public void onResume() {
    super.onResume();
  }
  
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // getCurrentDay reads the pager when it exists, so the saved day reflects the page currently
    // shown.
    savedInstanceState.putInt("key_current_day", getCurrentDay());
    savedInstanceState.putInt("key_pager_offset", pagerOffset);
    super.onSaveInstanceState(savedInstanceState);
  }

  public static abstract class DayViewItem extends CustomPageAdapterItem {
    HebrewDate dateModel;
    StringBuilder headerText;
    StringBuilder bodyText;
    StringBuilder footerText;
    StringBuilder titleText;
    int position;

    public DayViewItem(Context context) {
      super(context);
      // Inflates the subclass layout into this item before the text buffers are created and init
      // runs.
      inflate(context, getLayoutResId(), this);
      headerText = new StringBuilder();
      bodyText = new StringBuilder();
      footerText = new StringBuilder();
      titleText = new StringBuilder();
      dateModel = new HebrewDate(context);
      init();
    }

    @Override
    public void setPosition(int position) {
      this.position = position;
    }

    @Override
    public final int getPosition() {
      return position;
    }
    
    // recursively scales every TextView relative to its original text size
    protected final void scaleTextSizes(ViewGroup view) {
      int c=0;
      int count = view.getChildCount();
      for( ; c<count; ++c ) {
        View child = view.getChildAt(c);
        if( child instanceof ViewGroup ) {
          scaleTextSizes((ViewGroup)child);
        } else if( child instanceof TextView ) {
          // The original size is cached in a view tag on the first pass, so repeated scaling does
          // not compound; a 20px base with fontScale 1.5 always becomes 30px.
          Float baseSize = (Float)child.getTag(R.id.id_key_view_base_font);
          if( baseSize == null ) {
            baseSize = ((TextView)child).getTextSize();
            child.setTag(R.id.id_key_view_base_font,  baseSize);
          }
          ((TextView)child).setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize * fontScale);
        }
      }
    }

    void init() {
    }
    
    abstract int getLayoutResId();
    
    protected final void applyFontScale() {
      scaleTextSizes(this);
      this.requestLayout();
    }
    
    /**
     * Updates the date model first, then lets subclasses redraw through onDateChanged.
     */
    public void setDay(int day) {
      dateModel.setDay(day);
      onDateChanged();
    }
    
    void onDateChanged() {
    }
  }
}
