/*
 * Observable model of one trip leg for data binding: cities, departure and arrival dates and
 * times, stay type, travel mode, extra fields and bills. The date, time and stay-type setters
 * return early when the value is unchanged. Otherwise they store it and notify several property
 * ids, so views bound to the raw field and to the formatted getters all refresh. Each formatted
 * getter reformats through DateUtils on every call, turning yyyy-MM-dd into "d MMM, yyyy" and
 * HH:mm into "h:mm a". The setters for bills, diff details, travel id and trip index notify
 * nothing, so bound views need another trigger to pick those changes up.
 */
package com.melrodex.models;

import androidx.databinding.BaseObservable;
import androidx.databinding.ObservableList;

import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

// Numbers passed to notifyPropertyChanged are generated data-binding property ids.
public class AllowanceTripDetails extends BaseObservable implements Serializable {

    /**
     * Starts as an empty list, so getExtraFields returns non-null until setExtraFields is given
     * null.
     */
    private List<ExtraFieldModel> extraFieldModels = new ArrayList<>();
    private String travelType;
    private String modeOfTravel;
    private City fromCity;
    private City toCity;
    private String depDate;
    private String arrivalDate;
    private String depTime;
    private String arrivalTime;
    private String stayType;
    private boolean layOver;
    private String tripIdWithIndex;
    /**
     * Stays null until setBillModels is called; callers must check before iterating.
     */
    private ObservableList<BillModel> billModels;
    private int travelId;
    private DiffTravelDetails diffTravelDetails;

    public String getArrivalDate() {
        return arrivalDate;
    }

    public String getArrivalTime() {
        return arrivalTime;
    }

    public ObservableList<BillModel> getBillModels() {
        return billModels;
    }

    public String getDepDate() {
        return depDate;
    }

    public String getDepTime() {
        return depTime;
    }

    public DiffTravelDetails getDiffTravelDetails() {
        return diffTravelDetails;
    }

    public List<ExtraFieldModel> getExtraFields() {
        return extraFieldModels;
    }

    public String getFormattedArrivalDate() {
        // Nothing is cached, so the result always follows the current arrivalDate field.
        return DateUtils.reformatDate(arrivalDate, "yyyy-MM-dd", "d MMM, yyyy");
    }

    public String getFormattedArrivalDateAndTime() {
        // Joins the formatted date and time as "<date> | <time>". For a time of "14:30", the time
        // half reads "2:30 PM" in an English locale.
        return String.format("%s | %s", DateUtils.reformatDate(arrivalDate, "yyyy-MM-dd", "d MMM, yyyy"), DateUtils.reformatDate(arrivalTime, "HH:mm", "h:mm a"));
    }

    public String getFormattedArrivalTime() {
        return DateUtils.reformatDate(arrivalTime, "HH:mm", "h:mm a");
    }

    public String getFormattedDepDate() {
        return DateUtils.reformatDate(depDate, "yyyy-MM-dd", "d MMM, yyyy");
    }

    public String getFormattedDepDateAndTime() {
        return String.format("%s | %s", DateUtils.reformatDate(depDate, "yyyy-MM-dd", "d MMM, yyyy"), DateUtils.reformatDate(depTime, "HH:mm", "h:mm a"));
    }

    public String getFormattedDepTime() {
        return DateUtils.reformatDate(depTime, "HH:mm", "h:mm a");
    }

    public City getFromCity() {
        return fromCity;
    }

    public boolean getLayOver() {
        return layOver;
    }

    public String getModeOfTravel() {
        return modeOfTravel;
    }

    public String getStayType() {
        return stayType;
    }

    public City getToCity() {
        return toCity;
    }

    public int getTravelId() {
        return travelId;
    }

    public String getTravelType() {
        return travelType;
    }

    public String getTripIdWithIndex() {
        return tripIdWithIndex;
    }

    public void setArrivalDate(String arrivalDate) {
        // Skips assignment and notification when the text is unchanged, which avoids redundant
        // view refreshes.
        if (MelrodexUtils.stringsEqual(this.arrivalDate, arrivalDate)) return;

        this.arrivalDate = arrivalDate;
        // Id 14 is also raised by setArrivalTime, so whatever binds to it refreshes when either
        // the date or the time changes.
        notifyPropertyChanged(3);
        notifyPropertyChanged(13);
        notifyPropertyChanged(14);
    }

