/*
 * Serializable holder that pairs an old value with a new value for each of eight travel fields:
 * arrival and departure date and time, from and to city, stay type and mode of travel. Each field
 * is a DiffValue holding both strings. A field that is never set stays null rather than holding an
 * empty DiffValue.
 */
package com.melrodex.models;

import java.io.Serializable;

public class DiffTravelDetails implements Serializable {
    /**
     * The eight fields are independent, and only references are stored, so one DiffValue instance
     * may be shared between fields.
     */
    private DiffValue arrivalDate, arrivalTime, depDate, depTime, fromCity, toCity, stayType, modeOfTravel;

    public DiffValue getArrivalDate() {
        return arrivalDate;
    }

    public DiffValue getArrivalTime() {
        return arrivalTime;
    }

    public DiffValue getDepDate() {
        return depDate;
    }

    public DiffValue getDepTime() {
        return depTime;
    }

    public DiffValue getFromCity() {
        return fromCity;
    }

    public DiffValue getModeOfTravel() {
        return modeOfTravel;
    }

    public DiffValue getStayType() {
        return stayType;
    }

    public DiffValue getToCity() {
        return toCity;
    }

    public void setArrivalDate(DiffValue arrivalDate) {
        this.arrivalDate = arrivalDate;
    }

    public void setArrivalTime(DiffValue arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public void setDepDate(DiffValue depDate) {
        this.depDate = depDate;
    }

    public void setDepTime(DiffValue depTime) {
        this.depTime = depTime;
    }

    public void setFromCity(DiffValue fromCity) {
        this.fromCity = fromCity;
    }

    public void setModeOfTravel(DiffValue modeOfTravel) {
        this.modeOfTravel = modeOfTravel;
    }

    public void setStayType(DiffValue stayType) {
        this.stayType = stayType;
    }

    public void setToCity(DiffValue toCity) {
        this.toCity = toCity;
    }

    /**
     * Plain old/new string pair with no format enforced; both start null and are set separately.
     */
    public static class DiffValue implements Serializable {
        private String newValue, oldValue;

        public String getNewValue() {
            return newValue;
        }

        public String getOldValue() {
            return oldValue;
        }

        public void setNewValue(String newValue) {
            this.newValue = newValue;
        }

        public void setOldValue(String oldValue) {
            this.oldValue = oldValue;
        }
    }
}
