/*
 * Shows two tabs for one resource: a DATripsFragment with the trip details and a
 * DaTimelineFragment with the timeline, both built from intent extras with the container fixed to
 * "report". onCreate must read the extras before building the pager, because the fragment
 * factories take the values at that point. When the trips tab reports a change of its empty state,
 * the timeline tab is reloaded so the two stay in step.
 */
package com.melrodex.android.v2.activity;

import android.os.Bundle;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.TabPagerAdapter;
import com.melrodex.android.v2.databinding.DaDetailBinding;
import com.melrodex.android.v2.fragments.DATripsFragment;
import com.melrodex.android.v2.fragments.DaTimelineFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.DAConfigRes;
import com.melrodex.models.DATripDetailsScreenConfig;
import com.melrodex.utils.UiUtils;

import java.util.Objects;

public class DADetailActivity extends EverythingDotMe implements DATripsFragment.OnEmptyStateListener {

    private DaDetailBinding binding;
    private DaTimelineFragment timelineFragment;
    private String resourceId;
    private DAConfigRes daConfig;
    private DATripDetailsScreenConfig tripDetailsScreenConfig;
    private boolean timelineEditOption;
    private String reportId;

    /**
     * Any extra may be absent. Strings and serializables then come back null and the edit flag
     * defaults to false; all of them are passed on to the fragments unchecked.
     */
    private void readIntentExtras() {
        resourceId = getIntent().getStringExtra("resource_id");
        daConfig = (DAConfigRes) getIntent().getSerializableExtra("da_config");
        tripDetailsScreenConfig = (DATripDetailsScreenConfig) getIntent().getSerializableExtra("da_trips_screen_config");
        timelineEditOption = getIntent().getBooleanExtra("timeline_edit_option", false);
        reportId = getIntent().getStringExtra("report_id");
    }

    /**
     * The action bar exists here because setSupportActionBar has just installed the binding's
     * toolbar; without it, requireNonNull would throw.
     */
    private void setupToolbar() {
        setSupportActionBar(binding.toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
    }

    private void setupViewPager() {
        binding.tabLayout.setupWithViewPager(binding.viewPager);

        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(
                DATripsFragment.newInstance("report", resourceId, tripDetailsScreenConfig),
                getString(R.string.text_trip_details)
        );
        // The timeline fragment is stored in a field while being added so that onEmptyStateChanged
        // can reach it later. Tab order is trip details first, then timeline.
        pagerAdapter.addFragment(
                timelineFragment = DaTimelineFragment.newInstance(resourceId, "report", daConfig, timelineEditOption, reportId),
                getString(R.string.text_trip_timeline)
        );
        binding.viewPager.setAdapter(pagerAdapter);
    }

    @Override
    public void onEmptyStateChanged(boolean isEmpty) {
        // Reloads the timeline on every change, whatever the value of isEmpty. This relies on
        // setupViewPager having set timelineFragment first.
        timelineFragment.reload();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DaDetailBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        readIntentExtras();
        setupToolbar();
        setupViewPager();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(DADetailActivity.class.getSimpleName());
    }
}
