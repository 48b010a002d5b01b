/*
 * Builds the passenger search binding from the inflated layout. mapBindings fills four slots: the
 * three resource ids in sViewsWithIds pick slots 1 to 3, and slot 0 holds the root layout. No view
 * depends on the model, so setModel only stores it and executeBindings only clears the dirty mask.
 * The dirty bits still follow the usual pattern: 0x2 for a full rebind and 0x1 for a change
 * reported on observable slot 0.
 */
package com.melrodex.android.v2.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.melrodex.android.v2.R;
import com.melrodex.models.TravellerModel;

public class PassengerSearchBindingImpl extends PassengerSearchBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.passenger_search_background, 1);
    sViewsWithIds.put(R.id.edit_user, 2);
    sViewsWithIds.put(R.id.recycler_users, 3);
  }

  // views
  @NonNull
  private final LinearLayout rootLayout;

  /**
   * All bits are set until the constructor's invalidateAll() resets this to 0x2.
   */
  private long dirtyFlags = -1;

  public PassengerSearchBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
  }

  private PassengerSearchBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 1,
        (TextInputEditText) bindings[2],
        (CardView) bindings[1],
        (RecyclerView) bindings[3]);
    this.rootLayout = (LinearLayout) bindings[0];
    this.rootLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      if (dirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      dirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        return onChangeModel((TravellerModel) object, fieldId);
    }
    return false;
  }

  private boolean onChangeModel(TravellerModel Model, int fieldId) {
    switch (fieldId) {
      case 0: {
        synchronized (this) {
          dirtyFlags |= 0x1L;
        }
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // Variable id 40 is the only one this layout accepts; any other id returns false.
    if (40 == variableId) {
      setModel((TravellerModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  /**
   * Sets no dirty bit and requests no rebind, since no view reads the model.
   */
  public void setModel(@Nullable TravellerModel Model) {
    this.mModel = Model;
  }

  @Override
  protected void executeBindings() {
    // Clearing the mask is the whole pass, and it makes hasPendingBindings() return false
    // afterwards.
    synchronized(this) {
      this.dirtyFlags = 0;
    }
  }
}
