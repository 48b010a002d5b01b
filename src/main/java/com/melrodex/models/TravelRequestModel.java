/*
 * Holds one travel request and passes it between Android components as a Parcelable. Its state
 * covers identifiers, status and reasons, two expense lists, configuration arrays, trip dates and
 * an optional linked request of the same type. The Parcel constructor and writeToParcel share one
 * field order, and the linked request is nested recursively through writeParcelable and
 * readParcelable. Only part of the state travels this way. tr_values, travel_config,
 * travel_config_without_policy, tripFromDate and tripToDate are not written, so a copy rebuilt
 * from a parcel has them null.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class TravelRequestModel implements Parcelable {


    /**
     * Rebuilds instances through the protected Parcel constructor. Nested TravelRequestModel
     * values are also created through it when linkedTravelRequest is read.
     */
    public static final Creator<TravelRequestModel> CREATOR = new Creator<TravelRequestModel>() {
        @Override
        public TravelRequestModel createFromParcel(Parcel in) {
            return new TravelRequestModel(in);
        }

        @Override
        public TravelRequestModel[] newArray(int size) {
            return new TravelRequestModel[size];
        }
    };
    String tr_id, te_id, status, requestType, reason, linked, cancel_reason;
    HashMap<String, JSONArray> tr_values;
    /**
     * tr_expenses holds transactions directly, while expenses wraps each transaction in a
     * TravelExpense with travel fields. Both are parcelled as typed lists.
     */
    ArrayList<TransactionModelNew> tr_expenses;
    ArrayList<TravelExpense> expenses;
    boolean isModifiable, isPolicyVoilated;
    JSONArray travel_config, travel_config_without_policy;
    /**
     * Has the same type as this class, so a chain of linked requests is parcelled depth-first,
     * with each level adding one nested object.
     */
    TravelRequestModel linkedTravelRequest;
    String tripToDate,tripFromDate;

    /**
     * Leaves all references null and both flags false.
     */
    public TravelRequestModel() {
        super();
    }

    protected TravelRequestModel(Parcel in) {
        tr_id = in.readString();
        te_id = in.readString();
        // createTypedArrayList builds elements through each type's CREATOR and returns null when
        // writeTypedList was given null, so these lists can be null after unparcelling.
        tr_expenses = in.createTypedArrayList(TransactionModelNew.CREATOR);
        expenses = in.createTypedArrayList(TravelExpense.CREATOR);
        status = in.readString();
        requestType = in.readString();
        // A non-zero byte is true, matching the 1 or 0 written for isModifiable and
        // isPolicyVoilated.
        isModifiable = in.readByte() != 0;
        reason = in.readString();
        linked = in.readString();
        isPolicyVoilated = in.readByte() != 0;
        cancel_reason = in.readString();
        // Read last, matching its last position in writeToParcel; a null here ends the chain of
        // linked requests.
        linkedTravelRequest = in.readParcelable(TravelRequestModel.class.getClassLoader());
    }

    public String getCancel_reason() {
        return cancel_reason;
    }

    public ArrayList<TravelExpense> getExpenses() {
        return expenses;
    }

    public String getLinked() {
        return linked;
    }

    public TravelRequestModel getLinkedTravelRequest() {
        return linkedTravelRequest;
    }

    public String getReason() {
        return reason;
    }

    public String getRequestType() {
        return requestType;
    }

    public String getStatus() {
        return status;
    }

    public String getTe_id() {
        return te_id;
    }

    public ArrayList<TransactionModelNew> getTr_expenses() {
        return tr_expenses;
    }

    public String getTr_id() {
        return tr_id;
    }

    public HashMap<String, JSONArray> getTr_values() {
        return tr_values;
    }

    public JSONArray getTravel_config() {
        return travel_config;
    }

    public JSONArray getTravel_config_without_policy() {
        return travel_config_without_policy;
    }

    public boolean isModifiable() {
        return isModifiable;
    }

    public boolean isPolicyVoilated() {
        return isPolicyVoilated;
    }

    public void setCancel_reason(String cancel_reason) {
        this.cancel_reason = cancel_reason;
    }

    public void setExpenses(ArrayList<TravelExpense> expenses) {
        this.expenses = expenses;
    }

    public void setLinked(String linked) {
        this.linked = linked;
    }

    public void setLinkedTravelRequest(TravelRequestModel linkedTravelRequest) {
        this.linkedTravelRequest = linkedTravelRequest;
    }

    public void setModifiable(boolean modifiable) {
        isModifiable = modifiable;
    }

    public void setPolicyVoilated(boolean policyVoilated) {
        isPolicyVoilated = policyVoilated;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTe_id(String te_id) {
        this.te_id = te_id;
    }

    public void setTr_expenses(ArrayList<TransactionModelNew> tr_expenses) {
        this.tr_expenses = tr_expenses;
    }

    public void setTr_id(String tr_id) {
        this.tr_id = tr_id;
    }

    public void setTr_values(HashMap<String, JSONArray> tr_values) {
        this.tr_values = tr_values;
    }

    public void setTravel_config(JSONArray travel_config) {
        this.travel_config = travel_config;
    }

    public void setTravel_config_without_policy(JSONArray travel_config_without_policy) {
        this.travel_config_without_policy = travel_config_without_policy;
    }

    public String getTripFromDate() {
        return tripFromDate;
    }

    public String getTripToDate() {
        return tripToDate;
    }

    public void setTripFromDate(String tripFromDate) {
        this.tripFromDate = tripFromDate;
    }

    public void setTripToDate(String tripToDate) {
        this.tripToDate = tripToDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order identical to the Parcel constructor: two ids, two typed lists, status,
        // requestType, isModifiable, reason, linked, isPolicyVoilated, cancel_reason, then the
        // linked request.
        dest.writeString(tr_id);
        dest.writeString(te_id);
        dest.writeTypedList(tr_expenses);
        dest.writeTypedList(expenses);
        dest.writeString(status);
        dest.writeString(requestType);
        dest.writeByte((byte) (isModifiable ? 1 : 0));
        dest.writeString(reason);
        dest.writeString(linked);
        dest.writeByte((byte) (isPolicyVoilated ? 1 : 0));
        dest.writeString(cancel_reason);
        dest.writeParcelable(linkedTravelRequest, flags);
    }
}
