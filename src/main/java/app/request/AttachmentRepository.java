package app.request;

import android.app.Application;

import androidx.lifecycle.u;

import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.NetworkUtil;

import app.constants.SmsConstants;
import app.network.MultipartRequest;
import app.network.VolleySingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentRepository implements e.a.a.p.b, e.a.a.p.a {

    private u<DataResult> status;
    private u<List<String>> files;
    private Application application;

    public AttachmentRepository(Application application) {
        this.application = application;
        status = new u<>();
        files = new u<>();
    }

    public void uploadAttachments(List<String> filePaths, int tripId){
        status.o(new DataResult(null, DataResult.ResourceStatus.LOADING));
        String attachmentUrl = SmsConstants.apiBaseUrl + "daily-allowance/v1/add-attachment/";
        HashMap<String, String> params = new HashMap<>();
        params.put("travel_id", tripId + "");
        MultipartRequest request = new MultipartRequest(this, attachmentUrl, params, (ArrayList<String>) filePaths, "files", application);
        VolleySingleton.getInstance(application).addToRequestQueue(request);
    }

    public u<List<String>> getFiles() {
        return files;
    }

    public u<DataResult> getStatus() {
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
            List<String> userListJson = MelrodexUtils.jsonStringList(responseJson, "res_data");
            files.o(userListJson);
            status.o(new DataResult(null, DataResult.ResourceStatus.SUCCESS));
        } catch (JSONException e) {
            status.o(new DataResult("Parsing error", DataResult.ResourceStatus.ERROR));
        }
    }
}
