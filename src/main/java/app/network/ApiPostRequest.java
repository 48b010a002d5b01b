/*
 * Performs a Volley POST whose form parameters come from the given map and whose headers are read
 * from the application at send time. The raw body is wrapped in a JSONObject under "resp", and
 * that object, not a String, is given to the listener. It uses a 300-second timeout with no
 * retries, and logs network errors before Volley's default handling.
 */
package app.network;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import android.app.Activity;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.utils.HttpLogger;


import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley request to to handle api calls
 */
public class ApiPostRequest extends Request<NetworkResponse> {

    private MelrodexApplication app;
    private String requestId = UUID.randomUUID().toString();

    private HashMap<String, String> params = null;

    private final Response.Listener<Object> listener;

    /**
     * listener must also implement Response.ErrorListener, because it is cast to it for errors. act's application
     * must be a MelrodexApplication.
     */
    public ApiPostRequest(Response.Listener listener, String url, HashMap<String, String> params, Activity act) {
        super(Method.POST, url, (Response.ErrorListener) listener);
        this.listener = listener;
        this.params = params;
        this.app = (MelrodexApplication) act.getApplication();
        // A five-minute timeout and zero retries, so a slow POST is not resent.
        setRetryPolicy(new DefaultRetryPolicy(300 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        HttpLogger.logMapRequest(getUrl(), params, requestId);
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        // Both branches store the same text, so the status code does not change what the listener
        // receives.
        int statusCode = response.statusCode;

        JSONObject res = new JSONObject();
        try {
            String s = new String(response.data);
            if (statusCode == 200) {
                res.put("resp", new String(response.data));
            } else {
                res.put("resp", s);
            }
            HttpLogger.logResponseJson(s, getUrl(), requestId);
        } catch (JSONException e) {
        }

        listener.onResponse(res);
    }

    /**
     * Passing some request headers
     * */
    @Override
    public Map<String, String> getHeaders() {
        // Fetched on every call, so the application's current headers apply when the request is
        // sent.
        return app.getRequestHeaders();
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley form-encodes this map into the request body; a null map sends no body.
        return params;
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        HttpLogger.logResponse(volleyError.getLocalizedMessage(), getUrl(), requestId);
        return super.parseNetworkError(volleyError);
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        try {
            return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception je) {
            return Response.error(new ParseError(je));
        }
    }

}
