/*
 * Binds the add or modify trip layout to a TripEntryViewModel and to the AllowanceTripDetails that
 * the model returns. All state sits in the dirtyFlags bitmask. Setters and change callbacks set
 * bits under a lock, and requestRebind schedules a pass. executeBindings then takes and clears the
 * mask, recomputes only the values whose bits are set, and writes them into the matching views.
 * Model properties drive the toolbar title, the save label and whether the trip id is visible,
 * while the details object feeds the text fields. setDetails does nothing, so details reach the
 * form only through the model.
 */
package com.melrodex.android.v2.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.google.android.material.textfield.TextInputEditText;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.allowance.TripEntryViewModel;
import com.melrodex.models.AllowanceTripDetails;
import com.melrodex.utils.BindingAdapters;

import app.model.types.ActionType;

public class AddOrModifyTripBindingImpl extends AddOrModifyTripBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sIncludes = null;
    // Maps these resource ids to slots 12 to 17 of the array that mapBindings fills, so the
    // constructor can pick those views out by index.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.scroll_view_add_or_modify_trip, 12);
    sViewsWithIds.put(R.id.travel_type_radio, 13);
    sViewsWithIds.put(R.id.domestic_travel_type_RB, 14);
    sViewsWithIds.put(R.id.international_travel_type_RB, 15);
    sViewsWithIds.put(R.id.layover_checkbox, 16);
    sViewsWithIds.put(R.id.ll_parent, 17);
  }

  // views
  @NonNull
  private final LinearLayout parentLayout;

  @NonNull
  private final TextView tripIdText;

  /**
   * Starts with every bit set; the constructor's invalidateAll() replaces this with the
   * full-rebind bit.
   */
  private long dirtyFlags = -1;

  public AddOrModifyTripBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // Eighteen slots cover indexes 0 to 17, the highest slot the constructor reads.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 18, sIncludes, sViewsWithIds));
  }

  private AddOrModifyTripBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // The 2 reserves two observable slots. Slot 0 is routed to onChangeDetails, and slot 1, which
    // executeBindings registers with the trip details, is routed to onChangeDetailsFields.
    super(bindingComponent, root, 2,
        (TextInputEditText) bindings[7],
        (TextInputEditText) bindings[8],
        (Button) bindings[11],
        (TextInputEditText) bindings[5],
        (TextInputEditText) bindings[6],
        (RadioButton) bindings[14],
        (TextInputEditText) bindings[3],
        (RadioButton) bindings[15],
        (CheckBox) bindings[16],
        (LinearLayout) bindings[17],
        (TextInputEditText) bindings[9],
        (NestedScrollView) bindings[12],
        (TextInputEditText) bindings[10],
        (TextInputEditText) bindings[4],
        (Toolbar) bindings[1],
        (RadioGroup) bindings[13]);
    // Clears the tags these views carried in the layout, now that they are held in fields.
    this.arrivalDateField.setTag(null);
    this.arrivalTimeField.setTag(null);
    this.saveButton.setTag(null);
    this.departureDateField.setTag(null);
    this.departureTimeField.setTag(null);
    this.fromCityField.setTag(null);
    this.parentLayout = (LinearLayout) bindings[0];
    this.parentLayout.setTag(null);
    this.tripIdText = (TextView) bindings[2];
    this.tripIdText.setTag(null);
    this.modeOfTravelField.setTag(null);
    this.stayTypeField.setTag(null);
    this.toCityField.setTag(null);
    this.toolbar.setTag(null);
    setRootTag(root);
    // Schedules the first pass, so every view is filled once from whatever model is set by then.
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
      // 0x800 is part of every mask in executeBindings, so this one bit refreshes every computed
      // value and view.
      dirtyFlags = 0x800L;
    }
    requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        // Bit 0x1 falls outside every mask in executeBindings, so a change on slot 0 marks the
        // binding pending without writing to any view.
        return onChangeDetails((AllowanceTripDetails) object, fieldId);
      case 1 :
        return onChangeDetailsFields((AllowanceTripDetails) object, fieldId);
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

  private boolean onChangeDetailsFields(AllowanceTripDetails DetailsFields, int fieldId) {
    // Each field id sets the bit for one form field: 19 from city, 33 to city, 16 departure date,
    // 18 departure time, 13 arrival date, 15 arrival time, 27 mode of travel and 32 stay type.
    // Field id 0 sets 0x2, which refreshes every details-driven view. For example, id 16 sets
    // 0x20, and only the 0x826 mask matches it, so only the departure date field is rewritten.
    switch (fieldId) {
      case 0: {
        synchronized (this) {
          dirtyFlags |= 0x2L;
        }
        return true;
      }
      case 19: {
        synchronized (this) {
          dirtyFlags |= 0x8L;
        }
        return true;
      }
      case 33: {
        synchronized (this) {
          dirtyFlags |= 0x10L;
        }
        return true;
      }
      case 16: {
        synchronized (this) {
          dirtyFlags |= 0x20L;
        }
        return true;
      }
      case 18: {
        synchronized (this) {
          dirtyFlags |= 0x40L;
        }
        return true;
      }
      case 13: {
        synchronized (this) {
          dirtyFlags |= 0x80L;
        }
        return true;
      }
      case 15: {
        synchronized (this) {
          dirtyFlags |= 0x100L;
        }
        return true;
      }
      case 27: {
        synchronized (this) {
          dirtyFlags |= 0x200L;
        }
        return true;
      }
      case 32: {
        synchronized (this) {
          dirtyFlags |= 0x400L;
        }
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    // Returns false for ids this layout does not declare, so a caller can tell the variable was
    // not applied.
    boolean variableSet = true;
    if (36 == variableId) {
      setDetails((AllowanceTripDetails) variable);
    }
    else if (44 == variableId) {
      setModel((TripEntryViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setModel(@Nullable TripEntryViewModel Model) {
    this.mModel = Model;
    synchronized(this) {
      // 0x4 covers the model-derived values. Because it is in every details mask, it also reloads
      // the trip details from the new model. The model itself is not registered for change
      // notifications, so its title, label and entry type are re-read only after setModel or
      // invalidateAll.
      dirtyFlags |= 0x4L;
    }
    notifyPropertyChanged(44);
    super.requestRebind();
  }

  /**
   * A details object passed here, or through setVariable id 36, is dropped; the form takes its
   * details from model.getTripDetails() instead.
   */
  public void setDetails(@Nullable AllowanceTripDetails Details) {
  }

  @Override
  protected void executeBindings() {
    // Copying and clearing the mask inside the lock means a change that arrives during this pass
    // sets fresh bits for the next one.
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = this.dirtyFlags;
      this.dirtyFlags = 0;
    }
    java.lang.String modelTitle = null;
    com.melrodex.models.AllowanceTripDetails.City detailsFromCity = null;
    java.lang.String detailsFormattedArrivalTime = null;
    java.lang.String detailsModeOfTravel = null;
    java.lang.String detailsFormattedDepDate = null;
    java.lang.String detailsFormattedArrivalDate = null;
    java.lang.String modelSubmitLabel = null;
    boolean modelIsModify = false;
    com.melrodex.models.AllowanceTripDetails.City detailsToCity = null;
    java.lang.String detailsFormattedDepTime = null;
    java.lang.String detailsStayType = null;
    com.melrodex.models.AllowanceTripDetails details = null;
    java.lang.String detailsTripIdWithIndex = null;
    com.melrodex.android.v2.allowance.TripEntryViewModel model = mModel;
    java.lang.String detailsFromCityName = null;
    java.lang.String detailsToCityName = null;

    // 0x800 requests a full rebind; the other bits mark the changed model and trip fields
    if ((dirtyFlags & 0xffeL) != 0) {
            // Title, submit label and the MODIFY check depend only on the model; with no model
            // they stay null and false.
            if ((dirtyFlags & 0x804L) != 0) {
                    if (model != null) {
                        modelIsModify = (model.getEntryType()) == (ActionType.MODIFY);
                        modelTitle = model.getTitle();
                        modelSubmitLabel = model.getSubmitLabel();
                    }
            }

                // Re-registering on every pass keeps slot 1 listening to whatever object the model
                // currently returns; without a model, details stays null.
                if (model != null) {
                    details = model.getTripDetails();
                }
                updateRegistration(1, details);

            if ((dirtyFlags & 0x846L) != 0) {
                    if (details != null) {
                        detailsFormattedDepTime = details.getFormattedDepTime();
                    }
            }
            if ((dirtyFlags & 0xa06L) != 0) {
                    if (details != null) {
                        detailsModeOfTravel = details.getModeOfTravel();
                    }
            }
            // The from city is read in two null-checked steps; a missing details object or city
            // leaves the name null, and that null is then written to the field.
            if((dirtyFlags & 0x80eL) != 0) {
                    if (details != null) {
                        detailsFromCity = details.getFromCity();
                    }

                    if (detailsFromCity != null) {
                        detailsFromCityName = detailsFromCity.getName();
                    }
            }
            if ((dirtyFlags & 0x906L) != 0) {
                    if (details != null) {
                        detailsFormattedArrivalTime = details.getFormattedArrivalTime();
                    }
            }
            if ((dirtyFlags & 0xc06L) != 0) {
                    if (details != null) {
                        detailsStayType = details.getStayType();
                    }
            }
            if ((dirtyFlags & 0x826L) != 0) {
                    if (details != null) {
                        detailsFormattedDepDate = details.getFormattedDepDate();
                    }
            }
            if ((dirtyFlags & 0x806L) != 0) {
                    if (details != null) {
                        detailsTripIdWithIndex = details.getTripIdWithIndex();
                    }
            }
            if((dirtyFlags & 0x816L) != 0) {
                    if (details != null) {
                        detailsToCity = details.getToCity();
                    }

                    if (detailsToCity != null) {
                        detailsToCityName = detailsToCity.getName();
                    }
            }
            if ((dirtyFlags & 0x886L) != 0) {
                    if (details != null) {
                        detailsFormattedArrivalDate = details.getFormattedArrivalDate();
                    }
            }
    }
    // Each view uses the same mask as the value it shows, so a view is written only in a pass that
    // recomputed its value.
    if ((dirtyFlags & 0x886L) != 0) {
            TextViewBindingAdapter.setText(this.arrivalDateField, detailsFormattedArrivalDate);
        }
    if ((dirtyFlags & 0x906L) != 0) {
            TextViewBindingAdapter.setText(this.arrivalTimeField, detailsFormattedArrivalTime);
        }
    // These three views depend on the model alone, so only 0x4 or a full rebind touches them.
    if ((dirtyFlags & 0x804L) != 0) {
            TextViewBindingAdapter.setText(this.saveButton, modelSubmitLabel);
            BindingAdapters.setVisible(this.tripIdText, modelIsModify);
            this.toolbar.setTitle(modelTitle);
        }
    if ((dirtyFlags & 0x826L) != 0) {
            TextViewBindingAdapter.setText(this.departureDateField, detailsFormattedDepDate);
        }
    if ((dirtyFlags & 0x846L) != 0) {
            TextViewBindingAdapter.setText(this.departureTimeField, detailsFormattedDepTime);
        }
    if ((dirtyFlags & 0x80eL) != 0) {
            TextViewBindingAdapter.setText(this.fromCityField, detailsFromCityName);
        }
    // The trip id has no field bit of its own; it refreshes only when the whole details object,
    // the model or everything is invalidated.
    if ((dirtyFlags & 0x806L) != 0) {
            TextViewBindingAdapter.setText(this.tripIdText, detailsTripIdWithIndex);
        }
    if ((dirtyFlags & 0xa06L) != 0) {
            TextViewBindingAdapter.setText(this.modeOfTravelField, detailsModeOfTravel);
        }
    if ((dirtyFlags & 0xc06L) != 0) {
            TextViewBindingAdapter.setText(this.stayTypeField, detailsStayType);
        }
    if ((dirtyFlags & 0x816L) != 0) {
            TextViewBindingAdapter.setText(this.toCityField, detailsToCityName);
        }
  }
}
