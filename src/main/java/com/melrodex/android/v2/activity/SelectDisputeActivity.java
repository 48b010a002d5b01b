/*
 * Lets the user pick a dispute reason for a card transaction and hands it on to
 * RaiseDisputeActivity. onCreate reads the transaction id and amount from the intent, binds the
 * adapter to reasonNames and starts a fetch. onItemChanged takes the response for request id 202,
 * rebuilds disputes and reasonNames so their indexes match, and stops the refresh spinner. A row
 * tap stores the position, and the next button starts RaiseDisputeActivity with request code 201.
 * When that screen returns RESULT_OK, this one also returns RESULT_OK and closes.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.DisputeReasonsRequest;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.SelectTextAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.CardTxnDisputeModel;
import com.melrodex.utils.UiUtils;

import java.util.ArrayList;

public class SelectDisputeActivity extends EverythingDotMe implements SelectTextAdapter.SelectTextListener, View.OnClickListener, ItemChangeListener, SwipeRefreshLayout.OnRefreshListener {
    RecyclerView recyclerView;
    SelectTextAdapter adapter;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Created on the first load and reused by later pull-to-refresh calls.
     */
    DisputeReasonsRequest disputeRequest;
    /**
     * The adapter displays this list; disputes holds the parsed models at the same indexes, so one
     * position picks the matching model.
     */
    ArrayList<String> reasonNames;
    ArrayList<CardTxnDisputeModel> disputes;
    /**
     * Starts at 0, so pressing next before any tap sends the first reason once the list has
     * loaded.
     */
    int selectedPosition;
    String txnId, txnAmount;

    @Override
    public boolean shouldShowIcon() {
        return false;
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        selectedPosition = position;
        // notifyDataSetChanged rebinds every row, so both the old and the new selection are
        // redrawn.
        adapter.setSelectedPosition(position);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        loadDisputes();
    }

    private void loadDisputes() {
        if (disputeRequest == null) {
            // The request takes this activity as its callback and the id 202, which onItemChanged
            // checks to route the response.
            disputeRequest = new DisputeReasonsRequest(this, this, 202);
        }
        disputeRequest.fetchDisputeReasons();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 201 is the code used when starting RaiseDisputeActivity, so a completed dispute also
        // closes this screen and reports success to its caller.
        if (requestCode == 201 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_next:
                // Does nothing before the reasons arrive (disputes still null) or when the stored
                // position is past the end of a reloaded, shorter list.
                if (disputes == null || selectedPosition >= disputes.size()) {
                    break;
                }
                Intent intent = new Intent(this, RaiseDisputeActivity.class);
                intent.putExtra("item", disputes.get(selectedPosition));
                intent.putExtra("txn_id", txnId);
                intent.putExtra("txn_amount", txnAmount);
                startActivityForResult(intent, 201);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.aa_activity_select_dispute_reason);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        recyclerView = (RecyclerView) findViewById(R.id.rv_items);
        Button buttonNext = (Button) findViewById(R.id.button_next);


        reasonNames = new ArrayList<>();
        if (getIntent().hasExtra("id")) {
            int id = getIntent().getIntExtra("id", 0);
        }
        if (getIntent().hasExtra("txn_id"))
            txnId = getIntent().getStringExtra("txn_id");
        if (getIntent().hasExtra("txn_amount"))
            txnAmount = getIntent().getStringExtra("txn_amount");
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter keeps this same list instance, so onItemChanged has to clear and refill it
        // in place rather than replace it.
        adapter = new SelectTextAdapter(this, this, reasonNames);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.accent);
        // Shows the spinner for the first load; onItemChanged turns it off whatever the response
        // status.
        swipeRefreshLayout.setRefreshing(true);

        loadDisputes();

        buttonNext.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(SelectDisputeActivity.class.getSimpleName());
    }

    @Override
    public void onItemChanged(Object model, int requestId) {
        if (requestId == 202) {
            ApiResponse apiResponse = (ApiResponse) model;
            if (apiResponse.getStatusCode() == 200) {
                // reasonNames is rebuilt from the new models in the same order, so list positions
                // keep pointing at the right dispute.
                disputes = CardTxnDisputeModel.getListOfDisputes(apiResponse.getResponseBody());
                reasonNames.clear();
                for (CardTxnDisputeModel item : disputes) {
                    reasonNames.add(item.getName());
                }
                adapter.notifyDataSetChanged();
            } else {
                // On a non-200 status the previous list stays on screen and the server message is
                // shown.
                UiUtils.showToast(this, apiResponse.getMessage());
            }
            swipeRefreshLayout.setRefreshing(false);
        }
    }
}
