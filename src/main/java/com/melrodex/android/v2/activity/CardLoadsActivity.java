/*
 * Hosts two tabs, each a MoneyRequestFragment on its own list key: "pending_on_me_card_load" and
 * "card_load_history". A workflow result that comes back to this activity with request code 0 and
 * RESULT_OK refreshes only the tab on screen. That result is then passed on to whoever opened this
 * screen.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.TabPagerAdapter;
import com.melrodex.android.v2.fragments.MoneyRequestFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.UiUtils;

/**
 * Card load requests of the signed-in approver, opened from the home card: the ones pending on
 * them and the history. Rows are clickable only when the intent carries "has_role"
 * (MoneyRequestsAdapter reads hasRole); a clicked row stores its position in requestStatus and
 * opens the workflow screen, whose RESULT_OK reloads the list shown.
 */
public class CardLoadsActivity extends EverythingDotMe {

    public boolean hasRole;
    /**
     * -1 while no row has been clicked.
     */
    public int requestStatus = -1;

    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_loads);
        Toolbar toolbar = findViewById(R.id.toolbar_melrodex);
        setSupportActionBar(toolbar);
        ((TextView) toolbar.findViewById(R.id.tv_title)).setText(getString(R.string.title_load_req_grid));
        toolbar.findViewById(R.id.iv_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Only the presence of the extra counts, so an intent carrying has_role=false still makes
        // rows clickable.
        hasRole = getIntent().hasExtra("has_role");

        viewPager = findViewById(R.id.viewpager);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        // The second argument differs between the tabs, false here and true for history, and
        // hasRole goes to both.
        pagerAdapter.addFragment(MoneyRequestFragment.newInstance("pending_on_me_card_load", false, hasRole), "Pending");
        pagerAdapter.addFragment(MoneyRequestFragment.newInstance("card_load_history", true, hasRole), "History");
        viewPager.setAdapter(pagerAdapter);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The workflow screen must be started with request code 0, or its result is ignored here.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            // instantiateItem for the current page gives the fragment shown there. The other tab
            // keeps its old list.
            Fragment shown = (Fragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
            ((MoneyRequestFragment) shown).refresh();
            // Tells the opening screen that a request changed, so it can reload too.
            setResult(RESULT_OK);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(CardLoadsActivity.class.getSimpleName());
    }
}
