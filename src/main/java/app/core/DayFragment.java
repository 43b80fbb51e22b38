/*
 * Base fragment that shows one day per page in a 500-page pager. An absolute day is mapped to a
 * page index through pagerOffset (day = page + pagerOffset), so any day can be shown by recentring
 * on the middle page. DayPagerAdapter builds each page through the subclass's createPage, and page
 * selection reports to the hosting AdFragment.FragmentHost through onDataUpdated. Text size is a
 * static textScale shared by all instances. It is loaded under the subclass's storage key and
 * changed by pinch (DayZoomListener) or by star-plus-arrow keys. refreshDays then reapplies it
 * across pages.
 */
package app.core;

import android.app.Application;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.nortetec.hebdate.R;

import java.util.ArrayList;

public abstract class DayFragment extends AdFragment implements ResultSource, ViewPager.OnPageChangeListener {

	/**
	 * The number of pages in the day pager.
	 */
	static final int NUM_PAGES = 500;

	/**
	 * Page the pager recentres on: 250 of 500, leaving roughly 250 pages of swiping in each
	 * direction.
	 */
	static final int CENTER_PAGE = NUM_PAGES / 2;

	/**
	 * The pager widget, which handles animation and allows swiping horizontally
	 * to access previous and next days.
	 */
	protected ScalablePagerView pager;

	DayPagerAdapter pagerAdapter;
	/**
	 * Added to a page index to get its absolute day; -1 means no day has been positioned yet, and
	 * onCreateView calls setDay2 only while it is negative.
	 */
	int pagerOffset = -1;

	/**
	 * Static, so one scale is shared by every DayFragment and DayView in the process; the key and
	 * pinch handlers keep it within 0.5 to 3.0.
	 */
	static float textScale = 1.0f;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Each subclass has its own storage key, so creating one reloads the shared scale from
		// that subclass's saved value.
		textScale = Prefs.getFloatPreference(getActivity(), getStorageKey(), CalendarUtils.getDefaultTextScale(getContext()));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the absolute day rather than the page index, together with the offset, so
		// onCreateView can restore both.
		outState.putInt("key_current_day", getCount());
		outState.putInt("key_pager_offset", pagerOffset);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_export_day, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// Asks a PermissionBaseActivity for permission group 9; with any other activity
			// nothing happens, yet the item is still reported as handled.
			case R.id.action_save_day:
			{
				// Let the activity handle saving the day view
				if (getActivity() instanceof PermissionBaseActivity)
					((PermissionBaseActivity) getActivity()).requestPermissionGroup(9);
			}

			return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	abstract String getStorageKey();

	@Override
	public final void onSelect(int position) {

		// DayPagerAdapter tags each page view with its page index, so the current item's view is
		// found by that tag.
		DayView currentView = (DayView) pager.findViewWithTag(pager.getCurrentItem());
		// The share work is queued on the view's message queue instead of running inside this
		// callback.
		currentView.post(new ShareDayRunnable(this, currentView));
	}

	private int pageCount = NUM_PAGES;
	private int centerIndex = CENTER_PAGE;

	/**
	 * Recentres so the requested absolute day sits on CENTER_PAGE. Example: day 1000 gives
	 * pagerOffset 750 and page 250; the adapter is notified of the new offset before the page is
	 * moved.
	 */
	private void setDay2(int day) {
		int page = day;

		// Recenter the pager on the requested day
		pagerOffset = page - CENTER_PAGE;
		pagerAdapter.notifyDataSetChanged();

		page -= pagerOffset;
		if (page != pager.getCurrentItem()) {
			pager.setCurrentItem(page, false);
		}
		else {
			// Staying on the same page fires no onPageSelected, so the host is told about the new
			// day directly.
			onDataUpdated(page);
		}
	}

	@Override
	public final int getCount() {
		// The pager does not exist before onCreateView; the host's current page is used if
		// attached, otherwise the centre day derived from the offset.
		if (pager == null) {
			AdFragment.FragmentHost host = (AdFragment.FragmentHost) getActivity();
			if (host != null) {
				return host.getCurrentPage();
			}
			return pagerOffset + CENTER_PAGE;
		}
		// Converts the pager's page index back to an absolute day.
		return pager.getCurrentItem() + pagerOffset;
	}

	@Override
	public int getPosition()
	{
		// Subclasses may override this; ShareDayRunnable treats the value 7 as the zmanim layout.
		return 0;
	}

	@Override
	public String getLabel()
	{
		return null;
	}

	@Override
	public final void setItemChecked(int position, boolean checked) {
		// The position argument is treated as an absolute day to recentre on.
		setDay2(position);
	}

