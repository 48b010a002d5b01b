/*
 * Holds a TravellerModel for subclasses that bind a traveller to views; the setters and rebinding
 * live in those subclasses.
 */
package com.melrodex.android.v2.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.melrodex.models.TravellerModel;

public abstract class TravellerBindingBase extends ViewDataBinding {
    protected TravellerModel model;

    protected TravellerBindingBase(Object bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
    }
}
