/*
 * Represents one delegation record parsed from a JSON object, carrying dates, role, status text,
 * reason, the other party's name, id, email and mobile, and whether it is active. parseJson is the
 * entry point. Its isDelegator argument picks which nested user object supplies the contact
 * fields, and enable_switch decides both the switch flag and the Active/History grouping. The
 * model is Parcelable, and two helpers build display suffixes from email and role.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.databinding.BaseObservable;

import com.melrodex.utils.MelrodexUtils;

import org.json.JSONObject;

/**
 * Fields are package-private, so classes in com.melrodex.models can read and write them without
 * going through the setters.
 */
public class DelegationModel extends BaseObservable implements Parcelable {

    String deligatedOn;
    String userName;
    String userId;
    String deligationId;
    String fromDate;
    String toDate;
    String role;
    String status;
    String reason;
    boolean isSwitchEnabled;
    int type;
    String typeDelegated;
    int isDelegator;
    String mobile;
    String email;


    /**
     * isDelegator 0 reads the nested "delegator" object, and any other value reads "delegated";
     * the argument is also stored as given. Some JSON keys map to differently named fields:
     * created_on to deligatedOn, id to deligationId, message to status, role_type to role.
     */
    public static DelegationModel parseJson(JSONObject jsonObject, int isDelegator) {
        DelegationModel delegationModel = new DelegationModel();
        delegationModel.setDeligatedOn(MelrodexUtils.jsonStringOrNull(jsonObject, "created_on"));
        delegationModel.setDeligationId(MelrodexUtils.jsonStringOrNull(jsonObject, "id"));
        delegationModel.setFromDate(MelrodexUtils.jsonStringOrNull(jsonObject, "from"));
        delegationModel.setToDate(MelrodexUtils.jsonStringOrNull(jsonObject, "to"));
        delegationModel.setRole(MelrodexUtils.jsonStringOrNull(jsonObject, "role_type"));
        delegationModel.setStatus(MelrodexUtils.jsonStringOrNull(jsonObject, "message"));
        delegationModel.setReason(MelrodexUtils.jsonStringOrNull(jsonObject, "reason"));
        String type = isDelegator == 0 ? "delegator" : "delegated";
        JSONObject userObject = MelrodexUtils.jsonObjectOrNull(jsonObject, type);
        // When enable_switch is true the record gets type 0 and the label "Active"; when false it
        // gets type 1 and "History". The same key also sets isSwitchEnabled below, so after
        // parsing, type 0 pairs with an enabled switch.
        if (MelrodexUtils.jsonBooleanOrTrue(jsonObject, "enable_switch")) {
            delegationModel.setType(0);
            delegationModel.setTypeDelegated("Active");
        } else {
            delegationModel.setType(1);
            delegationModel.setTypeDelegated("History");
        }
        // Name and user id are set only when the nested object exists; otherwise they stay null.
        if (userObject != null) {
            delegationModel.setUserName(MelrodexUtils.jsonStringOrNull(userObject, "name"));
            delegationModel.setUserId(MelrodexUtils.jsonStringOrNull(userObject, "user_id"));
        }
        delegationModel.setSwitchEnabled(MelrodexUtils.jsonBooleanOrTrue(jsonObject, "enable_switch"));
        delegationModel.setIsDelegator(isDelegator);

        delegationModel.setEmail(MelrodexUtils.jsonStringOrNull(userObject, "email_id"));
        delegationModel.setMobile(MelrodexUtils.jsonStringOrNull(userObject, "mobile_number"));
        return delegationModel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deligatedOn);
        dest.writeString(userName);
        dest.writeString(userId);
        dest.writeString(deligationId);
        dest.writeString(fromDate);
        dest.writeString(toDate);
        dest.writeString(role);
        dest.writeString(status);
        dest.writeString(reason);
        dest.writeInt(isSwitchEnabled ? 1 : 0);
        dest.writeInt(type);
        dest.writeString(typeDelegated);
        dest.writeInt(isDelegator);
        dest.writeString(mobile);
        dest.writeString(email);
    }

    public static final Creator<DelegationModel> CREATOR = new Creator<DelegationModel>() {
        @Override
        public DelegationModel createFromParcel(Parcel in) {
            return new DelegationModel(in);
        }

        @Override
        public DelegationModel[] newArray(int size) {
            return new DelegationModel[size];
        }
    };

    /**
     * Returns " (" + email + ")" with a leading space when email is set, or "" when it is null, so
     * the result can be appended straight after a name.
     */
    public String getDelegationEmailDetails() {
        String delegationDetails = "";
        if (getEmail() != null) {
            delegationDetails += " (" + getEmail() + ")";
        }
        return delegationDetails;
    }

    /**
     * Returns ", " plus the role when it is set, e.g. role "manager" gives ", manager"; a null
     * role gives "".
     */
    public String getDelegationRoleDetails() {
        String delegationDetails = "";
        if (getRole() != null) {
            delegationDetails += ", " + getRole();
        }
        return delegationDetails;
    }

    public String getDeligatedOn() {
        return deligatedOn;
    }

    public String getDeligationId() {
        return deligationId;
    }

    public String getEmail() {
        return email;
    }

    public String getFromDate() {
        return fromDate;
    }

    public int getIsDelegator() {
        return isDelegator;
    }

    public String getMobile() {
        return mobile;
    }

    public String getReason() {
        return reason;
    }

    public String getRole() {
        return role;
    }

    public String getStatus() {
        return status;
    }

    public String getToDate() {
        return toDate;
    }

    public int getType() {
        return type;
    }

    public String getTypeDelegated() {
        return typeDelegated;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isSwitchEnabled() {
        return isSwitchEnabled;
    }

    public void setDeligatedOn(String deligatedOn) {
        this.deligatedOn = deligatedOn;
    }

    public void setDeligationId(String deligationId) {
        this.deligationId = deligationId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    public void setIsDelegator(int isDelegator) {
        this.isDelegator = isDelegator;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSwitchEnabled(boolean switchEnabled) {
        isSwitchEnabled = switchEnabled;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTypeDelegated(String typeDelegated) {
        this.typeDelegated = typeDelegated;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Reads the fields in writeToParcel's order; isSwitchEnabled is true for any nonzero int.
     */
    protected DelegationModel(Parcel in) {
        deligatedOn = in.readString();
        userName = in.readString();
        userId = in.readString();
        deligationId = in.readString();
        fromDate = in.readString();
        toDate = in.readString();
        role = in.readString();
        status = in.readString();
        reason = in.readString();
        isSwitchEnabled = in.readInt() != 0;
        type = in.readInt();
        typeDelegated = in.readString();
        isDelegator = in.readInt();
        mobile = in.readString();
        email = in.readString();
    }

    /**
     * Public no-arg constructor used by parseJson; every field starts null, false or 0.
     */
    public DelegationModel() {
    }
}
