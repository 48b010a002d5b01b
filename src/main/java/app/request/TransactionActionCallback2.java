/*
 * Fetches the actions available for a transaction and returns them with enough context for the
 * caller to place them in its UI. It can be used two ways. The six-argument constructor sends the
 * GET at once with no dialog. The three-argument constructor only stores the listener, so that
 * loadTransactionAction can later set the transaction fields, show a progress dialog and send the
 * request. Both paths share buildParams, which reads the fields, so they must be assigned before
 * the request is queued.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.utils.NetworkUtil;

import api.parser.ResponseParser;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;

import java.util.HashMap;

import org.json.JSONException;

public class TransactionActionCallback2 implements Response.Listener<Object>, Response.ErrorListener {

    private String txnId;
    private ApiResponse response;

    private ItemChangeListener listener;
    private int requestCode = 0;

    private Activity activity;
    private String contentType, trfId;

    protected ProgressDialog progressDialog;
    /**
     * This holds the position passed to loadTransactionAction, which is returned to the listener
     * as the response detail.
     */
    private int actionPosition;
    private View view;

    public TransactionActionCallback2(Activity context, ItemChangeListener listener, int requestCode) {
        this.activity = context;
        this.listener = listener;
        this.requestCode = requestCode;
    }

    public TransactionActionCallback2(Activity context, String txnId, String contentType, String trfId,
                                      ItemChangeListener listener, int requestCode) {
        this.activity = context;
        this.listener = listener;
        this.requestCode = requestCode;
        this.txnId = txnId;
        this.contentType = contentType;
        this.trfId = trfId;


        // No dialog is shown on this path, so progressDialog stays null and the dismiss calls
        // below skip it.
        VolleySingleton.getInstance(activity).addToRequestQueue(new ApiGetRequest(
                TransactionActionCallback2.this,
                SmsConstants.apiBaseUrl + "transaction/v2/get-txn-action/",
                buildParams(),
                ((MelrodexApplication) (activity.getApplication())).getRequestHeaders()));
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        // The role flag is read from the application object each time parameters are built, so it
        // reflects the state at send time.
        params.put("has_role", String.valueOf(((MelrodexApplication) (activity.getApplication())).hasRole()));
        params.put("txn_id", txnId);
        params.put("content_type", contentType);
        // trf_id is sent only when non-null, whereas txn_id and content_type are put into the map
        // even when null.
        if(trfId!=null)
            params.put("trf_id", trfId);
        return params;
    }

    public void loadTransactionAction(String txnId, String contentType, String trfId, int mPosition, View view) {
        this.txnId = txnId;
        this.contentType = contentType;
        this.trfId = trfId;
        this.actionPosition = mPosition;
        this.view = view;

        // A new dialog is created on each call, replacing the reference to any earlier one.
        progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.text_please_wait));

        VolleySingleton.getInstance(activity).addToRequestQueue(new ApiGetRequest(
                TransactionActionCallback2.this,
                SmsConstants.apiBaseUrl + "transaction/v2/get-txn-action/",
                buildParams(),
                ((MelrodexApplication) (activity.getApplication())).getRequestHeaders()));
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        // The error result carries neither the position nor the view, so only the request code
        // identifies which call failed.
        response = NetworkUtil.buildErrorResult(error, activity);
        if (listener != null) {
            try {
                if (progressDialog != null) progressDialog.dismiss();
            } catch (Exception e) {
            }
            listener.onItemChanged(response, requestCode);
        }
    }

    @Override
    public void onResponse(Object jsonString) {

        try {
            ResponseParser parser = new ResponseParser();
            response = parser.parseResponseWithData((String) jsonString);
            response.setStatusCode(200);
            // Example: a call with mPosition 3 yields detail "3" and the passed view as data.
            // After the six-argument constructor, the detail is "0" and the data is null.
            response.setDetail(String.valueOf(actionPosition));
            response.setData(view);

        } catch (JSONException e) {
            response = new ApiResponse();
            // A parse failure yields status 400 with a localized message for display, keeping the
            // exception text in the body.
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            response.setResponseBody(e.getMessage());
        }

        if (listener != null) {
            try {
                if (progressDialog != null) progressDialog.dismiss();
            } catch (Exception e) {
            }
            listener.onItemChanged(response, requestCode);
        }

    }
}
