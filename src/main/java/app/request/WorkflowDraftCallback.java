/*
 * Submits a workflow draft. Each constructor immediately POSTs the action map to a path built from
 * the draft id, and this object receives the reply. No progress dialog is used. The four-argument
 * constructor sets no listener, so its results are converted but delivered to nobody; the
 * five-argument one reports them with the request code. Errors are mapped by Volley error type
 * into a status-400 ApiResponse, and success replies are read from the "resp" field of a JSON
 * object.
 */
package app.request;

import android.app.Activity;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melrodex.android.v2.R;

import api.parser.ResponseParser;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkflowDraftCallback implements Response.Listener<Object>, Response.ErrorListener {

    private ItemChangeListener listener;
    private int requestCode = 0;
    private Activity activity;
    private ApiResponse response;
    /**
     * Both values are stored so that buildParams can read them while the constructor builds the
     * request.
     */
    String draftId, actionMap;


    public WorkflowDraftCallback(Activity context, int requestCode, String draftId, String actionMap) {
        this.activity = context;
        // listener stays null on this path, so both callbacks build a response and then skip
        // notification.
        this.requestCode = requestCode;
        this.draftId = draftId;
        this.actionMap = actionMap;

        // The draft id is concatenated into the path. For example, id "d7" posts to
        // workflow/v1/draft/d7/, and a null id gives the segment "null".
        VolleySingleton.getInstance(activity).addToRequestQueue(new MelrodexPostRequest(
                WorkflowDraftCallback.this,
                SmsConstants.apiBaseUrl +"workflow/v1/draft/" + draftId +"/",
                buildParams(), this.activity));
    }


    public WorkflowDraftCallback(Activity context,
                                 ItemChangeListener listener, int requestCode, String draftId, String actionMap) {
        this.activity = context;
        // This sends the same request as the other constructor; only the listener assignment
        // differs.
        this.listener = listener;
        this.requestCode = requestCode;
        this.draftId = draftId;
        this.actionMap = actionMap;

        VolleySingleton.getInstance(activity).addToRequestQueue(new MelrodexPostRequest(
                WorkflowDraftCallback.this,
                SmsConstants.apiBaseUrl +"workflow/v1/draft/" + draftId +"/",
                buildParams(), this.activity));
    }




    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        // actionMap is sent as a single string under action_map, and a null value is still put
        // into the map.
        params.put("action_map", actionMap);
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        // The error's own message seeds both fields. The body keeps it while the branches below
        // replace the message.
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());

        // Timeouts and missing connections are settled first, with a fixed English message, and
        // never reach the body parsing.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {

            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");

        } else {
            try {
                // Server codes other than 400 and 401 get 400 with the generic message.
                if (error instanceof ServerError) {
                    // For 400 and 401 the server's res_str becomes the message. A non-JSON body,
                    // or one without res_str, becomes the message as raw text.
                    if (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401) {
                        // Example: a 401 with body {"res_str":"Draft locked"} ends as status 400
                        // with message "Draft locked". A non-JSON body becomes the message as raw
                        // text.
                        try {
                            JSONObject errorObject = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                            response.setStatusCode(400);
                            response.setMessage(errorObject.getString("res_str"));
                        } catch (JSONException e) {
                            response.setStatusCode(400);
                            try {
                                response.setMessage(new String(error.networkResponse.data, "UTF-8"));
                            } catch (UnsupportedEncodingException e1) {
                                response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                            }
                        }
                    } else {
                        // A 500 or any other status is reported as 400.
                        response.setStatusCode(400);
                        response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }
                } else if (error instanceof AuthFailureError) {
                    // For auth failures, the fallback is the localized unauthorized text, not the
                    // raw body as in the server-error branch.
                    try {
                        JSONObject errorObject = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                        response.setStatusCode(400);
                        response.setMessage(errorObject.getString("res_str"));
                    } catch (JSONException e) {
                        response.setStatusCode(400);
                        response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
                    }

                } else {

                    // Any other error type falls through to the generic localized message.
                    response.setStatusCode(400);
                    response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                }

            } catch (UnsupportedEncodingException e) {
                // the response keeps the values set so far
            }
        }

        if (listener != null) {
            try {
                // Exceptions thrown by the listener are caught and discarded here, so a failure
                // inside onItemChanged never propagates back into Volley's delivery.
                listener.onItemChanged(response, requestCode);
            } catch (Exception ex) {
            }
        }

    }

    @Override
    public void onResponse(Object responseObject) {

        // The POST request delivers a JSONObject, and its "resp" string holds the payload the
        // parser reads.
        JSONObject respObj = (JSONObject) responseObject;
        try {
            ResponseParser parser = new ResponseParser();
            response = parser.parseResponseWithData(respObj.getString("resp"));
            response.setStatusCode(200);

        } catch (JSONException e) {
            response = new ApiResponse();
            response.setStatusCode(400);
            // A missing "resp" or an unparseable payload becomes 400 with the generic localized
            // message and no body.
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        if (listener != null) {
            try {
                // As on the error path, exceptions from the listener are swallowed.
                listener.onItemChanged(response, requestCode);
            } catch (Exception ex) {
            }
        }
    }

}
