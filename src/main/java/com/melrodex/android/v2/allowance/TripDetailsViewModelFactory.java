/*
 * Lets ViewModelProvider build TripDetailsViewModel with the Application, report id, trip key and
 * screen config held here. All four are fixed when the factory is made and passed unchanged to
 * each view model it creates.
 */
package com.melrodex.android.v2.allowance;

import android.app.Application;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.melrodex.models.DATripDetailsScreenConfig;

public class TripDetailsViewModelFactory implements ViewModelProvider.Factory {

    private Application application;
    private String reportId;
    private String tripKey;
    private DATripDetailsScreenConfig screenConfig;


    public TripDetailsViewModelFactory(Application application, String reportId, String tripKey, DATripDetailsScreenConfig screenConfig) {
        this.application = application;
        this.reportId = reportId;
        this.tripKey = tripKey;
        this.screenConfig = screenConfig;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // Accepts this view model's class or a supertype such as ViewModel; anything else throws
        // IllegalArgumentException.
        if (modelClass.isAssignableFrom(TripDetailsViewModel.class)) {
            return (T) new TripDetailsViewModel(application, reportId, tripKey, screenConfig);
        }

        throw new IllegalArgumentException("Unknown ViewModel class");
    }

}
