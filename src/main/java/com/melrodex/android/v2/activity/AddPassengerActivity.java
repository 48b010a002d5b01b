/*
 * Searches as the user types and returns the tapped row. onCreate wires the presenter, the adapter
 * and the text field, then asks for results with an empty query. Each later edit asks again with
 * the trimmed text, and the presenter reports back through onTravellersLoaded, which only redraws
 * the list.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.PassengerAdapter;
import com.melrodex.android.v2.databinding.PassengerSearchBinding;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.FixedValueCellBase;

/**
 * Finds the passenger (policy holder) of a travel request by name. With "controlled" the search
 * covers the users this user controls, otherwise all users of the organisation (TravellerPresenter
 * picks the request). The chosen one is returned as RESULT_OK with "traveller" (TravellerModel).
 */
public class AddPassengerActivity extends EverythingDotMe implements TravellerCallback, FixedValueCellBase.ItemClickListener, TextWatcher {
    private PassengerSearchBinding binding;
    private TravellerPresenter presenter;
    private PassengerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_add_passenger);
        presenter = new TravellerPresenter(this, getIntent().getBooleanExtra("controlled", false));
        // The adapter is given the presenter's list once, here. Because onTravellersLoaded only
        // calls notifyDataSetChanged, new results appear only if the presenter refreshes this same
        // list object.
        adapter = new PassengerAdapter(this, presenter.getTravellers());
        binding.usersRecycler.setLayoutManager(new LinearLayoutManager(this));
        binding.usersRecycler.setAdapter(adapter);
        binding.userEditText.addTextChangedListener(this);
        presenter.fetchTravellers("");
    }

    @Override
    public void onTravellersLoaded() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClicked(View view, int position) {
        Intent data = new Intent();
        // The position indexes the presenter's current list, so it must still match the rows the
        // adapter drew.
        data.putExtra("traveller", presenter.getTravellers().get(position));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit starts a new fetch. Trimming means "  " sends the same query as the empty one
        // used in onCreate.
        presenter.fetchTravellers(s.toString().trim());
    }
}
