/*
 * Shows one wallet's bank transfer history in a pull-to-refresh list and lets the user start a new
 * transfer. A refresh sends a BankTransferCall with tag 1, and the response comes back through
 * onItemChanged. There the fragment rebuilds the transfers list from the "payment_list" array,
 * redraws the adapter and shows or hides the empty text. The list is created in onCreate and
 * handed to the adapter in onCreateView, so later refreshes refill that same list object. A first
 * load is posted once the view is laid out, and returning with RESULT_OK from the new-transfer
 * screen (request code 1) reloads the list.
 */
package com.melrodex.android.v2.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.InitiateBankTransferActivity;
import com.melrodex.android.v2.adapters.TransferHistoryAdapter;
import com.melrodex.models.BankTransferModel;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.BankTransferCall;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankTransferHistoryFragment2 extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ItemChangeListener, TransferHistoryAdapter.ItemClickListener {
    /**
     * Each newInstance call overwrites this with the newest instance.
     */
    public static BankTransferHistoryFragment2 current;

    ArrayList<BankTransferModel> transfers;
    TransferHistoryAdapter adapter;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefresh;
    String walletId;

    /**
     * The wallet id goes into the arguments bundle under "walletId" and is read back in onCreate;
     * a null id is stored as it is.
     */
    public static BankTransferHistoryFragment2 newInstance(String walletId) {
        current = new BankTransferHistoryFragment2();

        Bundle args = new Bundle();
        args.putString("walletId", walletId);

        current.setArguments(args);

        return current;
    }

    @Override
    public void onItemClick(int position) {
    }

    /**
     * Shows the spinner and sends the request with tag 1; the spinner is stopped in onItemChanged
     * when a response with that tag arrives.
     */
    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(true);
        new BankTransferCall(getActivity(), this, 1);
    }

    /**
     * Request code 1 matches the one used to open InitiateBankTransferActivity. Only RESULT_OK
     * reloads, so backing out of the transfer screen leaves the list unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                onRefresh();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            walletId = getArguments().getString("walletId");
        }
        // Created before onCreateView passes it to the adapter, so the adapter and every later
        // refresh share this list.
        transfers = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_bank_transfer_history, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new TransferHistoryAdapter(getActivity(), transfers, this);
        recyclerView.setAdapter(adapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.accent);
        swipeRefresh.setOnRefreshListener(this);
        // Posting delays the first refresh until the view is attached, so the spinner turned on by
        // onRefresh is actually shown.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                onRefresh();
            }
        });

        ((Button) view.findViewById(R.id.btn_new_transfer)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new-transfer screen gets the same wallet id, and its result returns to
                // onActivityResult with request code 1.
                Intent intent = new Intent(getActivity(), InitiateBankTransferActivity.class);
                intent.putExtra("walletId", walletId);
                startActivityForResult(intent, 1);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(BankTransferHistoryFragment2.class.getSimpleName());
    }

    /**
     * Only type 1, the tag sent by onRefresh, is handled; other types are ignored.
     */
    @Override
    public void onItemChanged(Object object, int type) {
        ApiResponse response = (ApiResponse) object;
        if (type == 1) {
            // If the view is already gone, no views are touched, and the spinner is left as it
            // was.
            if (getView() == null) {
                return;
            }
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                    // The list is cleared after the body parses as an object. If "payment_list" is
                    // missing, getJSONArray throws after this clear, and the catch redraws an
                    // empty list.
                    transfers.clear();
                    JSONArray jsonArray = jsonObject.getJSONArray("payment_list");
                    transfers.addAll(BankTransferModel.getModelsFromJArray(jsonArray));
                    adapter.notifyDataSetChanged();

                    TextView emptyText = getView().findViewById(R.id.tv_empty);
                    if (transfers.size() == 0) {
                        emptyText.setVisibility(View.VISIBLE);
                    } else {
                        emptyText.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    adapter.notifyDataSetChanged();
                    UiUtils.showToast(getContext(), getString(R.string.error_could_not_process));
                }
            } else {
                UiUtils.showToast(getContext(), response.getMessage());
            }

            // The spinner stops after success, a parse failure or an error status.
            swipeRefresh.setRefreshing(false);
        }
    }
}
