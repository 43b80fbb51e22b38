/*
 * Shows a calendar page that the user can swipe between neighbouring months and years. The view
 * keeps nine children: a middle calendar page, four neighbour pages (left, right, up, down) and
 * four label strips that sit between the middle and each neighbour. onLayout asks
 * PageAdapter.createView for each child, building the middle first because every other child is
 * derived from the middle's date. Touches pass through dispatchTouchEvent to a GestureDetector,
 * whose SwipeGestureListener drags the children by translation and animates them on release or
 * fling; shiftTo does the same from code. When the AnimatorSet ends, onAnimationEnd hands
 * pendingIndex to rotateChildren, which makes the target page the new middle and rebinds the other
 * slots.
 */
package app.core;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Registers itself as the listener of its own AnimatorSet, so the end of an animated shift is the
 * point where the pending page rotation is committed.
 */
public class ShiftLayout extends ViewGroup implements Animator.AnimatorListener {
	/**
	 * Saved state that holds a position and an opaque Parcelable for the adapter; the constructor
	 * that reads a Parcel must read the fields in the same order that writeToParcel writes them.
	 */
	public final static class SavedState extends BaseSavedState {
        /**
         * The framework uses CREATOR to rebuild a SavedState from a Parcel.
         */
        public static final Creator<SavedState> CREATOR = new SavedStateCreator();

		int position = 0;
		Parcelable adapterState;
		private ClassLoader loader;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads the int and then the Parcelable, matching the order in writeToParcel.
         */
        SavedState(Parcel in) {
            super(in);
            final ClassLoader cl = getClass().getClassLoader();
            position = in.readInt();
            adapterState = in.readParcelable(cl);
            loader = cl;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(position);
            out.writeParcelable(adapterState, flags);
        }

        /**
         * If the identity hash or adapterState.toString() throws, the placeholder values set above
         * are printed instead.
         */
        @Override
        public String toString() {
        	String hash = "000000";
        	String name = "UNKNOWN_ADAPTER_STATE";
 			try {
				hash = Integer.toHexString(System.identityHashCode(this));
				if (adapterState != null) {
					name = adapterState.toString();
				}
 			} catch (Exception e) {
 				// ignore
 			}
            StringBuilder sb = new StringBuilder("FragmentPager.SavedState{");
            return sb.append(hash).append(" position=").append(position)
                    .append(" adapterState=").append(name).append("}")
                    .toString();
        }
    }

    /**
     * Builds and rebinds the nine children. The date field seeds the middle page only when no
     * middle view exists yet; setAdapter and onRestoreInstanceState write it.
     */
    public static final class PageAdapter {
		public DualCalendarDate date;
		private int rangeStart;
		private int rangeEnd;
		private int spacingStart;
		private int spacingEnd;
		/**
		 * When true, horizontal steps move by one month and vertical steps by one year; when
		 * false, the two are swapped.
		 */
		private boolean useLocaleFlag;
		private CalendarFragment provider;
		private FragmentActivity settings;
		private boolean hebrewLocale;
		/**
		 * Flips which horizontal side counts as forward in both page and label dates.
		 */
		private boolean rtl;

		public PageAdapter() {
		}

		public PageAdapter(FragmentActivity settings, CalendarFragment provider, DualCalendarDate date, boolean hebrew) {
			this();
			rangeStart = 1;
			rangeEnd = 9;
			spacingStart = 1;
			spacingEnd = 9;
			this.settings = settings;
			this.hebrewLocale = hebrew;
			this.provider = provider;
			this.date = date;
			this.rtl = HebDateApplication.canUseFeature(hebrew);
			this.useLocaleFlag = Prefs.isMonthViewLeftUpFlipped();
		}

