/*
 * Declares the common shape of a binding for one allowance details row: the bound model plus base
 * amount and currency amount text views. Subclasses store the model in setDetails and trigger
 * their own rebind.
 */
package com.melrodex.android.v2.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.melrodex.models.AllowanceDetails;

public abstract class AllowanceDetailsBindingBase extends ViewDataBinding {
    protected AllowanceDetails details;
    public final TextView baseAmountView;
    public final TextView currencyAmountView;

    protected AllowanceDetailsBindingBase(Object bindingComponent, View root, int localFieldCount, TextView baseAmountView, TextView currencyAmountView) {
        super(bindingComponent, root, localFieldCount);
        this.baseAmountView = baseAmountView;
        this.currencyAmountView = currencyAmountView;
    }

    public abstract void setDetails(AllowanceDetails details);
}
