package app.request;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.u;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.models.DAConfigRes;
import com.melrodex.utils.MelrodexUtils;

import app.constants.SmsConstants;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the daily-allowance configuration. The config goes to configLiveData, and loading,
 * success and error states go to statusLiveData.
 */
public class DaConfigRepository implements Response.ErrorListener, Response.Listener {

    private Application application;
    private u<DAConfigRes> configLiveData;
    private u<DataResult> statusLiveData;

    public DaConfigRepository(Application application) {
        this.application = application;
        configLiveData = new u<>();
        statusLiveData = new u<>();
    }

    /**
     * Returns configLiveData immediately. It receives a value only after a successful response,
     * and each call queues a new request.
     */
    public LiveData<DAConfigRes> fetchDaConfig() {
        // Status is marked LOADING before the request is queued, so it precedes SUCCESS or ERROR.
        statusLiveData.o(new DataResult(null, DataResult.ResourceStatus.LOADING));
        VolleySingleton.getInstance(application)
                .addToRequestQueue(new ApiGetRequest(
                        this,
                        SmsConstants.apiBaseUrl + "daily-allowance/v1/da-config/",
                        null,
                        ((MelrodexApplication) application).getRequestHeaders()
                ));
        return configLiveData;
    }


    @Override
    public void onErrorResponse(VolleyError error) {
        statusLiveData.o(new DataResult(error.getMessage(), DataResult.ResourceStatus.ERROR));
    }

    @Override
    public void onResponse(Object response) {
        try {
            // Only the res_data object of the body is used. A body that is not valid JSON ends in
            // the ERROR status below.
            JSONObject res = MelrodexUtils.jsonObjectOrNull(new JSONObject(response.toString()), "res_data");

            if (res != null) {
                DAConfigRes config = DAConfigRes.getInstance(res);
                configLiveData.o(config);
                statusLiveData.o(new DataResult(null, DataResult.ResourceStatus.SUCCESS));
            } else {
                // With no res_data, configLiveData is left unchanged and only the status reports
                // "No data".
                statusLiveData.o(new DataResult("No data", DataResult.ResourceStatus.ERROR));
            }
        } catch (JSONException e) {
            statusLiveData.o(new DataResult(e.getMessage(), DataResult.ResourceStatus.ERROR));
        }
    }
}
