/*
 * Holds one trip request's id, request type, linked trip, modify and cancel reasons, existence and
 * modified flags, and a transaction count. It also carries travel config trees, both as a single
 * list and as a map of lists, together with a modification-detail JSON object. isConfigDeleted
 * reads that object to tell whether a given key is marked deleted. Only the eight scalar fields go
 * into the parcel, so the config list, config map, modification object and both trip dates come
 * back null after unparcelling.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melrodex.utils.MelrodexUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class TripModel implements Parcelable {
    String tr_id, requestType, tripLinked, modifyReason, cancelReason;
    boolean isExist, isModified;
    int transactionCount;
    ArrayList<TRFConfigTreeModel> travelConfig;
    JSONObject modificationDetailObject;
    HashMap<String, ArrayList<TRFConfigTreeModel>> travelConfigs;
    /**
     * Trip dates are kept as strings with no parsing or format check.
     */
    String tripFromDate, tripToDate;

    public String getTripFromDate() {
        return tripFromDate;
    }

    public void setTripFromDate(String tripFromDate) {
        this.tripFromDate = tripFromDate;
    }

    public String getTripToDate() {
        return tripToDate;
    }

    public void setTripToDate(String tripToDate) {
        this.tripToDate = tripToDate;
    }

    /**
     * Gives true only when the modification object is set, contains the key and holds "DELETED"
     * under it in any letter case; for example, {"hotel":"deleted"} with value "hotel" gives true.
     * A missing object or key gives false before the value is read, and trip must be non-null.
     */
    public static boolean isConfigDeleted(TripModel trip, String value) {
        return trip.getModificationDetailObject() != null && trip.getModificationDetailObject().has(value) && MelrodexUtils.jsonStringOrNull(trip.getModificationDetailObject(), value).equalsIgnoreCase("DELETED");
    }

    /**
     * Reads in the same order as writeToParcel; the two methods must change together, or every
     * later field is read from the wrong slot.
     */
    protected TripModel(Parcel in) {
        tr_id = in.readString();
        isExist = in.readByte() != 0;
        transactionCount = in.readInt();
        requestType = in.readString();
        tripLinked = in.readString();
        modifyReason = in.readString();
        cancelReason = in.readString();
        isModified = in.readByte() != 0;
    }

    public static final Creator<TripModel> CREATOR = new Creator<TripModel>() {
        @Override
        public TripModel createFromParcel(Parcel in) {
            return new TripModel(in);
        }

        @Override
        public TripModel[] newArray(int size) {
            return new TripModel[size];
        }
    };

    public HashMap<String, ArrayList<TRFConfigTreeModel>> getTravelConfigs() {
        return travelConfigs;
    }

    public void setTravelConfigs(HashMap<String, ArrayList<TRFConfigTreeModel>> travelConfigs) {
        this.travelConfigs = travelConfigs;
    }


    public TripModel() {

    }

    public String getTr_id() {
        return tr_id;
    }

    public boolean isExist() {
        return isExist;
    }

    public void setExist(boolean exist) {
        isExist = exist;
    }

    public int getTransactionCount() {
        return transactionCount;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public String getTripLinked() {
        return tripLinked;
    }

    public void setTripLinked(String tripLinked) {
        this.tripLinked = tripLinked;
    }

    public String getModifyReason() {
        return modifyReason;
    }

    public void setModifyReason(String modifyReason) {
        this.modifyReason = modifyReason;
    }

    public String getCancelReason() {
        return cancelReason;
    }

    public void setCancelReason(String cancelReason) {
        this.cancelReason = cancelReason;
    }

    public boolean isModified() {
        return isModified;
    }

    public void setModified(boolean modified) {
        isModified = modified;
    }

    public void setTr_id(String tr_id) {
        this.tr_id = tr_id;
    }

    public void setTransactionCount(int transactionCount) {
        this.transactionCount = transactionCount;
    }

    public ArrayList<TRFConfigTreeModel> getTravelConfig() {
        return travelConfig;
    }

    public void setTravelConfig(ArrayList<TRFConfigTreeModel> travelConfig) {
        this.travelConfig = travelConfig;
    }

    public JSONObject getModificationDetailObject() {
        return modificationDetailObject;
    }

    public void setModificationDetailObject(JSONObject modificationDetailObject) {
        this.modificationDetailObject = modificationDetailObject;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tr_id);
        // Both flags are stored as one byte each, 1 or 0, and the constructor reads any non-zero
        // byte as true.
        dest.writeByte((byte) (isExist ? 1 : 0));
        dest.writeInt(transactionCount);
        dest.writeString(requestType);
        dest.writeString(tripLinked);
        dest.writeString(modifyReason);
        dest.writeString(cancelReason);
        dest.writeByte((byte) (isModified ? 1 : 0));
    }
}
