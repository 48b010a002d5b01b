/*
 * Maps the views of a traveller search and entry screen into the fields of TravellerFormBinding.
 * These cover traveller type radio buttons, a user search field and result list, title, name and
 * birth date inputs, phone and email fields, and change and save buttons. No view is bound to data
 * here: setModel only stores the model, and executeBindings only clears the dirty flags. Code
 * holding the binding drives the views, and hasPendingBindings turns false after the first rebind.
 */
package com.melrodex.android.v2.databinding;

import android.util.SparseIntArray;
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
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.R;
import com.melrodex.models.TravellerModel;

public class TravellerSearchBinding extends TravellerFormBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        // Each id maps to its slot in the array that mapBindings fills; slot 0 is the root, so
        // these ids take slots 1 to 35.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.ll_scroll, 1);
        sViewsWithIds.put(R.id.rl1, 2);
        sViewsWithIds.put(R.id.rg_traveller_type, 3);
        sViewsWithIds.put(R.id.rb_curr_user, 4);
        sViewsWithIds.put(R.id.rb_guest, 5);
        sViewsWithIds.put(R.id.rb_emp, 6);
        sViewsWithIds.put(R.id.cv_search, 7);
        sViewsWithIds.put(R.id.rl_search, 8);
        sViewsWithIds.put(R.id.et_user, 9);
        sViewsWithIds.put(R.id.btn_change, 10);
        sViewsWithIds.put(R.id.recycler_users, 11);
        sViewsWithIds.put(R.id.tv_title_head, 12);
        sViewsWithIds.put(R.id.spinner_title, 13);
        sViewsWithIds.put(R.id.ll_primary, 14);
        sViewsWithIds.put(R.id.til_fname, 15);
        sViewsWithIds.put(R.id.et_fname, 16);
        sViewsWithIds.put(R.id.til_mname, 17);
        sViewsWithIds.put(R.id.et_mname, 18);
        sViewsWithIds.put(R.id.til_lname, 19);
        sViewsWithIds.put(R.id.et_lname, 20);
        sViewsWithIds.put(R.id.til_dob, 21);
        sViewsWithIds.put(R.id.edit_dob, 22);
        sViewsWithIds.put(R.id.ll_parent, 23);
        sViewsWithIds.put(R.id.rl2, 24);
        sViewsWithIds.put(R.id.tv_traveller_head, 25);
        sViewsWithIds.put(R.id.tv_inst, 26);
        sViewsWithIds.put(R.id.tv_contact_label, 27);
        sViewsWithIds.put(R.id.ll_mobile, 28);
        sViewsWithIds.put(R.id.til_country_code, 29);
        sViewsWithIds.put(R.id.edit_country_code, 30);
        sViewsWithIds.put(R.id.til_phone, 31);
        sViewsWithIds.put(R.id.et_phone, 32);
        sViewsWithIds.put(R.id.tv_email_label, 33);
        sViewsWithIds.put(R.id.et_email, 34);
        sViewsWithIds.put(R.id.btn_save, 35);
    }

    /**
     * Root view from slot 0; the only view whose layout tag this class clears.
     */
    private final RelativeLayout rootLayout;

    /**
     * -1 marks every bit pending until invalidateAll in the constructor sets it to 2.
     */
    private long mDirtyFlags = -1L;

    public TravellerSearchBinding(DataBindingComponent bindingComponent, View root) {
        // 36 slots: the root plus the 35 ids listed above.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 36, sIncludes, sViewsWithIds));
    }
    private TravellerSearchBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots are passed in the order the TravellerFormBinding constructor takes its parameters,
        // not in slot order; one local field slot is reserved.
        super(bindingComponent, root, 1 ,(Button) bindings[10], (Button) bindings[35], (CardView) bindings[7], (AutoCompleteTextView) bindings[30], (TextInputEditText) bindings[22], (EditText) bindings[34], (TextInputEditText) bindings[16], (TextInputEditText) bindings[20], (TextInputEditText) bindings[18], (TextInputEditText) bindings[32], (TextInputEditText) bindings[9], (LinearLayout) bindings[28], (LinearLayout) bindings[23], (LinearLayout) bindings[14], (ScrollView) bindings[1], (RadioButton) bindings[4], (RadioButton) bindings[6], (RadioButton) bindings[5], (RecyclerView) bindings[11], (RadioGroup) bindings[3], (RelativeLayout) bindings[2], (RelativeLayout) bindings[24], (RelativeLayout) bindings[8], (Spinner) bindings[13], (TextInputLayout) bindings[29], (TextInputLayout) bindings[21], (TextInputLayout) bindings[15], (TextInputLayout) bindings[19], (TextInputLayout) bindings[17], (TextInputLayout) bindings[31], (TextView) bindings[27], (TextView) bindings[33], (TextView) bindings[26], (TextView) bindings[12], (TextView) bindings[25]);
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
    public void setModel(TravellerModel model) {
        // Only stores the model, with no registration, flag or rebind, so calling it changes no
        // view.
        this.mTraveller = model;
    }
    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Nothing is read or written, so a rebind only clears the pending flags.
            mDirtyFlags = 0;
        }
    }
    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Sets only bit 2, which makes hasPendingBindings true until executeBindings runs.
            mDirtyFlags = 2;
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
        // A whole-object change (fieldId 0) marks 0x1 and returns true so the base class asks for
        // a rebind, which again only clears the flags.
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }
    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // Only variable id 40 is accepted; any other id returns false.
        if (40 == variableId) {
            setModel((TravellerModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

}
