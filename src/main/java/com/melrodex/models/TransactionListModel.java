/*
 * Holds the data for one transaction entry as plain fields with paired getters and setters, and
 * does no parsing, conversion or validation of any value. Every amount, balance, date, identifier
 * and status is kept as a String exactly as the caller supplied it, while nested values are held
 * as CurrencyModel, WalletModel, ExpenseType, an org.json JSONArray and an ArrayList of strings.
 * No constructor is declared, so a new instance starts with null references, zero ints and false
 * booleans, except cellIndex at -1 and isCommented at true. Getters hand back the stored
 * references themselves, so a list or array read from one instance is shared with it.
 */
package com.melrodex.models;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * No equals or hashCode is declared, so two instances holding identical values are still distinct
 * as map keys or in list lookups. The fields are protected, so subclasses and classes in this
 * package can assign them directly without going through the setters.
 */
public class TransactionListModel {

    /**
     * All of these are plain Strings that stay null until set, including the amounts and balances.
     * Nothing here converts them to numbers, so any sum or comparison must parse them and handle
     * null or malformed text itself.
     */
    protected String auth_code, timestamp, txn_id, org, payee_merchant, mcc, stan,
            rrn, merchant_id, txn_date, merchant_txn_id, amount, wallet,
            city, country, channel, pre_merchant_balance, curr_merchant_balance, current_balnce,
            approved_amount, approved_date, created_on, remarks, extra_field, parent_id, currency_alpha_code,
            approval_status, points, category, user, report, user_name, txn_type, currency,
            bill_urls, priveousApprved, wallet_name, currency_amount, multiDayFrom, multiDayTo;
    /**
     * Holds a single action string kept apart from the actions list below, and setting one never
     * changes the other.
     */
    protected String action;
    protected String status;
    /**
     * Starts at 0 because it is an int, and no range is enforced. The setter assigns it without a
     * this prefix, which works only because the parameter name differs in case.
     */
    protected int ActionPos;
    /**
     * Stored alongside the currency, currency_alpha_code and currency_amount strings with no
     * syncing between them, so a caller that updates one must update the others.
     */
    protected CurrencyModel currencyModel;
    protected WalletModel walletModel;
    protected String answers;
    /**
     * Starts at -1 rather than the int default of 0, so an entry that never had an index set can
     * be told apart from one placed at index 0.
     */
    protected int cellIndex = -1;
    protected String attached_on, addedBy, addedById, updated_on, local_txn_id, imported, is_deleted, tripUrl,
            description, timeZoneId, timeZone, tripId, utcTransactionDate, txn_type_identifier,
            metadata, prev_wallet, policyError, policyReportLevel, trip_id, smartScanStatus;
    /**
     * An int that starts at 0, and nothing here keeps it in step with reported_trip_details or any
     * other field.
     */
    protected int countTripsExpense;
    /**
     * Kept as the raw org.json array, not copied, so its elements are whatever JSON values the
     * caller put in.
     */
    protected JSONArray reported_trip_details;
    /**
     * Read by isMerged and written by setMerged, whose names drop the underscore and prefix.
     */
    protected boolean is_merged;
    /**
     * All start false. The isSelected, isAdminTypeExpense and isReportTxn fields are reached
     * through isSelected, isAdminTypeExpense and isReportTxn on the read side, but through
     * setSelected, setAdminTypeExpense and setReportTxn on the write side.
     */
    protected boolean splitable, isSelected, isAdminTypeExpense, isReportTxn, editable, removable, mergeable, takeAction;
    protected boolean show;
    /**
     * Unlike every other flag here, this one starts true, so a fresh instance reports
     * isCommented() as true until setCommented(false) is called.
     */
    protected boolean isCommented = true;
    protected ExpenseType expenseType;
    /**
     * Starts at 0, and no range is enforced by the setter.
     */
    protected int viewTrype;
    protected String time;
    /**
     * Null until setActions is called, so callers must check for null before iterating.
     */
    protected ArrayList<String> actions;


    public String getAction() {
        return action;
    }

