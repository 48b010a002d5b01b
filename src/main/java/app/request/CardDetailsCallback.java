/*
 * Fetches one card's details. The constructor shows a progress dialog and immediately queues a GET
 * for the card, and this same object receives the reply. Either callback turns the outcome into an
 * ApiResponse and hands it to the listener with the caller's request code, so one listener can
 * tell several requests apart.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.utils.NetworkUtil;

import api.parser.ResponseParser;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;

import java.util.HashMap;

import org.json.JSONException;

public class CardDetailsCallback implements Response.Listener<Object>, Response.ErrorListener {

    private Context context;
    private ItemChangeListener listener;
    private ApiResponse response;
    String cardId;

    private int requestCode = 0;
    protected ProgressDialog progressDialog;

    public CardDetailsCallback(ItemChangeListener listener, Activity context, String cardId, int requestCode) {
        this.context = context;
        this.listener = listener;
        this.requestCode = requestCode;
        this.cardId = cardId;
        // This three-argument overload makes the dialog non-cancelable, so it stays up until one
        // of the callbacks below dismisses it.
        progressDialog = ProgressDialog.show(context, null, "Please wait...");

        // The request headers are read by casting the activity's application to the app's
        // application class; any other application type throws ClassCastException here, before the
        // request is queued.
        VolleySingleton.getInstance(this.context).addToRequestQueue(new ApiGetRequest(
                CardDetailsCallback.this,
                SmsConstants.apiBaseUrl + "card/v1/carddetails/",
                buildParams(),
                ((MelrodexApplication)(context.getApplication())).getRequestHeaders()));
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        // String.valueOf turns a null id into the text "null", so the card_id parameter is always
        // present.
        params.put("card_id", String.valueOf(cardId));
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        response = NetworkUtil.buildErrorResult(error, CardDetailsCallback.this.context);
        try{if(progressDialog!=null && progressDialog.isShowing()) progressDialog.dismiss();}catch (Exception e){}

        if(listener != null) {
            listener.onItemChanged(response, requestCode);
        }
    }

    @Override
    public void onResponse(Object jsonString) {

        try {
            ResponseParser parser = new ResponseParser();
            response = parser.parseResponseWithData(jsonString.toString());
            // A successful parse is always marked 200. A parse failure is marked 300 below, not
            // the 400 the other callbacks use, and carries the exception text as both message and
            // body.
            response.setStatusCode(200);

        } catch (JSONException e) {
            response = new ApiResponse();
            response.setStatusCode(300);
            response.setMessage(e.getMessage());
            response.setResponseBody(e.getMessage());
        }

        if(listener != null) {
            try{if(progressDialog!=null) progressDialog.dismiss();}catch (Exception e){}
            listener.onItemChanged(response, requestCode);
        }

    }
}
