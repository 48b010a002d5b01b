/*
 * Fetches the approvers that match a search query with a GET sent from the constructor, and
 * reports the outcome to the hosting activity through ItemChangeListener.onItemChanged along with
 * the caller's request code. Volley then calls either onResponse or onErrorResponse. Each one
 * builds a fresh ApiResponse in the shared result field: 200 when the body parsed, 300 when the
 * parser rejected it, and 400 for network and server failures. The activity must implement
 * ItemChangeListener, because the constructor casts it.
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

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.constants.SmsConstants;
import api.parser.ResponseParser;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;

public class ApproverLoader implements Response.Listener, Response.ErrorListener {

    private Activity activity;
    private int requestCode = 0;
    private ItemChangeListener listener;
    private ApiResponse result;
    private String searchQuery;

    public ApproverLoader(Activity activity, String query, int requestCode) {
        this.activity = activity;
        this.searchQuery = query;
        this.requestCode = requestCode;
        // If the activity does not implement ItemChangeListener, this cast throws before the next
        // line runs, so no request is queued.
        this.listener = (ItemChangeListener) activity;
        // The request is queued only after every field is set, because buildParams reads
        // searchQuery. The headers come from the application object, so the activity's application
        // must be a MelrodexApplication.
        VolleySingleton.getInstance(this.activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "report/v1/get-all-approvers/", buildParams(), ((MelrodexApplication) activity.getApplication()).getRequestHeaders()));
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<>();

        params.put("query", searchQuery);
        // Every approver query also sends OS set to "Android".
        params.put("OS", "Android");
        return params;
    }


    @Override
    public void onErrorResponse(VolleyError error) {
        // Message and body start as Volley's own error text. The branches below replace the
        // message, but the body keeps Volley's text.
        result = new ApiResponse();
        result.setMessage(error.getMessage());
        result.setResponseBody(error.getMessage());

        // Timeouts and lost connections get status 400, the same code other failures use, so the
        // listener can tell them apart only by message.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            result.setStatusCode(400);
            result.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // For a 400 or 401 reply, the body is decoded as UTF-8 JSON and its res_str becomes
            // the message. For example, {"res_str":"No access"} gives "No access". A body that is
            // not JSON, or has no res_str, is shown as raw text instead. Other server codes, such
            // as 500, get the generic could-not-process string.
            if ((error.networkResponse.statusCode == 400) || (error.networkResponse.statusCode == 401)) {
                try {
                    String responsnse = new String(error.networkResponse.data, "UTF-8");
                    JSONObject res = new JSONObject(responsnse);

                    result.setStatusCode(400);
                    result.setMessage(res.getString("res_str"));

                } catch (JSONException ignored) {
                    result.setStatusCode(400);

                    try {
                        result.setMessage(new String(error.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }

                } catch (UnsupportedEncodingException e) {
                }
            } else {
                result.setStatusCode(400);
                result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }

        } else if (error instanceof AuthFailureError) {
            try {
                String responsnse = new String(error.networkResponse.data, "UTF-8");
                JSONObject res = new JSONObject(responsnse);

                result.setStatusCode(400);
                result.setMessage(res.getString("res_str"));
            } catch (JSONException e) {

                result.setStatusCode(400);
                result.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            } catch (UnsupportedEncodingException e) {
            }
        } else {
            result.setStatusCode(400);
            result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        // The listener receives the same request code given to the constructor, so one activity
        // can tell apart several loaders.
        if (listener != null)
            listener.onItemChanged(result, requestCode);

    }

    @Override
    public void onResponse(Object obj) {
        // The reply is re-parsed as JSON and turned back into text before the parser sees it. If
        // obj is not valid JSON, response stays null, the call at the next step throws, and the
        // generic Exception branch reports 400.
        JSONObject response = null;
        try {
            response = new JSONObject(obj.toString());
        } catch (JSONException ignored) {
        }


        try {
            result = (new ResponseParser()).parseResponseWithData(response.toString());
            result.setStatusCode(200);
        } catch (JSONException e) {
            result = new ApiResponse();
            // The 300 code marks a body that arrived but that ResponseParser could not read. Any
            // other exception gives 400 with the could-not-process text.
            result.setStatusCode(300);
            result.setMessage(e.getMessage());
            result.setResponseBody(e.getMessage());
        } catch (Exception e) {
            result = new ApiResponse();
            result.setStatusCode(400);
            result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        if (listener != null) {
            listener.onItemChanged(result, requestCode);
        }
    }
}
