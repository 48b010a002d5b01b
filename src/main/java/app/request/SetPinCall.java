/*
 * Posts a new card PIN together with its pin-set token and reports the result to the fragment that
 * started it. The request is queued from the constructor only when the fragment is attached to an
 * activity. Otherwise nothing is sent and the listener is never called. The caller supplies the
 * progress dialog, which either reply dismisses before onItemChanged is called with the caller's
 * request code. Success reads the resp field of the reply, and failures become status 400 with a
 * message.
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

import api.parser.ResponseParser;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;

public class SetPinCall implements Response.Listener, Response.ErrorListener {

    Activity activity;
    ItemChangeListener callback;
    int requestCode;
    ApiResponse responseModel;
    /**
     * Held only to fill the POST parameters in buildParams.
     */
    String pin,pinSetToken;
    ProgressDialog progressDialog;

    public SetPinCall(Fragment fragment, String pin, String pinSetToken, int requestCode, ProgressDialog progressDialog) {
        this.activity = fragment.getActivity();
        // The fragment must implement ItemChangeListener, or this cast throws.
        this.callback = (ItemChangeListener) fragment;
        this.requestCode = requestCode;
        this.pin = pin;
        this.pinSetToken = pinSetToken;
        // The dialog may be null. It is not shown here, only dismissed when a reply arrives.
        this.progressDialog = progressDialog;

        // A detached fragment has no activity, and skipping the send avoids the application lookup
        // below.
        if(this.activity != null){
            String url = SmsConstants.apiBaseUrl+"card/v1/pin/set/";
            HashMap<String, String> params = buildParams();

            // The application object itself is passed to MelrodexPostRequest, and the cast
            // requires it to be a MelrodexApplication.
            VolleySingleton.getInstance(this.activity).addToRequestQueue(new MelrodexPostRequest(this,url,params, ((MelrodexApplication)this.activity.getApplication())));
        }
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<>();
        // Sent as the form parameters pin and pin_set_token. A null value is stored as a null map
        // entry.
        params.put("pin", pin);
        params.put("pin_set_token", pinSetToken);
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Message and body start as Volley's error text.
        responseModel = new ApiResponse();
        responseModel.setMessage(error.getMessage());
        responseModel.setResponseBody(error.getMessage());
        // Timeouts and lost connections get a fixed connectivity message.
        if(error instanceof TimeoutError || error instanceof NoConnectionError){
            responseModel.setStatusCode(400);
            responseModel.setMessage("Internet connection issue.");
        }
        else if (error instanceof ServerError) {
            // HTTP status code of the failed response
            int status = error.networkResponse.statusCode;
            if(status == 400 || status == 401){
                try {
                    String responseBody = new String(error.networkResponse.data, "UTF-8");
                    try {
                        // Example: a 400 body {"res_str":"Token expired"} gives status 400 with
                        // the message Token expired. A body that is not JSON, or has no res_str,
                        // becomes the message as raw text.
                        JSONObject jsonObject = new JSONObject(responseBody);
                        responseModel.setStatusCode(400);
                        responseModel.setMessage(jsonObject.getString("res_str"));
                    } catch (JSONException e) {
                        responseModel.setStatusCode(400);
                        try {
                            responseModel.setMessage(new String(error.networkResponse.data, "UTF-8"));
                        } catch (UnsupportedEncodingException e1) {
                            responseModel.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                        }
                    }

                } catch (UnsupportedEncodingException e) {

                }
            }
            else {
                // Statuses other than 400 or 401 get status 400 with the generic string.
                responseModel.setStatusCode(400);
                responseModel.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }
        }
        else if (error instanceof AuthFailureError) {
            try {

                // Auth failures read res_str as well, and fall back to the unauthorized string
                // when it cannot be read.
                String responseBody = new String(error.networkResponse.data, "UTF-8");
                try {
                    JSONObject jsonObject = new JSONObject(responseBody );
                    responseModel.setStatusCode(400);
                    responseModel.setMessage( jsonObject.getString("res_str"));

                }
                catch (JSONException e) {
                    responseModel.setStatusCode(400);
                    responseModel.setMessage(activity.getResources().getString(R.string.error_unauthorized));
                }

            } catch (UnsupportedEncodingException e) {
            }
        }
        else{
            // Any other VolleyError subtype gets the generic string.
            responseModel.setStatusCode(400);
            responseModel.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }
        // The caller's dialog is closed first, and an exception from dismiss is ignored so the
        // listener is still reached.
        if (this.callback != null) {
            if(progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
            }
            this.callback.onItemChanged(responseModel, requestCode);
        }
    }

    @Override
    public void onResponse(Object response) {

        JSONObject responseBody = new JSONObject();
        try {
            responseBody = new JSONObject(response.toString());
            // Only the string under resp is given to ResponseParser. A reply without resp, or one
            // that is not JSON, ends as status 400 with the exception text as both message and
            // body.
            responseModel = new ResponseParser().parseResponseWithData(responseBody.getString("resp"));
            responseModel.setStatusCode(200);
        }
        catch (JSONException j) {
            responseModel = new ApiResponse();
            responseModel.setStatusCode(400);
            responseModel.setMessage(j.getMessage());
            responseModel.setResponseBody(j.getMessage());
        }

        if (this.callback != null) {
            if(progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
            }
            // Both paths use the same request code, so the listener checks the status code to tell
            // them apart.
            this.callback.onItemChanged(responseModel, requestCode);
        }
    }
}
