/*
 * Fetches the draft transactions for one card with a GET sent from the constructor while an
 * indeterminate "Fetching Data" dialog is shown. The creating Activity must implement
 * ItemChangeListener and receives the result with the requestId. A successful String body is
 * parsed with its data into an ApiResponse marked 200. Failures are mapped by Volley error type to
 * a status and to a message from res_str, the raw body or a string resource.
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

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;

import app.constants.SmsConstants;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DraftTxnListTask implements Response.Listener, Response.ErrorListener
{
	private Activity activity;
    private ItemChangeListener listener;
    protected ProgressDialog progressDialog;
    private int requestId = 0;
    private ApiResponse response;

    public DraftTxnListTask(Activity activity, String card_id, int requestId)
    {
        this.activity = activity;
        // The cast throws ClassCastException at construction if the Activity does not implement
        // ItemChangeListener.
        this.listener = (ItemChangeListener) activity;
        this.requestId = requestId;
        this.progressDialog = ProgressDialog.show(activity, "Please Wait", "Fetching Data", true);   
        // card_id is appended with no trailing slash, and the empty string adds nothing. So card
        // "C7" gives ".../drafts/v1/draft-txn-list/C7".
        VolleySingleton.getInstance(this.activity).addToRequestQueue(new ApiGetRequest(this,
        SmsConstants.apiBaseUrl + "drafts/v1/draft-txn-list/"+card_id+"",buildParams(), 
        ((MelrodexApplication)this.activity.getApplication()).getRequestHeaders()));
    }

    /**
     * Always returns an empty map, so the request carries only the URL and the application's
     * headers.
     */
    private HashMap<String, String> buildParams()
    {
        HashMap<String, String> params = new HashMap<String, String>();
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error)
    {
    	response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        // Timeouts and lost connections get status 400 and a fixed English message, with no body
        // parsing.
        if (error instanceof TimeoutError || error instanceof NoConnectionError)
        {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        }
        else if (error instanceof ServerError)
        {
            // Only 400 or 401 bodies are inspected. For example, 400 with {"res_str":"No drafts"}
            // gives message "No drafts", whereas a 503 gives the could-not-process string.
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
                        // Error body text that is not JSON is passed through verbatim as the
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
                // When res_str is readable, the result keeps status 400 and the server's text.
                // Only the fallback below uses a different status.
                JSONObject json = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                response.setStatusCode(400);
                response.setMessage(json.getString("res_str"));
            }
            catch (UnsupportedEncodingException e)
            {

            }
            catch (JSONException e)
            {
                // Unlike the other tasks, this reports 403 when an AuthFailureError body has no readable
                // res_str.
                response.setStatusCode(403);
                response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            }
        }
        else
        {
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        // Dismissal happens only inside the listener check, just before the listener is notified.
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
    	try
        {
    		// The cast assumes ApiGetRequest delivers a String. Any other type throws
    		// ClassCastException, which is not caught here.
    		String json = (String) responseObject;
    		
    		response = new ResponseParser().parseResponseWithData(json);
            response.setStatusCode(200);
        }
        catch (JSONException e)
        {
            response = new ApiResponse();
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            // The exception text goes into the body, while the message stays as the generic
            // resource string.
            response.setResponseBody(e.getMessage());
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
