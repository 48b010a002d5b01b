/*
 * Models one expense transaction as an Android Parcelable. It adds a few fields of its own
 * (shared-expense users and count, dispute, conversion id, approved currency amount) to the many
 * it inherits from TransactionListModel and uses directly. Most members are plain accessors; a
 * handful derive values: a merchant display label, a foreign-currency test, card-identifier
 * matching, an expression-type check, and id and name read from the category JSON string. Copies
 * cross component boundaries through writeToParcel and the Parcel constructor, which CREATOR
 * calls, and the two must visit the same fields in the same order.
 */
package com.melrodex.models;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields such as rrn, txn_id, category and the policy fields are not declared in this class; they
 * come from TransactionListModel and are used directly here, so renaming or retyping one there
 * affects the accessors, the derived checks and both parcel methods.
 */
public class TransactionModelNew extends TransactionListModel implements Parcelable {


    /**
     * trfId, dispute and expensePossibleActions are set only through their setters and are not
     * written to the parcel, so a copy rebuilt by CREATOR has all three null.
     */
    private String trfId;
    private String dispute;
    private String expensePossibleActions;
    /**
     * Written and read only when the device runs Android Q or later; below that it is skipped in
     * both directions and a parcelled copy comes back false.
     */
    private boolean multi_user;

    /**
     * Kept as a string like the inherited amounts; nothing in this class parses or checks it, and
     * it travels in the parcel just after utcTransactionDate.
     */
    private String currencyApprovedAmount;
    private String  conversionId;

    /**
     * Held apart from sharedExpenseUserModels and never derived from the list's size, so a caller
     * that changes the list must also set this count if the two are to agree.
     */
    private  int sharedUserCount;
    private  String  sharedExpenseSatus;
    /**
     * Starts as an empty ArrayList in both constructors, so callers get a non-null list unless
     * they pass null to the setter; the parcel constructor relies on this list existing before
     * readTypedList fills it.
     */
    private List<SharedExpenseUserModel> sharedExpenseUserModels;

    public String getSharedExpenseSatus() {
        return sharedExpenseSatus;
    }

    public void setSharedExpenseSatus(String sharedExpenseSatus) {
        this.sharedExpenseSatus = sharedExpenseSatus;
    }

    public int getSharedUserCount() {
        return sharedUserCount;
    }

    public void setSharedUserCount(int sharedUserCount) {
        this.sharedUserCount = sharedUserCount;
    }

    public List<SharedExpenseUserModel> getSharedExpenseUserModels() {
        return sharedExpenseUserModels;
    }

    public void setSharedExpenseUserModels(List<SharedExpenseUserModel> sharedExpenseUserModels) {
        this.sharedExpenseUserModels = sharedExpenseUserModels;
    }

    public String getTrfId() {
        return trfId;
    }

    public void setTrfId(String trfId) {
        this.trfId = trfId;
    }

    public String getDispute() {
        return dispute;
    }

    public void setDispute(String dispute) {
        this.dispute = dispute;
    }

    public String getExpensePossibleActions() {
        return expensePossibleActions;
    }

    public void setExpensePossibleActions(String expensePossibleActions) {
        this.expensePossibleActions = expensePossibleActions;
    }

    /**
     * Reads and writes the inherited field priveousApprved, whose spelling differs from the
     * accessor name; the parcel code uses the field directly.
     */
    public String getPreviousApproved() {
        return priveousApprved;
    }

    public void setPreviousApproved(String priveousApprved) {
        this.priveousApprved = priveousApprved;
    }

    public boolean isMulti_user() {
        return multi_user;
    }

    public void setMulti_user(boolean multi_user) {
        this.multi_user = multi_user;
    }

    @Override
    public String getAction() {
        return action;
    }

    @Override
    public void setAction(String action) {
        this.action = action;
    }



    /**
     * The backing field is named ActionPos with a capital A; it is parcelled as an int alongside
     * viewTrype and cellIndex.
     */
    @Override
    public int getActionPos() {
        return ActionPos;
    }

    @Override
    public void setActionPos(int actionPos) {
        ActionPos = actionPos;
    }



    /**
     * Returns the stored list itself, so changes a caller makes to it are seen by this object and
     * by the next writeToParcel.
     */
    @Override
    public ArrayList<String> getActions() {
        return actions;
    }

