package com.melrodex.android.v2.adapters;

import android.content.DialogInterface;

class DialogItemClickListener implements DialogInterface.OnClickListener {

    /**
     * Instance of this'parent
     */
    final SharedExpenseUserAdapter owner;

    /**
     * Position of item clicked
     */
    final int index;

    DialogItemClickListener(SharedExpenseUserAdapter parent, int j) {
        owner = parent;
        index = j;

    }

    /**
     * Ignores the dialog's own item index i and reports the index captured at construction.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        owner.listener.onDeleteUser(index);
    }
}
