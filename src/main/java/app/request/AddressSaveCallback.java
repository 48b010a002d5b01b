/*
 * Saves a user address by queuing one Volley request during construction and reporting the outcome
 * back to the activity, which must implement ItemChangeListener. The constructor builds the form
 * fields and picks MelrodexPostRequest or MelrodexPutRequest from requestType. Volley later calls
 * onResponse or onErrorResponse on this same object. Both callbacks turn the result into an
 * ApiResponse, store it in the response field and hand it with the caller's requestCode to
 * onItemChanged, so the activity can tell this request apart from its others.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.MelrodexPostRequest;
import app.network.MelrodexPutRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melrodex.android.v2.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressSaveCallback implements Response.Listener, Response.ErrorListener{

    Activity activity;
    ItemChangeListener handler;
    ApiResponse response;
    ProgressDialog progressDialog;
    int requestCode;


    /**
     * The activity is also the result listener, so passing one that does not implement
     * ItemChangeListener throws ClassCastException here. A requestType other than post or put
     * (case ignored) queues nothing, so no callback ever fires; a null requestType throws.
     */
    public AddressSaveCallback(Activity activity, String placeLink, String reference, String city, String state, String street, String country, String googleLocationId, String latlng, int requestCode, String requestType, String addressId, String user_id)
    {
        this.activity = activity;
        handler = (ItemChangeListener) activity;
        this.requestCode=requestCode;
        HashMap<String, String> params = new HashMap<>();
        // Server keys are filled from differently named arguments: latlng goes under dob, state
        // under district, street under state and googleLocationId under pin_code, while placeLink
        // and reference go under field1 and field2.
        params.put("dob",latlng);
        params.put("field1", placeLink);
        params.put("field2", reference);
        params.put("city", city);
        params.put("country", country);
        params.put("district",state);
        params.put("state",street);
        params.put("pin_code",googleLocationId);
        // A null or empty user_id leaves the key out of the form rather than sending a blank
        // value.
        if (user_id!= null && !user_id.isEmpty()){
            params.put("user_id",user_id);
        }
        if (requestType.equalsIgnoreCase("post")){
            VolleySingleton.getInstance(this.activity).addToRequestQueue(new MelrodexPostRequest(this, SmsConstants.apiBaseUrl+"access/v2/useraddress/", params, this.activity));
        } else if (requestType.equalsIgnoreCase("put")){
            // Only the put branch identifies the record with address_id; post sends the other
            // fields to the same URL without it.
            params.put("address_id",addressId);
            VolleySingleton.getInstance(this.activity).addToRequestQueue(new MelrodexPutRequest(this, SmsConstants.apiBaseUrl+"access/v2/useraddress/", params, this.activity));
        }

    }




    /**
     * Every handled branch reports status 400. The message starts as the error's own text.
     */
    @Override
    public void onErrorResponse(VolleyError error) {

        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());

        // Branch order matters: connectivity failures are tested before any ServerError check, and
        // a ServerError with code 400 or 401 is taken before the catch-all ServerError branch
        // below.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");

        }  else if (error instanceof ServerError && (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401)) {
            // If the body is not JSON, or is JSON without res_str, the status is 400 and the raw
            // body becomes the message.
            String responseBody;
            try {
                responseBody = new String(error.networkResponse.data, "UTF-8");
                JSONObject object = new JSONObject(responseBody);
                response.setStatusCode(400);
                // For a body of {"res_str":"Invalid city"} the message becomes Invalid city.
                response.setMessage(object.getString("res_str"));

            } catch (JSONException e1) {
                response.setStatusCode(400);
                try {
                    response.setMessage(new String(error.networkResponse.data, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                }
            } catch (UnsupportedEncodingException e2) {
                // keep the error's own message
            }
        } else if (error instanceof ServerError) {
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));

        }else if (error instanceof AuthFailureError) {
            // Auth failures take res_str from the body when it is JSON; any other body gives the
            // localized unauthorized text instead of the raw bytes.
            String responseBody;
            try {
                responseBody = new String(error.networkResponse.data, "UTF-8");
                JSONObject object = new JSONObject(responseBody);
                response.setStatusCode(400);
                response.setMessage(object.getString("res_str"));

            } catch (JSONException e1) {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            } catch (UnsupportedEncodingException e2) {
                // keep the error's own message
            }
        } else if (!(error instanceof ServerError)) {
            // other error types get the generic message
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }



        if (handler != null) {

            // The dialog is dismissed before the listener runs, and any exception from dismiss is
            // swallowed so the result is still delivered.
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            handler.onItemChanged(response, requestCode);
        }
    }

    @Override
    public void onResponse(Object response) {
        JSONObject object;
        try {
            // The success payload is read as text through toString and parsed as JSON, and only
            // its resp string goes to the parser, so {"resp":"..."} is the expected shape.
            object = new JSONObject(response.toString());
            ResponseParser parser = new ResponseParser();
            this.response = parser.parseResponseWithData(object.getString("resp"));
            this.response.setStatusCode(200);
        } catch (JSONException e) {
            // A payload that is not JSON, lacks resp or fails parsing yields status 400, with the
            // JSON exception text as both message and body.
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            this.response.setMessage(e.getMessage());
            this.response.setResponseBody(e.getMessage());
        }

        if (handler != null) {

            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            handler.onItemChanged(this.response, requestCode);
        }
    }
}
