/*
 * Fetches the trips that can be attached to a report, shows them in a paged list and returns the
 * chosen trip ids to the caller as the "attachTrip" extra with RESULT_OK. Trip pages are requested
 * with id 1023 and statuses with id 1024. Both replies come back through onItemChanged, which
 * fills the shared trips and loadedTrips lists and advances the Pagination. A pull from the top
 * rebuilds the Pagination at index 0. A pull from the bottom, a scroll to the last row, or a large
 * remaining count reuses it to fetch the next page. The attach button and the done menu item both
 * end in attachSelectedTrips.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.AttachTripAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.AttachTripModel;
import com.melrodex.models.Pagination;
import com.melrodex.models.StatusModel;
import com.melrodex.utils.ActionDialog;
import com.melrodex.utils.LabelUtils;
import com.melrodex.utils.UiUtils;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import api.parser.AttachTripParser;
import app.request.CustomStatusRequest;
import app.request.ReportableTripsRequest;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user select trips to attach to an expense report.
 */

public class AttachTripsActivity extends EverythingDotMe implements ItemChangeListener, SwipyRefreshLayout.OnRefreshListener, ActionDialog.DialogActivityListener {
    private RecyclerView recyclerView;
    private Button attachButton;
    private RelativeLayout noDataLayout;
    private RelativeLayout dataLayout;
    private LinearLayout actionsLayout;
    /**
     * Backs the adapter, which receives this same list object, so it is only cleared and appended
     * to in place after onCreate creates it.
     */
    private ArrayList<AttachTripModel> trips;
    /**
     * Filled alongside trips with the same models; its size gives the start index of the next page
     * and the row count a top refresh asks for.
     */
    private ArrayList<AttachTripModel> loadedTrips;
    public ArrayList<StatusModel> statuses;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter adapter;
    SwipyRefreshLayout refreshLayout;
    /**
     * Created anew on every top refresh; bottom loads reuse it, with the start index moved to the
     * number of rows already loaded.
     */
    public Pagination pagination;
    private int totalCount = 0;
    public boolean isLoaded = false;
    public String reportId;
    /**
     * Set from the "multipletripAttach" extra and handed to the adapter when it is built.
     */
    public boolean multipleTripAttach = false;
    /**
     * True from the start of a bottom load until its reply arrives, so repeated scroll events at
     * the last row do not send the same page request again.
     */
    private boolean bottomRequestPending = false;
    /**
     * Keeps the status request (id 1024) from being sent twice while one is in flight, since a
     * trip reply also asks for statuses when none have arrived.
     */
    private boolean statusRequestPending = false;

    /**
     * Returns the ids of the selected trips to the caller, without duplicates.
     */
    private void attachSelectedTrips() {
        // Gathers the ids of rows marked selected, in list order.
        ArrayList<String> attachedMultipleTripIdList = new ArrayList<>();
        Intent attachTripIntent = new Intent();
        for (AttachTripModel tripModel : trips) {
            if (tripModel.isSelected()) {
                attachedMultipleTripIdList.add(tripModel.getTrip_id());
            }
        }
        // removing duplicates from list
        LinkedHashSet<String> listToSet = new LinkedHashSet<>(attachedMultipleTripIdList);
        // The LinkedHashSet keeps each id at its first position, so the result follows the list
        // order; for example ids a, b, a become a, b.
        ArrayList<String> tripArrayList = new ArrayList<>(listToSet);

        // With nothing selected the activity stays open and only shows a message; otherwise the
        // ids go back under "attachTrip" and the activity closes.
        if (tripArrayList.size() == 0) {
            setSearchText("No trip selected.");
        } else {
            attachTripIntent.putExtra("attachTrip", tripArrayList);
            setResult(RESULT_OK, attachTripIntent);
            finish();
        }
    }

