package app.core;

/**
 * Registered with its panel by a row in select mode. When the panel turns to another day, the row
 * leaves select mode and its unconfirmed choices are dropped.
 */
final class ZmanimChangeListener {
    private final ZmanimRowView row;

    ZmanimChangeListener(ZmanimRowView row) {
        this.row = row;
    }

    final void onPanelChanged() {
        ZmanimRowView.setSelectMode(row, false);
    }
}
