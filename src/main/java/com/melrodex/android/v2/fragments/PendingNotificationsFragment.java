/*
 * Lists the unsubmitted expenses, reports and travel requests held by the host DashBoardActivity.
 * Merged into one list sorted by month, they are shown with sticky month headers. A pull-down asks
 * the activity to sync, and refreshItems rebuilds the list from the activity's three lists and
 * stops the spinner. Tapping an item opens the matching list screen filtered by the item's query.
 * The fragment keeps its last live instance in a static field, cleared on destroy.
 */
package com.melrodex.android.v2.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.ReportsNewActivity;
import com.melrodex.android.v2.activity.TRFsNewActivity;
import com.melrodex.android.v2.activity.TransactionsNewActivity;
import com.melrodex.android.v2.adapters.UnsubmittedItemsAdapter;
import com.melrodex.framework.ui.LastItemMarginDecoration;
import com.melrodex.models.UnSubmittedItemsModel;
import com.melrodex.utils.ActionDialog;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.ui.stickyheaders.StickyHeaderDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class PendingNotificationsFragment extends Fragment implements ActionDialog.DialogActivityListener, SwipeRefreshLayout.OnRefreshListener, ItemChangeListener,UnsubmittedItemsAdapter.Callbacks{


	/**
	 * Set on creation and in newInstance, and cleared in onDestroy only while it still points to
	 * this fragment.
	 */
	public static PendingNotificationsFragment instance;
	public SwipeRefreshLayout swipeRefresh;
    /**
     * Month names from the list_of_months resource; their order sets the sort and is handed to the
     * adapter through getMonthKeys.
     */
    public ArrayList<String> months;
    LinearLayout listItemContainer;
    ArrayList<UnSubmittedItemsModel> items;
    UnsubmittedItemsAdapter adapter;
    RecyclerView recyclerView;
    TextView noPendingText;

    /**
     * Cached in onCreate; the cast assumes the host is a DashBoardActivity.
     */
    DashBoardActivity dashboardActivity;

    public static PendingNotificationsFragment newInstance() {
    	instance = new PendingNotificationsFragment();
        return instance;
    }

    @Override
    public ArrayList<String> getMonthKeys() {
        return months;
    }

    @Override
    public void onItemClick(int position, Object object) {
        try {
            UnSubmittedItemsModel model = (UnSubmittedItemsModel) object;
            Intent intent;

            if(model.getType().equalsIgnoreCase("expense")){

                intent = new Intent(getActivity(), TransactionsNewActivity.class);
                intent.putExtra("fromNotification",true);
                intent.putExtra("query",model.getUrl());
                intent.putExtra("status","Unsubmitted");


            }else {
                if(model.getType().equalsIgnoreCase("report")) {
                    intent = new Intent(getActivity(), ReportsNewActivity.class);
                    intent.putExtra("fromNotification",true);
                    intent.putExtra("query",model.getUrl());
                } else {
                    intent = new Intent(getActivity(), TRFsNewActivity.class);
                    intent.putExtra("fromNotification",true);
                    intent.putExtra("query",model.getUrl());


                }
                intent.putExtra("status","Saved");
            }
            startActivity(intent);

        }catch (Exception e){
            return;
        }
    }

    /**
     * Needs onCreateView to have run first, since it uses the list, views and adapter made there,
     * and the activity's three lists, which onCreateView resets to empty.
     */
    public void refreshItems(){

        DashBoardActivity activity = dashboardActivity;
        ArrayList<UnSubmittedItemsModel> expenseUnsubmittedItems = activity.expenseUnsubmittedItems;
        ArrayList<UnSubmittedItemsModel> reportUnsubmittedItems = activity.reportUnsubmittedItems;
        ArrayList<UnSubmittedItemsModel> travelUnsubmittedItems = activity.travelUnsubmittedItems;

        items.clear();
        items.addAll(expenseUnsubmittedItems);
        items.addAll(reportUnsubmittedItems);
        items.addAll(travelUnsubmittedItems);
        // Newest month first, by position in the month list
        Collections.sort(items, new Comparator<UnSubmittedItemsModel>() {
            @Override
            public int compare(UnSubmittedItemsModel r1, UnSubmittedItemsModel r2) {
                // A later index in the month list sorts first: with january at 0 and march at 2,
                // compare(january, march) gives 2, so march comes before january. Months are
                // lowercased before lookup, and a month not found gets -1 and sorts after every
                // found month.
                int rs = months.indexOf(r2.getMonth().toLowerCase()) - months.indexOf(r1.getMonth().toLowerCase());
                return rs;
            }
        });
        if(items.size()>0) {
            noPendingText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        else {
            noPendingText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
        // Ends the spinner started by a pull-down or by the first layout.
        swipeRefresh.setRefreshing(false);


    }

    @Override
    public void onPositiveClickAt(int position, int requestCode) {

    }

    @Override
    public void onPositiveClick(int requestCode) {

    }

    @Override
    public void onNegativeClick(int requestCode) {

    }

    @Override
    public void onItemChanged(Object item, int requestCode) {

    }

    @Override
    public void onRefresh() {
        if(getActivity() != null) {

            ((DashBoardActivity) getActivity()).startSyncTask();
            ((DashBoardActivity) getActivity()).startSyncRequests();

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dashboardActivity = ((DashBoardActivity) getActivity());
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Skipped if a newer fragment has already replaced the static reference.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_frag_pending_notification, container, false);
        listItemContainer = (LinearLayout)v.findViewById(R.id.list_item);
        listItemContainer.setVisibility(View.GONE);

        noPendingText = (TextView) v.findViewById(R.id.text_no_pending);
        months = new ArrayList<>();
        months.addAll(Arrays.asList(getResources().getStringArray(R.array.list_of_months)));

        // Empties the activity's lists, so until a sync refills them refreshItems shows the
        // no-pending text.
        dashboardActivity.expenseUnsubmittedItems = new ArrayList<>();
        dashboardActivity.reportUnsubmittedItems = new ArrayList<>();
        dashboardActivity.travelUnsubmittedItems = new ArrayList<>();

        items = new ArrayList<>();
        adapter = new UnsubmittedItemsAdapter(getActivity(),this,items);
        recyclerView = (RecyclerView) v.findViewById(R.id.rv_items);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new LastItemMarginDecoration());
        recyclerView.setAdapter(adapter);

        StickyHeaderDecoration decoration = new StickyHeaderDecoration(adapter);
        recyclerView.addItemDecoration(decoration);

        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.accent);
        swipeRefresh.setOnRefreshListener(this);
        // Posted so the first sync starts after the view is attached, with the spinner shown.
        swipeRefresh.post(new Runnable() {
            public void run() {
                swipeRefresh.setRefreshing(true);
                onRefresh();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(PendingNotificationsFragment.class.getSimpleName());
    }
}
