/*
 * Fetches the foreign-travel configuration for one card with a GET request and passes the parsed
 * result to an ItemChangeListener. Unlike requests that fire from their constructor, construction
 * here only stores the callback, context and requestCode, and nothing is sent until fetchConfig is
 * called. The same object receives Volley's success or error callback. It builds an ApiResponse,
 * marking success with 200, and hands it to onItemChanged together with the stored requestCode.
 */
package app.request;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.utils.NetworkUtil;

import java.util.HashMap;

import org.json.JSONException;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

public class ForeignTravelConfigRequest implements Response.Listener, Response.ErrorListener{
    private ItemChangeListener callback;
    private ProgressDialog progressDialog;
    private int requestCode;
    private ApiResponse response;
    private Context context;
    public ForeignTravelConfigRequest(ItemChangeListener callback,
                                      Context context, int requestCode){
        this.callback = callback;
        this.context = context;
        this.requestCode = requestCode;
    }

    /**
     * context must be an Activity whose application is a MelrodexApplication, or the casts throw.
     * card_id is sent as given.
     */
    public void fetchConfig(String cardId) {
        if(progressDialog != null){
            progressDialog.show();
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("card_id", cardId);
        // The request headers come from the application object, so they are read at the moment of
        // each fetch.
        ApiGetRequest request = new ApiGetRequest(this, String.format("%scard/v1/foreign-travel-config/",
                SmsConstants.apiBaseUrl), params, ((MelrodexApplication) ((Activity) context)
                .getApplication()).getRequestHeaders());
        VolleySingleton.getInstance(context).addToRequestQueue(request);
    }

    @Override
    public void onErrorResponse(VolleyError e) {
        // Mapping the Volley error to an ApiResponse is delegated entirely to
        // NetworkUtil.buildErrorResult.
        response = NetworkUtil.buildErrorResult(e, context);

        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        if(callback != null){
            callback.onItemChanged(response, requestCode);
        }
    }

    @Override
    public void onResponse(Object obj) {
        response = new ApiResponse();
        try {
            ResponseParser parser = new ResponseParser();
            // The whole response text is parsed. A parse failure gives status 400, with the JSON
            // exception's message used as both the message and the body.
            response = parser.parseResponse(obj.toString());
            response.setStatusCode(200);

        } catch (JSONException e) {
            response = new ApiResponse();
            response.setStatusCode(400);
            response.setMessage(e.getMessage());
            response.setResponseBody(e.getMessage());
        }
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        // A null callback means the result is computed but delivered nowhere.
        if(callback != null){
            callback.onItemChanged(response, requestCode);
        }
    }
}
