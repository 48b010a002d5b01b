/*
 * Lists recurring bank transfer configurations. onCreate binds an empty list to a RecurringAdapter
 * and creates a BankTransferConfigRequest with request type 1, with this activity as the receiver.
 * onItemChanged parses "configuration_list" from a 200 response into that same list, notifies the
 * adapter, and shows or hides the empty view. On any other status it shows the server message
 * instead.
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
import com.melrodex.android.v2.adapters.RecurringAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.RecurringBankTransferModel;
import com.melrodex.utils.UiUtils;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.BankTransferConfigRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecurringTransferActivity extends EverythingDotMe implements ItemChangeListener, RecurringAdapter.RecurringItemListener {

    RecyclerView recyclerView;
    RecurringAdapter adapter;

    ArrayList<RecurringBankTransferModel> recurringTransfers;
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_recurring);

        // Assumes the theme provides an action bar; the title comes from the string resource.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.title_activity_recurring_transfer));

        recyclerView = (RecyclerView) findViewById(R.id.rv_recurring);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // onItemChanged later adds to this same list and then notifies the adapter, so no new
        // adapter is needed.
        recurringTransfers = new ArrayList<RecurringBankTransferModel>();

        adapter = new RecurringAdapter(this, recurringTransfers, this);
        recyclerView.setAdapter(adapter);

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Fetching Data");
        progressDialog.setMessage("Please wait...");
        progressDialog.setIndeterminate(true);

        // Passes this activity as the callback; request type 1 is the value that onItemChanged
        // handles.
        new BankTransferConfigRequest(this, this, 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(RecurringTransferActivity.class.getSimpleName());
    }

    @Override
    public void onRecurringItemClick(int position) {

    }

    @Override
    public void onItemChanged(Object object, int requestType) {
        ApiResponse response = (ApiResponse) object;

        if (requestType == 1) {

            if (response.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(response.getResponseBody());

                    JSONArray jsonArray = jsonObject.getJSONArray("configuration_list");

                    // Parsed models are appended to whatever the list already holds.
                    recurringTransfers.addAll(RecurringBankTransferModel.getModelsFromJArray(jsonArray));
                    adapter.notifyDataSetChanged();

                    TextView emptyView = (TextView) findViewById(R.id.tv_empty);

                    // Reached only after a parsed 200 response. On a JSON error it is shown below; on
                    // another status, the empty view keeps its layout state.
                    if (recurringTransfers.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    // A response that can't be parsed, or that lacks "configuration_list", is
                    // shown as an empty list.
                    findViewById(R.id.tv_empty).setVisibility(View.VISIBLE);
                }
            } else {
                // On a non-200 status the list stays unchanged and only the server message is
                // shown.
                Toast.makeText(this, response.getMessage(), Toast.LENGTH_SHORT).show();
            }

            // Dismissed after every type-1 reply, whether it succeeded, failed or could not be
            // parsed.
            progressDialog.dismiss();
        }
    }
}
