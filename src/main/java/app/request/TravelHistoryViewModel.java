/*
 * Loads travel history for a container and resource and publishes it through two LiveData streams.
 * One holds the parsed map of DiffTravelDetails; the other holds a LoadResult that moves from
 * LOADING to SUCCESS or ERROR. fetchHistory queues a GET and returns the data stream at once.
 * Volley then calls onResponse or onErrorResponse on this object, and those update the streams.
 */
package app.request;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.models.DiffTravelDetails;
import com.melrodex.utils.CommonUtils;
import com.melrodex.utils.NetworkUtil;

import app.constants.SmsConstants;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import api.parser.DiffTravelParser;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TravelHistoryViewModel implements Response.Listener, Response.ErrorListener {
    private MutableLiveData<HashMap<String, DiffTravelDetails>> historyState;
    private MutableLiveData<LoadResult> stateLiveData;
    private Application application;

    public TravelHistoryViewModel(Application application) {
        this.application = application;
        historyState = new MutableLiveData<>();
        stateLiveData = new MutableLiveData<>();
    }

    private HashMap<String, String> buildParams(String container, String resourceId){
        HashMap<String, String> params = new HashMap<>();
        params.put("container", container);
        params.put("resource_id", resourceId);
        return params;
    }

    public LiveData<LoadResult> getState() {
        return stateLiveData;
    }

    /**
     * setValue requires the main thread, so call this from there. Each call returns the same
     * LiveData, so repeated fetches update one stream.
     */
    public MutableLiveData<HashMap<String, DiffTravelDetails>> fetchHistory(String container, String resourceId){
        stateLiveData.setValue(new LoadResult(null, LoadResult.LoadState.LOADING));
        VolleySingleton.getInstance(application).addToRequestQueue(new ApiGetRequest(this,
                SmsConstants.apiBaseUrl+"daily-allowance/v1/travel-history/", buildParams(container, resourceId), ((MelrodexApplication)application).getRequestHeaders()));
        return historyState;
    }
    @Override
    public void onErrorResponse(VolleyError error) {
        // The error text comes from NetworkUtil, and the history stream keeps its previous value.
        stateLiveData.setValue(new LoadResult(NetworkUtil.getErrorMessage(error,application), LoadResult.LoadState.ERROR));
    }

    @Override
    public void onResponse(Object o) {
        try {
            JSONObject result = new JSONObject(o.toString());
            JSONObject resData = CommonUtils.jsonObjectOrNull(result,"res_data");
            if(resData != null){
                // History is set before SUCCESS, so an observer reacting to SUCCESS can already
                // read the new map.
                historyState.setValue(DiffTravelParser.parseDiffTravelMap(resData));
                stateLiveData.setValue(new LoadResult(null, LoadResult.LoadState.SUCCESS));
            }else {
                // A reply with no res_data object is reported as an error with the message "No
                // data", and the old history stays.
                stateLiveData.setValue(new LoadResult("No data", LoadResult.LoadState.ERROR));
            }
        } catch (JSONException e) {
            stateLiveData.setValue(new LoadResult(e.getMessage(), LoadResult.LoadState.ERROR));
        }
    }
}
