/*
 * Shows the allowance trips of one report, backed by a TripDetailsViewModel built from the report
 * id, trip key and screen config passed as arguments. onViewCreated builds and loads the view
 * model, then sets up the buttons, the list adapter and the LiveData observers. The adapter calls
 * back into this fragment for trip and bill actions: most of them show a dialog with one changed
 * field, and others edit, delete, attach or open a bill. Activities started with request codes 1,
 * 2 and 3 report back through onActivityResult, which reloads or attaches the returned file. A
 * host that implements OnEmptyStateListener is told whether the trip list is empty.
 */
package com.melrodex.android.v2.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.AddOrModifyDATripActivity;
import com.melrodex.android.v2.activity.DATripsReviewActivity;
import com.melrodex.android.v2.activity.ImageActivity;
import com.melrodex.android.v2.activity.ImageCropperActivity;
import com.melrodex.android.v2.adapters.BillListAdapter;
import com.melrodex.android.v2.adapters.TripDetailsAdapter;
import com.melrodex.android.v2.allowance.TripDetailsViewModel;
import com.melrodex.android.v2.allowance.TripDetailsViewModelFactory;
import com.melrodex.android.v2.databinding.TripDetailsBinding;
import com.melrodex.models.AllowanceTripDetails;
import com.melrodex.models.BillModel;
import com.melrodex.models.DATripDetailsScreenConfig;
import com.melrodex.models.DiffTravelDetails;
import com.melrodex.utils.CommonUtils;
import com.melrodex.utils.PdfOpener;
import com.melrodex.utils.SpacingItemDecoration;
import com.melrodex.utils.UiUtils;

import app.request.LoadResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The same instance serves as both the trip listener and the bill listener passed to
 * TripDetailsAdapter.
 */
