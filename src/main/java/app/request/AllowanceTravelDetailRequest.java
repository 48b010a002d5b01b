/*
 * Sends a trip's travel detail to the daily-allowance endpoint as a PUT and reports progress
 * through one LiveData that moves from LOADING to SUCCESS or ERROR. Each request method sets
 * LOADING, queues the request with this object as both listeners, and returns the same LiveData
 * instance. A caller observing one call therefore also sees the results of any later call made on
 * this instance.
 */
package app.request;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrodex.models.AllowanceTripDetails;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.NetworkUtil;

import api.parser.TripJsonMapper;
import app.constants.SmsConstants;
import app.model.types.ActionType;
import app.network.MelrodexPutRequest;
import app.network.VolleySingleton;

import org.json.JSONException;
import org.json.JSONObject;

public class AllowanceTravelDetailRequest implements Response.Listener, Response.ErrorListener {

    private MutableLiveData<LoadResult> resultLiveData = new MutableLiveData<>();

    private Application application;

    public AllowanceTravelDetailRequest(Application application) {
        this.application = application;
    }

    public LiveData<LoadResult> requestTravelDetail(String tripId, String column, AllowanceTripDetails data, ActionType actionType) {
        // setValue runs synchronously, so this must be called on the main thread; observers see
        // LOADING before the request is even queued.
        resultLiveData.setValue(new LoadResult(null, LoadResult.LoadState.LOADING));
        VolleySingleton.getInstance(application).addToRequestQueue(
                new MelrodexPutRequest(this, SmsConstants.apiBaseUrl + "daily-allowance/v1/travel-detail/",
                        TripJsonMapper.buildTripPayload(tripId, column, data, actionType), application));
        return resultLiveData;
    }

    /**
     * Differs only in building the payload with the ids array through buildTripPayloadWithType;
     * the endpoint and result handling are the same.
     */
    public LiveData<LoadResult> requestTravelDetailWithIds(String tripId, String column, AllowanceTripDetails data, ActionType actionType, String[] ids) {
        resultLiveData.setValue(new LoadResult(null, LoadResult.LoadState.LOADING));
        VolleySingleton.getInstance(application).addToRequestQueue(
                new MelrodexPutRequest(this, SmsConstants.apiBaseUrl + "daily-allowance/v1/travel-detail/",
                        TripJsonMapper.buildTripPayloadWithType(tripId, column, data, actionType, ids), application));
        return resultLiveData;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        resultLiveData.setValue(new LoadResult(NetworkUtil.getErrorMessage(error, application), LoadResult.LoadState.ERROR));
    }

    @Override
    public void onResponse(Object response) {
        try {
            // The body is turned into text and parsed again, so it may arrive as either a String
            // or a JSONObject; a body that is not a JSON object ends in the catch below as ERROR.
            JSONObject responsE = new JSONObject(response.toString());
            String string = MelrodexUtils.jsonStringOrNull(responsE,"res_str");
            resultLiveData.setValue(new LoadResult(string, LoadResult.LoadState.SUCCESS));
        } catch (JSONException e) {
            resultLiveData.setValue(new LoadResult(e.getMessage(), LoadResult.LoadState.ERROR));
        }

    }
}
