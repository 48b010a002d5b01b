/*
 * Shows travel request forms in two tabs on a ViewPager. The pages are employee lists
 * (TravelRequestsFragment) or, when the launching intent has an "admin" extra, admin lists
 * (TrfListFragment). onCreate reads the intent extras, setupTabs builds the adapter, and the
 * current page's fragment is stored in employeeFragment or adminFragment. Most PaginatedView
 * methods forward to whichever of those two matches adminMode. A right-side filter drawer holds a
 * FilterFragment that gets this activity as its callback; the filter menu item and tab changes go
 * through toggleFilterDrawer, and onLoadMore reloads the current page and closes the drawer. A
 * launch from a notification seeds the first tab with a content type and query parsed from the
 * "query" extra.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.melrodex.android.v2.fragments.TrfListFragment;
import com.melrodex.android.v2.fragments.TravelRequestsFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.Pagination;
import com.melrodex.utils.CommonUtils;
import com.melrodex.utils.UiUtils;

import app.callbacks.PaginatedView;

import java.util.List;

import org.json.JSONObject;

public class TRFsNewActivity extends EverythingDotMe implements PaginatedView {
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private Toolbar toolbar;
    /**
     * Set once in onCreate and never cleared; it decides which fragment pair every forwarding
     * method below uses.
     */
    private boolean adminMode;
    /**
     * employeeFragment is the fragment of the selected tab in employee mode; shownEmployeeFragment
     * is the one the filter fragment was last built for, so filters are rebuilt only after the tab
     * changes.
     */
    TravelRequestsFragment employeeFragment, shownEmployeeFragment;
    /**
     * Admin-mode counterparts of the two fields above, with the same roles.
     */
    TrfListFragment adminFragment, shownAdminFragment;
    /**
     * Stored by onCreateOptionsMenu and null before that, which is why setPage and the tab
     * listener check it before use.
     */
    Menu optionsMenu;
    /**
     * filterApplied picks the active or plain filter icon whenever the menu is created; it comes
     * from the selected tab's isSearchActive and from setRefreshing.
     */
    boolean fromNotification, filterApplied = false;
    /**
     * Raw "query" extra from a notification launch, parsed into a content type and a JSON query in
     * setupTabs.
     */
    String notificationQuery;
    DrawerLayout filterDrawer;
    FrameLayout filterContainer;

    /**
     * Opens the filter drawer, adding a new filter fragment when the current tab's fragment
     * differs from the one the filters were last shown for; closes it via onLoadMore if open.
     */
    private void toggleFilterDrawer(boolean showAnimation) {
        // While the drawer is closed, this opens it; while it is open, onLoadMore reloads the list
        // and its onBackPressed call closes the drawer.
        if (!filterDrawer.isDrawerOpen(8388613)) {
            //drawer not opened
            if (!adminMode) {
                // A new filter fragment is built if none has been shown yet or the current
                // fragment's tag differs from the last shown one; otherwise the existing filter
                // content is kept and only the drawer is opened.
                if (shownEmployeeFragment == null
                        || shownEmployeeFragment.getTag() != employeeFragment.getTag()) {
                    showFilterFragment(true, showAnimation);
                    shownEmployeeFragment = employeeFragment;
                } else {
                    showFilterFragment(false, showAnimation);
                }
            } else {
                if (shownAdminFragment == null
                        || shownAdminFragment.getTag() != adminFragment.getTag()) {
                    showFilterFragment(true, showAnimation);
                    shownAdminFragment = adminFragment;
                } else {
                    showFilterFragment(false, showAnimation);
                }
            }
        } else {
            onLoadMore();
        }
    }

    /**
     * Shows the number of top-level keys in the JSON query as the filter count, e.g.
     * {"status":"a","city":"b"} gives "Filter (2)"; a parse error, or an empty object whose
     * names() is null, leaves the title unchanged.
     */
    private void updateFilterCountFromJson(String param) {
        try {
            setPage(new JSONObject(param).names().length());
        } catch (Exception e) {
        }
    }

    /**
     * The adapter is built only on the first call; later calls only notify it. Each mode gets two
     * tabs: a pending list, which a notification can seed, and a history or submitted list.
     */
    private void setupTabs() {
        if (pagerAdapter == null) {
            if (adminMode) {
                pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
                if (!fromNotification) {
                    pagerAdapter.addFragment(TrfListFragment.newInstance("pending_on_me_trf"), "Pending");
                } else {
                    // Example: "query={"s":"p"}&content_type=trf" gives type "trf" (everything
                    // after content_type=) and query {"s":"p"} (from query= up to the next &,
                    // prefix removed); the parse expects both segments with query ended by &.
                    String type = notificationQuery.split("content_type=")[1];
                    int i = notificationQuery.indexOf("query=");
                    int j = notificationQuery.indexOf("&", i);
                    String query = notificationQuery.substring(i, j).replace("query=", "");

                    // The count is set after 500 ms rather than now, because setPage does nothing
                    // while optionsMenu is still null.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateFilterCountFromJson(query);
                        }
                    }, 500);

                    pagerAdapter.addFragment(TrfListFragment.newInstanceWithQuery(type, query), "Pending");
                }
                pagerAdapter.addFragment(TrfListFragment.newInstanceWithHistory("trf_history",true), "History");
            } else {
                pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

                if (!fromNotification) {
                    pagerAdapter.addFragment(TravelRequestsFragment.newInstance("mobile_trf_saved_employee"), "Pending");
                } else {
                    String type = notificationQuery.split("content_type=")[1];
                    int i = notificationQuery.indexOf("query=");
                    int j = notificationQuery.indexOf("&", i);
                    String query = notificationQuery.substring(i, j).replace("query=", "");

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateFilterCountFromJson(query);
                        }
                    }, 500);

                    pagerAdapter.addFragment(TravelRequestsFragment.newInstanceWithQuery(type, query), "Pending");
                }
                pagerAdapter.addFragment(TravelRequestsFragment.newInstanceWithHistory("mobile_trf_pending_employee",true), "Submitted");
            }

            // A limit of 2 keeps both pages' fragments alive while switching tabs, so each keeps
            // its loaded list and search state.
            viewPager.setOffscreenPageLimit(2);
            viewPager.setAdapter(pagerAdapter);

            tabLayout = (TabLayout) findViewById(R.id.tabs);
            tabLayout.setVisibility(View.VISIBLE);
            tabLayout.setupWithViewPager(viewPager);

            TabLayout.OnTabSelectedListener mOnTabSelectedListener = new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    boolean filterActive = false;
                    // The page's fragment is fetched with instantiateItem, which yields the
                    // fragment the pager actually holds. It becomes the active fragment for all
                    // forwarding methods, and its search state sets the icon.
                    if (pagerAdapter.getItem(viewPager.getCurrentItem()) instanceof TravelRequestsFragment) {
                        employeeFragment = (TravelRequestsFragment) pagerAdapter.instantiateItem(viewPager, tab.getPosition());
                        filterActive = employeeFragment.isSearchActive();
                    } else {
                        adminFragment = (TrfListFragment) pagerAdapter.instantiateItem(viewPager, tab.getPosition());
                        filterActive = adminFragment.isSearchActive();
                    }
                    filterApplied = filterActive;
                    if (optionsMenu != null) {
                        // The count added by setPage is dropped; invalidateOptionsMenu then
                        // rebuilds the menu with the icon chosen from filterApplied.
                        optionsMenu.findItem(R.id.action_filter).setTitle("Filter");
                    }
                    invalidateOptionsMenu();
                    // With showAnimation false, a closed drawer only gets a filter fragment for
                    // the new tab and stays closed; an open drawer goes through onLoadMore.
                    toggleFilterDrawer(false);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            };

            tabLayout.addOnTabSelectedListener(mOnTabSelectedListener);
        } else
            pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void hideLoading() {

        // Forwards to the active fragment of the current mode.
        if (!adminMode) {
            employeeFragment.hideLoading();
        } else {
            adminFragment.hideLoading();
        }
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // Also records filterApplied for the next menu build. Unlike the other forwarding methods,
        // this picks employeeFragment whenever it is set and does not check adminMode.
        filterApplied = refreshing;
        if (employeeFragment != null) {
            employeeFragment.setRefreshing(refreshing);
        } else if (adminFragment != null) {
            adminFragment.setRefreshing(refreshing);
        }
    }

    /**
     * When the drawer is closed: if add is true, the content of fl_filters is replaced by a
     * FilterFragment for the active fragment's content type, and the drawer opens only if
     * showAnimation is true. When the drawer is open, it is closed.
     */
    public void showFilterFragment(boolean add, boolean showAnimation) {
        if (!filterDrawer.isDrawerOpen(8388613)) {
            //if drawer is closed
            if (add) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                FilterFragment filterFragment;
                if (!adminMode) {
                    filterFragment = FilterFragment.newInstance(employeeFragment.getContentType(), "activity", adminMode, this);
                } else {
                    filterFragment = FilterFragment.newInstance(adminFragment.getContentType(), "activity", adminMode, this);
                }

                transaction.replace(R.id.fl_filters, filterFragment);
                try {
                    // commitAllowingStateLoss lets the replacement go ahead even after state has
                    // been saved; any other exception is swallowed, and the earlier filter content
                    // stays.
                    transaction.commitAllowingStateLoss();
                } catch (Exception e) {
                }
            }
            if (showAnimation) {
                filterDrawer.openDrawer(8388613, true);
            }
        } else {
            filterDrawer.closeDrawers();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trfs_new);

        // Only the presence of the extra matters; its value is never read.
        if (getIntent().hasExtra("admin")) {
            adminMode = true;
            invalidateOptionsMenu();
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar_melrodex);
        setSupportActionBar(toolbar);

        // Custom action bar layout
        TextView actionBarTitle = toolbar.findViewById(R.id.tv_title);
        actionBarTitle.setText(CommonUtils.getFlexText("62", "Travel"));
        toolbar.findViewById(R.id.iv_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // fromNotification and notificationQuery must be set before setupTabs runs, because
        // setupTabs reads them to build the first tab.
        if (getIntent().hasExtra("fromNotification")) {
            fromNotification = true;
            notificationQuery = getIntent().getStringExtra("query");
            getIntent().getStringExtra("status");
        }

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        // Builds the adapter first, so the block below can take the current page's fragment from
        // it.
        setupTabs();

        // On a fresh pager the current item is the first page (Pending). instantiateItem gives the
        // page the pager shows: after a recreation that is the restored fragment, not the
        // adapter's own new instance.
        pagerAdapter.startUpdate(viewPager);
        if (adminMode) {
            adminFragment = (TrfListFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
        } else {
            employeeFragment = (TravelRequestsFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
        }
        pagerAdapter.finishUpdate(viewPager);

        filterDrawer = (DrawerLayout) findViewById(R.id.filter_drawer_layout);
        filterDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);//disallow swipe to open
        filterContainer = (FrameLayout) findViewById(R.id.fl_filters);

        DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Hide keyboard on close of drawer
                CommonUtils.hideKeyboard(getApplicationContext(), filterDrawer);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        };
        filterDrawer.addDrawerListener(drawerListener);

        try {
            // Only "submitted", in any letter case, moves to the second tab after one second.
            // Removing the extra stops a later onCreate with the same intent from switching again.
            if (getIntent().hasExtra("search_nav") && getIntent().getStringExtra("search_nav").equalsIgnoreCase("submitted")) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewPager.setCurrentItem(1);
                        getIntent().removeExtra("search_nav");
                    }
                }, 1000);

            }
        } catch (Exception ignored) {
        }


        CommonUtils.setupFilterDrawer(filterDrawer, findViewById(R.id.fl_filters), this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so that setPage and the tab listener can change the filter item's title later.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_add_filter, menu);
        menu.findItem(R.id.action_filter).setIcon(filterApplied ? R.drawable.aa_filter_active
                : R.drawable.aa_filter);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Add opens CreateTRFNew for a result; onActivityResult refreshes lists on any RESULT_OK,
        // whatever the request code.
        switch (item.getItemId()) {
            case R.id.action_add:
                startActivityForResult(new Intent(this, CreateTRFNew.class), 46);
                return true;
        }
        // The filter item opens the drawer with animation, or reloads and closes it if it is open,
        // and then still reaches the superclass.
        if (item.getItemId() == R.id.action_filter) {
            toggleFilterDrawer(true);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(TRFsNewActivity.class.getSimpleName());
    }


    @Override
    public void setPagination(Pagination mPagination) {
        // Forwards to the active fragment of the current mode, as the other PaginatedView methods
        // here do.
        if (!adminMode) {
            employeeFragment.setPagination(mPagination);
        } else {
            adminFragment.setPagination(mPagination);
        }
    }

    @Override
    public Pagination getPagination() {
        if (!adminMode) {
            return employeeFragment.getPagination();
        } else {
            return adminFragment.getPagination();
        }
    }


    @Override
    public void setSearchQuery(String query) {
        if (!adminMode) {
            employeeFragment.setSearchQuery(query);
        } else {
            adminFragment.setSearchQuery(query);
        }
    }

    @Override
    public String getFilterContentType() {
        // This returns the active fragment's content type, not the value passed to setSearchQuery.
        return getContentType();
    }


    @Override
    public void setPage(int page) {
        // The page value is shown only as the filter count in the menu title, e.g. 3 gives "Filter
        // (3)"; getPage, by contrast, returns the fragment's own page.
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.action_filter).setTitle("Filter (" + page + ")");
        }
    }

    @Override
    public int getPage() {
        if (!adminMode) {
            return employeeFragment.getPage();
        } else {
            return adminFragment.getPage();
        }
    }

    @Override
    public void onLoadMore() {
        try {
            // Reloads the fragment of the current page; if its class does not match the mode, the
            // ClassCastException is dropped and the steps below still run.
            if (!adminMode) {
                ((TravelRequestsFragment) pagerAdapter.getItem(viewPager.getCurrentItem())).onLoadMore();
            } else {
                ((TrfListFragment) pagerAdapter.getItem(viewPager.getCurrentItem())).onLoadMore();
            }
        } catch (ClassCastException ignored) {

        }
        invalidateOptionsMenu();

        CommonUtils.hideKeyboard(this, filterContainer);
        // onBackPressed closes the drawer if it is open; if it is closed, the normal back action
        // runs.
        onBackPressed();
    }

    /**
     * Intentionally empty; refreshing is handled by the page fragments.
     */
    @Override
    public void onRefresh() {

    }




    @Override
    public String getContentType() {
        if (!adminMode) {
            return employeeFragment.getContentType();
        } else {
            return adminFragment.getContentType();
        }
    }

    @Override
    public void showMessage(String message) {
        if (!adminMode) {
            employeeFragment.showMessage(message);
        } else {
            adminFragment.showMessage(message);
        }
    }



    @Override
    public void showError(String message) {
        if (!adminMode) {
            employeeFragment.showError(message);
        } else {
            adminFragment.showError(message);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes every fragment of the mode's type held by the fragment manager, so both tabs
        // reload.
        if (resultCode == RESULT_OK) {
            //refresh all fragments
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (int i = 0; i < fragments.size(); i++) {
                if (adminMode) {
                    if (fragments.get(i) instanceof TrfListFragment) {
                        ((TrfListFragment) fragments.get(i)).refresh();
                    }
                } else {
                    if (fragments.get(i) instanceof TravelRequestsFragment) {
                        ((TravelRequestsFragment) fragments.get(i)).refresh();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Back closes the filter drawer first; if that check throws (for example, before
            // filterDrawer is set), the default back action runs.
            if (filterDrawer.isDrawerOpen(8388613)) {
                filterDrawer.closeDrawers();
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            super.onBackPressed();
        }
    }
}
