/*
 * View binding for the activity_da_detail layout, which holds a TabLayout, a Toolbar and a
 * ViewPager under a CoordinatorLayout root. Callers either inflate the layout or bind an existing
 * view; both paths end in bind, which looks up the three views and fails loudly when one is
 * absent.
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

public final class DaDetailBinding {
  private final CoordinatorLayout rootView;

  public final TabLayout tabLayout;

  public final Toolbar toolbar;

  public final ViewPager viewPager;

  private DaDetailBinding(CoordinatorLayout rootView, TabLayout tabLayout, Toolbar toolbar,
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
   * Inflates with no parent and without attaching to one.
   */
  public static DaDetailBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is inflated unattached and added by hand when attachToParent is true; a null parent
   * in that case throws NullPointerException.
   */
  public static DaDetailBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_da_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static DaDetailBinding bind(View rootView) {
    int id;
    // id always holds the last ID looked up, so breaking out of the block reports the first
    // missing view by its resource name. The root is cast to CoordinatorLayout, which throws
    // ClassCastException for any other root type.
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
      return new DaDetailBinding((CoordinatorLayout) rootView, tabLayout, toolbar, viewPager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
