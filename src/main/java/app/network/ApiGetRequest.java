/*
 * Performs a Volley GET whose URL is the base URL plus URL-encoded query parameters, and sends the
 * caller's headers unchanged. The raw body is passed to the listener as a String, and errors go to
 * the same listener cast to Response.ErrorListener. Each request gets a random id that ties
 * together its request and response entries in HttpLogger, and responses and errors are also
 * reported to Analytics. An auth failure with status 401 logs the user out only when an
 * EverythingDotMe activity was supplied.
 */
package app.network;

import app.tracking.events.Analytics;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import android.app.Activity;
import android.util.Log;

import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.HttpLogger;


import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class ApiGetRequest extends Request<NetworkResponse> {

    /**
     * New per instance, so the request and response log entries of one call share it.
     */
    private String requestId = UUID.randomUUID().toString();
    private String logTag = "VolleyGetRequest";
    private String baseUrl;

    private Map<String, String> headers = null;
    private HashMap<String, String> params = null;

    private final Response.Listener<Object> listener;
    Activity activity;

    /**
     * listener must also implement Response.ErrorListener, because it is cast to it for errors. Without the activity
     * argument, a 401 never triggers logout.
     */
    public ApiGetRequest(Response.Listener listener, String baseUrl, HashMap<String, String> params, Map<String, String> headers) {
        // super receives the bare base URL; Volley reads the address through getUrl, which appends
        // the query string.
        super(Method.GET, baseUrl, (Response.ErrorListener) listener);
        this.listener = listener;
        this.params = params;
        this.baseUrl = baseUrl;
        this.headers = headers;
        // A 60-second timeout with zero retries, so a timed-out GET is reported as an error rather
        // than sent again.
        setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Runs after baseUrl and params are assigned, because getUrl depends on both.
        HttpLogger.logMapRequest(getUrl(), headers, requestId);
    }

    public ApiGetRequest(Response.Listener listener, String baseUrl, HashMap<String, String> params, Map<String, String> headers, Activity activity) {
        super(Method.GET, baseUrl, (Response.ErrorListener) listener);
        this.listener = listener;
        this.params = params;
        this.baseUrl = baseUrl;
        this.headers = headers;
        this.activity = activity;
        setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        HttpLogger.logMapRequest(getUrl(), headers, requestId);
    }

    /**
     * Prefixes the first pair with '?' and the rest with '&', URL-encoding keys and values as
     * UTF-8 and sending a null value as empty. E.g. {orgId="12"} gives "?orgId=12", and a value "a
     * b" becomes "a+b"; pair order follows HashMap iteration. A null or empty map yields "".
     */
    private String encodeParams(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder encodedParams = new StringBuilder();
        if (params != null) {
            boolean qmark = true;

            for (Map.Entry<String, String> entry : params.entrySet()) {
                encodedParams.append(qmark ? '?' : '&');
                qmark = false;
                encodedParams.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue()==null?"":entry.getValue(), "UTF-8"));

            }


            return encodedParams.toString();
        } else
            return "";
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        try {
            // Decodes with the platform default charset.
            String jsonString = new String(response.data);
            // The listener runs before logging, so if it throws, the catch logs the stack trace
            // and this response is not logged.
            listener.onResponse(jsonString);
            logResponse(jsonString);
            HttpLogger.logResponseJson(jsonString, getUrl(), requestId);
        } catch (Exception e) {
            Log.e(logTag, Log.getStackTraceString(e));
        }
    }
    /**
     * Reports the URL, the method, header names only and the body length; any failure is ignored,
     * so logging cannot affect delivery. For errors the argument is the error message, and a null
     * message leaves out the response entry.
     */
    public void logResponse(String jsonString){
        try {
            HashMap<String,String> params = new HashMap<>();
            params.put("url",getUrl());
            params.put("type", "GET");
            if(getHeaders() != null)
                params.put("header",getHeaders().keySet().toString());
            if(jsonString != null)
                params.put("response",String.valueOf(jsonString.length()));
            Analytics.track("requestResponse",params);
        }catch (Exception e){

        }
    }
    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String getUrl() {
        // Falls back to the bare base URL if encoding fails.
        try {
            return baseUrl + encodeParams(params);
        } catch (UnsupportedEncodingException e) {
        }
        return baseUrl;
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        try {
            if(volleyError instanceof AuthFailureError){
                if(volleyError.networkResponse != null  && volleyError.networkResponse.statusCode == 401 && activity != null && activity instanceof EverythingDotMe) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((EverythingDotMe)activity).setSearchText("Please login again.");
                            ((EverythingDotMe)activity).logout();
                        }
                    });
                }
            }
            logResponse(volleyError.getLocalizedMessage());
            HttpLogger.logResponse(volleyError.getLocalizedMessage(), getUrl(), requestId);
        } catch (Exception e) {
        }
        return volleyError;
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
