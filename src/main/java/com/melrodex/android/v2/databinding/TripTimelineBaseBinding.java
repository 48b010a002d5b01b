/*
 * Abstract data-binding base for the trip timeline screen: it exposes the scroll view and toolbar
 * as final fields and holds the TripTimelineViewModel that subclasses store through setViewModel
 * and read while rebinding.
 */
package com.melrodex.android.v2.databinding;

import android.view.View;
import android.widget.ScrollView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

import com.melrodex.android.v2.allowance.TripTimelineViewModel;

public abstract class TripTimelineBaseBinding extends ViewDataBinding {

    public final ScrollView scrollView;
    public final Toolbar toolbar;
    /**
     * Stays null until setViewModel runs, and subclasses read it during rebinding.
     */
    protected TripTimelineViewModel viewModel;

    protected TripTimelineBaseBinding(Object _bindingComponent, View _root, int _localFieldCount
        , ScrollView scrollView
        , Toolbar toolbar
        ) {
        super(_bindingComponent, _root, _localFieldCount);


        this.scrollView = scrollView;


        this.toolbar = toolbar;


    }





    public abstract void setViewModel(@Nullable TripTimelineViewModel ViewModel);
}