    @Override
    public void setActions(ArrayList<String> actions) {
        this.actions = actions;
    }

    @Override
    public String getAddedBy() {
        return addedBy;
    }

    @Override
    public void setAddedBy(String addedBy) {
        this.addedBy = addedBy;
    }

    @Override
    public String getAddedById() {
        return addedById;
    }

    @Override
    public void setAddedById(String addedById) {
        this.addedById = addedById;
    }

    @Override
    public String getAnswers() {
        return answers;
    }

    @Override
    public void setAnswers(String answers) {
        this.answers = answers;
    }

    @Override
    public String getPolicyError() {
        return policyError;
    }

    @Override
    public void setPolicyError(String policyError) {
        this.policyError = policyError;
    }

    @Override
    public String getPolicyReportLevel() {
        return policyReportLevel;
    }

    @Override
    public void setPolicyReportLevel(String policyReportLevel) {
        this.policyReportLevel = policyReportLevel;
    }

    @Override
    public String getTripId() {
        return tripId;
    }

    @Override
    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    @Override
    public String getTxn_type_identifier() {
        return txn_type_identifier;
    }

    @Override
    public void setTxn_type_identifier(String txn_type_identifier) {
        this.txn_type_identifier = txn_type_identifier;
    }

    @Override
    public String getAttached_on() {
        return attached_on;
    }

    @Override
    public void setAttached_on(String attached_on) {
        this.attached_on = attached_on;
    }

    @Override
    public int getViewTrype() {
        return viewTrype;
    }

    @Override
    public void setViewTrype(int viewTrype) {
        this.viewTrype = viewTrype;
    }

    @Override
    public String getExtra_field() {
        return extra_field;
    }

    @Override
    public void setExtra_field(String extra_field) {
        this.extra_field = extra_field;
    }

    @Override
    public boolean isTakeAction() {
        return takeAction;
    }

    @Override
    public void setTakeAction(boolean takeAction) {
        this.takeAction = takeAction;
    }

    /**
     * The flag lives in the inherited isSelected field and, like show, is parcelled as a byte, so
     * a selection survives a round trip.
     */
    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isShow() {
        return show;
    }

    @Override
    public void setShow(boolean show) {
        this.show = show;
    }

    @Override
    public ExpenseType getExpenseType() {
        return expenseType;
    }

    @Override
    public void setExpenseType(ExpenseType expenseType) {
        this.expenseType = expenseType;
    }

    @Override
    public CurrencyModel getCurrencyModel() {
        return currencyModel;
    }

    @Override
    public void setCurrencyModel(CurrencyModel currencyModel) {
        this.currencyModel = currencyModel;
    }

    /**
     * Returns true only for an expense type whose txn type is exactly the string "3" and whose
     * expression is non-null and non-empty. For example, txn type "3" with expression "a+b" gives
     * true, while "3" with "" or txn type "03" gives false. expenseType must be non-null, because
     * getExpression is called before the try block.
     */
    public boolean isExpressionType() {
        String expText =  expenseType.getExpression();
        // Any exception from the calls inside is swallowed, and the method falls through to false.
        try {

            // Checked for null first so that equals is never called on a missing txn type.
            if (expenseType.getTxnType() != null) {

                if(expenseType.getTxnType().equals("3"))
                {
                    if(expText != null )
                    {
                        if(!expText.isEmpty())
                        {
                            return true;

                        }
                    }
                }
                }


        } catch (Exception e) {

        }

        // Reached on every path that did not match, including a caught exception.
        return false;
    }

    public String getTxn_id() {
        return txn_id;
    }

    public void setTxn_id(String txn_id) {
        this.txn_id = txn_id;
    }

    public String getTxn_date() {
        return txn_date;
    }

    public void setTxn_date(String txn_date) {
        this.txn_date = txn_date;
    }

    @Override
    public String getTimestamp() {
        return timestamp;
    }

    @Override
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String getTime() {
        return time;
    }

    @Override
    public void setTime(String time) {
        this.time = time;
    }

    public String getReport() {
        return report;
    }

    public void setReport(String report) {
        this.report = report;
    }

    /**
     * Only the shared-user list is set up; every other field keeps its Java default (null, false
     * or 0) until a setter or the parcel constructor fills it.
     */
    public TransactionModelNew() {

        sharedExpenseUserModels=new ArrayList<>();
    }



    public String getTxn_type() {
        return txn_type;
    }

