/*
 * Holds one report's list-level fields and carries most of them through an Android Parcel. It also
 * maps the status code to an edit decision and to a colored label on a TextView. Status codes are
 * strings, and both isEditable and showStatus compare status against fixed codes, so the two must
 * be changed together. The Parcel constructor reads fields in writeToParcel's order. isSelected,
 * isCheck, isTripSelected, statusObject and isPolicy are not parceled and come back at their
 * defaults.
 */
package com.melrodex.models;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.melrodex.android.v2.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class ReportModel implements Parcelable {
    /**
     * All of these are plain strings stored as given, including numeric-looking ones such as
     * amount, date, time and tansCount.
     */
    private String id, user, amount, organisation, extraFieldsJson, localId, name, desc,
            tids, date, time, commentsA, commentsV, link, status, reportSync, timeStamp, error, errorString,
            twf_id, state_settings, approvalStatus, wallet, tansCount;
    /**
     * editable is a stored flag separate from isEditable(), which works out editability from
     * status alone. isSelected starts false and is not parceled.
     */
    private boolean editable, isSelected = false;
    private boolean isCheck;
    private boolean isTripSelected;
    private JSONObject statusObject;
    /**
     * These package-private fields have no modifier; policyArray is created lazily by its getter.
     */
    ArrayList<String> policyArray;
    boolean multipleTripattach;
    boolean isPolicy;

    public ReportModel() {

    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCommentsA() {
        return commentsA;
    }

    public void setCommentsA(String commentsA) {
        this.commentsA = commentsA;
    }

    public String getCommentsV() {
        return commentsV;
    }

    public void setCommentsV(String commentsV) {
        this.commentsV = commentsV;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * Returns the stored flag. isEditable() may give a different answer, because it looks only at
     * status.
     */
    public boolean getEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public String getExtraFieldsJson() {
        return extraFieldsJson;
    }

    public void setExtraFieldsJson(String extraFieldsJson) {
        this.extraFieldsJson = extraFieldsJson;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOrganisation() {
        return organisation;
    }

    public void setOrganisation(String organisation) {
        this.organisation = organisation;
    }

    public String getReportSync() {
        return reportSync;
    }

    public void setReportSync(String reportSync) {
        this.reportSync = reportSync;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }


    public String getTwf_id() {
        return twf_id;
    }

    public void setTwf_id(String twf_id) {
        this.twf_id = twf_id;
    }

    public String getState_settings() {
        return state_settings;
    }

    public void setState_settings(String state_settings) {
        this.state_settings = state_settings;
    }

    public String getApprovalStatus() {
        return approvalStatus;
    }

    public void setApprovalStatus(String approvalStatus) {
        this.approvalStatus = approvalStatus;
    }

    public String getWallet() {
        return wallet;
    }

    public void setWallet(String wallet) {
        this.wallet = wallet;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getTids() {
        return tids;
    }

    public void setTids(String tids) {
        this.tids = tids;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }


    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public JSONObject getStatusObject() {
        return statusObject;
    }

    public void setStatusObject(JSONObject statusObject) {
        this.statusObject = statusObject;
    }

    /**
     * Creates and stores an empty list when the field is null, so callers never get null. This
     * also covers the null that unparceling yields when a null list was written.
     */
    public ArrayList<String> getPolicyArray() {
        if (policyArray == null)
            policyArray = new ArrayList<>();
        return policyArray;
    }

    public void setPolicyArray(ArrayList<String> policyArray) {
        this.policyArray = policyArray;
    }

    public boolean isMultipleTripattach() {
        return multipleTripattach;
    }

    public void setMultipleTripattach(boolean multipleTripattach) {
        this.multipleTripattach = multipleTripattach;
    }

    public boolean isPolicy() {
        return isPolicy;
    }

    public void setPolicy(boolean policy) {
        isPolicy = policy;
    }

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    public String getTansCount() {
        return tansCount;
    }

    public void setTansCount(String tansCount) {
        this.tansCount = tansCount;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isTripSelected() {
        return this.isTripSelected;
    }

    public void setTripSelected(boolean tripSelected) {
        this.isTripSelected = tripSelected;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. editable is the fourth item,
     * read as one byte between the amount and organisation strings.
     */
    public ReportModel(Parcel in) {
        id = in.readString();
        user = in.readString();
        amount = in.readString();
        editable = in.readByte() != 0;
        organisation = in.readString();
        extraFieldsJson = in.readString();
        localId = in.readString();
        name = in.readString();
        desc = in.readString();
        tids = in.readString();
        date = in.readString();
        time = in.readString();
        commentsA = in.readString();
        commentsV = in.readString();
        link = in.readString();
        status = in.readString();
        reportSync = in.readString();
        timeStamp = in.readString();
        error = in.readString();
        errorString = in.readString();
        twf_id = in.readString();
        state_settings = in.readString();
        approvalStatus = in.readString();
        wallet = in.readString();
        tansCount = in.readString();
        // Returns null when writeStringList was given null; getPolicyArray then supplies an empty
        // list.
        policyArray = in.createStringArrayList();
        // multipleTripattach is the last item written, so it is read last.
        multipleTripattach = in.readByte() != 0;
    }

    /**
     * Android uses this to rebuild instances; newArray only allocates an array whose slots are
     * null.
     */
    public static final Creator<ReportModel> CREATOR = new Creator<ReportModel>() {
        @Override
        public ReportModel createFromParcel(Parcel in) {
            return new ReportModel(in);
        }

        @Override
        public ReportModel[] newArray(int size) {
            return new ReportModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(user);
        dest.writeString(amount);
        // Written as one byte at the same position the constructor reads it.
        dest.writeByte((byte) (editable ? 1 : 0));
        dest.writeString(organisation);
        dest.writeString(extraFieldsJson);
        dest.writeString(localId);
        dest.writeString(name);
        dest.writeString(desc);
        dest.writeString(tids);
        dest.writeString(date);
        dest.writeString(time);
        dest.writeString(commentsA);
        dest.writeString(commentsV);
        dest.writeString(link);
        dest.writeString(status);
        dest.writeString(reportSync);
        dest.writeString(timeStamp);
        dest.writeString(error);
        dest.writeString(errorString);
        dest.writeString(twf_id);
        dest.writeString(state_settings);
        dest.writeString(approvalStatus);
        dest.writeString(wallet);
        dest.writeString(tansCount);
        // A null list is written as a marker that reads back as null rather than as an empty list.
        dest.writeStringList(policyArray);
        dest.writeByte((byte) (multipleTripattach ? 1 : 0));
    }

    /**
     * Returns true when status is null or holds any code other than "0", "1", "2" or "4". For
     * example, "3" or "7" gives true, while "2" gives false. Because && binds tighter than ||, the
     * null check is evaluated first and stops before equals can be called on null. The stored
     * editable flag is not consulted.
     */
    public boolean isEditable() {
        return this.getStatus() == null ||
                !this.getStatus().equals("0") &&
                        !this.getStatus().equals("1") &&
                        !this.getStatus().equals("2") &&
                        !this.getStatus().equals("4");
    }

    /**
     * Does nothing when status is null, so the view keeps its previous text and visibility.
     * Otherwise known codes set both a color and a label. For an unknown code such as "6", the raw
     * status string is shown and the text color is left as it was.
     */
    public void showStatus(Activity activity, TextView holder) {
        if (this.status != null) {
            // Unknown codes are shown as the raw status value
            String stats = this.status;
            // The codes are compared as strings, so "0" matches but " 0" or "00" fall through to
            // the raw-value case.
            if (this.status.equals("0")) {
                holder.setTextColor(activity.getResources().getColor(R.color.approve_green));
                stats = "VERIFIED";

            } else

            if (this.status.equals("1")) {
                holder.setTextColor(activity.getResources().getColor(R.color.approve_green));
                stats = "APPROVED";

            }
            else if (this.status.equals("2")) {
                holder.setTextColor(activity.getResources().getColor(R.color.pending_orange));
                stats = "PENDING";

            } else if (this.status.equals("3")) {
                holder.setTextColor(activity.getResources().getColor(R.color.info_grey));
                stats = "SAVED";

            } else if (this.status.equals("4")) {
                holder.setTextColor(activity.getResources().getColor(R.color.failure));
                stats = "PARTIALLY APROVED";

            } else if (this.status.equals("5")) {
                holder.setTextColor(activity.getResources().getColor(R.color.failure));
                stats = "PARTIALLY VERIFIED";

            } else if (this.status.equals("7")) {
                holder.setTextColor(activity.getResources().getColor(R.color.failure));
                stats = "DECLINED";

            } else if (this.status.equals("-1")) {
                holder.setTextColor(activity.getResources().getColor(R.color.info_grey));
                stats = "WAITING";

            }
            // Visibility is set after the chain, so every non-null status, known or unknown, makes
            // the view visible.
            holder.setVisibility(View.VISIBLE);
            holder.setText(stats);
        }
    }
}
