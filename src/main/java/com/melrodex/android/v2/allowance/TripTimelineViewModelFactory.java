/*
 * Lets ViewModelProvider build TripTimelineViewModel with the Application, timeline, report id,
 * trip key and edit flag held here, all fixed when the factory is made.
 */
package com.melrodex.android.v2.allowance;

import android.app.Application;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.melrodex.models.DATripTimeline;

public class TripTimelineViewModelFactory implements ViewModelProvider.Factory {

    private Application application;
    private DATripTimeline timeline;
    private String reportId;
    private String tripKey;
    private boolean editMode;

    public TripTimelineViewModelFactory(Application application, DATripTimeline timeline,
                                        String reportId, String tripKey, boolean editMode) {
        this.application = application;
        this.timeline = timeline;
        this.reportId = reportId;
        this.tripKey = tripKey;
        this.editMode = editMode;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        if (modelClass.isAssignableFrom(TripTimelineViewModel.class)) {
            // The factory takes the timeline before the ids, but the view model takes the ids
            // first; this call passes them in the view model's order.
            return (T) new TripTimelineViewModel(application, reportId, tripKey, timeline, editMode);
        }

        throw new IllegalArgumentException("Unknown ViewModel class");
    }

}
