/*
 * Lets ViewModelProvider build TripEntryViewModel with the Application, trip, report id and trip
 * key held here. A null trip puts the view model in add mode; a non-null one puts it in edit mode
 * on that same object.
 */
package com.melrodex.android.v2.allowance;

import android.app.Application;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.melrodex.models.AllowanceTripDetails;

public class TripEntryViewModelFactory implements ViewModelProvider.Factory {

    private Application application;
    private AllowanceTripDetails tripDetails;
    private String reportId;
    private String tripKey;

    public TripEntryViewModelFactory(Application application, AllowanceTripDetails tripDetails, String reportId, String tripKey) {
        this.application = application;
        this.tripDetails = tripDetails;
        this.reportId = reportId;
        this.tripKey = tripKey;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // Accepts this view model's class or a supertype such as ViewModel; anything else throws
        // IllegalArgumentException.
        if (modelClass.isAssignableFrom(TripEntryViewModel.class)) {
            return (T) new TripEntryViewModel(application, tripDetails, reportId, tripKey);
        } else {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }

}