		/**
		 * Returns a MonthView for page slots and an inflated label view for label slots. A
		 * non-null recycle view is rebound instead of creating a new one. Every non-middle slot
		 * depends on middleView; with a null middleView only MIDDLE yields a view. onLayout
		 * therefore creates index 0 first and passes that new view for indexes 1 to 8.
		 */
		public final View createView(ShiftLayout container, View middleView, int /*PageIndex*/ pageIndex, View recycle) {
			DualCalendarDate date = null;
			int /*PageKind*/ pageKind = PageKind.NONE;

			// The middle page keeps the date of the current middle view if there is one; otherwise
			// it falls back to the adapter's seed date.
			if (pageIndex == PageIndex.MIDDLE) {
				// middle view (home)
				if (middleView != null) {
					MonthView monthView = (MonthView) middleView;
					// The middle view must have calendarView.needsRedraw set, otherwise this
					// throws.
					if (!monthView.calendarView.needsRedraw) {
						throw new IllegalStateException("mViewCalendar not mCursorSet!");
					}
					date = monthView.calendarView.monthGrid.getCell();
				} else {
					date = this.date;
				}
				pageKind = PageKind.CALENDAR;
			} else if (middleView != null) {
				MonthView monthView = (MonthView) middleView;
				if (!monthView.calendarView.needsRedraw) {
					throw new IllegalStateException("mViewCalendar not mCursorSet!");
				}
				// start with a copy of the date of the center calendar view
				date = new DualCalendarDate(monthView.calendarView.monthGrid.getCell());
				int direction = 0;
				switch (pageIndex) {
				case PageIndex.LEFT:
				case PageIndex.RIGHT:
					// move one page forward or backward
					direction = ((pageIndex == PageIndex.RIGHT) == rtl) ? -1 : 1;
					if (useLocaleFlag) {
						date.addMonths(direction, hebrewLocale);
					} else {
						date.addYears(direction, hebrewLocale);
					}
					pageKind = PageKind.CALENDAR;
					break;

				case PageIndex.UP:
				case PageIndex.DOWN:
					// move one page forward or backward
					direction = (pageIndex == PageIndex.UP) ? -1 : 1;
					if (useLocaleFlag) {
						date.addYears(direction, hebrewLocale);
					} else {
						date.addMonths(direction, hebrewLocale);
					}
					pageKind = PageKind.CALENDAR;
					break;

				// Label slots compute their dates in the label branch below, not here.
				case PageIndex.LEFT_LABEL:
				case PageIndex.RIGHT_LABEL:
				case PageIndex.UP_LABEL:
				case PageIndex.DOWN_LABEL:
					pageKind = PageKind.LABEL;
					break;
				}
			}
			// The label branch reads the middle view's date again, so label text always follows
			// the current middle page.
			if (pageKind == PageKind.LABEL) {
				int layoutId = 0;
				MonthView monthView = (MonthView) middleView;
				if (!monthView.calendarView.needsRedraw) {
					throw new IllegalStateException("mViewCalendar not mCursorSet!");
				}
				DualCalendarDate date2 = new DualCalendarDate(monthView.calendarView.monthGrid.getCell());
				String s1 = "";
				String s2 = "";
				switch (pageIndex) {
				case PageIndex.LEFT_LABEL:
				case PageIndex.RIGHT_LABEL:
					layoutId = R.layout.views_calendar_label_up;
					// Uses the same direction rule as the pages, so each label names the two pages
					// it sits between.
					int direction = ((pageIndex == PageIndex.RIGHT_LABEL) == rtl) ? -1 : 1;
					if (useLocaleFlag) {
						// s1 is the middle page's text and s2 is the neighbour's text.
						s1 = formatDateRange(date2, hebrewLocale);
						date2.addMonths(direction, hebrewLocale);
						s2 = formatDateRange(date2, hebrewLocale);
					} else {
						s1 = formatDayLabel(date2, hebrewLocale);
						date2.addYears(direction, hebrewLocale);
						s2 = formatDayLabel(date2, hebrewLocale);
					}

					// swap for the right label
					if (pageIndex == PageIndex.RIGHT_LABEL) {
						String tmp = s1;
						s1 = s2;
						s2 = tmp;
					}
				  break;

				// UP_LABEL shows the middle date, and DOWN_LABEL shows the date one vertical step
				// later, which is the DOWN page's date. Each vertical strip therefore names the
				// page directly below it.
				case PageIndex.UP_LABEL:
					layoutId = R.layout.views_calendar_label_down;
					break;

				case PageIndex.DOWN_LABEL:
					layoutId = R.layout.views_calendar_label_down;
					if (useLocaleFlag) {
						date2.addYears(1, hebrewLocale);
					} else {
						date2.addMonths(1, hebrewLocale);
					}
					break;
				}
				View labelView = null;
				// A recycled view is used as is and layoutId is ignored. This relies on the slot
				// having held the same kind of label earlier; rotateChildren keeps label slots 5
				// to 8 in place.
				if (recycle != null) {
					// re-use single views
					labelView = recycle;
				} else {
					// inflate a new label view
					LayoutInflater inflater = LayoutInflater.from(container.getContext());
					// The view is inflated without attaching it; measureAndAttach adds it to this
					// container later.
					labelView = inflater.inflate(layoutId, container, false);
				}
				// bind the date to the view
				if (layoutId == R.layout.views_calendar_label_up) {
					((TextView) labelView.findViewById(R.id.textview_up_left)).setText(s2);
					((TextView) labelView.findViewById(R.id.textview_up_right)).setText(s1);
				} else {
					// For Hebrew dates in a right-to-left setup, isFlagBitTwo decides whether the
					// Hebrew year string or the month name comes first. Otherwise the text is the
					// month name followed by the year number, which is month.year + 1 when the
					// year is non-negative and the raw value when it is negative.
					boolean hebrew = hebrewLocale;
					String dateString;
					StringBuilder sb = new StringBuilder();
					if (hebrew) {
						HebrewDate hebDate = date2.hebrew;
						if (HebDateApplication.isRightToLeft()) {
							boolean useFlag = HebDateApplication.isFlagBitTwo();
							sb.append(useFlag ? FontUtil.toHebrewString(date2.hebrew.month.year + 1, useFlag, false, Prefs.isUseEndLettersInHebrewYears()) : hebDate.month.getMonthName(hebDate.monthIndex, useFlag));
							sb.append(" ").append(useFlag ? hebDate.month.getMonthName(hebDate.monthIndex, useFlag) : FontUtil.toHebrewString(hebDate.month.year + 1, useFlag, false, Prefs.isUseEndLettersInHebrewYears()));
						} else {
							sb.append(hebDate.month.getMonthName(hebDate.monthIndex))
							.append(" ")
							.append(Integer.toString(hebDate.month.year >= 0 ? hebDate.month.year + 1 : hebDate.month.year));
						}
						dateString = sb.toString();
					} else {
						// Non-Hebrew dates use DateFormatter's numeric format with this slot's
						// flag combination.
						dateString = DateFormatter.formatNumericDate(settings, date2, true, true, false, false);
					}
					((TextView) labelView.findViewById(R.id.textview_down)).setText(dateString);
				}
				// The new text may change a reused view's size, so a layout pass is requested.
				labelView.requestLayout();
				return labelView;
			} else if (pageKind == PageKind.CALENDAR) {
				View calendarView = null;
				if (recycle != null) {
					// re-use single views
					calendarView = recycle;
				} else {
					// create a new single calendar view
					calendarView = new MonthView(provider, hebrewLocale);
					calendarView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				}
				// bind the date to the view
				((MonthView)calendarView).calendarView.setSelectedDate(date, ((MonthView)calendarView).redrawRunnable);
				((MonthView)calendarView).invalidate();
				((MonthView)calendarView).setSelectionMode(2);
				return calendarView;
			}
			// Reached when pageKind stays NONE, for example a non-middle index asked for while
			// middleView is null.
			return null; // unhandled range index
		}