	@Override
	public final void reset() {
		setDay2(DualCalendarDate.millisToDayLocal(System.currentTimeMillis()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View rootView = inflater.inflate(
				R.layout.fragment_screen_viewpager, container, false);

		// Get the day to show
		int absoluteDay = 0;
		// Saved state takes precedence over the arguments; if the restored offset is non-negative,
		// setDay2 below is skipped and that offset is kept.
		if (savedInstanceState != null) {
			absoluteDay = savedInstanceState.getInt("key_current_day", 0);
			pagerOffset = savedInstanceState.getInt("key_pager_offset", pagerOffset);
		}
		else {

			// Without saved state, the starting day must come from the arguments under
			// key_current_day.
			if (getArguments() == null)
				throw new IllegalArgumentException("No arguments passed to DayFragment");

			absoluteDay = getArguments().getInt(
					"key_current_day", 0);
		}

		// Instantiate a ViewPager and a PagerAdapter.
		pager = (ScalablePagerView) rootView
				.findViewById(R.id.pager);
		pagerAdapter = new DayPagerAdapter(this);
		pager.setAdapter(pagerAdapter);

		// Listen for page changes
		ViewPager pagerView = pager;
		// This fragment is the page listener, so each page selection flows into onDataUpdated.
		pagerView.addOnPageChangeListener(this);

		if (pagerOffset < 0) setDay2(absoluteDay);

		return rootView;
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
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);

		((AdFragment.FragmentHost) getActivity()).refresh();

		// Pinch zoom is attached only if the preference allows it at this point; DayZoomListener
		// checks the preference again at each gesture start.
		if (Prefs.isDetailsViewAllowPinchZoom()) {
			ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(getActivity(), new DayZoomListener(this));
			pager.setScaleGestureDetector(scaleGestureDetector);
		}
	}

	public void onDataUpdated(int day)
	{
		((AdFragment.FragmentHost) getActivity()).refresh();
	}

	public abstract DayFragment.DayView createPage(int day, boolean semaphor, DayPagerAdapter3.DayCell 
		parentview);

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public final void onPageSelected(int position) {
		onDataUpdated(position);
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	final void refreshDays() {
		// Treats every pager child as a DayView and rescales each from its cached base sizes with
		// the current textScale.
		int n = pager.getChildCount();
		for (int i = 0; i < n; i++) {
			DayView view = (DayView) pager.getChildAt(i);
			view.scaleText();
		}

		pager.requestLayout();
	}

	/**
	 * Page view for one day: a DayCell that also takes key events for keyboard zooming.
	 */
	public abstract static class DayView extends DayPagerAdapter3.DayCell implements View.OnKeyListener
	{
		private int position;

		@Override
		public void setPosition(int position)
		{
			this.position = position;
		}

		@Override
		public final int getPosition()
		{
			return position;
		}

		abstract int getLayoutId();
		DayFragment fragment;
		DualCalendarDate day;
		private StringBuilder titleText;
		private StringBuilder subtitleText;
		private StringBuilder headerText;
		private StringBuilder summaryText;
		boolean selected;
		/**
		 * This constructor runs before any subclass field initializers, so the subclass's
		 * getLayoutId and bindViews, both called here, cannot depend on fields the subclass sets
		 * itself.
		 */
		public DayView(final FragmentActivity context, DayFragment fragment, boolean selected) 
		{
			super(context);
			
			this.selected = selected;
			this.fragment = fragment;
			
			inflate(context, getLayoutId(), this);

			titleText = new StringBuilder();
			subtitleText = new StringBuilder();
			headerText = new StringBuilder();
			summaryText =  new StringBuilder();
			day = new DualCalendarDate();

			Application application = fragment.getActivity().getApplication();
			CalendarUtils.ResultCallback callback = new ScrollKeyBinder(this);
			CalendarTask.start(application, callback, 3731);

			bindViews();
		}

		public void setDay(int day) {

			// Moves the held date to the given absolute day, then lets the subclass redraw through
			// refresh.
			this.day.setAbsoluteDay(day);
			refresh();
		}

		void bindViews() {

		}

		void refresh() {

		}

		public void onSelectionChanged(boolean selected) {}

		/**
		 * Scales text sizes according to the current 'textScale'.
		 */
		protected final void scaleText() {
			scaleTextSizes(this);
			requestLayout();
		}

		/**
		 * Recursively set text sizes of any children, according to the user's text scale.
		 */
		protected final void scaleTextSizes(ViewGroup group) {
			int c = group.getChildCount();
			for (int i = 0; i < c; i++) {
				View child = group.getChildAt(i);
				if (child instanceof ViewGroup) {
					// Scale child sizes
					scaleTextSizes((ViewGroup) child);
				}
				else if (child instanceof TextView) {
					// Get the default size, associated with the tag
					Float currentTextSize = (Float) child.getTag(R.id.id_tag_text_scalar);
					// The first visit stores the TextView's unscaled pixel size in a tag, and
					// later passes scale that stored size, so scales never compound. Example: 20px
					// at scale 1.5 gives 30px; a later scale of 2.0 gives 40px, not 60px.
					if (currentTextSize == null) {
						currentTextSize = ((TextView) child).getTextSize();
						child.setTag(R.id.id_tag_text_scalar, currentTextSize);
					}

					// Scale the child
					((TextView) child).setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextSize * textScale);
				}
			}
		}

		private boolean zoomKeyHeld = false;
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {

			// While an EditText has focus, all keys are left to it.
			if (fragment.getActivity().getCurrentFocus() instanceof EditText)
				return false;

			// If we aren't editing text, the '*' key needs to be held to zoom with up/down
			if (keyCode ==  KeyEvent.KEYCODE_STAR) {
				// Star down arms zooming. Star up disarms it, saves the scale and rescales every
				// page. Both events are consumed.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					zoomKeyHeld = true;
				}
				else if (event.getAction() == KeyEvent.ACTION_UP) {
					zoomKeyHeld = false;

					// Save the zoom level
					Prefs.setFloatPreference(getContext(), fragment.getStorageKey(), textScale);

					fragment.refreshDays();
				}
				return true;
			}
			else if (event.getAction() == KeyEvent.ACTION_DOWN && zoomKeyHeld && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {

				// The '*' key is down. Up zooms in. Down zooms out
				textScale = (float) (textScale + (keyCode == KeyEvent.KEYCODE_DPAD_UP ? .05 : -.05));

				// Limit the size (50% to 300%)
				textScale = Math.max(0.5f, textScale);
				// The clamp applies after each 0.05 step; for example, an up press at 2.98 gives
				// 3.03, which is clamped to 3.0.
				textScale = Math.min(3.0f, textScale);

				// Only this view is rescaled while star is held; the other pages catch up when
				// star is released.
				scaleTextSizes(this);
				requestLayout();

				return true;
			}

			return false;
		}
	}
}
