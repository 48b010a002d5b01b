/*
 * Lets ViewModelProvider build AllowanceTripListViewModel with the Application, report id and trip
 * key held here, because that constructor takes more than the Application.
 */
package com.melrodex.android.v2.allowance;

import android.app.Application;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class AllowanceTripListViewModelFactory implements ViewModelProvider.Factory {

    private Application application;
    private String reportId;
    private String tripKey;

    public AllowanceTripListViewModelFactory(Application application, String reportId, String tripKey) {
        this.application = application;
        this.reportId = reportId;
        this.tripKey = tripKey;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // True when modelClass is this view model's class or one of its supertypes, such as
        // ViewModel; any other class throws IllegalArgumentException.
        if (modelClass.isAssignableFrom(AllowanceTripListViewModel.class)) {
            return (T) new AllowanceTripListViewModel(application, reportId, tripKey);
        }

        throw new IllegalArgumentException("Unknown ViewModel class");
    }

}