    public int getActionPos() {
        return ActionPos;
    }

    /**
     * Returns the stored list itself, so adding or removing items through the result changes this
     * model's contents.
     */
    public ArrayList<String> getActions() {
        return actions;
    }

    public String getAddedBy() {
        return addedBy;
    }

    public String getAddedById() {
        return addedById;
    }

    public String getAmount() {
        return amount;
    }

    public String getAnswers() {
        return answers;
    }

    public String getApproval_status() {
        return approval_status;
    }

    public String getApproved_amount() {
        return approved_amount;
    }

    public String getApproved_date() {
        return approved_date;
    }

    public String getAttached_on() {
        return attached_on;
    }

    public String getAuth_code() {
        return auth_code;
    }

    public String getBill_urls() {
        return bill_urls;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Reads cellIndex and returns -1 when setCellIndexTrype was never called.
     */
    public int getCellIndexTrype() {
        return cellIndex;
    }

    public String getChannel() {
        return channel;
    }

    public String getCity() {
        return city;
    }

    public int getCountTripsExpense() {
        return countTripsExpense;
    }

    public String getCountry() {
        return country;
    }

    public String getCreated_on() {
        return created_on;
    }

    public String getCurr_merchant_balance() {
        return curr_merchant_balance;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * Returns only the object set through setCurrencyModel; it is not built from the currency
     * strings.
     */
    public CurrencyModel getCurrencyModel() {
        return currencyModel;
    }

    public String getCurrency_alpha_code() {
        return currency_alpha_code;
    }

    public String getCurrency_amount() {
        return currency_amount;
    }

    public String getCurrent_balnce() {
        return current_balnce;
    }

    public String getDescription() {
        return description;
    }

    public ExpenseType getExpenseType() {
        return expenseType;
    }

    public String getExtra_field() {
        return extra_field;
    }

    public String getImported() {
        return imported;
    }

    public String getIs_deleted() {
        return is_deleted;
    }

    public String getLocal_txn_id() {
        return local_txn_id;
    }

    public String getMcc() {
        return mcc;
    }

    public String getMerchant_id() {
        return merchant_id;
    }

    public String getMerchant_txn_id() {
        return merchant_txn_id;
    }

    public String getMetadata() {
        return metadata;
    }

    public String getMultiDayFrom() {
        return multiDayFrom;
    }

    public String getMultiDayTo() {
        return multiDayTo;
    }

    public String getOrg() {
        return org;
    }

    public String getParent_id() {
        return parent_id;
    }

    public String getPayee_merchant() {
        return payee_merchant;
    }

    public String getPoints() {
        return points;
    }

    public String getPolicyError() {
        return policyError;
    }

    public String getPolicyReportLevel() {
        return policyReportLevel;
    }

    public String getPre_merchant_balance() {
        return pre_merchant_balance;
    }

    public String getPrev_wallet() {
        return prev_wallet;
    }

    public String getPriveousApprved() {
        return priveousApprved;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getReport() {
        return report;
    }

    /**
     * Returns the same JSONArray instance that was set, so changes made through it are visible to
     * every holder of this model.
     */
    public JSONArray getReported_trip_details() {
        return reported_trip_details;
    }

    public String getRrn() {
        return rrn;
    }

    public String getSmartScanStatus() {
        return smartScanStatus;
    }

    public String getStan() {
        return stan;
    }

    public String getStatus() {
        return status;
    }

    public String getTime() {
        return time;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Reads tripId, which is separate from trip_id; setting one through its setter leaves the
     * other unchanged.
     */
    public String getTripId() {
        return tripId;
    }

    public String getTripUrl() {
        return tripUrl;
    }

    /**
     * Reads trip_id, independent of tripId and of getTripUrl.
     */
    public String getTrip_id() {
        return trip_id;
    }

    public String getTxn_date() {
        return txn_date;
    }

    public String getTxn_id() {
        return txn_id;
    }

    public String getTxn_type() {
        return txn_type;
    }

    public String getTxn_type_identifier() {
        return txn_type_identifier;
    }

    public String getUpdated_on() {
        return updated_on;
    }

    public String getUser() {
        return user;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getUtcTransactionDate() {
        return utcTransactionDate;
    }

    /**
     * Returns 0 on a fresh instance since viewTrype has no explicit initial value.
     */
    public int getViewTrype() {
        return viewTrype;
    }

    public String getWallet() {
        return wallet;
    }

    /**
     * Set only through setWalletModel, independent of the wallet and wallet_name strings.
     */
    public WalletModel getWalletModel() {
        return walletModel;
    }

    public String getWallet_name() {
        return wallet_name;
    }

    public boolean isAdminTypeExpense() {
        return isAdminTypeExpense;
    }

    /**
     * True on a fresh instance because of the field's initializer.
     */
    public boolean isCommented() {
        return isCommented;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isMergeable() {
        return mergeable;
    }

    /**
     * Backed by the is_merged field.
     */
    public boolean isMerged() {
        return is_merged;
    }

    public boolean isRemovable() {
        return removable;
    }

    public boolean isReportTxn() {
        return isReportTxn;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public boolean isShow() {
        return show;
    }

    public boolean isSplitable() {
        return splitable;
    }

    public boolean isTakeAction() {
        return takeAction;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * Writes the ActionPos field directly; negative or too-large positions are stored as given.
     */
    public void setActionPos(int actionPos) {
        ActionPos = actionPos;
    }

    /**
     * Keeps the caller's list by reference, so later edits to that list show up here, and null is
     * accepted.
     */
    public void setActions(ArrayList<String> actions) {
        this.actions = actions;
    }

    public void setAddedBy(String addedBy) {
        this.addedBy = addedBy;
    }

    public void setAddedById(String addedById) {
        this.addedById = addedById;
    }

    /**
     * Writes isAdminTypeExpense; the setter name drops the prefix that the getter keeps.
     */
    public void setAdminTypeExpense(boolean adminTypeExpense) {
        isAdminTypeExpense = adminTypeExpense;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setAnswers(String answers) {
        this.answers = answers;
    }

    public void setApproval_status(String approval_status) {
        this.approval_status = approval_status;
    }

    public void setApproved_amount(String approved_amount) {
        this.approved_amount = approved_amount;
    }

    public void setApproved_date(String approved_date) {
        this.approved_date = approved_date;
    }

    public void setAttached_on(String attached_on) {
        this.attached_on = attached_on;
    }

    public void setAuth_code(String auth_code) {
        this.auth_code = auth_code;
    }

    public void setBill_urls(String bill_urls) {
        this.bill_urls = bill_urls;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Writes cellIndex; passing -1 returns the entry to its never-set state.
     */
    public void setCellIndexTrype(int cellIndex) {
        this.cellIndex = cellIndex;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * The only way to clear the default true value of isCommented.
     */
    public void setCommented(boolean commented) {
        isCommented = commented;
    }

    public void setCountTripsExpense(int countTripsExpense) {
        this.countTripsExpense = countTripsExpense;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCreated_on(String created_on) {
        this.created_on = created_on;
    }

    public void setCurr_merchant_balance(String curr_merchant_balance) {
        this.curr_merchant_balance = curr_merchant_balance;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Does not update currency or currency_alpha_code, so those strings can disagree with the
     * stored model.
     */
    public void setCurrencyModel(CurrencyModel currencyModel) {
        this.currencyModel = currencyModel;
    }

    public void setCurrency_alpha_code(String currency_alpha_code) {
        this.currency_alpha_code = currency_alpha_code;
    }

    public void setCurrency_amount(String currency_amount) {
        this.currency_amount = currency_amount;
    }

    public void setCurrent_balnce(String current_balnce) {
        this.current_balnce = current_balnce;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setExpenseType(ExpenseType expenseType) {
        this.expenseType = expenseType;
    }

    public void setExtra_field(String extra_field) {
        this.extra_field = extra_field;
    }

    public void setImported(String imported) {
        this.imported = imported;
    }

    public void setIs_deleted(String is_deleted) {
        this.is_deleted = is_deleted;
    }

    public void setLocal_txn_id(String local_txn_id) {
        this.local_txn_id = local_txn_id;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    public void setMerchant_id(String merchant_id) {
        this.merchant_id = merchant_id;
    }

    public void setMerchant_txn_id(String merchant_txn_id) {
        this.merchant_txn_id = merchant_txn_id;
    }

    public void setMergeable(boolean mergeable) {
        this.mergeable = mergeable;
    }

    /**
     * Writes the is_merged field.
     */
    public void setMerged(boolean merged) {
        is_merged = merged;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public void setMultiDayFrom(String multiDayFrom) {
        this.multiDayFrom = multiDayFrom;
    }

    public void setMultiDayTo(String multiDayTo) {
        this.multiDayTo = multiDayTo;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public void setParent_id(String parent_id) {
        this.parent_id = parent_id;
    }

    public void setPayee_merchant(String payee_merchant) {
        this.payee_merchant = payee_merchant;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    public void setPolicyError(String policyError) {
        this.policyError = policyError;
    }

    public void setPolicyReportLevel(String policyReportLevel) {
        this.policyReportLevel = policyReportLevel;
    }

    public void setPre_merchant_balance(String pre_merchant_balance) {
        this.pre_merchant_balance = pre_merchant_balance;
    }

    public void setPrev_wallet(String prev_wallet) {
        this.prev_wallet = prev_wallet;
    }

    public void setPriveousApprved(String priveousApprved) {
        this.priveousApprved = priveousApprved;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
    }

    public void setReport(String report) {
        this.report = report;
    }

    public void setReportTxn(boolean reportTxn) {
        isReportTxn = reportTxn;
    }

    /**
     * Stores the array by reference without copying, and null is accepted.
     */
    public void setReported_trip_details(JSONArray reported_trip_details) {
        this.reported_trip_details = reported_trip_details;
    }

    public void setRrn(String rrn) {
        this.rrn = rrn;
    }

    /**
     * Writes isSelected, so isSelected() reflects whatever was last passed here.
     */
    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public void setSmartScanStatus(String smartScanStatus) {
        this.smartScanStatus = smartScanStatus;
    }

    public void setSplitable(boolean splitable) {
        this.splitable = splitable;
    }

    public void setStan(String stan) {
        this.stan = stan;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTakeAction(boolean takeAction) {
        this.takeAction = takeAction;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Writes only tripId, leaving trip_id as it was.
     */
    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public void setTripUrl(String tripUrl) {
        this.tripUrl = tripUrl;
    }

    /**
     * Writes only trip_id, leaving tripId as it was.
     */
    public void setTrip_id(String trip_id) {
        this.trip_id = trip_id;
    }

    public void setTxn_date(String txn_date) {
        this.txn_date = txn_date;
    }

    public void setTxn_id(String txn_id) {
        this.txn_id = txn_id;
    }

    public void setTxn_type(String txn_type) {
        this.txn_type = txn_type;
    }

    public void setTxn_type_identifier(String txn_type_identifier) {
        this.txn_type_identifier = txn_type_identifier;
    }

    public void setUpdated_on(String updated_on) {
        this.updated_on = updated_on;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public void setUtcTransactionDate(String utcTransactionDate) {
        this.utcTransactionDate = utcTransactionDate;
    }

    /**
     * Stored as given; no check ties it to any fixed set of values.
     */
    public void setViewTrype(int viewTrype) {
        this.viewTrype = viewTrype;
    }

    public void setWallet(String wallet) {
        this.wallet = wallet;
    }

    /**
     * Does not touch wallet, wallet_name or prev_wallet, so those strings must be kept in step
     * separately.
     */
    public void setWalletModel(WalletModel walletModel) {
        this.walletModel = walletModel;
    }

    /**
     * Writes wallet_name alone, independent of walletModel and wallet.
     */
    public void setWallet_name(String wallet_name) {
        this.wallet_name = wallet_name;
    }
}
