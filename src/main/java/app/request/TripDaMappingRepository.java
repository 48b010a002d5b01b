package app.request;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.u;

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

public class TripDaMappingRepository implements e.a.a.p.b, e.a.a.p.a {

    private Application application;
    private u<List<AllowanceTripDetails>> tripDetails;
    private u<DataResult> status;

    public TripDaMappingRepository(Application application) {
        this.application = application;
        tripDetails = new u<>();
        status = new u<>();
    }

    private HashMap<String, String> buildParams(String orgId, String email) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("container", orgId);
        params.put("resource_id", email);
        return params;
    }

    public LiveData<List<AllowanceTripDetails>> fetchTripDetails(String container, String email){
        status.o(new DataResult(null, DataResult.ResourceStatus.LOADING));
        VolleySingleton.getInstance(application)
                .addToRequestQueue(new ApiGetRequest(
                        this,
                        SmsConstants.apiBaseUrl + "daily-allowance/v1/tr-da-mapping/",
                        buildParams(container, email),
                        ((MelrodexApplication) application).getRequestHeaders()));
        return tripDetails;
    }

    public LiveData<DataResult> getStatus() {
        return status;
    }

    @Override
    public void onErrorResponse(e.a.a.u error) {
        status.o(new DataResult(NetworkUtil.getErrorMessage(error, application), DataResult.ResourceStatus.ERROR));
    }

    @Override
    public void onResponse(Object response) {
        try {
            JSONObject responseJson = new JSONObject(response.toString());
            JSONArray data = MelrodexUtils.jsonArrayOrNull(responseJson, "res_data");
            if(data != null){
                List<AllowanceTripDetails> tripList = TripJsonMapper.parseTrips(data);
                tripDetails.o(tripList);
                status.o(new DataResult(null, DataResult.ResourceStatus.SUCCESS));
            } else{
                status.o(new DataResult("No data", DataResult.ResourceStatus.ERROR));
            }
            } catch (JSONException e) {
            status.o(new DataResult(e.getMessage(), DataResult.ResourceStatus.ERROR));
        }
    }
}
