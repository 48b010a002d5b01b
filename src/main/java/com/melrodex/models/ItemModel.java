/*
 * Mutable list-item holder with two integer counters, an integer type, a list of strings, a
 * message and two labels, passed between components as a Parcelable. Only saved, history, type,
 * objects and paymentRequestMessage travel through the Parcel, in the same order on write and
 * read; tag and heading are not written, so a copy rebuilt from a Parcel has them null.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ItemModel implements Parcelable{
    int saved = 0;
    int history = 0;
    /**
     * Starts at -1 rather than 0, so an item whose type was never set can be told apart from one
     * set to type 0.
     */
    int type = -1;
    ArrayList<String> objects;
    String paymentRequestMessage;
    String tag;
    String heading;

    /**
     * Reads the five parcelled fields in write order; heading and tag keep their default of null.
     */
    protected ItemModel(Parcel in) {
        saved = in.readInt();
        history = in.readInt();
        type = in.readInt();
        // createStringArrayList pairs with writeStringList. A null list is written as length -1 and reads
        // back as null rather than an empty list.
        objects = in.createStringArrayList();
        paymentRequestMessage = in.readString();
    }

    public static final Creator<ItemModel> CREATOR = new Creator<ItemModel>() {
        @Override
        public ItemModel createFromParcel(Parcel in) {
            return new ItemModel(in);
        }

        @Override
        public ItemModel[] newArray(int size) {
            return new ItemModel[size];
        }
    };

    public String getHeading() {
        return heading;
    }

    public int getHistory() {
        return history;
    }

    public ArrayList<String> getObjects() {
        return objects;
    }

    public String getPaymentRequestMessage() {
        return paymentRequestMessage;
    }

    public int getSaved() {
        return saved;
    }

    public String getTag() {
        return tag;
    }

    public int getType() {
        return type;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public void setHistory(int history) {
        this.history = history;
    }

    public void setObjects(ArrayList<String> objects) {
        this.objects = objects;
    }

    public void setPaymentRequestMessage(String paymentRequestMessage) {
        this.paymentRequestMessage = paymentRequestMessage;
    }

    public void setSaved(int saved) {
        this.saved = saved;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setType(int type) {
        this.type = type;
    }

    public ItemModel() {
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes must match the reads in the Parcel constructor.
        dest.writeInt(saved);
        dest.writeInt(history);
        dest.writeInt(type);
        dest.writeStringList(objects);
        dest.writeString(paymentRequestMessage);
    }
}
