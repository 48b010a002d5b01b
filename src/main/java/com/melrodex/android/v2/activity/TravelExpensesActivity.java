package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.TravelExpensesAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.TRFModel;
import com.melrodex.models.TravelExpense;
import com.melrodex.utils.ActionDialog;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.DeleteTransactionTask;
import app.ui.stickyheaders.StickyHeaderDecoration;

import java.util.ArrayList;

/**
 * The expenses filed against a travel request, grouped by trip. Extras: "trf" (TRFModel),
 * "expenses" (TravelExpense list), "history" (read only), "edit" and "edit_behalf" (how a tapped
 * expense opens, see TravelExpensesAdapter). A deleted expense (overflow menu, dialog 135) leaves
 * the list and the caller gets RESULT_OK, so it reloads the request.
 */
public class TravelExpensesActivity extends EverythingDotMe implements ActionDialog.DialogActivityListener, ItemChangeListener {
    public int position;
    public TRFModel trfModel;
    public boolean historyMode, editBehalf, editMode;
    ArrayList<TravelExpense> expenses;
    TravelExpensesAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_travel_expenses);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        trfModel = getIntent().getParcelableExtra("trf");
        expenses = getIntent().getParcelableArrayListExtra("expenses");
        if (expenses == null) expenses = new ArrayList<>();
        historyMode = getIntent().getBooleanExtra("history", false);
        editBehalf = getIntent().getBooleanExtra("edit_behalf", false);
        editMode = getIntent().getBooleanExtra("edit", false);
        if (trfModel != null) getSupportActionBar().setTitle(trfModel.getTrfName());

        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TravelExpensesAdapter(this, expenses);
        list.setAdapter(adapter);
        list.addItemDecoration(new StickyHeaderDecoration(adapter));
        showEmpty();
    }

    private void showEmpty() {
        findViewById(R.id.tv_empty).setVisibility(expenses.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onPositiveClick(int requestCode) {
    }

    @Override
    public void onNegativeClick(int requestCode) {
    }

    @Override
    public void onPositiveClickAt(int requestCode, int itemIndex) {
        if (requestCode == 135) {
            position = itemIndex;
            new DeleteTransactionTask(this, this, expenses.get(itemIndex).getTransaction().getTxn_id(), 135);
        }
    }

    @Override
    public void onItemChanged(Object object, int requestCode) {
        if (requestCode == 135) {
            ApiResponse response = (ApiResponse) object;
            setSearchText(response.getMessage());
            if (response.getStatusCode() == 200) {
                expenses.remove(position);
                adapter.notifyDataSetChanged();
                showEmpty();
                setResult(RESULT_OK);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 112: an expense opened from the list was changed; the caller reloads the request.
        if (requestCode == 112 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
