/*
 * Asks the server to generate an OTP and reports the outcome to an ItemChangeListener along with a
 * caller-chosen request id. One constructor is given an Activity that is also the callback and
 * sends the mobile number and country code; the other is given a Fragment that is the callback,
 * shows a blocking progress dialog and sends no phone parameters. Replies are checked as JSON,
 * parsed with parseResponseWithData and marked 200, while failures become status 400 with a
 * message chosen by error type. The dialog, when there is one, is dismissed before the callback
 * fires.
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

public class OtpRequestListener implements Response.Listener, Response.ErrorListener {

    /**
     * Both stay null in the Fragment constructor, which is what makes buildParams return an empty
     * map there.
     */
    private String mobileNumber, countryCode;
    private int requestId = 0;
    private Activity activity;
    private ItemChangeListener callback;
    private ApiResponse response;
    /**
     * Only the Fragment constructor assigns it; both response paths dismiss it when it is
     * non-null.
     */
    protected ProgressDialog progressDialog;

    public OtpRequestListener(Activity mActivity, String mobile,
                              String cc, int mListID) {

        activity = mActivity;
        // A ClassCastException is thrown here if the activity does not implement
        // ItemChangeListener.
        callback = (ItemChangeListener) mActivity;
        requestId = mListID;
        // Assigned before the request is built because buildParams reads both values.
        mobileNumber = mobile;
        countryCode = cc;
        VolleySingleton.getInstance(mActivity).addToRequestQueue(new ApiGetRequest(OtpRequestListener.this,
                SmsConstants.apiBaseUrl + "access/v1/generateotp/", buildParams(),
                ((MelrodexApplication) activity.getApplication()).getRequestHeaders()));

    }

    public OtpRequestListener(Fragment mFragment, int mListID) {
        // With no attached activity nothing is assigned or queued, so no request is sent and no
        // callback will ever run.
        if (mFragment.getActivity() != null) {
            activity = mFragment.getActivity();
            // The fragment, not its activity, is the callback and must implement
            // ItemChangeListener.
            callback = (ItemChangeListener) mFragment;
            requestId = mListID;
            // A non-cancelable dialog titled Please Wait; it stays up until one of the response
            // methods dismisses it.
            progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);
            VolleySingleton.getInstance(activity).addToRequestQueue(new ApiGetRequest(this,
                    SmsConstants.apiBaseUrl + "access/v1/generateotp/", buildParams(),
                    ((MelrodexApplication) activity.getApplication()).getRequestHeaders()));
        }
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<>();
        // mobileNumber gates both keys, so cc is sent only alongside a number, e.g. mobile
        // 9876543210 with cc 91 gives {mobile_number=9876543210, cc=91}, and a null number gives
        // {}.
        if (mobileNumber != null) {
            params.put("mobile_number", mobileNumber);
            params.put("cc", countryCode);
        }
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {

            // 400 and 401 are both reported as 400 with the server's res_str; a body that is not
            // that JSON is shown raw.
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
            // AuthFailureError reads res_str too, but falls back to the unauthorized string rather
            // than the raw body.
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
            // Any other VolleyError type gets the generic could-not-process message.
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
        try {
            // Building a JSONObject first sends a reply that is not a JSON object into the 400
            // path before the parser sees it; the parser then receives the re-serialized text.
            JSONObject jsonObject = new JSONObject(re.toString());

            response = new ResponseParser().parseResponseWithData(jsonObject.toString());
            // Forced to 200 after parsing, overriding anything the parser set.
            response.setStatusCode(200);
        } catch (JSONException je) {
            // A parse failure becomes a 400 carrying the exception text as message and body.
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
