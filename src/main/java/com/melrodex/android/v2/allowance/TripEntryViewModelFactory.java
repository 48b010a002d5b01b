package com.melrodex.android.v2.allowance;

import android.app.Application;

import androidx.lifecycle.f0;
import androidx.lifecycle.g0;
import androidx.lifecycle.h0;

import com.melrodex.models.AllowanceTripDetails;

/**
 * Every model this factory creates gets the same trip details object, so edits land in the
 * caller's object.
 */
public class TripEntryViewModelFactory implements g0.b {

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
    public <T extends f0> T create(Class<T> modelClass) {
        // True for TripEntryViewModel and any of its supertypes. Any other class throws.
        if (modelClass.isAssignableFrom(TripEntryViewModel.class)) {
            return (T) new TripEntryViewModel(application, tripDetails, reportId, tripKey);
        } else {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }

    /**
     * Extras are not read here. The call goes to h0.b together with this factory.
     */
    @Override
    public <T extends f0> T create(Class<T> cls, androidx.lifecycle.o0.a aVar) {
        return (T) h0.b(this, cls, aVar);
    }
}
