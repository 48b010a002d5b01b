/*
 * Parses UPI registration JSON responses into model objects or a plain string. Each method works
 * on its own input and returns null when the text is not valid JSON.
 */
package com.melrodex.utils;

import android.util.Log;

import com.melrodex.models.SilentSmsRes;
import com.melrodex.models.SmsTokenRes;

import app.model.types.ResponseStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class UpiResponseParser {

    /**
     * res_code is required: a missing or non-integer value throws, and the method then returns
     * null rather than a partly filled object.
     */
    public static SilentSmsRes parseSilentSms(String jsonStr) {
        SilentSmsRes silentRes = null;
        try {
            JSONObject jo = new JSONObject(jsonStr);
            silentRes = new SilentSmsRes();
            silentRes.setResStatus(ResponseStatus.fromCode(jo.getInt("res_code")));
            silentRes.setStatus(MelrodexUtils.jsonStringOrNull(jo, "status"));
        } catch (JSONException e) {
            silentRes = null;
            Log.e("UpiRegstrtionApiParser",Log.getStackTraceString(e));
        }
        return silentRes;
    }

    /**
     * Unlike parseSilentSms, the catch leaves tokenRes as is, so a failure after the object is
     * created returns it with the fields set so far.
     */
    public static SmsTokenRes parseSmsToken(String jsonStr) {
        SmsTokenRes tokenRes = null;
        try {
            JSONObject jo = new JSONObject(jsonStr);
            tokenRes = new SmsTokenRes();
            tokenRes.setTokenId(MelrodexUtils.jsonStringOrNull(jo, "token_id"));
            tokenRes.setEncryptedMsg(MelrodexUtils.jsonStringOrNull(jo, "encrypted_msg"));
            tokenRes.setSenderNo(MelrodexUtils.jsonStringOrNull(jo, "sender_no"));
        } catch (JSONException e) {
            Log.e("UpiRegstrtionApiParser",Log.getStackTraceString(e));
        }
        return tokenRes;
    }

    /**
     * Malformed input returns null without logging anything.
     */
    public static String parseUserVpa(String jsonStr) {
        String vpa = null;
        try {
            JSONObject jo = new JSONObject(jsonStr);
            vpa = MelrodexUtils.jsonStringOrNull(jo, "user_vpa");
        } catch (JSONException e) {
        }
        return vpa;
    }
}
