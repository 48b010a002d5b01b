/*
 * Parses a configuration JSON object into a Serializable holder of the da_allowed flag and a map
 * of the keys and string values found under "meals".
 */
package com.melrodex.models;

import com.melrodex.utils.MelrodexUtils;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

public class DAConfigRes implements Serializable {
    private HashMap<String, String> mealIds;
    private boolean daAllowed;

    /**
     * The flag is read with jsonBooleanOrTrue. Each key of the "meals" object is mapped to its
     * value read with jsonStringOrNull. The map is a new HashMap on each call, and setMealIds
     * replaces any earlier one.
     */
    public static DAConfigRes getInstance(JSONObject jsonObject) {
        DAConfigRes daConfigRes = new DAConfigRes();
        daConfigRes.setDaAllowed(MelrodexUtils.jsonBooleanOrTrue(jsonObject, "da_allowed"));

        HashMap<String, String> mealIds = new HashMap<>();
        JSONObject mealsObject = MelrodexUtils.jsonObjectOrNull(jsonObject, "meals");
        for (String key : MelrodexUtils.jsonKeys(mealsObject)) {
            mealIds.put(key, MelrodexUtils.jsonStringOrNull(mealsObject, key));
        }
        daConfigRes.setMealIds(mealIds);

        return daConfigRes;
    }

    public HashMap<String, String> getMealIds() {
        return mealIds;
    }

    public boolean isDaAllowed() {
        return daAllowed;
    }

    public void setDaAllowed(boolean daAllowed) {
        this.daAllowed = daAllowed;
    }

    public void setMealIds(HashMap<String, String> mealIds) {
        this.mealIds = mealIds;
    }
}
