/*
 * Raises a transaction dispute by sending a multipart POST that carries the dispute fields and the
 * URLs of any attached bills, then reports the parsed outcome to an ItemChangeListener.
 * raiseDispute stores the bills, shows a progress dialog and queues the request through
 * submitDispute. Volley later calls onResponse or onErrorResponse. Each of those builds an
 * ApiResponse, dismisses the dialog and passes the response to the listener along with the
 * caller's requestId.
 */
package app.request;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;

import com.melrodex.android.v2.R;
import com.melrodex.models.BillModel;
import com.melrodex.utils.NetworkUtil;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.MultipartRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class  DisputeRequest implements Response.Listener, Response.ErrorListener {

    private Activity activity;
    private Application application;
    private int requestId = 0;
    private ApiResponse response;
    private ItemChangeListener listener;
    protected ProgressDialog progressDialog;
    /**
     * Set by raiseDispute just before submitDispute reads it, so each call's attachments replace
     * those of the previous call.
     */
    ArrayList<BillModel> bills;

    public DisputeRequest(Activity activity, ItemChangeListener listener, int requestId) {
        this.activity = activity;
        this.application = activity.getApplication();
        this.listener = listener;
        this.requestId = requestId;
    }

    /**
     * Each bill adds its URL to the attachment list in list order. A null or empty list sends no
     * attachments. All attachments go under the "attachment1" part name given to MultipartRequest,
     * and chargeback is added as a separate string field.
     */
    private void submitDispute(HashMap<String, String> params, String chargeBack) {
        String url = SmsConstants.apiBaseUrl + "transaction/v1/dispute_transaction/";
        ArrayList<String> attachments = new ArrayList<>();
        if (bills != null) {
            for (int i = 0; i < bills.size(); i++) {
                attachments.add(bills.get(i).getUrl());
            }
        }
        MultipartRequest multipartRequest = new MultipartRequest(this, url, params, attachments, "attachment1", activity);
        multipartRequest.addStringParam("chargeback", chargeBack);
        VolleySingleton.getInstance(application).addToRequestQueue(multipartRequest);
	}
    public void raiseDispute(String reason, String transactionId, String modifiedAmt, String comment, String extraParams, ArrayList<BillModel> bills, String chargeBack) {
        HashMap<String, String> params = new HashMap<>();
        params.put("reason", reason);
        params.put("transaction_id", transactionId);
        params.put("amount", modifiedAmt);
        params.put("comment", comment);
        params.put("extra_parameters", extraParams);
        this.bills = bills;
        // The dialog is shown before the request is queued, so it already exists when either
        // callback tries to dismiss it.
        progressDialog = ProgressDialog.show(activity, activity.getString(R.string.title_raising_dispute), activity.getString(R.string.text_please_wait));

        submitDispute(params, chargeBack);

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Error conversion is handed to NetworkUtil.buildErrorResult instead of the type-by-type
        // mapping that the other request classes do inline.
        response = NetworkUtil.buildErrorResult(error, activity);

        // The dialog is dismissed and the result delivered only when a listener was given. Any
        // exception from dismiss is swallowed, so the listener is still called.
        if (listener != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            listener.onItemChanged(response, requestId);
        }
    }

    @Override
    public void onResponse(Object rawResult) {
        // The raw result is cast to String, so the multipart request must deliver the body as
        // text. Bad JSON becomes a 400 with the generic could-not-process message.
        String result = (String) rawResult;

        try {
            response = new ResponseParser().parseResponseWithData(result);
            response.setStatusCode(200);
        } catch (JSONException e) {
            response = new ApiResponse();
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        if (listener != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            listener.onItemChanged(response, requestId);
        }
    }
}
