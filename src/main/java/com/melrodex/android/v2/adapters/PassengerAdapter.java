/*
 * Lists travellers in a RecyclerView, handing the item_passenger layout to FixedValueCellBase and
 * answering getItemCount and getItem from the travellers list. Clicks go straight to the supplied
 * listener with the view and position. The view-creation and bind hooks do nothing here.
 */
package com.melrodex.android.v2.adapters;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.melrodex.android.v2.R;
import com.melrodex.models.TravellerModel;
import com.melrodex.utils.FixedValueCellBase;

import java.util.ArrayList;

public class PassengerAdapter extends FixedValueCellBase {

    ArrayList<TravellerModel> travellers;

    FixedValueCellBase.ItemClickListener listener;
    public PassengerAdapter(FixedValueCellBase.ItemClickListener listener, ArrayList<TravellerModel> travellers) {
        super(R.layout.item_passenger);
        this.travellers = travellers;
        this.listener = listener;
    }

    @Override
    protected void onItemClick(View view, int position) {
        listener.onItemClicked(view, position);
    }

    @Override
    public int getItemCount() {
        return travellers.size();
    }

    @Override
    protected Object getItem(int position) {
        return travellers.get(position);
    }

    @Override
    protected void onViewHolderCreated(View view) {

    }

    @Override
    protected void bindItem(ViewDataBinding binding) {

    }

}