    /**
     * The adapter is built once around the trips list, so trips must exist before the first call;
     * later calls only tell the adapter the data changed.
     */
    private void setupRecyclerView() {
        if (adapter == null) {
            recyclerView.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);

            adapter = new AttachTripAdapter(this, trips, multipleTripAttach);
            recyclerView.setAdapter(adapter);

            DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
            recyclerView.addItemDecoration(itemDecoration);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * this method show is used to hide or show the state views depending on there is active data or not.
     *
     * @param totalCount number of trips available
     */
    private void showTripsOrEmpty(int totalCount) {
        // Driven by the total count the server reports, not by how many rows are loaded, so the
        // list shows as soon as the server says trips exist.
        if (totalCount > 0) {
            dataLayout.setVisibility(View.VISIBLE);
            actionsLayout.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
        } else {
            dataLayout.setVisibility(View.GONE);
            actionsLayout.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A top pull restarts at index 0 and asks for as many rows as are already loaded, so the list
     * does not shrink: 25 loaded rows give a count of 25, and none gives 10. Any other direction
     * fetches the next page with the current Pagination and marks a bottom load as pending. Both
     * send request id 1023, answered in onItemChanged.
     */
    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        if (direction == SwipyRefreshLayoutDirection.TOP) {
            pagination = new Pagination();
            pagination.setStartIndex(0);
            pagination.setCount((loadedTrips.size() > 0) ? loadedTrips.size() : 10);
            new ReportableTripsRequest(this, "attachtrips", pagination, reportId, 1023);
        } else {
            bottomRequestPending = true;
            new ReportableTripsRequest(this, "attachtrips", pagination, reportId, 1023);
        }
    }

    /**
     * calls after each fetching result to determine what's the next page is
     */
    public void updateRefreshDirection() {
        // Stops the spinner and allows pulling from the bottom only while the Pagination reports
        // more pages.
        refreshLayout.setRefreshing(false);
        if (pagination.isMore()) {
            refreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
        } else {
            refreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
        }
    }

    @Override
    public void onNegativeClick(int requestCode) {

    }

    @Override
    public void onPositiveClick(int requestCode) {

    }

    @Override
    public void onPositiveClickAt(int requestCode, int position) {

    }

    /**
     * Any RESULT_OK from an activity started here reloads the list from the top, whatever the
     * request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            refreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
            refreshLayout.setRefreshing(true);
            onRefresh(refreshLayout.getDirection());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attach_trips);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(LabelUtils.getFlexText("118", "Attach Trips"));

        boolean multipleTripAttachExtra = getIntent().getBooleanExtra("multipletripAttach", false);
        // Sent with every trip request.
        reportId = getIntent().getStringExtra("report_id");
        if (multipleTripAttachExtra) {
            multipleTripAttach = true;
        }

        // The lists must exist before setupRecyclerView, which hands trips to the adapter.
        trips = new ArrayList<>();
        loadedTrips = new ArrayList<>();
        statuses = new ArrayList<>();
        recyclerView = (RecyclerView) findViewById(R.id.recycler_payments);
        setupRecyclerView();

        refreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipe_refresh);
        dataLayout = (RelativeLayout) findViewById(R.id.data_Layout);
        noDataLayout = (RelativeLayout) findViewById(R.id.NoData_Layout);
        actionsLayout = (LinearLayout) findViewById(R.id.ll_actions);
        refreshLayout.setColorSchemeResources(R.color.logo_pink, R.color.logo_blue, R.color.logo_orange, R.color.logo_green);
        // Marked pending before sending, so a trip reply that arrives first does not request
        // statuses again.
        statusRequestPending = true;
        new CustomStatusRequest(this, "6", 1024);
        refreshLayout.setColorSchemeResources(R.color.logo_pink, R.color.logo_blue, R.color.logo_orange, R.color.logo_green);
        refreshLayout.setOnRefreshListener(this);

        if (!isLoaded) {
            // Posted to the refresh layout's queue so the first top load, and its spinner, start
            // after onCreate has finished setting up the views.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
                    refreshLayout.setRefreshing(true);
                    onRefresh(refreshLayout.getDirection());
                }
            });
        }
        attachButton = (Button) findViewById(R.id.button_attach);
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attachSelectedTrips();
            }
        });
        // Loads the next page once the last row of trips is visible, if the server has more and no
        // bottom load is already running; the spinner is switched off for these loads.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) (recyclerView.getLayoutManager());
                if (layoutManager.findLastVisibleItemPosition() + 1 == trips.size()) {
                    if (pagination.isMore() && !bottomRequestPending) {
                        /* swipe to bottom */
                        refreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTTOM);
                        refreshLayout.setRefreshing(false);
                        onRefresh(refreshLayout.getDirection());
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        }
        // The done item attaches the selected trips; the call still falls through to super for its
        // default handling.
        if (item.getItemId() == R.id.action_done) {
            attachSelectedTrips();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(AttachTripsActivity.class.getSimpleName());
    }

