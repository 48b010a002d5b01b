/*
 * Pairs travel identifiers and names with one TransactionModelNew and passes them between Android
 * components as a Parcelable. The protected Parcel constructor, reached through CREATOR, reads
 * fields in the same order writeToParcel writes them, with the nested transaction in the third
 * position.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

public class TravelExpense implements Parcelable {
    String tr_id, travel_value, te_id, travel_name, trf_name;
    TransactionModelNew transaction;

    /**
     * Leaves every field null for callers to fill through setters.
     */
    public TravelExpense() {
        super();
    }

    protected TravelExpense(Parcel in) {
        tr_id = in.readString();
        travel_value = in.readString();
        // The nested transaction is read with the TransactionModelNew class loader and comes back
        // null if null was written.
        transaction = in.readParcelable(TransactionModelNew.class.getClassLoader());
        te_id = in.readString();
        travel_name = in.readString();
        trf_name = in.readString();
    }

    public static final Creator<TravelExpense> CREATOR = new Creator<TravelExpense>() {
        @Override
        public TravelExpense createFromParcel(Parcel in) {
            return new TravelExpense(in);
        }

        @Override
        public TravelExpense[] newArray(int size) {
            return new TravelExpense[size];
        }
    };

    public String getTe_id() {
        return te_id;
    }

    public String getTr_id() {
        return tr_id;
    }

    public TransactionModelNew getTransaction() {
        return transaction;
    }

    public String getTravel_name() {
        return travel_name;
    }

    public String getTravel_value() {
        return travel_value;
    }

    public String getTrf_name() {
        return trf_name;
    }

    public void setTe_id(String te_id) {
        this.te_id = te_id;
    }

    public void setTr_id(String tr_id) {
        this.tr_id = tr_id;
    }

    public void setTransaction(TransactionModelNew transaction) {
        this.transaction = transaction;
    }

    public void setTravel_name(String travel_name) {
        this.travel_name = travel_name;
    }

    public void setTravel_value(String travel_value) {
        this.travel_value = travel_value;
    }

    public void setTrf_name(String trf_name) {
        this.trf_name = trf_name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is tr_id, travel_value, transaction, te_id, travel_name, trf_name. It must
        // match the Parcel constructor exactly, or later strings land in the wrong fields.
        dest.writeString(tr_id);
        dest.writeString(travel_value);
        dest.writeParcelable(transaction, flags);
        dest.writeString(te_id);
        dest.writeString(travel_name);
        dest.writeString(trf_name);
    }
}
