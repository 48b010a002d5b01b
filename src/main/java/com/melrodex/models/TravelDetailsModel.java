/*
 * Holds the start and end city and time of a journey together with its list of trips, and derives
 * one status flag from them.
 */
package com.melrodex.models;

import java.util.ArrayList;

public class TravelDetailsModel {

    CityModel startCity;
    CityModel endCity;
    String startTime;
    String endTime;
    ArrayList<Trips> trips;

    public CityModel getEndCity() {
        return endCity;
    }

    public String getEndTime() {
        return endTime;
    }

    public CityModel getStartCity() {
        return startCity;
    }

    public String getStartTime() {
        return startTime;
    }

    public ArrayList<Trips> getTrips() {
        return trips;
    }

    /**
     * True only when start city, end city, start time and end time are all non-null. Trips are not
     * consulted, and an empty time string still counts as set.
     */
    public boolean isTrfCreated() {
        return getEndCity() != null && getStartCity() != null && getStartTime() != null && getEndTime() != null;
    }

    public void setEndCity(CityModel endCity) {
        this.endCity = endCity;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setStartCity(CityModel startCity) {
        this.startCity = startCity;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setTrips(ArrayList<Trips> trips) {
        this.trips = trips;
    }


}
