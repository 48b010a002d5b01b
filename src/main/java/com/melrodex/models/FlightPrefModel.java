/*
 * Groups a list of flights with three FareModel values, timing and airline strings, and selection
 * flags. It is a plain holder with no parsing: callers fill it through the setters and read it
 * back through the getters. Unlike FlightModel, it is not Parcelable.
 */
package com.melrodex.models;

import java.util.ArrayList;

public class FlightPrefModel {
    String mSPrefId;

    String departureTime;

    String arrivalTime;

    String totalDuration;

    String airLine;

    String airlineUrl;

    FareModel corporateFare;

    FareModel regFare;

    /**
     * currentFare is a separate reference, and nothing here ties it to corporateFare or regFare.
     */
    FareModel currentFare;

    /**
     * setFlights stores the caller's list itself, so later changes to that list show here.
     */
    ArrayList<FlightModel> flights;

    boolean isSelected;

    /**
     * Explicitly false; isSelected and isPreSeleted are also false until set, by Java's default
     * for boolean fields.
     */
    boolean isAvailable = false;

    boolean isPreSeleted;

    /**
     * Zero until setPrefNumber is called.
     */
    int prefNumber;


    public String getAirLine() {
        return airLine;
    }

    public String getAirlineUrl() {
        return airlineUrl;
    }

    public String getArrivalTime() {
        return arrivalTime;
    }

    public FareModel getCorporateFare() {
        return corporateFare;
    }

    public FareModel getCurrentFare() {
        return currentFare;
    }

    public String getDepartureTime() {
        return departureTime;
    }

    public ArrayList<FlightModel> getFlights() {
        return flights;
    }

    public int getPrefNumber() {
        return prefNumber;
    }

    public FareModel getRegFare() {
        return regFare;
    }

    public String getTotalDuration() {
        return totalDuration;
    }

    public String getmSPrefId() {
        return mSPrefId;
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    public boolean isPreSeleted() {
        return isPreSeleted;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setAirLine(String airLine) {
        this.airLine = airLine;
    }

    public void setAirlineUrl(String airlineUrl) {
        this.airlineUrl = airlineUrl;
    }

    public void setArrivalTime(String arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public void setAvailable(boolean available) {
        isAvailable = available;
    }

    public void setCorporateFare(FareModel corporateFare) {
        this.corporateFare = corporateFare;
    }

    public void setCurrentFare(FareModel currentFare) {
        this.currentFare = currentFare;
    }

    public void setDepartureTime(String departureTime) {
        this.departureTime = departureTime;
    }

    public void setFlights(ArrayList<FlightModel> flights) {
        this.flights = flights;
    }

    public void setPreSeleted(boolean preSeleted) {
        isPreSeleted = preSeleted;
    }

    public void setPrefNumber(int prefNumber) {
        this.prefNumber = prefNumber;
    }

    public void setRegFare(FareModel regFare) {
        this.regFare = regFare;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setTotalDuration(String totalDuration) {
        this.totalDuration = totalDuration;
    }

    public void setmSPrefId(String mSPrefId) {
        this.mSPrefId = mSPrefId;
    }
}
