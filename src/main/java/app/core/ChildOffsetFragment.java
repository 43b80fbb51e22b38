/*
 * Fragment that forwards offset calls to one view in its layout. After the view is created,
 * onViewCreated searches the layout breadth first for the first view implementing Offsettable. It
 * stores that view, and setOffset passes each value on to it or ignores the value if no such view
 * was found.
 */
package app.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;
import java.util.Queue;

// Fragment that passes offset calls to the first offsettable view in its layout.
public class ChildOffsetFragment extends Fragment implements Offsettable {

    private Offsettable child;

    @Override
    public void onViewCreated(View view, Bundle state) {
        // Reset before searching, so a view created again does not keep the child found in an
        // earlier layout.
        child = null;
        Queue<View> queue = new LinkedList<View>();
        // The root view is checked first, so a root that is itself Offsettable becomes the child.
        queue.add(view);
        while (!queue.isEmpty()) {
            View currentView = queue.remove();
            if (currentView instanceof Offsettable) {
                child = (Offsettable) currentView;
                break;
            } else if (currentView instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) currentView;
                int childCount = group.getChildCount();
                // Children are queued from the last index to the first. Within one parent, a later
                // sibling is therefore tested before an earlier one.
                for (int i = childCount-1; i >= 0; i--) {
                    queue.add(group.getChildAt(i));
                }
            }
        }
    }

    @Override
    public void setOffset(float offset) {
        if (child != null) {
            child.setOffset(offset);
        }
    }
}
