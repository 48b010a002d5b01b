/*
 * Declares the data-binding class for the add or modify trip form, which holds the form's input
 * fields, save button, scroll view, toolbar and travel type group as public final fields plus the
 * bindable TripEntryViewModel. A subclass builds it from the inflated layout, passing the views
 * through the constructor, and implements setModel to store the model and schedule a rebind.
 */
package com.melrodex.android.v2.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.melrodex.android.v2.allowance.TripEntryViewModel;

public abstract class AddOrModifyTripBinding extends ViewDataBinding {

  @NonNull
  public final TextInputEditText arrivalDateField;

  @NonNull
  public final TextInputEditText arrivalTimeField;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final TextInputEditText departureDateField;

  @NonNull
  public final TextInputEditText departureTimeField;

  @NonNull
  public final TextInputEditText fromCityField;

  @NonNull
  public final CheckBox layoverCheckBox;

  @NonNull
  public final TextInputEditText modeOfTravelField;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final TextInputEditText stayTypeField;

  @NonNull
  public final TextInputEditText toCityField;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final RadioGroup travelTypeGroup;

  /**
   * Read by the subclass's executeBindings when it computes the toolbar title, the save label and
   * the trip details.
   */
  @Bindable
  protected TripEntryViewModel mModel;

  /**
   * The constructor takes more views than it keeps: both travel type radio buttons and llParent
   * are accepted but not stored. layoverCheckbox, scrollViewAddOrModifyTrip and travelTypeRadio
   * are stored under different field names. _localFieldCount goes to ViewDataBinding and sets how
   * many observable slots the subclass can register.
   */
  protected AddOrModifyTripBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextInputEditText arrivalDateField, TextInputEditText arrivalTimeField, Button saveButton,
      TextInputEditText departureDateField, TextInputEditText departureTimeField,
      RadioButton domesticTravelTypeRB, TextInputEditText fromCityField,
      RadioButton internationalTravelTypeRB, CheckBox layoverCheckbox, LinearLayout llParent,
      TextInputEditText modeOfTravelField, NestedScrollView scrollViewAddOrModifyTrip,
      TextInputEditText stayTypeField, TextInputEditText toCityField, Toolbar toolbar,
      RadioGroup travelTypeRadio) {
    super(_bindingComponent, _root, _localFieldCount);
    this.arrivalDateField = arrivalDateField;
    this.arrivalTimeField = arrivalTimeField;
    this.saveButton = saveButton;
    this.departureDateField = departureDateField;
    this.departureTimeField = departureTimeField;
    this.fromCityField = fromCityField;
    this.layoverCheckBox = layoverCheckbox;
    this.modeOfTravelField = modeOfTravelField;
    this.scrollView = scrollViewAddOrModifyTrip;
    this.stayTypeField = stayTypeField;
    this.toCityField = toCityField;
    this.toolbar = toolbar;
    this.travelTypeGroup = travelTypeRadio;
  }

  public abstract void setModel(@Nullable TripEntryViewModel model);
}
