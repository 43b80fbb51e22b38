/*
 * Pager adapter that hands out day cells and recycles them. A cell sits in the active list when
 * instantiated, moves to the attached list once finishUpdate adds it to the container, and goes to
 * a pool of at most four when destroyed. instantiateItem passes the newest pooled cell, or null,
 * to createView for reuse. Positions stamped on the cells answer getItemPosition, and
 * setPrimaryItem tells the old and new primary day views about the selection change.
 */
package app.core;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

public abstract class DayPagerAdapter3 extends PagerAdapter {
    private final int cacheSize = 4;
    private ArrayList<DayCell> activeCells = new ArrayList();
    private ArrayList<DayCell> attachedCells = new ArrayList(5);
    /**
     * Current primary page; it is only changed through setPrimaryItem.
     */
    View primaryItem;
    private ArrayList<DayCell> recycledCells = new ArrayList(4);

    /**
     * Subclasses build or refill a cell for the position; the second argument is a recycled cell
     * or null.
     */
    public abstract DayFragment.DayView createView(int i, DayCell dayCell);

    public abstract static class DayCell extends LinearLayout {
        abstract int getPosition();

        abstract void setPosition(int i);

        public DayCell(Context context) {
            super(context);
        }
    }

    // Attaches the cells created since the last update to the container.
    @Override
    public final void finishUpdate(ViewGroup container) {
        // Walking from the end adds cells to the container in reverse order of instantiation.
        for (int i = this.activeCells.size() - 1; i >= 0; i--) {
            DayCell dayCell = this.activeCells.remove(i);
            container.addView(dayCell);
            this.attachedCells.add(dayCell);
        }
    }

    @Override
    public final Object instantiateItem(ViewGroup viewGroup, int position) {
        DayCell recycledView = null;
        int recycledSize = this.recycledCells.size();
        if (recycledSize > 0) {
            recycledView = this.recycledCells.remove(recycledSize - 1);
        }
        DayFragment.DayView dayView = createView(position, recycledView);
        // The position is stamped on the cell so getItemPosition can report it later.
        dayView.setPosition(position);
        this.activeCells.add(dayView);
        return dayView;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        DayCell aView = (DayCell) object;
        container.removeView(aView);
        this.attachedCells.remove(aView);
        if (this.recycledCells.size() < 4) {
            this.recycledCells.add(aView);
        }
    }

    @Override
    public final void startUpdate(ViewGroup container) {
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return ((DayCell) object) == view;
    }

    @Override
    public final void notifyDataSetChanged() {
        // Marking every attached cell with -2, PagerAdapter.POSITION_NONE, makes getItemPosition
        // report them all as gone, so the pager destroys and rebuilds every page.
        for (DayCell attachedCell : this.attachedCells) {
            if (attachedCell != null) {
                attachedCell.setPosition(-2);
            }
        }
        super.notifyDataSetChanged();
    }

    @Override
    public final int getItemPosition(Object object) {
        return ((DayCell) object).getPosition();
    }

    @Override
    public final void setPrimaryItem(ViewGroup container, int position, Object aObject) {
        if (aObject != this.primaryItem) {
            if (this.primaryItem instanceof DayFragment.DayView) {
                ((DayFragment.DayView) this.primaryItem).onSelectionChanged(false);
            }
            this.primaryItem = (View) aObject;
            if (this.primaryItem instanceof DayFragment.DayView) {
                ((DayFragment.DayView) this.primaryItem).onSelectionChanged(true);
            }
        }
    }

    /**
     * Returns a new list holding active, then attached, then pooled cells; changing it does not
     * alter the adapter's own lists.
     */
    public final ArrayList<DayCell> getAllCells() {
        ArrayList<DayCell> allCells = new ArrayList();
        allCells.addAll(this.activeCells);
        allCells.addAll(this.attachedCells);
        allCells.addAll(this.recycledCells);
        return allCells;
    }
}
