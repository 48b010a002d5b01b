/*
 * Holds the trip list for one report and trip key. It loads the list through one repository, sends
 * it on through another, and exposes the LoadResult of each step as LiveData. loadTrips must run
 * first: it sets trips, which getTrips returns and submitTrips reads, and it hooks the load status
 * into syncResult so the empty-state flag is recomputed on every status change. submitTrips
 * forwards the send results into listResult. The four date and time setters change the trip chosen
 * with setSelectedTrip, so that call must come before them.
 */
package com.melrodex.android.v2.allowance;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import androidx.databinding.ObservableBoolean;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import com.melrodex.models.AllowanceTripDetails;
import com.melrodex.utils.DateUtils;

import app.request.LoadResult;
import app.request.TravelDetailLoader;
import app.request.TripDaMappingRepository;

import java.util.List;

public class AllowanceTripListViewModel extends AndroidViewModel {
    private String tripKey;
    private String reportId;

    private EmptyStateObserver emptyObserver;

    /**
     * Its only source is the list-load status. MediatorLiveData observes its sources only while it
     * has an active observer itself, so emptyObserver runs only while something observes
     * syncResult.
     */
    private MediatorLiveData<LoadResult> syncResult;

    private MediatorLiveData<LoadResult> listResult;
    private ListResultObserver listObserver;

    private ObservableBoolean emptyState;

    /**
     * Null until loadTrips runs.
     */
    private LiveData<List<AllowanceTripDetails>> trips;

    private AllowanceTripDetails selectedTrip;

    private TripDaMappingRepository tripListRepository;
    private TravelDetailLoader tripSyncRepository;

    private class ListResultObserver implements Observer<LoadResult> {

        @Override
        public void onChanged(LoadResult loadResult) {
            listResult.setValue(loadResult);
        }
    }

    // Shows the empty state once loading has finished without any trips
    private class EmptyStateObserver implements Observer<LoadResult> {

        @Override
        public void onChanged(LoadResult loadResult) {
            // The list is read when the status changes, not when the list changes. A non-loading
            // status with a null or empty list sets the flag true; any LOADING status sets it
            // false.
            boolean empty = loadResult.getState() != LoadResult.LoadState.LOADING
                    && (null == trips.getValue() || trips.getValue().isEmpty());
            emptyState.set(empty);
        }
    }

    public AllowanceTripListViewModel(Application application, String reportId, String tripKey) {
        super(application);
        this.tripListRepository = new TripDaMappingRepository(getApplication());
        this.tripSyncRepository = new TravelDetailLoader(getApplication());
        this.syncResult = new MediatorLiveData<>();
        this.listResult = new MediatorLiveData<>();
        this.emptyState = new ObservableBoolean();
        this.emptyObserver = new EmptyStateObserver();
        this.listObserver = new ListResultObserver();
        this.reportId = reportId;
        this.tripKey = tripKey;
    }

    /**
     * Does nothing when the list is null or empty. Each other call adds one more source, and
     * results from all of them are copied into listResult. loadTrips must have run, since trips is
     * null before it.
     */
    public void submitTrips() {
        List<AllowanceTripDetails> list = trips.getValue();
        if (null != list && !list.isEmpty()) {
            LiveData<LoadResult> liveData = tripSyncRepository.fetchTravelDetail(reportId, tripKey, trips.getValue());
            listResult.addSource(liveData, listObserver);
        }
    }

    public LiveData<LoadResult> getListResult() {
        return listResult;
    }

    public LiveData<LoadResult> getSyncResult() {
        return syncResult;
    }

    public LiveData<List<AllowanceTripDetails>> getTrips() {
        return trips;
    }

    public void loadTrips() {
        // Replaces trips with a new LiveData, so anything taken from getTrips before this call
        // still points at the earlier one.
        trips = tripListRepository.fetchTripDetails(reportId, tripKey);
        LiveData<LoadResult> liveData = tripListRepository.getStatus();
        syncResult.addSource(liveData, emptyObserver);
    }

    public ObservableBoolean getEmptyState() {
        return emptyState;
    }

    public void setSelectedTrip(AllowanceTripDetails tripDetails) {
        this.selectedTrip = tripDetails;
    }

    /**
     * Turns day/month/year with slashes into year-month-day with dashes before storing it;
     * selectedTrip must already be set.
     */
    public void setArrivalDate(String date) {
        String newDate = DateUtils.reformatDate(date,
                "dd/MM/yyyy", "yyyy-MM-dd");
        selectedTrip.setArrivalDate(newDate);
    }

    /**
     * Drops the seconds, e.g. "14:30:00" becomes "14:30".
     */
    public void setArrivalTime(String time) {
        String newTime = DateUtils.reformatDate(time,
                "HH:mm:ss",
                "HH:mm");
        selectedTrip.setArrivalTime(newTime);
    }

    /**
     * Departure setters use the same conversions as the arrival ones and also need selectedTrip
     * set.
     */
    public void setDepDate(String date) {
        String newDate = DateUtils.reformatDate(date,
                "dd/MM/yyyy", "yyyy-MM-dd");
        selectedTrip.setDepDate(newDate);
    }

    public void setDepTime(String time) {
        String newTime = DateUtils.reformatDate(time,
                "HH:mm:ss",
                "HH:mm");
        selectedTrip.setDepTime(newTime);
    }
}
