/*
 * Holds three strings, set through setters or restored from a Parcel, and writes them in the same
 * order so a parcelled airline comes back unchanged.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An airline: its code, display name and logo URL. It travels inside FlightModel and as the
 * "airline" result of the airline picker, so it is Parcelable.
 */
public class AirLineModel implements Parcelable {

    String code;
    String name;
    String logo;

    public AirLineModel() {

    }

    /**
     * Reads code, name and logo in the order writeToParcel writes them; a new field must go in the
     * same place in both.
     */
    protected AirLineModel(Parcel in) {
        code = in.readString();
        name = in.readString();
        logo = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(name);
        dest.writeString(logo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android's parcel framework finds this field by its name to rebuild single airlines and
     * arrays, so it must stay public static final and named CREATOR.
     */
    public static final Creator<AirLineModel> CREATOR = new Creator<AirLineModel>() {
        @Override
        public AirLineModel createFromParcel(Parcel in) {
            return new AirLineModel(in);
        }

        @Override
        public AirLineModel[] newArray(int size) {
            return new AirLineModel[size];
        }
    };

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }
}
