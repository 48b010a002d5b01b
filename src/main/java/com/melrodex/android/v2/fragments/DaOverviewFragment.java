/*
 * Shows a travel allowance overview for a container and resource id given as arguments. A
 * TravelAllowanceViewModel, built through its factory and scoped to this fragment, loads the data
 * and is bound to the data-binding layout, which drives the list. Status results from the view
 * model appear as toasts. Setup happens in onViewCreated, so refreshData works only after the view
 * exists and arguments were supplied.
 */
package com.melrodex.android.v2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.AllowanceOverviewAdapter;
import com.melrodex.android.v2.allowance.TravelAllowanceViewModel;
import com.melrodex.android.v2.allowance.TravelAllowanceViewModelFactory;
import com.melrodex.android.v2.databinding.AllowanceBaseBinding;
import com.melrodex.utils.DrawableItemDecoration;
import com.melrodex.utils.UiUtils;

import java.util.Objects;

public class DaOverviewFragment extends Fragment {

    private AllowanceBaseBinding binding;
    private TravelAllowanceViewModel viewModel;

    /**
     * Both values go into the arguments and are read back in onViewCreated to build the view model
     * factory.
     */
    public static DaOverviewFragment newInstance(String container, String resourceId) {
        final DaOverviewFragment fragment = new DaOverviewFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("container", container);
        bundle.putString("resource_id", resourceId);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void setupList() {
        binding.allowanceList.addItemDecoration(
                new DrawableItemDecoration(
                        getResources().getDrawable(R.drawable.line_divider),
                        false, false
                )
        );
        // The adapter starts empty; its contents come through the binding to the view model.
        final AllowanceOverviewAdapter adapter = new AllowanceOverviewAdapter();
        binding.allowanceList.setAdapter(adapter);
    }

    private void observeToasts() {
        // Observed with the fragment's view as the lifecycle owner, so the toasts stop when the
        // view is destroyed. Results without a message are skipped.
        viewModel.getStatusResult().observe(getViewLifecycleOwner(), result -> {
            if (result.getMessage() != null) {
                Toast.makeText(getContext(), result.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Asks the view model to load the allowance again.
     */
    public void refreshData() {
        viewModel.loadAllowance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_da_overview, container, false);
        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(DaOverviewFragment.class.getSimpleName());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Bundle bundle = getArguments();

        // Without arguments no list, view model or observer is set up.
        if (bundle != null) {

            final String container = bundle.getString("container");
            final String resourceId = bundle.getString("resource_id");

            setupList();

            final TravelAllowanceViewModelFactory factory = new TravelAllowanceViewModelFactory(Objects.requireNonNull(getActivity()).getApplication(), container, resourceId);
            // Scoped to this fragment, so the same view model is returned when the view is
            // recreated; loadAllowance still runs on every view creation.
            viewModel = new ViewModelProvider(this, factory).get(TravelAllowanceViewModel.class);
            viewModel.loadAllowance();

            binding.setViewModel(viewModel);
            // Needed so LiveData-backed binding expressions update while the view is alive.
            binding.setLifecycleOwner(getViewLifecycleOwner());
            observeToasts();
        }
    }
}
