/*
 * Bank transfer record built from a JSON array and passed between components as a Parcelable.
 * getModelsFromJArray maps each object's keys through MelrodexUtils.jsonStringOrNull and converts
 * created_on from UTC to local time before storing it. Any entry whose processing throws is
 * dropped. Parcel writes and reads follow the field declaration order, and both sides must change
 * together.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melrodex.utils.MelrodexUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BankTransferModel implements Parcelable {
    /**
     * The fields carry no access modifier, so classes in the same package can read and write them
     * without the accessors.
     */
    String bank;
    String account;
    String createdDate;
    String status;
    String wallet;
    String transferType;
    String amount;
    String paymentId;

    public BankTransferModel() {
    }

    /**
     * Read order must match writeToParcel field for field; an added or reordered field misreads
     * every value after it.
     */
    protected BankTransferModel(Parcel in) {
        bank = in.readString();
        account = in.readString();
        createdDate = in.readString();
        status = in.readString();
        wallet = in.readString();
        transferType = in.readString();
        amount = in.readString();
        paymentId = in.readString();
    }

    public static final Creator<BankTransferModel> CREATOR = new Creator<BankTransferModel>() {
        @Override
        public BankTransferModel createFromParcel(Parcel in) {
            return new BankTransferModel(in);
        }

        @Override
        public BankTransferModel[] newArray(int size) {
            return new BankTransferModel[size];
        }
    };

    public String getAccount() {
        return account;
    }

    public String getAmount() {
        return amount;
    }

    public String getBank() {
        return bank;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getStatus() {
        return status;
    }

    public String getTransferType() {
        return transferType;
    }

    public String getWallet() {
        return wallet;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTransferType(String transferType) {
        this.transferType = transferType;
    }

    public void setWallet(String wallet) {
        this.wallet = wallet;
    }

    /**
     * Always returns a new list, possibly empty, in the array's order. An empty array gives an
     * empty list. A null array throws NullPointerException at length(), because the try block
     * covers only each element.
     */
    public static ArrayList<BankTransferModel> getModelsFromJArray(JSONArray jsonArray) {
        ArrayList<BankTransferModel> bankTransferModels = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); ++i) {
            // The per-element try drops only the failing entry and lets the loop continue. For
            // example, a three-element array whose middle entry is not an object yields two
            // models.
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                BankTransferModel bankTransferModel = new BankTransferModel();
                // JSON keys map to fields by name: bank_name to bank, account_number to account,
                // payment_type to transferType, wallet_name to wallet.
                bankTransferModel.setBank(MelrodexUtils.jsonStringOrNull(jsonObject, "bank_name"));
                bankTransferModel.setAccount(MelrodexUtils.jsonStringOrNull(jsonObject, "account_number"));
                // The raw created_on text and the pattern "yyyy-MM-dd HH:mm:ss" both go to
                // convertUtcToLocal, and only the converted value is stored.
                bankTransferModel.setCreatedDate(MelrodexUtils.convertUtcToLocal(MelrodexUtils.jsonStringOrNull(jsonObject, "created_on"), "yyyy-MM-dd HH:mm:ss"));
                bankTransferModel.setAmount(MelrodexUtils.jsonStringOrNull(jsonObject, "amount"));
                bankTransferModel.setStatus(MelrodexUtils.jsonStringOrNull(jsonObject, "status"));
                bankTransferModel.setPaymentId(MelrodexUtils.jsonStringOrNull(jsonObject, "payment_id"));
                bankTransferModel.setTransferType(MelrodexUtils.jsonStringOrNull(jsonObject, "payment_type"));
                bankTransferModel.setWallet(MelrodexUtils.jsonStringOrNull(jsonObject, "wallet_name"));
                // The model is added only after every setter above has run without throwing, so a
                // half-filled model never reaches the list.
                bankTransferModels.add(bankTransferModel);
            } catch (Exception ignored) {
            }
        }

        return bankTransferModels;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bank);
        dest.writeString(account);
        dest.writeString(createdDate);
        dest.writeString(status);
        dest.writeString(wallet);
        dest.writeString(transferType);
        dest.writeString(amount);
        dest.writeString(paymentId);
    }
}
