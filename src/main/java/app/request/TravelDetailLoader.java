/*
 * Posts a source, a destination and a list of trips to the travel-detail endpoint and exposes the
 * outcome as LiveData<LoadResult>. The state moves from LOADING when the request is sent to
 * SUCCESS, carrying the server's res_str, or to ERROR, carrying a message. One MutableLiveData is
 * reused across calls, so observers of an earlier call also see later ones.
 */
package app.request;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.constants.SmsConstants;
import api.parser.TripJsonMapper;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;

import com.melrodex.models.AllowanceTripDetails;
import com.melrodex.utils.CommonUtils;
import com.melrodex.utils.NetworkUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TravelDetailLoader implements Response.Listener, Response.ErrorListener {

    /**
     * Shared by every fetch, so a new call resets it to LOADING for existing observers.
     */
    private MutableLiveData<LoadResult> result = new MutableLiveData<>();
    private Application application;

    public TravelDetailLoader(Application application) {
        this.application = application;
    }

    public LiveData<LoadResult> fetchTravelDetail(String source, String destination, List<AllowanceTripDetails> tripDetails) {
        // setValue must run on the main thread, so fetchTravelDetail has to be called there.
        result.setValue(new LoadResult(null, LoadResult.LoadState.LOADING));

        // TripJsonMapper builds the request body from the source, the destination and the trip
        // list.
        VolleySingleton.getInstance(application).addToRequestQueue(new MelrodexPostRequest(this, SmsConstants.apiBaseUrl + "daily-allowance/v1/travel-detail/", TripJsonMapper.buildTripsPayload(source, destination, tripDetails), application));

        return result;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The error text comes from NetworkUtil for this VolleyError and the application.
        result.setValue(new LoadResult(NetworkUtil.getErrorMessage(error, application), LoadResult.LoadState.ERROR));
    }

    @Override
    public void onResponse(Object response) {
        try {
            JSONObject jsonObject = new JSONObject(response.toString());

            // Success carries only the res_str message. The rest of the body is dropped.
            String msg = CommonUtils.jsonStringOrNull(jsonObject, "res_str");
            result.setValue(new LoadResult(msg, LoadResult.LoadState.SUCCESS));

        } catch (JSONException e) {
            // A reply that is not JSON becomes ERROR with the parse exception's message.
            result.setValue(new LoadResult(e.getMessage(), LoadResult.LoadState.ERROR));

        }
    }
}
