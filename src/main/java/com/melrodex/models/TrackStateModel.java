/*
 * Holds one step of a tracked workflow, a name, a state, an ad hoc flag and an ad hoc name, and
 * can be passed between Android components as a Parcel. All four fields are written and read back,
 * in the order name, state, flag, ad hoc name, which differs from the field declaration order.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

public class TrackStateModel implements Parcelable {
    String  name;
    String state;
    String mAdhocName;
    boolean isAdhoc;

    public TrackStateModel() {
    }

    /**
     * isAdhoc is read third, before mAdhocName, matching writeToParcel; keeping the order is what
     * lets the byte line up with the right value.
     */
    protected TrackStateModel(Parcel in) {
        name = in.readString();
        state = in.readString();
        // The flag comes back from one byte, and any nonzero value means true.
        isAdhoc = in.readByte() != 0;
        mAdhocName = in.readString();
    }

    public static final Creator<TrackStateModel> CREATOR = new Creator<TrackStateModel>() {
        @Override
        public TrackStateModel createFromParcel(Parcel in) {
            return new TrackStateModel(in);
        }

        @Override
        public TrackStateModel[] newArray(int size) {
            return new TrackStateModel[size];
        }
    };

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isAdhoc() {
        return isAdhoc;
    }

    public void setAdhoc(boolean adhoc) {
        isAdhoc = adhoc;
    }

    public String getmAdhocName() {
        return mAdhocName;
    }

    public void setmAdhocName(String mAdhocName) {
        this.mAdhocName = mAdhocName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(state);
        // Writes the flag as 1 or 0 between the two trailing strings.
        dest.writeByte((byte) (isAdhoc ? 1 : 0));
        dest.writeString(mAdhocName);
    }
}
