/*
 * Handles a trip-deletion dialog button by logging, under the host adapter's tag, that deletion
 * was stopped; which button was pressed is ignored.
 */
package com.melrodex.android.v2.adapters;

import android.content.DialogInterface;
import android.util.Log;

class TripDeleteCancelListener implements DialogInterface.OnClickListener {
    final TransactionAdapter2 host;

    TripDeleteCancelListener(TransactionAdapter2 host) {
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.e(host.tag, "Trip Deletion Terminated");
    }
}
