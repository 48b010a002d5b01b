/*
 * Turns a card on or off with one POST carrying the card id, a password and a comment, and reports
 * the outcome to an ItemChangeListener. Each of the three constructors stores its arguments, shows
 * a progress dialog, builds the form map and queues the request. The two Fragment constructors do
 * nothing at all when the fragment has no activity. The caller, activity or fragment, is cast to
 * ItemChangeListener and receives result with requestCode from onResponse or onErrorResponse. On
 * success, result also carries statusFlag as its detail string.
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

public class CardStatusRequest implements Response.Listener, Response.ErrorListener {
    private Activity activity;
    private ApiResponse result;
    private int requestCode = 0;
    private ItemChangeListener listener;
    protected ProgressDialog progressDialog;
    String cardId;
    String password;
    String comment;
    boolean enabled;
    /**
     * This value is never sent to the server; it is only echoed back as the detail of a successful
     * result. Only the seven-argument constructor sets it, so the other two report 0.
     */
    private int statusFlag = 0;

    /**
     * The activity itself must implement ItemChangeListener, or the cast throws
     * ClassCastException.
     */
    public CardStatusRequest(Activity context, String cardID, boolean enabled, String password, String comment, int requestCode) {
        this.activity = context;
        this.listener = (ItemChangeListener) context;
        this.requestCode = requestCode;
        this.cardId = cardID;
        this.password = password;
        this.comment = comment;
        this.enabled = enabled;

        // The dialog is titled Please Wait, has no message and is not indeterminate; whichever
        // callback runs closes it.
        progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);

        // buildParams runs here and reads the fields assigned above, so those assignments must
        // stay before this call.
        MelrodexPostRequest request = new MelrodexPostRequest(this,
                SmsConstants.apiBaseUrl + "card/v1/changecardstatus/", buildParams(), activity);
        VolleySingleton.getInstance(activity).addToRequestQueue(request);

    }

    /**
     * Here the fragment, not its activity, must implement ItemChangeListener. With no attached
     * activity, every field keeps its default and neither a dialog nor a request is made, so the
     * caller never gets a callback.
     */
    public CardStatusRequest(Fragment context, String cardID, boolean enabled, String password, String comment, int requestCode) {
        if (context.getActivity() != null) {
            this.activity = context.getActivity();
            this.listener = (ItemChangeListener) context;
            this.requestCode = requestCode;
            this.cardId = cardID;
            this.password = password;
            this.comment = comment;
            this.enabled = enabled;

            progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);

            MelrodexPostRequest request = new MelrodexPostRequest(this,
                    SmsConstants.apiBaseUrl + "card/v1/changecardstatus/", buildParams(), activity);
            VolleySingleton.getInstance(activity).addToRequestQueue(request);
        }

    }

    /**
     * Works like the six-argument fragment constructor but also stores statusFlag. For example, a
     * statusFlag of 3 comes back as the detail "3" on success.
     */
    public CardStatusRequest(Fragment context, String cardID, boolean enabled, String password, String comment, int statusFlag, int requestCode) {
        if (context.getActivity() != null) {
            this.activity = context.getActivity();
            this.listener = (ItemChangeListener) context;
            this.requestCode = requestCode;
            this.cardId = cardID;
            this.password = password;
            this.comment = comment;
            this.enabled = enabled;
            this.statusFlag = statusFlag;

            progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);

            MelrodexPostRequest request = new MelrodexPostRequest(this,
                    SmsConstants.apiBaseUrl + "card/v1/changecardstatus/", buildParams(), activity);
            VolleySingleton.getInstance(activity).addToRequestQueue(request);
        }

    }

    /**
     * The boolean becomes text under status: true sends on and false sends off. The password and
     * comment are sent as given.
     */
    private HashMap<String, String> buildParams() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("card_id", cardId);
        map.put("password", password);
        map.put("comment", comment);
        map.put("status", enabled ? "on" : "off");
        return map;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Volley's message starts out as both message and body; the branches below change only the
        // message.
        result = new ApiResponse();
        result.setMessage(error.getMessage());
        result.setResponseBody(error.getMessage());
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            result.setStatusCode(400);
            result.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // 400 and 401 show the server's message. Other values get the generic message.
            switch (error.networkResponse.statusCode) {
                case 400:
                case 401:
                    try {
                        // The server's res_str text becomes the message when the body parses as
                        // JSON; otherwise the raw UTF-8 body is shown.
                        String serverResponse = new String(error.networkResponse.data, "UTF-8");
                        try {
                            JSONObject jsonObject = new JSONObject(serverResponse);
                            result.setStatusCode(400);
                            result.setMessage(jsonObject.getString("res_str"));
                        } catch (JSONException e) {
                            result.setStatusCode(400);
                            result.setMessage(serverResponse);
                        }
                    } catch (UnsupportedEncodingException uee) {
                    }
                    break;
                // A 500 and any code other than 400 or 401 fall through to the generic string
                // resource.
                case 500:
                default:
                    result.setStatusCode(400);
                    result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    break;
            }
        } else if (error instanceof AuthFailureError) {
            try {
                // A body without a readable res_str shows the unauthorized string resource rather
                // than the raw body.
                String serverResponse = new String(error.networkResponse.data, "UTF-8");
                try {
                    JSONObject jsonObject = new JSONObject(serverResponse);
                    result.setStatusCode(400);
                    result.setMessage(jsonObject.getString("res_str"));
                } catch (JSONException e) {
                    result.setStatusCode(400);
                    result.setMessage(activity.getResources().getString(R.string.error_unauthorized));
                }
            } catch (UnsupportedEncodingException uee) {
            }
        } else {
            result.setStatusCode(400);
            result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }
        // Without a listener, the dialog is not dismissed either. Exceptions from dismiss are
        // swallowed so the callback still runs.
        if (listener != null) {
            if (progressDialog != null)
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            listener.onItemChanged(result, requestCode);
        }
    }

    @Override
    public void onResponse(Object response) {
        // The cast requires the request to deliver a JSONObject, and the text the parser reads
        // sits under resp.
        JSONObject jsonObject = (JSONObject) response;
        try {
            result = new ResponseParser().parseResponseWithData(jsonObject.getString("resp"));
            // The detail is written after parsing, so it replaces any detail the parser set. A
            // value of 0 becomes "0".
            result.setDetail(String.valueOf(statusFlag));
            result.setStatusCode(200);
        } catch (JSONException e) {
            // A missing resp or a parser JSONException lands here. The message is the generic
            // string resource and no detail is set.
            result = new ApiResponse();
            result.setStatusCode(400);
            result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }
        if (listener != null) {
            if (progressDialog != null)
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            listener.onItemChanged(result, requestCode);
        }
    }

}
