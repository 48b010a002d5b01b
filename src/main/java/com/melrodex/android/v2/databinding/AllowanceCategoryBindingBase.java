/*
 * Declares the common shape of a data binding for one allowance category row: the bound category
 * model plus two list containers, an arrow and a title view that a subclass wires up and fills.
 * Subclasses must store the model given to setCategory and schedule their own rebind, since the
 * base only keeps the field.
 */
package com.melrodex.android.v2.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.ViewDataBinding;

import com.melrodex.models.AllowanceCategoryDetails;

public abstract class AllowanceCategoryBindingBase extends ViewDataBinding {
    /**
     * Holds the last model passed to setCategory; null until one is set.
     */
    protected AllowanceCategoryDetails categoryDetails;
    public final LinearLayout firstListLayout;
    public final LinearLayout secondListLayout;
    public final ImageView arrowView;
    public final TextView titleView;

    protected AllowanceCategoryBindingBase(Object bindingComponent, View root, int localFieldCount, LinearLayout firstListLayout, LinearLayout secondListLayout, Guideline guideline, ImageView arrowView, TextView titleView) {
        super(bindingComponent, root, localFieldCount);
        this.firstListLayout = firstListLayout;
        this.secondListLayout = secondListLayout;
        this.arrowView = arrowView;
        this.titleView = titleView;
    }

    public abstract void setCategory(AllowanceCategoryDetails category);
}
