/*
 * Creates or updates a card's foreign-travel configuration on the server and reports the outcome
 * to a listener. The constructor sends nothing: it only stores the listener and prepares a
 * please-wait dialog. The caller then invokes requestTravelConfig or updateTravelConfig. Both
 * methods set cardId and travelConfig before building the request, show the dialog, and send POST
 * for method 1 or PUT otherwise. The callbacks dismiss the dialog and forward the response with
 * the request code.
 */
package app.request;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.melrodex.android.v2.R;
import com.melrodex.utils.NetworkUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.parser.ResponseParser;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.MelrodexPostRequest;
import app.network.MelrodexPutRequest;
import app.network.VolleySingleton;

public class TravelConfigRequest implements Response.Listener, Response.ErrorListener {
    private ItemChangeListener listener;
    private ApiResponse response;
    private ProgressDialog progressDialog;
    private Context context;
    private int requestCode = 0;
    private String cardId;
    private String travelConfig;

    /**
     * context must be an Activity, because both request methods cast it when building the Volley
     * request.
     */
    public TravelConfigRequest(ItemChangeListener listener, Context context, int requestCode) {
        this.listener = listener;
        this.context = context;
        this.requestCode = requestCode;

        progressDialog = new ProgressDialog(this.context);

        progressDialog.setMessage(context.getString(R.string.message_please_wait));
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> paramsHashMap = new HashMap<>();

        paramsHashMap.put("card_id", cardId);
        paramsHashMap.put("travel_config", travelConfig);

        return paramsHashMap;
    }

    public void requestTravelConfig(String cardId, String travelConfig, int method) {
        // These are stored in fields because buildParams reads them. Reusing an instance
        // overwrites the values from the previous call.
        this.cardId = cardId;
        this.travelConfig = travelConfig;

        if (progressDialog != null) {
            progressDialog.show();
        }
        // method 1 sends POST. Any other value, such as 0 or 2, sends PUT to the same URL with the
        // same form parameters.
        if (method == 1) {
            VolleySingleton.getInstance(context).addToRequestQueue(new MelrodexPostRequest(this, SmsConstants.apiBaseUrl + "card/v1/foreign-travel-config/", buildParams(), (Activity) context));
        } else {
            VolleySingleton.getInstance(context).addToRequestQueue(new MelrodexPutRequest(this, SmsConstants.apiBaseUrl + "card/v1/foreign-travel-config/", buildParams(), (Activity) context));
        }
    }


    public void updateTravelConfig(String cardId,JSONArray travelConfigArray, int method) {
        this.cardId = cardId;
        // The array is sent as its JSON text, for example [1,2] becomes the string "[1,2]" in
        // travel_config.
        this.travelConfig = travelConfigArray.toString();
        if (progressDialog != null) {
            progressDialog.show();
        }
        if (method == 1) {
            VolleySingleton.getInstance(context).addToRequestQueue(new MelrodexPostRequest(this, SmsConstants.apiBaseUrl + "card/v1/foreign-travel-config/", buildParams(), (Activity) context));
        } else {
            // For PUT this method sends a JSON object body instead of the form map. travel_config
            // holds the array as a string, not as a nested array.
            JSONObject jsonParams = new JSONObject();
            try {

                jsonParams.put("travel_config", travelConfigArray.toString());
                jsonParams.put("card_id", cardId);
            }
            catch (JSONException jsone){

            }
            VolleySingleton.getInstance(context).addToRequestQueue(new MelrodexPutRequest(this, String.format("%scard/v1/foreign-travel-config/", SmsConstants.apiBaseUrl), (Activity) context,jsonParams));
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Error mapping is delegated to NetworkUtil instead of being built inline as in the GET
        // requests.
        response = NetworkUtil.buildErrorResult(error, context);
        if (progressDialog != null && progressDialog.isShowing()) {
            try { progressDialog.dismiss(); } catch (Exception ignored) {}
        }
        if (listener != null) {
            listener.onItemChanged(response, requestCode);
        }
    }

    @Override
    public void onResponse(Object response) {
        this.response = new ApiResponse();
        try {
            // The success body must be a JSON object whose resp field holds the text for
            // parseResponseWithData. A missing resp or a non-JSON body becomes a 400 response
            // carrying the exception text.
            JSONObject jsonObjectMain = new JSONObject(response.toString());
            ResponseParser parser = new ResponseParser();
            this.response = parser.parseResponseWithData(jsonObjectMain.getString("resp"));
            this.response.setStatusCode(200);
        } catch (JSONException je) {
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            this.response.setMessage(je.getMessage());
            this.response.setResponseBody(je.getMessage());
        }

        // The request methods show the dialog, so it is dismissed here only while it is still
        // showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            try { progressDialog.dismiss(); } catch (Exception ignored) {}
        }

        if (listener != null) {
            listener.onItemChanged(this.response, requestCode);
        }
    }
}
