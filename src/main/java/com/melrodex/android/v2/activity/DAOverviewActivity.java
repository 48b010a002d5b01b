/*
 * Shows a trips tab for a container and resource, and adds an overview tab only while the trips
 * list has content. The pager starts with the trips fragment alone. DATripsFragment then reports
 * its empty state through onEmptyStateChanged, which shows or hides the tab strip and inserts,
 * removes or refreshes a DaOverviewFragment. The overviewFragment field is the shared state: null
 * means no overview tab is currently in the adapter.
 */
package com.melrodex.android.v2.activity;

import android.os.Bundle;
import android.view.View;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.FragmentTabsAdapter;
import com.melrodex.android.v2.databinding.DaOverviewBinding;
import com.melrodex.android.v2.fragments.DaOverviewFragment;
import com.melrodex.android.v2.fragments.DATripsFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.DATripDetailsScreenConfig;
import com.melrodex.utils.UiUtils;

import java.util.Objects;

public class DAOverviewActivity extends EverythingDotMe implements DATripsFragment.OnEmptyStateListener {

    private DaOverviewBinding binding;
    private FragmentTabsAdapter pagerAdapter;
    private DaOverviewFragment overviewFragment;
    /**
     * container and resourceId are kept in fields because onEmptyStateChanged reuses them for the
     * overview fragment long after onCreate.
     */
    private String container, resourceId;
    private DATripDetailsScreenConfig tripDetailsScreenConfig;

    private void readIntentExtras() {
        container = getIntent().getStringExtra("container");
        resourceId = getIntent().getStringExtra("resource_id");
        tripDetailsScreenConfig = (DATripDetailsScreenConfig) getIntent().getSerializableExtra("da_trips_screen_config");
    }

    private void setupViewPager() {
        binding.tabLayout.setupWithViewPager(binding.viewPager);

        pagerAdapter = new FragmentTabsAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(
                DATripsFragment.newInstance(container, resourceId, tripDetailsScreenConfig),
                getString(R.string.text_trip_details)
        );
        binding.viewPager.setAdapter(pagerAdapter);
    }

    @Override
    public void onEmptyStateChanged(boolean isEmpty) {
        binding.tabLayout.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        // Three cases. Empty hides the tabs, removes the overview and clears the field. Non-empty
        // with no overview creates one and inserts it under the overview title. Non-empty with an
        // existing overview only refreshes its data, so repeated reports never add a second
        // overview tab.
        if (isEmpty) {
            pagerAdapter.removeFragment(overviewFragment);
            overviewFragment = null;
        } else if (overviewFragment == null) {
            overviewFragment = DaOverviewFragment.newInstance(container, resourceId);
            pagerAdapter.insertFragment(overviewFragment, getString(R.string.text_overview));
        } else {
            overviewFragment.refreshData();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DaOverviewBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar);
        // The extras are read before setupViewPager, because the trips fragment is created there
        // with container and resourceId.
        readIntentExtras();
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        setupViewPager();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(DAOverviewActivity.class.getSimpleName());
    }
}
