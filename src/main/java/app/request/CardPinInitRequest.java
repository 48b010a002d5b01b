/*
 * Sends a POST to the card PIN init endpoint with a card id and user id. It turns the reply into
 * an ApiResponse and hands it, with the caller's request id, to the fragment that started it. The
 * constructor queues the request at once, and Volley later calls onResponse or onErrorResponse.
 * Each callback builds a fresh ApiResponse, stores it in the response field and reports it through
 * ItemChangeListener.onItemChanged.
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

import androidx.fragment.app.Fragment;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CardPinInitRequest implements Response.Listener, Response.ErrorListener {
    String cardId;
    int requestId;
    String userId;
    ProgressDialog progressDialog = null;
    Activity activity = null;
    ItemChangeListener listener = null;
    ApiResponse response = null;

    /**
     * The fragment must implement ItemChangeListener, or the cast throws ClassCastException before
     * anything is sent. The activity is read from the fragment once and kept for the string
     * resource lookups in the error path.
     */
    public CardPinInitRequest(Fragment fragment, String cardId, String userId, int requestId) {
        this.activity = fragment.getActivity();
        this.listener = (ItemChangeListener) fragment;
        this.requestId = requestId;
        this.cardId = cardId;
        this.userId = userId;
        // A fragment with no activity gets no request and so no callback. Because the request is
        // queued only when the activity exists, the callbacks can use this.activity for resources.
        if (this.activity != null) {
            VolleySingleton.getInstance(this.activity).addToRequestQueue(new MelrodexPostRequest(this, SmsConstants.apiBaseUrl + "card/v1/pin/init/", buildCardParams(), (MelrodexApplication) this.activity.getApplication()));
        }
    }

    /**
     * Form fields for the POST body. A null cardId or userId is put into the map as it is.
     */
    private HashMap<String, String> buildCardParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("card_id", this.cardId);
        params.put("user_id", this.userId);
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The Volley error's own message fills both the message and the body first, so a branch
        // that cannot replace them still reports something. Every branch below sets status 400
        // except the encoding-failure catches, which set no status.
        this.response = new ApiResponse();
        this.response.setMessage(error.getMessage());
        this.response.setResponseBody(error.getMessage());
        // Timeouts and lost connectivity share one fixed message, whatever the server sent.
        if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
            this.response.setStatusCode(400);
            this.response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            int statusCode = error.networkResponse.statusCode;
            // Only 400 and 401 bodies are parsed. Other codes get 400 with the generic message.
            if (statusCode == 400 || statusCode == 401) {
                try {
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
            // Auth failures try the body's res_str first: {"res_str":"Session expired"} gives the
            // message Session expired. A body that is not JSON, or that lacks res_str, falls back
            // to error_unauthorized.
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
        if (this.listener != null && this.progressDialog != null) {
            try {
                this.progressDialog.dismiss();
            } catch (Exception e6) {
            }
        }
        // requestId is passed back unchanged, so a listener that started several requests can tell
        // which one answered.
        if (this.listener != null) {
            this.listener.onItemChanged(this.response, this.requestId);
        }
    }

    @Override
    public void onResponse(Object object) {
        new JSONObject();
        try {
            // The success payload is a JSON object whose resp field holds a string. That inner
            // string, not the outer object, is what parseResponseWithData receives.
            JSONObject jsonObj = new JSONObject(object.toString());
            this.response = new ResponseParser().parseResponseWithData(jsonObj.getString("resp"));
            this.response.setStatusCode(200);
        } catch (JSONException e) {
            // A missing resp field or malformed JSON ends here: status 400, with the exception
            // text as both the message and the body.
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            this.response.setMessage(e.getMessage());
            this.response.setResponseBody(e.getMessage());
        }
        if (this.listener != null && this.progressDialog != null) {
            try {
                this.progressDialog.dismiss();
            } catch (Exception e2) {
            }
        }
        if (this.listener != null) {
            this.listener.onItemChanged(this.response, this.requestId);
        }
    }
}
