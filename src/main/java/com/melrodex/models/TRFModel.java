/*
 * Holds one travel request form record as plain fields with getters and setters, and lets Android
 * pass it between components by flattening it into a Parcel. writeToParcel writes a fixed sequence
 * of strings, one-byte booleans, an int and a string list, and the Parcel constructor reads that
 * same sequence back, so the two must stay in step. Only part of the state travels this way: trs,
 * trips, isShow, the trip duration and date strings, isPolicy and approvedAmount are never
 * written, so a copy rebuilt from a parcel has them null or false. The trips and policyArray
 * getters create and keep an empty list on first use.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class TRFModel implements Parcelable{
    private String trfId;
    private boolean contact_travel_admin, contact_city_admin, advance_request;
    private String description, trfName, createdDate;
    private String requestor;
    private String state_setting_id;
    private String twf_id;
    private String extraField;
    private String requestor_id;
    private boolean isSelected,isCompleted;
    /**
     * Not written to the parcel, so after a round trip through a Parcel this is null.
     */
    private ArrayList<TravelRequestModel> trs;

    private String cardLoad;
    private String
            updated_on;
    /**
     * Not parceled; getTrips replaces a null value with a stored empty list.
     */
    private ArrayList<TripModel> trips;
    /**
     * Kept apart from trips: nothing here updates it when trips changes, so it can differ from
     * trips.size(). It is the only int in the parcel layout.
     */
    private int numberOfTrip = 0;
    /**
     * Not parceled, so a rebuilt copy always starts with this false.
     */
    private boolean isShow;
    private boolean isModify;
    private boolean isReportAttached;
    private String draft;
    private boolean adhoc;
    /**
     * Parceled as a string list. getPolicyArray swaps a null value for a stored empty list.
     */
    ArrayList<String> policyArray;
    String objectData;
    /**
     * These three trip strings and the isPolicy and approvedAmount fields below are not parceled.
     */
    String tripDuration;
    String tripFromDate;
    String tripToDate;
   String status;
    boolean isPolicy;

    String approvedAmount;
    /**
     * Leaves every string and list null, every flag false and numberOfTrip at 0.
     */
    public TRFModel()
    {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, starting with status; adding,
     * removing or reordering a field on one side only would shift every later read onto the wrong
     * value.
     */
    protected TRFModel(Parcel in) {
        status = in.readString();
        trfId = in.readString();
        // Booleans travel as one byte, 1 for true and 0 for false, so any nonzero byte reads back
        // as true.
        contact_travel_admin = in.readByte() != 0;
        contact_city_admin = in.readByte() != 0;
        description = in.readString();
        advance_request = in.readByte() != 0;
        trfName = in.readString();
        createdDate = in.readString();
        requestor = in.readString();
        state_setting_id = in.readString();
        twf_id = in.readString();
        extraField = in.readString();
        requestor_id = in.readString();
        isSelected = in.readByte() != 0;
        isCompleted = in.readByte() != 0;
        cardLoad = in.readString();
        updated_on = in.readString();
        numberOfTrip = in.readInt();
        isModify = in.readByte() != 0;
        isReportAttached = in.readByte() != 0;
        draft = in.readString();
        adhoc = in.readByte() != 0;
        // Parcel gives back null here when a null list was written, not an empty list.
        policyArray = in.createStringArrayList();
        objectData = in.readString();

    }

    /**
     * Android looks up this static CREATOR to rebuild TRFModel objects and arrays from a Parcel.
     */
    public static final Creator<TRFModel> CREATOR = new Creator<TRFModel>() {
        @Override
        public TRFModel createFromParcel(Parcel in) {
            return new TRFModel(in);
        }

        @Override
        public TRFModel[] newArray(int size) {
            // The array's slots all start null; the caller fills them.
            return new TRFModel[size];
        }
    };

    public String getStatus() {
        return status;
    }

    public String getTrfId() {
        return trfId;
    }

    public boolean isContact_travel_admin() {
        return contact_travel_admin;
    }

    public boolean isContact_city_admin() {
        return contact_city_admin;
    }

    public String getDescription() {
        return description;
    }

    public boolean isAdvance_request() {
        return advance_request;
    }

    public ArrayList<TravelRequestModel> getTrs() {
        return trs;
    }

    public String getTrfName() {
        return trfName;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getRequestor() {
        return requestor;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public String getState_setting_id() {
        return state_setting_id;
    }

    public String getTwf_id() {
        return twf_id;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public String getExtraField() {
        return extraField;
    }

    public String getCardLoad() {
        return cardLoad;
    }

    public void setCardLoad(String cardLoad) {
        this.cardLoad = cardLoad;
    }

    public void setRequestor_id(String requestor_id) {
        this.requestor_id = requestor_id;
    }

    public String getRequestor_id() {
        return requestor_id;
    }

    public void setExtraField(String extraField) {
        this.extraField = extraField;
    }

    public String getUpdated_on() {
        return updated_on;
    }

    /**
     * Creates the list on the first call and stores it, so later calls return the same instance
     * and items a caller adds stay in this model; this never returns null, even after
     * setTrips(null).
     */
    public ArrayList<TripModel> getTrips() {
        if (trips == null)
            trips = new ArrayList<>();
        return trips;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public void setCompleted(boolean completed) {
        isCompleted = completed;
    }

    public void setTwf_id(String twf_id) {
        this.twf_id = twf_id;
    }

    /**
     * Returns the stored counter, which setNumberOfTrip and the parcel set; it is not counted from
     * trips.
     */
    public int getNumberOfTrip() {
        return numberOfTrip;
    }

    public void setNumberOfTrip(int numberOfTrip) {
        this.numberOfTrip = numberOfTrip;
    }

    public boolean isShow() {
        return isShow;
    }

    public void setShow(boolean show) {
        isShow = show;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTrfId(String trfId) {
        this.trfId = trfId;
    }

    public void setContact_travel_admin(boolean contact_travel_admin) {
        this.contact_travel_admin = contact_travel_admin;
    }

    public void setContact_city_admin(boolean contact_city_admin) {
        this.contact_city_admin = contact_city_admin;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAdvance_request(boolean advance_request) {
        this.advance_request = advance_request;
    }

    public void setTrs(ArrayList<TravelRequestModel> trs) {
        this.trs = trs;
    }

    public void setTrfName(String trfName) {
        this.trfName = trfName;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public void setRequestor(String requestor) {
        this.requestor = requestor;
    }

    public void setState_setting_id(String state_setting_id) {
        this.state_setting_id = state_setting_id;
    }

    public void setUpdated_on(String updated_on) {
        this.updated_on = updated_on;
    }

    /**
     * Keeps the caller's list itself, so later changes the caller makes to that list show through
     * getTrips.
     */
    public void setTrips(ArrayList<TripModel> trips) {
        this.trips = trips;
    }

    public boolean isModify() {
        return isModify;
    }

    public void setModify(boolean modify) {
        isModify = modify;
    }

    public boolean isReportAttached() {
        return isReportAttached;
    }

    public void setReportAttached(boolean reportAttached) {
        isReportAttached = reportAttached;
    }

    public boolean isAdhoc() {
        return adhoc;
    }

    public void setAdhoc(boolean adhoc) {
        this.adhoc = adhoc;
    }

    public String getDraft() {
        return draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    /**
     * Same lazy rule as getTrips: the empty list is stored, so additions made through the returned
     * list are kept and parceled.
     */
    public ArrayList<String> getPolicyArray() {
        if(policyArray==null)
        {
            policyArray=new ArrayList<>();
        }
        return policyArray;


        }

    public void setPolicyArray(ArrayList<String> policyArray) {
        this.policyArray = policyArray;
    }

    public String getObjectData() {
        return objectData;
    }
    public void setObjectData(String ObjectData) {
        this.objectData=ObjectData;

    }
    public String getTripDuration() {
        return tripDuration;
    }

    public void setTripDuration(String tripDuration) {
        this.tripDuration = tripDuration;
    }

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

    public String getApprovedAmount() {
        return approvedAmount;
    }

    public void setApprovedAmount(String approvedAmount) {
        this.approvedAmount = approvedAmount;
    }

    public boolean isPolicy() {
        return isPolicy;
    }

    public void setPolicy(boolean policy) {
        isPolicy = policy;
    }

    @Override
    public int describeContents() {
        // 0 means the flattened data holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor field for field; status goes first.
        dest.writeString(status);
        dest.writeString(trfId);
        dest.writeByte((byte) (contact_travel_admin ? 1 : 0));
        dest.writeByte((byte) (contact_city_admin ? 1 : 0));
        dest.writeString(description);
        dest.writeByte((byte) (advance_request ? 1 : 0));
        dest.writeString(trfName);
        dest.writeString(createdDate);
        dest.writeString(requestor);
        dest.writeString(state_setting_id);
        dest.writeString(twf_id);
        dest.writeString(extraField);
        dest.writeString(requestor_id);
        dest.writeByte((byte) (isSelected ? 1 : 0));
        dest.writeByte((byte) (isCompleted ? 1 : 0));
        dest.writeString(cardLoad);
        dest.writeString(updated_on);
        dest.writeInt(numberOfTrip);
        dest.writeByte((byte) (isModify ? 1 : 0));
        dest.writeByte((byte) (isReportAttached ? 1 : 0));
        dest.writeString(draft);
        // isAdhoc() just returns the adhoc field, so this writes the same byte as using the field
        // directly.
        dest.writeByte((byte) (isAdhoc() ? 1 : 0));
        // A null list is written so that it reads back as null in the constructor.
        dest.writeStringList(policyArray);
        dest.writeString(objectData);
    }
}
