/*
 * Holds a confirmation flag and one text value, and carries both across Android Parcel boundaries.
 * The Parcel constructor must read in the same order that writeToParcel writes: the flag as one
 * byte, then the string.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ReportConfirmationModel implements Parcelable {

    private boolean request_confirmation;
    private String tnc;


    public ReportConfirmationModel(boolean request_confirmation, String tnc) {
        this.request_confirmation = request_confirmation;
        this.tnc = tnc;
    }

    public boolean isRequest_confirmation() {
        return request_confirmation;
    }

    public void setRequest_confirmation(boolean request_confirmation) {
        this.request_confirmation = request_confirmation;
    }

    public String getTnc() {
        return tnc;
    }

    public void setTnc(String tnc) {
        this.tnc = tnc;
    }


    protected ReportConfirmationModel(Parcel in) {
        // A nonzero byte reads back as true, which matches the 1 or 0 that writeToParcel writes.
        request_confirmation = in.readByte() != 0;
        tnc = in.readString();
    }

    /**
     * Android's Parcelable machinery uses this static field to rebuild instances from a Parcel.
     * newArray only allocates an array whose slots are all null.
     */
    public static final Creator<ReportConfirmationModel> CREATOR = new Creator<ReportConfirmationModel>() {
        @Override
        public ReportConfirmationModel createFromParcel(Parcel in) {
            return new ReportConfirmationModel(in);
        }

        @Override
        public ReportConfirmationModel[] newArray(int size) {
            return new ReportConfirmationModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (request_confirmation ? 1 : 0));
        dest.writeString(tnc);
    }


}
