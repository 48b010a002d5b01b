/*
 * Adds an expense linked to a travel record by reusing the parent add-expense screen.
 * setupDraftAndExtras reads the travel ids from the launching Intent, forces manual mode and calls
 * prepareReport, which creates a TransactionTypeFetcher while expenseTypes is still null.
 * onResultEmpty takes the type-list response, builds the list from it with the Intent's type ids,
 * notifies the adapter and calls refreshTransaction. handleAutoResponse gathers unsynced bill URLs
 * and creates an AddExpenseNetwork when online. handleEditSuccess wraps a saved transaction's id
 * and passes it with tvId to SetTravelExpenseTask.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.material.snackbar.Snackbar;
import com.melrodex.android.v2.R;
import com.melrodex.models.BillModel;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.ExpenseType;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.utils.NetworkUtil;
import com.melrodex.utils.UiUtils;

import app.category.ApiResponse;
import app.request.AddExpenseNetwork;
import app.request.RequestTypeRequest;
import app.request.SetTravelExpenseTask;
import app.request.TransactionTypeFetcher;
import api.parser.TransactionParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddTaExpenseActivity extends AddExpenseActivity {
    /**
     * Copied from the launching Intent in setupDraftAndExtras; each is null when its extra is
     * absent.
     */
    private String tvId, teId, transferId, travelRequestId, travelCardId, userId;
    /**
     * Ids from the "type_ids" extra, passed with the JSON array to ExpenseType.getTypeListFromJSON
     * when the type list is built.
     */
    private ArrayList<String> typeIds;

    @Override
    public void onResultEmpty(Object responseObj) {
        ApiResponse apiResponse = (ApiResponse) responseObj;
        // Only a 200 status is handled; any other status leaves the current list and screen as
        // they were.
        if (apiResponse.getStatusCode() == 200) {

            try {
                JSONArray typeArray = new JSONObject(apiResponse.getResponseBody()).getJSONArray("transaction_type");
                // An empty "transaction_type" array shows a message and finishes the activity, but
                // the rest of this method still runs in the same call, so the list is still
                // cleared and refreshTransaction is still called.
                if (typeArray.length() == 0) {
                    setSearchText("No Transaction Type Set By Your Organization For Travel Booking");
                    finish();
                }
                if (expenseTypes == null) {
                    expenseTypes = new ArrayList<>();
                }
                // The existing list object is kept and refilled in place; expenseTypeAdapter is
                // only notified when it already exists.
                expenseTypes.clear();
                expenseTypes.addAll(ExpenseType.getTypeListFromJSON(typeArray, typeIds));

                if (expenseTypeAdapter != null) {
                    expenseTypeAdapter.notifyDataSetChanged();
                }

                refreshTransaction();

            } catch (JSONException jException) {
                setSearchText("Unable To Load Transaction Types For Travel Booking");
                finish();
            }

        }
    }

    /**
     * A retry re-runs the inherited populateFields.
     */
    public void onRetryRequested() {
        populateFields();
    }

    @Override
    public void prepareReport() {
        // The fetch only starts while expenseTypes is null; once onResultEmpty has created the
        // list, later calls do nothing.
        if (expenseTypes == null)
            new TransactionTypeFetcher(this, 27, true);
    }

    @Override
    public void handleEditSuccess(Object resultObject) {

        ApiResponse apiResponse = (ApiResponse) resultObject;

        if (apiResponse.getStatusCode() == 200) {
            // The transaction's id is wrapped as a one-element array, [{"transaction_id": id}],
            // and sent with tvId to link it to the travel record.
            TransactionModelNew txn = TransactionParser.parseTransactionString(apiResponse.getResponseBody());

            try {
                JSONArray jArray = new JSONArray();
                JSONObject jObject = new JSONObject();
                jObject.put("transaction_id", txn.getTxn_id());
                jArray.put(jObject);

                if (teId != null) {
                    new SetTravelExpenseTask(this, 54, tvId, jArray.toString(), teId);
                } else {
                    new SetTravelExpenseTask(this, 54, tvId, jArray.toString(), null);
                }

            } catch (JSONException e) {
            }

        } else {
            // Any non-200 status shows the server's message instead.
            setSearchText(apiResponse.getMessage());
        }

    }

    @Override
    public void handleAutoResponse(Object fileNames) {
        // fileNames is cast only when non-null, so a null input reaches AddExpenseNetwork as null
        // files.
        String[] files = null;
        if (fileNames != null)
            files = (String[]) fileNames;

        ArrayList<String> urls = new ArrayList<>();
        // Only bills not yet synced contribute a URL; for example, three bills with one already
        // synced give two URLs.
        if (bills.size() > 0) {
            for (int i = 0; i < bills.size(); i++) {
                BillModel bill = bills.get(i);
                if (!bill.isSync()) {
                    urls.add(bill.getUrl());
                }
            }
        }
        // With no connection nothing is sent; a long snackbar on amountInput shows the unavailable
        // message with a settings action label.
        if (NetworkUtil.isConnected(this)) {

            new AddExpenseNetwork(this, transaction, urls,
                    files, userId, transferId, "2", 39);

        } else
            showSnackbarWithAction(amountInput,
                    getString(R.string.con_unavailable), Snackbar.LENGTH_LONG, R.color.error_color,
                    R.string.hint_settings);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(AddTaExpenseActivity.class.getSimpleName());
    }

    @Override
    protected void setupDraftAndExtras(Bundle savedInstanceState) {
        // Manual mode is forced and wallets starts empty before loadWallets runs.
        isManualMode = true;
        wallets = new ArrayList<>();

        Intent intent = getIntent();
        userId = intent.getStringExtra("user_id");
        tvId = intent.getStringExtra("tv_id");
        typeIds = intent.getStringArrayListExtra("type_ids");
        teId = intent.getStringExtra("te_id");

        transferId =  getIntent().getStringExtra("trf_id");
        travelRequestId =  getIntent().getStringExtra("tr_id");
        travelCardId =  getIntent().getStringExtra("tc_id");

        // The extras are read first, so typeIds is already set when the type list reaches
        // onResultEmpty.
        prepareReport();
        loadWallets();
        loadCurrencyList();
        // The default currency is taken from currencies after loadCurrencyList has run.
        transaction.setCurrencyModel(CurrencyModel.getDefaultCurrency(currencies));
    }


    @Override
    public void emptyHook (){
        // Uses the transfer, travel request and travel card ids read in setupDraftAndExtras.
        new RequestTypeRequest(this,188,transferId,travelRequestId, travelCardId);
    }

}
