package com.melrodex.android.v2.activity;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.melrodex.android.v2.R;

/**
 * The approver's travel request history (the home's history card): the travel list in its admin
 * mode, opened on its History tab.
 */
public class TrfPrivilegedHistoryActivity extends TRFsNewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("admin", true);
        super.onCreate(savedInstanceState);
        ((ViewPager) findViewById(R.id.viewpager)).setCurrentItem(1);
    }
}
