/*
 * Queues a GET request for a pincode's details and returns the raw reply text, unparsed, to an
 * optional ItemChangeListener with the caller's requestId. Error mapping is delegated to
 * NetworkUtil.buildErrorResult, with a local fallback when that returns null or throws. The
 * progress dialog field stays null unless showProgress is set, and each callback checks for null
 * before dismissing.
 */
package app.request;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.utils.NetworkUtil;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;

import java.util.HashMap;

/**
 * Looks up details for a given pincode against the data.gov.in open-data API.
 * The progress dialog is shown only when showProgress is set.
 */
public class PincodeLookupTask implements Response.Listener, Response.ErrorListener  {


    private ApiResponse response ;
    private int requestId = 0;
    private Context context;

    private ItemChangeListener callback;
    protected ProgressDialog progressDialog;

    private String pincode;

		/**
		 * context must be an Activity, because it is cast to one to reach the MelrodexApplication
		 * request headers. callback may be null.
		 */
		public PincodeLookupTask(Context context,
                                 ItemChangeListener callback, String pincode, int requestId, boolean showProgress){
        this.context     = context;
        this.callback    = callback;
        this.requestId   = requestId;

        this.pincode     = pincode;
        
        if (showProgress) {
            progressDialog = ProgressDialog.show(context, "Fetching details", "",true);
        }
        // This URL is not built from SmsConstants.apiBaseUrl, yet the app's request headers are
        // still attached.
        VolleySingleton.getInstance(this.context).addToRequestQueue(new ApiGetRequest(this, "https://api.data.gov.in/resource/6176ee09-3d56-4a3b-8115-21841576b2f6", buildParams(), ((MelrodexApplication)((Activity)this.context).getApplication()).getRequestHeaders()));
    }

    /**
     * Asks for JSON output and filters the dataset by the given pincode.
     */
    private HashMap<String, String> buildParams(){
        HashMap<String, String> params = new HashMap<String , String>();

        params.put("api-key", "YOUR_DATA_GOV_API_KEY");
        params.put("format", "json");
        params.put("filters[pincode]", pincode);
        
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    	try {
    		// Any exception from the helper is swallowed, so a failed or null result falls through
    		// to the fallback below.
    		response = NetworkUtil.buildErrorResult(error, context);
		} catch (Exception e) {
		}
    	
    	// Fallback result: the text of an empty JSON object as body, status 400, and no message.
    	if (response == null) {
    		response = new ApiResponse();
    		response.setResponseBody("{}");
    		response.setStatusCode(400);
    	}

    	try {
    		if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
    	} catch (Exception e) {
    	}

        if (callback != null)  {
            callback.onItemChanged(response,requestId);
        }
    }

    @Override
    public void onResponse(Object responseObject) {
    	try {
    		response = new ApiResponse();
    		// The body is stored as text for the listener to parse; no JSON checks happen here.
    		response.setResponseBody(responseObject.toString());
    		response.setStatusCode(200);
    	} catch (Exception e) {
    		response = new ApiResponse();
    		response.setStatusCode(400);
    		response.setMessage(context.getResources().getString(R.string.error_could_not_process));
    	}
    	
    	try {
    		if (progressDialog != null) {
				progressDialog.dismiss();
			}
    	} catch (Exception e) {
    	}

        if (callback != null)  {
            callback.onItemChanged(response,requestId);
        }
    }
}
