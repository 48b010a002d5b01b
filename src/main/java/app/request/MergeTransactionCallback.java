/*
 * Requests a transaction merge and relays the result. The dialog is built in the constructor but
 * only shown when execute queues the GET, and either callback dismisses it before notifying the
 * listener. clearReferences detaches the listener and context, so a reply arriving after the
 * screen is gone notifies nobody. The error path then returns early on the null context.
 */
package app.request;

import android.app.ProgressDialog;
import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.utils.NetworkUtil;

import api.parser.ResponseParser;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;

import java.util.HashMap;

import org.json.JSONException;

public class MergeTransactionCallback implements Response.Listener<Object>, Response.ErrorListener {

    private Context context;
    private ItemChangeListener listener;
    private ApiResponse response;
    private int requestCode;
    private String txnId;
    private ProgressDialog progressDialog;

    public MergeTransactionCallback(ItemChangeListener listener, Context context, int requestCode, String txnId) {
        this.context = context;
        this.listener = listener;
        this.requestCode = requestCode;
        this.txnId = txnId;

        // The dialog is built here but not shown, so creating the object has no visible effect
        // until execute runs.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please Wait");
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("txn_id", txnId);

        return params;
    }

    public void execute() {

        // Each call shows the same dialog and queues another request carrying the current txnId.
        progressDialog.show();
        // The headers are read by casting the application context to the app's application class;
        // another type throws ClassCastException.
        VolleySingleton.getInstance(context).addToRequestQueue(new ApiGetRequest(
                MergeTransactionCallback.this,
                SmsConstants.apiBaseUrl + "transaction/v1/merge_transaction/",
                buildParams(),
                ((MelrodexApplication) (context.getApplicationContext())).getRequestHeaders()));
    }

    /**
     * This closes the dialog; later replies reach no listener.
     */
    public void clearReferences() {
        progressDialog.dismiss();
        listener = null;
        context = null;
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        // A null context means clearReferences has already run. buildErrorResult needs a context,
        // so the error is dropped without notifying anyone.
        if (context == null) {
            return;
        }
        response = NetworkUtil.buildErrorResult(error, context);
        progressDialog.dismiss();

        if (listener != null) {
            listener.onItemChanged(response, requestCode);
        }
    }

    @Override
    public void onResponse(Object jsonString) {

        // This first instance is always replaced, either by the parser's result or by the one
        // built in the catch block.
        response = new ApiResponse();
        try {
            ResponseParser parser = new ResponseParser();
            response = parser.parseResponseWithData((String) jsonString);
            response.setStatusCode(200);
        } catch (JSONException e) {
            response = new ApiResponse();
            // A parse failure is reported as 400, with the parser's exception text as both message
            // and body.
            response.setStatusCode(400);
            response.setMessage(e.getMessage());
            response.setResponseBody(e.getMessage());
        }

        progressDialog.dismiss();

        if (listener != null) {
            listener.onItemChanged(response, requestCode);
        }
    }

}
