/*
 * Requests one money-request record by GET and delivers the parsed result, or a normalized error,
 * to the activity that created it. The activity must implement ItemChangeListener, since it is
 * cast to that type and used as the callback. Building the listener queues the request at once,
 * and buildParams reads collectTxnId, so the id has to be stored before the request is built.
 * Successful bodies go through parseResponseWithData and are marked 200; every failure is mapped
 * to 400 apart from the 403 case on the AuthFailureError path.
 */
package app.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import android.app.Activity;
import android.app.ProgressDialog;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;
import api.parser.ResponseParser;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches one money request's details by collect_txn_id and reports them to the hosting activity
 * under the given request id. On the AuthFailureError path, a 403 is passed through as 403 so callers can
 * tell it apart from 400.
 */
public class MoneyRequestDetailsListener implements Response.Listener, Response.ErrorListener {

    /**
     * Sent as the only query parameter; a null id is still put into the map.
     */
    private String collectTxnId;
    private int requestId = 0;
    private Activity activity;
    private ItemChangeListener callback;
    private ApiResponse response;
    /**
     * Dismissed, when set, just before either callback path reports to the activity.
     */
    protected ProgressDialog progressDialog;

    public MoneyRequestDetailsListener(Activity mActivity,
                                       String mtxnId, int mListID) {
        activity = mActivity;
        // A ClassCastException is thrown here if the activity does not implement
        // ItemChangeListener.
        callback = (ItemChangeListener) mActivity;
        requestId = mListID;
        collectTxnId = mtxnId;
        // Headers are taken from the application context, which must be the MelrodexApplication
        // instance for the cast to hold.
        VolleySingleton.getInstance(mActivity).addToRequestQueue(new ApiGetRequest(MoneyRequestDetailsListener.this,
                SmsConstants.apiBaseUrl + "transaction/v1/get-money-request-details/", buildParams(),
                ((MelrodexApplication) activity.getApplicationContext()).getRequestHeaders()));

    }

    /**
     * Called from the constructor after collectTxnId is assigned, giving a one-entry map such as
     * {collect_txn_id=T123}.
     */
    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("collect_txn_id", collectTxnId);
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // error.getMessage() is the starting message and body; each branch below sets the status
        // and usually replaces the message.
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        // Timeouts and missing connectivity both become 400 with one fixed message.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {

            // Inside ServerError, 400 and 401 are both reported as 400 with the server's res_str;
            // when the body is not that JSON the raw text becomes the message.
            if (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401) {
                String responseString = null;
                try {
                    responseString = new String(error.networkResponse.data, "UTF-8");
                    JSONObject jsonObject = new JSONObject(responseString);
                    response.setStatusCode(400);
                    response.setMessage(jsonObject.getString("res_str"));

                } catch (UnsupportedEncodingException e) {

                } catch (JSONException e) {
                    response.setStatusCode(400);
                    try {
                        response.setMessage(new String(error.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException e1) {
                        response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }
                }
            } else {
                // A 500 or any other status gets a generic message.
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {
            String responseString = null;
            try {
                responseString = new String(error.networkResponse.data, "UTF-8");
                JSONObject jsonObject = new JSONObject(responseString);
                // The status only picks the code; the message is res_str either way, e.g. a 403
                // body {"res_str":"Not allowed"} gives status 403 and message Not allowed, while a
                // 401 with the same body gives 400.
                if (error.networkResponse.statusCode == 403) {
                    response.setStatusCode(403);
                    response.setMessage(jsonObject.getString("res_str"));
                } else {
                    response.setStatusCode(400);
                    response.setMessage(jsonObject.getString("res_str"));
                }


            } catch (UnsupportedEncodingException e) {
            } catch (JSONException e) {
                // Without readable JSON the same 403-or-400 choice is kept, but the message falls
                // back to the unauthorized string.
                if (error.networkResponse.statusCode == 403) {
                    response.setStatusCode(403);
                } else {
                    response.setStatusCode(400);
                }
                response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            }
        } else {
            // Any other VolleyError type gets the generic could-not-process message.
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }
        // The activity is only notified when a callback is present; the dialog is dismissed first
        // and any dismiss failure is ignored so the callback still runs.
        if (callback != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            callback.onItemChanged(response, requestId);
        }
    }

    @Override
    public void onResponse(Object re) {
        try {
            // The reply must be a String for this cast; only JSONException is handled below.
            String responseString = (String) re;
            response = new ResponseParser().parseResponseWithData(responseString);
            // Forced to 200 after parsing, overriding anything the parser set.
            response.setStatusCode(200);
        } catch (JSONException je) {
            // An unparseable reply becomes a 400 whose message and body are the exception text.
            response = new ApiResponse();
            response.setStatusCode(400);
            response.setMessage(je.getMessage());
            response.setResponseBody(je.getMessage());
        }
        if (callback != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            callback.onItemChanged(response, requestId);
        }
    }
}
