/*
 * Handles a choice from a travel request row's popup menu, reading the adapter, row position and
 * row holder from the MoreMenuClickListener that built the popup. Modify and cancel go to the
 * adapter's confirm methods, and delete and undo open an ActionDialog on the hosting activity.
 */
package com.melrodex.android.v2.adapters;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.TravelRequestsActivity;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.ActionDialog;
import com.melrodex.utils.ConnectivityUtils;

class MenuItemSelectListener implements PopupMenu.OnMenuItemClickListener {
    final MoreMenuClickListener moreMenuListener;
    MenuItemSelectListener(MoreMenuClickListener listener) {
        this.moreMenuListener = listener;
    }
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.modify:
                moreMenuListener.adapter.modifyWithConfirm(moreMenuListener.position);
                break;
            case R.id.cancel_action:
                moreMenuListener.adapter.cancelWithConfirm(moreMenuListener.position);
                break;
            case R.id.delete:
                // Delete needs a connection. When connected, the row position is stored on the
                // activity first, because the dialog receives only the activity, code 17, message
                // and a flag. Otherwise a snackbar anchored on the row's label reports that no
                // connection is available.
                if (ConnectivityUtils.isConnected(moreMenuListener.adapter.activity)) {
                    ((TravelRequestsActivity) moreMenuListener.adapter.activity).selectedTripIndex = moreMenuListener.position;
                    new ActionDialog(moreMenuListener.adapter.activity,
                            17, "Are you sure want to delete?", false);
                } else {
                    ((EverythingDotMe) moreMenuListener.adapter.activity).showSnackbarWithAction(moreMenuListener.holder.trText,
                            moreMenuListener.adapter.activity.getString(R.string.con_unavailable), 0, R.color.error_color, R.string.hint_settings);
                }
                break;
            case R.id.undo:
                // Undo passes the row position straight into the dialog, with the activity cast to
                // the dialog's listener type, so the activity must implement
                // ActionDialog.DialogActivityListener.
                new ActionDialog(moreMenuListener.adapter.activity, (ActionDialog.DialogActivityListener) moreMenuListener.adapter.activity,
                        moreMenuListener.position, "Are you sure you want to undo?", 128);
                break;

        }
        // Returning true for every item, including unmatched ones, marks the click as handled.
        return true;
    }
}
