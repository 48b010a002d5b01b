/*
 * Binds one AllowanceDetails model to a row showing a base amount and a currency amount.
 * setDetails stores the model, marks bit 0x1 and requests a rebind. executeBindings then takes and
 * clears the flags and rewrites both texts. No observable is registered, so changes inside the
 * model reach the views only when setDetails is called again.
 */
package com.melrodex.android.v2.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.melrodex.models.AllowanceDetails;

public class AllowanceDetailsItemBinding extends AllowanceDetailsBindingBase  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;

    private final LinearLayout containerLayout;

    /**
     * 0x1 marks a new details model and 0x2 a full rebind; -1 covers every bit until invalidateAll
     * replaces it with 2.
     */
    private long mDirtyFlags = -1L;

    public AllowanceDetailsItemBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private AllowanceDetailsItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero local field slots, since nothing is observed; slot 2 is the base amount view, slot
        // 1 the currency amount view and slot 0 the container.
        super(bindingComponent, root, 0 ,(TextView) bindings[2], (TextView) bindings[1]);
        this.baseAmountView.setTag(null);
        this.currencyAmountView.setTag(null);
        this.containerLayout = (LinearLayout) bindings[0];
        this.containerLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
    @Override
    public void setDetails(AllowanceDetails details) {
        this.details = details;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Flags are taken and cleared under the lock, so a setDetails call during the pass sets
        // them again and is not lost.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        AllowanceDetails dtls = details;

        // Either bit means both texts must be rewritten; for example, after invalidateAll the
        // flags are 2, and 2 & 3 is non-zero.
        long details = (dirtyFlags & 0x3L);
        String dtlsCurrencyAmount = null;
        String dtlsBaseAmount = null;

        // With null details both strings stay null, so the views are cleared.
        if (details != 0 && dtls != null) {
            dtlsCurrencyAmount = dtls.getCurrencyAmount();
            dtlsBaseAmount = dtls.getBaseAmount();
        }

        if (details != 0) {
            TextViewBindingAdapter.setText(baseAmountView, dtlsBaseAmount);
            TextViewBindingAdapter.setText(currencyAmountView, dtlsCurrencyAmount);
        }
    }
    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 2;
        }
        requestRebind();
    }
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable is registered, so no field change can apply.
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
        // Only the details variable id is accepted; any other id returns false.
        if (2 == variableId) {
            setDetails((AllowanceDetails) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

}
