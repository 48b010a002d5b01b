/*
 * Holds a report's details as strings, flags, JSON arrays and lists, and moves a subset of them
 * through an Android Parcel. setTransactionModelsLiteJSONArray reduces a list of transaction
 * models to small JSON objects. That array, rather than the transaction lists themselves, is what
 * gets parceled, as one JSON string. The Parcel constructor reads back in exactly the order
 * writeToParcel writes, so a field added to one must be added to the other at the same position.
 * Trip ids, trip urls, attached trip ids, actions, reported trip details, both transaction lists,
 * transactions, trip dates and duration, policyApplicable, is_add_only and requestor are not
 * written, so they come back at their defaults after unparceling.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportDetailModel implements Parcelable {

    /**
     * Every value here is kept as a string exactly as it was set, including ones that look numeric
     * or boolean such as amount, editable and is_deleted; nothing in this class parses them.
     */
    private String report_id, name, desc, status, user, amount, approved_date, created_on,
            trf_id, rm_id,
            editable, extra_field, is_deleted, local_report_id, organisation, policy_json,
            updated_on, created, state_settings, trf_name, wallet, draft,
            wallet_id, tripDeatils, workflow_user_tnc, workflow_approver_tnc;
    /**
     * Both arrays live only in memory and are never written to the Parcel.
     */
    private JSONArray actionsArray, reported_trip_details;
    private ArrayList<String> trip_ids;
    private ArrayList<String> trip_urls;
    private ArrayList<String> attach_trip_ids;
    private ArrayList<TransactionModelNew> transactionModels;
    /**
     * Starts as an empty array, so writeToParcel can call toString on it even if
     * setTransactionModelsLiteJSONArray never ran. The Parcel constructor also leaves it at this
     * value when the stored text fails to parse.
     */
    JSONArray transactionModelsLiteJSONArray = new JSONArray();
    private ArrayList<TransactionListModel> listOfTransactionListModels;
    private String transactions;
    /**
     * These package-private trip fields are not parceled.
     */
    String tripFromDate, tripToDate, tripDuration;
    private boolean isAdhoc, policyApplicable, is_add_only;
    /**
     * Defaults to true for objects built with the no-argument constructor; the Parcel constructor
     * overwrites it with the stored byte.
     */
    private boolean isCommented = true;
    private String requestor;
    private boolean multipleTripAttach = false;

    public ReportDetailModel() {
        super();
    }

    public String getReport_id() {
        return report_id;
    }

    public void setReport_id(String report_id) {
        this.report_id = report_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getApproved_date() {
        return approved_date;
    }

    public void setApproved_date(String approved_date) {
        this.approved_date = approved_date;
    }

    public String getCreated_on() {
        return created_on;
    }

    public void setCreated_on(String created_on) {
        this.created_on = created_on;
    }

    public String getEditable() {
        return editable;
    }

    public void setEditable(String editable) {
        this.editable = editable;
    }

    public String getExtra_field() {
        return extra_field;
    }

    public void setExtra_field(String extra_field) {
        this.extra_field = extra_field;
    }

    public String getIs_deleted() {
        return is_deleted;
    }

    public void setIs_deleted(String is_deleted) {
        this.is_deleted = is_deleted;
    }

    public String getLocal_report_id() {
        return local_report_id;
    }

    public void setLocal_report_id(String local_report_id) {
        this.local_report_id = local_report_id;
    }

    public String getOrganisation() {
        return organisation;
    }

    public void setOrganisation(String organisation) {
        this.organisation = organisation;
    }

    public String getPolicy_json() {
        return policy_json;
    }

    public void setPolicy_json(String policy_json) {
        this.policy_json = policy_json;
    }

    public String getUpdated_on() {
        return updated_on;
    }

    public void setUpdated_on(String updated_on) {
        this.updated_on = updated_on;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getTrf_id() {
        return trf_id;
    }

    public void setTrf_id(String trf_id) {
        this.trf_id = trf_id;
    }

    public String getRm_id() {
        return rm_id;
    }

    public void setRm_id(String rm_id) {
        this.rm_id = rm_id;
    }

    public String getState_settings() {
        return state_settings;
    }

    public void setState_settings(String state_settings) {
        this.state_settings = state_settings;
    }

    /**
     * Returns the raw ArrayList type, so callers receive an unchecked list even though the setter
     * takes ArrayList<String>.
     */
    public ArrayList getTrip_ids() {
        return trip_ids;
    }

    public void setTrip_ids(ArrayList<String> trip_ids) {
        this.trip_ids = trip_ids;
    }

    public ArrayList<String> getTrip_urls() {
        return trip_urls;
    }

    public void setTrip_urls(ArrayList<String> trip_urls) {
        this.trip_urls = trip_urls;
    }

    public JSONArray getActionsArray() {
        return actionsArray;
    }

    public void setActionsArray(JSONArray actionsArray) {
        this.actionsArray = actionsArray;
    }

    public JSONArray getTransactionModelsLiteJSONArray() {
        return transactionModelsLiteJSONArray;
    }

    /**
     * Replaces the lite array rather than appending to it. For each model it builds an object with
     * txn_id, merchant, amount, currency and time, taken from that model's getters. For a list of
     * three models the result holds three objects in list order. A model whose put or getter
     * throws is skipped silently, so the array can come out shorter than the list. An empty list
     * yields an empty array. The transactionModels field itself is left unchanged.
     */
    public void setTransactionModelsLiteJSONArray(ArrayList<TransactionModelNew> transactionModels) {
        // A fresh array is created first, so a second call does not keep the objects from the
        // first call.
        this.transactionModelsLiteJSONArray = new JSONArray();

        for (int i = 0; i < transactionModels.size(); i++) {
            try {
                JSONObject tempJSONObject = new JSONObject();
                tempJSONObject.put("txn_id", transactionModels.get(i).getTxn_id());
                tempJSONObject.put("merchant", transactionModels.get(i).getPayee_merchant());
                tempJSONObject.put("amount", transactionModels.get(i).getAmount());
                tempJSONObject.put("currency", transactionModels.get(i).getCurrency());
                tempJSONObject.put("time", transactionModels.get(i).getTxn_date());
                this.transactionModelsLiteJSONArray.put(tempJSONObject);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Creates and stores an empty list on first access, so anything a caller adds to the returned
     * list stays in this model. After setTransactionModels(null), the next call creates a fresh
     * list.
     */
    public ArrayList<TransactionModelNew> getTransactionModels() {
        if (this.transactionModels == null) {
            this.transactionModels = new ArrayList<>();
        }
        return transactionModels;
    }

    public void setTransactionModels(ArrayList<TransactionModelNew> transactionModels) {
        this.transactionModels = transactionModels;
    }

    public String getTransactions() {
        return transactions;
    }

    public void setTransactions(String transactions) {
        this.transactions = transactions;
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

    public String getTripDuration() {
        return tripDuration;
    }

    public void setTripDuration(String tripDuration) {
        this.tripDuration = tripDuration;
    }

    public String getTrf_name() {
        return trf_name;
    }

    public void setTrf_name(String trf_name) {
        this.trf_name = trf_name;
    }

    public String getWallet() {
        return wallet;
    }

    public void setWallet(String wallet) {
        this.wallet = wallet;
    }

    public String getDraft() {
        return draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public String getWallet_id() {
        return wallet_id;
    }

    public void setWallet_id(String wallet_id) {
        this.wallet_id = wallet_id;
    }

    public String getTripDeatils() {
        return tripDeatils;
    }

    public void setTripDeatils(String tripDeatils) {
        this.tripDeatils = tripDeatils;
    }

    public JSONArray getReported_trip_details() {
        return reported_trip_details;
    }

    public void setReported_trip_details(JSONArray reported_trip_details) {
        this.reported_trip_details = reported_trip_details;
    }

    public boolean isAdhoc() {
        return isAdhoc;
    }

    public void setAdhoc(boolean adhoc) {
        isAdhoc = adhoc;
    }

    public ArrayList<String> getAttach_trip_ids() {
        return attach_trip_ids;
    }

    public void setAttach_trip_ids(ArrayList<String> attach_trip_ids) {
        this.attach_trip_ids = attach_trip_ids;
    }

    /**
     * Uses the same lazy pattern: the created list is stored, so later additions through the
     * returned reference persist.
     */
    public ArrayList<TransactionListModel> getListOfTransactionListModels() {
        if (listOfTransactionListModels == null) {
            listOfTransactionListModels = new ArrayList<>();
        }

        return listOfTransactionListModels;
    }

    public void setListOfTransactionListModels(ArrayList<TransactionListModel> listOfTransactionListModels) {
        this.listOfTransactionListModels = listOfTransactionListModels;
    }

    public boolean isPolicyApplicable() {
        return policyApplicable;
    }

    public void setPolicyApplicable(boolean policyApplicable) {
        this.policyApplicable = policyApplicable;
    }

    public boolean isCommented() {
        return isCommented;
    }

    public void setCommented(boolean commented) {
        isCommented = commented;
    }

    public boolean isIs_add_only() {
        return is_add_only;
    }

    public void setIs_add_only(boolean is_add_only) {
        this.is_add_only = is_add_only;
    }

    public boolean isMultipleTripAttach() {
        return multipleTripAttach;
    }

    public void setMultipleTripAttach(boolean multipleTripAttach) {
        this.multipleTripAttach = multipleTripAttach;
    }

    public String getRequestor() {
        return requestor;
    }

    public void setRequestor(String requestor) {
        this.requestor = requestor;
    }

    /**
     * Rebuilds the object field by field in writeToParcel's order. Any field not read here keeps
     * its declared initial value, for example isCommented stays true only until the byte is read.
     */
    public ReportDetailModel(Parcel in) {
        report_id = in.readString();
        name = in.readString();
        desc = in.readString();
        status = in.readString();
        user = in.readString();
        amount = in.readString();
        approved_date = in.readString();
        created_on = in.readString();
        editable = in.readString();
        extra_field = in.readString();
        is_deleted = in.readString();
        local_report_id = in.readString();
        organisation = in.readString();
        policy_json = in.readString();
        updated_on = in.readString();
        created = in.readString();
        trf_id = in.readString();
        rm_id = in.readString();
        state_settings = in.readString();
        try {
            // If the stored string is not valid JSON, the exception is swallowed and the field
            // keeps the empty array from its initializer.
            transactionModelsLiteJSONArray = new JSONArray(in.readString());
        } catch (JSONException ignored) {

        }
        // The byte is converted back to a boolean; any nonzero value means true.
        isAdhoc = in.readByte() != 0;
        trf_name = in.readString();
        wallet = in.readString();
        draft = in.readString();
        wallet_id = in.readString();
        tripDeatils = in.readString();
        isCommented = in.readByte() != 0;
        multipleTripAttach = in.readByte() != 0;
        // The approver text is read before the user text to match the write order. Swapping only
        // one side would exchange the two values.
        workflow_approver_tnc = in.readString();
        workflow_user_tnc = in.readString();
    }

    /**
     * Used by Android to recreate instances from a Parcel; newArray returns an array with every
     * slot null.
     */
    public static final Creator<ReportDetailModel> CREATOR = new Creator<ReportDetailModel>() {
        @Override
        public ReportDetailModel createFromParcel(Parcel in) {
            return new ReportDetailModel(in);
        }

        @Override
        public ReportDetailModel[] newArray(int size) {
            return new ReportDetailModel[size];
        }
    };

    public String getWorkflow_approver_tnc() {
        return workflow_approver_tnc;
    }

    public void setWorkflow_approver_tnc(String workflow_approver_tnc) {
        this.workflow_approver_tnc = workflow_approver_tnc;
    }

    public String getWorkflow_user_tnc() {
        return workflow_user_tnc;
    }

    public void setWorkflow_user_tnc(String workflow_user_tnc) {
        this.workflow_user_tnc = workflow_user_tnc;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(report_id);
        dest.writeString(name);
        dest.writeString(desc);
        dest.writeString(status);
        dest.writeString(user);
        dest.writeString(amount);
        dest.writeString(approved_date);
        dest.writeString(created_on);
        dest.writeString(editable);
        dest.writeString(extra_field);
        dest.writeString(is_deleted);
        dest.writeString(local_report_id);
        dest.writeString(organisation);
        dest.writeString(policy_json);
        dest.writeString(updated_on);
        dest.writeString(created);
        dest.writeString(trf_id);
        dest.writeString(rm_id);
        dest.writeString(state_settings);
        // The lite transaction array travels as its JSON text and is parsed back in the Parcel
        // constructor. The full transaction model lists are not written.
        dest.writeString(transactionModelsLiteJSONArray.toString());
        // Booleans are written as single bytes, 1 for true and 0 for false.
        dest.writeByte((byte) (isAdhoc ? 1 : 0));
        dest.writeString(trf_name);
        dest.writeString(wallet);
        dest.writeString(draft);
        dest.writeString(wallet_id);
        dest.writeString(tripDeatils);
        // These two bytes must stay in this order, because the constructor reads isCommented and
        // then multipleTripAttach.
        dest.writeByte((byte) (isCommented ? 1 : 0));
        dest.writeByte((byte) (multipleTripAttach ? 1 : 0));
        dest.writeString(workflow_approver_tnc);
        dest.writeString(workflow_user_tnc);
    }
}
