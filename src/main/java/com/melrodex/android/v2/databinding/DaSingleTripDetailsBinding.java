/*
 * Binds a trip card and relays state to the included header binding held in headerBinding. Each
 * setter stores its value, sets a dirty bit and requests a rebind, and the trip is also observed
 * so that its property changes set the same bit. executeBindings snapshots the bits, writes the
 * title, pushes the trip and handler into the child, and then runs the child's pending bindings in
 * the same pass. invalidateAll, hasPendingBindings and setLifecycleOwner are each forwarded to the
 * child so it stays in step with the card.
 */
package com.melrodex.android.v2.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LifecycleOwner;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.TripDetailsAdapter;
import com.melrodex.models.AllowanceTripDetails;

/**
 * Card for one trip: shows the trip id in titleView and passes the same trip and handler down to
 * the included header layout.
 */
public class DaSingleTripDetailsBinding extends AllowanceTripBindingBase {
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    private final LinearLayout mboundView1;
    private final CardView mboundView0;

    /**
     * Dirty bits are 0x1 for the trip, 0x2 for a header binding change, 0x4 for the handler and
     * 0x8 for a full rebind.
     */
    private long mDirtyFlags = -1L;

    static {
        // There are five binding slots: 0 is the card root, 1 the inner LinearLayout hosting the
        // include, 2 titleView, 3 the included header binding, and 4 the moreActions image, which
        // has an id but no expression.
        sIncludes = new ViewDataBinding.IncludedLayouts(5);
        sIncludes.setIncludes(1, new String[]{"da_single_trip_details_child"},
                new int[]{3}, new int[]{R.layout.da_single_trip_details_child});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.moreActions, 4);
    }

    public DaSingleTripDetailsBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private DaSingleTripDetailsBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // There are two observed local fields: slot 0 is the trip and slot 1 the header binding,
        // matching the cases in onFieldChange.
        super(bindingComponent, root, 2
                , (ImageView) bindings[4]
                , (TextView) bindings[2]
                , (TripDetailsChildBinding) bindings[3]
                );
        this.mboundView0 = (CardView) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.titleView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x8L;
        }
        // The child is invalidated as well, because its views are not covered by this binding's
        // bits.
        headerBinding.invalidateAll();
        requestRebind();
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the header counts as pending for the card, so a caller that checks this
        // before executing also sees the child's state.
        if (headerBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }
    @Override
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        headerBinding.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        if (36 == variableId) {
            setTrip((AllowanceTripDetails) variable);
        }
        else if (24 == variableId) {
            setHandler((TripDetailsAdapter.TripActionListener) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setHandler(TripDetailsAdapter.TripActionListener Handler) {
        this.handler = Handler;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(24);
        super.requestRebind();
    }
    @Override
    public void setTrip(AllowanceTripDetails Trip) {
        // Registers the trip in observed slot 0, so a property change on it reaches onFieldChange
        // with localFieldId 0; passing a new trip replaces the previous registration.
        updateRegistration(0, Trip);
        this.tripDetails = Trip;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(36);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeDetails((AllowanceTripDetails) object, fieldId);
            case 1 :
                return onChangeTripHeaderLayout((TripDetailsChildBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeDetails(AllowanceTripDetails Details, int fieldId) {
        // Only field id 0 marks the trip dirty; notifications for any other field id return false
        // and cause no rebind.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeTripHeaderLayout(TripDetailsChildBinding TripHeaderLayout, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    // Bit 0x2 is not in any mask in executeBindings; the header is still refreshed
                    // by the unconditional executeBindingsOn call at the end.
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String detailsGetTripIdWithIndex = null;
        com.melrodex.models.AllowanceTripDetails details = tripDetails;
        com.melrodex.android.v2.adapters.TripDetailsAdapter.TripActionListener handler = this.handler;

        // Mask 0x9 means the trip changed or a full rebind is pending. Example: setTrip gives 0x1,
        // and 0x1 & 0x9 != 0, so the title and header details update. setHandler gives 0x4, which
        // matches only 0xc below.
        if ((dirtyFlags & 0x9L) != 0) {
                if (details != null) {
                    // read details.getTripIdWithIndex()
                    detailsGetTripIdWithIndex = details.getTripIdWithIndex();
                }
        }
        if ((dirtyFlags & 0x9L) != 0) {
                // With a null trip, the title gets null text and the header gets a null trip.
                TextViewBindingAdapter.setText(titleView, detailsGetTripIdWithIndex);
                headerBinding.setDetails(details);
        }
        if ((dirtyFlags & 0xcL) != 0) {
                headerBinding.setPresenter(handler);
        }
        // Runs the child's pending bindings now, in this same pass, so the header shows the values
        // just pushed into it.
        ViewDataBinding.executeBindingsOn(headerBinding);
    }
}
