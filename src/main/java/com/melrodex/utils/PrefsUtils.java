/*
 * Reads JSON kept as strings in SharedPreferences: the user info object and the wallets array from
 * the default file, or user info from a named file, and checks the user's permission list. Each
 * reader turns a missing key or text that fails to parse into null instead of throwing.
 * hasPermission builds on getUserInfo, so it reads the default file.
 */
package com.melrodex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * User Preferences
 */

public class PrefsUtils {

    /**
     * Used as the complete file name of the default preferences, not as a prefix joined to other
     * names.
     */
    static final String PREFS_PREFIX = "melrodex_pref";

    public static SharedPreferences getPrefs(Context context) {
        return getNamedPrefs(context, PREFS_PREFIX, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getNamedPrefs(Context context, String preferenceName, int mode) {
        return context.getSharedPreferences(preferenceName, mode);
    }


    public static JSONObject getUserInfo(Context context) {
        SharedPreferences prefs = getPrefs(context);
        try {
            // Callers must handle null, which covers both a missing key and stored text that is
            // not a JSON object.
            return new JSONObject(prefs.getString("user_info", ""));
        } catch (JSONException e) {
            return null;
        }
    }


    public static JSONObject getUserInfoFromPrefs(Context context, String prefName) {
        return getUserInfoFromNamedPrefs(context, prefName, Context.MODE_PRIVATE);
    }

    public static JSONObject getUserInfoFromNamedPrefs(Context context, String prefName, int mode) {
        SharedPreferences prefs = getNamedPrefs(context, prefName, mode);
        try {
            return new JSONObject(prefs.getString("user_info", ""));
        } catch (JSONException e) {
            return null;
        }
    }


    public static JSONArray getWallets(Context context) {
        SharedPreferences prefs = getPrefs(context);
        try {
            // A stored value that is not a JSON array, such as an object, also ends up as null.
            return new JSONArray(prefs.getString("wallets", ""));
        } catch (JSONException e) {
            return null;
        }
    }


    /**
     * Compares key with each entry of permission_list ignoring case and stops at the first match;
     * no stored list gives false.
     */
    public static boolean hasPermission(Context context, String key) {
        boolean hasPermission = false;
        JSONObject user = getUserInfo(context);
        JSONArray permissions = MelrodexUtils.jsonArrayOrNull(user, "permission_list");
        if (permissions != null) {
            for (int i = 0; i < permissions.length(); i++) {
                try {
                    // An entry that getString cannot read is skipped and the loop goes on.
                    String permission = permissions.getString(i);
                    if (permission.equalsIgnoreCase(key)) {
                        hasPermission = true;
                        break;
                    }
                } catch (JSONException e) {
                }
            }
        }

        return hasPermission;
    }
}
