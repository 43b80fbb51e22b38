/*
 * Bar of navigation icons, one for each view type. onCreateView shows an icon only when its
 * orientation-specific preference is on, which is the default, and the host activity lists that
 * view type. It tints each visible icon and layers it over a button background, and it hides the
 * whole bar if no icon is visible. Clicking an icon selects it and tells the host to switch pages.
 * selectItem remembers the selection so it can be applied once the view exists.
 */
package app.core;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nortetec.hebdate.R;

// Navigation icons for switching between the views.
public final class NavigatorFragment extends Fragment implements View.OnClickListener {

    NavigatorLayout container;
    /**
     * The position i in this array is what DateHeader.getDayOrder converts to a view type, and it
     * is also the suffix of the preference key.
     */
    private final int[] navigatorIds = {
            R.id.navigator_day,
            R.id.navigator_week,
            R.id.navigator_month,
            R.id.navigator_agenda,
            R.id.navigator_workweek,
            R.id.navigator_pager,
            R.id.navigator_month_pager
    };

    /**
     * -1 matches no type, so no icon starts selected until selectItem runs.
     */
    private int selectedTag = -1;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        container = (NavigatorLayout) inflater.inflate(R.layout.cmp_navigator, parent, false);
        int order;
        boolean hasVisibleItem = false;
        SharedPreferences sp = Prefs.sharedPrefs(inflater.getContext());
        // For example, item 2 in landscape reads the preference
        // "preferences_navigator_land_item_2".
        String prefix = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? "preferences_navigator_land_item_" : "preferences_navigator_port_item_";
        int[] viewOrder = ((AdFragment.FragmentHost) getActivity()).getFragmentTypes();
        for (int i = navigatorIds.length-1; i >= 0; i--) {
            order = DateHeader.getDayOrder(i);
            boolean isVisible = sp.getBoolean(prefix + i, true)
                    && CalendarUtils.contains(viewOrder, order);
            ImageView arrow = (ImageView) container.findViewById(navigatorIds[i]);
            // The tag is set on hidden icons too, so selectItem still finds them by type.
            arrow.setTag(R.id.tag_day_type, order);
            boolean selected = order == selectedTag;
            arrow.setSelected(selected);
            if (isVisible) {
                arrow.setOnClickListener(this);
                hasVisibleItem = true;

                Drawable d = arrow.getDrawable();
                d = DrawableCompat.wrap(d);
                DrawableCompat.setTint(d, ContextCompat
                        .getColor(container.getContext(), R.color.navigator_icon_selected));
                Drawable[] drawables = {
                        ContextCompat.getDrawable(container.getContext(),
                                R.drawable.cmp_navigator_button),
                        d
                };
                LayerDrawable drawable = new LayerDrawable(drawables);
                int padding = getResources().getDimensionPixelSize(R.dimen.symbol_small);
                // Insets the tinted icon by the small symbol size on each side, inside the button
                // background layer.
                drawable.setLayerInset(1, padding, padding, padding, padding);
                arrow.setImageDrawable(drawable);
            } else {
                arrow.setVisibility(View.GONE);
            }
        }
        if (!hasVisibleItem) {
            container.setVisibility(View.GONE);
        }
        return container;
    }

    @Override
    public final void onClick(View view) {
        // Views with no type tag are ignored.
        Integer tag = (Integer) view.getTag(R.id.tag_day_type);
        if (tag == null) {
            // No tag was found for the clicked view, do nothing.
        } else {
            selectItem(tag);
            ((AdFragment.FragmentHost) getActivity()).setPageIndex(tag);
        }
    }

    /**
     * Stores the type before checking the view, so a selection made before onCreateView is applied
     * when the icons are built.
     */
    public final void selectItem(int tag) {
        selectedTag = tag;
        if (container == null) {
            // The view has not been created yet.
            return;
        }
        for (int i = container.getChildCount()-1; i >= 0; i--) {
            Integer dayTag = null;

            View v = container.getChildAt(i);
            if (v != null) {
                dayTag = (Integer) v.getTag(R.id.tag_day_type);
            }

            if (dayTag != null) {
                // dayTag is unboxed here, so the values are compared rather than the objects. The
                // matching icon also requests focus.
                v.setSelected(dayTag == tag);
                if (dayTag == tag) {
                    v.requestFocus();
                }
            }
        }
    }
}
