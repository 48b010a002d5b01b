/*
 * Represents one money request as strings and flags, built from a server JSON array by
 * getMoneyRequest and handed between components as a Parcel. getMoneyRequest maps each element's
 * top-level fields and its nested object_data, requestor and wallet objects onto setters, and
 * drops an element whose required reads throw JSONException. Fields not filled there, such as
 * twfs_id, draft_info, inBehalf or requestorJson, stay null until set through their setters.
 * writeToParcel and the Parcel constructor share one field order that differs from the declaration
 * order. isShow is left out of it, so it is false on a rebuilt object.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melrodex.utils.MelrodexUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestMoney implements Parcelable {

    private String amount;
    private String status;
    private String date;
    private String trip;
    private String description;
    /**
     * Holds the bill_url_arr value as one string; it is not split into separate attachments here.
     */
    private String attachments;
    private String resource_id;
    private String twf_id;
    private String status_setting_id;
    private String requestor;
    private String twfs_id;
    private String updated_on;
    private String wallet;
    /**
     * JSON text of a policy_json object that has at least one key; stays null when none is found
     * or the object is empty.
     */
    private String policyObj;
    private String inBehalf;
    private String extraField;
    private String draft_info;
    private String requestorJson;
    private boolean action_taken;
    boolean isSelected;
    private boolean isAdhoc;
    /**
     * Not written to the Parcel, unlike isSelected, so its value is lost when the object is
     * parceled and rebuilt.
     */
    boolean isShow;


    public RequestMoney() {
    }

    public RequestMoney(Parcel in) {
        amount = in.readString();
        status = in.readString();
        date = in.readString();
        trip = in.readString();
        description = in.readString();
        attachments = in.readString();
        resource_id = in.readString();
        twf_id = in.readString();
        status_setting_id = in.readString();
        requestor = in.readString();
        // The three flags sit at different points in the stream: two after requestor and one after
        // wallet. Each is one byte where nonzero means true, and these reads must stay at the same
        // positions as the writeByte calls.
        action_taken = in.readByte() != 0;
        isSelected = in.readByte() != 0;
        twfs_id = in.readString();
        updated_on = in.readString();
        wallet = in.readString();
        isAdhoc = in.readByte() != 0;
        inBehalf = in.readString();
        extraField = in.readString();
        draft_info = in.readString();
        requestorJson = in.readString();
        policyObj = in.readString();
    }

    public static final Creator<RequestMoney> CREATOR = new Creator<RequestMoney>() {
        @Override
        public RequestMoney createFromParcel(Parcel in) {
            return new RequestMoney(in);
        }

        @Override
        public RequestMoney[] newArray(int size) {
            return new RequestMoney[size];
        }
    };

    /**
     * Returns the parsed requests in array order. Keys read with getString or getJSONObject are
     * required: created_on, resource_id, object_data with req_amt, status, reason and wallet,
     * requestor with name, and twf_id. If any is absent, the JSONException skips just that
     * element, so the list can be shorter than the array. An empty array gives an empty list, and
     * a null array throws NullPointerException at length().
     */
    public static ArrayList<RequestMoney> getMoneyRequest(JSONArray moneyRequestArray) {
        ArrayList<RequestMoney> moneyRequestList = new ArrayList<>();

        for (int i = 0; i < moneyRequestArray.length(); i++) {
            try {
                JSONObject requestObject = moneyRequestArray.getJSONObject(i);
                RequestMoney requestMoney = new RequestMoney();
                // The stored date is the created_on value passed through
                // MelrodexUtils.utcToLocalDateTime, not the raw server string.
                requestMoney.setDate(MelrodexUtils.utcToLocalDateTime(requestObject.getString("created_on")));
                requestMoney.setResource_id(requestObject.getString("resource_id"));
                JSONObject object_data_obj = requestObject.getJSONObject("object_data");
                requestMoney.setUpdated_on(MelrodexUtils.jsonStringOrNull(requestObject, "updated_on"));
                requestMoney.setAmount(object_data_obj.getString("req_amt"));
                requestMoney.setStatus(object_data_obj.getString("status"));
                requestMoney.setAttachments(MelrodexUtils.jsonStringOrNull(object_data_obj, "bill_url_arr"));
                requestMoney.setDescription(object_data_obj.getString("reason"));
                // Only the requestor's name is kept; requestorJson is not filled from this object.
                requestMoney.setRequestor(requestObject.getJSONObject("requestor").getString("name"));
                requestMoney.setTwf_id(requestObject.getString("twf_id"));
                requestMoney.setTrip(MelrodexUtils.jsonStringOrNull(object_data_obj, "trip"));
                requestMoney.setExtraField(MelrodexUtils.jsonStringOrNull(object_data_obj, "extra_field"));
                // The wallet object itself is required even though its name is read through
                // jsonStringOrNull: a missing wallet drops the whole element.
                JSONObject walletJsonObject = object_data_obj.getJSONObject("wallet");
                requestMoney.setWallet(MelrodexUtils.jsonStringOrNull(walletJsonObject, "name"));
                // Added before the policy step, so that step only fills in policyObj on an object
                // already in the list.
                moneyRequestList.add(requestMoney);
                // object_data's policy_json is only used when the request has none at all
                JSONObject policy_json = MelrodexUtils.jsonObjectOrNull(requestObject, "policy_json");
                if (policy_json == null) {
                    policy_json = MelrodexUtils.jsonObjectOrNull(object_data_obj, "policy_json");
                }
                // keys().hasNext() is false for an empty object, so {} leaves policyObj null
                // instead of storing the text of an empty object.
                if (policy_json != null && policy_json.keys().hasNext()) {
                    requestMoney.setPolicyObj(policy_json.toString());
                }
            } catch (JSONException ignored) {
            }
        }
        return moneyRequestList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAmount() {
        return amount;
    }

    public String getAttachments() {
        return attachments;
    }

    public String getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public String getDraft_info() {
        return draft_info;
    }

    public String getExtraField() {
        return extraField;
    }

    public String getInBehalf() {
        return inBehalf;
    }

    public String getPolicyObj() {
        return policyObj;
    }

    public String getRequestor() {
        return requestor;
    }

    public String getRequestorJson() {
        return requestorJson;
    }

    public String getResource_id() {
        return resource_id;
    }

    public String getStatus() {
        return status;
    }

    public String getStatus_setting_id() {
        return status_setting_id;
    }

    public String getTrip() {
        return trip;
    }

    public String getTwf_id() {
        return twf_id;
    }

    public String getTwfs_id() {
        return twfs_id;
    }

    public String getUpdated_on() {
        return updated_on;
    }

    public String getWallet() {
        return wallet;
    }

    public boolean isAction_taken() {
        return action_taken;
    }

    public boolean isAdhoc() {
        return isAdhoc;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public boolean isShow() {
        return isShow;
    }

    public void setAction_taken(boolean action_taken) {
        this.action_taken = action_taken;
    }

    public void setAdhoc(boolean adhoc) {
        isAdhoc = adhoc;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setAttachments(String attachments) {
        this.attachments = attachments;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDraft_info(String draft_info) {
        this.draft_info = draft_info;
    }

    public void setExtraField(String extraField) {
        this.extraField = extraField;
    }

    public void setInBehalf(String inBehalf) {
        this.inBehalf = inBehalf;
    }

    public void setPolicyObj(String policyObj) {
        this.policyObj = policyObj;
    }

    public void setRequestor(String requestor) {
        this.requestor = requestor;
    }

    public void setRequestorJson(String requestorJson) {
        this.requestorJson = requestorJson;
    }

    public void setResource_id(String resource_id) {
        this.resource_id = resource_id;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setShow(boolean show) {
        isShow = show;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStatus_setting_id(String status_setting_id) {
        this.status_setting_id = status_setting_id;
    }

    public void setTrip(String trip) {
        this.trip = trip;
    }

    public void setTwf_id(String twf_id) {
        this.twf_id = twf_id;
    }

    public void setTwfs_id(String twfs_id) {
        this.twfs_id = twfs_id;
    }

    public void setUpdated_on(String updated_on) {
        this.updated_on = updated_on;
    }

    public void setWallet(String wallet) {
        this.wallet = wallet;
    }

    /**
     * Writes in the same order the Parcel constructor reads, with flags as 0 or 1 bytes. isShow is
     * not written, and the flags parameter is unused.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(amount);
        dest.writeString(status);
        dest.writeString(date);
        dest.writeString(trip);
        dest.writeString(description);
        dest.writeString(attachments);
        dest.writeString(resource_id);
        dest.writeString(twf_id);
        dest.writeString(status_setting_id);
        dest.writeString(requestor);
        dest.writeByte((byte) (action_taken ? 1 : 0));
        dest.writeByte((byte) (isSelected ? 1 : 0));
        dest.writeString(twfs_id);
        dest.writeString(updated_on);
        dest.writeString(wallet);
        dest.writeByte((byte) (isAdhoc ? 1 : 0));
        dest.writeString(inBehalf);
        dest.writeString(extraField);
        dest.writeString(draft_info);
        dest.writeString(requestorJson);
        dest.writeString(policyObj);
    }
}