		/**
		 * Produces the horizontal-label text when horizontal steps are years (useLocaleFlag
		 * false). In a right-to-left Hebrew setup this is the month name or the Hebrew year
		 * string, depending on isFlagBitTwo; otherwise it is the year number or the numeric
		 * format.
		 */
		private String formatDayLabel(DualCalendarDate date2, boolean hebrew) {
			String dateString;
			if (hebrew) {
				HebrewDate hebDate = date2.hebrew;
				if (HebDateApplication.isRightToLeft()) {
					boolean useFlag = HebDateApplication.isFlagBitTwo();
					dateString = useFlag ? hebDate.month.getMonthName(hebDate.monthIndex, useFlag) : FontUtil.toHebrewString(hebDate.month.year + 1, useFlag, false, Prefs.isUseEndLettersInHebrewYears());
				} else {
					dateString = Integer.toString(hebDate.month.year >= 0 ? hebDate.month.year + 1 : hebDate.month.year);
				}
			} else {
				dateString = DateFormatter.formatNumericDate(settings, date2, true, false, false, false);
			}
			return dateString;
		}

		/**
		 * Produces the horizontal-label text when horizontal steps are months. In a right-to-left
		 * Hebrew setup this is the Hebrew year string or the month name; otherwise it is the month
		 * name, or the numeric format with its own flag set.
		 */
		private String formatDateRange(DualCalendarDate date2, boolean hebrew) {
			String dateString;
			StringBuilder sb = new StringBuilder();
			if (hebrew) {
				HebrewDate hebDate = date2.hebrew;
				if (HebDateApplication.isRightToLeft()) {
					boolean useFlag = HebDateApplication.isFlagBitTwo();
					sb.append(useFlag ? FontUtil.toHebrewString(date2.hebrew.month.year + 1, useFlag, false, Prefs.isUseEndLettersInHebrewYears()) : hebDate.month.getMonthName(hebDate.monthIndex, useFlag));
				} else {
					sb.append(hebDate.month.getMonthName(hebDate.monthIndex));
				}
				dateString = sb.toString();
			} else {
				dateString = DateFormatter.formatNumericDate(settings, date2, false, true, false, true);
			}
			return dateString;
		}
	}

    /**
     * onPagerShifted fires after onLayout has rebuilt all children, and onViewSelected fires after
     * rotateChildren installs a new middle.
     */
    public static interface ShiftListener {
        public void onPagerShifted(ShiftLayout pagerView);
        public void onViewSelected(View view);
    }

    /**
     * Gesture axis. NONE lasts until the first scroll of a gesture picks an axis.
     */
    static final class SwipeDirection {
        public static final int NONE = 1;
        public static final int HORIZONTAL = 2;
        public static final int VERTICAL = 3;
    }

    /**
     * Drives dragging, release and fling. It shares swiping, multiTouch, pendingIndex and
     * childViews with the outer layout.
     */
    final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        private float downX = 0;
        private float downY = 0;
        private boolean locked = false;

