/*
 * Requests one page of a wallet's existing transactions for a report with a GET sent from the
 * constructor, and reports the outcome to the activity's ItemChangeListener along with the
 * caller's request code. The Pagination start and last index become the offset and limit
 * parameters. Volley calls onResponse or onErrorResponse. Both fill the shared result field: 200
 * when ResponseParser reads the body, and otherwise an error status with a message.
 */
package app.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import android.app.Activity;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.models.Pagination;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.constants.SmsConstants;
import api.parser.ResponseParser;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;

public class ExistingTransactionLoader implements Response.Listener, Response.ErrorListener {

    private Activity activity;
    private int requestCode = 0;
    private ItemChangeListener listener;
    private ApiResponse result;
    Pagination pagination;
    private String walletId;
    String reportId;

    public ExistingTransactionLoader(Activity activity, String walletId, Pagination pagination, int requestCode, String reportId) {

        this.activity = activity;
        // If the activity does not implement ItemChangeListener, this cast throws before any
        // request is queued.
        this.listener = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.pagination = pagination;
        this.walletId = walletId;
        this.reportId = reportId;
        // Queued last, because buildParams reads pagination, walletId and reportId. The headers
        // come from the application, which must be a MelrodexApplication.
        VolleySingleton.getInstance(this.activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "report/v1/existing-transactions/", buildParams(), ((MelrodexApplication) activity.getApplication()).getRequestHeaders()));
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<>();

        // pagination must be non-null. Example: start 20 and last 10 send offset "20" and limit
        // "10".
        params.put("offset", String.valueOf(pagination.getStartIndex()));
        params.put("limit", String.valueOf(pagination.getLastIndex()));
        params.put("wallet", walletId);
        params.put("report_id", reportId);
        return params;
    }


    @Override
    public void onErrorResponse(VolleyError error) {
        // Message and body begin as Volley's text. The branches below replace the message only.
        result = new ApiResponse();
        result.setMessage(error.getMessage());
        result.setResponseBody(error.getMessage());

        // Network loss and timeouts share status 400 with the other failures, so only the message
        // shows which one happened.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            result.setStatusCode(400);
            result.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // A 400 or 401 reply shows its JSON res_str, falling back to the raw UTF-8 body. Any
            // other server code gets the generic string.
            if ((error.networkResponse.statusCode == 400) || (error.networkResponse.statusCode == 401)) {
                try {
                    String responsnse = new String(error.networkResponse.data, "UTF-8");
                    JSONObject res = new JSONObject(responsnse);

                    result.setStatusCode(400);
                    result.setMessage(res.getString("res_str"));

                } catch (JSONException ignored) {
                    result.setStatusCode(400);

                    try {
                        result.setMessage(new String(error.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }

                } catch (UnsupportedEncodingException e) {
                }
            } else {
                result.setStatusCode(400);
                result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }

        } else if (error instanceof AuthFailureError) {
            try {
                String responsnse = new String(error.networkResponse.data, "UTF-8");
                JSONObject res = new JSONObject(responsnse);

                result.setStatusCode(400);
                result.setMessage(res.getString("res_str"));
            } catch (JSONException e) {

                result.setStatusCode(400);
                result.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            } catch (UnsupportedEncodingException e) {
            }
        } else {
            result.setStatusCode(400);
            result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        if (listener != null)
            listener.onItemChanged(result, requestCode);

    }

    @Override
    public void onResponse(Object obj) {

        try {
            // The GET is expected to deliver the body as a String. It is handed to the parser as
            // is.
            String responseString = (String) obj;
            result = (new ResponseParser()).parseResponseWithData(responseString);
            result.setStatusCode(200);
        } catch (JSONException e) {
            // A body the parser rejects reports 400 with the generic text, and the exception
            // message becomes the body.
            result = new ApiResponse();
            result.setStatusCode(400);
            result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            result.setResponseBody(e.getMessage());
        }

        if (listener != null) {
            listener.onItemChanged(result, requestCode);
        }
    }
}
