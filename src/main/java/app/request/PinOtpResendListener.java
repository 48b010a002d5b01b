/*
 * Posts a resend request for a card PIN OTP, identified by an OTP request token, and reports the
 * result to the Fragment that created it. The caller passes in a ProgressDialog, which this
 * listener dismisses when either Volley callback arrives, just before calling the Fragment's
 * onItemChanged with the request id. A successful reply is read as a JSON object whose resp value
 * is the text handed to parseResponseWithData, and every failure becomes status 400.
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

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;
import api.parser.ResponseParser;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PinOtpResendListener implements Response.Listener, Response.ErrorListener {
    Activity activity;
    int requestId;
    ItemChangeListener callback;
    ApiResponse response;
    /**
     * Supplied by the caller and dismissed here, when non-null, just before the callback runs.
     */
    ProgressDialog progressDialog;
    String otpRequestToken;

    public PinOtpResendListener(Fragment mFragment, String mOtpRequestToken,
                                int mListID, ProgressDialog mProgressDialog) {

        // getActivity can return null; the request is then skipped, so no callback arrives and
        // this listener never dismisses the caller's dialog.
        activity = mFragment.getActivity();
        // The fragment is the callback and must implement ItemChangeListener, or a
        // ClassCastException is thrown.
        callback = (ItemChangeListener) mFragment;
        requestId = mListID;
        otpRequestToken = mOtpRequestToken;
        progressDialog = mProgressDialog;
        if (activity != null) {
            // MelrodexPostRequest receives the application object itself rather than a header map;
            // buildParams runs after the token is stored.
            VolleySingleton.getInstance(activity).addToRequestQueue(
                    new MelrodexPostRequest(PinOtpResendListener.this,
                            SmsConstants.apiBaseUrl + "card/v1/pin/otp/resend/", buildParams(),
                            ((MelrodexApplication) activity.getApplication())));

        }

    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<>();
        // The token is the only parameter; a null token is still added under its key.
        params.put("otp_request_token", otpRequestToken);
        return params;
    }


    @Override
    public void onErrorResponse(VolleyError error) {
        response = new ApiResponse();
        // error.getMessage() is the starting message and body; each branch below sets the status
        // and may replace the message.
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // Preset so every ServerError ends at 400, including a non-JSON 400 or 401 body, which
            // only replaces the message, and statuses other than 400, 401 and 500, which keep
            // error.getMessage().
            response.setStatusCode(400);

            // For 400 and 401 the res_str field of the JSON body becomes the message; a body
            // without it is shown raw.
            if (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401) {
                String responseString = null;
                try {
                    responseString = new String(error.networkResponse.data, "UTF-8");
                    JSONObject jsonObject = new JSONObject(responseString);
                    response.setStatusCode(400);
                    response.setMessage(jsonObject.getString("res_str"));

                } catch (UnsupportedEncodingException e) {

                } catch (JSONException e) {
                    try {
                        response.setMessage(new String(error.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException e1) {
                        response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }
                }
            } else if (error.networkResponse.statusCode == 500) {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {
            // AuthFailureError also reads res_str, falling back to the unauthorized string when
            // the body is not usable JSON.
            String responseString = null;
            try {
                responseString = new String(error.networkResponse.data, "UTF-8");
                JSONObject jsonObject = new JSONObject(responseString);
                response.setStatusCode(400);
                response.setMessage(jsonObject.getString("res_str"));
            } catch (UnsupportedEncodingException e) {
            } catch (JSONException e) {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            }
        } else {
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }
        // Nothing is dismissed or reported unless a callback is set; dismiss failures are ignored
        // so the callback still runs.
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
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(re.toString());
            // Only the value under resp is parsed; a reply that is not a JSON object or has no
            // resp key throws JSONException and is reported as a 400 with the exception text.
            response = new ResponseParser().parseResponseWithData(jsonObject.getString("resp"));
            // Forced to 200 after parsing, overriding anything the parser set.
            response.setStatusCode(200);
        } catch (JSONException je) {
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
