/*
 * Gives a touch-forwarding base the dropdown item as its popup and, once forwarding starts, opens
 * the outer spinner's popup if it is not already showing.
 */
package app.core;

import android.view.View;

class ActionViewHolder extends PopupTouchForwarder {

    final PopupSpinner.Dropdown item;

    final PopupSpinner outer;

    ActionViewHolder(PopupSpinner outer, View itemView, PopupSpinner.Dropdown item) {
        super( itemView );
        this.outer = outer;
        this.item = item;
    }

    @Override
    public ShowablePopup getPopup() {
        return item;
    }

    @Override
    public boolean onForwardingStarted() {
        if( !outer.popup.isShowing() ) outer.popup.show();
        // Returning true accepts the forwarding, including when the popup was already open.
        return true;
    }
}
