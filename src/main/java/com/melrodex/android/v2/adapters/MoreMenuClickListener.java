/*
 * Opens the overflow popup for one travel request row, showing only the actions whose flags are
 * set, and attaches a MenuItemSelectListener that reads this object's adapter, holder and
 * position.
 */
package com.melrodex.android.v2.adapters;

import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.melrodex.android.v2.R;

class MoreMenuClickListener implements View.OnClickListener {
    final TravelRequestAdapter.ItemViewHolder holder;
    /**
     * Each flag is a one-element array shared with TravelRequestAdapter.onBindViewHolder, which
     * creates this listener before deciding the flags. Reading element 0 at click time picks up
     * the values set later in the same bind.
     */
    final boolean[] show_modify;
    final boolean[] show_cancel;
    final boolean[] show_delete;
    final boolean[] show_undo;
    /**
     * Adapter position captured when the row was bound; the menu actions act on it.
     */
    final int position;

    final TravelRequestAdapter adapter;

    MoreMenuClickListener(TravelRequestAdapter adapter,
                          TravelRequestAdapter.ItemViewHolder holder, boolean[] show_modify, boolean[] show_undo, boolean[] show_cancel, boolean[] show_delete, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.show_modify = show_modify;
        this.show_undo = show_undo;
        this.show_cancel = show_cancel;
        this.show_delete = show_delete;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // A fresh popup is built on every tap and anchored to the row's overflow icon.
        final PopupMenu popup = new PopupMenu(adapter.activity, holder.moreImage);
        popup.getMenuInflater().inflate(R.menu.tr_option_menu, popup.getMenu());
        // Each item is explicitly shown or hidden, so the result does not depend on the visibility
        // defaults in the menu resource.
        if(show_modify[0]) {
            popup.getMenu().findItem(R.id.modify).setVisible(true);
        }else {
            popup.getMenu().findItem(R.id.modify).setVisible(false);
        }
        if(show_undo[0]) {
            popup.getMenu().findItem(R.id.undo).setVisible(true);
        }else {
            popup.getMenu().findItem(R.id.undo).setVisible(false);
        }
        if(show_cancel[0]) {
            popup.getMenu().findItem(R.id.cancel_action).setVisible(true);
        }else {
            popup.getMenu().findItem(R.id.cancel_action).setVisible(false);
        }
        if(show_delete[0]) {
            popup.getMenu().findItem(R.id.delete).setVisible(true);
        }else {
            popup.getMenu().findItem(R.id.delete).setVisible(false);
        }
        popup.setOnMenuItemClickListener(new MenuItemSelectListener(this));
        popup.show();
    }
}
