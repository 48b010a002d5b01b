/*
 * Asks the server to switch the user to a delegated identity, posting the user id, the delegation
 * id and this device's hardware id, and reports the ApiResponse to the calling fragment. The only
 * constructor takes a Fragment: the fragment is the listener and its host Activity supplies the
 * dialog, the queue and the parameter context. It shows a progress dialog and queues the POST.
 * Volley then calls onResponse or onErrorResponse, which dismiss the dialog and call onItemChanged
 * with the requestCode.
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
import com.melrodex.utils.AppUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.constants.SmsConstants;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

public class DelegatedSwitchRequest implements Response.Listener, Response.ErrorListener {

    private ApiResponse response;
    private int requestCode = 0;
    protected ProgressDialog progressDialog;
    private ItemChangeListener callback;
    private Activity activity;
    String userId, delegationId;

    public DelegatedSwitchRequest(Fragment fragment, int requestCode, String userId, String delegationId) {
        // A detached fragment (no Activity) skips everything, so no request is sent and no
        // callback follows.
        if (fragment.getActivity() != null) {
            this.activity = fragment.getActivity();
            // The fragment must implement ItemChangeListener or this cast throws
            // ClassCastException.
            this.callback = (ItemChangeListener) fragment;
            this.requestCode = requestCode;
            this.userId = userId;
            this.delegationId = delegationId;

            progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);
            // buildParams needs activity for the hardware id, so it runs after activity has been
            // assigned above.
            VolleySingleton.getInstance(activity).addToRequestQueue(new MelrodexPostRequest(this,
                    SmsConstants.apiBaseUrl + "access/v1/siwtchtodelegated/", buildParams(),activity));
        }
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", userId);
        params.put("delegation_id", delegationId);
        // The device identifier comes from AppUtils.getAndroidIdSafe using the host Activity.
        params.put("hardware_id", AppUtils.getAndroidIdSafe(activity));
        return params;
    }

    @Override
    public void onErrorResponse(final VolleyError error) {
        // Message and body start as the Volley error text; the branches below replace the message
        // only.
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());

        // Every failure path reports status 400 whatever the HTTP status was.
        if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
            response.setStatusCode(400);
            response.setMessage("" + "Internet connection issue.");
        } else if (error instanceof ServerError) {
            // For 400 and 401 the "res_str" field is shown. If the body is not JSON, the raw body
            // text is shown.
            switch (error.networkResponse.statusCode) {
                case 400:
                case 401:
                    JSONObject jObject = null;
                    try {
                        String resp = new String(error.networkResponse.data, "UTF-8");
                        try {
                            jObject = new JSONObject(resp);
                            response.setStatusCode(400);
                            response.setMessage(jObject.getString("res_str"));
                        } catch (JSONException je) {
                            response.setStatusCode(400);
                            try {
                                response.setMessage(new String(error.networkResponse.data, "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        // the message taken from the error stays
                    }
                    break;
                // 500 falls through to default, so all statuses except 400 and 401 get the generic
                // message.
                case 500:
                default:
                    response.setStatusCode(400);
                    response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    break;
            }
        } else if (error instanceof AuthFailureError) {
            JSONObject jObject = null;
            try {
                String resp = new String(error.networkResponse.data, "UTF-8");
                try {
                    jObject = new JSONObject(resp);
                    response.setStatusCode(400);
                    response.setMessage(jObject.getString("res_str"));
                } catch (JSONException je) {
                    response.setStatusCode(400);
                    response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
                }
            } catch (UnsupportedEncodingException e) {
                // the message taken from the error stays
            }
        } else {
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        if (this.callback != null) {
            if (this.progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            this.callback.onItemChanged(response, requestCode);
        }

    }

    @Override
    public void onResponse(Object responseObject) {
        // A success must be a JSONObject; its "resp" string is what ResponseParser reads.
        JSONObject jObject = (JSONObject) responseObject;
        try {
            response = new ResponseParser().parseResponseWithData(jObject.getString("resp"));
            response.setStatusCode(200);
        } catch (JSONException e) {
            response = new ApiResponse();
            // A parse failure shows the generic message as a 400, with the exception text kept in
            // the body.
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            response.setResponseBody(e.getMessage());
        }
        if (this.callback != null) {
            if (this.progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            this.callback.onItemChanged(response, requestCode);
        }
    }
}
