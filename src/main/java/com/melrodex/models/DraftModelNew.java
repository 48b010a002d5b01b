/*
 * Parcelable draft built from a flat server JSON record. It carries status, transaction count,
 * description, attachment URLs and transaction fields, and can be turned into a
 * TransactionModelNew. The JSON constructors read every field from the top level in one try block,
 * and the two-argument form also reads the currency code and resolves its alpha code against a
 * supplied currency list. The list factories choose between the two constructors. Parcelling
 * flattens urls to a JSON array string and rebuilds the array on read. Parse failures are
 * swallowed, leaving fields at their defaults.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.utils.MelrodexUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DraftModelNew implements Parcelable {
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
    private int txnCount;
    String description;
    /**
     * Defaults to one null slot, not an empty array; it is replaced only when attachment or the
     * parcelled URL string parses.
     */
    String[] urls = new String[1];
    private String txnDate;
    String txnMode = "";
    String source = "";
    String txnType = "";
    /**
     * Set only by the two-argument JSON constructor, the Parcel constructor or the setter.
     */
    private String currencyAlphaCode;

    /**
     * Parcel order: ten strings, txnCount, description, the urls JSON string, txnDate, txnMode,
     * txnType, currencyAlphaCode, source. writeToParcel must match it exactly.
     */
    protected DraftModelNew(Parcel in) {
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
        txnCount = in.readInt();
        description = in.readString();
        // urls are parcelled as a JSON array string
        String uriString = in.readString();
        // If the string is not a JSON array, urls keeps its default; reading carries on, so the
        // remaining fields stay aligned with the writer.
        try {
            JSONArray array = new JSONArray(uriString);
            urls = new String[array.length()];
            for (int i = 0; i < urls.length; i++) {
                urls[i] = array.getString(i);
            }
        }catch (JSONException e){}
        txnDate = in.readString();
        txnMode = in.readString();
        txnType = in.readString();
        currencyAlphaCode = in.readString();
        source = in.readString();
    }

    public static final Creator<DraftModelNew> CREATOR = new Creator<DraftModelNew>() {
        @Override
        public DraftModelNew createFromParcel(Parcel in) {
            return new DraftModelNew(in);
        }

        @Override
        public DraftModelNew[] newArray(int size) {
            return new DraftModelNew[size];
        }
    };

    public static Parcelable.Creator<DraftModelNew> getCREATOR() {
        return CREATOR;
    }

    /**
     * Null only when source is not a JSON object; missing keys still yield a partly filled draft.
     */
    public static DraftModelNew getDraftModelNew(String source){
        try {
            return new DraftModelNew(new JSONObject(source));
        }catch (JSONException e){
            return null;
        }
    }

    /**
     * Uses the one-argument constructor, so currencyCode stays empty and currencyAlphaCode null; a
     * non-object element ends the loop, keeping the earlier drafts.
     */
    public static ArrayList<DraftModelNew> getDraftModelNews(String source){
        ArrayList<DraftModelNew> draftModelNews =new ArrayList<>();
        try {
            JSONArray array = new JSONArray(source);
            for (int i=0;i<array.length();i++){
                draftModelNews.add(new DraftModelNew(array.getJSONObject(i)));
            }
        }catch (JSONException e){
        }
        return draftModelNews;
    }

    /**
     * Same loop through the currency-aware constructor, so each draft also gets currencyCode and
     * currencyAlphaCode.
     */
    public static ArrayList<DraftModelNew> getDraftModelNews(String source, List<CurrencyModel> currencies){
        ArrayList<DraftModelNew> draftModelNews = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(source);
            for (int i=0;i<array.length();i++){
                draftModelNews.add(new DraftModelNew(array.getJSONObject(i), currencies));
            }
        }catch (JSONException e){
        }
        return draftModelNews;
    }

    public static TransactionModelNew getTransactionModelForDraft(MelrodexApplication application, DraftModelNew draftModel){
        TransactionModelNew transactionModel = new TransactionModelNew();
        transactionModel.setPayee_merchant(draftModel.getMerchant());
        transactionModel.setCurrency_amount(draftModel.getAmount());
        int i=0;
        ArrayList<CurrencyModel> currencies = application.getAllCurrencies();
        // The last case-insensitive match wins; a draft from the one-argument constructor has an
        // empty currencyCode, so it matches only a currency whose code is empty.
        while (i<currencies.size()) {
            if(currencies.get(i).getCode().equalsIgnoreCase(draftModel.getCurrencyCode())){
                transactionModel.setCurrencyModel(currencies.get(i));
            }
            i++;
        }
        JSONArray array=new JSONArray();
        // Every URL goes into bill_urls in order, e.g. two attachments give a two-element JSON
        // array; the default urls give a one-slot array.
        for(i=0;i<draftModel.getUrls().length;i++) {
            array.put(draftModel.getUrls()[i]);
        }
        transactionModel.setBill_urls(array.toString());
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // txnDate is the txn_date the server sent. While it is missing the parse fails, and txn
            // date and timestamp stay unset.
            Date date = sdf2.parse(draftModel.getTxnDate());
            transactionModel.setTxn_date(draftModel.getTxnDate());
            transactionModel.setTimestamp(String.valueOf(date.getTime()));
        }catch (Exception e){}

        return transactionModel;
    }

    /**
     * date, expenseId, imageUrl and userId are never read from JSON here; they keep their
     * defaults, which is "" for date and null for the rest.
     */
    public DraftModelNew(JSONObject source){
        // One try block, so the first throwing step leaves every later field at its default.
        // Example: a record without attachment keeps draftId, status, description and txnCount but
        // loses txnDate, merchant, txnMode, source, createdOn, txnType and amount, and urls stays
        // the one-slot default; current_status and txns_count likewise throw when absent.
        try {
            draftId=MelrodexUtils.jsonStringOrNull(source, "draft_id");
            status=source.getString("current_status");
            description=MelrodexUtils.jsonStringOrNull(source, "description");
            txnCount = source.getInt("txns_count");
            JSONArray array = source.getJSONArray("attachment");
            urls= new String[array.length()];
            for (int i=0; i<array.length();i++){
                urls[i]=array.getString(i);
            }
            txnDate=MelrodexUtils.jsonStringOrNull(source, "txn_date");

            merchant = MelrodexUtils.jsonStringOrNull(source, "payee_merchant");
            // A null from jsonStringOrNull becomes an empty string, so txnMode and source are
            // never null once this line runs.
            txnMode = MelrodexUtils.jsonStringOrNull(source,"txn_mode") == null ? "": MelrodexUtils.jsonStringOrNull(source,"txn_mode");
            this.source = MelrodexUtils.jsonStringOrNull(source,"source") == null ? "": MelrodexUtils.jsonStringOrNull(source,"source");
            createdOn = MelrodexUtils.jsonStringOrNull(source, "created_on");
            txnType = MelrodexUtils.jsonStringOrNull(source, "txn_type");
            amount = MelrodexUtils.jsonStringOrNull(source, "amount");
        }catch (Exception e){
        }
    }

    /**
     * Mirrors the one-argument constructor, then reads currency rather than currency_id; those
     * steps come last, so any earlier failure leaves them unset too.
     */
    public DraftModelNew(JSONObject source, List<CurrencyModel> currencies){
        try {
            draftId=MelrodexUtils.jsonStringOrNull(source, "draft_id");
            status=source.getString("current_status");
            description=MelrodexUtils.jsonStringOrNull(source, "description");
            txnCount = source.getInt("txns_count");
            JSONArray array = source.getJSONArray("attachment");
            urls= new String[array.length()];
            for (int i=0; i<array.length();i++){
                urls[i]=array.getString(i);
            }
            txnDate=MelrodexUtils.jsonStringOrNull(source, "txn_date");
            merchant = MelrodexUtils.jsonStringOrNull(source, "payee_merchant");
            txnMode = MelrodexUtils.jsonStringOrNull(source,"txn_mode") == null ? "": MelrodexUtils.jsonStringOrNull(source,"txn_mode");
            this.source = MelrodexUtils.jsonStringOrNull(source,"source") == null ? "": MelrodexUtils.jsonStringOrNull(source,"source");
            createdOn = MelrodexUtils.jsonStringOrNull(source, "created_on");
            txnType = MelrodexUtils.jsonStringOrNull(source, "txn_type");
            amount = MelrodexUtils.jsonStringOrNull(source, "amount");
            currencyCode = MelrodexUtils.jsonStringOrNull(source, "currency");
            // With a null currencyCode the lookup's equalsIgnoreCase throws, the catch below takes
            // it, and currencyAlphaCode stays null.
            currencyAlphaCode = getCurrencyAlphaCode(currencyCode, currencies);
        }catch (Exception e){
        }
    }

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
     * urls is flattened to JSON array text, e.g. two entries become a two-element array string,
     * which the Parcel constructor parses back into an array of the same length.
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
        dest.writeInt(txnCount);
        dest.writeString(description);
        JSONArray array = new JSONArray();
        for(int i=0;i<urls.length;i++) {
            array.put(urls[i]);
        }
        dest.writeString(array.toString());
        dest.writeString(txnDate);
        dest.writeString(txnMode);
        dest.writeString(txnType);
        dest.writeString(currencyAlphaCode);
        dest.writeString(source);
    }

    public int getTxnCount() {
        return txnCount;
    }

    public void setTxnCount(int txnCount) {
        this.txnCount = txnCount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTxnDate() {
        return txnDate;
    }

    public void setTxnDate(String txnDate) {
        this.txnDate = txnDate;
    }

    /**
     * Returns the stored array itself, so changing its elements changes this draft; setUrls
     * likewise keeps the caller's array.
     */
    public String[] getUrls() {
        return urls;
    }

    public void setUrls(String[] urls) {
        this.urls = urls;
    }

    public String getTxnMode() {
        return txnMode;
    }

    public void setTxnMode(String txnMode) {
        this.txnMode = txnMode;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTxnType() {
        return txnType;
    }

    public void setTxnType(String txnType) {
        this.txnType = txnType;
    }

    public String getCurrencyAlphaCode() {
        return currencyAlphaCode;
    }

    public void setCurrencyAlphaCode(String currencyAlphaCode) {
        this.currencyAlphaCode = currencyAlphaCode;
    }

    /**
     * Returns the alpha code of the first case-insensitive code match, or "" if none; unlike
     * getTransactionModelForDraft, the first match wins. code must be non-null.
     */
    private String getCurrencyAlphaCode(String code, List<CurrencyModel> currencies) {
        for (CurrencyModel currencyModel: currencies)
            if (code.equalsIgnoreCase(currencyModel.getCode()))
                return currencyModel.getAlphaCode();

        return "";
    }
}
