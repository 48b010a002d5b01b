/*
 * Marks one wallet as the default by POSTing its id, and returns the outcome to an
 * ItemChangeListener through onItemChanged with the caller's requestCode. Both constructors send
 * at once: they store the id, show a progress dialog, build the one-entry form map and queue the
 * request. The activity constructor needs the activity to be the listener. The fragment
 * constructor needs the fragment to be the listener and sends nothing when the fragment has no
 * activity. Failures are reported with status 400 and a message chosen by error type; success is
 * reported with 200 and whatever ResponseParser reads from resp.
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

import androidx.fragment.app.Fragment;

import com.melrodex.android.v2.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;
import api.parser.ResponseParser;

public class DefaultWalletRequest implements Response.Listener, Response.ErrorListener {
    private Activity activity;
    private ApiResponse result;
    private int requestCode = 0;
    private ItemChangeListener listener;
    protected ProgressDialog progressDialog;
    String walletId;

    /**
     * walletId is stored first because buildParams reads it when the request is built below. The
     * activity must implement ItemChangeListener, or the cast throws ClassCastException.
     */
    public DefaultWalletRequest(Activity context, int requestCode, String walletId) {
        this.walletId= walletId;
        this.activity = context;
        this.listener = (ItemChangeListener) context;
        this.requestCode = requestCode;
        progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);
        MelrodexPostRequest request = new MelrodexPostRequest(this,
                SmsConstants.apiBaseUrl + "wallet/v1/defaultwallet/", buildParams(), activity);
        VolleySingleton.getInstance(activity).addToRequestQueue(request);
    }

    /**
     * When the fragment has no activity, no field is set and no dialog or request is made, so no
     * callback ever arrives.
     */
    public DefaultWalletRequest(Fragment context, int requestCode, String walletId) {
        if (context.getActivity() != null) {
            this.walletId= walletId;
            this.activity = context.getActivity();
            this.listener = (ItemChangeListener) context;
            this.requestCode = requestCode;
            progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);
            MelrodexPostRequest request = new MelrodexPostRequest(this,
                    SmsConstants.apiBaseUrl + "wallet/v1/defaultwallet/", buildParams(), activity);
            VolleySingleton.getInstance(activity).addToRequestQueue(request);
        }

    }

    /**
     * Only wallet_id is sent; for example, walletId W1 gives the map {wallet_id=W1}. A null id is
     * put in as a null value.
     */
    private HashMap<String, String> buildParams() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("wallet_id", walletId);
        return map;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Volley's message is kept as the body; the branches below only replace the displayed
        // message.
        result = new ApiResponse();
        result.setMessage(error.getMessage());
        result.setResponseBody(error.getMessage());
        // Connection failures get a fixed text because there is no server body to read.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            result.setStatusCode(400);
            result.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // 400 and 401 show the server's message. Other values get the generic message.
            switch (error.networkResponse.statusCode) {
                case 400:
                case 401:
                    try {
                        // The body is decoded as UTF-8; the res_str value is shown if it parses,
                        // and the raw body is shown if it does not.
                        String serverResponse = new String(error.networkResponse.data, "UTF-8");
                        try {
                            JSONObject jsonObject = new JSONObject(serverResponse);
                            result.setStatusCode(400);
                            result.setMessage(jsonObject.getString("res_str"));
                        } catch (JSONException e) {
                            result.setStatusCode(400);
                            result.setMessage(serverResponse);
                        }
                    } catch (UnsupportedEncodingException uee) {
                    }
                    break;
                // A 500 and every code other than 400 or 401 show the generic string resource.
                case 500:
                default:
                    result.setStatusCode(400);
                    result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    break;
            }
        } else if (error instanceof AuthFailureError) {
            try {
                // On an auth failure, unreadable JSON gives the unauthorized string resource
                // instead of the raw body.
                String serverResponse = new String(error.networkResponse.data, "UTF-8");
                try {
                    JSONObject jsonObject = new JSONObject(serverResponse);
                    result.setStatusCode(400);
                    result.setMessage(jsonObject.getString("res_str"));
                } catch (JSONException e) {
                    result.setStatusCode(400);
                    result.setMessage(activity.getResources().getString(R.string.error_unauthorized));
                }
            } catch (UnsupportedEncodingException uee) {
            }
        } else {
            result.setStatusCode(400);
            result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }
        // The dialog is dismissed only when a listener is set, and dismiss errors are ignored so
        // onItemChanged still runs.
        if (listener != null) {
            if (progressDialog != null)
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            listener.onItemChanged(result, requestCode);
        }
    }

    @Override
    public void onResponse(Object response) {
        // The cast requires the request to deliver a JSONObject, and the parser reads the text
        // stored under resp.
        JSONObject jsonObject = (JSONObject) response;
        try {
            result = new ResponseParser().parseResponseWithData(jsonObject.getString("resp"));
            result.setStatusCode(200);
        } catch (JSONException e) {
            // A missing resp or a parser JSONException gives status 400 and the generic string
            // resource.
            result = new ApiResponse();
            result.setStatusCode(400);
            result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }
        if (listener != null) {
            if (progressDialog != null)
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            listener.onItemChanged(result, requestCode);
        }
    }
}
