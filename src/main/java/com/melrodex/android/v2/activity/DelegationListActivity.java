/*
 * Shows delegations in two tabs, each a DelegationListFragment built with index 0 or 1 under the
 * "assigned to you" and "assigned by you" titles. The create button opens CreateDelegationActivity
 * with request code 5. On RESULT_OK the activity stores "pos" = 1 in its own intent and recreates
 * itself, and setupTabs reads that extra to open the second tab.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.TabPagerAdapter;
import com.melrodex.android.v2.fragments.DelegationListFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;

public class DelegationListActivity extends EverythingDotMe {
    public ViewPager pager;
    private TabPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delegation_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The flex text "121" replaces the title only when it is not hidden and not empty;
        // otherwise the activity keeps its own title.
        if (!MelrodexUtils.isFlexHidden("121") && !MelrodexUtils.getFlexText("121", "Delegation").isEmpty()) {
            setTitle(MelrodexUtils.getFlexText("121", "Delegation"));
        }
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        pager = findViewById(R.id.container);
        setupTabs();
        findViewById(R.id.fab_create).setOnClickListener(v -> startActivityForResult(new Intent(this, CreateDelegationActivity.class), 5));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A new delegation shows in the "assigned by you" tab.
        if (requestCode == 5 && resultCode == RESULT_OK) {
            // recreate() reuses this same intent, so the extra survives and setupTabs selects tab
            // 1 on the rebuild.
            getIntent().putExtra("pos", 1);
            recreate();
        }
    }

    private void setupTabs() {
        // setupTabs is called once, from onCreate, and adds both fragments on each call; the null
        // check only reuses an existing adapter.
        if (pagerAdapter == null) {
            pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        }

        pagerAdapter.addFragment(DelegationListFragment.newInstance(0), getString(R.string.action_delegation_assigned_to_you));
        pagerAdapter.addFragment(DelegationListFragment.newInstance(1), getString(R.string.action_delegation_assigned_by_you));
        pager.setAdapter(pagerAdapter);

        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(pager);

        // Any value other than 1, including the default 0 when the extra is absent, leaves the
        // pager on its first tab.
        int pos = getIntent().getIntExtra("pos", 0);
        if (pos == 1) {
            pager.setCurrentItem(1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(DelegationListActivity.class.getSimpleName());
    }
}
