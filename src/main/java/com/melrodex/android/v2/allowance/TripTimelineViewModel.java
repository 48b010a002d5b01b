/*
 * Shows and saves one trip timeline for a report and trip key. The timeline and the edit flag are
 * fixed at construction, and the edit flag chooses the title. saveTimeline sends the timeline with
 * the given extra field values through the loader and forwards each resulting status into
 * timelineResult.
 */
package com.melrodex.android.v2.allowance;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import com.melrodex.android.v2.R;
import com.melrodex.models.DATripTimeline;
import com.melrodex.models.ExtraFieldModel;

import app.request.DailyAllowanceLoader;
import app.request.LoadResult;

import java.util.List;

public class TripTimelineViewModel extends AndroidViewModel {

    private String reportId;
    private String tripKey;
    private boolean editMode;
    private DATripTimeline timeline;

    private MediatorLiveData<LoadResult> timelineResult;
    private TimelineObserver timelineObserver;

    private DailyAllowanceLoader timelineRepository;

    private class TimelineObserver implements Observer<LoadResult> {

        @Override
        public void onChanged(LoadResult loadResult) {
            timelineResult.setValue(loadResult);
        }
    }

    public TripTimelineViewModel(Application application, String reportId, String tripKey,
                          DATripTimeline timeline, boolean editMode) {
        super(application);
        this.timelineRepository = new DailyAllowanceLoader(getApplication());
        this.timelineResult = new MediatorLiveData<>();
        this.timelineObserver = new TimelineObserver();
        this.reportId = reportId;
        this.tripKey = tripKey;
        this.editMode = editMode;
        this.timeline = timeline;
    }

    public DATripTimeline getTimeline() {
        return timeline;
    }

    /**
     * Read from the timeline object given at construction, so it reflects any change made to that
     * object.
     */
    public List<ExtraFieldModel> getExtraFields() {
        return timeline.getExtraFieldModels();
    }

    /**
     * Returns the mediator itself, so callers can also set values on it.
     */
    public MediatorLiveData<LoadResult> getTimelineResult() {
        return timelineResult;
    }

    public String getTitle() {
        return editMode
                ? getApplication().getString(R.string.text_edit_timeline)
                : getApplication().getString(R.string.text_timeline);
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void saveTimeline(String[] extraFields) {
        LiveData<LoadResult> liveData = timelineRepository.fetchBreakup(reportId, tripKey,
                timeline, extraFields);
        // Each call adds another source, and results from all saves are copied into
        // timelineResult.
        timelineResult.addSource(liveData, timelineObserver);
    }
}
