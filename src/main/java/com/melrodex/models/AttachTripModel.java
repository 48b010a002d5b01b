/*
 * Trip attachment record that can cross Android component boundaries as a Parcelable and is also
 * Serializable. writeToParcel and the Parcel constructor must handle fields in the same fixed
 * order: trip_detail, end_date, trip_name, trip_id, start_date, report_id, isSelected as a byte,
 * trip_url. isShow is not parcelled, so it comes back false after a parcel round trip. Java
 * serialization carries every non-transient field, including isShow.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class AttachTripModel implements Parcelable, Serializable {
    private String end_date;
    private String trip_detail;
    private String trip_name;
    private String trip_id;
    private String start_date;
    /**
     * The explicit null matches the default, so an unset report reads as null.
     */
    private String report_id = null;
    private boolean isSelected;
    private boolean isShow;
    private String trip_url;

    public AttachTripModel() {
    }

    /**
     * Reads must mirror writeToParcel exactly. A field added to only one side, or at a different
     * position, shifts every later read and corrupts the values that follow.
     */
    protected AttachTripModel(Parcel in) {
        trip_detail = in.readString();
        end_date = in.readString();
        trip_name = in.readString();
        trip_id = in.readString();
        start_date = in.readString();
        report_id = in.readString();
        // Any non-zero byte reads as true, matching the 1/0 written by writeToParcel.
        isSelected = in.readByte() != 0;
        trip_url = in.readString();
    }

    /**
     * The framework finds this static field by the name CREATOR when unmarshalling. It rebuilds
     * instances through the Parcel constructor, and newArray only allocates an empty array.
     */
    public static final Creator<AttachTripModel> CREATOR = new Creator<AttachTripModel>() {
        @Override
        public AttachTripModel createFromParcel(Parcel in) {
            return new AttachTripModel(in);
        }

        @Override
        public AttachTripModel[] newArray(int size) {
            return new AttachTripModel[size];
        }
    };

    public String getEnd_date() {
        return end_date;
    }

    public String getReport_id() {
        return report_id;
    }

    public String getStart_date() {
        return start_date;
    }

    public String getTrip_detail() {
        return trip_detail;
    }

    public String getTrip_id() {
        return trip_id;
    }

    public String getTrip_name() {
        return trip_name;
    }

    public String getTrip_url() {
        return trip_url;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public boolean isShow() {
        return isShow;
    }

    public void setEnd_date(String end_date) {
        this.end_date = end_date;
    }

    public void setReport_id(String report_id) {
        this.report_id = report_id;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setShow(boolean show) {
        isShow = show;
    }

    public void setStart_date(String start_date) {
        this.start_date = start_date;
    }

    public void setTrip_detail(String trip_detail) {
        this.trip_detail = trip_detail;
    }

    public void setTrip_id(String trip_id) {
        this.trip_id = trip_id;
    }

    public void setTrip_name(String trip_name) {
        this.trip_name = trip_name;
    }

    public void setTrip_url(String trip_url) {
        this.trip_url = trip_url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(trip_detail);
        dest.writeString(end_date);
        dest.writeString(trip_name);
        dest.writeString(trip_id);
        dest.writeString(start_date);
        dest.writeString(report_id);
        // The boolean is written as a single byte, 1 or 0, because it is paired with readByte in
        // the constructor.
        dest.writeByte((byte) (isSelected ? 1 : 0));
        dest.writeString(trip_url);
    }
}
