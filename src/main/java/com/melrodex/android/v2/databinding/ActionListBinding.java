/*
 * Abstract data-binding class for a layout with a button, a toolbar and a RecyclerView. It exposes
 * those three views as public fields and holds an AllowanceTripListViewModel as its bindable item;
 * a concrete subclass supplies setItem and does the binding.
 */
package com.melrodex.android.v2.databinding;

import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.allowance.AllowanceTripListViewModel;

public abstract class ActionListBinding extends ViewDataBinding {
  @NonNull
  public final Button button;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final RecyclerView recyclerView;

  @Bindable
  protected AllowanceTripListViewModel mItem;

  /**
   * The first three arguments go straight to ViewDataBinding; the three views are stored as given,
   * with no lookup or null check here.
   */
  protected ActionListBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button button, Toolbar toolbar, RecyclerView recyclerView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.button = button;
    this.toolbar = toolbar;
    this.recyclerView = recyclerView;
  }

  public abstract void setItem(@Nullable AllowanceTripListViewModel Item);
}
