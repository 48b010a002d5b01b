package app.network;

import android.app.Activity;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.utils.HttpLogger;

import e.a.a.k_2;
import e.a.a.m_2;
import e.a.a.n_2;
import e.a.a.p;
import e.a.a.u;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley request to to handle api calls
 */
public class ApiPostRequest extends n_2<k_2> {

    private MelrodexApplication app;
    private String requestId = UUID.randomUUID().toString();

    private HashMap<String, String> params = null;

    private final p.b<Object> listener;

    /**
     * listener must also implement p.a, because it is cast to it for errors. act's application
     * must be a MelrodexApplication.
     */
    public ApiPostRequest(p.b listener, String url, HashMap<String, String> params, Activity act) {
        super(3, url, (p.a) listener);
        this.listener = listener;
        this.params = params;
        this.app = (MelrodexApplication) act.getApplication();
        // The first argument is 300 * 1000 = 300000, five times the 60 * 1000 used by
        // ApiGetRequest.
        setRetryPolicy(new e.a.a.e_2(300 * 1000, 0, 1.0f));
        HttpLogger.logMapRequest(getUrl(), params, requestId);
    }

    /**
     * The listener always gets a JSONObject with the body text under "resp", whatever the status.
     * ApiGetRequest passes the raw String instead.
     */
    @Override
    protected void deliverResponse(k_2 response) {
        int statusCode = response.a;

        JSONObject res = new JSONObject();
        try {
            String s = new String(response.b);
            if (statusCode == 200) {
                res.put("resp", new String(response.b));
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
        // Headers are taken from the application each time this is called, not fixed at
        // construction.
        return app.getRequestHeaders();
    }

    /**
     * Returns the map given to the constructor, which may be null.
     */
    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    protected u parseNetworkError(u volleyError) {
        HttpLogger.logResponse(volleyError.getLocalizedMessage(), getUrl(), requestId);
        return super.parseNetworkError(volleyError);
    }

    @Override
    protected p<k_2> parseNetworkResponse(k_2 response) {
        try {
            return p.c(response, e.a.a.x.g_2.e(response));
        } catch (Exception je) {
            return p.a(new m_2(je));
        }
    }

}
