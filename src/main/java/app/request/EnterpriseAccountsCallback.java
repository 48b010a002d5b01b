/*
 * Loads the enterprise accounts on demand. The constructor only stores the listener, context and
 * request code, and nothing is sent until fetchEnterpriseAccounts queues the GET. No dialog is
 * shown, so the caller owns any loading indicator. Both callbacks pass an ApiResponse and the
 * request code to the listener.
 */
package app.request;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrodex.android.v2.R;
import com.melrodex.utils.NetworkUtil;

import api.parser.ResponseParser;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;

import java.util.HashMap;

import org.json.JSONException;

public class EnterpriseAccountsCallback implements Response.Listener<Object>, Response.ErrorListener {

	private Context context;
    private ItemChangeListener listener;
    private ApiResponse response;
	private int requestCode;

	public EnterpriseAccountsCallback(ItemChangeListener listener, Context context, int requestCode) {

		this.listener = listener;
		this.context = context;
		this.requestCode = requestCode;
	}

	private HashMap<String, String> buildParams() {
		HashMap<String, String> params = new HashMap<String, String>();

		// The endpoint takes no query parameters, so the map is always empty.
		return params;
    }

    public void fetchEnterpriseAccounts() {
		// Headers come from NetworkUtil rather than the application object. Each call queues a
		// fresh request with this object as its listener.
		VolleySingleton.getInstance(context).addToRequestQueue(new ApiGetRequest(
				EnterpriseAccountsCallback.this,
                SmsConstants.apiBaseUrl + "access/v2/enterprise_accounts/",
				buildParams(), NetworkUtil.getHeaders(context)));
	}

	@Override
	public void onErrorResponse(VolleyError error) {

		response = NetworkUtil.buildErrorResult(error, context);

		if (listener != null) {
            listener.onItemChanged(response, requestCode);
		}
	}

	@Override
	public void onResponse(Object jsonString) {

		try {
			ResponseParser parser = new ResponseParser();
			// The reply is cast to String before parsing.
			response = parser.parseResponseWithData((String) jsonString);
			response.setStatusCode(200);

		} catch (JSONException e) {
			response = new ApiResponse();
			// A parse failure yields status 400 with a localized message and no response body.
			response.setStatusCode(400);
			response.setMessage(context.getResources().getString(R.string.error_could_not_process));
		}

		if (listener != null) {
            listener.onItemChanged(response, requestCode);
        }

	}

}
