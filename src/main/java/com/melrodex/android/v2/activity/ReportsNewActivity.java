package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.TabPagerAdapter;
import com.melrodex.android.v2.fragments.FilterFragment;
import com.melrodex.android.v2.fragments.ReportListFragment;
import com.melrodex.android.v2.fragments.ReportListFragment2;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.Pagination;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;

import java.util.List;

import org.json.JSONObject;

import app.callbacks.PaginatedView;

/**
 * The reports, in two tabs. The employee sees their saved reports (ReportListFragment, "Pending")
 * and the submitted ones ("Submitted"); with the "admin" extra the approver sees the reports that
 * wait on them and the history (ReportListFragment2). "fromNotification" with "query" (a search
 * URL with "query=" and "content_type=", as the home's pending items give it) opens the first tab
 * on that content type and filter. PaginatedView calls, such as the filter drawer's, go to the
 * tab shown.
 */
public class ReportsNewActivity extends EverythingDotMe implements PaginatedView {

    static final String EMPLOYEE_SAVED = "mobile_saved_report_employee";
    static final String EMPLOYEE_SUBMITTED = "mobile_submitted_report_employee";
    static final String APPROVER_PENDING = "pending_on_me_report";
    static final String APPROVER_HISTORY = "report";

    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private boolean adminMode;
    private boolean fromNotification, filterApplied;
    private String notificationQuery;
    PaginatedView currentFragment, shownFragment;
    Menu optionsMenu;
    DrawerLayout filterDrawer;
    FrameLayout filterContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports_new);
        adminMode = getIntent().hasExtra("admin");
        if (getIntent().hasExtra("fromNotification")) {
            fromNotification = true;
            notificationQuery = getIntent().getStringExtra("query");
        }

        Toolbar toolbar = findViewById(R.id.toolbar_melrodex);
        setSupportActionBar(toolbar);
        ((TextView) toolbar.findViewById(R.id.tv_title)).setText(MelrodexUtils.getFlexText("54", getString(R.string.title_module_report)));
        toolbar.findViewById(R.id.iv_home).setOnClickListener(v -> onBackPressed());

        viewPager = findViewById(R.id.viewpager);
        setupTabs();
        currentFragment = (PaginatedView) pagerAdapter.getItem(viewPager.getCurrentItem());

        filterDrawer = findViewById(R.id.filter_drawer_layout);
        filterDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        filterContainer = findViewById(R.id.fl_filters);
        filterDrawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                MelrodexUtils.hideKeyboard(getApplicationContext(), filterDrawer);
            }
        });
        if ("submitted".equalsIgnoreCase(getIntent().getStringExtra("search_nav"))) {
            new Handler().postDelayed(() -> {
                viewPager.setCurrentItem(1);
                getIntent().removeExtra("search_nav");
            }, 100);
        }
        MelrodexUtils.setDrawerWidth(filterDrawer, filterContainer, this);
    }

    private void setupTabs() {
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        String type = null, query = null;
        if (fromNotification && notificationQuery != null && notificationQuery.contains("content_type=")
                && notificationQuery.contains("query=")) {
            // "...query={..}&content_type=x": the type is what follows content_type=, the filter
            // what lies between query= and the next "&"
            type = notificationQuery.split("content_type=")[1];
            int i = notificationQuery.indexOf("query=");
            int j = notificationQuery.indexOf("&", i);
            query = notificationQuery.substring(i, j < 0 ? notificationQuery.length() : j).replace("query=", "");
            final String filter = query;
            new Handler().postDelayed(() -> showFilterCount(filter), 500);
        }
        if (adminMode) {
            pagerAdapter.addFragment(query != null ? ReportListFragment2.newInstanceWithQuery(type, false, query)
                    : ReportListFragment2.newInstance(APPROVER_PENDING, false), "Pending");
            pagerAdapter.addFragment(ReportListFragment2.newInstance(APPROVER_HISTORY, true), "History");
        } else {
            pagerAdapter.addFragment(query != null ? ReportListFragment.newInstanceWithQuery(type, query)
                    : ReportListFragment.newInstanceForFilter(EMPLOYEE_SAVED), "Pending");
            pagerAdapter.addFragment(ReportListFragment.newInstanceWithHistory(EMPLOYEE_SUBMITTED, true), "Submitted");
        }
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                currentFragment = (PaginatedView) pagerAdapter.instantiateItem(viewPager, tab.getPosition());
                filterApplied = false;
                if (optionsMenu != null) optionsMenu.findItem(R.id.action_filter).setTitle("Filter");
                invalidateOptionsMenu();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /** Shows how many filters the query holds, e.g. {"month": [..]} gives "Filter (1)". */
    private void showFilterCount(String query) {
        try {
            setPage(new JSONObject(query).names().length());
        } catch (Exception ignored) {
        }
    }

    private void toggleFilterDrawer() {
        if (filterDrawer.isDrawerOpen(Gravity.END)) {
            onLoadMore();
            return;
        }
        // the filter fragment is built again only for another tab than last time
        if (shownFragment != currentFragment) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fl_filters, FilterFragment.newInstance(currentFragment.getContentType(), "activity", adminMode, this));
            transaction.commit();
            shownFragment = currentFragment;
        }
        filterDrawer.openDrawer(Gravity.END, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_add_filter, menu);
        menu.findItem(R.id.action_add).setVisible(false);
        menu.findItem(R.id.action_filter).setIcon(filterApplied ? R.drawable.aa_filter_active : R.drawable.aa_filter);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_filter) toggleFilterDrawer();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // a report saved, submitted, approved or recalled changes both tabs; 111 (new report)
        // reloads whatever the result
        if (resultCode == RESULT_OK || requestCode == 111) {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment instanceof ReportListFragment) ((ReportListFragment) fragment).refresh();
                else if (fragment instanceof ReportListFragment2) ((ReportListFragment2) fragment).refresh();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (filterDrawer != null && filterDrawer.isDrawerOpen(Gravity.END)) filterDrawer.closeDrawers();
        else super.onBackPressed();
    }

    // ----- PaginatedView: the filter drawer talks to the tab shown -----

    @Override
    public void hideLoading() {
        currentFragment.hideLoading();
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        filterApplied = refreshing;
        currentFragment.setRefreshing(refreshing);
    }

    @Override
    public String getFilterContentType() {
        return getContentType();
    }

    @Override
    public String getContentType() {
        return currentFragment.getContentType();
    }

    @Override
    public void setSearchQuery(String query) {
        currentFragment.setSearchQuery(query);
    }

    @Override
    public void showError(String message) {
        currentFragment.showError(message);
    }

    @Override
    public void showMessage(String message) {
        currentFragment.showMessage(message);
    }

    @Override
    public void setPage(int page) {
        if (optionsMenu != null) optionsMenu.findItem(R.id.action_filter).setTitle("Filter (" + page + ")");
    }

    @Override
    public int getPage() {
        return currentFragment.getPage();
    }

    @Override
    public void onLoadMore() {
        currentFragment.onLoadMore();
        invalidateOptionsMenu();
        MelrodexUtils.hideKeyboard(this, filterContainer);
        onBackPressed();
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public Pagination getPagination() {
        return currentFragment.getPagination();
    }

    @Override
    public void setPagination(Pagination pagination) {
        currentFragment.setPagination(pagination);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(ReportsNewActivity.class.getSimpleName());
    }
}
