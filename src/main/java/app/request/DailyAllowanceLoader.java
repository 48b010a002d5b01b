/*
 * Sends a trip's start date, end date, timeline and attachment details to the daily-allowance
 * breakup endpoint as a PUT and reports the outcome through LiveData. fetchBreakup queues the
 * request and returns the holder at once. Volley later calls either onResponse or onErrorResponse,
 * and each of them posts one LoadResult into that holder.
 */
package app.request;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.melrodex.models.DATripTimeline;
import com.melrodex.utils.AppUtils;
import com.melrodex.utils.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

import app.constants.SmsConstants;
import app.network.MelrodexPutRequest;
import app.network.VolleySingleton;
import api.parser.DATripTimelineMapper;

public class DailyAllowanceLoader implements Response.Listener, Response.ErrorListener {
    /**
     * One holder lives for the whole loader, so every fetchBreakup call returns this same object,
     * and each later result replaces the value an observer last saw.
     */
    private MutableLiveData<LoadResult> liveResult = new MutableLiveData<>();
    private Application application;

    public DailyAllowanceLoader(Application application) {
        this.application = application;
    }


    public LiveData<LoadResult> fetchBreakup(String startDate, String endDate, DATripTimeline tripTimeline,
                                             String[] attachmentInfo) {
        // The body comes from DATripTimelineMapper. This loader is passed as both listener and
        // error listener of the request.
        String url = SmsConstants.apiBaseUrl + "daily-allowance/v1/travel-daily-breakup/";
        MelrodexPutRequest request = new MelrodexPutRequest(this, url,
                DATripTimelineMapper.buildTimelinePayload(startDate, endDate, tripTimeline, attachmentInfo), application);
        VolleySingleton.getInstance(application).addToRequestQueue(request);
        // The holder is still empty at this point. The result is set only when a Volley callback
        // runs.
        return liveResult;
    }


    @Override
    public void onErrorResponse(VolleyError error) {
        // NetworkUtil turns the Volley error into the text shown to the user, using the
        // application for resources.
        liveResult.setValue(new LoadResult(NetworkUtil.getErrorMessage(error,application),
                LoadResult.LoadState.ERROR));
    }

    @Override
    public void onResponse(Object responseBody) {
        try {
            // The body is read through toString(), so it works whether the request hands back a
            // String or a JSONObject.
            JSONObject jsonObject = new JSONObject(responseBody.toString());
            String message = AppUtils.jsonStringOrNull(jsonObject,"res_str");
            liveResult.setValue(new LoadResult(message, LoadResult.LoadState.SUCCESS));
        } catch (JSONException e) {
            // A body that is not JSON is reported as ERROR, with the parser's exception text as
            // the message.
            liveResult.setValue(new LoadResult(e.getMessage(), LoadResult.LoadState.ERROR));
        }
    }
}
