/*
 * Backs a form that adds or edits one trip. The setters write straight into tripDetails, isValid
 * checks that the required fields are set, and saveTrip either sends the trip or posts a
 * validation message. The mode comes from the constructor: ADD with a new empty trip when none is
 * given, otherwise MODIFY on the given trip. The mode also picks the title and submit label.
 * Results of each save arrive through saveResult.
 */
package com.melrodex.android.v2.allowance;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.melrodex.android.v2.R;
import com.melrodex.models.AllowanceTripDetails;
import com.melrodex.models.CityModel;
import com.melrodex.models.ExtraFieldModel;
import com.melrodex.utils.DateUtils;

import app.model.types.ActionType;
import app.request.AllowanceTravelDetailRequest;
import app.request.LoadResult;

import java.util.List;

public class TripEntryViewModel extends AndroidViewModel {
    private String reportId;
    private ActionType type;
    /**
     * The trip being edited. In MODIFY mode it is the caller's own object, so every setter changes
     * that object directly.
     */
    private AllowanceTripDetails tripDetails;
    private AllowanceTravelDetailRequest repository;
    private String tripKey;

    public void setStayType(String stayType) {
        tripDetails.setStayType(stayType);
    }

    private MediatorLiveData<LoadResult> saveResult;
    private TripEntryObserver resultObserver;

    private class TripEntryObserver implements Observer<LoadResult> {

        @Override
        public void onChanged(LoadResult loadResult) {
            saveResult.setValue(loadResult);
        }
    }

    private MutableLiveData<String> validationMessage;

    public TripEntryViewModel(Application application, AllowanceTripDetails tripDetails, String reportId, String tripKey) {
        super(application);
        this.saveResult = new MediatorLiveData<>();
        this.repository = new AllowanceTravelDetailRequest(getApplication());
        this.resultObserver = new TripEntryObserver();
        this.validationMessage = new MutableLiveData<>();
        this.reportId = reportId;
        this.tripKey = tripKey;
        // Null means a new trip; any non-null trip is edited in place.
        if (tripDetails == null) {
            this.type = ActionType.ADD;
            this.tripDetails = new AllowanceTripDetails();
        } else {
            this.type = ActionType.MODIFY;
            this.tripDetails = tripDetails;
        }
    }

    public void saveTrip(String[] extraFields) {
        if (isValid()) {
            // Each valid save adds another source, and results from all saves are copied into
            // saveResult.
            LiveData<LoadResult> liveData = repository.requestTravelDetailWithIds(reportId, tripKey, tripDetails, type, extraFields);
            saveResult.addSource(liveData, resultObserver);
        } else {
            // Nothing is sent when invalid; observers of getValidationMessage receive the message
            // text instead.
            validationMessage.setValue(getApplication().getString(R.string.message_da_trip_invalid));
        }
    }

    public LiveData<LoadResult> getSaveResult() {
        return saveResult;
    }

    public ActionType getEntryType() {
        return type;
    }

    public List<ExtraFieldModel> getExtraFields() {
        return tripDetails.getExtraFields();
    }

    public boolean isLayOver() {
        return tripDetails.getLayOver();
    }

    public String getSubmitLabel() {
        String value;
        if (type == ActionType.ADD) {
            value = getApplication().getString(R.string.action_save);
        } else if (type == ActionType.MODIFY) {
            value = getApplication().getString(R.string.action_update);
        } else {
            throw new IllegalArgumentException("invalid da trip entry type: " + type.getValue());
        }
        return value;
    }

    public String getModeOfTravel() {
        return tripDetails.getModeOfTravel();
    }

    public String getStayType() {
        return tripDetails.getStayType();
    }

    public String getTitle() {
        String title;
        if (type == ActionType.ADD) {
            title = getApplication().getString(R.string.text_add_trip);
        } else if (type == ActionType.MODIFY) {
            title = getApplication().getString(R.string.text_edit_trip);
        } else {
            throw new IllegalArgumentException("invalid da trip entry type: " + type.getValue());
        }
        return title;
    }

    public String getTravelType() {
        return tripDetails.getTravelType();
    }

    public AllowanceTripDetails getTripDetails() {
        return tripDetails;
    }

    public LiveData<String> getValidationMessage() {
        return validationMessage;
    }

    public boolean isValid() {
        // Checks only these nine fields for null. Empty strings pass, and layover and extra fields
        // are not checked.
        return !(null == tripDetails.getModeOfTravel()
                || null == tripDetails.getStayType()
                || null == tripDetails.getArrivalTime()
                || null == tripDetails.getArrivalDate()
                || null == tripDetails.getDepTime()
                || null == tripDetails.getDepDate()
                || null == tripDetails.getToCity()
                || null == tripDetails.getFromCity()
                || null == tripDetails.getTravelType());
    }

    public void setFromCity(CityModel cityModel) {
        // The city id comes in as a string and is parsed, e.g. "12" becomes 12; a non-numeric id
        // throws NumberFormatException.
        int cityId = Integer.parseInt(cityModel.getCityId());
        AllowanceTripDetails.City city = new AllowanceTripDetails.City(cityId,
                cityModel.getCityName());
        tripDetails.setFromCity(city);
    }

    public void setLayOver(boolean layOver) {
        tripDetails.setLayOver(layOver);
    }

    public void setModeOfTravel(String modeOfTravel) {
        tripDetails.setModeOfTravel(modeOfTravel);
    }

    public void setToCity(CityModel cityModel) {
        int cityId = Integer.parseInt(cityModel.getCityId());
        AllowanceTripDetails.City city = new AllowanceTripDetails.City(cityId,
                cityModel.getCityName());
        tripDetails.setToCity(city);
    }

    public void setTravelType(String travelType) {
        tripDetails.setTravelType(travelType);
    }

    /**
     * Turns day/month/year with slashes into year-month-day with dashes; the departure date setter
     * does the same.
     */
    public void setArrivalDate(String date) {
        String newDate = DateUtils.reformatDate(date,
                "dd/MM/yyyy", "yyyy-MM-dd");
        tripDetails.setArrivalDate(newDate);
    }

    public void setArrivalTime(String time) {
        // Drops the seconds, e.g. "09:05:00" becomes "09:05"; the departure time setter does the
        // same.
        String newTime = DateUtils.reformatDate(time,
                "HH:mm:ss", "HH:mm");
        tripDetails.setArrivalTime(newTime);
    }

    public void setDepDate(String date) {
        String newDate = DateUtils.reformatDate(date,
                "dd/MM/yyyy", "yyyy-MM-dd");
        tripDetails.setDepDate(newDate);
    }

    public void setDepTime(String time) {
        String newTime = DateUtils.reformatDate(time,
                "HH:mm:ss", "HH:mm");
        tripDetails.setDepTime(newTime);
    }
}
