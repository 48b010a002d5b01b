/*
 * Shows a TravellerModel's toString text in one label inside a frame. setModel registers the model
 * as an observable in local field slot 0, stores it, marks bit 0x1 and requests a rebind. A
 * whole-object change notification from the model marks the same bit. executeBindings takes and
 * clears the flags, then rewrites the label when the model bit or the full-rebind bit 0x2 is set.
 */
package com.melrodex.android.v2.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.melrodex.models.TravellerModel;

public class TravellerItemBinding extends TravellerBindingBase  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;

    private final FrameLayout frameLayout;

    private final TextView labelView;

    /**
     * 0x1 means the model was set or changed and 0x2 a full rebind; -1 covers every bit until
     * invalidateAll sets 2.
     */
    private long mDirtyFlags = -1L;

    public TravellerItemBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private TravellerItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One local field slot, which setModel uses for the observed model; slot 0 of the bindings
        // is the frame and slot 1 the label.
        super(bindingComponent, root, 1);
        this.frameLayout = (FrameLayout) bindings[0];
        this.frameLayout.setTag(null);
        this.labelView = (TextView) bindings[1];
        this.labelView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
    public void setModel(TravellerModel model) {
        // Registration comes first, so the listener leaves the previous model before the new one
        // is stored; passing null drops it.
        updateRegistration(0, model);
        this.model = model;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Notifies observers of this binding under the same variable id that setVariable accepts.
        notifyPropertyChanged(28);
        super.requestRebind();
    }
    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        TravellerModel Model = model;

        // Example: after invalidateAll the flags are 2, and 2 & 3 is non-zero, so the label is
        // written even before any model is set.
        long travellerName = (dirtyFlags & 0x3L);
        String stringTravellerToString = null;

        // A null model leaves the text null, which clears the label.
        if (travellerName != 0 && Model != null) {
            stringTravellerToString = Model.toString();
        }

        if (travellerName != 0) {
            TextViewBindingAdapter.setText(labelView, stringTravellerToString);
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
        switch (localFieldId) {
            case 0 :
                // Slot 0 is the only registered field, holding the current model.
                return onChangeModel((TravellerModel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeModel(TravellerModel Model, int fieldId) {
        // Only fieldId 0, a change of the whole model, triggers a rebind; notifications for single
        // properties return false and leave the label as it is.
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
        // Only the model variable id is accepted; any other id returns false.
        if (28 == variableId) {
            setModel((TravellerModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

}
