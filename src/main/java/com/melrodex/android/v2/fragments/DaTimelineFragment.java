/*
 * Shows a list of trip timelines and, when editing is allowed, a list of per-diem categories for
 * one resource in a container. onCreate reads the arguments set by newInstance. onCreateView
 * builds the views and posts a first refresh, which starts the timeline request and, in edit mode,
 * the allowance request. Both replies come back through onItemChanged, told apart by their from
 * code, and fill the two adapters. Tapping a trip or a category opens another screen, and a trip
 * edit that returns RESULT_OK loads the data again.
 */
package com.melrodex.android.v2.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.EditDATimelineActivity;
import com.melrodex.android.v2.activity.SelectClaimActivity;
import com.melrodex.android.v2.adapters.PerDiemAdapter;
import com.melrodex.android.v2.adapters.TripTimelineAdapter;
import com.melrodex.android.v2.databinding.TripTimelineListBinding;
import com.melrodex.models.CurrencyAmount;
import com.melrodex.models.DAConfigRes;
import com.melrodex.models.DATripTimeline;
import com.melrodex.models.DiemModel;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.DailyBreakupListener;
import app.request.TravelAllowanceFetcher;
import api.parser.DATripTimelineMapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DaTimelineFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ItemChangeListener, TripTimelineAdapter.TimelineListener
        , PerDiemAdapter.PerDiemListener {
    /**
     * Handed to the timeline mapper with each reply, so parsed trips follow this configuration; it
     * comes from the arguments as a Serializable.
     */
    private DAConfigRes daConfig;
    private TripTimelineListBinding binding;
    private String resourceId, container;
    /**
     * Decides whether the per-diem list is shown and loaded, and is passed to the timeline adapter
     * to set its mode.
     */
    private boolean editOption;
    private TripTimelineAdapter timelineAdapter;
    private PerDiemAdapter diemAdapter;
    /**
     * The per-diem adapter and the parser share this one list, so it is cleared and refilled in
     * place rather than replaced; it is created in onCreateView.
     */
    private List<DiemModel> diemModels;
    private String reportId;
    /**
     * Set in onAttach and used as the Intent context when the claim screen is opened.
     */
    private Context context;

    /**
     * Turns the spinner on and sends the timeline request with from code 1; onItemChanged case 1
     * turns the spinner off when the reply arrives.
     */
    private void loadTimelines() {
        binding.swipeRefreshLayout.setRefreshing(true);
        HashMap<String, String> params = new HashMap<>();
        params.put("container", container);
        params.put("resource_id", resourceId);


        DailyBreakupListener timelineRequest = new DailyBreakupListener(this, getActivity(), params, 1);
    }

    /**
     * Only sends the request; the categories are parsed when the reply comes back through
     * onItemChanged.
     */
    private void loadDiemCategories() {
        HashMap<String, String> params = new HashMap<>();
        params.put("container", container);
        params.put("resource_id", resourceId);

        TravelAllowanceFetcher allowanceFetcher = new TravelAllowanceFetcher(getActivity(), this);
        allowanceFetcher.fetchTravelAllowance(container, resourceId);
    }


    /**
     * The Bundle keys here must match the keys onCreate reads; reportId may be null.
     */
    public static DaTimelineFragment newInstance(String resourceId, String container, DAConfigRes daConfig, boolean editOption, String reportId) {
        final Bundle args = new Bundle();
        args.putString("resource_id", resourceId);
        args.putString("container", container);
        args.putSerializable("da_config", daConfig);
        args.putBoolean("edit_option", editOption);
        args.putString("report_id", reportId);


        DaTimelineFragment fragment = new DaTimelineFragment();
        fragment.setArguments(args);
        return fragment;

    }

    /**
     * Rebuilds diemModels from res_data. For example, category_map {"7":"Lodging"}, txn_type_map
     * {"7":["a","b"]} and category_amount {"7":{"USD":{"currency_amount":"50"}}} give one model
     * named Lodging with id 7, types [a, b] and one USD amount of 50. On a JSONException the list
     * may be only partly filled, and the adapter is still told to refresh so the screen matches
     * the list.
     */
    private void parseDiemCategories(Object allowanceResponse) {
        if (!diemModels.isEmpty()) {
            diemModels.clear();
        }
        try {
            JSONObject jsonObject = new JSONObject(allowanceResponse.toString());
            jsonObject = MelrodexUtils.jsonObjectOrNull(jsonObject, "res_data");
            JSONObject categoryMap = MelrodexUtils.jsonObjectOrNull(jsonObject, "category_map");
            JSONObject txnMap = MelrodexUtils.jsonObjectOrNull(jsonObject, "txn_type_map");
            JSONObject currencyAmount = MelrodexUtils.jsonObjectOrNull(jsonObject, "category_amount");
            Iterator<String> categoryIterator = categoryMap.keys();


            while (categoryIterator.hasNext()) {
                DiemModel diemModel = new DiemModel();
                String category_id = categoryIterator.next();
                String name = MelrodexUtils.jsonStringOrNull(categoryMap, category_id);
                diemModel.setName(name);
                diemModel.setCategory_id(category_id);

                List<String> transactionTypes = new ArrayList<>();
                JSONArray txnArray = MelrodexUtils.jsonArrayOrNull(txnMap, category_id);
                // A category with no txn_type_map entry gets an empty type list, not null.
                if (txnArray != null && txnArray.length() > 0) {
                    for (int i = 0; i < txnArray.length(); i++) {
                        String txnString = txnArray.optString(i);
                        transactionTypes.add(txnString);
                    }
                }
                diemModel.setTxn_type(transactionTypes);

                JSONObject currencyObject = MelrodexUtils.jsonObjectOrNull(currencyAmount, category_id);

                // Only categories with configured amounts are listed.
                if (currencyObject != null) {
                    List<CurrencyAmount> currencyAmountList = new ArrayList<>();
                    Iterator<String> currencyIterator = currencyObject.keys();
                    while (currencyIterator.hasNext()) {
                        String currencyType = currencyIterator.next();
                        JSONObject amountObject = MelrodexUtils.jsonObjectOrNull(currencyObject, currencyType);

                        // optString does not throw when currency_amount is missing, so each
                        // currency key still adds an entry.
                        String amount = amountObject.optString("currency_amount");
                        CurrencyAmount currencyAmount2 = new CurrencyAmount(currencyType, amount);
                        currencyAmountList.add(currencyAmount2);
                    }
                    diemModel.setCurrency_type(currencyAmountList);
                    diemModels.add(diemModel);
                }
            }

            onCategoriesParsed();
            diemAdapter.notifyDataSetChanged();


        } catch (JSONException e) {
            e.printStackTrace();
            diemAdapter.notifyDataSetChanged();
        }
    }

    private void onCategoriesParsed() {

    }

    /**
     * Runs on every refresh and replaces the adapter with a new one bound to diemModels. The
     * decoration count check stops repeated calls from stacking dividers, and the list is hidden
     * outside edit mode.
     */
    private void setupDiemList() {
        final RecyclerView recyclerView = binding.perDeimRecyclerView;
        diemAdapter = new PerDiemAdapter(getActivity(), diemModels, this);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(diemAdapter);
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(dividerItemDecoration);
        }
        if(editOption) {
            recyclerView.setVisibility(View.VISIBLE);
        }else{
            recyclerView.setVisibility(View.GONE);
        }

    }


    private void setupTimelineList() {
        // This fragment is the adapter's listener, so taps come back to onTripSelected and
        // onTripAction.
        timelineAdapter = new TripTimelineAdapter(this, editOption);
        binding.recyclerTimeline.setAdapter(timelineAdapter);
    }

    private void setupRefresh() {
        binding.swipeRefreshLayout.setColorSchemeResources(
                R.color.logo_pink,
                R.color.logo_blue,
                R.color.logo_orange,
                R.color.logo_green
        );

        // post runs the first refresh after onCreateView has returned, by which time diemModels
        // exists for setupDiemList.
        binding.swipeRefreshLayout.post(this::onRefresh);
        binding.swipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onTripSelected(DATripTimeline trip) {
        // Opens the trip with edit_mode false and does not wait for a result, so closing that
        // screen does not reload the list.
        Intent takeMeToAddTrip = new Intent(getContext(), EditDATimelineActivity.class);
        takeMeToAddTrip.putExtra("container", container);
        takeMeToAddTrip.putExtra("resource_id", resourceId);
        takeMeToAddTrip.putExtra("edit_mode", false);
        takeMeToAddTrip.putExtra("trip_timeline", trip);
        startActivity(takeMeToAddTrip);
    }

    public void reload() {
        onRefresh();
    }

    @Override
    public void onDiemClicked(int position) {
        // Sends the tapped category's amounts, types and ids to the claim screen. onActivityResult
        // does not handle request code 110, so coming back from that screen does not reload.
        DiemModel diemModel = diemModels.get(position);
        Intent intent = new Intent(context, SelectClaimActivity.class);
        intent.putExtra("CURRENCY", (Serializable) diemModel.getCurrency_type());
        intent.putExtra("NAME", diemModel.getName());
        intent.putExtra("EXPENSE_TYPE", (Serializable) diemModel.getTxn_type());
        intent.putExtra("reportId", reportId);
        intent.putExtra("category_id", diemModel.getCategory_id());
        intent.putExtra("container", container);
        intent.putExtra("resource", resourceId);
        startActivityForResult(intent, 110);

    }


    @Override
    public void onTripAction(DATripTimeline trip) {
        // Request code 1 links this edit to onActivityResult, which reloads on RESULT_OK.
        Intent takeMeToAddTrip = new Intent(getContext(), EditDATimelineActivity.class);
        takeMeToAddTrip.putExtra("container", container);
        takeMeToAddTrip.putExtra("resource_id", resourceId);
        takeMeToAddTrip.putExtra("edit_mode", true);
        takeMeToAddTrip.putExtra("trip_timeline", trip);
        startActivityForResult(takeMeToAddTrip, 1);
    }


    @Override
    public void onRefresh() {
        // setupDiemList must run before loadDiemCategories, because the parser calls
        // notifyDataSetChanged on the adapter it creates.
        loadTimelines();
        setupDiemList();
        if(editOption){
            loadDiemCategories();
        }
    }

    // Important Callback for the EditTimelineActivity.
    @Override()
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a trip edit from onTripAction that returns RESULT_OK reloads; a cancel or any other
        // request code does nothing here.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            reload();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            resourceId = getArguments().getString("resource_id");
            container = getArguments().getString("container");
            daConfig = (DAConfigRes) getArguments().getSerializable("da_config");
            editOption = getArguments().getBoolean("edit_option");
            // If the argument is absent, reportId keeps its current value.
            if (getArguments().getString("report_id") != null) {
                reportId = getArguments().getString("report_id");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The binding must exist before the setup calls, since each of them reaches into it.
        binding = TripTimelineListBinding.inflate(getLayoutInflater());
        setupRefresh();
        setupTimelineList();
        loadTimelines();
        diemModels = new ArrayList<>();
        return binding.getRoot();

    }


    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(DaTimelineFragment.class.getSimpleName());
    }

    @Override
    public void onItemChanged(Object obj, int from) {
        switch (from) {
            // Timeline request
            case 1:
                // Only status 200 fills the list, but the spinner stops for every status.
                ApiResponse response = (ApiResponse) obj;
                if (response.getStatusCode() == 200) {
                    try {
                        JSONArray jsonArray = new JSONArray(response.getResponseBody());
                        List<DATripTimeline> timelines = DATripTimelineMapper.parseTimelines(jsonArray, daConfig);
                        timelineAdapter.submitList(timelines);
                    } catch (JSONException e) {

                    }
                }
                binding.swipeRefreshLayout.setRefreshing(false);
                break;

            // Per diem category request
            case 111:
                parseDiemCategories(obj);
                break;
        }
    }
}
