/*
 * View binding for the activity_da_overview layout, with a TabLayout, a Toolbar and a ViewPager
 * under a CoordinatorLayout root. Both inflate overloads end in bind, which finds the three views
 * by ID and throws when any of them is absent.
 */
package com.melrodex.android.v2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.melrodex.android.v2.R;

public final class DaOverviewBinding {
  private final CoordinatorLayout rootView;

  public final TabLayout tabLayout;

  public final Toolbar toolbar;

  public final ViewPager viewPager;

  private DaOverviewBinding(CoordinatorLayout rootView, TabLayout tabLayout, Toolbar toolbar,
      ViewPager viewPager) {
    this.rootView = rootView;
    this.tabLayout = tabLayout;
    this.toolbar = toolbar;
    this.viewPager = viewPager;
  }

  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with a null parent and no attaching.
   */
  public static DaOverviewBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation never attaches by itself; with attachToParent true the root is added to parent
   * afterwards, which needs a non-null parent.
   */
  public static DaOverviewBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_da_overview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static DaOverviewBinding bind(View rootView) {
    int id;
    // Each lookup first stores its ID in id, so after a break the exception names the view that
    // was not found. Lookups run in order tabLayout, toolbar, viewpager, and the first one missing
    // wins.
    missingId: {
      id = R.id.tabLayout;
      TabLayout tabLayout = rootView.findViewById(id);
      if (tabLayout == null) {
        break missingId;
      }
      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }
      id = R.id.viewpager;
      ViewPager viewPager = rootView.findViewById(id);
      if (viewPager == null) {
        break missingId;
      }
      return new DaOverviewBinding((CoordinatorLayout) rootView, tabLayout, toolbar, viewPager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
