/*
 * Binds a trip review card and drives the included content binding from it. setDetails and
 * setListener store their values and set dirty bits. executeBindings writes the trip id itself,
 * passes the details and listener down to contentBinding, and then runs the child's own pending
 * bindings. On a full pass it also attaches an inverse listener to the child, so details that
 * change inside the child's layout flow back through setDetails. The bits are 0x1 for details, 0x2
 * for a child change, 0x4 for the listener and 0x8 for a full rebind.
 */
package com.melrodex.android.v2.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LifecycleOwner;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.AllowanceTripsAdapter;
import com.melrodex.models.AllowanceTripDetails;

public class TripReviewBindingImpl extends TripReviewBinding {

  private static final ViewDataBinding.IncludedLayouts sIncludes;

  private static final SparseIntArray sViewsWithIds;

  static {
    // Four entries match the four binding slots; the layout included under slot 1 is inflated into
    // slot 3, which the constructor casts to TripReviewContentBinding.
    sIncludes = new ViewDataBinding.IncludedLayouts(4);
    sIncludes.setIncludes(
        1, new String[] {"da_trips_review_recycler_single_item_content"},
        new int[] {3}, new int[] {R.layout.da_trips_review_recycler_single_item_content});
    sViewsWithIds = null;
  }

  // views
  @NonNull
  private final CardView cardView;

  @NonNull
  private final LinearLayout contentLayout;

  // Inverse Binding Event Handlers
  private PropertyChangedInverseListener detailsCallback = new PropertyChangedInverseListener(36) {
    // Fires for property id 36 on the child; setDetails then rebinds this card, which pushes the
    // same details back down to the child.
    @Override
    public void onChange() {
      // Takes the details edited in the included content layout back into this binding
      com.melrodex.models.AllowanceTripDetails callbackDetails = contentBinding.getDetails();
      TripReviewBindingImpl binding = TripReviewBindingImpl.this;
      com.melrodex.models.AllowanceTripDetails currentDetails = binding.mDetails;
      if (binding != null) {
        binding.setDetails(callbackDetails);
      }
    }
  };
  /**
   * Holds the listener currently attached to the child, so the next attach can replace it.
   */
  private  InverseBindingListener boundDetailsObserver;

  private long dirtyFlags = -1;

  public TripReviewBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
  }

  private TripReviewBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 2,
        (TextView) bindings[2],
        (TripReviewContentBinding) bindings[3]);
    this.cardView = (CardView) bindings[0];
    this.cardView.setTag(null);
    this.contentLayout = (LinearLayout) bindings[1];
    this.contentLayout.setTag(null);
    this.tripIdText.setTag(null);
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
    // A pending pass in the included binding also counts, since executeBindings runs it.
    if (contentBinding.hasPendingBindings()) {
      return true;
    }
    return false;
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      dirtyFlags = 0x8L;
    }
    // The child is invalidated too, so a full rebind refreshes both layouts.
    contentBinding.invalidateAll();
    requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        return onChangeDetails((AllowanceTripDetails) object, fieldId);
      case 1 :
        return onChangeContentBinding((TripReviewContentBinding) object, fieldId);
    }
    return false;
  }

  private boolean onChangeDetails(AllowanceTripDetails Details, int fieldId) {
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

  /**
   * Bit 0x2 is outside the masks 0x9, 0xc and 0x8 tested in executeBindings, so it only marks the
   * binding pending.
   */
  private boolean onChangeContentBinding(TripReviewContentBinding ContentBinding, int fieldId) {
    switch (fieldId) {
      case 0: {
        synchronized (this) {
          dirtyFlags |= 0x2L;
        }
        return true;
      }
    }
    return false;
  }

  @Override
  public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
    super.setLifecycleOwner(lifecycleOwner);
    // The child gets the same lifecycle owner, so both layouts observe under it.
    contentBinding.setLifecycleOwner(lifecycleOwner);
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    if (36 == variableId) {
      setDetails((AllowanceTripDetails) variable);
    }
    else if (23 == variableId) {
      setListener((AllowanceTripsAdapter.TripActionListener) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setListener(@Nullable AllowanceTripsAdapter.TripActionListener Listener) {
    this.mListener = Listener;
    synchronized(this) {
      dirtyFlags |= 0x4L;
    }
    notifyPropertyChanged(23);
    super.requestRebind();
  }

  @Override
  public void setDetails(@Nullable AllowanceTripDetails Details) {
    // Registering on slot 0 before storing means that change notifications from this details
    // object with field id 0 set 0x1 and trigger a new pass.
    updateRegistration(0, Details);
    this.mDetails = Details;
    synchronized(this) {
      dirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(36);
    super.requestRebind();
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = this.dirtyFlags;
      this.dirtyFlags = 0;
    }
    com.melrodex.models.AllowanceTripDetails details = mDetails;
    com.melrodex.android.v2.adapters.AllowanceTripsAdapter.TripActionListener listener = mListener;
    java.lang.String detailsTripIdWithIndex = null;
    // 0x9 means a details change or a full pass; null details writes null to the trip id and hands
    // null to the child.
    if ((dirtyFlags & 0x9L) != 0) {

            if (details != null) {
                detailsTripIdWithIndex = details.getTripIdWithIndex();
            }

            TextViewBindingAdapter.setText(this.tripIdText, detailsTripIdWithIndex);
            contentBinding.setDetails(details);
    }
    // 0xc means a listener change or a full pass.
    if ((dirtyFlags & 0xcL) != 0) {

            contentBinding.setListener(listener);
    }
    if ((dirtyFlags & 0x8L) != 0) {
        // Runs only on a full pass; the old observer is passed in, so detailsCallback replaces it
        // rather than being added alongside it.
        setBindingInverseListener(this.contentBinding, boundDetailsObserver, detailsCallback);
    }
    if ((dirtyFlags & 0x8L) != 0) {
        this.boundDetailsObserver = this.detailsCallback;
    }
    // Runs the child's pending bindings in this same pass, so its views show the values just set
    // on it.
    executeBindingsOn(contentBinding);
  }
}
