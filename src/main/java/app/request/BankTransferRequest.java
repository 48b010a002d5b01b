/*
 * Sends a bank transfer from a wallet as a single POST, started from the constructor, and hands
 * the outcome back to the calling activity. The constructor stores the transfer fields, shows a
 * blocking progress dialog, builds the form map from those fields and queues the request on the
 * shared Volley queue. Volley then calls onResponse or onErrorResponse. Each one fills result,
 * dismisses the dialog and passes result with the caller's requestCode to onItemChanged. Success
 * carries status 200 and the failure branches set 400, so the caller can tell them apart by status
 * and match the call by requestCode.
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

import com.melrodex.android.v2.MelrodexApplication;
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

/**
 * The instance registers itself as both the success and the error listener of the request it
 * sends. Each instance therefore serves one call, and result and the dialog belong to that call.
 */
public class BankTransferRequest  implements Response.Listener, Response.ErrorListener {
    private Activity activity;
    private ApiResponse result;
    private int requestCode = 0;
    private ItemChangeListener listener;
    protected ProgressDialog progressDialog;
    private String paymentType;
    private String paymentDate;
    private String otp;
    private String walletId;
    private String amount;

    /**
     * The activity must implement ItemChangeListener, or the cast below throws ClassCastException
     * before any dialog or request is made. None of the string fields is checked here; each is
     * sent as given.
     */
    public BankTransferRequest(Activity context, String walletId, String paymentType, String paymentDate, String otp, String amount, int requestCode) {
        this.activity = context;
        this.listener = (ItemChangeListener) context;
        this.requestCode = requestCode;
        this.walletId = walletId;
        this.paymentType = paymentType;
        this.paymentDate = paymentDate;
        this.otp = otp;
        this.amount = amount;


        // The dialog is indeterminate and titled with the OTP-verifying string; it stays up until
        // one of the callbacks dismisses it.
        progressDialog =
                ProgressDialog.show(activity, activity.getString(R.string.labe_verifying_otp),
                        activity.getString(R.string.text_please_wait), true);

        MelrodexApplication application = (MelrodexApplication) activity.getApplication();

        // Every field must be assigned before this point, because buildParams reads them while the
        // request is being built.
        MelrodexPostRequest request = new MelrodexPostRequest(this,
                SmsConstants.apiBaseUrl + "wallet/v1/banktransfer/", buildParams(), application);
        VolleySingleton.getInstance(activity).addToRequestQueue(request);
    }


    /**
     * Maps the stored fields to the form keys the endpoint reads; a null field goes into the
     * HashMap as a null value.
     */
    private HashMap<String, String> buildParams() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("wallet_id", walletId);
        map.put("amount", amount);
        map.put("payment_type",paymentType);
        map.put("otp",otp);
        map.put("payment_date",paymentDate);
        return map;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Volley's own message starts out as both message and body. The branches below replace the
        // message but leave that body as it is.
        result = new ApiResponse();
        result.setMessage(error.getMessage());
        result.setResponseBody(error.getMessage());
        // Timeouts and missing connectivity carry no server reply, so a fixed text is shown
        // instead.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            result.setStatusCode(400);
            result.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // 400 and 401 show the server's message. Other values get the generic message.
            switch (error.networkResponse.statusCode) {
                case 400:
                case 401:
                    try {
                        // The body is decoded as UTF-8 and read as JSON, and the text under
                        // res_str becomes the message. For example, a body holding res_str Invalid
                        // OTP shows Invalid OTP. A body that is not JSON or lacks res_str is shown
                        // raw.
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
                case 500:
                default:
                    result.setStatusCode(400);
                    result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    break;
            }
        } else if (error instanceof AuthFailureError) {
            // The body is decoded the same way as above, but a body without a readable res_str
            // gives the unauthorized string resource rather than the raw text.
            try {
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
        // The dialog is dismissed only when a listener exists. Any exception from dismiss is
        // swallowed, so the listener is still called.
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
        JSONObject res = new JSONObject();
        try {
            // The request delivers a JSONObject with the body under "resp". A body that is not a
            // JSON object lands in the catch.
            res = new JSONObject(response.toString());
            // The resp string goes to ResponseParser, and 200 is set afterwards, replacing
            // whatever status the parser left.
            result = new ResponseParser().parseResponseWithData(res.getString("resp"));
            result.setStatusCode(200);
        } catch (JSONException e) {
            // The JSON error text becomes both message and body here, whereas the other POST
            // classes in this package show a string resource.
            result = new ApiResponse();
            result.setStatusCode(400);
            result.setMessage(e.getMessage());
            result.setResponseBody(e.getMessage());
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
