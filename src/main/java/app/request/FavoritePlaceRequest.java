/*
 * Posts a favourite-place record to the server and reports the outcome to the calling activity.
 * The constructor copies the place details into fields, then queues a MelrodexPostRequest.
 * buildParams reads its parameters back from those fields, so they must be assigned before that
 * call. Volley answers through onResponse or onErrorResponse on this object. Each builds an
 * ApiResponse (200 on success, 400 on any failure) and passes it with requestCode to
 * ItemChangeListener.onItemChanged. This constructor shows no progress dialog.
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

public class FavoritePlaceRequest implements Response.Listener, Response.ErrorListener {

    private Activity activity;
    private ItemChangeListener callback;
    private int requestCode = 0;
    private ApiResponse result;
    protected ProgressDialog progressDialog;
    /**
     * Package-private copies of the constructor arguments, which buildParams reads when the
     * request is built.
     */
    String name, placeId, address, latLong, id;
    byte favorite;

    public FavoritePlaceRequest(Activity activityL, String name, String placeId, String address, String latLong, byte favorite, String id, int requestCode) {
        this.activity = activityL;
        // Requires the activity to implement ItemChangeListener; otherwise construction fails with
        // ClassCastException before anything is sent.
        callback = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.name = name;
        this.placeId = placeId;
        this.address = address;
        this.latLong = latLong;
        this.favorite = favorite;
        this.id = id;

        // The request receives the activity itself rather than a prebuilt header map.
        VolleySingleton.getInstance(activity).addToRequestQueue(
                new MelrodexPostRequest(this, SmsConstants.apiBaseUrl
                        + "access/v1/favorite_places/", buildParams(),
                        this.activity));
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("name", name);
        parameters.put("place_id", placeId);
        parameters.put("address", address);
        parameters.put("lat_long", latLong);
        // The byte is sent as its decimal text: favorite 1 gives "1", and a negative byte such as
        // -1 gives "-1".
        parameters.put("favorite", Byte.toString(favorite));

        // The id is optional. Null or "" leaves the key out entirely, so the server receives no
        // id. Any non-empty value, such as "42", is sent as id=42.
        if(id != null && !id.isEmpty()) {
            parameters.put("id", id);
        }
        return parameters;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        result = new ApiResponse();
        // Volley's error text seeds both message and body; the branches below replace only the
        // message.
        result.setMessage(error.getMessage());
        result.setResponseBody(error.getMessage());
        if (error instanceof TimeoutError
                || error instanceof NoConnectionError) {
            result.setStatusCode(400);
            result.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // Any other value here gets 400 with the generic message.
            if (error.networkResponse.statusCode == 400
                    || error.networkResponse.statusCode == 401) {

                // For 400 or 401, res_str from a JSON body becomes the message, e.g.
                // {"res_str":"Place exists"} gives "Place exists". A non-JSON body, or one without
                // res_str, is used raw by the JSONException handler.
                try {
                    String ss = new String(error.networkResponse.data, "UTF-8");
                    JSONObject json = new JSONObject(new String(
                            error.networkResponse.data, "UTF-8"));
                    result.setStatusCode(400);
                    result.setMessage(json.getString("res_str"));
                } catch (JSONException e1) {
                    result.setStatusCode(400);
                    try {
                        result.setMessage(new String(error.networkResponse.data,
                                "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        result.setMessage(activity.getResources().getString(
                                R.string.error_could_not_process));
                    }
                } catch (UnsupportedEncodingException e) {
                    // keeps the message set above
                }

            } else {
                result.setStatusCode(400);
                result.setMessage(activity.getResources()
                        .getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {

            // Auth failures also try res_str, falling back to the error_unauthorized string when
            // the body cannot be parsed or lacks that key.
            try {
                JSONObject json = new JSONObject(new String(
                        error.networkResponse.data, "UTF-8"));
                result.setStatusCode(400);
                result.setMessage(json.getString("res_str"));
            } catch (JSONException e1) {
                result.setStatusCode(400);
                result.setMessage(activity.getResources().getString(
                        R.string.error_unauthorized));
            } catch (UnsupportedEncodingException e) {
                // keeps the message set above
            }

        } else {
            result.setStatusCode(400);
            result.setMessage(activity.getResources().getString(
                    R.string.error_could_not_process));
        }
        // Dismissal is skipped while progressDialog is null, as this constructor never assigns it;
        // the listener is still notified.
        if (callback != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            FavoritePlaceRequest.this.callback
                    .onItemChanged(result, requestCode);
        }
    }

    @Override
    public void onResponse(Object response) {
        try {
            // A successful response must be a JSON object whose "resp" field holds the string the
            // parser reads. Because toString is used, the delivered object need not be a String.
            JSONObject o = new JSONObject(response.toString());
            result = new ResponseParser().parseResponseWithData(o
                    .getString("resp"));
            result.setStatusCode(200);
        } catch (JSONException e) {
            // If the outer object or its resp field is missing or malformed, the 400 result
            // carries the JSON exception text as both message and body, not a resource string.
            result = new ApiResponse();
            result.setStatusCode(400);
            result.setMessage(e.getMessage());
            result.setResponseBody(e.getMessage());
        }
        if (callback != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            FavoritePlaceRequest.this.callback
                    .onItemChanged(result, requestCode);
        }
    }
}
