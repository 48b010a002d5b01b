/*
 * Merges a list of transactions by posting their ids and a merge action to the merge_transaction
 * endpoint. Unlike the requests that start in their constructor, construction here only prepares
 * the dialog. send() shows the dialog and queues the POST, and release() lets the owner detach
 * before the reply arrives. Volley then calls onResponse or onErrorResponse, which notify the
 * listener with callbackId unless release() has cleared it.
 */
package app.request;

import com.google.gson.Gson;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.melrodex.android.v2.R;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.MelrodexPostRequest;
import app.network.MergeType;
import app.constants.SmsConstants;
import app.network.VolleySingleton;
import api.parser.ResponseParser;
import com.melrodex.utils.NetworkUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionMerger implements Response.Listener, Response.ErrorListener {

    private MergeType actionSource;

    private ProgressDialog progressDialog;
    private List<String> txnIds;
    private ApiResponse result;
    private ItemChangeListener listener;
    private int callbackId;
    private Context context;

    public TransactionMerger(ItemChangeListener listener, Context context, int callbackId, List<String> txns, MergeType actionSource) {
        this.context = context;
        this.listener = listener;
        this.callbackId = callbackId;
        this.txnIds = txns;
        this.actionSource = actionSource;

        // Built here but not shown. send() shows it.
        progressDialog = new ProgressDialog(this.context);
        progressDialog.setMessage(context.getString(R.string.please_wait));
    }


    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        // The action value is the label of actionSource.
        params.put("action", actionSource.getLabel());
        // Gson turns the ids into a JSON array string, for example ["t1","t2"]. An empty list
        // gives "[]".
        params.put("txn_ids", new Gson().toJson(txnIds));
        return params;
    }

    public void send() {
        progressDialog.show();
        // context is cast to Activity, so the merger must be built with an Activity context.
        MelrodexPostRequest jsObjRequest = new MelrodexPostRequest(this, SmsConstants.apiBaseUrl + "transaction/v1/merge_transaction/", this.buildParams(), (Activity) context);
        VolleySingleton.getInstance(context).addToRequestQueue(jsObjRequest);
    }

    /**
     * Closes the dialog and drops the callback and context. A later response notifies no one.
     */
    public void release() {
        this.progressDialog.dismiss();
        this.listener = null;
        this.context = null;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // After release() there is no context for the error strings, so the error is dropped
        // without notifying anyone.
        if (context == null) {
            return;
        }
        result = NetworkUtil.buildErrorResult(error, context);
        try { progressDialog.dismiss(); } catch (Exception ignored) {}
        if (listener != null)
            listener.onItemChanged(result, callbackId);
    }

    @Override
    public void onResponse(Object response) {
        result = new ApiResponse();
        try {
            // The reply is read as a JSON object whose resp field holds a string, and
            // ResponseParser parses that string. A missing resp field also ends in the catch
            // block.
            JSONObject obj = new JSONObject(response.toString());
            result = new ResponseParser().parseResponseWithData(obj.getString("resp"));
            result.setStatusCode(200);
        } catch (JSONException ex) {
            result = new ApiResponse();
            result.setStatusCode(400);
            result.setMessage(ex.getMessage());
            result.setResponseText(ex.getMessage());
        }


        try { progressDialog.dismiss(); } catch (Exception ignored) {}
        if (listener != null)
            listener.onItemChanged(result, callbackId);

    }
}
