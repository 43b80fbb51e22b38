/*
 * Runnable driven by a drawer layout's drag callback. It picks the drawer on the callback's edge
 * and slides it in until the dragger's edge size shows, but only when that drawer is unlocked and
 * farther off screen than that. It then marks the drawer as peeking, closes the other drawer and
 * sends ACTION_CANCEL to the layout's children, at most once while the layout's canceled flag
 * stays set.
 */
package app.core;

import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

final class DrawerCloseTask implements Runnable {

    /**
     * Everything the task reads or drives comes through this callback: gravity, dragger, layout
     * and closeOtherDrawer.
     */
    final DrawerLayout.ViewDragCallback state;

    DrawerCloseTask(DrawerLayout.ViewDragCallback state) {
        this.state = state;
    }

    @Override
    public final void run() {
        // Slides the drawer of the touched edge partly into view and cancels the children's touches.
        final boolean mainDrawerLeft = ( this.state.absGravity == Gravity.LEFT );
        // Edge size in pixels is how much of the drawer shows while it peeks.
        final int x = this.state.dragger.edgeSize;


        final View touchedDrawer;
        final int drawerPeekDistance;
        if (mainDrawerLeft) {
            touchedDrawer = this.state.drawer.findDrawerWithGravity( Gravity.LEFT);
            // A left drawer peeks when its left edge sits at x minus its width: width 300 and x 20
            // give -280, which leaves 20 px on screen. With no drawer the value is never used,
            // because of the null check below.
            drawerPeekDistance = x + (( null != touchedDrawer ) ? -touchedDrawer.getWidth() : 0);
        } else {
            touchedDrawer = this.state.drawer.findDrawerWithGravity( Gravity.RIGHT );
            // A right drawer peeks when its left edge sits x short of the layout's width: 1080 -
            // 20 = 1060.
            drawerPeekDistance = this.state.drawer.getWidth() - x;
        }

        if (null != touchedDrawer){

            // A closed left drawer at -300 is below -280, so it slides in. A drawer already at or
            // past the peek position stays where it is.
            final boolean startedWayOffScreen = ( mainDrawerLeft ) ? ( touchedDrawer.getLeft() < drawerPeekDistance ) : ( touchedDrawer.getLeft() > drawerPeekDistance );

            // Lock mode 0 is DrawerLayout's unlocked mode, so a locked drawer never peeks.
            if (startedWayOffScreen && this.state.drawer.getDrawerLockMode( touchedDrawer) == 0) {
                final DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) touchedDrawer
                        .getLayoutParams();
                this.state.dragger.smoothSlideViewTo(touchedDrawer, drawerPeekDistance, touchedDrawer.getTop());
                lp.isPeeking = true;
                this.state.drawer.invalidate();

                this.state.closeOtherDrawer();

                final DrawerLayout drawer = this.state.drawer;
                // While this flag is true, the cancel is not sent again.
                if (!drawer.childrenCanceledTouch) {
                    final long now = SystemClock.uptimeMillis();
                    MotionEvent cancelEvent = MotionEvent.obtain(
                            now,
                            now,
                            MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0
                    );
                    final int childCount = drawer.getChildCount();
                    for (int i = 0; i < childCount; ++i) {
                        drawer.getChildAt(i).dispatchTouchEvent(cancelEvent);
                    }
                    // The event is recycled only after every child has received it.
                    cancelEvent.recycle();
                    drawer.childrenCanceledTouch = true;
                }
            }
        }
    }
}
