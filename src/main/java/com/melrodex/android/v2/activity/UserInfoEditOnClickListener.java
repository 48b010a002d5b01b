/*
 * Dialog button listener that keeps the edit activity and, on any button click, starts a
 * ProfilePicRequest for it with request id 156 and a true flag.
 */
package com.melrodex.android.v2.activity;

import android.content.DialogInterface;

import app.request.ProfilePicRequest;

class UserInfoEditOnClickListener implements DialogInterface.OnClickListener {

    final UserInfoEditActivity activity;

    UserInfoEditOnClickListener(UserInfoEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        new ProfilePicRequest(activity, 156, true);
    }
}
