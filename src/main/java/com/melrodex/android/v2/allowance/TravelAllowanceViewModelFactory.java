/*
 * Lets ViewModelProvider build TravelAllowanceViewModel with the Application, report id and trip
 * key held here, all fixed when the factory is made.
 */
package com.melrodex.android.v2.allowance;

import android.app.Application;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class TravelAllowanceViewModelFactory implements ViewModelProvider.Factory {

    private Application application;
    private String reportId;
    private String tripKey;

    public TravelAllowanceViewModelFactory(Application application, String reportId, String tripKey) {
        this.application = application;
        this.reportId = reportId;
        this.tripKey = tripKey;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // Accepts this view model's class or a supertype such as ViewModel; anything else throws
        // IllegalArgumentException.
        if (modelClass.isAssignableFrom(TravelAllowanceViewModel.class)) {
            return (T) new TravelAllowanceViewModel(application, reportId, tripKey);
        }

        throw new IllegalArgumentException("Unknown ViewModel class");
    }

}
