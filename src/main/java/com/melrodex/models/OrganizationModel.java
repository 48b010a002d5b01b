/*
 * Builds an organization model from a JSON string: the display name goes into org, and the parts
 * of the nested REGD object are joined into one address line through appendPart. getOrgDisplayText
 * combines orgName and org for display. Parsing failures of any kind are swallowed, so getOrg
 * returns a model even for bad input, possibly with only some fields set.
 */
package com.melrodex.models;

import com.melrodex.utils.AppUtils;

import org.json.JSONObject;

public class OrganizationModel {

    private String orgName;
    private String emailId;
    private String mobileNumber;
    private String address;
    private String admin;
    private String org;
    private String user_id;
    private String auth_status;

    /**
     * Invalid JSON leaves every field null. Because org is set before REGD is read, a missing REGD
     * (getJSONObject throws JSONException in org.json) still yields a model with org set and
     * address null.
     */
    public static OrganizationModel getOrg(String json) {
        OrganizationModel model = new OrganizationModel();
        try {
            JSONObject orgJson = new JSONObject(json);

            model.setOrg(AppUtils.jsonStringOrNull(orgJson, "display_name"));

            if (orgJson.getJSONObject("REGD") != null) {
                JSONObject registeredAddress = orgJson.getJSONObject("REGD");
                // Join the non-empty address parts, capitalising each word part
                String orgAddress = AppUtils.jsonStringOrNull(registeredAddress, "address_line1");
                // Each later part is skipped when null or empty; the empty check also keeps
                // substring(0, 1) from throwing on an empty string. Only the first character of a
                // part is upper-cased and the rest lower-cased, so "EAST WING" becomes "East
                // wing".
                if (AppUtils.jsonStringOrNull(registeredAddress, "address_line2") != null && !AppUtils.jsonStringOrNull(registeredAddress, "address_line2").equals("")) {
                    String adress = AppUtils.jsonStringOrNull(registeredAddress, "address_line2");
                    orgAddress = appendPart(orgAddress, ", ", adress.substring(0, 1).toUpperCase() + adress.substring(1).toLowerCase());
                }
                if (AppUtils.jsonStringOrNull(registeredAddress, "address_line3") != null && !AppUtils.jsonStringOrNull(registeredAddress, "address_line3").equals("")) {
                    String adress = AppUtils.jsonStringOrNull(registeredAddress, "address_line3");
                    orgAddress = appendPart(orgAddress, " ", adress.substring(0, 1).toUpperCase() + adress.substring(1).toLowerCase());
                }
                if (AppUtils.jsonStringOrNull(registeredAddress, "address_line4") != null && !AppUtils.jsonStringOrNull(registeredAddress, "address_line4").equals("")) {
                    String adress = AppUtils.jsonStringOrNull(registeredAddress, "address_line4");
                    orgAddress = appendPart(orgAddress, " ", adress.substring(0, 1).toUpperCase() + adress.substring(1).toLowerCase());
                }
                if (AppUtils.jsonStringOrNull(registeredAddress, "city") != null && !AppUtils.jsonStringOrNull(registeredAddress, "city").equals("")) {
                    String adress = AppUtils.jsonStringOrNull(registeredAddress, "city");
                    orgAddress = appendPart(orgAddress, " ", adress.substring(0, 1).toUpperCase() + adress.substring(1).toLowerCase());
                }
                // The zip code keeps its original case and is joined with " - " instead of a
                // space.
                if (AppUtils.jsonStringOrNull(registeredAddress, "zip_code") != null && !AppUtils.jsonStringOrNull(registeredAddress, "zip_code").equals("")) {
                    String adress = AppUtils.jsonStringOrNull(registeredAddress, "zip_code");
                    orgAddress = appendPart(orgAddress, " - ", adress);
                }
                if (AppUtils.jsonStringOrNull(registeredAddress, "state") != null && !AppUtils.jsonStringOrNull(registeredAddress, "state").equals("")) {
                    String adress = AppUtils.jsonStringOrNull(registeredAddress, "state");
                    orgAddress = appendPart(orgAddress, " ", adress.substring(0, 1).toUpperCase() + adress.substring(1).toLowerCase());
                }
                if (AppUtils.jsonStringOrNull(registeredAddress, "country") != null && !AppUtils.jsonStringOrNull(registeredAddress, "country").equals("")) {
                    String adress = AppUtils.jsonStringOrNull(registeredAddress, "country");
                    orgAddress = appendPart(orgAddress, " ", adress.substring(0, 1).toUpperCase() + adress.substring(1).toLowerCase());
                }
                // Example: address_line1 "12 Hill Rd", address_line2 "EAST WING", city
                // "springdale" and zip_code "4100" give "12 Hill Rd, East wing Springdale - 4100";
                // if every part is missing, address is null.
                model.setAddress(orgAddress);
            }
        } catch (Exception exception) {
        }
        return model;
    }

    /**
     * Starts the address with the part itself when nothing has been collected yet, so a missing
     * address_line1 does not produce a leading separator.
     */
    private static String appendPart(String head, String separator, String part) {
        return head == null ? part : head + separator + part;
    }


    public String getAddress() {
        return address;
    }

    public String getAdmin() {
        return admin;
    }

    public String getAuth_status() {
        return auth_status;
    }

    public String getEmailId() {
        return emailId;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getOrg() {
        return org;
    }

    /**
     * Returns "orgName (org)" when orgName is set, for example "North Unit (NU01)", else org
     * alone; getOrg never sets orgName, so its models show org alone until setOrgName is called.
     */
    public String getOrgDisplayText() {
        if (orgName != null) {
            return orgName + " (" + org + ")";
        } else {
            return org;
        }
    }

    public String getOrgName() {
        return orgName;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAdmin(String admin) {
        this.admin = admin;
    }

    public void setAuth_status(String auth_status) {
        this.auth_status = auth_status;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }
}
