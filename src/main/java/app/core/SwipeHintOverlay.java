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

/**
 * Slides hint views in and out from the parent edge they are aligned to. They hide automatically
 * 2500 ms after they are shown or touched.
 */
public final class SwipeHintOverlay {

    static final class HintEntry {

        int gravity;
        boolean withMargin;
        View view;
        boolean visible;
        boolean tappable;
    }

    private ArrayList<HintEntry> hints;
    AnimatorSet animatorSet;
    View target;
    public ActivityHolder listener;
    boolean visible;
    Handler handler;
    HideHintRunnable hideRunnable;
    private boolean rtl;
    private int dpSize;
    private int pxSize;

    public SwipeHintOverlay()
    {
        hints = new ArrayList<HintEntry>();
        animatorSet = new AnimatorSet();
        listener = null;
        visible = false;
        // The edge margin is 16 dp on large screens and 8 dp otherwise. It is converted to px in
        // addTarget.
        dpSize = Prefs.isSpecialLayout() ? 16 : 8;
        pxSize = dpSize;
        handler = new Handler();
        hideRunnable = new HideHintRunnable(this);
    }

    public static final class ActivityHolder
    {

        public ActivityHolder(MainActivity mainactivity)
        {
            activity = mainactivity;
        }

        MainActivity activity;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public final void addTarget(MainActivity mainActivity, RelativeLayout relativelayout, int resId, boolean withMargin, boolean visible, boolean tappable){
        HintEntry hintentry = new HintEntry();
        DisplayMetrics displayMetrics = mainActivity.getResources().getDisplayMetrics();
        // Rounds to the nearest pixel. Example: 8 dp at density 1.5 gives 12 px.
        pxSize = (int)((float)dpSize * displayMetrics.density + 0.5);
        rtl = false;
        // Layout direction and the START/END rules exist only from API 17.
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        boolean flag2 = false;
        if(sdk_int >= 17)
            flag2 = true;
        if(flag2 && mainActivity.getResources().getConfiguration().getLayoutDirection() == 1)
            rtl = true;
        View view = relativelayout.findViewById(resId);
        target = relativelayout.findViewById(R.id.swipe_hint_target);
        int gravity = 48;

        // derive the edge the view is aligned to from its layout rules
        int[] rules = ((RelativeLayout.LayoutParams)view.getLayoutParams()).getRules();
        // RelativeLayout rule indexes: 10 top, 12 bottom, 20 start, 21 end, 9 left, 11 right.
        // Gravity values are 48 top, 80 bottom, 3 left and 5 right. In RTL, start maps to the
        // right.
        if(rules[10] != 0)
            gravity = 48;
        else
        if(rules[12] != 0)
            gravity = 80;
        else
        if(flag2 && rules[20] != 0)
        {
            if(rtl)
                gravity = 5;
            else
                gravity = 3;
        } else
        if(flag2 && rules[21] != 0)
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
        // The target is pinned to the same parent edge. Alignment to a sibling on that side (0
        // removes a rule) is cleared first so the two rules cannot conflict.
        RelativeLayout.LayoutParams layoutparams = (RelativeLayout.LayoutParams)target.getLayoutParams();
        if(gravity == 48)
        {
            layoutparams.addRule(6, 0);
            layoutparams.addRule(10, -1);
        } else
        if(gravity == 80)
        {
            layoutparams.addRule(8, 0);
            layoutparams.addRule(12, -1);
        } else
        if(gravity == 3)
        {
            layoutparams.addRule(5, 0);
            if(flag2)
            {
                int j;
                if(rtl)
                    j = 19;
                else
                    j = 18;
                // In RTL the left side is the end, so ALIGN_END (19) is cleared instead of
                // ALIGN_START (18).
                layoutparams.addRule(j, 0);
            }
            layoutparams.addRule(9, -1);
        } else
        if(gravity == 5)
        {
            layoutparams.addRule(7, 0);
            if(flag2)
            {
                int k;
                if(rtl)
                    k = 18;
                else
                    k = 19;
                layoutparams.addRule(k, 0);
            }
            layoutparams.addRule(11, -1);
        }
        // The target's margin grows by pxSize on the hint's edge only. The existing margins are
        // added on top.
        if(withMargin)
        {
            int topMargin = layoutparams.topMargin;
            if(gravity == 48)
                topMargin += pxSize;
            int leftMargin;
            if(gravity == 3)
                leftMargin = pxSize;
            else
                leftMargin = 0;
            int padding;
            if(gravity == 5)
                padding = pxSize;
            else
                padding = 0;
            int bottomMargin;
            if(gravity == 80)
                bottomMargin = pxSize;
            else
                bottomMargin = 0;
            layoutparams.setMargins(leftMargin + layoutparams.leftMargin, topMargin, padding + layoutparams.rightMargin, bottomMargin + layoutparams.bottomMargin);
        }
        target.setLayoutParams(layoutparams);
        target.requestLayout();
        if(withMargin)
        {
            // Wraps the view in a HintLayout that takes its original layout params, so touches and
            // focus on it can reveal the hints. The focus listener is added only on screens that
            // are not large.
            HintLayout hintlayout = new HintLayout(this,relativelayout.getContext());
            android.view.ViewTreeObserver.OnGlobalFocusChangeListener onglobalfocuschangelistener;
            if(!Prefs.isSpecialLayout())
            {
                android.view.ViewTreeObserver viewtreeobserver = hintlayout.getViewTreeObserver();
                onglobalfocuschangelistener = new HintFocusListener(this,hintlayout);
                viewtreeobserver.addOnGlobalFocusChangeListener(onglobalfocuschangelistener);
            }
            ViewGroup.LayoutParams layout = view.getLayoutParams();
            // The view must leave its parent before it is added to the wrapper.
            relativelayout.removeView(view);
            hintlayout.addView(view);
            relativelayout.addView(hintlayout, layout);
            hintlayout.bringToFront();
            view = hintlayout;
        }
        view.bringToFront();
        hintentry.view = view;
        hintentry.gravity = gravity;
        hintentry.withMargin = withMargin;
        hintentry.visible = visible;
        hintentry.tappable = tappable;
        hints.add(hintentry);
        // The overlay's visible flag follows the most recently added target.
        this.visible = visible;
        // Uses VISIBLE (0) or INVISIBLE (4). INVISIBLE keeps the view's size, so the slide
        // distance can still be measured.
        if(visible)
            view.setVisibility(View.VISIBLE);
        else
            view.setVisibility(View.INVISIBLE);
        // Removing the callback first keeps only one 2500 ms hide timer pending.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 2500L);
    }

