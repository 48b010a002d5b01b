/*
 * Requests the category tree from the transaction category endpoint and caches the returned
 * "categories" array as a JSON string. It then reads that string back and walks each top-level
 * category to gather per-category policy questions, which are saved under "cat_ques". Both
 * Activity constructors cast the activity to ItemChangeListener and start the request at once.
 * Results and errors reach that listener as an ApiResponse together with the caller's requestCode.
 * The instance from getInstance has no listener, so its fetch only updates the stored preferences.
 */
package app.category;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.models.Category;
import com.melrodex.utils.MelrodexUtils;

import api.parser.ResponseParser;
import app.callbacks.ItemChangeListener;
import app.constants.SmsConstants;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;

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

/**
 * Fetches the category tree, caches it in melrodex_pref under "category", and stores each category's
 * policy questions under "cat_ques", keyed by category id.
 */
public class CategoryLoader implements Response.Listener,Response.ErrorListener {

    /**
     * Null for the instance built by getInstance, so both callbacks skip notification in that
     * case.
     */
    private ItemChangeListener listener;
    private static CategoryLoader instance;
    Activity activity;
    Application application;
    String wallet;
    String txnType;
    /**
     * Last categories array cached or loaded; loadCachedCategories returns it unchanged when the
     * stored string is missing or not valid JSON.
     */
    private JSONArray cachedCategories;
    /**
     * Echoed back unchanged in every onItemChanged call, so one listener can tell several loaders
     * apart.
     */
    private int requestCode = 0;
    /**
     * Maps category id to its questions string. A later put with the same id replaces the earlier
     * value, and entries accumulate across fetches on the same instance.
     */
    JSONObject policyQuestions = new JSONObject();

    /**
     * Both callbacks dismiss it when it is non-null.
     */
    protected ProgressDialog progressDialog;

    /**
     * The cast throws ClassCastException unless the activity implements ItemChangeListener, and
     * the request is queued before the constructor returns.
     */
    public CategoryLoader(Activity activity,int requestCode){
        this.application = activity.getApplication();
        this.activity = activity;
        listener = (ItemChangeListener)activity;
        this.requestCode =requestCode;
        fetchCategories();

    }

    /**
     * Same as the two-argument constructor, but wallet and txnType are sent as query parameters
     * when non-null.
     */
    public CategoryLoader(Activity activity,int requestCode, String wallet, String txnType){
        this.application = activity.getApplication();
        this.activity = activity;
        listener = (ItemChangeListener)activity;
        this.requestCode =requestCode;
        this.wallet=wallet;
        this.txnType=txnType;
        fetchCategories();

    }


    /**
     * Returns the first instance created in the process; later calls neither refetch nor switch to
     * a new application.
     */
    public static CategoryLoader getInstance(Application application){
        if(instance == null)
            instance = new CategoryLoader(application);
        return instance;
    }

    private CategoryLoader(Application application){
        this.application = application;
        fetchCategories();
    }

