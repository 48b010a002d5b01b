/*
 * Holds one entry of a trip timeline: its date, hour figures, city, meals, extra fields and stay
 * type, with City and Meal as nested Serializable holders. It extends BaseObservable, but only
 * setStayType raises a data binding change notice. The other setters store silently, so bound
 * views see their new values only on a full rebind. Meal availability uses ObservableBoolean so
 * each meal can be toggled and observed on its own.
 */
package com.melrodex.models;

import androidx.databinding.BaseObservable;
import androidx.databinding.ObservableBoolean;

import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.DateUtils;

import java.io.Serializable;
import java.util.List;

public class DATripTimeline extends BaseObservable implements Serializable {
    private String travelDate;
    private double stayHours, totalHours, journeyHours;
    private long dailyTripId;
    private City city;
    private List<Meal> meals;
    private List<ExtraFieldModel> extraFieldModels;
    private String stayType;

    public City getCity() {
        return city;
    }

    public long getDailyTripId() {
        return dailyTripId;
    }

    public List<ExtraFieldModel> getExtraFieldModels() {
        return extraFieldModels;
    }

    /**
     * travelDate must be in yyyy-MM-dd for the reformat; the pattern "d MMM, yyyy EEEE" prints the
     * day without a leading zero, a short month, the year and the full weekday name.
     */
    public String getFormattedTravelDate() {
        return DateUtils.reformatDate(travelDate, "yyyy-MM-dd", "d MMM, yyyy EEEE");
    }

    public double getJourneyHours() {
        return journeyHours;
    }

    public List<Meal> getMeals() {
        return meals;
    }

    public double getStayHours() {
        return stayHours;
    }

    public String getStayType() {
        return stayType;
    }

    public double getTotalHours() {
        return totalHours;
    }

    public String getTravelDate() {
        return travelDate;
    }

    public void setCity(City city) {
        this.city = city;
    }

    public void setDailyTripId(long dailyTripId) {
        this.dailyTripId = dailyTripId;
    }

    public void setExtraFieldModels(List<ExtraFieldModel> extraFieldModels) {
        this.extraFieldModels = extraFieldModels;
    }

    public void setJourneyHours(double journeyHours) {
        this.journeyHours = journeyHours;
    }

    public void setMeals(List<Meal> meals) {
        this.meals = meals;
    }

    public void setStayHours(double stayHours) {
        this.stayHours = stayHours;
    }

    /**
     * Returns early when MelrodexUtils.stringsEqual finds the values equal, so a repeat set sends
     * no change notice. The field is written before notifyPropertyChanged so observers read the
     * new value.
     */
    public void setStayType(String stayType) {
        if (MelrodexUtils.stringsEqual(this.stayType, stayType)) {
            return;
        }

        this.stayType = stayType;
        notifyPropertyChanged(32);
    }

    public void setTotalHours(double totalHours) {
        this.totalHours = totalHours;
    }

    public void setTravelDate(String travelDate) {
        this.travelDate = travelDate;
    }

    public static class City implements Serializable {
        private int id;
        private String name;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    public static class Meal implements Serializable {
        private String id, name;
        private ObservableBoolean avail;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns the observable itself rather than its value; callers read it with get() and
         * change it with set(), which reaches this flag's own listeners, not the timeline's.
         */
        public ObservableBoolean isAvail() {
            return avail;
        }

        public void setAvail(ObservableBoolean avail) {
            this.avail = avail;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
