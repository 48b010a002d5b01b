package com.melrodex.android.v2.allowance;

import android.app.Application;

import androidx.databinding.m_2;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.s;
import androidx.lifecycle.v;

import com.melrodex.models.AllowanceTripDetails;
import com.melrodex.utils.DateUtils;

import app.request.LoadResult;
import app.request.TravelDetailLoader;
import app.request.TripDaMappingRepository;

import java.util.List;

/**
 * loadTrips must run before submitTrips or any empty-state update, because trips is null until
 * then.
 */
public class AllowanceTripListViewModel extends androidx.lifecycle.b {
    private String tripKey;
    private String reportId;

    private EmptyStateObserver emptyObserver;

    private s<LoadResult> syncResult;

    private s<LoadResult> listResult;
    private ListResultObserver listObserver;

    private m_2 emptyState;

    private LiveData<List<AllowanceTripDetails>> trips;

    private AllowanceTripDetails selectedTrip;

    private TripDaMappingRepository tripListRepository;
    private TravelDetailLoader tripSyncRepository;

    /**
     * Forwards each submit result to listResult unchanged.
     */
    private class ListResultObserver implements v<LoadResult> {

        @Override
        public void onChanged(LoadResult loadResult) {
            listResult.o(loadResult);
        }
    }

    // Shows the empty state once loading has finished without any trips
    private class EmptyStateObserver implements v<LoadResult> {

        @Override
        public void onChanged(LoadResult loadResult) {
            // Any state other than LOADING counts, so a finished load that produced no trips also
            // shows the empty state.
            boolean empty = loadResult.getState() != LoadResult.LoadState.LOADING
                    && (null == trips.f() || trips.f().isEmpty());
            emptyState.c(empty);
        }
    }

    public AllowanceTripListViewModel(Application application, String reportId, String tripKey) {
        super(application);
        this.tripListRepository = new TripDaMappingRepository(a());
        this.tripSyncRepository = new TravelDetailLoader(a());
        this.syncResult = new s<>();
        this.listResult = new s<>();
        this.emptyState = new m_2();
        this.emptyObserver = new EmptyStateObserver();
        this.listObserver = new ListResultObserver();
        this.reportId = reportId;
        this.tripKey = tripKey;
    }

    /**
     * Sends nothing when the list is missing or empty.
     */
    public void submitTrips() {
        List<AllowanceTripDetails> list = trips.f();
        if (null != list && !list.isEmpty()) {
            LiveData<LoadResult> liveData = tripSyncRepository.fetchTravelDetail(reportId, tripKey, trips.f());
            listResult.p(liveData, listObserver);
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

    /**
     * Each call replaces trips with a new LiveData. Anyone holding an earlier getTrips result
     * keeps the old one.
     */
    public void loadTrips() {
        trips = tripListRepository.fetchTripDetails(reportId, tripKey);
        LiveData<LoadResult> liveData = tripListRepository.getStatus();
        syncResult.p(liveData, emptyObserver);
    }

    public m_2 getEmptyState() {
        return emptyState;
    }

    public void setSelectedTrip(AllowanceTripDetails tripDetails) {
        this.selectedTrip = tripDetails;
    }

    /**
     * setSelectedTrip must be called first, because these setters change that trip object
     * directly. Date input is dd/MM/yyyy and is stored in the yyyy-MM-dd pattern.
     */
    public void setArrivalDate(String date) {
        String newDate = DateUtils.reformatDate(date,
                "dd/MM/yyyy", "yyyy-MM-dd");
        selectedTrip.setArrivalDate(newDate);
    }

    /**
     * Time input is HH:mm:ss and is stored in the HH:mm pattern.
     */
    public void setArrivalTime(String time) {
        String newTime = DateUtils.reformatDate(time,
                "HH:mm:ss",
                "HH:mm");
        selectedTrip.setArrivalTime(newTime);
    }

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
