/*
 * Holds one event's four text fields (eventName, descrption, date, loaction), which are set
 * through plain setters. The class is a Parcelable, and its Parcel constructor reads the strings
 * back in the exact order that writeToParcel writes them.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

public class EventsModels implements Parcelable {
    String eventName, descrption, date, loaction;


    public EventsModels() {

    }

    /**
     * Reads the fields in the same order as writeToParcel. All four are strings, so swapping any
     * two reads would put one value into the other field with no error.
     */
    protected EventsModels(Parcel in) {
        eventName = in.readString();
        descrption = in.readString();
        date = in.readString();
        loaction = in.readString();
    }

    public static final Creator<EventsModels> CREATOR = new Creator<EventsModels>() {
        @Override
        public EventsModels createFromParcel(Parcel in) {
            return new EventsModels(in);
        }

        @Override
        public EventsModels[] newArray(int size) {
            return new EventsModels[size];
        }
    };

    public String getDate() {
        return date;
    }

    public String getDescrption() {
        return descrption;
    }

    public String getEventName() {
        return eventName;
    }

    public String getLoaction() {
        return loaction;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDescrption(String descrption) {
        this.descrption = descrption;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setLoaction(String loaction) {
        this.loaction = loaction;
    }

    /**
     * Returns 0 because the parcel carries only strings and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eventName);
        dest.writeString(descrption);
        dest.writeString(date);
        dest.writeString(loaction);
    }
}
