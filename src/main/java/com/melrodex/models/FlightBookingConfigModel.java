/*
 * Plain holder for a flight booking request: two cities, two dates and a preference id, all kept
 * as strings with no parsing or checks. Each setter stores its argument as given, and any field
 * never set reads back as null.
 */
package com.melrodex.models;

public class FlightBookingConfigModel {

    String fromCity;

    String toCity;

    String fromDate;

    String toDate;

    String prefId;

    public String getFromCity() {
        return fromCity;
    }

    public String getFromDate() {
        return fromDate;
    }

    public String getPrefId() {
        return prefId;
    }

    public String getToCity() {
        return toCity;
    }

    public String getToDate() {
        return toDate;
    }

    public void setFromCity(String fromCity) {
        this.fromCity = fromCity;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    public void setPrefId(String prefId) {
        this.prefId = prefId;
    }

    public void setToCity(String toCity) {
        this.toCity = toCity;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate;
    }
}
