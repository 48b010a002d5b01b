/*
 * Dialog button handler that ignores which button fired, logs through the owning adapter's tag,
 * and passes the stored row position and the holder's tripDeleteButton to that adapter's listener
 * through onDeleteTrip.
 */
package com.melrodex.android.v2.adapters;

import android.content.DialogInterface;
import android.util.Log;

class DeleteTripListener implements DialogInterface.OnClickListener {
    final TransactionAdapter2.TransactionHolder tripInfo;
    final TransactionAdapter2 owner;
    final int position;
    DeleteTripListener(TransactionAdapter2 adapter, int position, TransactionAdapter2.TransactionHolder tripInfo)
    {
        owner = adapter;
        this.position = position;
        this.tripInfo = tripInfo;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.e(owner.tag, "Trip Deleted Successfully");

        owner.listener.onDeleteTrip(position, tripInfo.tripDeleteButton);

    }
}
