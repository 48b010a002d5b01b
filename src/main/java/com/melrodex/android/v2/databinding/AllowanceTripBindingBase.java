/*
 * Declares a binding base for a trip row: the trip model, a TripDetailsAdapter action listener, an
 * icon, a title and an included header binding. Subclasses implement setTrip and setHandler and
 * decide how each one triggers a rebind.
 */
package com.melrodex.android.v2.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.melrodex.android.v2.adapters.TripDetailsAdapter;
import com.melrodex.models.AllowanceTripDetails;

public abstract class AllowanceTripBindingBase extends ViewDataBinding {
    protected AllowanceTripDetails tripDetails;
    protected TripDetailsAdapter.TripActionListener handler;
    public final ImageView iconView;
    public final TextView titleView;
    public final TripDetailsChildBinding headerBinding;

    protected AllowanceTripBindingBase(Object bindingComponent, View root, int localFieldCount, ImageView iconView, TextView titleView, TripDetailsChildBinding headerBinding) {
        super(bindingComponent, root, localFieldCount);
        this.iconView = iconView;
        this.titleView = titleView;
        this.headerBinding = headerBinding;
        // Marks headerBinding as contained in this binding, so the data binding library handles it
        // as part of this layout rather than as a standalone binding.
        setContainedBinding(headerBinding);
    }

    public abstract void setTrip(AllowanceTripDetails trip);

    public abstract void setHandler(TripDetailsAdapter.TripActionListener handler);
}
