/*
 * Turns a JSON object response into an OrganizationModel, copying the org id, name, auth status,
 * email, mobile number and user id through the MelrodexUtils string lookup. The whole body sits in
 * one try block, so a JSONException is swallowed and never passed to the caller.
 */
package api.parser;

import com.melrodex.models.OrganizationModel;
import com.melrodex.utils.MelrodexUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OrganizationParser {

    public static OrganizationModel parseOrganization(String response) {
        // Stays null when the response text does not parse as a JSON object, because the
        // constructor throws before the model is created.
        OrganizationModel organizationModel = null;
        try {
            JSONObject jobj = new JSONObject(response);
            organizationModel = new OrganizationModel();

            organizationModel.setOrg(MelrodexUtils.jsonStringOrNull(jobj, "org"));
            organizationModel.setOrgName(MelrodexUtils.jsonStringOrNull(jobj, "org_name"));
            organizationModel.setAuth_status(MelrodexUtils.jsonStringOrNull(jobj, "auth_status"));
            organizationModel.setEmailId(MelrodexUtils.jsonStringOrNull(jobj, "email_id"));
            organizationModel.setMobileNumber(MelrodexUtils.jsonStringOrNull(jobj, "mobile_number"));
            organizationModel.setUser_id(MelrodexUtils.jsonStringOrNull(jobj, "user_id"));

        } catch (JSONException e) {
        }
        return organizationModel;
    }

}
