/*
 * Requests a card view with a GET to the viewcard endpoint, sending the card id and the OTP,
 * queued from the constructor behind a progress dialog. Results go to an ItemChangeListener passed
 * in directly rather than cast from the activity. onResponse parses the string form of the
 * payload, tags the result with the list position and marks it 200, while onErrorResponse builds
 * the result with NetworkUtil.buildErrorResult from the stored context.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.utils.NetworkUtil;

import app.constants.SmsConstants;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import java.util.HashMap;

import org.json.JSONException;

public class ViewCardListener implements Response.Listener, Response.ErrorListener {

    private ApiResponse response;
    private ItemChangeListener callback;
    private int requestCode = 0;
    private int position = 0;
    String cardId;
    String otp;
    protected ProgressDialog progressDialog;
    private Context context;

    /**
     * The activity is used for the dialog, the queue and the headers, while the callback may be
     * any listener, such as a fragment.
     */
    public ViewCardListener(ItemChangeListener callback, Activity activity,String cardId,
                            String otp,int position,int requestCode) {
        this.context = activity;
        this.callback = callback;
        this.requestCode = requestCode;
        this.cardId = cardId;
        this.otp = otp;
        this.position = position;
        progressDialog = ProgressDialog.show(activity, null,
                "Please wait...");
        VolleySingleton.getInstance(context).addToRequestQueue(
                new ApiGetRequest(this, SmsConstants.apiBaseUrl
                        + "card/v1/viewcard/", getParams(), ((MelrodexApplication) activity.getApplication()).getRequestHeaders()));
    }

    private HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<>();
        // A null id or OTP reaches the server as the text "null", because String.valueOf turns a
        // null object into that string.
        params.put("card_id", String.valueOf(cardId));
        params.put("otp", String.valueOf(otp));
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        response = NetworkUtil.buildErrorResult(error, context);
        // Dismisses only a dialog that is still showing, and it does so whether or not a callback
        // exists, unlike the success path.
        try { if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        } catch (Exception e) {
        }
        if (callback != null)
            callback.onItemChanged(response, requestCode);
    }

    @Override
    public void onResponse(Object response) {
        try {
            ResponseParser responseParser = new ResponseParser();
            // toString lets the payload be a String or any object whose string form is JSON.
            this.response = responseParser.parseResponseWithData(response
                    .toString());
            // The position is stored as text so the receiver can find the list item this result
            // belongs to.
            this.response.setDetail(String.valueOf(position));
            this.response.setStatusCode(200);
        } catch (JSONException e) {
            this.response = new ApiResponse();
            // A parse failure is reported as 300 with the exception text as both the message and
            // the body.
            this.response.setStatusCode(300);
            this.response.setMessage(e.getMessage());
            this.response.setResponseBody(e.getMessage());
        }
        if (callback != null) {
            if (this.progressDialog != null) try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
            callback.onItemChanged(this.response, this.requestCode);
        }
    }
}
