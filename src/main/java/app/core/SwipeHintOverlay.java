/*
 * Manages hint views attached to parent edges that slide off screen and back, sharing one hide
 * timer. Each addTarget call finds the edge its view is aligned to and moves the shared
 * swipe_hint_target view to that edge. It can wrap the view in a HintLayout that reacts to touch
 * and focus, and it schedules a hide 2500 ms later. animateHints slides all entries together and
 * flips visible. HideHintRunnable, HintLayout and HintFocusListener drive the overlay through the
 * package-visible handler, hideRunnable, visible and animatorSet fields.
 */
package app.core;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.nortetec.hebdate.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;

public final class SwipeHintOverlay {

    static final class HintEntry {

        int gravity;
        boolean withMargin;
        View view;
        boolean visible;
        boolean tappable;
    }

    /**
     * One entry per addTarget call, in call order; animateHints walks all of them.
     */
    private ArrayList<HintEntry> hints;
    /**
     * Replaced on every animateHints run that has animators; HintLayout checks isStarted on it to
     * ignore touches during an animation.
     */
    AnimatorSet animatorSet;
    /**
     * Shared view that each addTarget call re-aligns to the edge of the latest added view.
     */
    View target;
    public ActivityHolder listener;
    /**
     * True while hints are on screen; addTarget copies it from the entry just added, and
     * animateHints flips it.
     */
    boolean visible;
    /**
     * Posts hideRunnable 2500 ms ahead; every shown scheduling first removes any pending post, so
     * at most one hide is queued.
     */
    Handler handler;
    HideHintRunnable hideRunnable;
    private boolean rtl;
    private int dpSize;
    /**
     * Starts equal to dpSize, which is 16 for the special layout and 8 otherwise, and holds that
     * raw value until addTarget converts it to pixels.
     */
    private int pxSize;

    /**
     * Handler() binds to the Looper of the constructing thread, so the hide timer runs on that
     * thread.
     */
    public SwipeHintOverlay()
    {
        hints = new ArrayList<HintEntry>();
        animatorSet = new AnimatorSet();
        listener = null;
        visible = false;
        dpSize = Prefs.isSpecialLayout() ? 16 : 8;
        pxSize = dpSize;
        handler = new Handler();
        hideRunnable = new HideHintRunnable(this);
    }

    /**
     * Wraps a MainActivity reference for the public listener field, which the constructor sets to
     * null.
     */
    public static final class ActivityHolder
    {

        public ActivityHolder(MainActivity mainactivity)
        {
            activity = mainactivity;
        }

        MainActivity activity;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public final void addTarget(MainActivity mainActivity, RelativeLayout parentLayout, int resId, boolean withMargin, boolean visible, boolean tappable){
        HintEntry entry = new HintEntry();
        DisplayMetrics displayMetrics = mainActivity.getResources().getDisplayMetrics();
        // Converts dp to px with rounding. Example: 8 dp at density 1.5 gives 12.5, which is
        // truncated to 12.
        pxSize = (int)((float)dpSize * displayMetrics.density + 0.5);
        rtl = false;
        // Layout direction and the two extra rule indices are read only on API 17 or later; on
        // older versions rtl stays false.
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        boolean hasStartEnd = false;
        if(sdk_int >= 17)
            hasStartEnd = true;
        if(hasStartEnd && mainActivity.getResources().getConfiguration().getLayoutDirection() == 1)
            rtl = true;
        View view = parentLayout.findViewById(resId);
        target = parentLayout.findViewById(R.id.swipe_hint_target);
        int gravity = 48;

        // derive the edge the view is aligned to from its layout rules
        int[] rules = ((RelativeLayout.LayoutParams)view.getLayoutParams()).getRules();
        // The first non-zero rule among the checked indices wins, and with none the gravity stays
        // 48. The two indices read only on API 17 or later map to 3 or 5, and the mapping swaps
        // when rtl is set. animateHints treats 48 and 80 as vertical and slides 48 and 3 in the
        // negative direction.
        if(rules[10] != 0)
            gravity = 48;
        else
        if(rules[12] != 0)
            gravity = 80;
        else
        if(hasStartEnd && rules[20] != 0)
        {
            if(rtl)
                gravity = 5;
            else
                gravity = 3;
        } else
        if(hasStartEnd && rules[21] != 0)
        {
            if(rtl)
                gravity = 3;
            else
                gravity = 5;
        } else
        if(rules[9] != 0)
            gravity = 3;
        else
        if(rules[11] != 0)
            gravity = 5;
        else
            gravity = 48;
        RelativeLayout.LayoutParams targetParams = (RelativeLayout.LayoutParams)target.getLayoutParams();
        // Aligns target to the same edge as the view. For each gravity one rule is cleared to 0
        // and another set to -1, and the 3 and 5 cases also clear a rule that depends on rtl.
        if(gravity == 48)
        {
            targetParams.addRule(6, 0);
            targetParams.addRule(10, -1);
        } else
        if(gravity == 80)
        {
            targetParams.addRule(8, 0);
            targetParams.addRule(12, -1);
        } else
        if(gravity == 3)
        {
            targetParams.addRule(5, 0);
            if(hasStartEnd)
            {
                int clearedRule;
                if(rtl)
                    clearedRule = 19;
                else
                    clearedRule = 18;
                targetParams.addRule(clearedRule, 0);
            }
            targetParams.addRule(9, -1);
        } else
        if(gravity == 5)
        {
            targetParams.addRule(7, 0);
            if(hasStartEnd)
            {
                int clearedRule;
                if(rtl)
                    clearedRule = 18;
                else
                    clearedRule = 19;
                targetParams.addRule(clearedRule, 0);
            }
            targetParams.addRule(11, -1);
        }
        // Only the margin on the gravity's edge grows by pxSize, and the other margins keep their
        // values. Example: gravity 5 with pxSize 16 adds 16 to the right margin.
        if(withMargin)
        {
            int topMargin = targetParams.topMargin;
            if(gravity == 48)
                topMargin += pxSize;
            int leftMargin;
            if(gravity == 3)
                leftMargin = pxSize;
            else
                leftMargin = 0;
            int rightMargin;
            if(gravity == 5)
                rightMargin = pxSize;
            else
                rightMargin = 0;
            int bottomMargin;
            if(gravity == 80)
                bottomMargin = pxSize;
            else
                bottomMargin = 0;
            targetParams.setMargins(leftMargin + targetParams.leftMargin, topMargin, rightMargin + targetParams.rightMargin, bottomMargin + targetParams.bottomMargin);
        }
        // requestLayout makes the changed rules and margins take effect.
        target.setLayoutParams(targetParams);
        target.requestLayout();
        if(withMargin)
        {
            // The view moves into a new HintLayout that takes over its layout params and position,
            // and the wrapper then becomes the entry's view. The focus listener is registered only
            // outside the special layout.
            HintLayout hintlayout = new HintLayout(this,parentLayout.getContext());
            android.view.ViewTreeObserver.OnGlobalFocusChangeListener focusListener;
            if(!Prefs.isSpecialLayout())
            {
                android.view.ViewTreeObserver observer = hintlayout.getViewTreeObserver();
                focusListener = new HintFocusListener(this,hintlayout);
                observer.addOnGlobalFocusChangeListener(focusListener);
            }
            ViewGroup.LayoutParams viewParams = view.getLayoutParams();
            // The view must leave its parent before it is added to the wrapper, because Android
            // rejects adding a view that already has a parent.
            parentLayout.removeView(view);
            hintlayout.addView(view);
            parentLayout.addView(hintlayout, viewParams);
            hintlayout.bringToFront();
            view = hintlayout;
        }
        view.bringToFront();
        entry.view = view;
        entry.gravity = gravity;
        entry.withMargin = withMargin;
        entry.visible = visible;
        entry.tappable = tappable;
        hints.add(entry);
        // The overlay's state follows the entry just added, and the hide timer restarts on every
        // call.
        this.visible = visible;
        if(visible)
            view.setVisibility(View.VISIBLE);
        else
            view.setVisibility(View.INVISIBLE);
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 2500L);
    }

