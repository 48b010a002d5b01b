/*
 * Fetches information about a controlled user with a GET carrying user_id and reports the parsed
 * ApiResponse to a listener. It can be started from an Activity, which is then the listener, or
 * from a Fragment, which is then the listener while its host Activity supplies the dialog context,
 * the queue and the headers. Both constructors show a progress dialog and queue the request.
 * Volley then calls onResponse or onErrorResponse, and each one dismisses the dialog and calls
 * onItemChanged with the requestCode.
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

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.constants.SmsConstants;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

public class ControlledUserInfoRequest implements Response.Listener, Response.ErrorListener {

    protected ProgressDialog progressDialog;
    private ApiResponse response;
    private int requestCode = 0;

    private Activity activity;
    private ItemChangeListener callback;

    private String userId;

    public ControlledUserInfoRequest(Activity activity, String userId, int requestCode) {
        this.activity = activity;
        // Throws ClassCastException before anything is queued if the Activity does not implement
        // ItemChangeListener.
        this.callback = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.userId = userId;

        progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);
        // The headers come from the Application cast to the app's own class; any other Application
        // type makes this throw.
        VolleySingleton.getInstance(this.activity)
                .addToRequestQueue(new ApiGetRequest(this,
                        SmsConstants.apiBaseUrl + "access/v2/controlleduserinfo/", buildParams(), ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders()));
    }

    public ControlledUserInfoRequest(Fragment fragment, String userId, int requestCode) {
        // With a detached fragment (no Activity) nothing is set or queued, so the fragment never
        // gets a callback for this request.
        if (fragment.getActivity() != null) {
            this.activity = fragment.getActivity();
            // Here the fragment, not its Activity, must implement ItemChangeListener.
            this.callback = (ItemChangeListener) fragment;
            this.requestCode = requestCode;
            this.userId = userId;

            progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);
            VolleySingleton.getInstance(activity)
                    .addToRequestQueue(new ApiGetRequest(this,
                            SmsConstants.apiBaseUrl + "access/v2/controlleduserinfo/", buildParams(), ((MelrodexApplication) activity.getApplication()).getRequestHeaders()));
        }
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        // The only query field; a null userId is stored as a null value.
        params.put("user_id", userId);
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Message and body start as the Volley error text; later branches overwrite only the
        // message.
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        // Every failure path sets status 400, so the listener cannot read the real HTTP status
        // from the code.
        if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
            response.setStatusCode(400);
            response.setMessage("" + "Internet connection issue.");
        } else if (error instanceof ServerError) {
            // For 400 and 401 the "res_str" field is shown, or the raw body text if it is not
            // JSON. Other codes give the generic message.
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
                        } catch (JSONException e) {
                            response.setStatusCode(400);
                            try {
                                response.setMessage(new String(error.networkResponse.data, "UTF-8"));
                            } catch (UnsupportedEncodingException e2) {
                                response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        // the message taken from the error stays
                    }
                    break;
                // 500 falls through to default, so every status other than 400 and 401 shows the
                // generic message.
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
                } catch (JSONException e) {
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
        try {
            // A success must arrive as a String; any other type throws ClassCastException, which
            // this try does not catch.
            String resp = (String) responseObject;
            response = new ResponseParser().parseResponseWithData(resp);
            response.setStatusCode(200);
        } catch (JSONException e) {
            response = new ApiResponse();
            // A parse failure becomes a 400 with the generic message; the exception text is kept
            // only in the body.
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
