/*
 * Loads the trip details that an organisation container maps to a given resource, and exposes them
 * through LiveData. fetchTripDetails marks the status LOADING, queues a GET and returns the trip
 * list holder straight away. Volley later calls onResponse, which maps res_data into
 * AllowanceTripDetails objects, or onErrorResponse, which posts an ERROR status. Every call shares
 * the same two holders, so a later fetch replaces what earlier observers see.
 */
package app.request;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.models.AllowanceTripDetails;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.NetworkUtil;

import api.parser.TripJsonMapper;
import app.constants.SmsConstants;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripDaMappingRepository implements Response.Listener, Response.ErrorListener {

    private Application application;
    private MutableLiveData<List<AllowanceTripDetails>> tripDetails;
    private MutableLiveData<LoadResult> status;

    public TripDaMappingRepository(Application application) {
        this.application = application;
        tripDetails = new MutableLiveData<>();
        status = new MutableLiveData<>();
    }

    /**
     * The email is sent under resource_id and the org id under container.
     */
    private HashMap<String, String> buildParams(String orgId, String email) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("container", orgId);
        params.put("resource_id", email);
        return params;
    }

    /**
     * The returned LiveData holds no new list until the response arrives; getStatus tells loading
     * apart from failure in the meantime.
     */
    public LiveData<List<AllowanceTripDetails>> fetchTripDetails(String container, String email){
        status.setValue(new LoadResult(null, LoadResult.LoadState.LOADING));
        VolleySingleton.getInstance(application)
                .addToRequestQueue(new ApiGetRequest(
                        this,
                        SmsConstants.apiBaseUrl + "daily-allowance/v1/tr-da-mapping/",
                        buildParams(container, email),
                        ((MelrodexApplication) application).getRequestHeaders()));
        return tripDetails;
    }

    public LiveData<LoadResult> getStatus() {
        return status;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        status.setValue(new LoadResult(NetworkUtil.getErrorMessage(error, application), LoadResult.LoadState.ERROR));
    }

    @Override
    public void onResponse(Object response) {
        try {
            JSONObject responseJson = new JSONObject(response.toString());
            JSONArray data = MelrodexUtils.jsonArrayOrNull(responseJson, "res_data");
            // A res_data that is missing or is not an array gives a "No data" error, and the trip
            // list keeps its previous value.
            if(data != null){
                List<AllowanceTripDetails> tripList = TripJsonMapper.parseTrips(data);
                // The list is published before SUCCESS, so status observers find the new data
                // already set.
                tripDetails.setValue(tripList);
                status.setValue(new LoadResult(null, LoadResult.LoadState.SUCCESS));
            } else{
                status.setValue(new LoadResult("No data", LoadResult.LoadState.ERROR));
            }
            } catch (JSONException e) {
            status.setValue(new LoadResult(e.getMessage(), LoadResult.LoadState.ERROR));
        }
    }
}