    public void setTxn_type(String txn_type) {
        this.txn_type = txn_type;
    }

    public String getAuth_code() {
        return auth_code;
    }

    public void setAuth_code(String auth_code) {
        this.auth_code = auth_code;
    }

    public String getCreated_on() {
        return created_on;
    }

    public void setCreated_on(String created_on) {
        this.created_on = created_on;
    }

    public String getUpdated_on() {
        return updated_on;
    }

    public void setUpdated_on(String updated_on) {
        this.updated_on = updated_on;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getApproval_status() {
        return approval_status;
    }

    public void setApproval_status(String approval_status) {
        this.approval_status = approval_status;
    }

    public String getApproved_amount() {
        return approved_amount;
    }

    public void setApproved_amount(String approved_amount) {
        this.approved_amount = approved_amount;
    }

    public String getIs_deleted() {
        return is_deleted;
    }

    public void setIs_deleted(String is_deleted) {
        this.is_deleted = is_deleted;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getMcc() {
        return mcc;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    public String getApproved_date() {
        return approved_date;
    }

    public void setApproved_date(String approved_date) {
        this.approved_date = approved_date;
    }

    public String getImported() {
        return imported;
    }

    public void setImported(String imported) {
        this.imported = imported;
    }

    public String getPoints() {
        return points;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getPayee_merchant() {
        return payee_merchant;
    }

    public void setPayee_merchant(String payee_merchant) {
        this.payee_merchant = payee_merchant;
    }

    public String getCurrent_balnce() {
        return current_balnce;
    }

    public void setCurrent_balnce(String current_balnce) {
        this.current_balnce = current_balnce;
    }

    public String getWallet() {
        return wallet;
    }

    public void setWallet(String wallet) {
        this.wallet = wallet;
    }

    /**
     * Amounts and balances here are plain strings; nothing in this class parses them, so their
     * format and rounding are whatever the setter was given.
     */
    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    @Override
    public String getCurrency_amount() {
        return currency_amount;
    }

    @Override
    public void setCurrency_amount(String currency_amount) {
        this.currency_amount = currency_amount;
    }

    public String getWallet_name() {
        return wallet_name;
    }

    public void setWallet_name(String wallet_name) {
        this.wallet_name = wallet_name;
    }

    public String getRrn() {
        return rrn;
    }

    public void setRrn(String rrn) {
        this.rrn = rrn;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getParent_id() {
        return parent_id;
    }

    public void setParent_id(String parent_id) {
        this.parent_id = parent_id;
    }

    public String getMerchant_txn_id() {
        return merchant_txn_id;
    }

    public void setMerchant_txn_id(String merchant_txn_id) {
        this.merchant_txn_id = merchant_txn_id;
    }

    @Override
    public String getLocal_txn_id() {
        return local_txn_id;
    }

    @Override
    public void setLocal_txn_id(String local_txn_id) {
        this.local_txn_id = local_txn_id;
    }

    public String getStan() {
        return stan;
    }

    public void setStan(String stan) {
        this.stan = stan;
    }

    public String getMerchant_id() {
        return merchant_id;
    }

    public void setMerchant_id(String merchant_id) {
        this.merchant_id = merchant_id;
    }

    public String getBill_urls() {
        return bill_urls;
    }

    public void setBill_urls(String bill_urls) {
        this.bill_urls = bill_urls;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getPre_merchant_balance() {
        return pre_merchant_balance;
    }

    public void setPre_merchant_balance(String pre_merchant_balance) {
        this.pre_merchant_balance = pre_merchant_balance;
    }

    public String getPrev_wallet() {
        return prev_wallet;
    }

    public void setPrev_wallet(String prev_wallet) {
        this.prev_wallet = prev_wallet;
    }

    public String getCurr_merchant_balance() {
        return curr_merchant_balance;
    }

    public void setCurr_merchant_balance(String curr_merchant_balance) {
        this.curr_merchant_balance = curr_merchant_balance;
    }

    /**
     * Picks a display label: payee_merchant when it is non-null, otherwise the name of the
     * ExpenseType that getTypeFromJSON builds from txn_type, otherwise the empty string. Both
     * branches of the merchant_id test apply this same rule, so the result depends only on
     * payee_merchant and txn_type. For example, payee "Cafe" gives "Cafe" whatever merchant_id
     * holds.
     */
    public String getMerchantNameText() {

        String txt = "";

        if (getMerchant_id() != null) {

            if (getPayee_merchant() != null) {

                txt = getPayee_merchant();

            } else {

                // getTypeFromJSON is called twice, once to test the name and once to read it.
                // getName is used on its result without a null check, so that call must return an
                // object for every txn_type that reaches here.
                if (ExpenseType.getTypeFromJSON(getTxn_type()).getName() != null) {
                    txt = ExpenseType.getTypeFromJSON(getTxn_type()).getName();
                } else {
                    txt = "";
                }
            }

        }

        else if (getPayee_merchant() != null) {

            // A non-null payee wins even when it is empty, since only null is tested; payee ""
            // returns "".
            txt = getPayee_merchant();

        } else {

            // Same fallback as the merchant_id branch: a null name from the expense type yields ""
            // rather than null.
            if (ExpenseType.getTypeFromJSON(getTxn_type()).getName() != null) {
                txt = ExpenseType.getTypeFromJSON(getTxn_type()).getName();
            } else {
                txt = "";
            }
        }

        return txt;

    }

    /**
     * Compares ignoring case, so "usd" against "USD" is not foreign, while "USD" against "EUR" is.
     * baseCurr must be non-null because the method is called on it. A null currency on this
     * transaction makes equalsIgnoreCase return false, so it counts as foreign.
     */
    public boolean isForeignCurrency(String baseCurr) {
        if (!baseCurr.equalsIgnoreCase(getCurrency())) {
            return true;
        } else {
            return false;
        }
    }

    public String getUtcTransactionDate() {
        return utcTransactionDate;
    }

    public void setUtcTransactionDate(String utcTransactionDate) {
        this.utcTransactionDate = utcTransactionDate;
    }

    public String getCurrency_alpha_code() {
        return currency_alpha_code;
    }

    public void setCurrency_alpha_code(String currency_alpha_code) {
        this.currency_alpha_code = currency_alpha_code;
    }

    public String getMultiDayFrom() {
        return multiDayFrom;
    }

    public void setMultiDayFrom(String multiDayFrom) {
        this.multiDayFrom = multiDayFrom;
    }

    public String getMultiDayTo() {
        return multiDayTo;
    }

    public void setMultiDayTo(String multiDayTo) {
        this.multiDayTo = multiDayTo;
    }

    public WalletModel getWalletModel() {
        return walletModel;
    }

    public void setWalletModel(WalletModel walletModel) {
        this.walletModel = walletModel;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public boolean isAdminTypeExpense() {
        return isAdminTypeExpense;
    }

    public void setAdminTypeExpense(boolean adminTypeExpense) {
        isAdminTypeExpense = adminTypeExpense;
    }

    public boolean isSplitable() {
        return splitable;
    }

    public void setSplitable(boolean splitable) {
        this.splitable = splitable;
    }

    public boolean isRemovable() {
        return removable;
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
    }

    /**
     * Matches txn_type_identifier exactly and case-sensitively against a fixed set of identifiers;
     * a lowercase variant or any value not listed returns false. A new card identifier needs its
     * own equals clause in this chain.
     */
    public boolean isCardExpense() {

        if(txn_type_identifier != null) {

            // credit (C-), debit (D-) and other (N-) card transaction identifiers
            if (txn_type_identifier.equals("C-HPVCT")
                    || txn_type_identifier.equals("C-HPATM")
                    || txn_type_identifier.equals("C-HPFEE")
                    || txn_type_identifier.equals("C-HPURC")
                    || txn_type_identifier.equals("C-HPOUC")
                    || txn_type_identifier.equals("C-HPOCT")
                    || txn_type_identifier.equals("C-HPOAT")
                    || txn_type_identifier.equals("C-HPOFE")
                    || txn_type_identifier.equals("C-HPOFF")
                    || txn_type_identifier.equals("C-HPVCL")

                    || txn_type_identifier.equals("D-HPVCW")
                    || txn_type_identifier.equals("D-HPVCT")
                    || txn_type_identifier.equals("D-HPATM")
                    || txn_type_identifier.equals("D-HPFEE")
                    || txn_type_identifier.equals("D-HPVCL")
                    || txn_type_identifier.equals("D-HPUTD")
                    || txn_type_identifier.equals("D-HPOUD")
                    || txn_type_identifier.equals("D-HPOCT")
                    || txn_type_identifier.equals("D-HPOAT")
                    || txn_type_identifier.equals("D-HPOFE")
                    || txn_type_identifier.equals("D-HPOFF")

                    || txn_type_identifier.equals("N-HPULW")
                    || txn_type_identifier.equals("N-HPULE")
                    || txn_type_identifier.equals("N-HPWLE")
                    || txn_type_identifier.equals("N-HPWLW")
                    || txn_type_identifier.equals("N-HPOLE")
                    || txn_type_identifier.equals("N-HPOLW")
                    || txn_type_identifier.equals("N-HPUCT")
                    || txn_type_identifier.equals("N-HPURT")
                    || txn_type_identifier.equals("N-HPUAT")
                    || txn_type_identifier.equals("N-HPUAR")
                    || txn_type_identifier.equals("N-HPUFC")
                    || txn_type_identifier.equals("N-HPUFR")
                    || txn_type_identifier.equals("N-HPUFE")
                    || txn_type_identifier.equals("N-HPURF")

            ) {
                return true;
            } else {
                return false;
            }
        }

        // Reached only when the identifier is null, because the non-null case always returns from
        // the branch above.
        return  false;
    }

    /**
     * Declared and initialised here rather than with the other fields, and not written to the
     * parcel, so a copy rebuilt from a parcel always has it false.
     */
    private boolean dummyTripCell = false;

    public boolean isDummyTripCell() {
        return dummyTripCell;
    }

    public void setDummyTripCell(boolean dummyTripCell) {
        this.dummyTripCell = dummyTripCell;
    }


    /**
     * Rebuilds an instance by reading values in exactly the order writeToParcel writes them. Each
     * read consumes the next slot, so one misplaced or missing read makes every later field take a
     * neighbour's value or fail.
     */
    protected TransactionModelNew(android.os.Parcel in) {

        // Created first because readTypedList below adds into an existing list rather than
        // returning a new one.
        this.sharedExpenseUserModels=new ArrayList<>();
        this.rrn = in.readString();
        this.txn_id = in.readString();
        this.merchant_txn_id = in.readString();
        this.attached_on = in.readString();
        this.extra_field =  in.readString();
        this.txn_type_identifier =  in.readString();
        this.pre_merchant_balance = in.readString();
        this.currency = in.readString();
        this.created_on = in.readString();
        this.txn_type = in.readString();
        this.currency_amount = in.readString();
        this.category =  in.readString();
        this.city = in.readString();
        this.merchant_id = in.readString();
        this.imported = in.readString();
        this.approval_status = in.readString();
        this.approved_date = in.readString();
        this.parent_id = in.readString();
        this.remarks = in.readString();
        // Booleans travel as single bytes; any nonzero byte reads as true, matching the 1 or 0 the
        // writer stores.
        this.removable = in.readByte() != 0x00;
        this.auth_code = in.readString();
        this.user_name = in.readString();
        this.txn_date = in.readString();
        this.channel = in.readString();
        this.status = in.readString();
        this.wallet_name = in.readString();
        this.description = in.readString();
        this.editable  = in.readByte() != 0x00;
        this.mcc = in.readString();
        this.splitable = in.readByte() != 0x00;
        this.stan = in.readString();
        this.user = in.readString();
        this.report = in.readString();
        this.org = in.readString();
        this.approved_amount = in.readString();
        this.is_deleted = in.readString();
        this.country = in.readString();
        this.local_txn_id = in.readString();
        this.bill_urls = in.readString();
        this.wallet = in.readString();
        this.amount = in.readString();
        this.points =  in.readString();
        this.prev_wallet = in.readString();
        this.updated_on = in.readString();
        this.curr_merchant_balance =  in.readString();
        this.payee_merchant = in.readString();
        // Each nested Parcelable is read with its own class's loader so the platform can find its
        // CREATOR; a null written by writeParcelable reads back as null.
        this.expenseType = in.readParcelable(ExpenseType.class.getClassLoader());
        this.walletModel = in.readParcelable(WalletModel.class.getClassLoader());
        this.currencyModel = in.readParcelable(CurrencyModel.class.getClassLoader());
        this.show = in.readByte() != 0x00;
        this.isSelected = in.readByte() != 0x00;
        this.time = in.readString();
        this.timestamp = in.readString();
        this.takeAction = in.readByte() != 0x00;
        this.action = in.readString();
        // viewTrype, cellIndex and ActionPos must stay readInt to match writeInt, since a size
        // mismatch shifts every read after them.
        this.viewTrype = in.readInt();
        this.cellIndex  = in.readInt();
        this.policyError = in.readString();
        this.ActionPos = in.readInt();
        this.addedBy = in.readString();
        this.addedById = in.readString();
        this.answers = in.readString();
        this.priveousApprved = in.readString();
        this.policyReportLevel  =  in.readString();
        this.tripId = in.readString();
        // Yields a new ArrayList of the strings written by writeStringList, or null if a null list
        // was written.
        this.actions = in.createStringArrayList();
        this.current_balnce = in.readString();
        this.currency_alpha_code  =  in.readString();
        this.isCommented  =  in.readByte() != 0x00;
        this.metadata = in.readString();
        this.isAdminTypeExpense = in.readByte() != 0x00;
        this.timeZone = in.readString();
        this.timeZoneId = in.readString();
        this.utcTransactionDate = in.readString();
        this.currencyApprovedAmount  =  in.readString();
        this.conversionId  = in.readString();
        // Uses the same SDK check as the writer, so on Android Q and later one boolean is consumed
        // here, while below Q nothing is read and multi_user stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            this.multi_user = in.readBoolean();

        }
        // Fills the list created above with items built by SharedExpenseUserModel.CREATOR, in the
        // order writeTypedList wrote them.
        in.readTypedList(sharedExpenseUserModels,SharedExpenseUserModel.CREATOR);
        this.sharedUserCount  =  in.readInt();
        this.sharedExpenseSatus  = in.readString();

    }

    /**
     * Writes every parcelled field in a fixed order that the Parcel constructor reads back one for
     * one, so a new field must go at the same position in both. trfId, dispute,
     * expensePossibleActions, multiDayFrom, multiDayTo and dummyTripCell are not written. The
     * flags argument i is passed on to the nested writeParcelable calls.
     */
    @Override
    public void writeToParcel(android.os.Parcel parcel, int i) {

        parcel.writeString( this.rrn);
        parcel.writeString( this.txn_id);
        parcel.writeString( this.merchant_txn_id);
        parcel.writeString( this.attached_on);
        parcel.writeString( this.extra_field);
        parcel.writeString( this.txn_type_identifier);
        parcel.writeString( this.pre_merchant_balance);
        parcel.writeString( this.currency);
        parcel.writeString( this.created_on);
        parcel.writeString( this.txn_type);
        parcel.writeString( this.currency_amount);
        parcel.writeString( this.category);
        parcel.writeString( this.city);
        parcel.writeString( this.merchant_id);
        parcel.writeString( this.imported);
        parcel.writeString( this.approval_status);
        parcel.writeString( this.approved_date);
        parcel.writeString( this.parent_id);
        parcel.writeString( this.remarks);
        // Stored as 1 or 0 so that the reader's nonzero test restores the flag.
        parcel.writeByte( (byte) (this.removable ? 1 : 0));
        parcel.writeString( this.auth_code);
        parcel.writeString( this.user_name);
        parcel.writeString( this.txn_date);
        parcel.writeString( this.channel);
        parcel.writeString( this.status);
        parcel.writeString( this.wallet_name);
        parcel.writeString( this.description);
        parcel.writeByte( (byte) (this.editable ? 1 : 0));
        parcel.writeString( this.mcc);
        parcel.writeByte( (byte) (this.splitable ? 1 : 0));
        parcel.writeString( this.stan);
        parcel.writeString( this.user);
        parcel.writeString( this.report);
        parcel.writeString( this.org);
        parcel.writeString( this.approved_amount);
        parcel.writeString( this.is_deleted);
        parcel.writeString( this.country);
        parcel.writeString( this.local_txn_id);
        parcel.writeString( this.bill_urls);
        parcel.writeString( this.wallet);
        parcel.writeString( this.amount);
        parcel.writeString( this.points);
        parcel.writeString( this.prev_wallet);
        parcel.writeString( this.updated_on);
        parcel.writeString( this.curr_merchant_balance);
        parcel.writeString( this.payee_merchant);
        // Each nested object writes itself through its own writeToParcel; null references are
        // allowed and read back as null.
        parcel.writeParcelable( this.expenseType, i);
        parcel.writeParcelable( this.walletModel, i);
        parcel.writeParcelable( this.currencyModel, i);
        parcel.writeByte( (byte) (this.show ? 1 : 0));
        parcel.writeByte( (byte) (this.isSelected ? 1 : 0));
        parcel.writeString( this.time);
        parcel.writeString( this.timestamp);
        parcel.writeByte( (byte) (this.takeAction ? 1 : 0));
        parcel.writeString( this.action);
        parcel.writeInt( this.viewTrype);
        parcel.writeInt( this.cellIndex);
        parcel.writeString( this.policyError);
        parcel.writeInt( this.ActionPos);
        parcel.writeString( this.addedBy);
        parcel.writeString( this.addedById);
        parcel.writeString( this.answers);
        parcel.writeString( this.priveousApprved);
        parcel.writeString( this.policyReportLevel);
        parcel.writeString( this.tripId);
        // Matched by createStringArrayList on the read side.
        parcel.writeStringList( this.actions);
        parcel.writeString( this.current_balnce);
        parcel.writeString( this.currency_alpha_code);
        parcel.writeByte( (byte) (this.isCommented ? 1 : 0));
        parcel.writeString( this.metadata);
        parcel.writeByte( (byte) (this.isAdminTypeExpense ? 1 : 0));
        parcel.writeString( this.timeZone);
        parcel.writeString( this.timeZoneId);
        parcel.writeString( this.utcTransactionDate);
        parcel.writeString( this.currencyApprovedAmount);
        parcel.writeString(this. conversionId);
        // Must use the same condition as the reader; writeBoolean exists only from Android Q, so
        // older devices skip the value on both sides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            parcel.writeBoolean(this.multi_user);
        }
        // Writes the item count followed by each item; the read side uses readTypedList with
        // SharedExpenseUserModel.CREATOR.
        parcel.writeTypedList(sharedExpenseUserModels);
        parcel.writeInt( this.sharedUserCount) ;
        parcel.writeString(this.sharedExpenseSatus);

    }

    /**
     * Zero reports that the parcel carries no file descriptors or other special objects.
     */
    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Android looks up this public static field by name to rebuild instances; createFromParcel
     * delegates to the protected Parcel constructor, and newArray supplies typed arrays.
     */
    public static final Creator<TransactionModelNew> CREATOR = new Creator<TransactionModelNew>() {
        @Override
        public TransactionModelNew createFromParcel(android.os.Parcel in) {
            return new TransactionModelNew(in);
        }

        @Override
        public TransactionModelNew[] newArray(int size) {
            return new TransactionModelNew[size];
        }
    };

    /**
     * Returns the raw JSON text that getCategoryId and getCategoryText parse; setCategory stores
     * it without any check.
     */
    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Treats category as a JSON object string and returns its "id" value. A null category returns
     * null. Text that is not valid JSON, or that lacks an "id" key, makes JSONObject throw
     * JSONException, which also returns null. For example, {"id":"12","name":"Food"} gives "12".
     */
    public String getCategoryId(Context mContext) {

        if (getCategory() != null) {
            try {
                return new JSONObject(getCategory()).getString("id");
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Parses the same way as getCategoryId but reads "name", and every failure, including a null
     * category, returns "" instead of null; for {"id":"12","name":"Food"} it gives "Food".
     */
    public String getCategoryText(Context mContext) {
        if (getCategory() != null) {
            try {
                return new JSONObject(getCategory()).getString("name");
            } catch (JSONException e) {
                return "";
            }
        }
        return "";
    }


    /**
     * Stored as an opaque string and parcelled right after the isCommented byte.
     */
    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    /**
     * Backed by the inherited isCommented field, which is parcelled as a byte just before
     * metadata.
     */
    public boolean isCommented() {
        return isCommented;
    }

    public void setCommented(boolean commented) {
        isCommented = commented;
    }



    /**
     * Also parcelled, just before conversionId.
     */
    public String getCurrencyApprovedAmount() {
        return currencyApprovedAmount;
    }

    public void setCurrencyApprovedAmount(String currencyApprovedAmount) {
        this.currencyApprovedAmount = currencyApprovedAmount;
    }

    /**
     * Written to the parcel immediately before the version-gated multi_user value, so its slot
     * must not move relative to that check.
     */
    public String getConversionId() {
        return conversionId;
    }

    public void setConversionId(String conversionId) {
        this.conversionId = conversionId;
    }
}
