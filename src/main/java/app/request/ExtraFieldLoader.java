/*
 * Fetches the extra-field definitions for an entity or a single field over Retrofit, converts each
 * field's raw Gson-mapped data into strings and JSON objects, sorts the fields, and hands the
 * result to an ItemChangeListener as an ApiResponse tagged with the caller's requestCode. Each
 * constructor stores its inputs, may show a blocking progress dialog, and loads the admin flag
 * from the melrodex_pref preferences. It then starts the request at once, so creating the object
 * is what triggers the load. Request parameters and headers are built from the stored fields at
 * call time. The Volley listener methods map a raw string reply or a Volley error into the same
 * ApiResponse shape, and each callback path that notifies the listener first dismisses any dialog
 * shown.
 */
package app.request;

import com.google.gson.Gson;
import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.EmployeeDetailActivity;
import com.melrodex.android.v2.activity.ReportActivity;
import com.melrodex.android.v2.activity.ReportPrivilegedActivity;
import com.melrodex.models.ExtraFieldModel;
import com.melrodex.network.retrofit.extrafieldmodel.ExtraFieldRetrofitResponse;
import com.melrodex.utils.MelrodexUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import api.parser.ResponseParser;
import app.network.api.ApiClientFactory;
import app.network.api.ExtraFieldApi;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtraFieldLoader implements Response.Listener, Response.ErrorListener {

    /**
     * When true, buildRequestParams sends ctResourceName as resource_name and entityId as ct_id
     * instead of the plain resource lookup.
     */
    boolean isCtMode;
    private String entityId;;
    private Activity activity;
    private String targetId;
    private String fieldId;
    private ItemChangeListener listener;
    private int requestCode = 0;
    /**
     * Result of the most recent callback; each path replaces it with a new ApiResponse before
     * passing it to the listener.
     */
    private ApiResponse response;
    /**
     * Read from the admin preference in each constructor that makes a request; it chooses the
     * has_role request parameter.
     */
    private boolean isAdmin = false;
    /**
     * Assigned in each constructor before fetchExtraFields runs, because buildHeaders reads it; if
     * it were still null at that point, the header build would throw NullPointerException.
     */
    SharedPreferences prefs;
    /**
     * Copied into ApiResponse.setDetail on every result so a listener can tell which request
     * answered; only the field-id constructor sets it, and elsewhere it stays null.
     */
    private String callbackTag;
    /**
     * Null when no dialog is shown; the callbacks check for null before dismissing.
     */
    protected ProgressDialog progressDialog;
    String ctResourceName;


    /**
     * The activity must implement ItemChangeListener or the cast throws ClassCastException; here
     * handleDialog alone decides whether the progress dialog appears.
     */
    public ExtraFieldLoader(Activity activity, String entityId, boolean handleDialog, int requestCode) {
        this.activity = activity;
        listener = (ItemChangeListener) activity;
        this.entityId = entityId;
        this.requestCode = requestCode;

        if (handleDialog) {
            progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);
        }
        prefs = this.activity.getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE);
        isAdmin = prefs.getBoolean("admin", false);
        fetchExtraFields();
    }

    /**
     * Shows the dialog unless the activity is a DashBoardActivity, ReportActivity or
     * ReportPrivilegedActivity.
     */
    public ExtraFieldLoader(Activity activity, String entityId, int requestCode) {
        this.activity = activity;
        listener = (ItemChangeListener) activity;
        this.entityId = entityId;
        this.requestCode = requestCode;
        if (!(activity instanceof DashBoardActivity) && !(activity instanceof ReportActivity)
                && !(activity instanceof ReportPrivilegedActivity))
            progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);
        prefs = this.activity.getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE);
        isAdmin = prefs.getBoolean("admin", false);
        fetchExtraFields();
    }

    public ExtraFieldLoader(Activity activity, String entityId, int requestCode,boolean isWalletApi,boolean isWalletSetup) {
        this.activity = activity;
        listener = (ItemChangeListener) activity;
        this.entityId = entityId;
        this.requestCode = requestCode;
        if (!(activity instanceof DashBoardActivity) && !(activity instanceof ReportActivity)
                && !(activity instanceof ReportPrivilegedActivity))
            progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);
        prefs = this.activity.getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE);
        isAdmin = prefs.getBoolean("admin", false);
        fetchExtraFields();
    }

    /**
     * Adds targetId, which buildRequestParams sends as target_id; the dialog rule matches the
     * three-argument constructor.
     */
    public ExtraFieldLoader(Activity activity, String entityId, int requestCode, String targetId) {
        this.activity = activity;
        listener = (ItemChangeListener) activity;
        this.entityId = entityId;
        this.requestCode = requestCode;
        this.targetId = targetId;
        if (!(activity instanceof DashBoardActivity) && !(activity instanceof ReportActivity)
                && !(activity instanceof ReportPrivilegedActivity))
            progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);
        prefs = this.activity.getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE);
        isAdmin = prefs.getBoolean("admin", false);
        fetchExtraFields();
    }

    /**
     * Loads a single field: entityId stays null and fieldId is set, so the request carries
     * field_id instead of resource_name. If showing the dialog throws, the exception is swallowed,
     * progressDialog stays null, and the load still starts.
     */
    public ExtraFieldLoader(Activity activity, String fieldId, String callbackTag, int requestCode, boolean isFieldId) {
        this.activity = activity;
        listener = (ItemChangeListener) activity;
        this.fieldId = fieldId;
        this.callbackTag = callbackTag;
        this.requestCode = requestCode;

        try {
            progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);
        } catch (Exception ignored) {
        }
        prefs = this.activity.getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE);
        isAdmin = prefs.getBoolean("admin", false);
        fetchExtraFields();
    }

    /**
     * Results go to the fragment, which must implement ItemChangeListener, while the fragment's
     * activity supplies preferences, resources and the dialog. If the fragment has no activity,
     * nothing is assigned and no request is made, so the listener is never called.
     * EmployeeDetailActivity is also excluded from the dialog here.
     */
    public ExtraFieldLoader(Fragment fg, String entityId, int requestCode) {
        if (fg.getActivity() != null) {
            this.activity = fg.getActivity();
            listener = (ItemChangeListener) fg;
            this.entityId = entityId;

            this.requestCode = requestCode;
            if (!(activity instanceof DashBoardActivity) && !(activity instanceof ReportActivity)
                    && !(activity instanceof ReportPrivilegedActivity) && !(activity instanceof EmployeeDetailActivity))
                progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);
            prefs = this.activity.getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE);
            isAdmin = prefs.getBoolean("admin", false);
            fetchExtraFields();
        }
    }

    /**
     * Builds the query map from the stored fields. Example: an admin loading entity E with target
     * T and isCtMode false sends resource_name=E, has_role=Privileged and target_id=T; with a
     * fieldId F instead, it sends field_id=F and no resource_name.
     */
    private HashMap<String, String> buildRequestParams()
    {
        HashMap<String, String > params = new HashMap<String, String>();

        if(fieldId==null){
            params.put("resource_name", entityId);
        }
        else{
            params.put("field_id", fieldId);
        }
        params.put("has_role", (isAdmin) ? "Privileged" : "Employee");

        if(targetId!=null){
            params.put("target_id",targetId);
        }
        // ct mode: entityId goes out as ct_id under ctResourceName
        if(isCtMode){
            // Overwrites any resource_name put above, so a ct-mode request that also has a fieldId
            // carries both field_id and resource_name.
            params.put("resource_name", ctResourceName);
            params.put("ct_id", entityId);
        }
        return params;
    }


    /**
     * Both "melrodex-cid" and "MELRODEX-CID" are sent. HashMap keys are case-sensitive, so the two
     * entries coexist.
     */
    public HashMap<String, String> buildHeaders() {
        // Cid and token come from a fresh preferences lookup (mode 0 is MODE_PRIVATE), while the
        // role and switch flags come from the prefs field, so that field must already be set.
        SharedPreferences prefs = activity.getSharedPreferences("melrodex_pref",
                0);
        String cid = prefs.getString("melrodex-cid", null);
        String token = prefs.getString("melrodex-token", null);
        boolean admin = this.prefs.getBoolean("admin", false);

        HashMap<String, String> mHeaderPart = new HashMap<String, String>();
        mHeaderPart.put("melrodex-cid", cid);
        mHeaderPart.put("melrodex-token", token);
        // The header form of the role is Y or N, unlike the Privileged or Employee request
        // parameter.
        mHeaderPart.put("has_role",  admin?"Y":"N");
        try {
            // Uses the versionName of the installed package; if the package lookup fails, the
            // header carries fixed fallback text, so the key is present either way.
            String appversion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            mHeaderPart.put("APP-VERSION", appversion);
        } catch (PackageManager.NameNotFoundException e) {
            mHeaderPart.put("APP-VERSION", "Not found Exception");
        }
        // When the isSwitched flag is set, the delegator from melrodex_delegator is added as well;
        // MELRODEX-CID is sent either way and defaults to an empty string.
        if(this.prefs.getBoolean("isSwitched",false)){
            mHeaderPart.put("MELRODEX-CID", this.prefs.getString("melrodex-cid", ""));
            mHeaderPart.put("MELRODEX-DELEGATOR", this.prefs.getString("melrodex_delegator",""));
        }else{
            mHeaderPart.put("MELRODEX-CID", this.prefs.getString("melrodex-cid", ""));
        }
        return mHeaderPart;
    }

    /**
     * Starts an asynchronous call and returns at once. The anonymous callback routes an HTTP 200
     * to processExtraFields and turns any other outcome into an error ApiResponse for the
     * listener.
     */
    public void fetchExtraFields()
    {
        retrofit2.Callback<ExtraFieldRetrofitResponse> callback =new retrofit2.Callback<ExtraFieldRetrofitResponse>() {
            @Override
            public void onResponse(retrofit2.Call<ExtraFieldRetrofitResponse> call, retrofit2.Response<ExtraFieldRetrofitResponse> retroResponse) {
                // Only exactly 200 is parsed. Any other value becomes the status code, with the
                // generic error message and the errorBody() text as body.
                if (retroResponse.code() == 200) {
                    processExtraFields(retroResponse);
                } else {
                    response = new ApiResponse();
                    response.setStatusCode(retroResponse.code());
                    response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    try {
                        // If reading the error body fails, the IOException message becomes the
                        // body instead.
                        response.setResponseBody(retroResponse.errorBody().string());
                    } catch (IOException e) {
                        response.setResponseBody(e.getMessage());
                    }
                    response.setDetail(callbackTag);
                    if (listener != null) {
                        try {
                            // The dismiss is wrapped so that a dialog whose window is already gone
                            // cannot stop the listener call below.
                            if (activity != null && progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception ignored) {

                        }
                        listener.onItemChanged(response, requestCode);
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ExtraFieldRetrofitResponse> call, Throwable t) {
                // Transport failures such as lost connectivity or timeouts land here and are
                // reported as status 400. The throwable's message is used for both message and
                // body, or the generic error string when it has none.
                t.printStackTrace();
                response = new ApiResponse();
                response.setStatusCode(400);
                response.setMessage(t.getMessage()!=null?t.getMessage():activity.getResources().getString(R.string.error_could_not_process));
                response.setResponseBody(t.getMessage()!=null?t.getMessage():activity.getResources().getString(R.string.error_could_not_process));
                response.setDetail(callbackTag);
                if (listener != null) {
                    try {
                        if (activity != null && progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception ignored) {

                    }
                    listener.onItemChanged(response, requestCode);
                }
            }
        };
        // Headers and params are built here at call time, so every field they read must be set
        // before this call.
        ApiClientFactory.buildRetrofit(buildHeaders()).create(ExtraFieldApi.class).getExtraFields(buildRequestParams()).enqueue(callback);
    }

    /**
     * Runs only for HTTP 200 and converts each field in place, then sorts and wraps the list. An
     * exception in the sort or status step replaces the result with a 400 error, but the listener
     * is still called with whichever response results.
     */
    private void processExtraFields(retrofit2.Response<ExtraFieldRetrofitResponse> retroResponse) {
        ArrayList<ExtraFieldModel> extraFields = retroResponse.body().getRes_data().getStruct_details();
        for (ExtraFieldModel field : extraFields) {
            // A String value is kept as is. Any other value is turned into text by the same Gson
            // call used below.
            if (field.getValuesObject() instanceof String) {
                String valuesS = field.getValuesObject().toString();
                field.setValueS(valuesS);
            } else {
                String valuesS = new Gson().toJson(field.getValuesObject());
                field.setValueS(valuesS);
            }
            JSONObject dependentOnJson = null;
            try {
                // The dependency object is round-tripped through Gson text into an org.json
                // JSONObject; a parse failure is logged and leaves dependentOnJson null, so
                // neither dependent property is set.
                if (field.getIs_dependent_on() != null) {
                    String sField = new Gson().toJson(field.getIs_dependent_on());
                    dependentOnJson = new JSONObject(sField);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (dependentOnJson != null) {
                field.setDependentOn(dependentOnJson);
                // This reads getIs_dependent_on, so it has to run before that object is cleared at
                // the end of the loop.
                field.setDependentType(field.getIs_dependent_on().getField());
            }

            JSONArray array = new JSONArray();
            // Guardian ids are copied into children; a null list still yields an empty array, so
            // this step always sets children.
            if (field.getGuardian() != null) {
                for (String fieldId : field.getGuardian()) {
                    array.put(fieldId);
                }
            }
            field.setChildren(array);
            JSONObject regexJSON = null;
            try {
                // Gson writes a null regex object as the text null, which JSONObject rejects; the
                // JSONException is logged and regexJSON stays unset for that field.
                String sRegex = new Gson().toJson(field.getRegexJSONObject());
                regexJSON = new JSONObject(sRegex);
                field.setRegexJSON(regexJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // Same round trip for the expression; a null expression object fails to parse in
                // the same way, and setExpression is skipped.
                String sField = new Gson().toJson(field.getIs_expressionObject());
                JSONObject expression = new JSONObject(sField);
                field.setExpression(expression);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Composite takes precedence over expression: a composite of a,b gives the array [a,
            // b] and hides the field, and expression is then ignored. Only when neither key is
            // present are from_date, to_date and format copied instead.
            if (field.getExpression() != null) {
                String composite = MelrodexUtils.jsonStringOrNull(field.getExpression(), "composite");
                String expression = MelrodexUtils.jsonStringOrNull(field.getExpression(), "expression");

                if (composite != null) {

                    field.setCompositeArray(composite.split(","));
                    field.setHidden(true);
                } else if (expression != null) {
                    field.setExressionArray(expression.split(","));
                    field.setHidden(true);
                }
                if (composite == null && expression == null) {
                    field.setFromDate(MelrodexUtils.jsonStringOrNull(field.getExpression(), "from_date"));
                    field.setToDate(MelrodexUtils.jsonStringOrNull(field.getExpression(), "to_date"));
                    field.setFormat(MelrodexUtils.jsonStringOrNull(field.getExpression(), "format"));
                }
            }
            /* Clear the raw objects once converted */
            field.setValuesObject(null);
            // This clearing must stay after every conversion above, since each of them reads one
            // of these raw objects.
            field.setGuardian(null);
            field.setIs_expressionObject(null);
            field.setRegexJSONObject(null);
            field.setIs_dependent_on(null);
        }

        try {
            // Orders the fields by ExtraFieldModel.INDEX_ORDER; the sort rearranges the same list
            // object that the response then carries.
            Collections.sort(extraFields, ExtraFieldModel.INDEX_ORDER);
            response = new ApiResponse();
            response.setExtraFields(extraFields);
            // applyStatus fills the message, error code and soft-block text from the body, and the
            // status is then set to 200 afterwards.
            applyStatus(retroResponse.body());
            response.setStatusCode(200);
            response.setDetail(callbackTag);
        } catch (Exception e) {
            response = new ApiResponse();
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            response.setResponseBody(e.getMessage());
            response.setDetail(callbackTag);

        }
        // With no listener, the dialog is left showing and the result is only kept in the response
        // field.
        if (listener != null) {

            try {
                if (activity != null && progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception ignored) {

            }
            listener.onItemChanged(response, requestCode);
        }
    }

    /**
     * The parameter shadows the response field, so this.response is the ApiResponse being filled
     * and must already exist. A null res_code gives error code -1; non-numeric text such as abc
     * throws NumberFormatException, which is ignored and leaves the error code untouched. The
     * message is then set to res_str even when it is null.
     */
    void applyStatus(ExtraFieldRetrofitResponse response) {
        String res_str = response.getRes_str();
        if(response.getIs_soft_block()!=null) {
            this.response.setResponseText(response.getIs_soft_block());
        }
        try {
            int errorCode =
                    response.getRes_code()!=null? Integer.parseInt(response.getRes_code()):-1;
            this.response.setErrorCode(errorCode);
        }catch (Exception ignore){

        }
        this.response.setMessage(res_str);

    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // Everything runs inside a catch-all, so if any step throws, the listener call at the end
        // is skipped.
        try{
            response = new ApiResponse();
            response.setMessage(volleyError.getMessage());
            response.setResponseBody(volleyError.getMessage());

            // Each branch reports status 400 and only the message differs; timeouts and lost
            // connections get a fixed connection text.
            if (volleyError instanceof TimeoutError
                    || volleyError instanceof NoConnectionError) {
                response.setStatusCode(400);
                response.setMessage("Internet connection issue.");

            } else if (volleyError instanceof ServerError) {
                // For a 400 or 401 from the server, res_str from a JSON body becomes the message.
                // A body that is not JSON, or has no res_str, is shown as raw UTF-8 text. Example:
                // the body {"res_str":"Invalid"} yields the message Invalid.
                if (volleyError.networkResponse.statusCode == 400 || volleyError.networkResponse.statusCode == 401) {
                    try {
                        JSONObject object = new JSONObject(new String(
                                volleyError.networkResponse.data, "UTF-8"));
                        response.setStatusCode(400);
                        response.setMessage(object.getString("res_str"));
                    } catch (UnsupportedEncodingException e) {

                    } catch (JSONException jsonException) {
                        response.setStatusCode(400);
                        try {
                            response.setMessage(new String(volleyError.networkResponse.data, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {

                            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                        }
                    }

                } else {
                    response.setStatusCode(400);
                    response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                }

            } else if (volleyError instanceof AuthFailureError) {
                // An auth failure also uses res_str from the body, falling back to the
                // unauthorized string when the body cannot be parsed.
                try {
                    JSONObject object = new JSONObject(new String(
                            volleyError.networkResponse.data, "UTF-8"));
                    response.setStatusCode(400);
                    response.setMessage(object.getString("res_str"));
                } catch (UnsupportedEncodingException e) {

                } catch (JSONException jsonException) {
                    response.setStatusCode(400);
                    response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
                }

            } else {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }
            if (listener != null) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                listener.onItemChanged(response, requestCode);
            }
        }catch (Exception ignore){

        }
    }

    @Override
    public void onResponse(Object responseString) {
        try {
            // The Volley reply is cast to String and parsed by ResponseParser; a JSONException
            // yields a 400 with the exception text as the body.
            response = new ResponseParser().parseResponseWithData((String) responseString);
            response.setStatusCode(200);
            response.setDetail(callbackTag);
        } catch (JSONException e) {
            response = new ApiResponse();
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            response.setResponseBody(e.getMessage());
            response.setDetail(callbackTag);

        }
        if (listener != null) {
            try {
                if (activity != null && progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception ignored) {

            }
            listener.onItemChanged(response, requestCode);
        }

    }
}
