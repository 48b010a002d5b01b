/*
 * Tells the server to make a given wallet the default for a given card. Constructing the object
 * shows a progress dialog and queues a POST that carries both ids. Volley then calls back
 * onResponse or onErrorResponse on this same object. Each path fills the shared response field,
 * dismisses the dialog and passes the result to the activity with the caller's requestTag, so one
 * activity can tell several requests apart. Error paths set status 400 instead of the HTTP code,
 * and success sets 200.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;

import com.melrodex.android.v2.R;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;
import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CardDefaultWalletRequest implements Response.Listener, Response.ErrorListener{
    protected ProgressDialog progressDialog;
    private ApiResponse response;
    private Activity activity;
    private ItemChangeListener listener;
    private int requestTag = 0;
    String walletId;
    String cardId;
    public CardDefaultWalletRequest(Activity activity, int requestTag, String walletId, String cardId){
        this.walletId = walletId;
        this.activity = activity;
        // The activity must implement ItemChangeListener, or this cast throws ClassCastException
        // before anything is sent.
        this.listener = (ItemChangeListener) activity;
        this.requestTag = requestTag;
        this.cardId = cardId;
        // The dialog is shown before the request is queued, so it already exists when either
        // callback tries to dismiss it.
        progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);
        // Queuing happens in the constructor, so creating the object is what sends the request.
        // This object is registered as both the success and the error listener.
        VolleySingleton.getInstance(this.activity).addToRequestQueue(new MelrodexPostRequest(this,
                SmsConstants.apiBaseUrl+"wallet/v1/carddefaultwallet/", buildParams(), this.activity));
    }
    private HashMap<String, String> buildParams(){
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("wallet_id",walletId);
        params.put("card_id", cardId);
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Message and body start as Volley's own error message. The branches below overwrite the
        // message but keep that body.
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        if(error instanceof TimeoutError || error instanceof NoConnectionError){
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        }else if(error instanceof ServerError){
            switch (error.networkResponse.statusCode){
                case 400:
                case 401:
                    try {
                        // The body is decoded as UTF-8 and read as JSON. For a body such as
                        // {"res_str":"Card not found"}, the user sees "Card not found" with status
                        // 400.
                        JSONObject object = new JSONObject(new String(error.networkResponse.data,
                                "UTF-8"));
                        response.setStatusCode(400);
                        response.setMessage(object.getString("res_str"));
                    } catch (UnsupportedEncodingException e1) {
                    } catch (JSONException e2) {
                        // If the body is not JSON or has no res_str, the raw body text becomes the
                        // message.
                        response.setStatusCode(400);
                        try {
                            response.setMessage(new String(error.networkResponse.data, "UTF-8"));
                        } catch (UnsupportedEncodingException e1) {
                            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                        }
                    }
                    break;
                case 500:
                default:
                    response.setStatusCode(400);
                    response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    break;
            }
        }else if(error instanceof AuthFailureError){
            try {
                // An auth failure is read the same way. A body that is not JSON or lacks res_str
                // falls back to the unauthorized string.
                JSONObject object = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                response.setStatusCode(400);
                response.setMessage(object.getString("res_str"));
            } catch (UnsupportedEncodingException e) {

            } catch (JSONException e) {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            }
        }else {
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        // Nothing is delivered when the listener is null. Any exception from dismiss is swallowed,
        // so the listener is still called.
        if(listener != null){
            if(progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
            }
            listener.onItemChanged(response, requestTag);
        }
    }

    @Override
    public void onResponse(Object o) {
        JSONObject jsonObject = (JSONObject) o;
        try{
            ResponseParser parser = new ResponseParser();

            // The success payload sits as a string under "resp". A missing key or a failed parse
            // lands in the catch and is reported as a generic 400.
            response = parser.parseResponseWithData(jsonObject.getString("resp"));
            // This is set after parsing, so 200 overrides whatever status the parsed response
            // carried.
            response.setStatusCode(200);
        }catch (JSONException e){
            response = new ApiResponse();
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        if(listener != null){
            if(progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
            }
            listener.onItemChanged(response, requestTag);
        }
    }
}
