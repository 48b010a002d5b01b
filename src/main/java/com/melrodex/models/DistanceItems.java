/*
 * Parcelable record of one distance unit entry: a float convWrtMtr factor, an id and a name, all
 * changeable through setters. The only constructor takes a Parcel, and CREATOR uses it to read the
 * three fields back in the order writeToParcel wrote them; toString yields the name in lower case.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

public class DistanceItems implements Parcelable {

    private float convWrtMtr;
    private String id;
    private String name;

    /**
     * Reads the float, then id, then name; this sequence must stay identical to writeToParcel, or
     * values land in the wrong fields.
     */
    protected DistanceItems(Parcel in) {
        convWrtMtr = in.readFloat();
        id = in.readString();
        name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public float getConvWrtMtr() {
        return convWrtMtr;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setConvWrtMtr(float convWrtMtr) {
        this.convWrtMtr = convWrtMtr;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString(){
        // Requires a non-null name; lowercases using the default locale.
        return name.toLowerCase();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(convWrtMtr);
        dest.writeString(id);
        dest.writeString(name);
    }

    public static final Parcelable.Creator<DistanceItems> CREATOR = new Parcelable.Creator<DistanceItems>() {
        @Override
        public DistanceItems createFromParcel(Parcel in) {
            return new DistanceItems(in);
        }

        @Override
        public DistanceItems[] newArray(int size) {
            return new DistanceItems[size];
        }
    };
}
