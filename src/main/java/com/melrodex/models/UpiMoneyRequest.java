/*
 * Holds a money request tied to a collect transaction id and a merchant, with amount, currency,
 * and creation and expiry stamps in both local and UTC form. It passes between Android components
 * through its Parcelable constructor and writeToParcel, which share one field order.
 * randomInitializer builds a sample request for screens that have no real data.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melrodex.utils.AppUtils;

public class UpiMoneyRequest implements Parcelable {
    private String collectTxnId;
    /**
     * Held as a float, so it is parcelled with writeFloat and readFloat; switching to double means
     * changing both parcel methods.
     */
    private float amount;
    /**
     * Starts empty rather than null for instances built with the no-arg constructor; the parcel
     * constructor overwrites it with whatever was written, which can be null.
     */
    private String currency = "";
    private String currencyId;
    private String expirationTime;
    private String merchantId;
    private String merchantName;
    private String merchantVpa;
    private String merchantLogo;
    private String createdOn;
    private String createdOnUtc;
    private String expirationTimeUtc;

    /**
     * Reads the twelve fields in the same order writeToParcel writes them, so any change to one
     * method must be mirrored in the other.
     */
    protected UpiMoneyRequest(Parcel in) {
        collectTxnId = in.readString();
        amount = in.readFloat();
        currency = in.readString();
        currencyId = in.readString();
        expirationTime = in.readString();
        merchantId = in.readString();
        merchantName = in.readString();
        merchantVpa = in.readString();
        merchantLogo = in.readString();
        createdOn = in.readString();
        createdOnUtc = in.readString();
        expirationTimeUtc = in.readString();
    }

    /**
     * The order of these writes defines the parcel layout that the protected constructor reads
     * back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(collectTxnId);
        dest.writeFloat(amount);
        dest.writeString(currency);
        dest.writeString(currencyId);
        dest.writeString(expirationTime);
        dest.writeString(merchantId);
        dest.writeString(merchantName);
        dest.writeString(merchantVpa);
        dest.writeString(merchantLogo);
        dest.writeString(createdOn);
        dest.writeString(createdOnUtc);
        dest.writeString(expirationTimeUtc);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public float getAmount() {
        return amount;
    }

    public String getCollectTxnId() {
        return collectTxnId;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public String getCreatedOnUtc() {
        return createdOnUtc;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCurrencyId() {
        return currencyId;
    }

    public String getExpirationTime() {
        return expirationTime;
    }

    public String getExpirationTimeUtc() {
        return expirationTimeUtc;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getMerchantLogo() {
        return merchantLogo;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public String getMerchantVpa() {
        return merchantVpa;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public void setCollectTxnId(String collectTxnId) {
        this.collectTxnId = collectTxnId;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    public void setCreatedOnUtc(String createdOnUtc) {
        this.createdOnUtc = createdOnUtc;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setCurrencyId(String currencyId) {
        this.currencyId = currencyId;
    }

    public void setExpirationTime(String expirationTime) {
        this.expirationTime = expirationTime;
    }

    public void setExpirationTimeUtc(String expirationTimeUtc) {
        this.expirationTimeUtc = expirationTimeUtc;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setMerchantLogo(String merchantLogo) {
        this.merchantLogo = merchantLogo;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public void setMerchantVpa(String merchantVpa) {
        this.merchantVpa = merchantVpa;
    }

    public static final Creator<UpiMoneyRequest> CREATOR = new Creator<UpiMoneyRequest>() {
        @Override
        public UpiMoneyRequest createFromParcel(Parcel in) {
            return new UpiMoneyRequest(in);
        }

        @Override
        public UpiMoneyRequest[] newArray(int size) {
            return new UpiMoneyRequest[size];
        }
    };

    public UpiMoneyRequest() {
    }

    /**
     * Sample request with random ids and merchant name, a fixed amount of 40.67 and fixed currency
     * values. The logo and all time stamps stay null, so code showing it sees null for those.
     */
    public static UpiMoneyRequest randomInitializer() {
        UpiMoneyRequest upiMoneyRequest = new UpiMoneyRequest();
        upiMoneyRequest.setCollectTxnId(AppUtils.randomString(10));
        upiMoneyRequest.setAmount(40.67f);
        upiMoneyRequest.setCurrency("365");
        upiMoneyRequest.setCurrencyId("365");
        upiMoneyRequest.setMerchantId(AppUtils.randomString(7));
        upiMoneyRequest.setMerchantName(AppUtils.randomString(7));
        upiMoneyRequest.setMerchantVpa("dummyVpa@idfp");
        return upiMoneyRequest;
    }
}
