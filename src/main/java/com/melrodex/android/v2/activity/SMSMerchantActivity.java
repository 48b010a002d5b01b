package com.melrodex.android.v2.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.fragments.SmsExpenseListFragment;
import com.melrodex.framework.ui.EverythingDotMe;

/**
 * The expenses found in bank SMS on a screen of their own (SmsExpenseListFragment), the list that
 * TransactionsNewActivity shows in its SMS tab.
 */
public class SMSMerchantActivity extends EverythingDotMe {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expenses);

        Toolbar toolbar = findViewById(R.id.toolbar_melrodex);
        setSupportActionBar(toolbar);
        ((TextView) toolbar.findViewById(R.id.tv_title)).setText("SMS expenses");
        toolbar.findViewById(R.id.iv_home).setOnClickListener(view -> onBackPressed());

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_frag, SmsExpenseListFragment.newInstance()).commit();
        }
    }
}
