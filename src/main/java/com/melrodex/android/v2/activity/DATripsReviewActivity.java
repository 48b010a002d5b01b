/*
 * Lists trips for a container and resource so that dates and times can be set for each trip. Each
 * adapter callback stores the tapped trip in AllowanceTripListViewModel and opens a date or time
 * picker with a code from 1 to 4. The codes match the position cases in the tag callbacks: 1 and 3
 * set the departure and arrival dates in onTagRemoved, and 2 and 4 set the departure and arrival
 * times in onTagAdded. Two LiveData results drive one non-cancelable progress dialog. Success of
 * the list result returns RESULT_OK and closes the screen.
 */
package com.melrodex.android.v2.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.AllowanceTripsAdapter;
import com.melrodex.android.v2.allowance.AllowanceTripListViewModel;
import com.melrodex.android.v2.allowance.AllowanceTripListViewModelFactory;
import com.melrodex.android.v2.databinding.ActionListBinding;
import com.melrodex.android.v2.fragments.DatePickerFragment;
import com.melrodex.android.v2.fragments.TimePickerFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.AllowanceTripDetails;
import com.melrodex.utils.SpacingItemDecoration;
import com.melrodex.utils.UiUtils;

import app.callbacks.TagListener;

import java.util.Objects;

public class DATripsReviewActivity extends EverythingDotMe implements AllowanceTripsAdapter.TripActionListener, TagListener {

    private ActionListBinding binding;
    private ProgressDialog loadingDialog;
    private AllowanceTripListViewModel viewModel;

    /**
     * Any message is shown first, then the state is handled. LOADING shows the dialog. SUCCESS
     * dismisses it, sets RESULT_OK and finishes. ERROR only dismisses it, so the user stays on the
     * list.
     */
    private void observeTripStatus() {
        viewModel.getListResult().observe(this, actionApiStatus -> {
            if (actionApiStatus.getMessage() != null) {
                Toast.makeText(this, actionApiStatus.getMessage(), Toast.LENGTH_SHORT).show();
            }
            switch (actionApiStatus.getState()) {
                case LOADING:
                    loadingDialog.show();
                    break;
                case SUCCESS:
                    loadingDialog.dismiss();
                    setResult(RESULT_OK, new Intent());
                    finish();
                    break;
                case ERROR:
                    loadingDialog.dismiss();
                    break;
            }

        });
    }

    /**
     * The sync result shares the same dialog but never closes the screen: SUCCESS and ERROR both
     * only dismiss it.
     */
    private void observeActionStatus() {
        viewModel.getSyncResult().observe(this, actionApiStatus -> {
            if (actionApiStatus.getMessage() != null) {
                Toast.makeText(this, actionApiStatus.getMessage(), Toast.LENGTH_SHORT).show();
            }
            switch (actionApiStatus.getState()) {
                case LOADING:
                    loadingDialog.show();
                    break;
                case SUCCESS:
                case ERROR:
                    loadingDialog.dismiss();
                    break;
            }

        });
    }

    private void setupRecycler() {
        // 20 is passed to SpacingItemDecoration as its spacing value. The adapter gets this
        // activity as its TripActionListener, so taps come back to the onTrip methods below.
        binding.recyclerView.addItemDecoration(new SpacingItemDecoration(20));
        binding.recyclerView.setAdapter(new AllowanceTripsAdapter(this));
    }

    @Override
    public void onTripEdit(AllowanceTripDetails trip) {
        // The trip is stored in the view model before the picker opens, because the later tag
        // callback carries only the value and position, not the trip. Code 3 leads to
        // setArrivalDate.
        viewModel.setSelectedTrip(trip);
        DatePickerFragment currentDate = DatePickerFragment.newInstance(
                3,
                0L,
                0L,
                0L
        );
        currentDate.show(getFragmentManager(), "datePicker");
    }

    @Override
    public void onTripSelected(AllowanceTripDetails trip) {
        // Same flow with code 1, which leads to setDepDate.
        viewModel.setSelectedTrip(trip);
        DatePickerFragment currentDate = DatePickerFragment.newInstance(
                1,
                0L,
                0L,
                0L
        );
        currentDate.show(getFragmentManager(), "datePicker");
    }

    @Override
    public void onTagRemoved(String tag, int position) {
        // Only positions 1 and 3 are handled; any other position is ignored.
        switch (position) {
            case 1:
                viewModel.setDepDate(tag);
                break;
            case 3:
                viewModel.setArrivalDate(tag);
                break;
        }
    }

    @Override
    public void onTagAdded(String tag, int position) {

        // Positions 4 and 2 come from the time pickers opened in onTripRemove and onTripReviewed;
        // other positions are ignored.
        switch (position) {
            case 4:
                viewModel.setArrivalTime(tag);
                break;
            case 2:
                viewModel.setDepTime(tag);
                break;
        }
    }

    @Override
    public void onTagUpdated(String tag, int position, String newTag) {

    }

    @Override
    public void onTripRemove(AllowanceTripDetails trip) {
        viewModel.setSelectedTrip(trip);
        // The time picker gets this activity as its listener and code 4, so its result lands in
        // onTagAdded as the arrival time.
        TimePickerFragment currentDate = new TimePickerFragment(4, 0L);
        currentDate.setListener(this);
        currentDate.show(getFragmentManager(), "timePiker");
    }

    @Override
    public void onTripReviewed(AllowanceTripDetails trip) {
        viewModel.setSelectedTrip(trip);
        // Code 2 routes the picked time to setDepTime through onTagAdded.
        TimePickerFragment currentDate = new TimePickerFragment(2, 0L);
        currentDate.setListener(this);
        currentDate.show(getFragmentManager(), "timePiker");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // DataBindingUtil sets the content view and returns the binding, so the toolbar can be
        // read from it.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_da_trips_review);
        setSupportActionBar(binding.toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        // Being non-cancelable, the dialog closes only when an observer dismisses it on SUCCESS or
        // ERROR.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCancelable(false);

        String containerType = getIntent().getStringExtra("container");
        String resourceId = getIntent().getStringExtra("resource_id");
        setupRecycler();

        AllowanceTripListViewModelFactory factory = new AllowanceTripListViewModelFactory(
                getApplication(),
                containerType,
                resourceId
        );
        // The factory passes the container and resource id into the view model. ViewModelProvider
        // keeps the same instance across configuration changes, but loadTrips still runs on every
        // onCreate.
        viewModel = new ViewModelProvider(this, factory).get(AllowanceTripListViewModel.class);
        viewModel.loadTrips();

        binding.setItem(viewModel);
        // The lifecycle owner lets LiveData bound in the layout update the views.
        binding.setLifecycleOwner(this);
        // The observers are attached after loadTrips. LiveData still delivers its latest value to
        // a new active observer, so a status already posted is not lost.
        observeActionStatus();
        observeTripStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(DATripsReviewActivity.class.getSimpleName());
    }
}
