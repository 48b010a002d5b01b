package app.request;

import android.app.Application;

import androidx.lifecycle.LiveData;

import com.melrodex.models.DATripTimeline;
import com.melrodex.utils.AppUtils;
import com.melrodex.utils.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

import app.constants.SmsConstants;
import app.core.data.network.ApiPutRequest;
import app.network.VolleySingleton;
import api.parser.DATripTimelineMapper;

/**
 * Publishes the outcome through LiveData instead of a listener. One instance reuses the same
 * LiveData, so a later result replaces an earlier one for all observers.
 */
public class DailyAllowanceLoader implements e.a.a.p.b, e.a.a.p.a {
    private androidx.lifecycle.u<DataResult> liveResult = new androidx.lifecycle.u<>();
    private Application application;

    public DailyAllowanceLoader(Application application) {
        this.application = application;
    }


    public LiveData<DataResult> fetchBreakup(String startDate, String endDate, DATripTimeline tripTimeline,
                                             String[] attachmentInfo) {
        String url = SmsConstants.apiBaseUrl + "daily-allowance/v1/travel-daily-breakup/";
        ApiPutRequest request = new ApiPutRequest(this, url,
                DATripTimelineMapper.buildTimelinePayload(startDate, endDate, tripTimeline, attachmentInfo), application);
        VolleySingleton.getInstance(application).addToRequestQueue(request);
        // This returns before the request completes. The value arrives later through the
        // callbacks.
        return liveResult;
    }


    @Override
    public void onErrorResponse(e.a.a.u error) {
        liveResult.o(new DataResult(NetworkUtil.getErrorMessage(error,application),
                DataResult.ResourceStatus.ERROR));
    }

    @Override
    public void onResponse(Object responseBody) {
        // Any body that parses as JSON counts as SUCCESS whatever it contains. Only a parse
        // failure is reported as ERROR.
        try {
            JSONObject jsonObject = new JSONObject(responseBody.toString());
            String message = AppUtils.jsonStringOrNull(jsonObject,"res_str");
            liveResult.o(new DataResult(message, DataResult.ResourceStatus.SUCCESS));
        } catch (JSONException e) {
            liveResult.o(new DataResult(e.getMessage(), DataResult.ResourceStatus.ERROR));
        }
    }
}
