/*
 * Declares the binding base for a trip timeline entry: the timeline model, a TripTimelineAdapter
 * listener, and views for the city name, the date and an action. Subclasses store the model and
 * handler in setTimeline and setHandler, and decide which changes trigger a rebind.
 */
package com.melrodex.android.v2.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.melrodex.android.v2.adapters.TripTimelineAdapter;
import com.melrodex.models.DATripTimeline;

public abstract class TripTimelineBindingBase extends ViewDataBinding {
    protected DATripTimeline timeline;
    protected TripTimelineAdapter.TimelineListener handler;
    public final TextView cityNameView;
    public final TextView dateView;
    public final TextView actionView;

    protected TripTimelineBindingBase(Object bindingComponent, View root, int localFieldCount, TextView cityNameView, TextView dateView, TextView actionView) {
        super(bindingComponent, root, localFieldCount);
        this.cityNameView = cityNameView;
        this.dateView = dateView;
        this.actionView = actionView;
    }

    public abstract void setTimeline(DATripTimeline timeline);

    public abstract void setHandler(TripTimelineAdapter.TimelineListener handler);
}
