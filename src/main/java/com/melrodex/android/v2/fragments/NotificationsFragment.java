/*
 * Hosts notification pages in tabs under a DashBoardActivity: a pending list, alerts, and a
 * payment-request list when two stored flags are both true. newInstance records a static starting
 * tab, and setupTabs builds the pages once, then reattaches the same adapter whenever the view is
 * created again. Other code can switch tabs or refresh the pending list through the public methods
 * and the static instance.
 */
package com.melrodex.android.v2.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.adapters.TabPagerAdapter;
import com.melrodex.utils.UiUtils;

public class NotificationsFragment extends Fragment {

    DashBoardActivity activity;

    public SwipeRefreshLayout refreshLayout;

    /**
     * Latest fragment built by newInstance; onDestroy clears it only if it still points at the
     * fragment being destroyed.
     */
    public static NotificationsFragment instance;
    TabLayout tabLayout;
    ViewPager viewPager;
    TabPagerAdapter pagerAdapter;
    PendingNotificationsFragment pendingFragment;
    AlertsFragment alertsFragment;
    /**
     * Static, so the starting tab is shared by all instances and only read the first time the tabs
     * are built.
     */
    public static String initialTab;
    /**
     * Index 1 matches the order pages are added in setupTabs: Pending is 0 and Alerts is 1.
     */
    public static int alertsTabIndex = 1;

    public NotificationsFragment() {
        // Required empty public constructor
    }

    public static NotificationsFragment newInstance(String fragmentTab) {
        instance = new NotificationsFragment();
        initialTab = fragmentTab;
        return instance;
    }

    private void setupTabs() {
        // Pages are added only the first time; after that the existing adapter is attached to the
        // new pager and notified.
        if (pagerAdapter == null) {
            pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
            pendingFragment = PendingNotificationsFragment.newInstance();
            pagerAdapter.addFragment(pendingFragment, "Pending");

            alertsFragment = AlertsFragment.newInstance();
            pagerAdapter.addFragment(alertsFragment, "Alerts");
            // The payment-request tab is decided once when the adapter is first built, so a later
            // change to these preferences does not add or remove it until a new fragment is
            // created.
            SharedPreferences preferences = activity.getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE);

            if (preferences.getBoolean("upi_registered", false)
                    && preferences.getBoolean("upi_enabled", false)) {
                pagerAdapter.addFragment(UpiMoneyRequestListFragment.newInstance(), "PAYMENT REQUESTS");
            }


            viewPager.setAdapter(pagerAdapter);

            tabLayout.setupWithViewPager(viewPager);

            // Only "alerts" (ignoring case) moves the pager; any other value or null leaves it on
            // the Pending tab at index 0.
            if (initialTab != null) {
                if (initialTab.equalsIgnoreCase("alerts")) {
                    viewPager.setCurrentItem(alertsTabIndex);
                }
            }

        } else {
            // The fragment and its adapter outlive a recreated view, so the new pager and tab
            // strip are bound to the existing adapter rather than adding the pages twice.
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(viewPager);
            pagerAdapter.notifyDataSetChanged();
        }
    }

    public void selectTab(int pos) {
        // Needs the view to exist, since viewPager is set only in onCreateView.
        viewPager.setCurrentItem(pos);
    }

    public void refreshPendingList() {
        // pendingFragment stays null until setupTabs has run, so calls before the first view
        // creation do nothing.
        if (pendingFragment != null) {
            pendingFragment.refreshItems();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a DashBoardActivity or this cast throws; setupTabs later reads shared
        // preferences through it.
        activity = (DashBoardActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.aa_fragment_notifications, container, false);

        tabLayout = v.findViewById(R.id.tabs_notifications);
        viewPager = v.findViewById(R.id.viewpager);
        setupTabs();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(NotificationsFragment.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

}
