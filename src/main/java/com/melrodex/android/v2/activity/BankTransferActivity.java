/*
 * Shows a wallet's bank transfers in two tabs, one labelled for all transfers and one for
 * recurring transfers, each a fragment built with the "walletId" intent extra. onCreate reads that
 * extra and finds the ViewPager before calling setupTabs, which needs both to build the fragments
 * and attach the pager to the TabLayout.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.TabPagerAdapter;
import com.melrodex.android.v2.fragments.BankTransferHistoryFragment;
import com.melrodex.android.v2.fragments.BankTransferHistoryFragment2;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.UiUtils;

public class BankTransferActivity extends EverythingDotMe {
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    public String walletId;
    private Toolbar toolbar;

    /**
     * Creates the adapter and both tabs only on the first call. Later calls reuse the adapter and
     * only invoke its notifyDataSetChanged().
     */
    private void setupTabs() {
        if (pagerAdapter == null) {
            pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

        BankTransferHistoryFragment2 all = BankTransferHistoryFragment2.newInstance(walletId);
        BankTransferHistoryFragment newTasks = BankTransferHistoryFragment.newInstance(walletId);

            pagerAdapter.addFragment(all, BankTransferActivity.this.getString(R.string.label_all_transfers));
            pagerAdapter.addFragment(newTasks, BankTransferActivity.this.getString(R.string.label_recurring_transfers));

        // With two pages, a limit of one keeps the other tab's fragment alive while either tab is
        // shown.
        viewPager.setOffscreenPageLimit(1);
            viewPager.setAdapter(pagerAdapter);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setVisibility(View.VISIBLE);
        // Links the tabs to the pager so selecting a tab and swiping pages stay in step.
        tabLayout.setupWithViewPager(viewPager);

            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    }
            });
        } else {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_bank_transfer);

        toolbar = (Toolbar) findViewById(R.id.toolbar_melrodex);
        setSupportActionBar(toolbar);

        TextView title_text_view = (TextView) toolbar.findViewById(R.id.tv_title);
        title_text_view.setText(getString(R.string.title_activity_bank_transfer));


        // The custom toolbar's home icon acts like the back button.
        toolbar.findViewById(R.id.iv_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Read before setupTabs, which passes it to both fragments; when the extra is missing the
        // fragments receive null.
        walletId = getIntent().getStringExtra("walletId");

        // Must be found before setupTabs, which sets its adapter.
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupTabs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(BankTransferActivity.class.getSimpleName());
    }

}
