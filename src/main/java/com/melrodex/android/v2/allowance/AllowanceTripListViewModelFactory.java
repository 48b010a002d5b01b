package com.melrodex.android.v2.allowance;

import android.app.Application;

import androidx.lifecycle.f0;
import androidx.lifecycle.g0;
import androidx.lifecycle.h0;

/**
 * Builds only AllowanceTripListViewModel. isAssignableFrom also accepts its supertypes, and any
 * other class throws.
 */
public class AllowanceTripListViewModelFactory implements g0.b {

    private Application application;
    private String reportId;
    private String tripKey;

    public AllowanceTripListViewModelFactory(Application application, String reportId, String tripKey) {
        this.application = application;
        this.reportId = reportId;
        this.tripKey = tripKey;
    }

    @Override
    public <T extends f0> T create(Class<T> modelClass) {
        if (modelClass.isAssignableFrom(AllowanceTripListViewModel.class)) {
            return (T) new AllowanceTripListViewModel(application, reportId, tripKey);
        }

        throw new IllegalArgumentException("Unknown ViewModel class");
    }

    /**
     * Extras are not read. The call goes to h0.b together with this factory.
     */
    @Override
    public <T extends f0> T create(Class<T> modelClass, androidx.lifecycle.o0.a extra) {
        return (T) h0.b(this, modelClass, extra);
    }
}
