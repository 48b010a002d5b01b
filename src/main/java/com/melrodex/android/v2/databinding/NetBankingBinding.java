/*
 * Binds the net-banking form layout, which has no variables or expressions. It only maps the views
 * of the inflated layout into the fields of DetailFormBinding. The dirty flag exists only so that
 * the first binding pass, scheduled by the constructor, can run and clear it.
 */
package com.melrodex.android.v2.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melrodex.android.v2.R;

public class NetBankingBinding extends DetailFormBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    private final RelativeLayout mboundView0;
    private long mDirtyFlags = -1L;

    static {
        sIncludes = null;
        // Thirteen ids map to slots 1 to 13; slot 0 is the RelativeLayout root, which is found
        // without an id.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.ll_net_banking, 1);
        sViewsWithIds.put(R.id.edit_net_amount, 2);
        sViewsWithIds.put(R.id.bank_list, 3);
        sViewsWithIds.put(R.id.ll_citi_bank, 4);
        sViewsWithIds.put(R.id.ll_axis_bank, 5);
        sViewsWithIds.put(R.id.ll_rbl_bank, 6);
        sViewsWithIds.put(R.id.edit_banks, 7);
        sViewsWithIds.put(R.id.check_condition, 8);
        sViewsWithIds.put(R.id.ll_net_banking_initiated, 9);
        sViewsWithIds.put(R.id.text_tran_heading, 10);
        sViewsWithIds.put(R.id.text_tran_string, 11);
        sViewsWithIds.put(R.id.text_transaction_id, 12);
        sViewsWithIds.put(R.id.button_confirm, 13);
    }

    public NetBankingBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }
    private NetBankingBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // There are zero observed fields. The casts follow the order of the parent constructor's
        // parameters, not slot order, so any reorder there must be matched here. Many views share
        // a type, so a mismatch would compile and silently put the wrong view in a field.
        super(bindingComponent, root, 0
                , (LinearLayout) bindings[3]
                , (Button) bindings[13]
                , (CheckBox) bindings[8]
                , (EditText) bindings[7]
                , (EditText) bindings[2]
                , (LinearLayout) bindings[5]
                , (LinearLayout) bindings[4]
                , (LinearLayout) bindings[1]
                , (LinearLayout) bindings[9]
                , (LinearLayout) bindings[6]
                , (TextView) bindings[10]
                , (TextView) bindings[11]
                , (TextView) bindings[12]
                );
        this.mboundView0 = (RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
    @Override
    public void invalidateAll() {
        synchronized(this) {
                // A single bit stands for the full rebind, since there is no variable to mark
                // separately.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // There is nothing to bind; clearing the flag makes hasPendingBindings return false after
        // the first pass.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
}
