/*
 * Declares the binding for the passenger search layout, exposing the search text field and the
 * users list as public fields and holding a bindable TravellerModel.
 */
package com.melrodex.android.v2.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.melrodex.models.TravellerModel;

public abstract class PassengerSearchBinding extends ViewDataBinding {

  @NonNull
  public final TextInputEditText userEditText;

  @NonNull
  public final RecyclerView usersRecycler;

  @Bindable
  protected TravellerModel mModel;

  /**
   * The background card view is accepted but not stored, and recyclerUsers is kept as
   * usersRecycler.
   */
  protected PassengerSearchBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextInputEditText userEditText, CardView passengerSearchBackground,
      RecyclerView recyclerUsers) {
    super(_bindingComponent, _root, _localFieldCount);
    this.userEditText = userEditText;
    this.usersRecycler = recyclerUsers;
  }
}
