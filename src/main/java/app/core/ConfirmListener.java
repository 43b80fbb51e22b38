package app.core;

import android.view.View;

/**
 * The confirm button of a row in select mode: the checked variants become the row's saved flags,
 * the row leaves select mode, and the row is refreshed on every page.
 */
final class ConfirmListener implements View.OnClickListener {
    private final ZmanimRowView row;

    ConfirmListener(ZmanimRowView row) {
        this.row = row;
    }

    @Override
    public final void onClick(View v) {
        int flags = 0;
        for (int i = 0; i < row.rows.size(); i++) {
            // Only the lines this pass shows count; a line without a flag has no choice to keep.
            Object flag = row.checkBoxes.get(i).getTag(R.id.TAG_VALUE);
            if (row.rows.get(i).getVisibility() == View.VISIBLE && flag != null && row.checkBoxes.get(i).isChecked()) {
                flags |= (Integer) flag;
            }
        }
        row.item.flags = flags;
        ZmanimFragment.updateItem(row.getContext(), row.item);
        ZmanimRowView.setSelectMode(row, false);
        ((ZmanimFragment) row.panel.fragment).setChildVisible(row.panel.container.indexOfChild(row), !row.shown);
    }
}