    public void setArrivalTime(String arrivalTime) {
        if (MelrodexUtils.stringsEqual(this.arrivalTime, arrivalTime)) return;

        this.arrivalTime = arrivalTime;
        // Shares id 14 with setArrivalDate; the departure setters share id 17 in the same way.
        notifyPropertyChanged(4);
        notifyPropertyChanged(15);
        notifyPropertyChanged(14);
    }

    public void setBillModels(ObservableList<BillModel> billModels) {
        this.billModels = billModels;
    }

    public void setDepDate(String depDate) {
        if (MelrodexUtils.stringsEqual(this.depDate, depDate)) return;

        this.depDate = depDate;
        notifyPropertyChanged(8);
        notifyPropertyChanged(16);
        notifyPropertyChanged(17);
    }

    public void setDepTime(String depTime) {
        if (MelrodexUtils.stringsEqual(this.depTime, depTime)) return;

        this.depTime = depTime;
        notifyPropertyChanged(9);
        notifyPropertyChanged(18);
        notifyPropertyChanged(17);
    }

    public void setDiffTravelDetails(DiffTravelDetails diffTravelDetails) {
        this.diffTravelDetails = diffTravelDetails;
    }

    /**
     * Notifies on every call, even when the same list is passed again.
     */
    public void setExtraFields(List<ExtraFieldModel> extraFieldModels) {
        this.extraFieldModels = extraFieldModels;
        notifyPropertyChanged(12);
    }

    public void setFromCity(City fromCity) {
        // Equality uses City.equals (id and name), so a new City with the same values changes
        // nothing. equals is called on the argument, so passing null throws NullPointerException.
        if (fromCity.equals(this.fromCity)) return;

        this.fromCity = fromCity;
        notifyPropertyChanged(19);
    }

    public void setLayOver(boolean layOver) {
        // No equality guard, so every call notifies, even with an unchanged value.
        this.layOver = layOver;
        notifyPropertyChanged(25);
    }

    public void setModeOfTravel(String modeOfTravel) {
        this.modeOfTravel = modeOfTravel;
        notifyPropertyChanged(27);
    }

    public void setStayType(String stayType) {
        if (MelrodexUtils.stringsEqual(this.stayType, stayType)) return;

        this.stayType = stayType;
        notifyPropertyChanged(32);
    }

    public void setToCity(City toCity) {
        // Same rule as setFromCity: a value-equal City is a no-op, and a null argument throws
        // NullPointerException.
        if (toCity.equals(this.toCity)) return;

        this.toCity = toCity;
        notifyPropertyChanged(33);
    }

    /**
     * Stores the id without notifying, so bound views are not refreshed by this change.
     */
    public void setTravelId(int TravelId) {
        this.travelId = TravelId;
    }

    public void setTravelType(String travelType) {
        this.travelType = travelType;
        notifyPropertyChanged(35);
    }

    public void setTripIdWithIndex(String tripIdWithIndex) {
        this.tripIdWithIndex = tripIdWithIndex;
    }

    /**
     * Serializable city value identified by both id and name. equals and hashCode are built from
     * the same two fields, so they stay consistent in hash-based collections.
     */
    public static class City implements Serializable {

        private int Id;
        private String name;

        public City(int id, String name) {
            this.Id = id;
            this.name = name;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) return true;
            // The exact class comparison means a subclass instance is never equal to a City, even
            // with matching fields.
            if (obj == null || obj.getClass() != City.class) return false;

            City city = (City) obj;
            return Id == city.Id && Objects.equals(name, city.name);
        }

        public int getId() {
            return Id;
        }

        public String getName() {
            return name;
        }

        @Override
        public int hashCode() {
            // Changing id or name through the setters after adding a City to a HashSet or HashMap
            // alters its hash, so later lookups for it fail.
            return Objects.hash(Id, name);
        }

        public void setId(int id) {
            Id = id;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
