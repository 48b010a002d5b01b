/*
 * Dialog button handler that only dismisses the dialog; the constructor's adapter argument goes
 * unused.
 */
package com.melrodex.android.v2.adapters;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener
{
    DismissDialogListener(SharedExpenseUserAdapter adapter) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