        /**
         * Set on the first scroll and kept for the rest of the gesture; onDown resets it.
         */
        int direction = SwipeDirection.NONE;

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Nothing can move without a middle page, so the scroll is left unconsumed.
            if (childViews[PageIndex.MIDDLE] == null) return false;
            float deltaX = e2.getX() - e1.getX();
            float deltaY = e2.getY() - e1.getY();
            if (direction == SwipeDirection.NONE) {
                // The axis is chosen from the larger displacement; for example dx = -30 and dy =
                // 10 gives HORIZONTAL.
                direction = Math.abs(deltaX) > Math.abs(deltaY) ? SwipeDirection.HORIZONTAL : SwipeDirection.VERTICAL;
            }
            int swipeIndex;
            if (direction == SwipeDirection.HORIZONTAL) {
                // Dragging left (negative dx) pulls in the right page.
                swipeIndex = deltaX < 0 ? PageIndex.RIGHT : PageIndex.LEFT;
            } else {
                // From here on, deltaX holds the offset along the chosen axis, whichever axis that
                // is.
                deltaX = deltaY;
                swipeIndex = deltaY < 0 ? PageIndex.DOWN : PageIndex.UP;
            }
            // Movement below the touch slop is consumed but ignored until swiping starts; after
            // that, every move follows the finger.
            if (!swiping && Math.abs(deltaX) < touchSlop) {
                return true;
            }
            // With no neighbour in that direction, the gesture is consumed but nothing moves.
            if (childViews[swipeIndex] == null) return true;
            swiping = true;
            // The first call zeroes the cross axis, because its flag is true exactly when the
            // other axis is the drag axis. The second call then moves the drag-axis views to the
            // finger offset without animation.
            animateShift(direction == SwipeDirection.HORIZONTAL, 0, false);
            animateShift(direction == SwipeDirection.VERTICAL, deltaX, false);
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            direction = SwipeDirection.NONE;
            downX = e.getX();
            downY = e.getY();
            swiping = false; // reset swipe flag
            multiTouch = false; // reset multi touch flag

