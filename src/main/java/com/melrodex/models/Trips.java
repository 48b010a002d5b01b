/*
 * Holds one trip's id, start and end CityModel locations, and start and end times, using only
 * plain getters and setters. Unlike the other models here, it is not Parcelable.
 */
package com.melrodex.models;

public class Trips {

    String id;
    CityModel startLocation;
    CityModel endLoaction;
    /**
     * Times are kept as raw strings with no parsing or format check.
     */
    String tripStartTime;
    String tripEndTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public CityModel getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(CityModel startLocation) {
        this.startLocation = startLocation;
    }

    public CityModel getEndLoaction() {
        return endLoaction;
    }

    public void setEndLoaction(CityModel endLoaction) {
        this.endLoaction = endLoaction;
    }

    public String getTripStartTime() {
        return tripStartTime;
    }

    public void setTripStartTime(String tripStartTime) {
        this.tripStartTime = tripStartTime;
    }

    public String getTripEndTime() {
        return tripEndTime;
    }

    public void setTripEndTime(String tripEndTime) {
        this.tripEndTime = tripEndTime;
    }
}