    /**
     * With automatic set, only entries added as visible animate. When shown, each hint slides off by
     * its size. When hidden, each slides back to 0. The visible flag is then toggled.
     */
    public final void animateHints(boolean automatic){
        View lastTappable = null;
        ArrayList animators = new ArrayList(hints.size());
        Iterator iterator = hints.iterator();
        for(;iterator.hasNext();){
	        HintEntry entry = (HintEntry)iterator.next();
	        View hintView = entry.view;
	        // Entries added as not visible are skipped on automatic runs, but a call with false
	        // animates them too.
	        if(automatic && !entry.visible);
	        else
	        {
	        hintView.setVisibility(View.VISIBLE);
	        if(entry.tappable)
	            lastTappable = entry.view;
	        int offset;
	        boolean vertical;
	        String propertyName;
	        offset= 0;
	        if(entry.gravity == 48)
	            vertical = true;
	        else
	        if(entry.gravity == 80)
	            vertical = true;
	        else
	            vertical = false;
	        if(vertical)
	            propertyName = "translationY";
	        else
	            propertyName = "translationX";
	        // slide out towards the edge the hint is attached to
	        if(visible)
	        {
	            // Example: width 100, pxSize 16, margin on and gravity 3 give -84; with gravity 5
	            // the result is 84.
	            if(vertical)
	                offset = hintView.getHeight();
	            else
	                offset = hintView.getWidth();
	            if(entry.withMargin)
	                offset -= pxSize;
	            if(entry.gravity == 48 || entry.gravity == 3)
	                offset = -offset;
	        }
	        Animator animator = ObjectAnimator.ofFloat(hintView, propertyName, new float[] {
	            offset
	        });
	        animators.add(animator);
	        }
    }

    // With nothing to animate, visible, animatorSet and the timer are all left unchanged.
    if(animators.size() == 0)
        return;
    animatorSet = new AnimatorSet();
    animatorSet.playTogether(animators);
    AnimatorSet animatorset = animatorSet;
    // The duration follows the state before the flip: 600 ms when hiding and 300 ms when showing.
    long duration;
    if(visible)
        duration = 600L;
    else
        duration = 300L;
    animatorset.setDuration(duration);
    boolean nowVisible;
    if(!visible)
        nowVisible = true;
    else
        nowVisible = false;
    visible = nowVisible;
    // lastTappable is the last tappable entry animated in this run, or null if there is none.
    FocusAnimatorListener endListener = new FocusAnimatorListener(this,lastTappable);
    animatorSet.addListener(endListener);
    animatorSet.start();
    // Only an automatic show restarts the hide timer; a call with false never schedules a hide
    // here.
    if(automatic && visible)
    {
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 2500L);
    }
    }
}
