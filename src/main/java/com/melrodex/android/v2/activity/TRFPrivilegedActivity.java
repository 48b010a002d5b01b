package com.melrodex.android.v2.activity;

import android.os.Bundle;

/**
 * The approver's travel requests (the home's "travel requests pending on me" card): the travel
 * list in its admin mode, whose first tab holds the requests pending on this user.
 */
public class TRFPrivilegedActivity extends TRFsNewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("admin", true);
        super.onCreate(savedInstanceState);
    }
}
