/*
 * Fetches the transfer history once, when the activity is created, and lists it in a RecyclerView.
 * onCreate shows a blocking progress dialog and sends a BankTransferCall with request id 1.
 * onItemChanged takes that reply, appends the rows from "payment_list" to the list the adapter
 * shares, toggles the empty message and closes the dialog.
 */
package com.melrodex.android.v2.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.TransferHistoryAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.BankTransferModel;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.BankTransferCall;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BankTransferHistoryActivity extends EverythingDotMe implements ItemChangeListener, TransferHistoryAdapter.ItemClickListener {

    RecyclerView recyclerView;
    TransferHistoryAdapter adapter;
    /**
     * Handed to the adapter as the same list object, so rows are added to it in place.
     */
    ArrayList<BankTransferModel> transfers;
    ProgressDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_bank_transfer_history);
        getSupportActionBar().setTitle(getString(R.string.title_activity_bank_transfer_history));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        transfers = new ArrayList<>();

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TransferHistoryAdapter(BankTransferHistoryActivity.this, transfers, BankTransferHistoryActivity.this);
        recyclerView.setAdapter(adapter);

        // Indeterminate dialog that stays up until the reply with id 1 is handled.
        loadingDialog = ProgressDialog.show(this, "Fetching transfer history", "Please wait...", true);

        // The id 1 passed here must match the check in onItemChanged, or the reply is ignored and
        // the dialog never closes.
        new BankTransferCall(BankTransferHistoryActivity.this, BankTransferHistoryActivity.this, 1);
    }

    @Override
    protected void onResume() {
        super.onResume();

        UiUtils.ignore(BankTransferHistoryActivity.class.getSimpleName());
    }

    @Override
    public void onItemClick(int pos) {

    }

    @Override
    public void onItemChanged(Object object, int statusCode) {
        ApiResponse result = (ApiResponse) object;
        if (statusCode == 1) {
            if (result.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(result.getResponseBody());
                    // New rows are appended to any earlier ones. The empty view is updated whether
                    // or not the parse succeeds.
                    transfers.addAll(BankTransferModel.getModelsFromJArray(jsonObject.getJSONArray("payment_list")));
                    adapter.notifyDataSetChanged();

                    TextView tv_empty = (TextView) findViewById(R.id.tv_empty);
                    if (transfers.size() == 0) {
                        tv_empty.setVisibility(View.VISIBLE);
                    } else {
                        tv_empty.setVisibility(View.GONE);
                    }

                } catch (JSONException e) {
                    TextView tv_empty = (TextView) findViewById(R.id.tv_empty);
                    tv_empty.setVisibility(transfers.size() == 0 ? View.VISIBLE : View.GONE);
                    // Reported only as a short toast; the activity stays open with whatever rows
                    // it already had.
                    Toast.makeText(BankTransferHistoryActivity.this, "Could not read transfer history", Toast.LENGTH_SHORT).show();
                }
            } else {
                // A non-200 reply shows the message from the response as a short toast and leaves
                // the list and empty view as they were.
                Toast.makeText(BankTransferHistoryActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
            }
            // Runs for every reply with id 1, so the dialog closes whether the fetch worked,
            // failed to parse or was rejected.
            loadingDialog.dismiss();
        }
    }
}
