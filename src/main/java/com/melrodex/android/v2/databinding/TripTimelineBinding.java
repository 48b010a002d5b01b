/*
 * Abstract data-binding class for one trip timeline entry: it exposes the city name, three hour
 * text views, the meals container and the stay-type spinner as public fields, and holds a
 * DATripTimeline plus an editable flag as bindable variables. TripTimelineBindingImpl implements
 * both setters and fills the views.
 */
package com.melrodex.android.v2.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.melrodex.models.DATripTimeline;

public abstract class TripTimelineBinding extends ViewDataBinding {
  @NonNull
  public final TextView cityName;

  @NonNull
  public final TextView journeyHours;

  @NonNull
  public final LinearLayout mealsLayout;

  @NonNull
  public final TextView stayHours;

  @NonNull
  public final Spinner stayTypeSpinner;

  @NonNull
  public final TextView totalHours;

  @Bindable
  protected DATripTimeline mTimeline;

  /**
   * Boxed so it can be null; the implementation unboxes null as false, which disables the spinner.
   */
  @Bindable
  protected Boolean mEditable;

  /**
   * Receives fourteen views in layout order but keeps only six as fields; the headings, divider,
   * underline and llParent are reached only through the view tree.
   */
  protected TripTimelineBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View centerDivider, TextView cityNameHeading, TextView cityName, TextView journeyHoursHeading,
      TextView journeyHours, LinearLayout llParent, LinearLayout mealsLayout, TextView stayHoursHeading,
      TextView stayHours, TextView stayTypeHeading, View stayTypeUnderline, Spinner stayTypeSpinner,
      TextView totalHourHeading, TextView totalHours) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cityName = cityName;
    this.journeyHours = journeyHours;
    this.mealsLayout = mealsLayout;
    this.stayHours = stayHours;
    this.stayTypeSpinner = stayTypeSpinner;
    this.totalHours = totalHours;
  }

  public abstract void setTimeline(@Nullable DATripTimeline Timeline);

  public abstract void setEditable(@Nullable Boolean Editable);
}
