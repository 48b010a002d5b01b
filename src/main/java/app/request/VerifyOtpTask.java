/*
 * Verifies a one-time code by POSTing the mobile number, code and user id as soon as the task is
 * constructed. It reports the result to the creating Activity, which must implement
 * ItemChangeListener. Any successful response is reported as a bare ApiResponse with status 200,
 * and nothing is taken from the body. Failures are mapped by Volley error type to status 400 with
 * a message from the server's res_str, the raw body or a string resource.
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

import app.constants.SmsConstants;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyOtpTask implements Response.Listener, Response.ErrorListener
{
    private Activity activity;
    private ItemChangeListener listener;
    private int requestId = 0;
    String mobileNumber;
    String otp;
    String userId;
    private ApiResponse response;
    /**
     * Never assigned in this class, so this task shows no dialog and the dismiss steps below only
     * act if something else sets it.
     */
    protected ProgressDialog progressDialog;

    public VerifyOtpTask(Activity activity, int requestId, String mobileNumber, String userId, String otp)
    {
        this.activity = activity;
        this.listener = (ItemChangeListener) activity;
        this.requestId = requestId;
        this.mobileNumber=mobileNumber;
        this.otp=otp;
        // All three values are stored before the request below is built, because buildParams reads
        // them.
        this.userId=userId;
        VolleySingleton.getInstance(activity).addToRequestQueue(new MelrodexPostRequest(this,
                SmsConstants.apiBaseUrl+"access/v1/verifyotp/",	buildParams(), this.activity));
    }

    /**
     * Sends the keys mobile_number, otp and user_id with the values given to the constructor.
     */
    private HashMap<String, String> buildParams()
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mobile_number", mobileNumber);
        params.put("otp", otp);
        params.put("user_id", userId);
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error)
    {
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        // Timeouts and lost connections get a fixed English message instead of a resource string.
        if (error instanceof TimeoutError || error instanceof NoConnectionError)
        {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        }
        else if (error instanceof ServerError)
        {
            // A 400 or 401 body yields res_str or its raw text. For example, 400 with
            // {"res_str":"Invalid OTP"} gives status 400 and message "Invalid OTP". Other statuses
            // get the generic string.
            if(error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401)
            {
                try
                {
                    JSONObject json = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                    response.setStatusCode(400);
                    response.setMessage(json.getString("res_str"));
                }
                catch (UnsupportedEncodingException e)
                {

                }
                catch (JSONException e)
                {
                    response.setStatusCode(400);
                    try
                    {
                        response.setMessage(new String(error.networkResponse.data, "UTF-8"));
                    }
                    catch (UnsupportedEncodingException e1)
                    {
                        response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }
                }
            }
            else
            {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }
        }
        else if (error instanceof AuthFailureError)
        {
            try
            {
                // For an AuthFailureError, the message is res_str if readable, and otherwise the
                // unauthorized string.
                JSONObject json = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                response.setStatusCode(400);
                response.setMessage(json.getString("res_str"));
            }
            catch (UnsupportedEncodingException e)
            {

            }
            catch (JSONException e)
            {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            }
        }
        else
        {
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        // The dismissal and the notification both depend on the listener taken from the Activity
        // cast.
        if (listener != null)
        {
            if(progressDialog!=null)
            {
                try
                {
                    progressDialog.dismiss();
                }
                catch(Exception e)
                {

                }
            }
            listener.onItemChanged(response, requestId);
        }

    }

    @Override
    public void onResponse(Object responseObject)
    {
        // The cast still requires a JSONObject, even though its contents are not read.
        JSONObject json = (JSONObject) responseObject;
        // The caller learns only that the server accepted the request. No message, body or detail
        // is set on the result.
        response = new ApiResponse();
        response.setStatusCode(200);
        if (listener != null)
        {
            if(progressDialog!=null)
            {
                try
                {
                    progressDialog.dismiss();
                }
                catch(Exception e)
                {

                }
            }
            listener.onItemChanged(response, requestId);
        }
    }
}
