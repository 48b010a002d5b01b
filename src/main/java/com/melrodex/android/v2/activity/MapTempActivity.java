/*
 * Shows the temporary map layout and stores any re-delivered intent, so later getIntent calls
 * return that intent and not the launching one.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;

import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.EverythingDotMe;

public class MapTempActivity extends EverythingDotMe {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_temp);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
}
