/*
 * Asks the server, with a GET, for countries matching a typed query. It passes the parsed result,
 * or a built error, to the activity that created it, along with its request id. The constructor
 * stores the query, builds the query map and queues the request with the application's headers,
 * and Volley then calls one of the two callbacks. No progress dialog is involved: success and
 * failure both end in onItemChanged when a listener is present.
 */
package app.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import android.app.Activity;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CountryTypeaheadRequest implements Response.Listener, Response.ErrorListener {
    private Activity activity;
    private ItemChangeListener listener;
    private String query;
    private int requestId = 0;
    private ApiResponse response;

    /**
     * The activity must be non-null and must implement ItemChangeListener. Creating the object
     * queues the request with no further check.
     */
    public CountryTypeaheadRequest(Activity activity, String query, int requestId) {
        this.activity = activity;
        this.listener = (ItemChangeListener) activity;
        this.query = query;
        this.requestId = requestId;
        ApiGetRequest request = new ApiGetRequest(this, SmsConstants.apiBaseUrl + "organisation/v1/happaycountrytypeahead/", buildQueryParams(), ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders());
        VolleySingleton.getInstance(activity).addToRequestQueue(request);
    }

    /**
     * The query goes under the key query exactly as given, so an empty string is put into the map
     * as well.
     */
    private HashMap<String, String> buildQueryParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("query", this.query);
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Starts from the Volley error's text, then each branch overwrites it. A TimeoutError ends
        // as status 400 with Internet connection issue., and a 500 ServerError as status 400 with
        // error_could_not_process.
        this.response = new ApiResponse();
        this.response.setMessage(error.getMessage());
        this.response.setResponseBody(error.getMessage());
        if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
            this.response.setStatusCode(400);
            this.response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // This branch reads networkResponse directly, so it relies on the ServerError carrying
            // a network response.
            int statusCode = error.networkResponse.statusCode;
            // Only 400 and 401 bodies are parsed. Other codes get 400 with the generic message.
            if (statusCode == 400 || statusCode == 401) {
                try {
                    // Example: status 400 with body {"res_str":"Invalid query"} gives the message
                    // Invalid query. A plain-text body such as Bad Request fails JSON parsing and
                    // becomes the message word for word.
                    JSONObject resObj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                    this.response.setStatusCode(400);
                    this.response.setMessage(resObj.getString("res_str"));
                } catch (JSONException e) {
                    this.response.setStatusCode(400);
                    try {
                        this.response.setMessage(new String(error.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException e2) {
                        this.response.setMessage(this.activity.getResources().getString(R.string.error_could_not_process));
                    }
                } catch (UnsupportedEncodingException e3) {
                    // the error's own message stays
                }
            } else {
                this.response.setStatusCode(400);
                this.response.setMessage(this.activity.getResources().getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {
            // An auth body with res_str supplies the message. Anything that cannot be parsed, or
            // lacks res_str, gives error_unauthorized instead.
            try {
                JSONObject resObj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                this.response.setStatusCode(400);
                this.response.setMessage(resObj.getString("res_str"));
            } catch (JSONException e4) {
                this.response.setStatusCode(400);
                this.response.setMessage(this.activity.getResources().getString(R.string.error_unauthorized));
            } catch (UnsupportedEncodingException e5) {
                // the error's own message stays
            }
        } else {
            this.response.setStatusCode(400);
            this.response.setMessage(this.activity.getResources().getString(R.string.error_could_not_process));
        }
        if (this.listener != null) {
            this.listener.onItemChanged(this.response, this.requestId);
        }
    }

    @Override
    public void onResponse(Object object) {
        JSONObject cityObject = null;
        try {
            // A body that is not JSON is swallowed here, and cityObject stays null.
            cityObject = new JSONObject(object.toString());
        } catch (JSONException e) {
        }
        try {
            // The object is serialised again before it is parsed. If the first parse failed,
            // cityObject.toString() throws NullPointerException, and the generic Exception catch
            // turns it into status 400 with error_could_not_process.
            this.response = new ResponseParser().parseResponse(cityObject.toString());
            this.response.setStatusCode(200);
        } catch (JSONException e2) {
            // JSON errors raised inside the parser are reported with status 300, which sets them
            // apart from the 400 of the catch below. The exception text becomes both the message
            // and the body.
            this.response = new ApiResponse();
            this.response.setStatusCode(300);
            this.response.setMessage(e2.getMessage());
            this.response.setResponseBody(e2.getMessage());
        } catch (Exception e3) {
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            this.response.setMessage(this.activity.getResources().getString(R.string.error_could_not_process));
        }
        if (this.listener != null) {
            this.listener.onItemChanged(this.response, this.requestId);
        }
    }
}
