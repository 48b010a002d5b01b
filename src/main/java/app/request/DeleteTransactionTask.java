/*
 * Deletes one transaction by POSTing to a path that contains its id. The request is sent from the
 * constructor while a wait dialog is shown. On success the server's "resp" field is parsed into an
 * ApiResponse, tagged with the transaction id as detail and given status 200. On failure each
 * Volley error type becomes status 400 with a message from res_str, the raw body or a string
 * resource. Both callbacks dismiss the dialog and then pass the result and requestId to the
 * listener supplied by the caller.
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

public class DeleteTransactionTask implements Response.Listener, Response.ErrorListener
{
	private Activity activity;
    /**
     * Kept so the success result can name the deleted transaction through setDetail.
     */
    private String transactionId;
    private ItemChangeListener listener;
    private int requestId = 0;
    private ApiResponse response;

    protected ProgressDialog progressDialog;

    public DeleteTransactionTask(Activity activity, ItemChangeListener listener, String transactionId, int requestId)
    {
        this.activity = activity;
        this.listener = listener;
        this.requestId = requestId;
        this.transactionId = transactionId;
        // The dialog appears before the request is queued and stays up until a callback dismisses
        // it.
        this.progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);

        // For transactionId "T9" the URL ends in "transaction/v1/transaction-delete/T9/". The body
        // parameters are empty, and the Activity itself is passed to the request.
        VolleySingleton.getInstance(this.activity).addToRequestQueue(new MelrodexPostRequest(this,
        		SmsConstants.apiBaseUrl
                        + "transaction/v1/transaction-delete/" + transactionId + "/",
                buildParams(), this.activity));


    }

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
        // Connectivity failures are tested first and get a fixed English message instead of a
        // resource string.
        if (error instanceof TimeoutError || error instanceof NoConnectionError)
        {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        }
        else if (error instanceof ServerError)
        {
            // Any other HTTP status from the server, such as 500, gets the generic
            // could-not-process text without reading the body.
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
                		// This is the fallback when the error body is not JSON or has no res_str:
                		// the body text itself becomes the message shown to the caller.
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
                // AuthFailureError bodies are read the same way. If they cannot be parsed, the
                // unauthorized string is used instead.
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

        // The listener comes from the caller and may be null. In that case the dialog is also left
        // showing, because the dismissal sits inside this check.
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
        // The request must deliver a JSONObject here. A missing "resp" key throws JSONException
        // and becomes status 400 with the generic message.
        JSONObject json = (JSONObject) responseObject;
        try
        {
            response = new ResponseParser().parseResponseWithData(json.getString("resp"));
            // Lets the listener match the result to the id of the transaction that was deleted.
            response.setDetail(transactionId);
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
