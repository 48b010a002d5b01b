/*
 * Looks up a city by name: the constructor at once queues a GET to the city typeahead endpoint
 * with the model's name as the query, and this object receives the outcome as both listeners. On
 * success the returned array is scanned, and the first entry whose name matches fills in the city
 * id on the same CityModel the caller passed in, so the caller sees the result by reading that
 * model later. Errors and unparsable replies become an ApiResponse kept in the response field
 * instead of changing the model.
 */
package app.request;

import android.app.Activity;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.models.CityModel;

import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityTypeaheadCallback implements Response.Listener, Response.ErrorListener{
    private Activity activity;
    private ApiResponse response;
    private final CityModel cityModel;

    /**
     * Network work starts inside the constructor, so the model must already hold the city name to
     * search for.
     */
    public CityTypeaheadCallback(Activity activity,CityModel cityModel) {
        this.activity = activity;
        this.cityModel = cityModel;
        ApiGetRequest request = new ApiGetRequest(this,SmsConstants.apiBaseUrl + "organisation/v1/happaycitytypeahead/",buildParams(),
                ((MelrodexApplication)this.activity.getApplicationContext()).getRequestHeaders());
        VolleySingleton.getInstance(activity).addToRequestQueue(request);
    }

    private HashMap<String, String> buildParams(){
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("query", cityModel.getCityName());
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        response = new ApiResponse();

        response.setMessage(volleyError.getMessage());
        response.setResponseBody(volleyError.getMessage());

        // Timeouts and lost connections both become status 400 with a fixed English message
        // instead of Volley's text.
        if (volleyError instanceof TimeoutError
                || volleyError instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        } else if ((volleyError instanceof ServerError)) {
            // Example: a 400 with body {"res_str":"Unknown city"} sets the message to Unknown
            // city; a body that is not JSON becomes the message as raw text instead.
            if (volleyError.networkResponse.statusCode == 400
                    || volleyError.networkResponse.statusCode == 401) {
                try {
                    JSONObject data = new JSONObject(
                            new String(volleyError.networkResponse.data,
                                    "UTF-8"));
                    response.setStatusCode(400);
                    response.setMessage(data.getString("res_str"));
                } catch (UnsupportedEncodingException e) {
                } catch (JSONException e) {
                    response.setStatusCode(400);
                    String errorMessage;
                    try {
                        errorMessage = new String(
                                volleyError.networkResponse.data, "UTF-8");
                        response.setMessage(errorMessage);
                    } catch (UnsupportedEncodingException e1) {
                        response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }
                }
            } else {
                // Any other server status, such as 500, gets the generic could-not-process
                // message.
                response.setStatusCode(400);
                response.setMessage(activity
                        .getResources()
                        .getString(
                                R.string.error_could_not_process));

            }
        } else if (volleyError instanceof AuthFailureError) {
            try {
                final JSONObject data = new JSONObject(
                        new String(volleyError.networkResponse.data, "UTF-8"));
                // 403 is the only status kept as it is; every other auth failure is reported as
                // 400.
                if (volleyError.networkResponse.statusCode == 403) {
                    response.setStatusCode(403);
                    response.setMessage(data
                            .getString("res_str"));
                } else {
                    response.setStatusCode(400);
                    response.setMessage(data
                            .getString("res_str"));
                }
            } catch (UnsupportedEncodingException e) {
            } catch (JSONException je) {
                if (volleyError.networkResponse.statusCode == 403) {
                    response.setStatusCode(403);
                } else {
                    response.setStatusCode(400);
                }
                response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            }
        } else {
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }
    }

    @Override
    public void onResponse(Object response) {
        // The success value is treated as a String holding the whole reply and handed to
        // ResponseParser.
        String data = (String) response;
        ResponseParser parser = new ResponseParser();
        JSONArray jsonArray;
        JSONObject jsonObject;
        try {
            try {
                this.response = parser.parseResponse(data);
                this.response.setStatusCode(200);
                // The parsed response body must itself be a JSON array of city objects; anything
                // else is stored as a 400 and the model is left as it was.
                jsonArray = new JSONArray(this.response.getResponseBody());
            } catch (JSONException error) {
                this.response = new ApiResponse();
                this.response.setStatusCode(400);
                this.response.setMessage(error.getMessage());
                this.response.setResponseBody(error.getMessage());
                return;
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                String cityName = jsonObject.getString("name");
                // Only the server name is trimmed, so the model's name must match it exactly apart
                // from case. Example: query "pune" against [{"name":"Mumbai","id":"3"},{"name":"
                // Pune ","id":"7"}] sets id 7 and name " Pune ", the untrimmed server spelling.
                if (cityName.trim().equalsIgnoreCase(cityModel.getCityName())) {
                    cityModel.setCityId(jsonObject.getString("id"));
                    cityModel.setCityName(cityName);
                    // Stops at the first match, so with duplicate names the earlier entry's id
                    // wins.
                    break;
                }
            }
        } catch (JSONException e) {
            // a malformed city entry leaves the model unchanged
        } catch (NullPointerException np) {
            // a missing response body leaves the model unchanged
        }
    }
}
