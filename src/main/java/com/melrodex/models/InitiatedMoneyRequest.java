/*
 * Holds one money request read from a server JSON array and passes it between Android components
 * as a Parcelable. getInitiatedMoneyRequests builds one instance per array element through the
 * setters, storing every value as a String, including nested entries such as status, approver,
 * requestor, target user, wallet and extra fields. The Parcel constructor and writeToParcel move
 * the same fifteen fields in one fixed order, so a field added to one must be added at the same
 * position in the other.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melrodex.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitiatedMoneyRequest implements Parcelable {
    private String requestAmount;
    private String statusJSONString;
    private String approvedAmount;
    private String approverJSONString;
    private String requestorJSONString;
    private boolean isRecalled;
    private String extraFieldsJSONString;
    private String approveReason;
    private String targetUserJSONString;
    private String walletJSONString;
    private String reason;
    private String reqDate;
    private String txn;
    private String updatedOn;
    private String reqId;

    /**
     * Builds one model per array element, in array order. Each element is handled in its own try
     * block, so an element that is not a JSON object, or that lacks req_date (org.json getString
     * throws JSONException then), is skipped and the rest still parse. The returned list can
     * therefore be shorter than the array, and is empty for an empty array. Only JSONException is
     * caught, so any other exception raised while reading an element leaves the method.
     */
    public static ArrayList<InitiatedMoneyRequest> getInitiatedMoneyRequests(JSONArray requestsArray) {
        ArrayList<InitiatedMoneyRequest> moneyRequests = new ArrayList<>();
        for (int i = 0; i < requestsArray.length(); i++) {
            try {
                JSONObject jsonObject = requestsArray.getJSONObject(i);
                // reqId, updatedOn and txn are not read from the element here, so they stay null
                // on the returned models unless a caller sets them.
                InitiatedMoneyRequest moneyRequest = new InitiatedMoneyRequest();
                moneyRequest.setRequestAmount(AppUtils.jsonStringOrNull(jsonObject, "req_amt"));
                moneyRequest.setStatusJSONString(AppUtils.jsonStringOrNull(jsonObject, "status"));
                moneyRequest.setApprovedAmount(AppUtils.jsonStringOrNull(jsonObject, "appr_amt"));
                moneyRequest.setApproverJSONString(AppUtils.jsonStringOrNull(jsonObject, "approver"));
                moneyRequest.setRequestorJSONString(AppUtils.jsonStringOrNull(jsonObject, "requestor"));
                moneyRequest.setRecalled(AppUtils.jsonBooleanOrFalse(jsonObject, "is_recalled"));
                moneyRequest.setExtraFieldsJSONString(AppUtils.jsonStringOrNull(jsonObject, "extra_fields"));
                moneyRequest.setApproveReason(AppUtils.jsonStringOrNull(jsonObject, "appr_reason"));
                moneyRequest.setReason(AppUtils.jsonStringOrNull(jsonObject, "reason"));
                moneyRequest.setTargetUserJSONString(AppUtils.jsonStringOrNull(jsonObject, "target_user"));
                moneyRequest.setWalletJSONString(AppUtils.jsonStringOrNull(jsonObject, "wallet"));
                // req_date is the one key read with getString rather than an or-null helper, so
                // its absence drops the element; the value is passed through
                // AppUtils.utcToLocalDateTime and that result is what reqDate holds.
                moneyRequest.setReqDate(AppUtils.utcToLocalDateTime(jsonObject.getString("req_date")));
                // The model is added only after every field is set, so a failure on req_date
                // leaves no half-filled model in the list.
                moneyRequests.add(moneyRequest);
            } catch (JSONException ignored) {
            }
        }
        return moneyRequests;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; Parcel values carry no names,
     * so a mismatch would shift values into the wrong fields without any error. The tail order
     * reqId, updatedOn, txn differs from the declaration order and must be kept as it is on both
     * sides.
     */
    protected InitiatedMoneyRequest(Parcel in) {
        requestAmount = in.readString();
        statusJSONString = in.readString();
        approvedAmount = in.readString();
        approverJSONString = in.readString();
        requestorJSONString = in.readString();
        // The boolean travels as one byte, and any non-zero byte reads back as true.
        isRecalled = in.readByte() != 0;
        extraFieldsJSONString = in.readString();
        approveReason = in.readString();
        targetUserJSONString = in.readString();
        walletJSONString = in.readString();
        reason = in.readString();
        reqDate = in.readString();
        reqId = in.readString();
        updatedOn = in.readString();
        txn = in.readString();
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel and to
     * allocate typed arrays of them.
     */
    public static final Creator<InitiatedMoneyRequest> CREATOR = new Creator<InitiatedMoneyRequest>() {
        @Override
        public InitiatedMoneyRequest createFromParcel(Parcel in) {
            return new InitiatedMoneyRequest(in);
        }

        @Override
        public InitiatedMoneyRequest[] newArray(int size) {
            return new InitiatedMoneyRequest[size];
        }
    };

    public String getApproveReason() {
        return approveReason;
    }

    public String getApprovedAmount() {
        return approvedAmount;
    }

    public String getApproverJSONString() {
        return approverJSONString;
    }

    public String getExtraFieldsJSONString() {
        return extraFieldsJSONString;
    }

    public String getReason() {
        return reason;
    }

    public String getReqDate() {
        return reqDate;
    }

    public String getReqId() {
        return reqId;
    }

    public String getRequestAmount() {
        return requestAmount;
    }

    public String getRequestorJSONString() {
        return requestorJSONString;
    }

    public String getStatusJSONString() {
        return statusJSONString;
    }

    public String getTargetUserJSONString() {
        return targetUserJSONString;
    }

    public String getTxn() {
        return txn;
    }

    public String getUpdatedOn() {
        return updatedOn;
    }

    public String getWalletJSONString() {
        return walletJSONString;
    }

    public boolean isRecalled() {
        return isRecalled;
    }

    public void setApproveReason(String approveReason) {
        this.approveReason = approveReason;
    }

    public void setApprovedAmount(String approvedAmount) {
        this.approvedAmount = approvedAmount;
    }

    public void setApproverJSONString(String approverJSONString) {
        this.approverJSONString = approverJSONString;
    }

    public void setExtraFieldsJSONString(String extraFieldsJSONString) {
        this.extraFieldsJSONString = extraFieldsJSONString;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setRecalled(boolean recalled) {
        isRecalled = recalled;
    }

    public void setReqDate(String reqDate) {
        this.reqDate = reqDate;
    }

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }

    public void setRequestAmount(String requestAmount) {
        this.requestAmount = requestAmount;
    }

    public void setRequestorJSONString(String requestorJSONString) {
        this.requestorJSONString = requestorJSONString;
    }

    public void setStatusJSONString(String statusJSONString) {
        this.statusJSONString = statusJSONString;
    }

    public void setTargetUserJSONString(String targetUserJSONString) {
        this.targetUserJSONString = targetUserJSONString;
    }

    public void setTxn(String txn) {
        this.txn = txn;
    }

    public void setUpdatedOn(String updatedOn) {
        this.updatedOn = updatedOn;
    }

    public void setWalletJSONString(String walletJSONString) {
        this.walletJSONString = walletJSONString;
    }

    public InitiatedMoneyRequest() {
    }


    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(requestAmount);
        dest.writeString(statusJSONString);
        dest.writeString(approvedAmount);
        dest.writeString(approverJSONString);
        dest.writeString(requestorJSONString);
        // Written as 1 or 0 to match the readByte check in the Parcel constructor.
        dest.writeByte((byte) (isRecalled ? 1 : 0));
        dest.writeString(extraFieldsJSONString);
        dest.writeString(approveReason);
        dest.writeString(targetUserJSONString);
        dest.writeString(walletJSONString);
        dest.writeString(reason);
        dest.writeString(reqDate);
        dest.writeString(reqId);
        dest.writeString(updatedOn);
        dest.writeString(txn);
    }
}
