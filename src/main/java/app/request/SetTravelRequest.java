/*
 * Creates or updates a travel request under a TRF by POSTing its travel configs, request type and
 * an optional cancellation or modification reason, then reports the parsed reply to the activity
 * as ItemChangeListener. Each constructor stores its fields, shows a progress dialog and queues
 * the request immediately. buildParams derives the mode from whether a trId is present and picks
 * the reason key from isCancellation. When isCancellation is false it also rewrites the JSON text
 * of the configs. Replies are unwrapped from a "resp" string, and errors are mapped by Volley
 * error type to a message.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetTravelRequest implements Response.Listener, Response.ErrorListener {

    private Activity activity;
    private int requestId = 0;
    JSONArray travelConfigs;
    String trfId, requestType, trId;
    /**
     * Stays null unless the second constructor passes one. Only a non-null reason adds a
     * cancellation_reason or modification_reason key.
     */
    String reason = null;
    private ItemChangeListener listener;
    protected ProgressDialog progressDialog;
    private ApiResponse response;
    /**
     * Chooses between sending the configs' JSON text unchanged and rewriting its backslashes, and
     * also picks the reason key. The first constructor leaves it false.
     */
    boolean isCancellation;

    public SetTravelRequest(Activity activity, int requestId, String trfId, String trId, JSONArray travelConfigs, String requestType) {
        this.activity = activity;
        // The activity must implement ItemChangeListener, or this cast throws before the request
        // is built.
        this.listener = (ItemChangeListener) activity;
        this.requestId = requestId;
        this.travelConfigs = travelConfigs;
        this.trfId = trfId;
        this.trId = trId;
        this.requestType = requestType;

        // This constructor shows the dialog only when the activity is non-null.
        if(activity!= null) {
            progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);
        }

        MelrodexPostRequest myReq = new MelrodexPostRequest(this, SmsConstants.apiBaseUrl + "trf/v1/settravelreq/", buildParams(), this.activity);
        VolleySingleton.getInstance(this.activity).addToRequestQueue(myReq);
    }

    /**
     * Unlike the first constructor, this one shows the dialog without a null check, so the
     * activity must be non-null. Callers pass isCancellation true for a cancellation.
     */
    public SetTravelRequest(Activity activity, int requestId, String trfId, String trId, JSONArray travelConfigs, String requestType, boolean isCancellation, String reason) {
        this.activity = activity;
        this.listener = (ItemChangeListener) activity;
        this.requestId = requestId;
        this.travelConfigs = travelConfigs;
        this.trfId = trfId;
        this.trId = trId;
        this.reason = reason;
        this.isCancellation = isCancellation;
        this.requestType = requestType;

        progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);

        MelrodexPostRequest myReq = new MelrodexPostRequest(this, SmsConstants.apiBaseUrl + "trf/v1/settravelreq/", buildParams(), this.activity);
        VolleySingleton.getInstance(this.activity).addToRequestQueue(myReq);
    }

    private HashMap<String, String> buildParams() {

        HashMap<String, String> params = new HashMap<String, String>();

        params.put("trf_id", trfId);
        if(isCancellation){
            // travelConfigs must be non-null here, and its toString() text is sent as it is.
            params.put("travel_configs", travelConfigs.toString());
        } else {
            // Re-join the serialized configs, dropping the backslashes before '/' and '\''
            try{
                String travelConfig = travelConfigs.toString();
                // split takes a regex, so "\\\\" matches one literal backslash, and the pieces are
                // the text between backslashes with the backslashes removed. Example: the text
                // ["a\/b"] splits into ["a and /b"]. The second piece starts with '/', so it gets
                // no backslash back, and the result is ["a/b"].
                String[] confs = travelConfig.split("\\\\");

                String finalString = "";
                for(int index = 0; index<confs.length; index++){
                    String name = confs[index];
                    // An empty piece, as two adjacent backslashes produce, gets its backslash back
                    // like any other piece after the first.
                    if(name.length() > 0 && (name.charAt(0) == '/' || name.charAt(0) == '\'')){
                        name.replaceFirst("\\\\", "");
                    } else {
                        // Other pieces after the first get their backslash restored, so escapes
                        // such as \" or \n survive. Example: "x\ny" splits into "x and ny", which
                        // is rejoined as "x\ny". The first piece never had a backslash in front of
                        // it.
                        if(index != 0) {
                            name = "\\" + name;
                        }
                    }
                    finalString += name;
                }

                // If anything in the rewrite throws, the empty catch leaves travel_configs out of
                // the body, and the request is still sent without it.
                params.put("travel_configs", finalString);
            }catch (Exception e){
            }

        }
        params.put("request_type", requestType);
        // Example: trId "T1" gives mode=2 and tr_id=T1. trId null gives mode=1 and no tr_id key.
        if(trId == null){
            params.put("mode", "1");
        } else {
            params.put("mode", "2");
            params.put("tr_id", trId);
        }

        // The same reason string goes under one of two keys. Example: isCancellation true with
        // reason "r" sends cancellation_reason=r, and false sends modification_reason=r.
        if(reason!=null){
            if(isCancellation){
                params.put("cancellation_reason", reason);
            } else {
                params.put("modification_reason", reason);
            }
        }


        return params;
    }

    @Override
    public void onResponse(Object rawResult) {

        // The POST request must deliver a JSONObject, and its "resp" string is what gets parsed. A
        // JSON failure there becomes a 400 with the generic message.
        JSONObject result = (JSONObject) rawResult;

        try {
            response = new ResponseParser().parseResponseWithData(result.getString("resp"));
            response.setStatusCode(200);
        } catch (JSONException e) {
            response = new ApiResponse();
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        // Dismissal and delivery both depend on a listener being present. Dismiss exceptions are
        // swallowed so the result still reaches it.
        if (listener != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            listener.onItemChanged(response, requestId);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        response = new ApiResponse();

        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());

        // Connection failures and timeouts become a 400 with a fixed connection message.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // Only 400 and 401 server replies are read for "res_str", with the raw body text as
            // the fallback. Any other status gets the generic message.
            int status = error.networkResponse.statusCode;
            if (status == 400 || status == 401) {
                try {
                    JSONObject obj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                    response.setStatusCode(400);
                    response.setMessage(obj.getString("res_str"));
                } catch (UnsupportedEncodingException e1) {

                } catch (JSONException e2) {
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
            // An auth failure body without a readable "res_str" falls back to the unauthorized
            // string.
            try {
                JSONObject obj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                response.setStatusCode(400);
                response.setMessage(obj.getString("res_str"));
            } catch (UnsupportedEncodingException e1) {

            } catch (JSONException e) {

                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            }
        } else {
            // Every other Volley error type ends with the generic could-not-process message.
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        if (listener != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            listener.onItemChanged(response, requestId);
        }
    }
}
