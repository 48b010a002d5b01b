package app.request;

import android.app.Application;

import androidx.lifecycle.LiveData;

import app.constants.SmsConstants;
import api.parser.TripJsonMapper;
import app.core.remote.network.JsonPostRequest;
import app.network.VolleySingleton;

import com.melrodex.models.AllowanceTripDetails;
import com.melrodex.utils.CommonUtils;
import com.melrodex.utils.NetworkUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a trip payload and reports LOADING, then SUCCESS or ERROR, through the single LiveData
 * that every call to fetchTravelDetail returns.
 */
public class TravelDetailLoader implements e.a.a.p.b, e.a.a.p.a {

    private androidx.lifecycle.u<LoadResult> result = new androidx.lifecycle.u<>();
    private Application application;

    public TravelDetailLoader(Application application) {
        this.application = application;
    }

    public LiveData<LoadResult> fetchTravelDetail(String source, String destination, List<AllowanceTripDetails> tripDetails) {
        // LOADING is set before the request is queued, so for a given call it always comes ahead
        // of the outcome.
        result.o(new LoadResult(null, LoadResult.LoadState.LOADING));

        VolleySingleton.getInstance(application).addToRequestQueue(new JsonPostRequest(this, SmsConstants.apiBaseUrl + "daily-allowance/v1/travel-detail/", TripJsonMapper.buildTripsPayload(source, destination, tripDetails), application));

        return result;
    }

    @Override
    public void onErrorResponse(e.a.a.u error) {
        result.o(new LoadResult(NetworkUtil.getErrorMessage(error, application), LoadResult.LoadState.ERROR));
    }

    @Override
    public void onResponse(Object response) {
        try {
            JSONObject jsonObject = new JSONObject(response.toString());

            // Only "res_str" is kept; a body without that key still counts as SUCCESS with a null
            // message.
            String msg = CommonUtils.jsonStringOrNull(jsonObject, "res_str");
            result.o(new LoadResult(msg, LoadResult.LoadState.SUCCESS));

        } catch (JSONException e) {
            // A body that is not a JSON object is reported as ERROR with the parser's message.
            result.o(new LoadResult(e.getMessage(), LoadResult.LoadState.ERROR));

        }
    }
}
