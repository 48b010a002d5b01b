/*
 * Value holder for a group of unsubmitted items: a month, an amount kept as text, a URL, a count
 * and a type, passed between Android components as a Parcelable.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

public class UnSubmittedItemsModel implements Parcelable {

    String month;
    String amount;
    String url;
    int count;
    String type;

    public UnSubmittedItemsModel() {
    }

    public String getAmount() {
        return amount;
    }

    public String getMonth() {
        return month;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Reads fields in the same order writeToParcel writes them; count is the only int and sits
     * between url and type, so reordering either method alone shifts every later value.
     */
    protected UnSubmittedItemsModel(Parcel in) {
        month = in.readString();
        amount = in.readString();
        url = in.readString();
        count = in.readInt();
        type = in.readString();
    }

    public static final Creator<UnSubmittedItemsModel> CREATOR = new Creator<UnSubmittedItemsModel>() {
        @Override
        public UnSubmittedItemsModel createFromParcel(Parcel in) {
            return new UnSubmittedItemsModel(in);
        }

        @Override
        public UnSubmittedItemsModel[] newArray(int size) {
            return new UnSubmittedItemsModel[size];
        }
    };

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(month);
        dest.writeString(amount);
        dest.writeString(url);
        dest.writeInt(count);
        dest.writeString(type);
    }
}
