/*
 * Sends a list of transactions to the travel-expense endpoint with a POST from the constructor
 * while a wait dialog is shown. It reports the result to the creating Activity, which must
 * implement ItemChangeListener. buildParams sends mode "1" or mode "2" depending on whether teId
 * was given. Success parses the server's "resp" field into an ApiResponse with status 200.
 * Failures are mapped by Volley error type to status 400 with a message from res_str, the raw body
 * or a string resource.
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
import api.parser.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SetTravelExpenseTask implements Response.Listener, Response.ErrorListener
{
    private Activity activity;
    private ItemChangeListener listener;
    protected ProgressDialog progressDialog;
    private int requestId = 0;
    String tvId;
    String txnArr;
    private ApiResponse response;
    String teId;
    public SetTravelExpenseTask(Activity activity, int requestId, String tvId, String txnArr, String teId)
    {
        this.activity=activity;
        // The cast throws ClassCastException at construction if the Activity does not implement
        // ItemChangeListener.
        this.listener = (ItemChangeListener) activity;
        this.requestId = requestId;
        this.tvId=tvId;
        this.txnArr = txnArr;
        // All fields must be set before the request below is built, because buildParams reads
        // them. Queuing the request earlier would send their default nulls.
        this.teId = teId;
        this.progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);
        VolleySingleton.getInstance(this.activity).addToRequestQueue(new MelrodexPostRequest(this,
                SmsConstants.apiBaseUrl+"trf/v1/settravelexpense/", buildParams(), this.activity));
    }

    private HashMap<String, String> buildParams()
    {
        HashMap<String, String> params = new HashMap<String, String>();
        // Without teId the body has mode "1" and no te_id key. With teId "E3" it has mode "2" and
        // te_id "E3". txn_arr and tv_id are sent in both cases exactly as given.
        if(teId==null)
        {
            params.put("mode", "1");
        }
        else
        {
            params.put("mode", "2");
            params.put("te_id", teId);
        }
        params.put("txn_arr",txnArr);
        params.put("tv_id", tvId);

        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error)
    {
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        // Connection problems get a fixed English message and status 400.
        if (error instanceof TimeoutError || error instanceof NoConnectionError)
        {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        }
        else if (error instanceof ServerError)
        {
            // Only 400 and 401 server bodies are parsed for res_str. Any other status uses the
            // generic could-not-process string.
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
                        // If the body is not JSON or lacks res_str, its raw text becomes the
                        // message.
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
                // For an AuthFailureError, res_str is used when the body can be read. Otherwise
                // the unauthorized string is used.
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

        // The dialog is dismissed only when a listener is present, just before it is notified.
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
        // The request must deliver a JSONObject. A missing "resp" key leads to status 400 with the
        // generic message.
        JSONObject json = (JSONObject) responseObject;
        try
        {
            response = new ResponseParser().parseResponseWithData(json.getString("resp"));
            response.setStatusCode(200);
        }
        catch (JSONException e)
        {
            response = new ApiResponse();
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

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
