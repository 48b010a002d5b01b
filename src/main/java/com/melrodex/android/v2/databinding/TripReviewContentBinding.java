/*
 * Declares the binding for the content part of a trip review item, keeping eight of its views
 * along with a bindable listener and details. The outer TripReviewBindingImpl sets both values on
 * it. Its inverse listener reads getDetails() to copy details edited here back up.
 */
package com.melrodex.android.v2.databinding;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.melrodex.android.v2.adapters.AllowanceTripsAdapter;
import com.melrodex.models.AllowanceTripDetails;

public abstract class TripReviewContentBinding extends ViewDataBinding {

  @NonNull
  public final TextView headerText;

  @NonNull
  public final TextView nameText;

  @NonNull
  public final TextView dateText;

  @NonNull
  public final TextView fareText;

  @NonNull
  public final TextView timeText;

  @NonNull
  public final TextView amountText;

  @NonNull
  public final Spinner spinner;

  @NonNull
  public final TextView statusText;

  @Bindable
  protected AllowanceTripsAdapter.TripActionListener mListener;

  @Bindable
  protected AllowanceTripDetails mDetails;

  /**
   * Most constructor views are labels, dividers and guidelines that are accepted but not stored.
   * numDaysText is kept as dateText, numDaysText2 is kept as amountText, and statusLabelDivider is
   * typed as a TextView.
   */
  protected TripReviewContentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView dateLabel, View dateLabelDivider, TextView headerText, TextView headerTextLabel,
      View headerTextLabelDivider, TextView nameText, View nameTextLabelDivider,
      View numDaysDivider, TextView numDaysLabel, TextView numDaysText, TextView fareLabel,
      TextView fareText, TextView timeLabel, TextView timeText, Guideline rightGuideline,
      Guideline middleGuideline, Guideline leftGuideline, TextView numDaysLabel2,
      TextView numDaysText2, TextView statusLabelDivider, View statusLabelDivider2, Spinner spinner,
      TextView spinnerLabel, TextView statusText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.headerText = headerText;
    this.nameText = nameText;
    this.dateText = numDaysText;
    this.fareText = fareText;
    this.timeText = timeText;
    this.amountText = numDaysText2;
    this.spinner = spinner;
    this.statusText = statusText;
  }

  public abstract void setListener(@Nullable AllowanceTripsAdapter.TripActionListener listener);

  public abstract void setDetails(@Nullable AllowanceTripDetails details);

  /**
   * Returns the stored details, which stay null until some are set.
   */
  @Nullable
  public AllowanceTripDetails getDetails() {
    return mDetails;
  }
}
