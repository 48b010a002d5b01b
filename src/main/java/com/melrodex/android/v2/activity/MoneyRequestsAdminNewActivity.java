/*
 * Shows an admin's money requests in two swipeable tabs, pending and history, each a
 * MoneyRequestFragment, with a filter panel that slides in from the end edge. Launching without
 * the "admin" extra ends the screen before any tab is built. Every PaginatedView call is passed on
 * to currentFragment, which the tab listener keeps pointing at the selected tab, so calls made on
 * this activity reach the visible list. Filtering runs in a fixed order: the menu item opens the
 * drawer, and a second toggle or onLoadMore reloads the current tab and closes the drawer.
 */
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
import com.melrodex.android.v2.fragments.MoneyRequestFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.Pagination;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;

import app.callbacks.PaginatedView;

import java.util.List;

public class MoneyRequestsAdminNewActivity extends EverythingDotMe implements PaginatedView {
	/**
	 * currentFragment is the tab every delegated call goes to. lastFragment is the tab the filter
	 * drawer was last built for, so returning to that tab can skip rebuilding it.
	 */
	MoneyRequestFragment currentFragment, lastFragment;
	/**
	 * Set by the mere presence of the "admin" extra, whatever its value. Only true builds the
	 * tabs, and onActivityResult refreshes lists only when it is true.
	 */
	boolean isAdmin;
	/**
	 * Kept from onCreateOptionsMenu so the filter title can be changed later. It is null until the
	 * menu is first created, hence the null checks.
	 */
	Menu optionsMenu;
	/**
	 * Chooses the active or plain filter icon the next time the menu is built. It is set by
	 * setRefreshing and by each tab change.
	 */
	boolean filterActive = false;
	DrawerLayout drawerLayout;
	FrameLayout filterContainer;

