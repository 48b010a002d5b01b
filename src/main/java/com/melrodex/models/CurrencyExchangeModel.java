/*
 * Represents a currency exchange entry: amounts, the two currencies, a validity date range,
 * organisation, conversion rate, editability, id and type, all held as strings.
 * getArrayListFromJSONArray builds a list of these from a JSON array string, one model per array
 * element. The currency and organisation values are read through the same string helper, so they
 * stay strings rather than parsed objects. walletId is not read from JSON; callers set it
 * afterwards. All twelve fields travel through the parcel in one fixed order.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melrodex.utils.MelrodexUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrencyExchangeModel  implements Parcelable {

    String toCurrencyAmount; // "to_currency_amount"
    String fromCurrencyAmount; // "from_currency_amount"
    String fromCurrencyJSON; // "from_currency"
    String toCurrencyJSON; // "to_currency"
    String fromDate; // "from_date"
    String toDate;   // "to_date"
    String orgJSON; // "org"
    /**
     * Kept as text; nothing in this class converts it or the amounts to numbers.
     */
    String conversionRate; // "conversion_rate"
    String editable; // "editable"
    String id; // "id"
    String currencyType; // "currency_type"
    /**
     * Has no JSON key and is left null by the list parser until setWalletId is called.
     */
    String walletId;

    public CurrencyExchangeModel() {
    }

    public String getToCurrencyAmount() {
        return toCurrencyAmount;
    }

    public void setToCurrencyAmount(String toCurrencyAmount) {
        this.toCurrencyAmount = toCurrencyAmount;
    }

    public String getFromCurrencyAmount() {
        return fromCurrencyAmount;
    }

    public void setFromCurrencyAmount(String fromCurrencyAmount) {
        this.fromCurrencyAmount = fromCurrencyAmount;
    }

    public String getFromCurrencyJSON() {
        return fromCurrencyJSON;
    }

    public void setFromCurrencyJSON(String fromCurrencyJSON) {
        this.fromCurrencyJSON = fromCurrencyJSON;
    }

    public String getToCurrencyJSON() {
        return toCurrencyJSON;
    }

    public void setToCurrencyJSON(String toCurrencyJSON) {
        this.toCurrencyJSON = toCurrencyJSON;
    }

    public String getFromDate() {
        return fromDate;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    public String getToDate() {
        return toDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate;
    }

    public String getOrgJSON() {
        return orgJSON;
    }

    public void setOrgJSON(String orgJSON) {
        this.orgJSON = orgJSON;
    }

    public String getConversionRate() {
        return conversionRate;
    }

    public void setConversionRate(String conversionRate) {
        this.conversionRate = conversionRate;
    }

    public String getEditable() {
        return editable;
    }

    public void setEditable(String editable) {
        this.editable = editable;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCurrencyType() {
        return currencyType;
    }

    public void setCurrencyType(String currencyType) {
        this.currencyType = currencyType;
    }

    /**
     * Reads the twelve strings in the same order writeToParcel writes them; walletId comes last in
     * both, and a new field must go into both methods in the same place.
     */
    protected CurrencyExchangeModel(Parcel in) {
        toCurrencyAmount = in.readString();
        fromCurrencyAmount = in.readString();
        fromCurrencyJSON = in.readString();
        toCurrencyJSON = in.readString();
        fromDate = in.readString();
        toDate = in.readString();
        orgJSON = in.readString();
        conversionRate = in.readString();
        editable = in.readString();
        id = in.readString();
        currencyType = in.readString();
        walletId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toCurrencyAmount);
        dest.writeString(fromCurrencyAmount);
        dest.writeString(fromCurrencyJSON);
        dest.writeString(toCurrencyJSON);
        dest.writeString(fromDate);
        dest.writeString(toDate);
        dest.writeString(orgJSON);
        dest.writeString(conversionRate);
        dest.writeString(editable);
        dest.writeString(id);
        dest.writeString(currencyType);
        dest.writeString(walletId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CurrencyExchangeModel> CREATOR = new Creator<CurrencyExchangeModel>() {
        @Override
        public CurrencyExchangeModel createFromParcel(Parcel in) {
            return new CurrencyExchangeModel(in);
        }

        @Override
        public CurrencyExchangeModel[] newArray(int size) {
            return new CurrencyExchangeModel[size];
        }
    };

    /**
     * One try block wraps the whole loop, so the first JSONException stops parsing and returns the
     * models built so far. For example, if the second of three elements is not an object, only the
     * first is returned, and malformed input gives an empty list.
     */
    public static ArrayList<CurrencyExchangeModel> getArrayListFromJSONArray(String json){

        ArrayList<CurrencyExchangeModel> currencyList = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);

            for (int i=0;i<array.length();i++){

                // A new model per element, so entries in the returned list never share state.
                CurrencyExchangeModel obj = new CurrencyExchangeModel();
                JSONObject jsonObj = array.getJSONObject(i);

                obj.setId(MelrodexUtils.jsonStringOrNull(jsonObj,"id"));
                obj.setFromDate(MelrodexUtils.jsonStringOrNull(jsonObj,"from_date"));
                obj.setToDate(MelrodexUtils.jsonStringOrNull(jsonObj,"to_date"));
                obj.setEditable(MelrodexUtils.jsonStringOrNull(jsonObj,"editable"));
                obj.setConversionRate(MelrodexUtils.jsonStringOrNull(jsonObj,"conversion_rate"));
                obj.setOrgJSON(MelrodexUtils.jsonStringOrNull(jsonObj,"org"));
                obj.setFromCurrencyJSON(MelrodexUtils.jsonStringOrNull(jsonObj,"from_currency"));
                obj.setToCurrencyJSON(MelrodexUtils.jsonStringOrNull(jsonObj,"to_currency"));
                obj.setFromCurrencyAmount(MelrodexUtils.jsonStringOrNull(jsonObj,"from_currency_amount"));
                obj.setToCurrencyAmount(MelrodexUtils.jsonStringOrNull(jsonObj,"to_currency_amount"));
                // Fields left unset here, walletId included, stay null on each parsed model.
                obj.setCurrencyType(MelrodexUtils.jsonStringOrNull(jsonObj,"currency_type"));

                currencyList.add(obj);
            }


        } catch (JSONException e) {
        }

        // Never null; a failure at any point yields a partial or empty list.
        return currencyList;
    }

    public String getWalletId() {
        return walletId;
    }

    public void setWalletId(String walletId) {
        this.walletId = walletId;
    }
}
