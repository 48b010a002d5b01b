/*
 * Registers the device for push notifications by POSTing the push id, user id, token, hardware id
 * and fixed client values as soon as the object is constructed. Errors are only logged. When a
 * reply's "resp" string parses, it sets a flag in shared preferences recording that the
 * registration id was updated, so that flag can be read later.
 */
package app.request;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.utils.CommonUtils;

import app.constants.SmsConstants;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PushRegistrationRequest implements Response.Listener, Response.ErrorListener{

    private MelrodexApplication application;
    private String pushId, userId, token;

    public PushRegistrationRequest(Application application, String pushId, String userId, String token){
        // The cast requires the app's Application to be a MelrodexApplication, which the POST
        // request is also given.
        this.application = (MelrodexApplication) application;
        this.pushId = pushId;
        this.userId = userId;
        this.token = token;
        sendRequest();
    }
    private HashMap<String, String> buildParams(){
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("push_id", this.pushId);
        params.put("user_id", this.userId);
        params.put("token", this.token);
        params.put("hardware_id", CommonUtils.getAndroidIdSafe(application));
        params.put("os", "android");
        params.put("requestFrom", "mob");
        params.put("responseType", "json");
        params.put("app", "EXPENSE");
        params.put("region", "IN");
        return params;
    }
    private void sendRequest(){
        VolleySingleton.getInstance(application).addToRequestQueue(new MelrodexPostRequest(this,
                SmsConstants.apiBaseUrl+"push/v1/configurepush/", buildParams(), application));
    }
    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e("push response","error:"+error.getMessage());
    }

    @Override
    public void onResponse(Object o) {
        JSONObject jsonObject = (JSONObject) o;
        try {
            ResponseParser parser = new ResponseParser();
            // The parsed result is discarded. Only whether parsing throws decides if the flag is
            // set.
            parser.parseResponseWithData(jsonObject.getString("resp"));
            SharedPreferences preferences = application.getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("is_reg_id_updated", true);
            // commit writes synchronously on the callback thread. A missing "resp" or an
            // unparsable payload skips this and leaves the flag as it was.
            editor.commit();

        } catch (JSONException e) {
        }
    }
}
