package com.melrodex.android.v2.adapters;

import android.content.DialogInterface;

class DialogItemClickListener implements DialogInterface.OnClickListener {

    /**
     * The adapter whose listener is told
     */
    final SharedExpenseUserAdapter owner;

    /**
     * Position of item clicked
     */
    final int index;

    DialogItemClickListener(SharedExpenseUserAdapter owner, int index) {
        this.owner = owner;
        this.index = index;

    }

    /**
     * Ignores the dialog's own item index which and reports the index captured at construction.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.listener.onDeleteUser(index);
    }
}
