/*
 * Uploads local files as attachments to a trip and publishes the outcome through two LiveData
 * holders. uploadAttachments marks the status LOADING and queues a multipart request with this
 * object as its listener. Volley then calls onResponse or onErrorResponse, which publish the
 * server's file list and a SUCCESS or ERROR result. Observers of getStatus and getFiles share
 * these holders across every upload, and setValue is only valid on the main thread.
 */
package app.request;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import android.app.Application;

import androidx.lifecycle.MutableLiveData;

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

public class AttachmentRepository implements Response.Listener, Response.ErrorListener {

    private MutableLiveData<LoadResult> status;
    private MutableLiveData<List<String>> files;
    private Application application;

    public AttachmentRepository(Application application) {
        this.application = application;
        status = new MutableLiveData<>();
        files = new MutableLiveData<>();
    }

    public void uploadAttachments(List<String> filePaths, int tripId){
        status.setValue(new LoadResult(null, LoadResult.LoadState.LOADING));
        String attachmentUrl = SmsConstants.apiBaseUrl + "daily-allowance/v1/add-attachment/";
        HashMap<String, String> params = new HashMap<>();
        params.put("travel_id", tripId + "");
        // filePaths must be an ArrayList at runtime, because the cast throws ClassCastException
        // otherwise; the files are sent under the part name "files" alongside travel_id.
        MultipartRequest request = new MultipartRequest(this, attachmentUrl, params, (ArrayList<String>) filePaths, "files", application);
        VolleySingleton.getInstance(application).addToRequestQueue(request);
    }

    public MutableLiveData<List<String>> getFiles() {
        return files;
    }

    public MutableLiveData<LoadResult> getStatus() {
        return status;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        status.setValue(new LoadResult(NetworkUtil.getErrorMessage(error, application), LoadResult.LoadState.ERROR));
    }

    @Override
    public void onResponse(Object response) {
        try {
            JSONObject responseJson = new JSONObject(response.toString());
            List<String> userListJson = MelrodexUtils.jsonStringList(responseJson, "res_data");
            // The file list is published before SUCCESS, so an observer that reacts to SUCCESS
            // already finds the new list.
            files.setValue(userListJson);
            status.setValue(new LoadResult(null, LoadResult.LoadState.SUCCESS));
        } catch (JSONException e) {
            status.setValue(new LoadResult("Parsing error", LoadResult.LoadState.ERROR));
        }
    }
}
