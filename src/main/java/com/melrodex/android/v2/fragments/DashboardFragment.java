/*
 * Builds the dashboard card list for DashBoardActivity, which owns the state: the card id list,
 * item counts, role flag, pagination objects and cached lists all live on the activity and are
 * written here. refreshMenu turns the role flag and counts into an ordered list of card ids and
 * binds it to a DashboardCardAdapter, or notifies the existing adapter. onCreateView builds the
 * list, resets the activity's paging state and wires the OCR button. It then hands pull-to-refresh
 * and a first automatic refresh to the activity. Replies that reach this fragment are passed on to
 * the activity.
 */
package com.melrodex.android.v2.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.ImageCropperActivity;
import com.melrodex.android.v2.adapters.DashboardCardAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.Pagination;
import com.melrodex.utils.ActionDialog;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;

import java.util.ArrayList;

import app.callbacks.ItemChangeListener;

public class DashboardFragment extends Fragment implements ActionDialog.DialogActivityListener, ItemChangeListener {

    public SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    public RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private FloatingActionButton ocrButton;

    /**
     * Set in onCreate by casting the host, so this fragment only works inside a DashBoardActivity.
     */
    DashBoardActivity dashboardActivity;

    public DashboardFragment() {
    }

    public void refreshMenu() {
        // An existing list is cleared and reused rather than replaced, so the reference held by
        // the activity stays the same object.
        if (dashboardActivity.dashboardItems == null)
            dashboardActivity.dashboardItems = new ArrayList<>();
        else
            dashboardActivity.dashboardItems.clear();

        // Without role items the ids are always 2, 0, 1 in that order. With role items and
        // "has_role" equal to "true", 4 comes first and each other id is added only when its count
        // is above zero; for example travelCount 3, esrCount 0 and giftCardCount 1 give 4, 7, 14.
        // With role items but any other "has_role" value, including a missing key read as "", the
        // list stays empty.
        if (!dashboardActivity.showRoleItems) {
            dashboardActivity.dashboardItems.add(2);
            dashboardActivity.dashboardItems.add(0);
            dashboardActivity.dashboardItems.add(1);
        } else if (((EverythingDotMe) getActivity()).prefs.getString("has_role", "").equals("true")) {
            dashboardActivity.dashboardItems.add(4);
            if (dashboardActivity.travelCount > 0)
                dashboardActivity.dashboardItems.add(7);
            if (dashboardActivity.travelAdvanceCount > 0)
                dashboardActivity.dashboardItems.add(11);
            if (dashboardActivity.esrCount > 0)
                dashboardActivity.dashboardItems.add(5);
            if (dashboardActivity.mddCount > 0)
                dashboardActivity.dashboardItems.add(10);
            if (dashboardActivity.moneyTransferCount > 0)
                dashboardActivity.dashboardItems.add(13);
            if (dashboardActivity.giftCardCount > 0)
                dashboardActivity.dashboardItems.add(14);
        }

        // The first call for each list view builds the layout manager and adapter; later calls only notify.
        if (adapter == null || recyclerView.getAdapter() == null) {
            // use a linear layout manager
            recyclerView.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            adapter = new DashboardCardAdapter(getActivity(), dashboardActivity.dashboardItems);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dashboardActivity = (DashBoardActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_dash_board, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        refreshLayout.setColorSchemeResources(R.color.logo_pink,
                R.color.logo_blue,
                R.color.logo_orange,
                R.color.logo_green
        );
        refreshMenu();

        // These run after refreshMenu but before the posted refresh, so each new view starts the
        // activity's paging and its expense, report and request lists from scratch before the
        // activity loads them.
        dashboardActivity.expensePagination = new Pagination();
        dashboardActivity.reportPagination = new Pagination();
        dashboardActivity.requestPagination = new Pagination();
        dashboardActivity.travelPagination = new Pagination();
        dashboardActivity.advancePagination = new Pagination();
        dashboardActivity.approvalPagination = new Pagination();
        dashboardActivity.transferPagination = new Pagination();
        dashboardActivity.cardPagination = new Pagination();
        dashboardActivity.walletPagination = new Pagination();
        dashboardActivity.expenseList = new ArrayList<>();
        dashboardActivity.reportList = new ArrayList<>();
        dashboardActivity.requestList = new ArrayList<>();
        ocrButton = (FloatingActionButton) rootView.findViewById(R.id.fab_ocr);
        ocrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ImageCropperActivity.class);
                intent.putExtra("type", "image_bill");
                intent.putExtra("id", "request" + MelrodexUtils.nowMillis());
                intent.putExtra("ocr", true);
                // Started through the activity, so the result for request code 2 arrives in the
                // activity's onActivityResult, not in this fragment.
                getActivity().startActivityForResult(intent, 2);
            }
        });
        // Swipes call the activity's onRefresh, the same method the posted first load calls.
        refreshLayout.setOnRefreshListener((DashBoardActivity) getActivity());
        // Posted so the spinner starts after layout. The runnable may run after the fragment has
        // left its activity, so it checks getActivity, and any exception from onRefresh is
        // dropped.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                try {
                    if (getActivity() != null)
                        ((DashBoardActivity) getActivity()).onRefresh();
                } catch (Exception ignored) { }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(DashboardFragment.class.getSimpleName());
    }

    /** The counts that DashBoardActivity.onRefresh asks for go to the activity, which holds them. */
    @Override
    public void onItemChanged(Object object, int requestCode) {
        // getActivity is used only to test attachment; the call goes to the activity captured in
        // onCreate.
        if (getActivity() != null) dashboardActivity.onItemChanged(object, requestCode);
    }

    /**
     * The dialog callbacks do nothing on this screen.
     */
    @Override
    public void onPositiveClickAt(int requestCode, int index) {

    }

    @Override
    public void onPositiveClick(int requestCode) {

    }

    @Override
    public void onNegativeClick(int requestCode) {

    }
}
