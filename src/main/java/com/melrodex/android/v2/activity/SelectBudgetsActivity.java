/*
 * Shows the transactions passed in the intent so the user can attach a budget to each, then
 * returns a map from transaction id to chosen budget id. onCreate binds views and listeners first,
 * then reads the "transactions_with_budget" extra and builds the recycler, expanding the first
 * item. The adapter reports back through BudgetSelectListener: onNextItem scrolls to a position,
 * and onAllBudgetsSelected reveals the submit button and its divider. Submit returns the map under
 * "transactions_id_with_budget_id" with RESULT_OK, and cancel returns RESULT_CANCELED.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.BudgetSelectAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.TransactionWithBudget;
import com.melrodex.utils.SpacingItemDecoration;
import com.melrodex.utils.UiUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectBudgetsActivity extends EverythingDotMe implements
        BudgetSelectAdapter.BudgetSelectListener {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private List<TransactionWithBudget> transactions;
    private Button cancelButton, submitButton;
    private View divider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_budgets);

        bindViews();
        setListeners();
        setupToolbar();
        loadTransactions();
        setupRecycler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(SelectBudgetsActivity.class.getSimpleName());
    }

    private void loadTransactions() {
        // Unchecked cast of the serialized extra; the result is null when the extra is absent, and
        // setupRecycler then returns early.
        transactions = (List<TransactionWithBudget>) getIntent().getSerializableExtra("transactions_with_budget");
    }

    private void bindViews() {
        recyclerView = findViewById(R.id.select_budget_recycler);
        cancelButton = findViewById(R.id.btn_cancel);
        submitButton = findViewById(R.id.btn_submit);
        divider = findViewById(R.id.btn_divider);
    }

    private void setListeners() {
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                Map<String, String> transactionIdWithBudgetID = new HashMap<>();

                // Reads each transaction's attached budget from the same list objects the adapter
                // was given, so every transaction must have a budget attached by now. A repeated
                // transaction id keeps the budget of its last occurrence.
                for (TransactionWithBudget t : transactions) {
                    transactionIdWithBudgetID.put(t.getTransactionId(), t.getAttachedBudget().getId());
                }

                // The cast makes putExtra pick its Serializable overload, so the caller reads the
                // map back as a HashMap.
                intent.putExtra("transactions_id_with_budget_id", (HashMap) transactionIdWithBudgetID);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void setupRecycler() {
        // With no transactions nothing is shown, and no adapter or layout manager is set, so
        // layoutManager stays null.
        if (transactions == null || transactions.size() == 0)
            return;

        // Expand the first transaction
        transactions.get(0).setExpended(true);

        // Adds a fixed spacing of 15 between rows.
        recyclerView.addItemDecoration(new SpacingItemDecoration(15));
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter gets the list itself, so flags and budgets it sets on these items are what
        // the submit handler reads.
        BudgetSelectAdapter adapter = new BudgetSelectAdapter(transactions, this, SelectBudgetsActivity.this);
        recyclerView.setAdapter(adapter);
    }

    private void setupToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.text_select_budgets));
        }
    }

    @Override
    public void onAllBudgetsSelected() {
        submitButton.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);
    }

    @Override
    public void onNextItem(int currentPosition) {
        // Puts the given row 20 pixels below the top of the list.
        layoutManager.scrollToPositionWithOffset(currentPosition, 20);
    }
}
