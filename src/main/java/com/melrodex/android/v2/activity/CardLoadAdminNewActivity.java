/*
 * Hosts a three-tab pager of card load request lists (one InitiatedMoneyRequestFragment, then two
 * MoneyRequestFragment instances) for callers that pass the "admin" extra, and finishes itself
 * otherwise. As the PaginatedView, it forwards loading, refresh, search, pagination and message
 * calls to whichever tab fragment currentFragment holds. That field is set in onCreate and again
 * on each tab selection, so the forwarding methods depend on it. A filter drawer on the end edge
 * holds a FilterFragment built for the current tab's content type and is opened from the filter
 * menu item. filterActive picks the filter icon each time the menu is rebuilt.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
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
import com.melrodex.android.v2.fragments.InitiatedMoneyRequestFragment;
import com.melrodex.android.v2.fragments.MoneyRequestFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.Pagination;
import com.melrodex.utils.AppUtils;
import com.melrodex.utils.UiUtils;

import app.callbacks.PaginatedView;

import java.util.List;

public class CardLoadAdminNewActivity extends EverythingDotMe implements PaginatedView {
	
	/**
	 * Set when the "fromNotification" extra is present; makes setupViewPager select the Pending
	 * tab at index 1.
	 */
	boolean openedFromNotification;
	
	private Toolbar toolbar;
	private TabLayout tabLayout;
	private ViewPager viewPager;
	private TabPagerAdapter pagerAdapter;
	
	
	/**
	 * Only the presence of the "admin" extra counts, not its value; without it setupViewPager adds
	 * no tabs and finishes the screen.
	 */
	boolean isAdmin;

	FrameLayout filterContainer;
	DrawerLayout drawerLayout;
	
	/**
	 * Chooses the active or plain filter icon in onCreateOptionsMenu; written by setRefreshing and
	 * on every tab selection.
	 */
	boolean filterActive = false;

	/**
	 * Target of every forwarded PaginatedView call; several of those methods cast to
	 * InitiatedMoneyRequestFragment in their else branch, so they assume it holds one of the two
	 * tab fragment types.
	 */
	Fragment currentFragment;
	/**
	 * Tab fragment the filter fragment was last built for; lets toggleFilterDrawer keep the
	 * existing filter when the tab has not changed.
	 */
	Fragment previousFragment;

	/**
	 * When isDrawerOpen(Gravity.END) is false, the filter fragment is only rebuilt if the tab has changed since
	 * it was last built. When it holds, the call goes through onLoadMore, which ends in
	 * onBackPressed.
	 */
	private void toggleFilterDrawer(boolean open) {
		if (!drawerLayout.isDrawerOpen(Gravity.END)) {
			if (previousFragment == null
					|| previousFragment.getTag() != currentFragment.getTag()) {
				showFilterFragment(true, open);
				// Recording the tab here means a second open on the same tab reuses the filter
				// fragment already in the container.
				previousFragment = currentFragment;
			} else {
				// No transaction is made, but the drawer can still open, showing the filter built
				// earlier.
				showFilterFragment(false, open);
			}
		} else {
			onLoadMore();
		}
	}

	/**
	 * Stays null until onCreateOptionsMenu runs, which is why setPage and the tab listener check
	 * it first.
	 */
	Menu optionsMenu;

	private void setupViewPager() {
		// The adapter is built once; later calls only tell the existing adapter its data changed.
		if (pagerAdapter == null) {
			pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
			if (isAdmin) {
				
				// Tab order is 0 Initiated, 1 Pending, 2 History; the notification and
				// "search_nav" handling pick tabs by these indices.
				pagerAdapter.addFragment(InitiatedMoneyRequestFragment.newInstance("card_load_req"), "Initiated");
				pagerAdapter.addFragment(
						MoneyRequestFragment.newInstance("pending_on_me_card_load", false, true),
						"Pending");
				pagerAdapter.addFragment(
						MoneyRequestFragment.newInstance("card_load_history", true, true),
						"History");
			}else{
				// finish does not end this method; the empty adapter is still attached below, and
				// onCreate checks isFinishing before touching any tab.
				finish();
			}
			viewPager.setOffscreenPageLimit(1);
			viewPager.setAdapter(pagerAdapter);
			tabLayout = (TabLayout) findViewById(R.id.tabs);
			tabLayout.setVisibility(View.VISIBLE);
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
					currentFragment = pagerAdapter.getItem(tab.getPosition());
					if (currentFragment instanceof MoneyRequestFragment) {
						// Money request tabs set the flag from isMoreAvailable and the initiated
						// tab from isLoading; invalidateOptionsMenu below redraws the icon with
						// the new value.
						filterActive = ((MoneyRequestFragment) currentFragment)
								.isMoreAvailable();
					} else if (currentFragment instanceof InitiatedMoneyRequestFragment) {
						filterActive = ((InitiatedMoneyRequestFragment) currentFragment)
								.isLoading();
					}
					if (optionsMenu != null) {
						MenuItem item = optionsMenu
								.findItem(R.id.action_filter);
						// Drops any page count that setPage wrote into the title.
						item.setTitle("Filter");
					}
					invalidateOptionsMenu();
					// With the drawer closed this rebuilds the filter for the new tab without
					// opening it; with it open, the call closes it through onLoadMore.
					toggleFilterDrawer(false);
				}
			});
			if (openedFromNotification) {
				viewPager.setCurrentItem(1);
			}
		} else
			pagerAdapter.notifyDataSetChanged();
	}

	@Override
	public void hideLoading() {

		if (currentFragment instanceof MoneyRequestFragment) {
			((MoneyRequestFragment) currentFragment).hideLoading();
		} else if (currentFragment instanceof InitiatedMoneyRequestFragment) {
			((InitiatedMoneyRequestFragment) currentFragment).hideLoading();
		}
	}

	/**
	 * With the drawer closed, show replaces the fl_filters content with a new FilterFragment for
	 * the current tab's content type and registers this activity as its callback, and openDrawer
	 * then opens the drawer. With the drawer already open, both arguments are ignored and all
	 * drawers close.
	 */
	public void showFilterFragment(boolean show, boolean openDrawer) {
		if (!drawerLayout.isDrawerOpen(Gravity.END)) {
			if (show) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				if (currentFragment instanceof MoneyRequestFragment) {

					String reportCategory = ((MoneyRequestFragment) currentFragment)
							.getContentType();
					FilterFragment fr = FilterFragment.newInstance(reportCategory,
							"activity", true, this);


					ft.replace(R.id.fl_filters, fr);

				} else if (currentFragment instanceof InitiatedMoneyRequestFragment) {
					String reportCategory = ((InitiatedMoneyRequestFragment) currentFragment)
							.getContentType();
					FilterFragment fr = FilterFragment.newInstance(reportCategory,
							"activity", true, this);


					ft.replace(R.id.fl_filters, fr);
				}

				// Commits even when currentFragment matched neither type, in which case the
				// transaction is empty.
				ft.commit();
			}
			if (openDrawer) {

				drawerLayout.openDrawer(Gravity.END, true);
			}

		} else {
			drawerLayout.closeDrawers();
		}
	}

	@Override
	public void setRefreshing(boolean refreshing) {

		// The new value reaches the menu icon only when the options menu is next rebuilt.
		filterActive = refreshing;
		if (currentFragment instanceof MoneyRequestFragment) {

			((MoneyRequestFragment) currentFragment).setRefreshing(refreshing);
		} else if (currentFragment instanceof InitiatedMoneyRequestFragment) {
			((InitiatedMoneyRequestFragment) currentFragment)
					.setRefreshing(refreshing);
		}

	}

	@Override
	public String getFilterContentType() {

		// The filter uses the same content type as the current tab's list.
		return getContentType();
	}

	@Override
	public String getContentType() {

		if (currentFragment instanceof MoneyRequestFragment)
			return ((MoneyRequestFragment) currentFragment).getContentType();
		else
			return ((InitiatedMoneyRequestFragment) currentFragment)
					.getContentType();

	}

	@Override
	public void setSearchQuery(String query) {

		if (currentFragment instanceof MoneyRequestFragment) {
			((MoneyRequestFragment) currentFragment).setSearchQuery(query);

		} else if (currentFragment instanceof InitiatedMoneyRequestFragment) {
			((InitiatedMoneyRequestFragment) currentFragment)
					.setSearchQuery(query);
		}

	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void showError(String message) {

		if (currentFragment instanceof MoneyRequestFragment) {
			((MoneyRequestFragment) currentFragment).showError(message);
		} else {
			((InitiatedMoneyRequestFragment) currentFragment)
					.showError(message);
		}

	}

	@Override
	public void showMessage(String message) {

		if (currentFragment instanceof MoneyRequestFragment) {
			((MoneyRequestFragment) currentFragment).showMessage(message);
		}
		else if (currentFragment instanceof InitiatedMoneyRequestFragment) {
			((InitiatedMoneyRequestFragment) currentFragment)
					.showMessage(message);
		}


	}

	@Override
	public void setPage(int page) {

		if (optionsMenu != null) {
			MenuItem item = optionsMenu.findItem(R.id.action_filter);

			// For example, page 3 gives the title "Filter (3)".
			item.setTitle("Filter (" + page + ")");
		}

	}

	@Override
	public Pagination getPagination() {

		if (currentFragment instanceof MoneyRequestFragment)
			return ((MoneyRequestFragment) currentFragment).getPagination();
		else if (currentFragment instanceof InitiatedMoneyRequestFragment)
			return ((InitiatedMoneyRequestFragment) currentFragment)
					.getPagination();
		// Fallback for a currentFragment of neither type: an empty Pagination instead of null.
		return new Pagination();

	}

	@Override
	public void setPagination(Pagination pagination) {

		if (currentFragment instanceof MoneyRequestFragment) {
			((MoneyRequestFragment) currentFragment).setPagination(pagination);
		} else if (currentFragment instanceof InitiatedMoneyRequestFragment) {
			((InitiatedMoneyRequestFragment) currentFragment)
					.setPagination(pagination);
		}

	}

	@Override
	public int getPage() {
		if (currentFragment instanceof MoneyRequestFragment)
			return ((MoneyRequestFragment) currentFragment).getPage();
		else
			return ((InitiatedMoneyRequestFragment) currentFragment).getPage();
	}

	@Override
	public void onLoadMore() {

		// This does not fetch more rows. It rebuilds the menu, hides the keyboard and goes through
		// onBackPressed, which takes the drawer branch when isDrawerOpen(Gravity.END) holds.
		invalidateOptionsMenu();
		AppUtils.hideKeyboard(this, filterContainer);
		onBackPressed();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code with RESULT_OK refreshes every attached MoneyRequestFragment, so both
		// Pending and History reload, while the initiated tab and the filter fragment are skipped
		// by the type check.
		if (resultCode == RESULT_OK) {
			List<Fragment> frags = getSupportFragmentManager().getFragments();
			for (int i = 0; i < frags.size(); i++) {
				if (isAdmin
						&& frags.get(i) instanceof MoneyRequestFragment)
					((MoneyRequestFragment) frags.get(i)).refresh();
			}
		}
		
	}
	
	@Override
	public void onBackPressed() {

		// If the drawer check throws, the catch still falls back to normal back handling.
		try {
			if (drawerLayout.isDrawerOpen(Gravity.END)) {
				drawerLayout.closeDrawers();
			} else {
				super.onBackPressed();
			}
		} catch (Exception e) {
			super.onBackPressed();
		}

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reports_new);
		toolbar = (Toolbar) findViewById(R.id.toolbar_melrodex);
		setSupportActionBar(toolbar);
		TextView titleText = (TextView) toolbar.findViewById(R.id.tv_title);
		titleText.setText(getString(R.string.title_load_req_grid));
		View home = toolbar.findViewById(R.id.iv_home);
		home.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				onBackPressed();
			}
		});
		if (getIntent().hasExtra("admin")) {
			isAdmin = true;
		}
		if (getIntent().hasExtra("fromNotification")) {
			openedFromNotification = true;
		}

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		drawerLayout = (DrawerLayout) findViewById(R.id.filter_drawer_layout);
		// Locked closed, users cannot swipe the drawer open; the openDrawer call in
		// showFilterFragment still opens it.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		filterContainer = (FrameLayout) findViewById(R.id.fl_filters);
		setupViewPager();
		// Without the admin extra setupViewPager has finished the screen and added no tab.
		if (isFinishing()) return;
		// Reads the pager's current item, which is already 1 when opened from a notification.
		currentFragment = pagerAdapter.getItem(viewPager.getCurrentItem());

		drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerStateChanged(int state) {

			}

			@Override
			public void onDrawerSlide(View drawerView, float offset) {

			}

			@Override
			public void onDrawerClosed(View drawerView) {
				// Hides any keyboard a filter field raised once the drawer closes.
				AppUtils.hideKeyboard(getApplicationContext(), drawerLayout);
			}

			@Override
			public void onDrawerOpened(View drawerView) {

			}
		});

		try {
			// "pending" selects tab 1 and "submitted" tab 2 (History); the extra is removed once
			// used so it is not applied again, and any exception from the lookup is swallowed.
			if (getIntent().hasExtra("search_nav")
					&& getIntent().getStringExtra("search_nav")
							.equalsIgnoreCase("pending")) {
				viewPager.setCurrentItem(1);
				getIntent().removeExtra("search_nav");
			} else if (getIntent().hasExtra("search_nav") && getIntent().getStringExtra("search_nav").equalsIgnoreCase("submitted")) {
				viewPager.setCurrentItem(2);
				getIntent().removeExtra("search_nav");
			}

		} catch (Exception e) {
		}
		AppUtils.setDrawerWidth(drawerLayout,
				findViewById(R.id.fl_filters), this);

	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		optionsMenu = menu;
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_add_filter, menu);
		// Only the filter action is shown; the add item from the shared menu is hidden.
		menu.findItem(R.id.action_add).setVisible(false);
		MenuItem item = menu.findItem(R.id.action_filter);
		item.setIcon(filterActive ? R.drawable.aa_filter_active
				: R.drawable.aa_filter);
	
		return true;

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		if (id == R.id.action_filter) {
			// Opens or closes the filter drawer, then still passes the item to the superclass.
			toggleFilterDrawer(true);
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		UiUtils.ignore(CardLoadAdminNewActivity.class.getSimpleName());
	}
}
