/*
 * Holds one recurring transfer schedule read from a JSON array and passed between components as a
 * Parcelable. getModelsFromJArray reads each element's keys into the fields, taking frequency from
 * configuration_type_name and turning configuration_type and configuration_day into the executesOn
 * text. The Parcel constructor and writeToParcel carry all eight string fields in one fixed order.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melrodex.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecurringBankTransferModel implements Parcelable {
    String status;
    String amount;
    String frequency;
    String createdOn;
    String walletId;
    String executesOn;
    String id;
    String walletName;

    /**
     * Reads the eight strings in the order writeToParcel writes them; Parcel values have no names,
     * so both lists must change together.
     */
    protected RecurringBankTransferModel(Parcel in) {
        status = in.readString();
        amount = in.readString();
        frequency = in.readString();
        createdOn = in.readString();
        walletId = in.readString();
        executesOn = in.readString();
        id = in.readString();
        walletName = in.readString();
    }

    /**
     * Used by Android to rebuild models from a Parcel and to allocate arrays of them.
     */
    public static final Creator<RecurringBankTransferModel> CREATOR = new Creator<RecurringBankTransferModel>() {
        @Override
        public RecurringBankTransferModel createFromParcel(Parcel in) {
            return new RecurringBankTransferModel(in);
        }

        @Override
        public RecurringBankTransferModel[] newArray(int size) {
            return new RecurringBankTransferModel[size];
        }
    };

    public String getAmount() {
        return amount;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public String getExecutesOn() {
        return executesOn;
    }

    public String getFrequency() {
        return frequency;
    }

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getWalletId() {
        return walletId;
    }

    public String getWalletName() {
        return walletName;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    public void setExecutesOn(String executesOn) {
        this.executesOn = executesOn;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setWalletId(String walletId) {
        this.walletId = walletId;
    }

    public void setWalletName(String walletName) {
        this.walletName = walletName;
    }

    /**
     * Each element is parsed inside its own try block that catches every Exception, so one bad
     * element is dropped and the rest are kept; the result may be shorter than the array and is
     * empty for an empty array. A model is added only after all its fields are set.
     */
    public static ArrayList<RecurringBankTransferModel> getModelsFromJArray(JSONArray jArray) {
        ArrayList<RecurringBankTransferModel> recurringModels = new ArrayList<>();
        for (int i = 0; i < jArray.length(); i++) {
            try {
                JSONObject jsonObject = jArray.getJSONObject(i);
                RecurringBankTransferModel recurringBankTransferModel = new RecurringBankTransferModel();
                recurringBankTransferModel.setId(AppUtils.jsonStringOrNull(jsonObject, "primary_key"));
                recurringBankTransferModel.setStatus(AppUtils.jsonStringOrNull(jsonObject, "status_text"));
                recurringBankTransferModel.setAmount(AppUtils.jsonStringOrNull(jsonObject, "amount"));
                recurringBankTransferModel.setFrequency(AppUtils.jsonStringOrNull(jsonObject, "configuration_type_name"));
                String configType = AppUtils.jsonStringOrNull(jsonObject, "configuration_type");
                // configuration_type selects how executesOn is filled: "0" gives Daily, "1" a
                // weekday name, "2" the raw configuration_day; any other value or null leaves
                // executesOn null.
                if (configType != null && configType.equals("0")) {
                    recurringBankTransferModel.setExecutesOn("Daily");
                } else if (configType != null && configType.equals("1")) {
                    String day = "";
                    String daynum = AppUtils.jsonStringOrNull(jsonObject, "configuration_day");
                    // A null configuration_day makes this String switch throw
                    // NullPointerException, which the outer catch turns into skipping the element;
                    // a value outside 1 to 7 leaves day at its initial value. Example:
                    // configuration_day "3" sets executesOn to Wednesday, with 1 as Monday and 7
                    // as Sunday.
                    switch (daynum) {
                        case "1":
                            day = "Monday";
                            break;
                        case "2":
                            day = "Tuesday";
                            break;
                        case "3":
                            day = "Wednesday";
                            break;
                        case "4":
                            day = "Thursday";
                            break;
                        case "5":
                            day = "Friday";
                            break;
                        case "6":
                            day = "Saturday";
                            break;
                        case "7":
                            day = "Sunday";
                            break;
                    }
                    recurringBankTransferModel.setExecutesOn(day);
                } else if (configType != null && configType.equals("2")) {
                    // For type 2 the day value is stored unchanged, for example "15".
                    String datenum = AppUtils.jsonStringOrNull(jsonObject, "configuration_day");
                    recurringBankTransferModel.setExecutesOn(datenum);
                }
                recurringBankTransferModel.setWalletId(AppUtils.jsonStringOrNull(jsonObject, "wallet_id"));
                recurringBankTransferModel.setWalletName(AppUtils.jsonStringOrNull(jsonObject, "wallet_name"));
                // created_on goes through AppUtils.convertUtcToLocal with the pattern yyyy-MM-dd
                // HH:mm:ss; if that call throws, the whole element is skipped by the catch below.
                recurringBankTransferModel.setCreatedOn(AppUtils.convertUtcToLocal(AppUtils.jsonStringOrNull(jsonObject, "created_on"), "yyyy-MM-dd HH:mm:ss"));
                recurringModels.add(recurringBankTransferModel);
            } catch (Exception ignored) {

            }
        }
        return recurringModels;
    }

    public RecurringBankTransferModel() {
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must stay aligned with the reads in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
        dest.writeString(amount);
        dest.writeString(frequency);
        dest.writeString(createdOn);
        dest.writeString(walletId);
        dest.writeString(executesOn);
        dest.writeString(id);
        dest.writeString(walletName);
    }
}
