/*
 * Enterprise account parsed from JSON text or a JSONObject, holding the melrodex_id, organisation
 * name and a role flag.
 */
package com.melrodex.models;

import com.melrodex.utils.MelrodexUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterpriseAccount {
    private String melrodexId;
    private String name;
    private String id;
    private boolean hasRole;

    /**
     * Null input or text that is not a JSON object gives null; otherwise the JSONObject overload
     * does the work.
     */
    public static EnterpriseAccount getEnterpriseAccount(String source){
        if (source == null )
            return null;
        try {
            return getEnterpriseAccount(new JSONObject(source));
        }catch (JSONException e){
            return null;
        }
    }

    public static EnterpriseAccount getEnterpriseAccount(JSONObject source){
        if (source == null)
            return null;
        // Only melrodex_id, org_name and has_role are read, with false passed as the has_role
        // default; id is never set here and stays null until setId.
        EnterpriseAccount account = new EnterpriseAccount();
        account.setMelrodexId(MelrodexUtils.jsonStringOrNull(source, "melrodex_id"));
        account.setName(MelrodexUtils.jsonStringOrNull(source, "org_name"));
        account.setHasRole(MelrodexUtils.jsonBooleanOrDefault(source, "has_role", false));
        return account;
    }

    public String getMelrodexId() {
        return melrodexId;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public boolean isHasRole() {
        return hasRole;
    }

    public void setMelrodexId(String melrodexId) {
        this.melrodexId = melrodexId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setHasRole(boolean hasRole) {
        this.hasRole = hasRole;
    }
}