    /**
     * Recursively walks one array of categories, building " > "-joined path names. An element
     * without a "child" array is skipped entirely. A parent with children is descended only when
     * its state is "1". A leaf always has its questions recorded, but is added to result only when
     * its state is "1". Returns true if any enabled node is seen at this level; the recursive
     * result is not consulted. E.g. parent "Food" (state 1) over leaf "Lunch" (state 1) gives a
     * category named "Food > Lunch" whose value holds cat_name "Lunch".
     */
    private boolean collectCategories(JSONArray jsonArray,ArrayList<Category> result,String catName,String tid,String tName){
        Category category;
        String state;
        boolean status = false;
        for(int i=0;i<=jsonArray.length()-1;i++){
            try {
                JSONObject categoryObj = jsonArray.getJSONObject(i);
                JSONArray childArr = categoryObj.getJSONArray("child");
                if(childArr.length()!= 0){
                    state = MelrodexUtils.jsonStringOrNull(categoryObj,"state");
                    if(state != null && state.equalsIgnoreCase("1")){
                        try {
                            // With catName null, the parent's own name becomes the path; below
                            // that the path grows as "path > name".
                            collectCategories(childArr,result,catName==null?categoryObj.getString("name"):catName+" > "+categoryObj.getString("name"),tid,tName);
                        } catch (JSONException e) {
                        }
                        status = true;
                    }
                }else{
                    category = new Category();
                    category.setName(catName==null?categoryObj.getString("name"):catName+" > "+categoryObj.getString("name"));
                    category.setId(categoryObj.getString("id"));
                    category.setState(MelrodexUtils.jsonStringOrNull(categoryObj,"state"));
                    category.setPolicyQuestions(MelrodexUtils.jsonStringOrNull(categoryObj, "questions"));
                    if(category.getPolicyQuestions()!=null)
                        policyQuestions.put(category.getId(), category.getPolicyQuestions());
                    if(category.getState() != null && category.getState().equalsIgnoreCase("1")){
                        try {
                            JSONObject catIdTobj = new JSONObject();
                            catIdTobj.put("catId", category.getId());
                            catIdTobj.put("cat_name", categoryObj.getString("name"));
                            category.setValue(catIdTobj.toString());
                            category.setShowSelected(true);    //At last if atleast one node is enabled then show it
                            result.add(category);
                        } catch (JSONException e) {
                        }
                        status = true;      // If atleast one node is enabled
                    }
                }
            } catch (JSONException e) {
            }
        }
        return status;
    }

