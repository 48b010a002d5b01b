/*
 * Carries one tracked trip between components as a Parcel: a list of WaypointModel entries, the
 * id, tripValues, metaData and stopTime strings, and an expenseFiled flag. writeToParcel writes
 * the waypoint list first, and the Parcel constructor reads it first through
 * WaypointModel.CREATOR. The strings and the flag follow in the same order on both sides.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class RouteTrackerTripModel implements Parcelable {

    public static final Creator<RouteTrackerTripModel> CREATOR = new Creator<RouteTrackerTripModel>() {
        @Override
        public RouteTrackerTripModel createFromParcel(Parcel in) {
            return new RouteTrackerTripModel(in);
        }

        @Override
        public RouteTrackerTripModel[] newArray(int size) {
            return new RouteTrackerTripModel[size];
        }
    };
    /**
     * Has no default: getWaypointModels returns null until a list is set or read. A null list is
     * written as a -1 length that reads back as null.
     */
    ArrayList<WaypointModel> waypointModels;

    String id, tripValues, metaData, stopTime;
    boolean expenseFiled;

    public RouteTrackerTripModel() {
    }

    protected RouteTrackerTripModel(Parcel in) {
        waypointModels = in.createTypedArrayList(WaypointModel.CREATOR);
        id = in.readString();
        tripValues = in.readString();
        metaData = in.readString();
        stopTime = in.readString();
        // Reads one byte, nonzero meaning true, matching the 0 or 1 written last.
        expenseFiled = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return id;
    }

    public String getMetaData() {
        return metaData;
    }

    public String getStopTime() {
        return stopTime;
    }

    public String getTripValues() {
        return tripValues;
    }

    public ArrayList<WaypointModel> getWaypointModels() {
        return waypointModels;
    }

    public boolean isExpenseFiled() {
        return expenseFiled;
    }

    public void setExpenseFiled(boolean expenseFiled) {
        this.expenseFiled = expenseFiled;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    public void setStopTime(String stopTime) {
        this.stopTime = stopTime;
    }

    public void setTripValues(String tripValues) {
        this.tripValues = tripValues;
    }

    public void setWaypointModels(ArrayList<WaypointModel> waypointModels) {
        this.waypointModels = waypointModels;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The list must come first here because the constructor reads it first.
        dest.writeTypedList(waypointModels);
        dest.writeString(id);
        dest.writeString(tripValues);
        dest.writeString(metaData);
        dest.writeString(stopTime);
        dest.writeByte((byte) (expenseFiled ? 1 : 0));
    }
}
