/*
 * Wraps the travel-allowance fetch in LiveData. fetchTravelAllowance sets the status to LOADING,
 * queues a GET, and returns the LiveData that will receive the parsed result. Volley then calls
 * onResponse or onErrorResponse, which publish SUCCESS or ERROR through the status LiveData. Both
 * LiveData objects are created once and reused on every call, so observers of an earlier fetch
 * also see later results. Because setValue is used, calls must happen on the main thread.
 */
package app.request;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.models.TravelAllowanceRes;
import com.melrodex.utils.AppUtils;
import com.melrodex.utils.NetworkUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;
import api.parser.TravelAllowanceParser;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class TravelAllowanceRepository implements Response.Listener, Response.ErrorListener {
    private Application context;
    private MutableLiveData<TravelAllowanceRes> travelAllowance;
    private MutableLiveData<LoadResult> status;

    public TravelAllowanceRepository(Application context) {
        this.context = context;
        travelAllowance = new MutableLiveData<>();
        status = new MutableLiveData<>();
    }

    private HashMap<String, String> buildParams(String employeeId, String entityId) {
        HashMap<String, String> params = new HashMap<>();
        // The employee id is sent as "container" and the entity id as "resource_id".
        params.put("container", employeeId);
        params.put("resource_id", entityId);

        return params;
    }

    public LiveData<LoadResult> getStatus(){
        return status;
    }

    public LiveData<TravelAllowanceRes> fetchTravelAllowance(String employeeId, String entityId) {
        // LOADING is published before the request is queued, so observers see it before any
        // result.
        status.setValue(new LoadResult(null, LoadResult.LoadState.LOADING));
        HashMap<String, String> params = buildParams(employeeId, entityId);
        String url = SmsConstants.apiBaseUrl + "daily-allowance/v1/travel-allowance/";
        // The Application must be MelrodexApplication to supply request headers; otherwise this cast
        // throws ClassCastException.
        ApiGetRequest getRequest = new ApiGetRequest(this, url, params, ((MelrodexApplication) context).getRequestHeaders());
        VolleySingleton.getInstance(context).addToRequestQueue(getRequest);

        // Returns the same instance on every call, not a per-request object.
        return travelAllowance;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // Only the status changes on error, so travelAllowance keeps its previous value.
        status.setValue(new LoadResult(NetworkUtil.getErrorMessage(volleyError, context),
                LoadResult.LoadState.ERROR));

    }

    @Override
    public void onResponse(Object o) {
        try {
            JSONObject response = new JSONObject(o.toString());
            // A missing "res_data" yields null rather than an exception, and that null is passed
            // on to the parser.
            JSONObject resObj = AppUtils.jsonObjectOrNull(response, "res_data");
            TravelAllowanceRes res = TravelAllowanceParser.parseTravelAllowance(resObj, context);

            // The data is set before SUCCESS, so an observer reacting to SUCCESS can already read
            // the new allowance.
            travelAllowance.setValue(res);
            status.setValue(new LoadResult(null, LoadResult.LoadState.SUCCESS));
        } catch (JSONException e) {
            // Malformed JSON becomes ERROR carrying the exception's message.
            status.setValue(new LoadResult(e.getMessage(), LoadResult.LoadState.ERROR));
        }
    }
}
