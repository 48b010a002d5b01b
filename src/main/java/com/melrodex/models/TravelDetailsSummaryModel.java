/*
 * Holds a date, a city, a stay duration and a list of strings for that date, with plain getters
 * and setters and no logic. Every value is kept as given, including the stay hours, which are
 * stored as text.
 */
package com.melrodex.models;

import java.util.ArrayList;

public class TravelDetailsSummaryModel {

    ArrayList<String> mDateJournyHour;
    String date;
    String stayHour;
    String city;

    public String getCity() {
        return city;
    }

    public String getDate() {
        return date;
    }

    public String getStayHour() {
        return stayHour;
    }

    public ArrayList<String> getmDateJournyHour() {
        return mDateJournyHour;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setStayHour(String stayHour) {
        this.stayHour = stayHour;
    }

    public void setmDateJournyHour(ArrayList<String> mDateJournyHour) {
        this.mDateJournyHour = mDateJournyHour;
    }
}
