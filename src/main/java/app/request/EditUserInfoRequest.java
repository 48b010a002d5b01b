/*
 * Submits a user's profile edit as one multipart Volley request that is built and queued during
 * construction while an indeterminate Please wait dialog is shown. buildParams turns the names,
 * gender, dob and optional extras array into form fields, and submitRequest attaches the files
 * listed through extras before queuing. Results go to the fragment when one is given, otherwise to
 * the activity, as an ApiResponse tagged with requestCode. onErrorResponse maps Volley failures,
 * and onResponse parses the raw response string.
 */
package app.request;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.melrodex.android.v2.R;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.MultipartRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditUserInfoRequest implements Response.Listener, Response.ErrorListener {

    private Activity activity;
    private ItemChangeListener handler;
    private ApiResponse response;
    private ArrayList<String> fileList;
    /**
     * Positional extras: index 0 is content_type_id, 1 is a JSON object string sent as
     * extra_information_dict, 2 is a JSON array string of keys into that object that name file
     * lists, and 3 is file_delete.
     */
    private String[] extras;
    private int requestCode = 0;
    private String firstName,middleName,lastName,gender,dob;
    private String logTag = "ADD_EXPENSE_NETWORK";
    protected ProgressDialog progressDialog;
    private Application application;

    public EditUserInfoRequest(Activity activity,  Fragment fragment,String firstName, String middleName, String lastName, String gender,String dob, String[]extras, int requestCode) {
        this.activity = activity;
        application = activity.getApplication();
        // A non-null fragment becomes the listener even if the activity also implements
        // ItemChangeListener; whichever is chosen must implement it or the cast throws.
        if(fragment != null) {
            handler = (ItemChangeListener) fragment;
        } else {
            handler = (ItemChangeListener) activity;
        }
        this.extras= extras;
        this.requestCode = requestCode;
        this.firstName = firstName;
        this.middleName = middleName;
        this.lastName = lastName;
        this.gender = gender;
        this.dob = dob;
        // The dialog is assigned before submitRequest queues the request, so both callbacks find
        // it set.
        progressDialog = ProgressDialog.show(this.activity, null, "Please wait.", true);
        submitRequest();
    }


    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<>();

        params.put("first_name", this.firstName);
        params.put("middle_name", this.middleName);
        params.put("last_name", this.lastName);
        params.put("gender", this.gender);
        params.put("dob", this.dob);


        // Extras are used only when the array and its first slot are set; indexes 1 and 3 are then
        // read too, so the array needs at least four entries.
        if (extras!=null&&extras[0]!=null) {
            params.put("content_type_id", extras[0]);
            params.put("extra_information_dict", extras[1]);

            // A null file_delete slot leaves the key out of the form.
            if (extras[3] != null) {

                params.put("file_delete", extras[3]);
            }
        }

        return params;
    }




    private void submitRequest() {
        String apiUrl = SmsConstants.apiBaseUrl + "access/v1/edituserinfo/";
        HashMap<String, String> params = buildParams();
        // Files are sent under the part name files, and listed attachments are added to this same
        // request object before it is queued.
        MultipartRequest multipartRequest = new MultipartRequest(this,
                apiUrl, params, fileList, "files", activity);



        // Index 2 is read whenever extras is non-null, whatever the index 0 check in buildParams
        // decided.
        if (extras!=null&&extras[2]!=null){
            try {
                JSONArray fileArray=new JSONArray(extras[2]);
                JSONObject jsonObject=new JSONObject(extras[1]);
                // Each key in the array is looked up in the extras[1] object: for ["receipt"] and
                // {"receipt":[...]} the receipt array is added, and keys absent from the object
                // are skipped. A JSON error stops adding further files, but the request is still
                // queued.
                for( int i=0;i<fileArray.length();i++) {
                    if (jsonObject.has(fileArray.getString(i))) {
                        multipartRequest.addFiles(jsonObject.getJSONArray(fileArray.getString(i)));
                    }
                }
            } catch (JSONException e){

            }

        }
        // The queue is obtained through the application rather than the activity.
        VolleySingleton.getInstance(application)
                .addToRequestQueue(multipartRequest);
    }



    /**
     * Maps a Volley failure to an ApiResponse. A ServerError with a code other than 400 or 401
     * gets 400 with the generic message.
     */
    @Override
    public void onErrorResponse(VolleyError error) {

        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());

        // Connectivity failures are tested first. A ServerError with 400 or 401 tries res_str and
        // falls back to the raw body text, while an AuthFailureError falls back to the localized
        // unauthorized text.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");

        }  else if (error instanceof ServerError && (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401)) {
            String responseBody;
            try {
                responseBody = new String(error.networkResponse.data, "UTF-8");
                JSONObject object = new JSONObject(responseBody);
                response.setStatusCode(400);
                response.setMessage(object.getString("res_str"));

            } catch (JSONException e1) {
                response.setStatusCode(400);
                try {
                    response.setMessage(new String(error.networkResponse.data, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                }
            } catch (UnsupportedEncodingException e2) {
                // keep the error's own message
            }
        } else if (error instanceof ServerError) {
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));

        }else if (error instanceof AuthFailureError) {
            String responseBody;
            try {
                responseBody = new String(error.networkResponse.data, "UTF-8");
                JSONObject object = new JSONObject(responseBody);
                response.setStatusCode(400);
                response.setMessage(object.getString("res_str"));

            } catch (JSONException e1) {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            } catch (UnsupportedEncodingException e2) {
                // keep the error's own message
            }
        } else if (!(error instanceof ServerError)) {
            // other error types get the generic message
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }



        if (handler != null) {

            // The dialog is dismissed before the listener is told, and dismiss exceptions are
            // swallowed so delivery still happens.
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            handler.onItemChanged(response, requestCode);
        }
    }

    @Override
    public void onResponse(Object resp) {
        String object;

        try {
            // The payload arrives as a String. It is logged under logTag, and the whole text, not
            // a resp field, is parsed.
            Log.d(logTag, (String) resp);
            object = (String) resp;

            ResponseParser parser = new ResponseParser();
            response = parser.parseResponseWithData(object);
            response.setStatusCode(200);
        } catch (JSONException e) {
            // A parse failure reports 400 with the localized generic message and keeps the
            // exception text only in the response body.
            response = new ApiResponse();
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            response.setResponseBody(e.getMessage());
        }

        if (handler != null) {

            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            handler.onItemChanged(response, requestCode);
        }
    }
}