    /**
     * With flag set, only entries added as visible animate. When shown, each hint slides off by
     * its size. When hidden, each slides back to 0. The visible flag is then toggled.
     */
    public final void animateHints(boolean flag){
        View view = null;
        ArrayList arraylist = new ArrayList(hints.size());
        Iterator iterator = hints.iterator();
        for(;iterator.hasNext();){
	        HintEntry hintentry = (HintEntry)iterator.next();
	        View view1 = hintentry.view;
	        if(flag && !hintentry.visible);
	        else
	        {
	        view1.setVisibility(View.VISIBLE);
	        // The view of the last tappable entry goes to the end listener.
	        if(hintentry.tappable)
	            view = hintentry.view;
	        int i;
	        boolean flag3;
	        String propertyName;
	        i= 0;
	        if(hintentry.gravity == 48)
	            flag3 = true;
	        else
	        if(hintentry.gravity == 80)
	            flag3 = true;
	        else
	            flag3 = false;
	        if(flag3)
	            propertyName = "translationY";
	        else
	            propertyName = "translationX";
	        // slide out towards the edge the hint is attached to
	        if(visible)
	        {
	            if(flag3)
	                i = view1.getHeight();
	            else
	                i = view1.getWidth();
	            // Example: a 100 px top hint with a 12 px margin moves to -88.
	            if(hintentry.withMargin)
	                i -= pxSize;
	            if(hintentry.gravity == 48 || hintentry.gravity == 3)
	                i = -i;
	        }
	        Animator animator = ObjectAnimator.ofFloat(view1, propertyName, new float[] {
	            i
	        });
	        arraylist.add(animator);
	        }
    }

    // With nothing to animate, visible stays unchanged.
    if(arraylist.size() == 0)
        return;
    animatorSet = new AnimatorSet();
    animatorSet.playTogether(arraylist);
    AnimatorSet animatorset = animatorSet;
    long l;
    // Hiding takes 600 ms and showing takes 300 ms. At this point visible still holds the
    // pre-toggle state.
    if(visible)
        l = 600L;
    else
        l = 300L;
    animatorset.setDuration(l);
    boolean flag1;
    if(!visible)
        flag1 = true;
    else
        flag1 = false;
    visible = flag1;
    FocusAnimatorListener focusanimatorlistener = new FocusAnimatorListener(this,view);
    animatorSet.addListener(focusanimatorlistener);
    animatorSet.start();
    // After an automatic reveal, the hide timer is scheduled again.
    if(flag && visible)
    {
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 2500L);
    }
    }
}
