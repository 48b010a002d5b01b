/*
 * Shows expenses similar to a draft, lets the user pick one, then opens the matched expense. The
 * similar list comes from the "similar_txns" extra when the intent carries "fromPushNotif" or
 * "ocr_lite", and otherwise from a DraftTxnListTask whose result reaches onItemChanged. The
 * adapter reports the pick through onTransactionSelected. Done then either requests
 * draft-transaction detail and opens ExpenseActivity from the reply, or, for OCR lite, opens
 * ExpenseActivity directly. An OK result from ExpenseActivity or AddExpenseActivity closes this
 * screen with OK.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.SimilarExpenseAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.DraftModelNew;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.utils.AppUtils;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.DraftTxnDetailTask;
import app.request.DraftTxnListTask;
import api.parser.TransactionParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimilarExpensesActivity extends EverythingDotMe implements ItemChangeListener, SimilarExpenseAdapter.OnExpenseSelectedListener {
    /**
     * requestSimilar and requestMatch tag server tasks answered in onItemChanged; requestExpense
     * and requestNewExpense tag started activities answered in onActivityResult.
     */
    private int requestSimilar = 1, requestMatch = 12, requestExpense = 2, requestNewExpense = 3;
    RecyclerView recyclerView;
    /**
     * Starts empty and is replaced as a whole whenever a new array is parsed.
     */
    JSONArray similarTxns;
    /**
     * selectedExpenseId stays null until the adapter reports a pick; draftId comes from the
     * "draft_id" extra.
     */
    String selectedExpenseId, draftId;

    private void loadSimilarExpenses() {
        new DraftTxnListTask(this, draftId, requestSimilar);
    }

    private void showSimilarExpenses(JSONArray similarTxns) {
        // A new adapter is built on every call and also receives the RecyclerView.
        SimilarExpenseAdapter adapter = new SimilarExpenseAdapter(this, similarTxns, this, recyclerView);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onTransactionSelected(String expenseId) {
        // Only records the choice; nothing is sent until Done is pressed.
        selectedExpenseId = expenseId;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or other results keep this screen open, so the user can pick again.
        if ((requestCode == requestExpense && resultCode == RESULT_OK)
                || (requestCode == requestNewExpense && resultCode == RESULT_OK)) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_similar_expenses);

        draftId = getIntent().getStringExtra("draft_id");
        recyclerView = findViewById(R.id.rv_similar_expenses);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        similarTxns = new JSONArray();
        // Either extra switches to the embedded JSON; a parse failure shows a toast and leaves the
        // list empty.
        if (getIntent().hasExtra("fromPushNotif") || getIntent().hasExtra("ocr_lite")) {
            try {
                JSONObject mainJson = new JSONObject(getIntent().getStringExtra("similar_txns"));
                similarTxns = mainJson.getJSONArray("similar_txns");
                showSimilarExpenses(similarTxns);
            } catch (Exception e) {
                Toast.makeText(this, "similar transactions parse error", Toast.LENGTH_SHORT).show();
            }
        } else {
            loadSimilarExpenses();
        }

        // Only OCR lite shows the button that creates a new expense instead of matching one.
        if (getIntent().hasExtra("ocr_lite")) {
            Button newExpense = findViewById(R.id.btn_new_exp);
            newExpense.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The "expense" extra is parsed on each click, not in onCreate.
                    TransactionModelNew model = TransactionParser.parseTransactionString(getIntent().getStringExtra("expense"));
                    Intent intent = new Intent(SimilarExpensesActivity.this, AddExpenseActivity.class);
                    intent.putExtra("transaction", model);
                    intent.putExtra("ocr_lite", true);
                    startActivityForResult(intent, requestNewExpense);
                }
            });
            newExpense.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_done:
                // A null or empty selection shows a toast instead of continuing.
                if (selectedExpenseId != null && !selectedExpenseId.isEmpty()) {
                    // Outside OCR lite, the match is confirmed with the server under requestMatch,
                    // and the reply is handled in onItemChanged.
                    if (!getIntent().hasExtra("ocr_lite"))
                        new DraftTxnDetailTask(this, draftId, selectedExpenseId, requestMatch);
                    else {
                        Intent intent = new Intent(SimilarExpensesActivity.this, ExpenseActivity.class);
                        intent.putExtra("id", selectedExpenseId);
                        intent.putExtra("bill_uri", getIntent().getStringExtra("bill_uri"));
                        intent.putExtra("ocr_lite", true);
                        startActivityForResult(intent, requestExpense);
                        if(getIntent().hasExtra("ocr_lite")){
                            Bundle bundle = new Bundle();
                            // Logs the OCR-lite match click with an empty bundle.
                            MelrodexApplication.analytics.logEvent("OCR_lite_matching_exp_clicked", bundle);
                        }
                    }
                }else {
                    Toast.makeText(this, "Please select an Expense first", Toast.LENGTH_SHORT).show();
                }

                break;
        }

        // The parent's result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(SimilarExpensesActivity.class.getSimpleName());
    }

    @Override
    public void onItemChanged(Object item, int requestCode) {
        // The cast runs before the request code is checked, so every callback here must carry an
        // ApiResponse.
        ApiResponse response = (ApiResponse) item;
        if (requestCode == requestSimilar) {
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject mainJson = new JSONObject(response.getResponseBody());
                    // The body's "similar_txns" array replaces the current list and is rendered at
                    // once.
                    similarTxns = mainJson.getJSONArray("similar_txns");
                    showSimilarExpenses(similarTxns);
                } catch (JSONException e) {
                    Toast.makeText(this, "similar transactions parse error", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, response.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == requestMatch) {
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject mainJson = new JSONObject(response.getResponseBody());
                    TransactionModelNew transaction = TransactionParser.parseTransactionString(mainJson.getJSONObject("transaction").toString());
                    // "extra_field" holds a JSON string that is parsed a second time; its
                    // "extra_fields" value is stored on the transaction.
                    JSONObject extra = new JSONObject(mainJson.getString("extra_field"));

                    String extraFields = AppUtils.jsonStringOrNull(extra, "extra_fields");
                    transaction.setExtra_field(extraFields);

                    Intent intent = new Intent(SimilarExpensesActivity.this, ExpenseActivity.class);
                    // Opens the matched expense by its parsed id, forwarding draft details from
                    // this screen's own intent and the full response body.
                    intent.putExtra("id", transaction.getTxn_id());
                    intent.putExtra("draftId", draftId);
                    intent.putExtra("draftModel", (DraftModelNew) getIntent().getParcelableExtra("draftModel"));
                    intent.putExtra("source", getIntent().getStringExtra("source"));
                    intent.putExtra("txn_json", response.getResponseBody());
                    startActivityForResult(intent, requestExpense);
                } catch (Exception e) {
                    // Any failure, such as a missing key, shows a toast and keeps this screen
                    // open.
                    Toast.makeText(this, "matched expense parse error", Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(this, response.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }
}
