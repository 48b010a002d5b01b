/*
 * Holds one transaction record as a mutable bean, with most values kept as strings, and passes it
 * between Android components as a Parcelable. A Parcel carries no field names, so the Parcel
 * constructor and writeToParcel must read and write the same fields in the same order. A few
 * helpers derive display or filter values from stored fields. getCategoryText parses the category
 * JSON. getTitle, isCash and isCredit match prefixes and suffixes of transtype, and isLocal checks
 * a suffix of transactionid.
 */
package com.melrodex.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.melrodex.android.v2.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The getters and setters carry no logic. The derived methods below read the same fields, so
 * setting transtype, name, category or transactionid changes what they return.
 */
public class TransactionModel implements Parcelable {

    /**
     * Android's Parcelable mechanism looks up this static field to rebuild instances.
     * createFromParcel delegates to the Parcel constructor, and newArray only allocates an empty
     * typed array.
     */
    public static final Creator<TransactionModel> CREATOR = new Creator<TransactionModel>() {
        @Override
        public TransactionModel createFromParcel(Parcel in) {
            return new TransactionModel(in);
        }

        @Override
        public TransactionModel[] newArray(int size) {
            return new TransactionModel[size];
        }
    };
    /**
     * Also read by isLocal and toString.
     */
    private String transactionid;
    private String localId;
    private String agentname;
    /**
     * Matched by suffix or prefix in getTitle, isCash and isCredit; no other parsing is done on
     * it.
     */
    private String transtype;
    private String amount;
    private String date;
    private String time;
    private String remarks;
    private String picture;
    private String timestamp;
    private String balance;
    /**
     * Expected to hold the text of a JSON object with a cat_name key, which getCategoryText reads.
     */
    private String tags;
    private String location;
    private String category;
    private String trip;
    private String tagged;
    private String pics;
    private String addPics;
    private String info;
    private String name;
    private String status;
    private String tranStatus;
    private String transSync;
    private String sync;
    private String networkSync;
    private int networkAttempt;
    /**
     * Both selection flags are parcelled as single bytes, 1 for true and 0 for false.
     */
    private boolean showSelected;
    private boolean isSelected;
    private String transState;
    private String desc;
    private String reportId;
    private String error;
    private String errorString;
    private int cashType;
    private String mappingReportId;
    private int mappingNumber;
    private long lastUpdated;
    private ExpenseType expenseType;
    private WalletModel walletModel;
    private CurrencyModel currencyModel;
    /**
     * interAmount, interCurrency and fuelAmount are neither written by writeToParcel nor read by
     * the Parcel constructor. An instance rebuilt from a parcel therefore has them null or 0.
     */
    private String interAmount;
    private String interCurrency;

    private float fuelAmount;