public class DATripsFragment extends Fragment implements TripDetailsAdapter.TripActionListener,
BillListAdapter.BillActionListener {

    /**
     * Set in onAttach only when the host implements OnEmptyStateListener and cleared in onDetach,
     * so it can be null and is checked before each use.
     */
    private OnEmptyStateListener listener;
    private TripDetailsViewModel viewModel;
    private TripDetailsBinding binding;
    private TripDetailsAdapter adapter;

    public DATripsFragment() {
        // Required empty public constructor
    }

    @Override
    @Nullable
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        binding = TripDetailsBinding.inflate(getLayoutInflater());
        // The click lambdas read viewModel only when tapped, and by then onViewCreated has built
        // it from the arguments.
        setupClickListeners();
        return binding.getRoot();
    }

    private void setupClickListeners() {
        // Request code 1 with no trip extra opens the add screen. On RESULT_OK, onActivityResult
        // reloads the trips.
        binding.btnCreateNewTrip.setOnClickListener(view -> {
            Intent intent = new Intent(getContext(), AddOrModifyDATripActivity.class);
            intent.putExtra("container", viewModel.getReportId());
            intent.putExtra("resource_id", viewModel.getTripKey());
            startActivityForResult(intent, 1);
        });

        binding.textReviewTrips.setOnClickListener(view -> openReview());
    }

    private void updateButtons() {
        // The create button is hidden, not disabled, when the config disallows adding. The review
        // text is enabled or disabled and takes its label from the config.
        DATripDetailsScreenConfig config = viewModel.getScreenConfig();
        binding.btnCreateNewTrip.setVisibility(config.isAddNewTripCta() ? View.VISIBLE : View.GONE);
        binding.textReviewTrips.setEnabled(config.isReviewTripCta());
        binding.textReviewTrips.setText(config.getReviewTripCtaMessage());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without arguments nothing else is set up: there is no view model, adapter or observer.
        if (getArguments() != null) {
            String reportId = getArguments().getString("container");
            String tripKey = getArguments().getString("resource_id");
            DATripDetailsScreenConfig screenConfig
                    = (DATripDetailsScreenConfig) getArguments().getSerializable("screen_config");

            TripDetailsViewModelFactory factory = new TripDetailsViewModelFactory(Objects.
                    requireNonNull(getActivity())
                    .getApplication(), reportId, tripKey, screenConfig);
            // A provider scoped to this fragment keeps the same view model across configuration
            // changes, so the factory values only matter the first time, while load runs on every
            // view creation.
            viewModel = new ViewModelProvider(this, factory).get(TripDetailsViewModel.class);
            viewModel.load();

            // Order matters here. setupList reads the trip key and config from viewModel, and the
            // trips observer calls adapter, which setupList creates.
            updateButtons();
            setupList();
            observeViewModel();
        }
    }

    /**
     * These keys must match the ones read back in onViewCreated. The config travels as a
     * Serializable in the bundle.
     */
    public static DATripsFragment newInstance(String reportId, String tripKey,
                                              DATripDetailsScreenConfig config) {
        DATripsFragment fragment = new DATripsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("container", reportId);
        bundle.putString("resource_id", tripKey);
        bundle.putSerializable("screen_config", config);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void observeViewModel() {
        // Details and attachment status share handleStatus, so a LOADING from either shows the
        // shared loader and any other state from either hides it.
        viewModel.getDetailsStatus().observe(getViewLifecycleOwner(), this::handleStatus);
        viewModel.getAttachmentStatus().observe(getViewLifecycleOwner(), this::handleStatus);
        // A message is shown as a toast in any state. A successful delete hides the loader and
        // reloads the trips, and an error only hides the loader.
        viewModel.getDeleteStatus().observe(getViewLifecycleOwner(), res -> {
            if (res.getMessage() != null) {
                Toast.makeText(getContext(), res.getMessage(), Toast.LENGTH_SHORT).show();
            }
            switch (res.getState()) {
                case SUCCESS: {
                    binding.loader.setVisibility(View.GONE);
                    viewModel.load();
                    break;
                }
                case ERROR: {
                    binding.loader.setVisibility(View.GONE);
                    break;
                }
                case LOADING: {
                    binding.loader.setVisibility(View.VISIBLE);
                    break;
                }
            }
        });
        // The review text is visible only when the list is null or empty, and the same flag goes
        // to the host. For example, an empty list shows the text and reports true.
        viewModel.getTrips().observe(getViewLifecycleOwner(), items -> {
            adapter.setTrips(items);
            boolean isEmpty = items == null || items.isEmpty();
            if (isEmpty) {
                binding.textReviewTrips.setVisibility(View.VISIBLE);
            }
            else {
                binding.textReviewTrips.setVisibility(View.GONE);
            }
            if (listener != null) {
                listener.onEmptyStateChanged(isEmpty);
            }
        });
    }

    private void setupList() {
        binding.tripDetailsRecycler.addItemDecoration(new SpacingItemDecoration(20));

        // The heading is the formatted string resource filled with the trip key. This fragment is
        // passed as both the trip listener and the bill listener.
        adapter = new TripDetailsAdapter(String.format(getString(R.string.da_trip_details_list_heading_formatted),
                viewModel.getTripKey()), this, this, viewModel.getScreenConfig());
        binding.tripDetailsRecycler.setAdapter(adapter);
    }

    /**
     * Any non-null message is shown as a toast. The loader is visible only for LOADING and hidden
     * for every other state.
     */
    private void handleStatus(LoadResult res) {
        if (res.getMessage() != null) {
            Toast.makeText(getContext(), res.getMessage(), Toast.LENGTH_SHORT).show();
        }

        if (res.getState() == LoadResult.LoadState.LOADING) {
            binding.loader.setVisibility(View.VISIBLE);
        } else {
            binding.loader.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttachClick(AllowanceTripDetails trip) {
        // Shows the mode-of-travel change as "old -> new" only when the trip has diff details with
        // that field, and otherwise does nothing. For example, old "Bus" and new "Train" give "Bus
        // -> Train".
        DiffTravelDetails diffTravelDetails = trip.getDiffTravelDetails();
        if (diffTravelDetails != null && diffTravelDetails.getModeOfTravel() != null) {
            DiffTravelDetails.DiffValue value = trip.getDiffTravelDetails().getModeOfTravel();
            String text = String.format("%s -> %s", value.getOldValue(), value.getNewValue());
            DiffDialogFragment.newInstance(getString(R.string.heading_da_mode_of_travel_change), text)
                    .show(getChildFragmentManager(), DiffDialogFragment.TAG);
        }
    }

    @Override
    public void onBillClicked(BillModel bill) {
        // A null or empty url is ignored. The suffix check is case-sensitive: ".../bill.pdf" goes
        // to PdfOpener, and anything else goes to ImageActivity.
        String url = bill.getUrl();

        if (url != null && !url.isEmpty()) {
            if (!url.endsWith("pdf")) {
                Intent intent = new Intent(getActivity(), ImageActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
            }
            else {
                PdfOpener.openPdf(getActivity(), url);
            }
        }
    }

    @Override
    public void onEditClick(AllowanceTripDetails trip) {
        // Uses request code 1, the same as create, but passes the trip as da_trip_details, so both
        // share the reload in onActivityResult.
        Intent intent = new Intent(getContext(), AddOrModifyDATripActivity.class);
        intent.putExtra("container", viewModel.getReportId());
        intent.putExtra("resource_id", viewModel.getTripKey());
        intent.putExtra("da_trip_details", trip);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onCopyClick(AllowanceTripDetails trip) {
        // Shows the departure date change, following the same rule as onAttachClick.
        DiffTravelDetails diffTravelDetails = trip.getDiffTravelDetails();
        if (diffTravelDetails != null && diffTravelDetails.getDepDate() != null) {
            DiffTravelDetails.DiffValue value = trip.getDiffTravelDetails().getDepDate();
            String text = String.format("%s -> %s", value.getOldValue(), value.getNewValue());
            DiffDialogFragment.newInstance(getString(R.string.heading_da_dep_date_change), text)
                    .show(getChildFragmentManager(), DiffDialogFragment.TAG);
        }
    }

    @Override
    public void onTripDetailsClicked(AllowanceTripDetails trip) {
        // The trip is stored in the view model before the cropper starts, because onActivityResult
        // passes only the file path to attachBills and does not name the trip. Appending the
        // current time in milliseconds gives each attachment its own id.
        viewModel.setSelectedTrip(trip);
        Intent intent = new Intent(getContext(), ImageCropperActivity.class);
        intent.putExtra("type", "image_bill");
        intent.putExtra("id", "da_attachment"+CommonUtils.nowMillis());
        startActivityForResult(intent, 3);
    }

    @Override
    public void onDepTimeClick(AllowanceTripDetails trip) {
        // Shows the departure time change when the diff details contain it.
        DiffTravelDetails diffTravelDetails = trip.getDiffTravelDetails();
        if (diffTravelDetails != null && diffTravelDetails.getDepTime() != null) {
            DiffTravelDetails.DiffValue value = trip.getDiffTravelDetails().getDepTime();
            String text = String.format("%s -> %s", value.getOldValue(), value.getNewValue());
            DiffDialogFragment.newInstance(getString(R.string.heading_da_dep_time_change), text)
                    .show(getChildFragmentManager(), DiffDialogFragment.TAG);
        }
    }

    @Override
    public void onDeleteClick(AllowanceTripDetails trip) {
        // The result arrives through getDeleteStatus, whose observer reloads the trips on success.
        viewModel.deleteTrip(trip);
    }

    public void openReview() {
        // Request code 2. On RESULT_OK, onActivityResult reloads the trips.
        Intent intent = new Intent(getContext(), DATripsReviewActivity.class);
        intent.putExtra("container", viewModel.getReportId());
        intent.putExtra("resource_id", viewModel.getTripKey());
        startActivityForResult(intent, 2);
    }

    @Override
    public void onSubmitClick(AllowanceTripDetails trip) {
        // Shows the arrival time change when the diff details contain it.
        DiffTravelDetails diffTravelDetails = trip.getDiffTravelDetails();
        if (diffTravelDetails != null && diffTravelDetails.getArrivalTime() != null) {
            DiffTravelDetails.DiffValue value = trip.getDiffTravelDetails().getArrivalTime();
            String text = String.format("%s -> %s", value.getOldValue(), value.getNewValue());
            DiffDialogFragment.newInstance(getString(R.string.heading_da_arrival_time_change), text)
                    .show(getChildFragmentManager(), DiffDialogFragment.TAG);
        }
    }

    @Override
    public void onApproveClick(AllowanceTripDetails trip) {
        // Shows the destination city change when the diff details contain it.
        DiffTravelDetails diffTravelDetails = trip.getDiffTravelDetails();
        if (diffTravelDetails != null && diffTravelDetails.getToCity() != null) {
            DiffTravelDetails.DiffValue value = trip.getDiffTravelDetails().getToCity();
            String text = String.format("%s -> %s", value.getOldValue(), value.getNewValue());
            DiffDialogFragment.newInstance(getString(R.string.heading_da_to_city_change), text)
                    .show(getChildFragmentManager(), DiffDialogFragment.TAG);
        }
    }

    @Override
    public void onOpenDetails(AllowanceTripDetails trip) {
        // Shows the arrival date change when the diff details contain it.
        DiffTravelDetails diffTravelDetails = trip.getDiffTravelDetails();
        if (diffTravelDetails != null && diffTravelDetails.getArrivalDate() != null) {
            DiffTravelDetails.DiffValue value = trip.getDiffTravelDetails().getArrivalDate();
            String text = String.format("%s -> %s", value.getOldValue(), value.getNewValue());
            DiffDialogFragment.newInstance(getString(R.string.heading_da_arrival_date_change), text)
                    .show(getChildFragmentManager(), DiffDialogFragment.TAG);
        }
    }

    @Override
    public void onShareClick(AllowanceTripDetails trip) {
        // Shows the stay type change when the diff details contain it.
        DiffTravelDetails diffTravelDetails = trip.getDiffTravelDetails();
        if (diffTravelDetails != null && diffTravelDetails.getStayType() != null) {
            DiffTravelDetails.DiffValue value = trip.getDiffTravelDetails().getStayType();
            String text = String.format("%s -> %s", value.getOldValue(), value.getNewValue());
            DiffDialogFragment.newInstance(getString(R.string.heading_da_stay_type_change), text)
                    .show(getChildFragmentManager(), DiffDialogFragment.TAG);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Codes 1 (create or edit) and 2 (review) reload only on RESULT_OK, and a cancelled result
        // changes nothing. Code 3 attaches the returned path as a one-item list, but only when the
        // result carries a "file" extra.
        if (requestCode == 1 || requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                viewModel.load();
            }
        } else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            if (data != null && data.hasExtra("file")) {
                String path = data.getStringExtra("file");
                List<String> attachments = new ArrayList<>();
                attachments.add(path);
                viewModel.attachBills(attachments);
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Only a host that implements the interface is kept. Otherwise empty-state changes go
        // unreported.
        if (context instanceof OnEmptyStateListener) {
            listener = (OnEmptyStateListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the fragment keeps no reference to a detached host.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(DATripsFragment.class.getSimpleName());
    }

    @Override
    public void onFromCityClick(AllowanceTripDetails trip) {
        // Shows the origin city change when the diff details contain it.
        DiffTravelDetails diffTravelDetails = trip.getDiffTravelDetails();
        if (diffTravelDetails != null && diffTravelDetails.getFromCity() != null) {
            DiffTravelDetails.DiffValue value = trip.getDiffTravelDetails().getFromCity();
            String text = String.format("%s -> %s", value.getOldValue(), value.getNewValue());
            DiffDialogFragment.newInstance(getString(R.string.heading_da_from_city_change), text)
                    .show(getChildFragmentManager(), DiffDialogFragment.TAG);
        }
    }

    /**
     * Called on every trip list update, with true when the list is null or empty and false
     * otherwise.
     */
    public interface OnEmptyStateListener {
        void onEmptyStateChanged(boolean isEmpty);
    }
}
