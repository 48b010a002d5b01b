/*
 * Sends a set-password POST as soon as an instance is constructed, shows a progress dialog while
 * it runs, and reports the outcome to the activity through ItemChangeListener. The two
 * constructors differ only in whether the first secret is sent as an OTP or as the current
 * password. Both assign every field before buildPasswordParams reads them. Volley then calls
 * onResponse or onErrorResponse, which store an ApiResponse, dismiss the dialog and call
 * onItemChanged with the caller's request code.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;
import api.parser.ResponseParser;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melrodex.android.v2.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SetPasswordRequest implements Response.Listener, Response.ErrorListener {

    private Activity activity;
    private ItemChangeListener listener;
    private ApiResponse response;
    private int requestCode = 0;
    protected ProgressDialog progressDialog;
    /**
     * otp carries either a one-time code or the current password, depending on usePassword.
     */
    String otp, newPassword;
    /**
     * Defaults to false, so the four-argument constructor always sends the value under otp.
     */
    boolean usePassword;

    public SetPasswordRequest(Activity act, int requestCode, String otp, String newPassword) {

        this.activity = act;
        // The activity must implement ItemChangeListener or this cast throws ClassCastException.
        listener = (ItemChangeListener) act;
        this.requestCode = requestCode;
        this.otp = otp;
        this.newPassword = newPassword;
        // The dialog is shown before the request is queued. Either callback dismisses it before
        // notifying the listener.
        progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);
          MelrodexPostRequest passwordRequest = new MelrodexPostRequest(this, SmsConstants.apiBaseUrl + "access/v1/setpassword/", buildPasswordParams(), activity );
         VolleySingleton.getInstance(this.activity).addToRequestQueue(passwordRequest);
    }

    public SetPasswordRequest(Activity act, int requestCode, String otp, String newPassword, boolean usePassword) {

        this.activity = act;
        listener = (ItemChangeListener) act;
        this.requestCode = requestCode;
        this.otp = otp;
        this.newPassword = newPassword;
        // Set before the parameters are built, since buildPasswordParams reads it to pick the
        // field name.
        this.usePassword = usePassword;
        progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);
        MelrodexPostRequest passwordRequest = new MelrodexPostRequest(this, SmsConstants.apiBaseUrl + "access/v1/setpassword/", buildPasswordParams(), activity );
        VolleySingleton.getInstance(this.activity).addToRequestQueue(passwordRequest);
    }

    private HashMap<String, String> buildPasswordParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        // Example: otp "4821", newPassword "n3w" and usePassword true give {passwd=4821,
        // new_passwd=n3w}. With usePassword false the first key is otp instead.
        if (!usePassword) {
            params.put("otp", otp);
        } else {
            params.put("passwd", otp);
        }

        params.put("new_passwd", newPassword);
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseText(error.getMessage());
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // 400 and 401 show the server's message, or the raw body if it is not JSON. Other
            // statuses get the generic message.
            if (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401) {
                try {
                    try {
                        String json = new String(error.networkResponse.data, "UTF-8");
                        JSONObject jObject = new JSONObject(json);
                        response.setStatusCode(400);
                        // A JSON body without res_str throws JSONException from getString and
                        // falls back to the raw body text.
                        response.setMessage(jObject.getString("res_str"));
                    } catch (UnsupportedEncodingException e) {
                        // UTF-8 is always available; nothing to report
                    }
                } catch (JSONException e) {
                    response.setStatusCode(400);
                    try {
                        response.setMessage(new String(error.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException e1) {
                        response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }
                }
            } else {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {
            // Auth failures use res_str if present, and otherwise the unauthorized string
            // resource. The raw body is never shown on this path.
            try {
                String json = new String(error.networkResponse.data, "UTF-8");
                JSONObject jObject = new JSONObject(json);
                response.setStatusCode(400);
                response.setMessage(jObject.getString("res_str"));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always available; nothing to report
            } catch (JSONException e) {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            }
        } else {
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        // Any exception from dismiss is swallowed so onItemChanged still runs.
        if (listener != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            listener.onItemChanged(response, requestCode);
        }
    }

    @Override
    public void onResponse(Object response) {
        try {
            // The delivered object must be a JSONObject whose resp field holds the text to parse.
            // A missing resp throws JSONException.
            JSONObject jsonResponse = (JSONObject) response;
            String strRespone = jsonResponse.getString("resp");
            ResponseParser responseParser = new ResponseParser();
            this.response = responseParser.parseResponseWithData(strRespone);
            this.response.setStatusCode(200);
        } catch (JSONException e) {
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            // Parse failures show the generic string resource instead of the exception text, and
            // the response text is left unset.
            this.response.setMessage(activity.getResources().getString(R.string.error_could_not_process));

        }
        if (listener != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            listener.onItemChanged(this.response, requestCode);
        }
    }
}
