/*
 * Fetches the fee break-up for a bank transfer amount with a GET request and hands the parsed
 * result to an ItemChangeListener. The constructor only shows a progress dialog; nothing is sent
 * until requestFeeBreakup is called, and each call queues a new request that reports to the same
 * listener. Errors are converted by NetworkUtil.buildErrorResult. Both outcomes dismiss the dialog
 * and report with requestCode.
 */
package app.request;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import android.app.Activity;
import android.app.ProgressDialog;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.utils.NetworkUtil;

import app.constants.SmsConstants;
import api.parser.ResponseParser;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;

import java.util.HashMap;

import org.json.JSONException;

public class FeeBreakupRequest implements Response.Listener, Response.ErrorListener {

    private ItemChangeListener callback;
    private ApiResponse result;

    private int requestCode = 0;
    private int index = 0;

    private Activity activity;

    protected ProgressDialog progress;

    public FeeBreakupRequest(ItemChangeListener callback, Activity activity, int requestCode) {
        this.activity = activity;
        this.callback = callback;
        this.requestCode = requestCode;
        // The dialog appears on construction, before any request exists, and is dismissed only
        // from the response handlers, so it stays up until a request sent by requestFeeBreakup
        // completes.
        progress = ProgressDialog.show(activity, null, activity.getString(R.string.text_please_wait));
    }

    private HashMap<String, String> buildParams(String amount) {
        HashMap<String, String> params = new HashMap<>();
        params.put("use_case", "bank_transfer");
        // amount is already a String, so it is sent as given, for example "1500.00".
        params.put("amount", String.valueOf(amount));
        return params;
    }

    public void requestFeeBreakup(String amount) {
        // Access the RequestQueue through your singleton class.
        VolleySingleton.getInstance(activity).addToRequestQueue(new ApiGetRequest(this,
                SmsConstants.apiBaseUrl + "organisation/v1/fee-charge/break-up/", buildParams(amount),
                ((MelrodexApplication) activity.getApplication()).getRequestHeaders()));
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        result = NetworkUtil.buildErrorResult(error, activity);
        try {
            // Unlike the success path, the dialog is dismissed here even when callback is null.
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
        } catch (Exception e) {
        }
        if (callback != null) {
            callback.onItemChanged(result, requestCode);
        }
    }

    @Override
    public void onResponse(Object response) {
        try {
            ResponseParser responseParser = new ResponseParser();
            result = responseParser.parseResponseWithData(response.toString());
            // index is never assigned in this class, so detail is always "0".
            result.setDetail(String.valueOf(index));
            result.setStatusCode(200);
        } catch (JSONException e) {
            result = new ApiResponse();
            // A reply the parser cannot read is reported with status 300, distinct from the 200 of
            // a parsed reply, with the exception message as both message and body.
            result.setStatusCode(300);
            result.setMessage(e.getMessage());
            result.setResponseBody(e.getMessage());
        }
        if (callback != null) {
            try {
                if (progress != null) {
                    progress.dismiss();
                }
            } catch (Exception e) {
            }
            callback.onItemChanged(result, requestCode);
        }
    }
}
