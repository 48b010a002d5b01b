package com.melrodex.android.v2.allowance;

import android.app.Application;

import androidx.lifecycle.f0;
import androidx.lifecycle.g0;
import androidx.lifecycle.h0;

/**
 * Passes reportId and tripKey straight through to TravelAllowanceViewModel.
 */
public class TravelAllowanceViewModelFactory implements g0.b {

    private Application application;
    private String reportId;
    private String tripKey;

    public TravelAllowanceViewModelFactory(Application application, String reportId, String tripKey) {
        this.application = application;
        this.reportId = reportId;
        this.tripKey = tripKey;
    }

    @Override
    public <T extends f0> T create(Class<T> modelClass) {
        // True for TravelAllowanceViewModel and its supertypes. Any other class throws.
        if (modelClass.isAssignableFrom(TravelAllowanceViewModel.class)) {
            return (T) new TravelAllowanceViewModel(application, reportId, tripKey);
        }

        throw new IllegalArgumentException("Unknown ViewModel class");
    }

    /**
     * Extras are unused here and are passed on to h0.b together with this factory.
     */
    @Override
    public <T extends f0> T create(Class<T> modelClass, androidx.lifecycle.o0.a extras) {
        return (T) h0.b(this, modelClass, extras);
    }
}
