/*
 * Turns a server draft record in JSON into a Parcelable object, and from there into a
 * TransactionModelNew. The JSON constructor reads merchant, amount, txn_date and currency_id from
 * a nested data object and the ids, status, image URL and user from the top level, then rewrites
 * created_on from UTC into the device zone. Both factories go through that constructor, and
 * getTransactionModelForDraft copies the parsed fields across. Parse failures are swallowed, so
 * callers get drafts with default or null fields instead of exceptions.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.utils.MelrodexUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DraftModel implements Parcelable {
    /**
     * These four start as empty strings and keep that value when the data block is missing or
     * unreadable; the other strings start null.
     */
    private String merchant = "";
    private String amount = "";
    private String date = "";
    private String currencyCode = "";
    private String draftId;
    private String expenseId;
    private String status;
    private String imageUrl;
    private String userId;
    private String createdOn;

    protected DraftModel(Parcel in) {
        merchant = in.readString();
        amount = in.readString();
        date = in.readString();
        currencyCode = in.readString();
        draftId = in.readString();
        expenseId = in.readString();
        status = in.readString();
        imageUrl = in.readString();
        userId = in.readString();
        createdOn = in.readString();
    }

    public static final Creator<DraftModel> CREATOR = new Creator<DraftModel>() {
        @Override
        public DraftModel createFromParcel(Parcel in) {
            return new DraftModel(in);
        }

        @Override
        public DraftModel[] newArray(int size) {
            return new DraftModel[size];
        }
    };

    public static Parcelable.Creator<DraftModel> getCREATOR() {
        return CREATOR;
    }

    /**
     * Null only when source is not a JSON object; the constructor catches its own errors, so an
     * object with missing keys still yields a draft.
     */
    public static DraftModel getDraftModel(String source){
        try {
            return new DraftModel(new JSONObject(source));
        }catch (JSONException e){
            return null;
        }
    }

    /**
     * Unparsable source gives an empty list; an element that is not an object throws inside the
     * loop, ending it but keeping the drafts built before it.
     */
    public static ArrayList<DraftModel> getDraftModels(String source){
        ArrayList<DraftModel> models =new ArrayList<>();
        try {
            JSONArray array = new JSONArray(source);
            for (int i=0;i<array.length();i++){
                models.add(new DraftModel(array.getJSONObject(i)));
            }
        }catch (JSONException e){
        }
        return models;
    }

    public static TransactionModelNew getTransactionModelForDraft(MelrodexApplication application, DraftModel draftModel){
        TransactionModelNew transactionModel = new TransactionModelNew();
        transactionModel.setPayee_merchant(draftModel.getMerchant());
        transactionModel.setCurrency_amount(draftModel.getAmount());
        // Every currency is scanned and each case-insensitive code match overwrites the last, so
        // the last match wins; with no match the currency model stays unset.
        int i=0;
        ArrayList<CurrencyModel> currencies = application.getAllCurrencies();
        while (i<currencies.size()) {
            if(currencies.get(i).getCode().equalsIgnoreCase(draftModel.getCurrencyCode())){
                transactionModel.setCurrencyModel(currencies.get(i));
            }
            i++;
        }
        JSONArray array=new JSONArray();
        array.put(draftModel.getImageUrl());
        transactionModel.setBill_urls(array.toString());
        // Parses in the device's default zone, and the timestamp is epoch milliseconds as a
        // string; an unparsable date, including the empty default, leaves both unset.
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = sdf2.parse(draftModel.getDate());
            transactionModel.setTxn_date(draftModel.getDate());
            transactionModel.setTimestamp(String.valueOf(date.getTime()));
        }catch (Exception e){}

        return transactionModel;
    }

    public DraftModel(JSONObject source){
        try {
            // A missing data key makes get throw, and a JSON null makes getString give "null";
            // either way the four data fields keep their empty defaults.
            if (source.get("data") != null && !source.getString("data").equalsIgnoreCase("null")) {
                JSONObject dataObject = new JSONObject(MelrodexUtils.jsonStringOrNull(source, "data"));
                merchant = MelrodexUtils.jsonStringOrNull(dataObject, "payee_merchant");
                amount = MelrodexUtils.jsonStringOrNull(dataObject, "amount");
                date = MelrodexUtils.jsonStringOrNull(dataObject, "txn_date");
                currencyCode = MelrodexUtils.jsonStringOrNull(dataObject, "currency_id");
            }
        }catch (Exception e){}
        // A separate try, so the top-level fields are still read when the data block fails.
        try {
            draftId=MelrodexUtils.jsonStringOrNull(source, "id");
            expenseId=MelrodexUtils.jsonStringOrNull(source, "transaction_id");
            status=MelrodexUtils.jsonStringOrNull(source, "status");
            imageUrl=MelrodexUtils.jsonStringOrNull(source, "image_url");
            userId=MelrodexUtils.jsonStringOrNull(source, "user_id");

            // server timestamps are in UTC, shown in the device time zone
            sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
            // If created_on is absent or not in yyyy-MM-dd HH:mm:ss form, the parse throws and
            // createdOn stays null; the five fields above are already set by then.
            Date temp = sdf1.parse(MelrodexUtils.jsonStringOrNull(source, "created_on"));
            sdf2.setTimeZone(TimeZone.getDefault());
            // Example: with the device at UTC+5:30, a created_on time of 10:00:00 UTC comes out as
            // 15:30:00, with the date written day/month/year.
            createdOn = sdf2.format(temp);
        }catch (Exception e){
        }
    }

    /**
     * Field initializers run before the constructor body even though they are declared below it,
     * so both formatters are ready when the JSON constructor uses them.
     */
    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat sdf2=new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAmount() {
        return amount;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getDate() {
        return date;
    }

    public String getDraftId() {
        return draftId;
    }

    public String getExpenseId() {
        return expenseId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getMerchant() {
        return merchant;
    }

    public String getStatus() {
        return status;
    }

    public String getUserId() {
        return userId;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDraftId(String draftId) {
        this.draftId = draftId;
    }

    public void setExpenseId(String expenseId) {
        this.expenseId = expenseId;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * createdOn goes out already reformatted, so reading it back does not convert it again.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(merchant);
        dest.writeString(amount);
        dest.writeString(date);
        dest.writeString(currencyCode);
        dest.writeString(draftId);
        dest.writeString(expenseId);
        dest.writeString(status);
        dest.writeString(imageUrl);
        dest.writeString(userId);
        dest.writeString(createdOn);
    }
}
