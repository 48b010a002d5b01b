/*
 * Holds one fare's prices, its refund and selection flags, and its policy array. parseFare builds
 * it from a fare JSON object, and it passes between Android components as a Parcelable. All price
 * values stay as strings. The Parcel constructor reads them back in writeToParcel's order, with
 * the policy carried as JSON text.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melrodex.utils.MelrodexUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FareModel implements Parcelable {
    String base_price, mark_up_fee, discount, tax;
    /**
     * This field is public, so reading it directly skips getAmount's replacement of null with "0".
     */
    public String amount;
    boolean isRefundable, isSelected;
    JSONArray policy;

    public FareModel() {
    }

    /**
     * Reads amount, base_price, the refundable byte, tax, discount, mark_up_fee and the policy, in
     * writeToParcel's order. isSelected is not carried, so the rebuilt copy has it false. A null
     * policy was written as a null string, reads back as null, and so restores a null policy.
     */
    protected FareModel(Parcel in) {
        amount = in.readString();
        base_price = in.readString();
        isRefundable = in.readByte() != 0;
        tax = in.readString();
        discount = in.readString();
        mark_up_fee = in.readString();
        try {
            String policyJson = in.readString();
            policy = policyJson != null ? new JSONArray(policyJson) : null;
        } catch (JSONException ignored) {
        }
    }

    public static final Creator<FareModel> CREATOR = new Creator<FareModel>() {
        @Override
        public FareModel createFromParcel(Parcel in) {
            return new FareModel(in);
        }

        @Override
        public FareModel[] newArray(int size) {
            return new FareModel[size];
        }
    };

    public boolean isRefundable() {
        return isRefundable;
    }

    public void setRefundable(boolean refundable) {
        isRefundable = refundable;
    }

    public String getBase_price() {
        return base_price;
    }

    public void setBase_price(String base_price) {
        this.base_price = base_price;
    }

    public String getMark_up_fee() {
        return mark_up_fee;
    }

    public void setMark_up_fee(String mark_up_fee) {
        this.mark_up_fee = mark_up_fee;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    /**
     * Replaces a null amount with "0" and stores it. After the first call the field itself is no
     * longer null, and a later writeToParcel carries "0".
     */
    public String getAmount() {
        if (amount == null)
            amount = "0";
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getTax() {
        return tax;
    }

    public void setTax(String tax) {
        this.tax = tax;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public JSONArray getPolicy() {
        return policy;
    }

    public void setPolicy(JSONArray policy) {
        this.policy = policy;
    }

    /**
     * Copies total_price, discount, adult_base_price and total_tax into amount, discount,
     * base_price and tax, and leaves mark_up_fee null. A fare_type of "R" or "r" marks the fare
     * refundable, and any other value marks it non-refundable. A missing fare_type leaves the
     * default false. is_selected counts as selected only when the helper returns exactly "1". The
     * given policy array is stored as the same reference.
     */
    public static FareModel parseFare(JSONObject fare, JSONArray policy) {
        FareModel selectedFare = new FareModel();

        selectedFare.setAmount(MelrodexUtils.jsonStringOrNull(fare, "total_price"));
        selectedFare.setDiscount(MelrodexUtils.jsonStringOrNull(fare, "discount"));
        selectedFare.setBase_price(MelrodexUtils.jsonStringOrNull(fare, "adult_base_price"));

        String type = MelrodexUtils.jsonStringOrNull(fare, "fare_type");
        if (type != null)
            selectedFare.setRefundable(type.equalsIgnoreCase("R"));

        selectedFare.setTax(MelrodexUtils.jsonStringOrNull(fare, "total_tax"));
        String isSelect = MelrodexUtils.jsonStringOrNull(fare, "is_selected");
        boolean mSelect = "1".equalsIgnoreCase(isSelect);
        selectedFare.setSelected(mSelect);
        selectedFare.setPolicy(policy);
        return selectedFare;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(amount);
        dest.writeString(base_price);
        dest.writeByte((byte) (isRefundable ? 1 : 0));
        dest.writeString(tax);
        dest.writeString(discount);
        dest.writeString(mark_up_fee);
        dest.writeString(policy != null ? policy.toString() : null);
    }
}
