/*
 * Shows a list of filter fields fetched from the server and reports the user's chosen filters to a
 * host MessageView. The fragment must be built through newInstance, because onCreate reads the
 * parent type and creates the field list and filter object only when arguments exist. onCreateView
 * picks the host activity or parent fragment as listener, then starts the fetch, whose response
 * comes back through onItemChanged with request code 63. Each change to the chosen filters, plus
 * apply and clear taps, sends the whole filter object to the listener as a JSON string.
 */
package com.melrodex.android.v2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.FilterAdapter2;
import app.callbacks.ItemChangeListener;
import app.callbacks.ActionCallback;
import app.callbacks.MessageView;
import app.category.ApiResponse;
import app.request.SearchFieldsCall;
import com.melrodex.models.FilterFieldModel;
import com.melrodex.utils.NetworkUtil;
import com.melrodex.utils.UiUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterFragment2 extends Fragment implements View.OnClickListener,
ItemChangeListener, ActionCallback {


    /**
     * Callback target for filter JSON and result counts; onCreateView sets it from the host
     * activity or parent fragment, and it must be set before fetchFilterFields runs because that
     * method reads its content type.
     */
    public MessageView listener;
    /**
     * Holds the most recent fragment made by newInstance; onDestroy clears it only when it still
     * points at the fragment being destroyed.
     */
    static FilterFragment2 instance;

    RecyclerView fieldsList;
    TextView resultCountView, clearButton, merchantClearButton;
    ImageView merchantSearchButton;
    ArrayList<FilterFieldModel> fields;
    /**
     * Maps each filter key to its chosen string value and is sent whole, never as a single change.
     */
    JSONObject selectedFilters;
    FilterAdapter2 adapter;
    ProgressBar loadingBar;
    String parentType;

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * A request is sent only when the device is online and the listener reports a content type;
     * the two elements of that array are passed on as the call's parameters, and the result comes
     * back in onItemChanged.
     */
    private void fetchFilterFields() {
        if (NetworkUtil.isConnected(getActivity())) {
            if (listener.getContentType() != null) {
                loadingBar.setVisibility(View.VISIBLE);
                // The request code 63 here must match the check in onItemChanged, or the response
                // is ignored.
                new SearchFieldsCall(this, listener.getContentType()[0],
                        listener.getContentType()[1], 63, true);
            } else {
                // With no content type there is nothing to fetch, so the spinner is hidden; when
                // offline, only a toast appears and the spinner is not changed.
                loadingBar.setVisibility(View.GONE);
            }
        } else {
            Toast.makeText(getActivity(), "No internet connection. Couldn't fetch filter parameters.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stores the arguments in a bundle that onCreate reads back; parentType decides where the
     * listener comes from, and any value other than "activity" (ignoring case) means the parent
     * fragment.
     */
    public static FilterFragment2 newInstance(String type, String callback, String parentType, boolean isAdmin, MessageView
            listener) {
        instance = new FilterFragment2();

        try {
            Bundle bundle = new Bundle();
            bundle.putString("filter", type);
            bundle.putBoolean("history", false);
            bundle.putBoolean("isAdmin", isAdmin);
            bundle.putSerializable("filterParentType", parentType);
            bundle.putSerializable("resource_name", callback);
            instance.setArguments(bundle);
        } catch (Exception e) {

        }
        return instance;
    }

    @Override
    public void onPairAdded(String key, String value) {
        try {
            // A value is stored if it is non-empty, or if it would overwrite an existing non-empty
            // value. For example, key "a" missing with value "" is dropped, but "a" set to "x"
            // with value "" is stored as "", so a cleared field is still reported.
            if ((selectedFilters.has(key) && selectedFilters.getString(key) != null && !selectedFilters.getString(key).isEmpty())
                    || !value.isEmpty()) {
                selectedFilters.put(key, value);
                listener.showMessage(selectedFilters.toString());
            }
        } catch (JSONException e) {

        }
    }

    @Override
    public void onTripleReceived(String key, String value, String extra) {
        // Unlike onPairAdded, this stores the value with no emptiness check, and the extra
        // argument is not used.
        try {

            selectedFilters.put(key, value);
            listener.showMessage(selectedFilters.toString());

        } catch (JSONException e) {

        }
    }

    @Override
    public void onRemoved(String key) {

    }

    @Override
    public void onDone(String s, String keyValue, boolean isInt){

    }


    /**
     * Shows the count as "filtered/total", for example 3 and 10 give "3/10", and also passes that
     * same text to the listener's showError.
     */
    public void updateResultCount(int filtered, int total) {
        resultCountView.setText(filtered + "/" + total);
        listener.showError(filtered + "/" + total);
    }

    @Override
    public void onClick(View v) {
        // Apply sends the current filters unchanged; clear replaces them with an empty object, so
        // the listener receives "{}".
        switch (v.getId()) {
            case R.id.tv_apply:
                listener.showMessage(selectedFilters.toString());
                break;
            case R.id.tv_filter_clear:
                selectedFilters = new JSONObject();
                listener.showMessage(selectedFilters.toString());
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // When arguments are missing, parentType, fields and selectedFilters all stay null,
            // and onCreateView and later callbacks would fail on them.
            if (getArguments() != null) {
                String requestFilter = getArguments().getString("filter");
                parentType = getArguments().getString("filterParentType");
                boolean isAdmin = getArguments().getBoolean("isAdmin");
                boolean hideOfflineFilter = getArguments().getBoolean("hideOfflineFilter");
                String resourceName = getArguments().getString("resource_name");

                fields = new ArrayList<>();
                selectedFilters = new JSONObject();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_fragment_filter_old_ui, container, false);
        // Hides the merchant search row, so the merchant search and clear buttons, though given
        // click listeners below, are not visible.
        view.findViewById(R.id.rl_search_merchant).setVisibility(View.GONE);
       RelativeLayout titleBar = (RelativeLayout)view.findViewById(R.id.appbar);
        TextView filterTitle = (TextView)view.findViewById(R.id.tv_filter_title);
        resultCountView = (TextView)view.findViewById(R.id.tv_filter_result_count);
        clearButton = (TextView)view.findViewById(R.id.tv_filter_clear);
        TextView searchedMerchant = (TextView)view.findViewById(R.id.tv_searched_merchant);
        EditText merchantText = (EditText) view.findViewById(R.id.et_filter_merchant);
        merchantClearButton = (TextView)view.findViewById(R.id.tv_merchant_clear);
        fieldsList = (RecyclerView) view.findViewById(R.id.recycler_filter_fields);
        fieldsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        TextView emptyView = (TextView)view.findViewById(R.id.tv_empty);
        loadingBar = (ProgressBar)view.findViewById(R.id.progress_bar_filter_loading);
        ProgressBar fetchingNetwork = (ProgressBar)view.findViewById(R.id.progress_bar_filter_fetching);

        merchantSearchButton = (ImageView) view.findViewById(R.id.iv_filter_merchant_search_enter);

        merchantSearchButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        merchantClearButton.setOnClickListener(this);
        // The listener must be resolved here before fetchFilterFields, since the fetch calls
        // listener.getContentType(); if the chosen host does not implement MessageView, the field
        // keeps its earlier value.
        if (parentType.equalsIgnoreCase("activity")) {
            if (getActivity() != null && getActivity() instanceof MessageView) {
                listener = (MessageView) getActivity();
            }
        } else {
            if (getParentFragment() != null && getParentFragment() instanceof MessageView) {
                listener = (MessageView) getParentFragment();
            }
        }

        fetchFilterFields();

        clearButton.setVisibility(View.VISIBLE);

        view.findViewById(R.id.tv_apply).setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(FilterFragment2.class.getSimpleName());
    }

    @Override
    public void onItemChanged(Object item, int requestCode) {
        // Only responses tagged 63, the code used by fetchFilterFields, are handled; any other
        // request code is ignored.
        if (requestCode == 63) {
            ApiResponse response = (ApiResponse) item;
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject jsonResponse = new JSONObject(response.getResponseBody());
                    JSONArray spendingFields = jsonResponse.getJSONArray("fields");
                    // Clears the list and refills it in place before building a new adapter on
                    // that same list.
                    fields.clear();
                    fields.addAll(FilterFieldModel.getFieldArrayListFromJSONArray(spendingFields));
                    for (int i = 0; i < fields.size(); i++) {
                    }

                    loadingBar.setVisibility(View.GONE);
                    adapter = new FilterAdapter2(getActivity(), fields, this);
                    fieldsList.setAdapter(adapter);
                } catch (JSONException e) {
                    loadingBar.setVisibility(View.GONE);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Couldn't fetch filter parameters.", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // A non-200 status shows the response's own message, and the toast is skipped if
                // the fragment is no longer attached.
                loadingBar.setVisibility(View.GONE);
                if (getActivity()!=null) {
                    Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


}