            return super.onDown(e);
        }

        /**
         * Called on ACTION_UP when the detector did not consume it, and from onFling as a
         * fallback. The page changes only if the finger travelled more than half the view size;
         * otherwise everything animates back to 0 with MIDDLE pending. For example, with width
         * 1080, a release 600 px left of the down point targets RIGHT.
         */
        public boolean onSwipeRelease(MotionEvent event) {
            if (!swiping) return false;

            // CASE: multi touch
            if (multiTouch) {
                return false;
            }

            // CASE: middle view is hidden
            if (childViews[PageIndex.MIDDLE] == null) {
                return false;
            }
            // The flag is cleared before the animation starts, so a second release for the same
            // gesture returns early.
            swiping = false;

            // canceled swipes
            int r = PageIndex.MIDDLE;
            float translate = 0;
            int width = getWidth();
            int height = getHeight();

            // CASE: swipe not started
            if (this.direction == SwipeDirection.NONE) {
            	return false;
            }

            // animate left/right
            if (this.direction == SwipeDirection.HORIZONTAL) {
                if (Math.abs(event.getX() - downX) > width/2) {
                    if (event.getX() - downX < 0) {
                        r = PageIndex.RIGHT;
                        translate = -width;
                        // Adds the label width because the right page is laid out at width plus
                        // label width; this total lands the page exactly at x = 0.
                        if (childViews[PageIndex.RIGHT_LABEL] != null) translate -= childViews[PageIndex.RIGHT_LABEL].getWidth();
                    } else {
                        r = PageIndex.LEFT;
                        translate = width;
                        if (childViews[PageIndex.LEFT_LABEL] != null) translate += childViews[PageIndex.LEFT_LABEL].getWidth();
                    }
                }
            } else {
            	// animate up/down
                event.getY();
                if (Math.abs(event.getY() - downY) > height/2) {
                    if (event.getY() - downY < 0) {
                        r = PageIndex.DOWN;
                        translate = -height;
                        if (childViews[PageIndex.DOWN_LABEL] != null) translate -= childViews[PageIndex.DOWN_LABEL].getHeight();
                    } else {
                        r = PageIndex.UP;
                        translate = height;
                        if (childViews[PageIndex.UP_LABEL] != null) translate += childViews[PageIndex.UP_LABEL].getHeight();
                    }
                }
            }

            // CASE: target view is hidden
            if (childViews[r] == null) {
                return true;
            }

            // onAnimationEnd passes this to rotateChildren. A MIDDLE value still rebinds all the
            // other slots there.
            pendingIndex = r;

            animateShift(this.direction == SwipeDirection.HORIZONTAL, 0, false);
            animateShift(this.direction == SwipeDirection.VERTICAL, translate, true);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {

            // CASE: middle view is hidden
            if (childViews[PageIndex.MIDDLE] == null) {
                return false;
            }

            // CASE: animation running
            if (animator.isStarted()) {
                return false;
            }

            int xInt = Math.abs((int)e2.getX() - (int)e1.getX());
            int yInt = Math.abs((int)e2.getY() - (int)e1.getY());
            int nextDirection = Math.abs(velocityX) > Math.abs(velocityY) ? SwipeDirection.HORIZONTAL : SwipeDirection.VERTICAL;
			// An axis needs at least flingDistance pixels of travel and must be the dominant one.
			// For example, with flingDistance 100, dx = 200 and dy = 40 selects HORIZONTAL. A
			// short fling is handled as a plain release.
			if (yInt >= ShiftLayout.this.flingDistance && yInt >= xInt) {
                nextDirection = SwipeDirection.VERTICAL;
            } else if (xInt >= ShiftLayout.this.flingDistance && xInt >= yInt) {
                nextDirection = SwipeDirection.HORIZONTAL;
            } else {
                return onSwipeRelease(e2); // use release instead
            }

            // set direction
            if (this.direction == SwipeDirection.NONE) {
                this.direction = nextDirection;
            }
            // CASE: direction changed
            if (nextDirection != this.direction) {
                return onSwipeRelease(e2);
            }

            int r = PageIndex.MIDDLE;
            boolean vertical = false;

            int deltaX = (int)e2.getX() - (int)e1.getX();
            int deltaY = (int)e2.getY() - (int)e1.getY();

            float translate = 0;
            int width = getWidth();
            int height = getHeight();

            // setup translation
            if (this.direction == SwipeDirection.HORIZONTAL) {
                if (deltaX < 0) {
                    r = PageIndex.RIGHT;
                    translate = -width;
                    if (childViews[PageIndex.RIGHT_LABEL] != null) translate -= childViews[PageIndex.RIGHT_LABEL].getWidth();
                } else {
                    r = PageIndex.LEFT;
                    translate = width;
                    if (childViews[PageIndex.LEFT_LABEL] != null) translate += childViews[PageIndex.LEFT_LABEL].getWidth();
                }
            } else {
                vertical = true;
                if (deltaY < 0) {
                    r = PageIndex.DOWN;
                    translate = -height;
                    if (childViews[PageIndex.DOWN_LABEL] != null) translate -= childViews[PageIndex.DOWN_LABEL].getHeight();
                } else {
                    r = PageIndex.UP;
                    translate = height;
                    if (childViews[PageIndex.UP_LABEL] != null) translate += childViews[PageIndex.UP_LABEL].getHeight();
                }
            }

            float currentTranslate = vertical ? ShiftLayout.this.childViews[PageIndex.MIDDLE].getTranslationY() : ShiftLayout.this.childViews[PageIndex.MIDDLE].getTranslationX();

            // CASE: fling against the current offset -> back to the middle
            if (currentTranslate * translate < -1e-5) {
                r = PageIndex.MIDDLE;
                translate = 0;
            }

            // CASE: target view is hidden
            if (childViews[r] == null) {
                return true;
            }

            pendingIndex = r;

            animateShift(!vertical, 0, false);
            animateShift(vertical, translate, true);
            // Cleared after starting the animation, so a later onSwipeRelease for this gesture
            // does nothing.
            swiping = false;

            return true;
        }

    }

    /**
     * Slot numbers into childViews: 0 to 4 are calendar pages and 5 to 8 are label strips. shiftTo
     * and rotateChildren rely on 1 to 4 being the pages.
     */
    public interface PageIndex {
        int MIDDLE = 0;
        int LEFT = 1;
        int RIGHT = 2;
        int UP = 3;
        int DOWN = 4;
        int LEFT_LABEL = 5;
        int RIGHT_LABEL = 6;
        int UP_LABEL = 7;
        int DOWN_LABEL = 8;
    }

    /**
     * What createView builds for an index: nothing, a calendar page or a label strip.
     */
    interface PageKind {
        int NONE = 0;
        int CALENDAR = 1;
        int LABEL = 2;
    }

    /**
     * Receives onPagerShifted and onViewSelected; may be null.
     */
    private ShiftListener shiftListener = null;
    /**
     * Gets every animation callback forwarded after this view's own handling.
     */
    private Animator.AnimatorListener animationListener = null;

    public void setAnimationListener(Animator.AnimatorListener animationListener) {
        this.animationListener = animationListener;
    }

    public void setShiftListener(ShiftListener shiftListener) {
        this.shiftListener = shiftListener;
	}

	public PageAdapter adapter;
	/**
	 * Indexed by PageIndex. A null slot means no view there, and several checks skip or refuse
	 * moves toward it.
	 */
	public final View[] childViews = new View[9];
    /**
     * The slot to promote to middle when the running animation ends; -1 means none.
     */
    public int pendingIndex = -1;
    /**
     * Replaced by each animated shift. isStarted() on it blocks touches, flings and shiftTo while
     * it runs.
     */
    AnimatorSet animator = new AnimatorSet();
    private boolean swiping = false;
    private boolean multiTouch = false;
    /**
     * Whether children have already received the ACTION_CANCEL substituted for this gesture.
     */
    private boolean cancelSent = false;
    private int touchSlop;
    /**
     * Given in density-independent units here and scaled to pixels in the constructor.
     */
    private int flingDistance = 50;
    private SwipeGestureListener swipeListener = new SwipeGestureListener();
    private GestureDetector gestureDetector;

    public ShiftLayout(Context context) {
        this(context, null, 0);
    }

    public ShiftLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShiftLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        gestureDetector = new GestureDetector(context, swipeListener);

        final ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		float density = context.getResources().getDisplayMetrics().density;
		// Scales the fling threshold to pixels; for example, a density of 2.0 gives 100 px.
		flingDistance = (int)(flingDistance * density);
		// Padding is zeroed because onLayout places children from the full bounds and never reads
		// padding.
		setPadding(0, 0, 0, 0);
    }

    /**
     * Saves the middle page's absolute day in the left field of a Rect, which is Parcelable. The
     * position is always saved as MIDDLE.
     */
    @Override
    public Parcelable onSaveInstanceState() {
    	Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.position = PageIndex.MIDDLE;
        if (adapter != null && childViews[PageIndex.MIDDLE] != null) {
            MonthView monthView = (MonthView) childViews[PageIndex.MIDDLE];
            if (!monthView.calendarView.needsRedraw) {
                throw new IllegalStateException("mViewCalendar not mCursorSet!");
            }
            DualCalendarDate date = monthView.calendarView.monthGrid.getCell();
            int absoluteDayPosition = date.hebrew.absoluteDay;

            Rect dummyRect = new Rect();
            dummyRect.left = absoluteDayPosition;
            ss.adapterState = dummyRect;
        }
        return ss;
    }

    /**
     * Restores only adapter.date. The restored date is used when createView builds a middle page
     * without an existing middle view.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());

        if (adapter != null && ss.adapterState != null && ss.adapterState instanceof Rect) {
        	Rect dummyRect = (Rect) ss.adapterState;
        	int absoluteDayPosition = dummyRect.left;
            // Rebuilds the date from the stored absolute day number.
            adapter.date = new DualCalendarDate(absoluteDayPosition);
        }
    }

    /**
     * initialData must be a DualCalendarDate, or the cast throws a ClassCastException.
     */
    public void setAdapter(PageAdapter adapter, Object initialData) {
        this.adapter = adapter;
        this.adapter.date = (DualCalendarDate) initialData;
    }

    public void setAdapter(PageAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        if (animationListener != null) {
            animationListener.onAnimationStart(animation);
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        if (animationListener != null) {
            animationListener.onAnimationRepeat(animation);
        }
    }

    /**
     * Commits the shift by promoting the pending slot, then posts a pass that re-measures the view
     * at its current size.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        // commit new view bindings
        int r = pendingIndex;
        // pendingIndex is cleared before rotating, so any later end callback without a new target
        // does nothing.
        pendingIndex = -1;
        if (r >= 0 && childViews[r] != null) {
            rotateChildren(r);
            // force relayout
            post(new Runnable() {
                @Override
                public void run() {
					// Skipped while the view has no size yet.
					if (getWidth() == 0 || getHeight() == 0) {
						return;
					}
					// Measures with exact specs of the current size. The visibility is then set to
					// INVISIBLE and restored to its previous value.
					int w = View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY);
					int h = View.MeasureSpec.makeMeasureSpec(getHeight(), View.MeasureSpec.EXACTLY);
					measure(w, h);
					int visibility = ShiftLayout.this.getVisibility();
					ShiftLayout.this.setVisibility(View.INVISIBLE);
					ShiftLayout.this.setVisibility(visibility);
                }
            });
        }
        if (animationListener != null) {
            animationListener.onAnimationEnd(animation);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        if (animationListener != null) {
            animationListener.onAnimationCancel(animation);
        }
    }

    // smooth translation of child
    final void animateShift(boolean vertical, float r, boolean animate) {
        int[] indexes = vertical ? new int[]{
        		PageIndex.MIDDLE, PageIndex.UP, PageIndex.DOWN, PageIndex.UP_LABEL, PageIndex.DOWN_LABEL
        } : new int[] {
        		PageIndex.MIDDLE, PageIndex.LEFT, PageIndex.RIGHT, PageIndex.LEFT_LABEL, PageIndex.RIGHT_LABEL
        };
        if (animate) {
            String propertyName = vertical ? "translationY" : "translationX";
            // Duration scales with the distance left to travel. For example, with width 1080, a
            // middle at -540 and a target of -1200, the distance is 660, giving 660/1080 × 400 ≈
            // 244 ms.
            int durationMs = (int)((vertical ? Math.abs(r-childViews[PageIndex.MIDDLE].getTranslationY()) : Math.abs(r-childViews[PageIndex.MIDDLE].getTranslationX()))/(vertical ? getHeight() : getWidth()) * 400.0F);
            ArrayList<Animator> animatorList = new ArrayList<Animator>();
            for (int i = 0; i < 5; ++i) {
                if (childViews[indexes[i]] != null) animatorList.add(ObjectAnimator.ofFloat(childViews[indexes[i]], propertyName, new float[] {
                    r
                }));
            }
            // The previous set is cancelled before it is replaced, so two sets never drive the
            // same properties.
            animator.cancel();
            animator = new AnimatorSet();
            // Registers this view so that onAnimationEnd can commit pendingIndex.
            animator.addListener(ShiftLayout.this);
            animator.setInterpolator(new DecelerateInterpolator(1));
            animator.playTogether(animatorList);
            animator.setDuration(durationMs);
            animator.start();
        } else {
            for (int i = 0; i < 5; ++i) {
            	View view = childViews[indexes[i]];
                if (view == null) continue;
				if (vertical) {
					view.setTranslationY(r);
				} else {
					view.setTranslationX(r);
				}
            }
        }
    }

    // smooth translation to page
    public final boolean shiftTo(int /*PageIndex*/ pageIndex) {
        // CASE: middle view is hidden
        if (childViews[PageIndex.MIDDLE] == null) return false;
        // CASE: animator is busy
        if (animator.isStarted()) return false;
        // CASE: not central page index
        if (pageIndex <= PageIndex.MIDDLE || pageIndex > PageIndex.DOWN) return false;
        // CASE: target view is hidden
        if (childViews[pageIndex] == null) return true;
        // Only page slots 1 to 4 are accepted. The method returns false without a middle page,
        // while animating, or for other indexes, and returns true without moving if the target
        // slot is empty.
        pendingIndex = pageIndex;
        float r = 0;
        boolean vertical = false;
        switch (pageIndex) {
            case PageIndex.LEFT:
                // A positive shift moves everything right, so the left page, laid out at -(width +
                // left label width), ends at 0.
                r = getWidth();
                if (childViews[PageIndex.LEFT_LABEL] != null) {
                	r += childViews[PageIndex.LEFT_LABEL].getWidth();
                }
                break;
            case PageIndex.RIGHT:
                r = -getWidth();
                if (childViews[PageIndex.RIGHT_LABEL] != null) {
                	r -= childViews[PageIndex.RIGHT_LABEL].getWidth();
                }
                break;
            case PageIndex.UP:
                vertical = true;
                r = getHeight();
                if (childViews[PageIndex.UP_LABEL] != null) {
                	r += childViews[PageIndex.UP_LABEL].getHeight();
                }
                break;
            case PageIndex.DOWN:
                vertical = true;
                r = -getHeight();
                if (childViews[PageIndex.DOWN_LABEL] != null) {
                	r -= childViews[PageIndex.DOWN_LABEL].getHeight();
                }
                break;
        }
        // Zeroes the other axis at once, then animates along the chosen axis.
        animateShift(!vertical, 0, false);
        animateShift(vertical, r, true);
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean callSuper = true;
        int action = event.getActionMasked();
        // A new gesture clears the cancel and multi-touch state.
        if (action == MotionEvent.ACTION_DOWN) {
            cancelSent = false;
			multiTouch = false;
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
			// A second finger during a swipe is hidden from children. Outside a swipe, it switches
			// the gesture to multi-touch, and all further events go straight to the children.
			if (swiping) {
				callSuper = false;
			} else {
				multiTouch = true;
			}
		}
		// CASE: in animation
		if (animator.isStarted()) {
            return true;
		}
		// CASE: multi touch (keep going)
		if (multiTouch) {
			return super.dispatchTouchEvent(event);
		}
		// CASE: swipe detection
		boolean ret = gestureDetector.onTouchEvent(event);
		// Once the detector consumes a scroll or fling, children get this event rewritten to
		// ACTION_CANCEL exactly once, and later events are swallowed.
		if (ret) {
		    if (cancelSent) {
		        return true;
		    } else {
				event.setAction(MotionEvent.ACTION_CANCEL);
				cancelSent = true;
			}
		} else if (action == MotionEvent.ACTION_UP) {
			if (swipeListener.onSwipeRelease(event)) {
				if (cancelSent) {
					return true;
				} else {
					event.setAction(MotionEvent.ACTION_CANCEL);
					cancelSent = true;
				}
			}
		} else if (action == MotionEvent.ACTION_CANCEL) {
			// snap back to the middle page
			if (swiping) {
				// A cancel during a swipe animates the strip back to 0. pendingIndex is not set
				// here, so no rotation follows.
				swiping = false;
				if (swipeListener.direction != SwipeDirection.NONE) {
					animateShift(swipeListener.direction == SwipeDirection.HORIZONTAL, 0, false);
					animateShift(swipeListener.direction == SwipeDirection.VERTICAL, 0, true);
				}
			}
        }
        // Returns the detector's result, instead of the children's, only when a second finger
        // arrived during a swipe.
        return callSuper ? super.dispatchTouchEvent(event) : ret;
    }

    /**
     * Measures this view only; children are measured in measureAndAttach when they are attached.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    	// CASE: no adapter set
		if (this.adapter == null) {
			return;
		}
        boolean init = false;
        // All nine slots are rebuilt when the size changes or no middle exists. Index 0 is built
        // first so the other slots derive from its date, and each old view is removed before its
        // replacement is attached.
        if (changed || childViews[PageIndex.MIDDLE] == null) {
            init = true;
            for (int i = 0; i < 9; ++i) {
                View view = adapter.createView(this, childViews[PageIndex.MIDDLE], i, null);
                view.setFocusable(i == PageIndex.MIDDLE);
                if (childViews[i] != null) removeViewInLayout(childViews[i]);
                measureAndAttach(view);
                childViews[i] = view;
            }
        }
        // labels are laid out first, their sizes push the outer pages further away
        int[] heights = new int[9];
        // Iterates downward so label slots 5 to 8 record their sizes before page slots 1 to 4 use
        // them. heights stores widths for the left and right labels and heights for the up and
        // down labels. For example, with left 0, right 1080 and a right label 120 wide, the right
        // page gets x = 1200.
        for (int i = 8; i >= 0; --i) {
            View view = childViews[i];
            if (view == null) continue;
			int x = 0;
			int y = 0;
            int w = view.getMeasuredWidth();
            int h = view.getMeasuredHeight();
            switch (i) {
            case PageIndex.LEFT:
                x = left - right - heights[PageIndex.LEFT_LABEL];
                break;
            case PageIndex.RIGHT:
                x = right - left + heights[PageIndex.RIGHT_LABEL];
                break;
            case PageIndex.UP:
                y = top - bottom - heights[PageIndex.UP_LABEL];
                break;
            case PageIndex.DOWN:
                y = bottom - top + heights[PageIndex.DOWN_LABEL];
                break;
            case PageIndex.LEFT_LABEL:
                x = left - w;
				heights[PageIndex.LEFT_LABEL] = w;
				break;
            case PageIndex.RIGHT_LABEL:
                x = right - left;
				heights[PageIndex.RIGHT_LABEL] = w;
				break;
            case PageIndex.UP_LABEL:
                y = top - h;
				heights[PageIndex.UP_LABEL] = h;
				break;
            case PageIndex.DOWN_LABEL:
                y = bottom - top;
				heights[PageIndex.DOWN_LABEL] = h;
				break;
            default:
                break;
            }
            view.layout(left + x, top + y, left + x + w, top + y + h);
        }
        /* invalidate screen cache */
        invalidate();

        // The listener is told only after a full rebuild, not after a plain re-layout.
        if (init && shiftListener != null) {
            shiftListener.onPagerShifted(this);
        }
    }

    /**
     * Makes slot r the new middle and moves the old middle to the opposite slot, where it is kept.
     * For RIGHT, the right page becomes the middle, the old middle moves to LEFT, and the old left
     * view moves to RIGHT to be rebound.
     */
    public final void rotateChildren(int r) {
        View viewPrevious = childViews[0];
        childViews[PageIndex.MIDDLE] = childViews[r];
        CASE:
        switch (r) {
            case PageIndex.RIGHT:
                childViews[PageIndex.RIGHT] = childViews[PageIndex.LEFT];
                childViews[PageIndex.LEFT] = viewPrevious;
                r = PageIndex.LEFT;
				break;
            case PageIndex.LEFT:
                childViews[PageIndex.LEFT] = childViews[PageIndex.RIGHT];
                childViews[PageIndex.RIGHT] = viewPrevious;
                r = PageIndex.RIGHT;
				break;
            case PageIndex.DOWN:
                childViews[PageIndex.DOWN] = childViews[PageIndex.UP];
                childViews[PageIndex.UP] = viewPrevious;
                r = PageIndex.UP;
				break;
            case PageIndex.UP:
                childViews[PageIndex.UP] = childViews[PageIndex.DOWN];
                childViews[PageIndex.DOWN] = viewPrevious;
                r = PageIndex.DOWN;
				break;
            default:
                // For a non-page index such as MIDDLE, the slot takes the old middle back, no slot
                // is kept, and every other slot is rebound.
                childViews[r] = viewPrevious;
                r = -1; // no opposite page to keep
				break CASE;
        }
        for (int i = 0; i < 9; ++i) {
        	View view = childViews[i];
            if (i == PageIndex.MIDDLE || i == r) {
                // no change
            } else {
                // Passes the slot's current view as the recycle view, so existing views are
                // rebound rather than recreated. A new view is attached only when the slot was
                // empty.
                view = adapter.createView(ShiftLayout.this, childViews[PageIndex.MIDDLE], i, view);
                view.setFocusable(false);
                if (view != childViews[i]) {
                    if (childViews[i] != null) removeViewInLayout(childViews[i]);
                    measureAndAttach(view);
                }
                childViews[i] = view;
            }
            // Translations are reset; the views then sit at their old slots' layout positions
            // until onLayout places them by their new slot index.
            if (view != null) {
                view.setTranslationX(0);
                view.setTranslationY(0);
            }
        }
        // Focus moves from the old middle to the new one, and the listener learns which view is
        // now selected.
        viewPrevious.setFocusable(false);
        View currentView = childViews[PageIndex.MIDDLE];
        currentView.setFocusable(true);
        currentView.requestFocus();
        if (shiftListener != null) shiftListener.onViewSelected(childViews[PageIndex.MIDDLE]);
    }

    /**
     * Measures the child against this container's current size according to its layout params,
     * then appends it without triggering a layout request. For example, MATCH_PARENT on a 1080 px
     * wide container gives an EXACTLY 1080 spec. Any other negative size leaves that spec at 0.
     */
    private void measureAndAttach(View child) {
        if (child == null) return;
        LayoutParams params = child.getLayoutParams();
        int w = 0;
        int h = 0;
        if (params.width == LayoutParams.MATCH_PARENT) {
            w = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
        } else if (params.width == LayoutParams.WRAP_CONTENT) {
            w = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST);
        } else if (params.width >= 0) {
            w = MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY);
        }
        if (params.height == LayoutParams.MATCH_PARENT) {
            h = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);
        } else if (params.height == LayoutParams.WRAP_CONTENT) {
            h = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST);
        } else if (params.height >= 0) {
            h = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
        }
        child.measure(w, h);
        addViewInLayout(child, -1, params);
    }

}
