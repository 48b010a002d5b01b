/*
 * Fetches the daily-allowance configuration over Volley and publishes it through two LiveData
 * streams. fetchDaConfig marks the status as loading, queues a GET and returns the config LiveData
 * at once. The Volley callbacks later fill that same LiveData and move the status to success or
 * error. Because config and status are separate streams, a caller can observe either one.
 */
package app.request;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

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

public class DaConfigRepository implements Response.ErrorListener, Response.Listener {

    private Application application;
    private MutableLiveData<DAConfigRes> configLiveData;
    private MutableLiveData<LoadResult> statusLiveData;

    public DaConfigRepository(Application application) {
        this.application = application;
        configLiveData = new MutableLiveData<>();
        statusLiveData = new MutableLiveData<>();
    }

    /**
     * Must run on the main thread, because setValue is used here and in the callbacks. Each call
     * returns the same LiveData instance, so repeated fetches all update one stream.
     */
    public LiveData<DAConfigRes> fetchDaConfig() {
        statusLiveData.setValue(new LoadResult(null, LoadResult.LoadState.LOADING));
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
        statusLiveData.setValue(new LoadResult(error.getMessage(), LoadResult.LoadState.ERROR));
    }

    @Override
    public void onResponse(Object response) {
        try {
            JSONObject res = MelrodexUtils.jsonObjectOrNull(new JSONObject(response.toString()), "res_data");

            if (res != null) {
                DAConfigRes config = DAConfigRes.getInstance(res);
                // The config is set before SUCCESS so that an observer reacting to the status can
                // already read the new value.
                configLiveData.setValue(config);
                statusLiveData.setValue(new LoadResult(null, LoadResult.LoadState.SUCCESS));
            } else {
                statusLiveData.setValue(new LoadResult("No data", LoadResult.LoadState.ERROR));
            }
        } catch (JSONException e) {
            statusLiveData.setValue(new LoadResult(e.getMessage(), LoadResult.LoadState.ERROR));
        }
    }
}
