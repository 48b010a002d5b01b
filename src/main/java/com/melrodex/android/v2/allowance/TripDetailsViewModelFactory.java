package com.melrodex.android.v2.allowance;

import android.app.Application;

import androidx.lifecycle.f0;
import androidx.lifecycle.g0;
import androidx.lifecycle.h0;

import com.melrodex.models.DATripDetailsScreenConfig;

/**
 * Builds only TripDetailsViewModel and passes reportId, tripKey and screenConfig through
 * unchanged.
 */
public class TripDetailsViewModelFactory implements g0.b {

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
    public <T extends f0> T create(Class<T> modelClass) {
        // isAssignableFrom is true for TripDetailsViewModel and its supertypes. Every other class
        // falls through to the exception.
        if (modelClass.isAssignableFrom(TripDetailsViewModel.class)) {
            return (T) new TripDetailsViewModel(application, reportId, tripKey, screenConfig);
        }

        throw new IllegalArgumentException("Unknown ViewModel class");
    }

    /**
     * Extras are ignored here and handed to h0.b together with this factory.
     */
    @Override
    public <T extends f0> T create(Class<T> modelClass, androidx.lifecycle.o0.a extras) {
        return (T) h0.b(this, modelClass, extras);
    }
}
