/*
 * Loads the trips of one report and trip key together with their change history, joins each trip
 * to its history entry, and merges the two load statuses into one. load wires the sources. Any
 * change to the trip list or to the history map calls applyTravelDiffs with the latest of both and
 * publishes the result into tripsResult. Any change to either status calls mergeStatus. Delete and
 * bill-upload requests forward their statuses into deleteStatus and attachmentStatus. attachBills
 * and its observer act on the trip set with setSelectedTrip, so that call must come first.
 */
package com.melrodex.android.v2.allowance;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import com.melrodex.models.AllowanceTripDetails;
import com.melrodex.models.BillModel;
import com.melrodex.models.DATripDetailsScreenConfig;
import com.melrodex.models.DiffTravelDetails;

import app.request.AllowanceTravelDetailRequest;
import app.request.AllowanceTripRepository;
import app.request.AttachmentRepository;
import app.request.LoadResult;
import app.request.TravelHistoryViewModel;
import app.model.types.ActionType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TripDetailsViewModel extends AndroidViewModel {

    private TravelListObserver travelListObserver;
    private TravelDiffObserver travelDiffObserver;
    private SecondStatusObserver secondStatusObserver;
    private FirstStatusObserver firstStatusObserver;
    private ResultForwardObserver deleteObserver;
    private String reportId;
    private String tripKey;
    private DATripDetailsScreenConfig screenConfig;

    /**
     * The trip list with diffs attached, republished whenever either the list or the diff map
     * changes.
     */
    private MediatorLiveData<List<AllowanceTripDetails>> tripsResult;
    /**
     * Merged status of the details and history loads, as computed by mergeStatus.
     */
    private MediatorLiveData<LoadResult> detailsStatus;
    private MediatorLiveData<LoadResult> deleteStatus;
    private MediatorLiveData<LoadResult> attachmentStatus;

    private AllowanceTripDetails selectedTrip;

    private AllowanceTripRepository detailsRepository;
    private AllowanceTravelDetailRequest deleteRepository;

    private AttachmentRepository attachmentRepository;

    private BillSyncObserver attachmentObserver;

    private class ResultForwardObserver implements Observer<LoadResult> {
        @Override
        public void onChanged(LoadResult loadResult) {
            deleteStatus.setValue(loadResult);
        }
    }

    /**
     * Registered on the history status. Each change pairs the details status held here with the
     * new history result, so mergeStatus always gets details first and history second.
     */
    private class FirstStatusObserver implements Observer<LoadResult> {
        private LiveData<LoadResult> liveData;

        private FirstStatusObserver(LiveData<LoadResult> liveData) {
            this.liveData = liveData;
        }

        @Override
        public void onChanged(LoadResult loadResult) {
            mergeStatus(liveData.getValue(), loadResult);
        }
    }

    /**
     * Registered on the details status. It passes the new result as the details state and the held
     * history status as the second argument, keeping the same order whichever source fired.
     */
    private class SecondStatusObserver implements Observer<LoadResult> {
        private LiveData<LoadResult> liveData;

        private SecondStatusObserver(LiveData<LoadResult> liveData) {
            this.liveData = liveData;
        }

        @Override
        public void onChanged(LoadResult loadResult) {
            mergeStatus(loadResult, liveData.getValue());
        }
    }

    /**
     * Registered on the trip list; joins each new list with the latest diff map.
     */
    private class TravelListObserver implements Observer<List<AllowanceTripDetails>> {

        private LiveData<HashMap<String, DiffTravelDetails>> liveData;

        private TravelListObserver(LiveData<HashMap<String, DiffTravelDetails>> liveData) {
            this.liveData = liveData;
        }

        @Override
        public void onChanged(List<AllowanceTripDetails> list) {
            applyTravelDiffs(list, liveData.getValue());
        }
    }

    /**
     * Registered on the diff map; joins the latest trip list with each new map.
     */
    private class TravelDiffObserver implements Observer<HashMap<String, DiffTravelDetails>> {

        private LiveData<List<AllowanceTripDetails>> liveData;

        private TravelDiffObserver(LiveData<List<AllowanceTripDetails>> liveData) {
            this.liveData = liveData;
        }

        @Override
        public void onChanged(HashMap<String, DiffTravelDetails> map) {
            applyTravelDiffs(liveData.getValue(), map);
        }
    }

    private TravelHistoryViewModel historyRepository;

    public TripDetailsViewModel(Application application, String reportId, String tripKey, DATripDetailsScreenConfig screenConfig) {
        super(application);
        this.detailsRepository = new AllowanceTripRepository(getApplication());
        this.deleteRepository = new AllowanceTravelDetailRequest(getApplication());
        this.historyRepository = new TravelHistoryViewModel(getApplication());
        this.attachmentRepository = new AttachmentRepository(getApplication());
        this.tripsResult = new MediatorLiveData<>();
        this.detailsStatus = new MediatorLiveData<>();
        this.deleteStatus = new MediatorLiveData<>();
        this.attachmentStatus = new MediatorLiveData<>();
        this.deleteObserver = new ResultForwardObserver();
        this.attachmentObserver = new BillSyncObserver();
        this.reportId = reportId;
        this.tripKey = tripKey;
        this.screenConfig = screenConfig;
    }

    // Reports loading until both sources have finished, then the first source's result
    private void mergeStatus(LoadResult detailsState, LoadResult historyState) {
        if (null == detailsState || null == historyState) {
            // Covers the start as well: until both sources have sent a value, the merged status
            // stays LOADING.
            detailsStatus.setValue(new LoadResult(null, LoadResult.LoadState.LOADING));
        } else if (detailsState.getState() == LoadResult.LoadState.LOADING
                || historyState.getState() == LoadResult.LoadState.LOADING) {
            detailsStatus.setValue(new LoadResult(null, LoadResult.LoadState.LOADING));
        } else {
            // Example: details SUCCESS with history in any non-loading state gives the details
            // result. The history result itself is never passed on.
            detailsStatus.setValue(detailsState);
        }
    }

    // Attaches each trip's diff, looked up by its travel id
    private void applyTravelDiffs(List<AllowanceTripDetails> trips,
                                  HashMap<String, DiffTravelDetails> diffs) {
        // If either side has no value yet, the trips are published with their diffs unchanged,
        // which can mean publishing null.
        if (null != trips && null != diffs) {
            for (AllowanceTripDetails trip : trips) {
                // Keys are travel ids as decimal strings, so id 42 looks up "42". A missing key
                // yields null, which clears any diff set earlier.
                DiffTravelDetails diffTravelDetails = diffs.get(Integer.toString(trip.getTravelId()));
                trip.setDiffTravelDetails(diffTravelDetails);
            }
        }
        tripsResult.setValue(trips);
    }

    /**
     * Hooks the upload status into attachmentStatus, then starts the upload for the selected
     * trip's travel id. setSelectedTrip must have been called.
     */
    public void attachBills(List<String> files) {
        LiveData<LoadResult> status = attachmentRepository.getStatus();
        attachmentStatus.addSource(status, attachmentObserver);
        attachmentRepository.uploadAttachments(files, selectedTrip.getTravelId());
    }

    /**
     * Each call adds a new source, and results from this and every earlier delete are copied into
     * deleteStatus.
     */
    public void deleteTrip(AllowanceTripDetails tripDetails) {
        LiveData<LoadResult> liveData = deleteRepository.requestTravelDetail(reportId,
                tripKey, tripDetails, ActionType.DELETE);
        deleteStatus.addSource(liveData, deleteObserver);
    }

    public LiveData<LoadResult> getAttachmentStatus() {
        return attachmentStatus;
    }

    public String getReportId() {
        return reportId;
    }

    public LiveData<LoadResult> getDeleteStatus() {
        return deleteStatus;
    }

    public String getTripKey() {
        return tripKey;
    }

    public DATripDetailsScreenConfig getScreenConfig() {
        return screenConfig;
    }

    public LiveData<LoadResult> getDetailsStatus() {
        return detailsStatus;
    }

    public LiveData<List<AllowanceTripDetails>> getTrips() {
        return tripsResult;
    }

    /**
     * Calls both repositories, then wires the sources. The four observers are built only on the
     * first call and keep the LiveData handed to them then.
     */
    public void load() {
        LiveData<List<AllowanceTripDetails>> detailsData;
        LiveData<HashMap<String, DiffTravelDetails>> diffsData;
        LiveData<LoadResult> statesData, historyData;
        detailsData = detailsRepository.loadTripDetails(reportId, tripKey);
        diffsData = historyRepository.fetchHistory(reportId, tripKey);
        statesData = detailsRepository.getStateData();
        historyData = historyRepository.getState();
        if (null == secondStatusObserver) {
            secondStatusObserver = new SecondStatusObserver(historyData);
        }
        if (null == firstStatusObserver) {
            firstStatusObserver = new FirstStatusObserver(statesData);
        }
        // Each status source gets the observer that holds the other source, so a change on either
        // side sees both values.
        detailsStatus.addSource(statesData, secondStatusObserver);
        detailsStatus.addSource(historyData, firstStatusObserver);
        if (null == travelListObserver) {
            travelListObserver = new TravelListObserver(diffsData);
        }
        if (null == travelDiffObserver) {
            travelDiffObserver = new TravelDiffObserver(detailsData);
        }
        // Same crosswise pairing for the trip list and the diff map.
        tripsResult.addSource(detailsData, travelListObserver);
        tripsResult.addSource(diffsData, travelDiffObserver);
    }

    public void setSelectedTrip(AllowanceTripDetails tripDetails) {
        this.selectedTrip = tripDetails;
    }

    /**
     * Forwards every upload status. On SUCCESS it replaces the bills of whichever trip is selected
     * at that moment with one BillModel per file URL, and leaves them untouched when the
     * repository has no file list.
     */
    private class BillSyncObserver implements Observer<LoadResult> {
        @Override
        public void onChanged(LoadResult loadResult) {
            attachmentStatus.setValue(loadResult);
            if (loadResult.getState() == LoadResult.LoadState.SUCCESS) {
                List<String> files = attachmentRepository.getFiles().getValue();
                if (null != files) {
                    List<BillModel> billsList = new ArrayList<>();
                    for(String fileUrl : files) {
                        BillModel billModel = new BillModel();
                        billModel.setUrl(fileUrl);
                        billsList.add(billModel);
                    }
                    // Clearing then adding keeps the list object the trip already holds and
                    // replaces only its contents.
                    selectedTrip.getBillModels().clear();
                    selectedTrip.getBillModels().addAll(billsList);
                }
            }
        }
    }
}
