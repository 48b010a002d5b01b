/*
 * Dialog button listener that accepts the edit activity but does nothing on click.
 */
package com.melrodex.android.v2.activity;

import android.content.DialogInterface;

class UserInfoEditCancelListener implements DialogInterface.OnClickListener{
    UserInfoEditCancelListener(UserInfoEditActivity activity) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
};
