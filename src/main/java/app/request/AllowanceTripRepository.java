/*
 * Fetches daily-allowance travel details for one container and resource with a Volley GET, and
 * exposes the result through two LiveData streams: one holds the parsed trip list and one holds
 * the load state. loadTripDetails sets the state to LOADING and queues the request. The repository
 * is its own listener, so onResponse or onErrorResponse later moves the state to SUCCESS or ERROR.
 * Callers observe getStateData for progress and errors, and the returned LiveData for the list.
 */
package app.request;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;
import api.parser.TripJsonMapper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.models.AllowanceTripDetails;
import com.melrodex.utils.CommonUtils;
import com.melrodex.utils.NetworkUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllowanceTripRepository implements Response.Listener<Object>, Response.ErrorListener {
    private Application application;
    /**
     * Every loadTripDetails call returns this same instance, so repeated loads push new lists to
     * existing observers rather than creating new streams.
     */
    private MutableLiveData<List<AllowanceTripDetails>> tripsData;
    private MutableLiveData<LoadResult> stateData;

    public AllowanceTripRepository(Application application) {
        this.application = application;
        this.tripsData = new MutableLiveData<>();
        this.stateData = new MutableLiveData<>();
    }

    private HashMap<String, String> buildParams(String container, String resource_id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("container", container);
        params.put("resource_id", resource_id);

        return params;
    }

    /**
     * The Application must be a MelrodexApplication, because its request headers are attached to
     * the GET.
     */
    public LiveData<List<AllowanceTripDetails>> loadTripDetails(String container, String resource_id) {
        stateData.setValue(new LoadResult(null, LoadResult.LoadState.LOADING));
        String url = SmsConstants.apiBaseUrl + "daily-allowance/v1/travel-detail/";
        HashMap<String, String> post_params = buildParams(container, resource_id);
        ApiGetRequest request = new ApiGetRequest(this, url, post_params, ((MelrodexApplication) application).getRequestHeaders());
        VolleySingleton.getInstance(application).addToRequestQueue(request);
        return tripsData;
    }

    public LiveData<LoadResult> getStateData() {
        return stateData;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        stateData.setValue(new LoadResult(NetworkUtil.getErrorMessage(error, application), LoadResult.LoadState.ERROR));
    }

    @Override
    public void onResponse(Object response) {
        try {
            JSONObject jObj = new JSONObject(response.toString());
            JSONArray jsonArray = CommonUtils.jsonArrayOrNull(jObj, "res_data");
            if (jsonArray != null) {
                List<AllowanceTripDetails> list = TripJsonMapper.parseTrips(jsonArray);
                // The list is published before the SUCCESS state, so an observer that reacts to
                // SUCCESS already finds the new list in tripsData.
                tripsData.setValue(list);
                stateData.setValue(new LoadResult(null, LoadResult.LoadState.SUCCESS));
            } else {
                // When the body has no usable res_data array, tripsData keeps its last value and
                // only an error state is reported.
                stateData.setValue(new LoadResult("No data", LoadResult.LoadState.ERROR));
            }
        } catch (JSONException e) {
            stateData.setValue(new LoadResult(e.getMessage(), LoadResult.LoadState.ERROR));
        }
    }
}
