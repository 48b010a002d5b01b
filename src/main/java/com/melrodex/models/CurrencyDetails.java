/*
 * Parcelable pair of a currency alpha code and an integer scale. It is built with the no-argument
 * constructor and setters. The parcel constructor reads the string, then the int, in the same
 * order writeToParcel writes them, so the two methods must change together.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

public class CurrencyDetails implements Parcelable{
   /**
    * No parsing here; both values come only through setters or a parcel.
    */
   private String alphaCode;
   private int scale;


    public String getAlphaCode() {
        return alphaCode;
    }

    public void setAlphaCode(String alphaCode) {
        this.alphaCode = alphaCode;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public CurrencyDetails() {
    }


    @Override
    public int describeContents() {
        return 0;
    }

    protected CurrencyDetails(Parcel in) {
        alphaCode = in.readString();
        scale = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(alphaCode);
        dest.writeInt(scale);
    }

    public static final Creator<CurrencyDetails> CREATOR = new Creator<CurrencyDetails>() {
        @Override
        public CurrencyDetails createFromParcel(Parcel in) {
            return new CurrencyDetails(in);
        }

        @Override
        public CurrencyDetails[] newArray(int size) {
            return new CurrencyDetails[size];
        }
    };
}
