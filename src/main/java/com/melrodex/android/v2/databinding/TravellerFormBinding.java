/*
 * Declares the abstract binding type for a traveller form layout. It extends ViewDataBinding,
 * keeps a protected TravellerModel for subclasses, and its constructor receives the form's
 * buttons, text inputs, radio controls, layouts and lists along with the component, root and local
 * field count that go to ViewDataBinding.
 */
package com.melrodex.android.v2.databinding;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.models.TravellerModel;

public abstract class TravellerFormBinding extends ViewDataBinding {
  /**
   * Nothing in this class assigns it, so it stays null until a subclass or another class in the
   * package sets it.
   */
  protected TravellerModel mTraveller;

  /**
   * Callers must supply the views in this exact positional order. Several parameters share a type
   * (six TextInputEditText, six TextInputLayout, five TextView), so swapping two in a call still
   * compiles.
   */
  protected TravellerFormBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button addTraveller, Button copyPreviousTraveller, CardView daPurpose,
      AutoCompleteTextView editBillableTo, TextInputEditText editComments, EditText editCost,
      TextInputEditText editEIN, TextInputEditText editPerdeimEnd,
      TextInputEditText editPerdeimStart, TextInputEditText editReplacementTraveller,
      TextInputEditText editTraveller, LinearLayout llCompanyRequest, LinearLayout llperdeimLayout,
      LinearLayout llreplacement, ScrollView llreplacementTraveller,
      RadioButton radioCompanyPersonal, RadioButton radioIssue, RadioButton radioRequest,
      RecyclerView recyclerView, RadioGroup rgInvoiceTrip, RelativeLayout rlBillableed,
      RelativeLayout rlEIN, RelativeLayout rlTraveller, Spinner spinnerApproval,
      TextInputLayout textAddressTravel, TextInputLayout textBillableTo, TextInputLayout textCity,
      TextInputLayout textFromTravel, TextInputLayout textStreet, TextInputLayout textToTravel,
      TextView tvCompanyRequest, TextView tvImpersonateTravller, TextView tvReplacement,
      TextView tvReplacementTravller, TextView tvTager) {
    super(_bindingComponent, _root, _localFieldCount);
  }
}