    /**
     * Leaves every field at its Java default (null, 0 or false), for callers to fill through
     * setters.
     */
    public TransactionModel() {
        super();

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing that order, or adding
     * a field on one side only, shifts every later read onto the wrong field. Nested models are
     * read with their own class loaders so that their CREATOR can be found.
     */
    public TransactionModel(Parcel in) {
        transactionid = in.readString();
        localId = in.readString();
        agentname = in.readString();
        transtype = in.readString();
        amount = in.readString();
        date = in.readString();
        time = in.readString();
        remarks = in.readString();
        picture = in.readString();
        timestamp = in.readString();
        balance = in.readString();
        tags = in.readString();
        location = in.readString();
        category = in.readString();
        trip = in.readString();
        tagged = in.readString();
        pics = in.readString();
        addPics = in.readString();
        info = in.readString();
        name = in.readString();
        status = in.readString();
        tranStatus = in.readString();
        transSync = in.readString();
        sync = in.readString();
        networkSync = in.readString();
        networkAttempt = in.readInt();
        // Any non-zero byte is true, matching the 1 or 0 written in writeToParcel.
        showSelected = in.readByte() != 0;
        isSelected = in.readByte() != 0;
        transState = in.readString();
        desc = in.readString();
        reportId = in.readString();
        error = in.readString();
        errorString = in.readString();
        cashType = in.readInt();
        mappingReportId = in.readString();
        mappingNumber = in.readInt();
        lastUpdated = in.readLong();
        // readParcelable gives back null where null was written, so these three models may be null
        // after unparcelling.
        expenseType = in.readParcelable(ExpenseType.class.getClassLoader());
        walletModel = in.readParcelable(WalletModel.class.getClassLoader());
        currencyModel = in.readParcelable(CurrencyModel.class.getClassLoader());
    }

    public float getFuelAmount() {
        return fuelAmount;
    }

    public void setFuelAmount(float fuelAmount) {
        this.fuelAmount = fuelAmount;
    }

    public String getAddPics() {
        return addPics;
    }

    public void setAddPics(String addPics) {
        this.addPics = addPics;
    }

    public String getAgentname() {
        return agentname;
    }

    public void setAgentname(String agentname) {
        this.agentname = agentname;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public int getCashType() {
        return cashType;
    }

    public void setCashType(int cashType) {
        this.cashType = cashType;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Starts from the hint_select resource text and replaces it only when category parses as JSON
     * and has a cat_name entry. For example, category {"cat_name":"Food"} yields Food. A null
     * category, malformed JSON or a missing key all yield the hint text.
     */
    public String getCategoryText(Context mContext) {
        String text = mContext.getResources().getString(R.string.hint_select);
        try {
            if (getCategory() != null) {
                // getString throws JSONException when cat_name is absent; the catch below turns
                // that into the fallback text.
                text = (new JSONObject(getCategory())).getString("cat_name");
            }

        } catch (JSONException e) {

        }
        return text;
    }

    public CurrencyModel getCurrencyModel() {
        return currencyModel;
    }

    public void setCurrencyModel(CurrencyModel currencyModel) {
        this.currencyModel = currencyModel;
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

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    public ExpenseType getExpenseType() {
        return expenseType;
    }

    public void setExpenseType(ExpenseType expenseType) {
        this.expenseType = expenseType;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getInterAmount() {
        return interAmount;
    }

    public void setInterAmount(String interAmount) {
        this.interAmount = interAmount;
    }

    public String getInterCurrency() {
        return interCurrency;
    }

    public void setInterCurrency(String interCurrency) {
        this.interCurrency = interCurrency;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getMappingNumber() {
        return mappingNumber;
    }

    public void setMappingNumber(int mappingNumber) {
        this.mappingNumber = mappingNumber;
    }

    public String getMappingReportId() {
        return mappingReportId;
    }

    public void setMappingReportId(String mappingReportId) {
        this.mappingReportId = mappingReportId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNetworkAttempt() {
        return networkAttempt;
    }

    public void setNetworkAttempt(int networkAttempt) {
        this.networkAttempt = networkAttempt;
    }

    public String getNetworkSync() {
        return networkSync;
    }

    public void setNetworkSync(String networkSync) {
        this.networkSync = networkSync;
    }

    public String getPics() {
        return pics;
    }

    public void setPics(String pics) {
        this.pics = pics;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSync() {
        return sync;
    }

    public void setSync(String sync) {
        this.sync = sync;
    }

    public String getTagged() {
        return tagged;
    }

    public void setTagged(String tagged) {
        this.tagged = tagged;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Picks a label from the suffix of transtype, testing suffixes in this order. For example,
     * N-HPVCL returns Limit changed, and any other value ending in HPVCL returns Money load.
     * Values ending in HPVCW return Money withdraw. Values ending in HPVCT, HPCTU or HPVCR return
     * the name field, and any other transtype is returned unchanged.
     */
    public String getTitle() {
        // transtype is dereferenced without a null check, so it must be set before getTitle is
        // called.
        String type = getTranstype();

        if (type.endsWith("HPVCL")) {
            // Only the first character is tested, so any HPVCL value that begins with N gives
            // Limit changed.
            if (type.startsWith("N")) {
                return "Limit changed";
            } else {
                return "Money load";
            }
        } else if (type.endsWith("HPVCW")) {
            return "Money withdraw";
        } else if (type.endsWith("HPVCT")) {
            return name;
        } else if (type.endsWith("HPCTU")) {
            return name;
        } else if (type.endsWith("HPVCR")) {
            return name;
        } else {
            return type;
        }
    }

    public String getTranStatus() {
        return tranStatus;
    }

    public void setTranStatus(String tranStatus) {
        this.tranStatus = tranStatus;
    }

    public String getTransactionid() {
        return transactionid;
    }

    public void setTransactionid(String transactionid) {
        this.transactionid = transactionid;
    }

    public String getTransState() {
        return transState;
    }

    public void setTransState(String transState) {
        this.transState = transState;
    }

    public String getTranstype() {
        return transtype;
    }

    public void setTranstype(String transtype) {
        this.transtype = transtype;
    }

    public String getTransSync() {
        return transSync;
    }

    public void setTransSync(String transSync) {
        this.transSync = transSync;
    }

    public String getTrip() {
        return trip;
    }

    public void setTrip(String trip) {
        this.trip = trip;
    }

    public WalletModel getWalletModel() {
        return walletModel;
    }

    public void setWalletModel(WalletModel walletModel) {
        this.walletModel = walletModel;
    }

    /**
     * @return filter for cash transaction i.e with "HPCTU" as postfix
     */
    public boolean isCash() {
        // The null check comes first, so an unset transtype returns false instead of throwing.
        if (getTranstype() != null && getTranstype().endsWith("HPCTU")) {
            return true;
        }
        return false;
    }

    /**
     * @return filter for credit transaction i.e with "HPVCL" or "HPCSC" as postfix or with "C-" as prefix
     */
    public boolean isCredit() {
        // Each of the three tests repeats the null check, and a transtype matching any one of them
        // counts as credit. For example, C-HPVCW is credit by its prefix, even though getTitle
        // labels it Money withdraw.
        if ((getTranstype() != null && getTranstype().endsWith("HPVCL")) || (getTranstype() != null && getTranstype().startsWith("C-")) || (getTranstype() != null && getTranstype().endsWith("HPCSC"))) {
            return true;
        }
        return false;
    }

    /**
     * @return true if transaction id is local
     */
    public boolean isLocal() {
        // Unlike isCash and isCredit, this has no null guard, so transactionid must be non-null
        // before calling.
        if (transactionid.endsWith("AMT")) {
            return true;
        }
        return false;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * Reports the showSelected flag, which is kept apart from isSelected; both travel through the
     * parcel.
     */
    public boolean showSelected() {
        return showSelected;
    }

    public void setShowSelected(boolean showSelected) {
        this.showSelected = showSelected;
    }

    @Override
    public String toString() {
        // Builds the text through getName(), so a null id or name appears as the text null.
        return transactionid + " name : " + getName();
    }

    @Override
    public int describeContents() {
        // Returns 0, declaring no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the format the Parcel constructor reads back. Keep the two lists aligned
        // when adding or removing a field.
        dest.writeString(transactionid);
        dest.writeString(localId);
        dest.writeString(agentname);
        dest.writeString(transtype);
        dest.writeString(amount);
        dest.writeString(date);
        dest.writeString(time);
        dest.writeString(remarks);
        dest.writeString(picture);
        dest.writeString(timestamp);
        dest.writeString(balance);
        dest.writeString(tags);
        dest.writeString(location);
        dest.writeString(category);
        dest.writeString(trip);
        dest.writeString(tagged);
        dest.writeString(pics);
        dest.writeString(addPics);
        dest.writeString(info);
        dest.writeString(name);
        dest.writeString(status);
        dest.writeString(tranStatus);
        dest.writeString(transSync);
        dest.writeString(sync);
        dest.writeString(networkSync);
        dest.writeInt(networkAttempt);
        dest.writeByte((byte) (showSelected ? 1 : 0));
        dest.writeByte((byte) (isSelected ? 1 : 0));
        dest.writeString(transState);
        dest.writeString(desc);
        dest.writeString(reportId);
        dest.writeString(error);
        dest.writeString(errorString);
        dest.writeInt(cashType);
        dest.writeString(mappingReportId);
        dest.writeInt(mappingNumber);
        dest.writeLong(lastUpdated);
        // Each nested model is written with its class name followed by its own fields. A null
        // value is written as null and read back as null.
        dest.writeParcelable(expenseType, flags);
        dest.writeParcelable(walletModel, flags);
        dest.writeParcelable(currencyModel, flags);
    }
}
