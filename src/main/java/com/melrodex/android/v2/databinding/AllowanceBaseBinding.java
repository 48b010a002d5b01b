/*
 * Abstract data-binding base for the allowance screen: it exposes the allowance list and summary
 * card as final view fields and holds the TravelAllowanceViewModel, which subclasses store through
 * setViewModel and read while rebinding.
 */
package com.melrodex.android.v2.databinding;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.allowance.TravelAllowanceViewModel;

public abstract class AllowanceBaseBinding extends ViewDataBinding {

    public final RecyclerView allowanceList;
    public final CardView summaryCard;
    /**
     * Protected so subclasses can read it during their binding pass; it stays null until
     * setViewModel runs.
     */
    protected TravelAllowanceViewModel viewModel;

    protected AllowanceBaseBinding(Object _bindingComponent, View _root, int _localFieldCount
        , RecyclerView allowanceList
        , CardView summaryCard
        ) {
        super(_bindingComponent, _root, _localFieldCount);


        this.allowanceList = allowanceList;


        this.summaryCard = summaryCard;


    }





    public abstract void setViewModel(@Nullable TravelAllowanceViewModel ViewModel);
}
