/*
 * Shows UPI transactions in three tabs, pending, failed and success, held by a ViewPager, with a
 * filter panel in a drawer on the right-hand side. As the PaginatedView, the activity forwards
 * paging, search, error and loading calls to the fragment in currentFragment, except
 * getPagination, which reads selectedFragment. Each forward returns a default or does nothing when
 * it throws. Both fields are refreshed 500 ms after a tab is selected, and selectedFragment is
 * also set from the current page in onCreate. The filter menu item toggles the drawer, an OK
 * activity result refreshes every transactions fragment, and intent extras can jump to a tab one
 * second after creation.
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
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.TabPagerAdapter;
import com.melrodex.android.v2.fragments.FilterFragment;
import com.melrodex.android.v2.fragments.UpiTransactionsFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.Pagination;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;

import app.callbacks.PaginatedView;

import java.util.List;

public class UPITransactionsActivity extends EverythingDotMe implements PaginatedView {

    /**
     * Fragment whose filter was last loaded into fl_filters; toggleFilterDrawer compares its tag
     * with selectedFragment's to decide whether the filter fragment must be replaced.
     */
    UpiTransactionsFragment shownFragment;
    /**
     * Target of most forwarded PaginatedView calls. It stays null until the first tab selection's
     * delayed runnable runs, so until then those calls end in their catch blocks.
     */
    UpiTransactionsFragment currentFragment;
    /**
     * Saved in onCreateOptionsMenu; setPage does nothing while it is still null.
     */
    Menu optionsMenu;

    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private Toolbar toolbar;
    DrawerLayout filterDrawer;
    FrameLayout filterContainer;
    /**
     * Tab fragment that the filter panel is built for and that getPagination reads; set in
     * onCreate and again after each tab selection.
     */
    UpiTransactionsFragment selectedFragment;
    /**
     * With no selectedFragment this falls back to openFilterDrawer/closeFilterDrawer. Otherwise
     * the result of filterDrawer.isDrawerOpen(END) picks between showing the filter fragment and onLoadMore.
     */
    private void toggleFilterDrawer(boolean showPopup) {
        if(selectedFragment != null) {
            if (!filterDrawer.isDrawerOpen(GravityCompat.END)) {
                // Only rebuild the filter fragment when the selected tab changed since it was last shown
                if(shownFragment != null && shownFragment.getTag() == selectedFragment.getTag()) {
                    showFilterFragment(false, showPopup);
                }else {
                    showFilterFragment(true, showPopup);
                    this.shownFragment = selectedFragment;
                }
            } else {
                onLoadMore();
            }
        } else {
            if (!filterDrawer.isDrawerOpen(GravityCompat.END)) {
                openFilterDrawer(showPopup);
            } else {
                closeFilterDrawer();
            }
        }
    }


    /**
     * Builds the adapter only once. Later calls only run pagerAdapter.notifyDataSetChanged(). The adapter order is
     * fixed at pending 0, failed 1 and success 2, and the deep-link jumps in onCreate rely on it.
     */
    private void setupTabs() {

        if (pagerAdapter == null) {
            tabLayout = (TabLayout) findViewById(R.id.tabs);
            pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

            pagerAdapter.addFragment(UpiTransactionsFragment.newInstance("upi_payment_pending",
                    "", false, "Pending"), getString(R.string.title_pending));
            pagerAdapter.addFragment(UpiTransactionsFragment.newInstance("upi_payment_failed",
                    "", false, "Failed"), getString(R.string.title_failed));
            pagerAdapter.addFragment(UpiTransactionsFragment.newInstance("upi_payment_success",
                    "", false, "Success"), getString(R.string.title_success));

            // With three pages, a limit of two keeps every tab's fragment alive whichever page is
            // shown.
            viewPager.setOffscreenPageLimit(2);
            viewPager.setAdapter(pagerAdapter);

            // Only three pages are added above, so the fixed, centered tab layout is the branch
            // taken.
            if (pagerAdapter.getCount() >= 4) {
                tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            } else {
                tabLayout.setTabMode(TabLayout.MODE_FIXED);
                tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
            }

            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabSelected(final TabLayout.Tab tab) {

                    // Both fields update 500 ms after onTabSelected fires. Until then, forwarded calls still
                    // reach the previously selected tab's fragment.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // instantiateItem supplies the fragment for the selected tab's
                            // position, and both fields end up pointing at that same fragment.
                            currentFragment = ((UpiTransactionsFragment) pagerAdapter.instantiateItem(viewPager, tab.getPosition()));
                            selectedFragment = ((UpiTransactionsFragment) pagerAdapter.instantiateItem(viewPager, tab.getPosition()));

                        }
                    }, 500);
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
            // Called after the listener is added; the tabs take their labels from the titles
            // passed to addFragment.
            tabLayout.setupWithViewPager(viewPager);
        } else {
            // Later calls, such as from onStart while selectedFragment is null, only refresh the
            // existing adapter.
            pagerAdapter.notifyDataSetChanged();
        }
    }
    public void closeFilterDrawer() {
        filterDrawer.closeDrawers();
    }

    @Override
    public void hideLoading() {
        try {
            // Any exception, including a null currentFragment, is swallowed, so the loading state
            // stays as it was.
            currentFragment.hideLoading();
        }catch (Exception e) {

        }
    }
    /**
     * A replace builds a new FilterFragment from selectedFragment's content type and passes this
     * activity as its view. Exceptions from the transaction's commitAllowingStateLoss() call are swallowed.
     */
    public void showFilterFragment(boolean isReplace, boolean isShowPopup) {

        // Acts as a toggle: if the drawer is already open it is closed and no fragment transaction
        // is made.
        if (!filterDrawer.isDrawerOpen(GravityCompat.END)) {
            if (isReplace) {
                FragmentTransaction filterFragmentTransaction = getSupportFragmentManager().beginTransaction();
                // "activity" and false are passed to FilterFragment.newInstance as given, and this
                // activity is handed over as the filter's PaginatedView.
                filterFragmentTransaction.replace(R.id.fl_filters, FilterFragment.newInstance(selectedFragment.getContentType(),
                        "activity",false, this));
                try {
                    filterFragmentTransaction.commitAllowingStateLoss();
                }catch(Exception e) {

                }
            }

            // With isShowPopup false the filter fragment may be swapped while the drawer stays
            // closed.
            if(isShowPopup)
                filterDrawer.openDrawer(GravityCompat.END, true);
        } else
            filterDrawer.closeDrawers();
    }

    @Override
    public void setRefreshing(boolean isRefreshing) {

    }

    public void openFilterDrawer(boolean isShowPopup) {
        // Same toggle as showFilterFragment, without touching the filter fragment.
        if (!filterDrawer.isDrawerOpen(GravityCompat.END)) {
                if(isShowPopup)
                    filterDrawer.openDrawer(GravityCompat.END, true);
            } else
            filterDrawer.closeDrawers();
    }

    @Override
    public Pagination getPagination() {
        try {
            // Reads selectedFragment rather than currentFragment, so it has a fragment before the
            // first tab selection; on any failure an empty Pagination is returned.
            return  selectedFragment.getPagination();
        } catch (Exception e) {
            return new Pagination();
        }
    }

    @Override
    public void setPagination(Pagination pagination) {
        try {
            currentFragment.setPagination(pagination);
        } catch (Exception e) {
        }
    }

    @Override
    public int getPage() {
        try {
            // Returns 0 when currentFragment is still null or throws.
            return  currentFragment.getPage();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public String getFilterContentType() {
        // The filter content type is the same string as getContentType, which is empty until
        // currentFragment is set.
        return getContentType();
    }

    @Override
    public String getContentType() {
        try {
            return currentFragment.getContentType();
        }catch (Exception e) {
            return "";
        }
    }

    @Override
    public void setSearchQuery(String query) {
        try {
            currentFragment.setSearchQuery(query);
        }catch (Exception e) {

        }

    }

    @Override
    public void showError(String message) {
        try {
            currentFragment.showError(message);
        }catch (Exception e) {
        }
    }

    @Override
    public void showMessage(String message) {
        try{
            currentFragment.showMessage(message);
        }catch (Exception e) {

        }
    }

    @Override
    public void setPage(int totalFilters) {
        // Shows the active filter count in the filter menu title: 3 gives "Filter (3)", while 0 or
        // a negative count gives plain "Filter".
        if(optionsMenu != null) {
            if(totalFilters > 0)
                optionsMenu.findItem(R.id.action_filter).setTitle("Filter (" + totalFilters + ")");
            else
                optionsMenu.findItem(R.id.action_filter).setTitle("Filter");
        }
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
        // The target is the fragment pagerAdapter.getItem returns for the ViewPager's current
        // position, not currentFragment; only a ClassCastException is caught here.
        try {
            (( UpiTransactionsFragment) pagerAdapter.getItem(viewPager.getCurrentItem())).onLoadMore();
        }catch (ClassCastException e) {

        }
        // The keyboard is hidden from the filter panel after the load is requested.
        MelrodexUtils.hideKeyboard(this, filterContainer);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Other result codes leave the lists untouched.
        if(resultCode == RESULT_OK){
            // Every UpiTransactionsFragment from getFragments() is refreshed; other fragment types
            // such as the filter fragment are skipped.
            List<Fragment> fragmentList=getSupportFragmentManager().getFragments();
            for(int i=0;i<fragmentList.size();i++){
                if (fragmentList.get(i) instanceof UpiTransactionsFragment)
                    (( UpiTransactionsFragment)fragmentList.get(i)).onRefresh();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When isDrawerOpen(END) holds, back calls filterDrawer.closeDrawers() and stays on this screen. Any exception
        // falls through to the default back handling.
        try {
            if (filterDrawer.isDrawerOpen(GravityCompat.END))
                filterDrawer.closeDrawers();
            else
                super.onBackPressed();
        } catch (Exception e) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transactions_new);

        toolbar = (Toolbar) findViewById(R.id.toolbar_melrodex);
        setSupportActionBar(toolbar);
        TextView title = toolbar.findViewById(R.id.tv_title);
        title.setText(MelrodexUtils.getFlexText("18", getString(R.string.title_module_upi)));
        // The toolbar's home icon runs onBackPressed, so it closes an open filter drawer before it
        // leaves the screen.
        toolbar.findViewById(R.id.iv_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (getIntent().hasExtra("fromNotification")) {
            getIntent().getStringExtra("query");
            getIntent().getStringExtra("status");
        }

        viewPager = findViewById(R.id.viewpager);
        filterContainer = (FrameLayout) findViewById(R.id.fl_filters);
        filterDrawer = (DrawerLayout) findViewById(R.id.filter_drawer_layout);
        // Locked closed, the drawer cannot be opened by swiping; it opens only through the
        // openDrawer calls made for the filter menu action.
        filterDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        setupTabs();

        // Set here, before any tab is tapped, so the first filter toggle has a fragment to build
        // the filter for; on a fresh start this is position 0, the pending tab.
        selectedFragment = ((UpiTransactionsFragment) pagerAdapter.getItem(viewPager.getCurrentItem()));

        filterDrawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerClosed(View container) {
                // Closing the drawer by any route hides the keyboard.
                MelrodexUtils.hideKeyboard(getApplicationContext(), filterDrawer);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        try {
            // "failed" in search_nav selects position 1, and "success" selects the last page,
            // position 2 with three pages. Each jump waits 1000 ms and then removes its extra from
            // the intent, and any exception while reading the extras is swallowed.
            if(getIntent().hasExtra("search_nav") && getIntent().getStringExtra("search_nav").equalsIgnoreCase("failed") ) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewPager.setCurrentItem(1);
                        getIntent().removeExtra("search_nav");
                    }
                }, 1000);
            }
            if(getIntent().hasExtra("search_nav") && getIntent().getStringExtra("search_nav").equalsIgnoreCase("success") ) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewPager.setCurrentItem(pagerAdapter.getCount()-1);
                        getIntent().removeExtra("search_nav");
                    }
                }, 1000);
            }
            // The tab extra only acts on "success", compared ignoring case like search_nav.
            if(getIntent().hasExtra("tab") && getIntent().getStringExtra("tab").equalsIgnoreCase("success") ) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewPager.setCurrentItem(pagerAdapter.getCount()-1);
                        getIntent().removeExtra("tab");
                    }
                }, 1000);
            }
        }catch (Exception e) {

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so setPage can later retitle the filter item.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_add_filter, menu);
        // The add action from this menu is hidden on this screen.
        menu.findItem(R.id.action_add).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_filter) {
            // Passing true lets the toggle open the drawer. A tap while it is open goes to
            // onLoadMore when a tab fragment is selected, or closes the drawer otherwise.
            toggleFilterDrawer(true);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(UPITransactionsActivity.class.getSimpleName());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilds or refreshes the tabs only when no fragment has been selected.
        if(selectedFragment == null)
            setupTabs();
    }
}
