/*
 * Shows one tab of delegations in a swipe-to-refresh list with sticky headers, loading, switching
 * and revoking through three server requests. Every answer comes back through onItemChanged, which
 * tells them apart by request code. A list load replaces the shared delegation list. A successful
 * switch stores the delegator in the preferences and restarts the home. A successful revoke shows
 * the server message and reloads the list.
 */
package com.melrodex.android.v2.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.adapters.DelegationAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.DelegationModel;
import com.melrodex.models.Pagination;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.DelegatedSwitchRequest;
import app.request.DelegationLoader;
import app.ui.stickyheaders.StickyHeaderDecoration;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tab of the delegation list: type 0 lists the delegations assigned to you (you may switch
 * into the delegator's account while one is active), type 1 those you assigned, which you may
 * revoke from a row's overflow.
 */
public class DelegationListFragment extends Fragment implements ItemChangeListener,
        DelegationAdapter.DelegationActionListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * onItemChanged branches on these codes, so each request must be sent with its own code.
     */
    static final int REQ_LIST = 1, REQ_SWITCH = 2, REQ_REVOKE = 3;

    /**
     * Either 0 or 1, read from the arguments. It sets the adapter's view mode, the list query, the
     * parsing and whether revoking is offered.
     */
    int type;
    /**
     * The adapter holds this same list, so it is cleared and refilled in place rather than
     * replaced.
     */
    final ArrayList<DelegationModel> delegations = new ArrayList<>();
    DelegationAdapter adapter;
    SwipeRefreshLayout refreshLayout;
    TextView emptyText;
    /**
     * The delegation whose switch request is pending. The REQ_SWITCH answer reads its user id as
     * the delegator.
     */
    DelegationModel switching;

    /**
     * The type goes into the arguments because onCreateView reads it from there.
     */
    public static DelegationListFragment newInstance(int type) {
        DelegationListFragment fragment = new DelegationListFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("type", type);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_delegation_list, container, false);
        type = getArguments().getInt("type");
        emptyText = view.findViewById(R.id.text_empty);
        RecyclerView list = view.findViewById(R.id.recycler_delegations);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new DelegationAdapter(getActivity(), this, delegations);
        adapter.setViewMode(type);
        list.setAdapter(adapter);
        list.addItemDecoration(new StickyHeaderDecoration(adapter));
        refreshLayout = view.findViewById(R.id.swipe_refresh);
        refreshLayout.setOnRefreshListener(this);
        // A swipe shows the spinner by itself, but the first load started here would not, so it is
        // shown by hand.
        refreshLayout.setRefreshing(true);
        onRefresh();
        return view;
    }

    @Override
    public void onRefresh() {
        // Every refresh asks for the same Pagination(0, 50), and its answer replaces the whole
        // list.
        new DelegationLoader(this, REQ_LIST, new Pagination(0, 50), type);
    }

    @Override
    public void onItemActionClick(View v, int position) {
        // position indexes the same list the adapter shows.
        final DelegationModel delegation = delegations.get(position);
        if (v.getId() == R.id.button_switch) {
            switching = delegation;
            new DelegatedSwitchRequest(this, REQ_SWITCH, delegation.getUserId(), delegation.getDeligationId());
        } else if (v.getId() == R.id.iv_overflow && type == 1) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.message_revoke_delegation)
                    .setPositiveButton(R.string.label_confirm, (dialog, which) ->
                            new DelegationLoader(DelegationListFragment.this, REQ_REVOKE, delegation.getDeligationId()))
                    .setNegativeButton(R.string.label_close, null)
                    .show();
        }
    }

    @Override
    public void onItemChanged(Object data, int requestCode) {
        ApiResponse response = (ApiResponse) data;
        // The answer can arrive after the fragment has left its activity, and everything below
        // needs the activity.
        if (getActivity() == null) return;
        // The spinner stops before the status check, so a failed load does not leave it spinning.
        if (requestCode == REQ_LIST) refreshLayout.setRefreshing(false);
        if (response.getStatusCode() != 200) {
            Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        if (requestCode == REQ_LIST) {
            // If parsing fails partway, the entries read before the bad one stay and are shown
            // with the error toast.
            delegations.clear();
            try {
                JSONArray array = new JSONObject(response.getResponseBody()).getJSONArray("delegations");
                for (int i = 0; i < array.length(); i++)
                    delegations.add(DelegationModel.parseJson(array.getJSONObject(i), type));
            } catch (JSONException e) {
                Toast.makeText(getActivity(), R.string.error_could_not_process, Toast.LENGTH_LONG).show();
            }
            adapter.notifyDataSetChanged();
            emptyText.setVisibility(delegations.isEmpty() ? View.VISIBLE : View.GONE);
        } else if (requestCode == REQ_SWITCH) {
            // From now on the requests carry the delegator (MelrodexApplication.getRequestHeaders);
            // the home starts again as the delegator's.
            ((EverythingDotMe) getActivity()).prefs.edit().putBoolean("isSwitched", true)
                    .putString("melrodex_delegator", switching.getUserId()).apply();
            // FLAG_ACTIVITY_CLEAR_TASK with NEW_TASK drops every screen opened before the switch,
            // so Back cannot return to them.
            startActivity(new Intent(getActivity(), DashBoardActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            getActivity().finish();
        } else if (requestCode == REQ_REVOKE) {
            Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_LONG).show();
            // The reload answers as REQ_LIST, which rebuilds the list and the empty text.
            onRefresh();
        }
    }
}
