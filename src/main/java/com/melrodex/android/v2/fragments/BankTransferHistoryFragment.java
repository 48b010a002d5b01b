/*
 * Shows the recurring bank transfer configurations returned by the server as a divided list with
 * pull-to-refresh. onCreate creates the transfers list, and onCreateView hands that list to
 * RecurringAdapter and posts a first onRefresh. Each refresh sends a BankTransferConfigRequest
 * that reports back to onItemChanged with code 1. That handler refills the same list in place,
 * notifies the adapter, shows the empty label when nothing came back and stops the spinner. The
 * static instance field points at the most recently created fragment and is cleared by that
 * fragment's onDestroy.
 */
package com.melrodex.android.v2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.RecurringAdapter;
import com.melrodex.models.RecurringBankTransferModel;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.BankTransferConfigRequest;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BankTransferHistoryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        ItemChangeListener, RecurringAdapter.RecurringItemListener {

    public static BankTransferHistoryFragment instance;

    /**
     * The adapter is built over this list object, so replies refill it with clear and addAll
     * instead of assigning a new list.
     */
    ArrayList<RecurringBankTransferModel> transfers;
    SwipeRefreshLayout refreshLayout;
    RecyclerView recyclerView;
    RecurringAdapter adapter;

    /**
     * walletId goes into the arguments; instance holds the most recently created fragment
     * until it is destroyed.
     */
    public static BankTransferHistoryFragment newInstance(String walletId) {
        BankTransferHistoryFragment fragment = new BankTransferHistoryFragment();
        instance = fragment;
        Bundle bundle = new Bundle();
        bundle.putString("walletId", walletId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onRecurringItemClick(int position) {

    }

    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(true);
        // Request code 1 is the only case onItemChanged handles, and this fragment is passed as
        // the listener that receives the reply.
        new BankTransferConfigRequest(getActivity(), this, 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("walletId");
        }
        transfers = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_bank_transfer_history, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new RecurringAdapter(getContext(), transfers, this);
        recyclerView.setAdapter(adapter);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        refreshLayout.setColorSchemeResources(R.color.accent);
        refreshLayout.setOnRefreshListener(this);
        // Posting runs the first load once the view is attached, so the spinner set in onRefresh
        // is shown; later swipes call onRefresh directly through the listener set above.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                onRefresh();
            }
        });

        // The layout carries a new-transfer button, which this list-only screen hides.
        view.findViewById(R.id.btn_new_transfer).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(BankTransferHistoryFragment.class.getSimpleName());
    }


    @Override
    public void onItemChanged(Object item, int requestCode) {
        // The cast assumes every reply delivered here is an ApiResponse.
        ApiResponse response = (ApiResponse) item;
        switch (requestCode) {
            case 1:
                // A reply that arrives after the view is gone is dropped; a new view loads again.
                if (getView() == null)
                    break;
                if (response.getStatusCode() == 200) {
                    try {
                        // If the body is not JSON this throws before clear, so the old rows stay;
                        // if it lacks "configuration_list", clear has already run and the list
                        // ends up empty.
                        JSONObject responseObject = new JSONObject(response.getResponseBody());
                        transfers.clear();
                        transfers.addAll(RecurringBankTransferModel.getModelsFromJArray(
                                responseObject.getJSONArray("configuration_list")));
                        adapter.notifyDataSetChanged();

                        TextView empty = (TextView)getView().findViewById(R.id.tv_empty);
                        if(transfers.size() == 0) empty.setVisibility(View.VISIBLE);
                        else empty.setVisibility(View.GONE);
                    } catch (JSONException e) {
                        // The catch still refreshes the list and the empty label, so after a
                        // missing "configuration_list" the user sees the empty label rather than
                        // stale rows.
                        adapter.notifyDataSetChanged();
                        getView().findViewById(R.id.tv_empty).setVisibility(transfers.size() == 0 ? View.VISIBLE : View.GONE);
                    }
                } else {
                    UiUtils.showToast(getContext(), response.getMessage());
                }
                // Reached for both 200 and error statuses, so the spinner stops either way.
                refreshLayout.setRefreshing(false);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A newer fragment may already have replaced instance; this check keeps an older
        // fragment's destruction from clearing that reference.
        if (instance == this) {
            instance = null;
        }
    }
}