    /**
     * Routes replies by request id: 1023 carries a page of trips and 1024 the statuses; other ids
     * are ignored.
     */
    @Override
    public void onItemChanged(Object object, int statusCode) {
        // Handles the responses of the requests made with id 1023.
        if (statusCode == 1023) {
            // Cleared on every trip reply, success or not, so scrolling can trigger the next
            // bottom load again.
            bottomRequestPending = false;
            ApiResponse result = (ApiResponse) object;
            if (result.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(result.getResponseBody());

                    // The "count" field is the total number of trips on the server, stored in the
                    // Pagination and used to pick the data or empty view.
                    pagination.setTotal(jsonObject.getInt("count"));
                    totalCount = jsonObject.getInt("count");
                    showTripsOrEmpty(totalCount);
                    // If the status list is still empty and no status request is running, it is
                    // asked for again here.
                    if (statuses.size() == 0 && !statusRequestPending) {
                        statusRequestPending = true;
                        new CustomStatusRequest(this, "6", 1024);
                    }
                    JSONArray jsonArray = jsonObject.getJSONArray("reportable_trips");

                    // A reply for index 0 replaces the list, which covers every top refresh; later
                    // pages are appended.
                    if (pagination.getStartIndex() == 0) {
                        trips.clear();
                        loadedTrips.clear();
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        AttachTripModel tripModel = new AttachTripModel();
                        tripModel = AttachTripParser.parseAttachTrip(jsonArray.getJSONObject(i));
                        trips.add(tripModel);
                        loadedTrips.add(tripModel);
                    }
                    adapter.notifyDataSetChanged();
                    // The next page starts after the last loaded row; after 10 rows the next
                    // request starts at index 10.
                    pagination.setStartIndex(loadedTrips.size());

                    updateRefreshDirection();
                    /* if left trips are greater than 5 then load more */
                    if ((jsonObject.getInt("count") - trips.size()) > 5) {
                        // With a count of 30 and 10 rows loaded, 20 remain, so the next page is
                        // fetched at once without scrolling; with 14 and 10 only 4 remain and the
                        // user must scroll or pull.
                        if (pagination.isMore()) {
                            refreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTTOM);
                            refreshLayout.setRefreshing(false);
                            onRefresh(refreshLayout.getDirection());
                        }
                    }
                } catch (JSONException e) {
                    // A malformed reply only stops the spinner; the list keeps what it had.
                    updateRefreshDirection();
                }
            } else {
                updateRefreshDirection();
            }
        } else if (statusCode == 1024) {
            // Cleared whatever the outcome, so a later trip reply can ask again if statuses are
            // still empty.
            statusRequestPending = false;
            ApiResponse result = (ApiResponse) object;
            if (result.getStatusCode() == 200) {
                try {
                    JSONArray jsonArray = new JSONArray(result.getResponseBody());
                    // Statuses are appended, so each successful reply adds to the list rather than
                    // replacing it.
                    statuses.addAll(StatusModel.getStatuses(jsonArray));
                    // When isLoaded is set, the trip list is reloaded from the top once statuses
                    // arrive.
                    if (isLoaded) {
                        refreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
                        refreshLayout.setRefreshing(true);
                        onRefresh(refreshLayout.getDirection());
                    }
                } catch (JSONException e) {
                }
            }
        }
    }
}
