/*
 * Abstract data-binding base for a meal row that exposes its CheckBox. The meal and an avail flag
 * are kept in protected fields, which MealBinding's setters write and its binding pass reads to
 * drive the box.
 */
package com.melrodex.android.v2.databinding;

import android.view.View;
import android.widget.CheckBox;

import androidx.databinding.ViewDataBinding;

import com.melrodex.models.DATripTimeline;

abstract public class MealBaseBinding extends ViewDataBinding {
    public final CheckBox checkBox;

    protected DATripTimeline.Meal mMeal;
    protected Boolean mAvail;

    protected MealBaseBinding(Object _bindingComponent, View _root, int _localFieldCount
        , CheckBox checkBox
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.checkBox = checkBox;
    }
    public abstract void setMeal(DATripTimeline.Meal Meal);
    public abstract void setAvail(Boolean Avail);
}