    /**
     * Calls parseCategory on each top-level object; entries that are not JSON objects are skipped.
     */
    private void parseCategories(JSONArray result) {
        JSONObject jsonObject;
        for(int iterator=0;iterator<=result.length()-1;iterator++){
            try {
                jsonObject = result.getJSONObject(iterator);
                parseCategory(jsonObject);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * orgId is always sent, as "" when org_id is not stored. The singleton never sets wallet or
     * txnType, so it sends orgId alone.
     */
    private HashMap<String,String> buildParams(){

        HashMap<String,String> params = new HashMap<String, String>();
        SharedPreferences somePrefs = ((MelrodexApplication)application)
                .getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE);
        params.put("orgId",somePrefs.getString("org_id",""));
        if (wallet != null)
            params.put("wallet",wallet);
        if (txnType != null)
            params.put("txn_type",txnType);
        return params;

    }

    /**
     * Uses the four-argument ApiGetRequest, so a 401 here never triggers logout; this object
     * serves as both the success and the error listener.
     */
    public void fetchCategories(){
        VolleySingleton.getInstance(application).addToRequestQueue(new ApiGetRequest(this,SmsConstants.apiBaseUrl+"transaction/v1/category/",
                buildParams(),((MelrodexApplication)application).getRequestHeaders()));
    }

    /**
     * Returns null when nothing has been cached or loaded yet.
     */
    public JSONArray loadCachedCategories(){
        try {
            SharedPreferences shpref = application.getSharedPreferences(
                    "melrodex_pref", 0);
            String cachedCat = shpref.getString("category",null);
            if(cachedCat != null){
                cachedCategories = new JSONArray(cachedCat);
            }
        } catch (JSONException e) {
        }
        return cachedCategories;
    }

    /**
     * commit writes synchronously, so saveCategories can read the string back straight after.
     * Clearing activity drops this field's reference once data has arrived.
     */
    public void cacheCategories(JSONArray categories){
        cachedCategories = categories;
        SharedPreferences shpref = application.getSharedPreferences(
                "melrodex_pref", 0);
        shpref.edit().putString("category",cachedCategories.toString()).commit();
        this.activity = null;
    }

    /**
     * Reads the just-cached array back instead of using the response directly, then stores
     * policyQuestions through the application's prefs. If nothing is cached, cat_ques still
     * receives whatever was gathered, possibly "{}".
     */
    private void saveCategories(){
        JSONArray vals = loadCachedCategories();
        if ( vals != null){
            parseCategories(vals);
        }

        ((MelrodexApplication)application).prefs.edit().putString("cat_ques", policyQuestions.toString()).apply();

    }

    /**
     * Last ApiResponse built by either callback.
     */
    private ApiResponse response;

    /**
     * Dismisses any progress dialog and builds the error result. Timeouts, lost connections and
     * server errors are reported with status 400; other error types keep status 0 and the raw
     * Volley message. E.g. a 503 ServerError yields 400 with the generic retry message.
     */
    @Override
    public void onErrorResponse(VolleyError volleyError) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        response = new ApiResponse();
        response.setMessage(volleyError.getMessage());
        response.setResponseBody(volleyError.getMessage());
        if (volleyError instanceof TimeoutError || volleyError instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        }
        else if (volleyError instanceof ServerError) {
            // For 400 and 401 the body is read as UTF-8 JSON and res_str becomes the message. If
            // the body is not JSON or res_str is missing, the status is 400 with the original
            // message.
            if (volleyError.networkResponse.statusCode == 400 || volleyError.networkResponse.statusCode == 401) {
                try {
                    String json = new String(volleyError.networkResponse.data, "UTF-8");
                    JSONObject errorObj = new JSONObject(json);
                    response.setStatusCode(400);
                    response.setMessage(errorObj.getString("res_str"));
                } catch (UnsupportedEncodingException e1) {
                } catch (JSONException e2) {
                    response.setStatusCode(400);
                }
            } else {
                response.setStatusCode(400);
                response.setMessage("Could not process your request right now please try again later");
            }
        }
        if(listener != null)
            listener.onItemChanged(response,requestCode);
    }

    /**
     * Expects the String that ApiGetRequest delivers. Marks the result 200, then reads
     * "categories" from the body. Only if that succeeds are the categories cached and the
     * questions saved; the listener is notified either way.
     */
    @Override
    public void onResponse(Object response) {
        ResponseParser parser;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        try {
            parser = new ResponseParser();
            this.response = parser.parseResponseWithData(((String) response));
            this.response.setStatusCode(200);
            // The body must be a JSON object holding a "categories" array; anything else lands in
            // the JSONException catch and leaves the cache untouched.
            JSONObject results = new JSONObject(this.response.getResponseBody());
            JSONArray categoryArray = results.getJSONArray("categories");
            cacheCategories(categoryArray);
            saveCategories();
        } catch (JSONException e) {
        }
        if(listener != null)
            listener.onItemChanged(this.response,requestCode);
    }

    /**
     * Handles one top-level category. Its own questions are recorded whatever its state.
     * Descendants are walked only when its state is "1" and its "child" value parses as a
     * non-empty array, so questions under a disabled top-level category are never recorded.
     */
    public void parseCategory(JSONObject result) {
        if(result != null){
            try {
                Category category = new Category();
                category.setName( result.getString("name"));
                category.setId(result.getString("id"));
                category.setState(MelrodexUtils.jsonStringOrNull(result, "state"));
                category.setPolicyQuestions(MelrodexUtils.jsonStringOrNull(result, "questions"));
                if(category.getPolicyQuestions()!=null)
                    policyQuestions.put(category.getId(), category.getPolicyQuestions());
                JSONObject catIdTobj = new JSONObject();
                catIdTobj.put("catId", category.getId());
                catIdTobj.put("cat_name", category.getName());
                category.setValue(catIdTobj.toString());
                if(category.getState() != null && category.getState().equalsIgnoreCase("1")){
                    ArrayList<Category> categories = new ArrayList<Category>();
                    // "child" is read as a string and parsed again into a JSONArray; a missing
                    // value falls through to the no-children case.
                    String childArrStr = MelrodexUtils.jsonStringOrNull(result, "child");
                    if(childArrStr != null) {
                        JSONArray childCategories = new JSONArray(childArrStr);
                        category.setChildArray(childCategories);
                        if(childCategories.length()!= 0){
                            // The parent is marked showSelected only when nothing at the first
                            // child level is enabled.
                            if(!collectCategories(childCategories,categories,null,category.getId(),category.getName()))
                                category.setShowSelected(true);
                            return;
                        }
                    }
                    category.setShowSelected(true);//If there is no children then show the current category always
                    categories.add(category);
                }
            } catch (JSONException e) {

            }
        }
    }

}