	private ViewPager viewPager;
	private TabPagerAdapter pagerAdapter;
	private TabLayout tabLayout;
	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reports_new);
		toolbar = (Toolbar) findViewById(R.id.toolbar_melrodex);
		setSupportActionBar(toolbar);
		((TextView) toolbar.findViewById(R.id.tv_title)).setText(MelrodexUtils.getFlexText("17", getString(R.string.title_money_req_grid)));
		toolbar.findViewById(R.id.iv_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		if (getIntent().hasExtra("admin"))
			isAdmin = true;
		if (getIntent().hasExtra("fromNotification")) {
		}

		viewPager = (ViewPager) findViewById(R.id.viewpager);

		// Must run after viewPager is found, because it binds the adapter and the tabs to it.
		setupViewPager();
		// Without the admin extra setupViewPager has finished the screen and added no tab.
		if (isFinishing()) return;

		// The pager starts on index 0, the pending tab. From then on the tab listener keeps
		// currentFragment in step.
		currentFragment = ((MoneyRequestFragment) pagerAdapter.getItem(viewPager.getCurrentItem()));

		drawerLayout = (DrawerLayout) findViewById(R.id.filter_drawer_layout);
		// Locked closed, so the user cannot swipe the drawer open. It opens only through
		// openDrawer in showFilterFragment.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		filterContainer = (FrameLayout) findViewById(R.id.fl_filters);

		drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerStateChanged(int newState) {
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {

			}

			@Override
			public void onDrawerOpened(View drawerView) {
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				// Closing the drawer also hides any keyboard left open inside it.
				MelrodexUtils.hideKeyboard(getApplicationContext(), drawerLayout);
			}
		});


		try {
			// Runs 100 ms after onCreate. A "search_nav" extra equal to "submitted", in any letter
			// case, jumps to the history tab at index 1. Removing the extra keeps the jump from
			// happening again if the same intent is read later.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getIntent().hasExtra("search_nav")) {
						if (getIntent().getStringExtra("search_nav").equalsIgnoreCase("submitted")) {
							viewPager.setCurrentItem(1);
							getIntent().removeExtra("search_nav");
						}
					}
				}
			}, 100);

		} catch (Exception e) {
		}
		MelrodexUtils.setDrawerWidth(drawerLayout, findViewById(R.id.fl_filters), this);
	}

	/**
	 * Builds the adapter only on the first call. Later calls just tell the existing adapter that
	 * its data changed.
	 */
	private void setupViewPager() {

		if (pagerAdapter == null) {
			pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
			if (isAdmin) {
				pagerAdapter.addFragment(MoneyRequestFragment.newInstance("pending_on_me_money_request", false, true), "Pending");
				pagerAdapter.addFragment(MoneyRequestFragment.newInstance("money_request_history", true, true), "History");
			} else {
				finish();
			}

			// With two tabs, keeping one page alive on each side means neither tab's fragment is
			// destroyed while the other is shown.
			viewPager.setOffscreenPageLimit(1);


			viewPager.setAdapter(pagerAdapter);

			tabLayout = (TabLayout) findViewById(R.id.tabs);
			tabLayout.setVisibility(View.VISIBLE);
			// setupWithViewPager creates one tab per adapter page, titled with the names given to
			// addFragment.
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
					// Asks the adapter for the fragment at the chosen position so currentFragment
					// follows the visible tab. The filter title is reset to plain "Filter".
					// toggleFilterDrawer(false) then prepares the drawer for the new tab without
					// opening it, or applies the filter if the drawer is open.
					currentFragment = (MoneyRequestFragment) pagerAdapter.instantiateItem(viewPager, tab.getPosition());
					filterActive = currentFragment.isMoreAvailable();
					if (optionsMenu != null) {
						optionsMenu.findItem(R.id.action_filter).setTitle("Filter");
					}
					toggleFilterDrawer(false);
				}
			});
		} else {
			pagerAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void hideLoading() {
		currentFragment.hideLoading();
	}


	/**
	 * forceOpen decides whether a closed drawer is also opened. The filter fragment is rebuilt
	 * only when the current tab differs from the one it was last built for. Switching from pending
	 * to history and pressing filter rebuilds it; pressing filter again on history reuses it. When
	 * the drawer is already open, the call applies the filter instead.
	 */
	private void toggleFilterDrawer(boolean forceOpen) {
		if (!drawerLayout.isDrawerOpen(Gravity.END)) {
			if (lastFragment != null && lastFragment.getTag() == currentFragment.getTag())
				showFilterFragment(false, forceOpen);
			else {
				showFilterFragment(true, forceOpen);
				lastFragment = currentFragment;
			}
		} else {
			onLoadMore();
		}
	}


	/**
	 * reload replaces the drawer's FilterFragment with one for the current tab's content type, and
	 * push then opens the drawer. commitAllowingStateLoss lets the swap go through even after the
	 * activity state has been saved, but the swap is then not kept in that saved state. When the
	 * drawer is already open, both flags are ignored and the drawer is closed.
	 */
	public void showFilterFragment(boolean reload, boolean push) {
		if (!drawerLayout.isDrawerOpen(Gravity.END)) {
			if (reload) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				FilterFragment filterFragment = FilterFragment.newInstance(currentFragment.getContentType(), "activity", isAdmin, this);
				ft.replace(R.id.fl_filters, filterFragment);
				ft.commitAllowingStateLoss();
			}
			if (push) {
				drawerLayout.openDrawer(Gravity.END, true);
			}
		} else {
			drawerLayout.closeDrawers();
		}
	}


	@Override
	public void setRefreshing(boolean refreshing) {
		// The refreshing flag also becomes the filter-icon state, which is read on the next menu
		// rebuild.
		filterActive = refreshing;
		if (currentFragment != null)
			currentFragment.setRefreshing(refreshing);
	}

	@Override
	public void onLoadMore() {
		// Reloads the list in the tab the pager shows, skipping a fragment of another type. The
		// menu is then rebuilt to pick up filterActive and the keyboard is hidden. Finally
		// onBackPressed closes the drawer when it is open, or leaves the screen when it is not.
		try {
			((MoneyRequestFragment) pagerAdapter.getItem(viewPager.getCurrentItem())).onLoadMore();
		} catch (ClassCastException e) {

		}
		invalidateOptionsMenu();
		MelrodexUtils.hideKeyboard(this, filterContainer);
		onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any RESULT_OK refreshes every MoneyRequestFragment the fragment manager holds, so both
		// tabs show updated data.
		if (resultCode == RESULT_OK) {
			final List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
			for (int i = 0; i < fragmentList.size(); i++) {
				if (isAdmin && fragmentList.get(i) instanceof MoneyRequestFragment) {
					((MoneyRequestFragment) fragmentList.get(i)).refresh();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		try {
			// drawerLayout is never set when onCreate stopped early for a non-admin, so the catch
			// falls back to the default back handling.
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
	public void onRefresh() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		optionsMenu = menu;
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_add_filter, menu);
		menu.findItem(R.id.action_add).setVisible(false);
		// The icon follows filterActive, which invalidateOptionsMenu in onLoadMore brings up to
		// date.
		if (filterActive)
			menu.findItem(R.id.action_filter).setIcon(R.drawable.aa_filter_active);
		else
			menu.findItem(R.id.action_filter).setIcon(R.drawable.aa_filter);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Opens the filter drawer, or applies the filter if the drawer is already open. The event
		// still goes on to the superclass.
		if (item.getItemId() == R.id.action_filter) {
			toggleFilterDrawer(true);
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Each of these PaginatedView methods forwards to currentFragment, so they act on whichever
	 * tab is selected.
	 */
	@Override
	public Pagination getPagination() {
		return currentFragment.getPagination();
	}

	@Override
	public void setPagination(Pagination pagination) {
		currentFragment.setPagination(pagination);
	}

	@Override
	public int getPage() {
		return currentFragment.getPage();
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
	public void showError(String error) {
		currentFragment.showError(error);
	}

	@Override
	public void showMessage(String message) {
		currentFragment.showMessage(message);
	}

	@Override
	public void setPage(int pageNumber) {
		// pageNumber is shown in the filter title, so 3 gives "Filter (3)". It stays until a tab
		// change resets the title.
		if (optionsMenu != null) {
			optionsMenu.findItem(R.id.action_filter).setTitle("Filter (" + pageNumber + ")");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		UiUtils.ignore(MoneyRequestsAdminNewActivity.class.getSimpleName());
	}
}
