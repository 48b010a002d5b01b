/*
 * Loads the travel allowance for one report and trip key and exposes both the allowance and its
 * load status as LiveData. Both getters return null until loadAllowance runs. Each call replaces
 * both LiveData with the ones the repository returns, so observers must be attached after loading.
 */
package com.melrodex.android.v2.allowance;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import androidx.lifecycle.LiveData;

import com.melrodex.models.TravelAllowanceRes;

import app.request.LoadResult;
import app.request.TravelAllowanceRepository;

public class TravelAllowanceViewModel extends AndroidViewModel {
    private String reportId;
    private String tripKey;

    private TravelAllowanceRepository allowanceRepository;

    private LiveData<LoadResult> statusResult;
    private LiveData<TravelAllowanceRes> allowanceResult;

    public TravelAllowanceViewModel(Application application, String reportId, String tripKey) {
        super(application);
        this.allowanceRepository = new TravelAllowanceRepository(getApplication());
        this.reportId = reportId;
        this.tripKey = tripKey;
    }

    public LiveData<LoadResult> getStatusResult() {
        return statusResult;
    }

    public LiveData<TravelAllowanceRes> getAllowanceResult() {
        return allowanceResult;
    }

    public void loadAllowance() {
        // A second call swaps in new LiveData objects; observers attached to the earlier ones stay
        // on those.
        allowanceResult = allowanceRepository.fetchTravelAllowance(reportId, tripKey);
        statusResult = allowanceRepository.getStatus();
    }
}
