/*
 * Declares the binding for a trip review card. It holds the trip id text, the binding of the
 * included content layout, and bindable listener and details values that the subclass passes on to
 * that content binding.
 */
package com.melrodex.android.v2.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.melrodex.android.v2.adapters.AllowanceTripsAdapter;
import com.melrodex.models.AllowanceTripDetails;

public abstract class TripReviewBinding extends ViewDataBinding {

  @NonNull
  public final TextView tripIdText;

  @NonNull
  public final TripReviewContentBinding contentBinding;

  @Bindable
  protected AllowanceTripsAdapter.TripActionListener mListener;

  @Bindable
  protected AllowanceTripDetails mDetails;

  protected TripReviewBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView tripIdText, TripReviewContentBinding contentBinding) {
    super(_bindingComponent, _root, _localFieldCount);
    this.tripIdText = tripIdText;
    this.contentBinding = contentBinding;
    // Registers the included binding as a child, so its rebind requests go through this binding.
    setContainedBinding(this.contentBinding);
  }

  public abstract void setListener(@Nullable AllowanceTripsAdapter.TripActionListener listener);

  public abstract void setDetails(@Nullable AllowanceTripDetails details);
}
