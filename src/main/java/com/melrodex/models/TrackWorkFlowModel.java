/*
 * Holds a workflow id and its ordered list of TrackStateModel steps, can be passed between Android
 * components as a Parcel, and supplies a comparator that sorts workflows by id. The parcel carries
 * the step list first, each step written through TrackStateModel's own parcel code, then the id.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Comparator;

public class TrackWorkFlowModel implements Parcelable {
    String twf_id;
    ArrayList<TrackStateModel> cycles;

    public TrackWorkFlowModel() {
    }

    protected TrackWorkFlowModel(Parcel in) {
        // Reads the steps first and the id second, mirroring writeToParcel.
        cycles = in.createTypedArrayList(TrackStateModel.CREATOR);
        twf_id = in.readString();
    }

    public static final Creator<TrackWorkFlowModel> CREATOR = new Creator<TrackWorkFlowModel>() {
        @Override
        public TrackWorkFlowModel createFromParcel(Parcel in) {
            return new TrackWorkFlowModel(in);
        }

        @Override
        public TrackWorkFlowModel[] newArray(int size) {
            return new TrackWorkFlowModel[size];
        }
    };

    public ArrayList<TrackStateModel> getCycles() {
        // A null list gives back a new empty list each call without storing it, so items added to
        // that list are lost; setCycles is the way to attach steps.
        return cycles == null ? new ArrayList<>() : cycles;
    }

    public void setCycles(ArrayList<TrackStateModel> cycles) {
        this.cycles = cycles;
    }

    public String getTwf_id() {
        return twf_id;
    }

    public void setTwf_id(String twf_id) {
        this.twf_id = twf_id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(cycles);
        dest.writeString(twf_id);
    }

    // Orders by the numeric value of the workflow id
    public static final Comparator<TrackWorkFlowModel> ALPHABETICAL_ORDER = new Comparator<TrackWorkFlowModel>() {
        @Override
        public int compare(TrackWorkFlowModel o1, TrackWorkFlowModel o2) {
            // Subtracts the parsed ids, so "9" against "10" gives -1 and "9" sorts first; a null
            // or non-numeric id throws NumberFormatException, and the ordering holds only while
            // the difference of two ids fits in an int.
            return Integer.parseInt(o1.getTwf_id()) - Integer.parseInt(o2.getTwf_id());
        }
    };
}
