/*
 * Carries two strings, a display name and a code, and restores them from a Parcel in the order
 * writeToParcel writes them.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A bank of the net banking list: its name and the code the payment is made with. The bank
 * picker shows each bank by toString().
 */
public class BankModel implements Parcelable {

    String bankName;
    String bankCode;

    public BankModel() {

    }

    /**
     * bankName is read before bankCode, matching writeToParcel; swapping one side would swap name
     * and code after a round trip.
     */
    protected BankModel(Parcel in) {
        bankName = in.readString();
        bankCode = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bankName);
        dest.writeString(bankCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BankModel> CREATOR = new Creator<BankModel>() {
        @Override
        public BankModel createFromParcel(Parcel in) {
            return new BankModel(in);
        }

        @Override
        public BankModel[] newArray(int size) {
            return new BankModel[size];
        }
    };

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getBankCode() {
        return bankCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    /**
     * Returns bankName as is, so the picker shows only the name and never the code.
     */
    @Override
    public String toString() {
        return bankName;
    }
}
