package com.melrodex.models;

import com.melrodex.utils.MelrodexUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A control message (alert) broadcast to the user: who sent it, their role, and the text.
 */
public class AlertModel {

    String name;
    String role;
    String message;

    /**
     * Reads the "msgs" array of the control messages answer; each entry gives "name", "role" and
     * "message". Null or text that is not an array gives an empty list; an entry that is not an
     * object is skipped.
     */
    public static ArrayList<AlertModel> parser(String msgs) {
        ArrayList<AlertModel> alerts = new ArrayList<>();
        if (msgs == null)
            return alerts;
        try {
            JSONArray array = new JSONArray(msgs);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null)
                    continue;
                AlertModel alert = new AlertModel();
                alert.name = MelrodexUtils.jsonStringOrNull(object, "name");
                alert.role = MelrodexUtils.jsonStringOrNull(object, "role");
                alert.message = MelrodexUtils.jsonStringOrNull(object, "message");
                alerts.add(alert);
            }
        } catch (JSONException ignored) {
        }
        return alerts;
    }

    public String getName() {
        return name;
    }

    public String getRole() {
        return role;
    }

    public String getMessage() {
        return message;
    }
}
