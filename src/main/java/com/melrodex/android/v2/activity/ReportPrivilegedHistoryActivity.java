package com.melrodex.android.v2.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.ReportAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.Pagination;
import com.melrodex.models.ReportModel;
import com.melrodex.models.StatusModel;
import com.melrodex.utils.CommonUtils;
import com.melrodex.utils.UiUtils;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.CustomStatusRequest;
import app.request.SearchRequest;
import app.ui.stickyheaders.StickyHeaderAdapter;
import app.ui.stickyheaders.StickyHeaderDecoration;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the report history fetched by paged "report" searches; a response with id 24 is a page of
 * reports and one with id 25 is the status list.
 */
public class ReportPrivilegedHistoryActivity extends EverythingDotMe implements SwipyRefreshLayout.OnRefreshListener, ItemChangeListener {
    public ArrayList<StatusModel> statuses;
    private ArrayList<ReportModel> reports;
    private RecyclerView recyclerView;
    private SwipyRefreshLayout refreshLayout;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    public Pagination pagination;
    public int reportCount;
    private int reportTotal = 0;

    private void updateTitle() {
        // The singular form is used for 0 and for 1.
        if (reportTotal > 1)
            getSupportActionBar().setTitle(reportTotal + " Reports");
        else
            getSupportActionBar().setTitle(reportTotal + " Report");
    }


    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {

        // Only this branch creates pagination, so the first refresh must be TOP. Any other
        // direction reuses the start index set after the last page.
        if (direction == SwipyRefreshLayoutDirection.TOP) {
            refreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
            // A TOP refresh rebuilds pagination from index 0 and asks for as many rows as are
            // shown, at least 10, so a reload replaces the whole list in one request. With 37 rows
            // it asks for 37; with none it asks for 10.
            pagination = new Pagination();
            pagination.setStartIndex(0);
            if (reports.size() > 0)
                pagination.setCount(reports.size());
            else
                pagination.setCount(10);
            new SearchRequest(ReportPrivilegedHistoryActivity.this, "report", pagination, 24, true);
        } else
            new SearchRequest(ReportPrivilegedHistoryActivity.this, "report", pagination, 24, true);

    }

    /**
     * The first call builds the list; later calls only redraw it.
     */
    void setupRecycler() {
        if (adapter == null) {
            recyclerView.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            adapter = new ReportAdapter(this, reports);
            recyclerView.setAdapter(adapter);

            // The adapter must implement StickyHeaderAdapter, or this cast throws.
            StickyHeaderDecoration stickyHeaderDecoration = new StickyHeaderDecoration((StickyHeaderAdapter) adapter);
            recyclerView.addItemDecoration(stickyHeaderDecoration);
        } else
            adapter.notifyDataSetChanged();
    }


    public void updateRefreshDirection() {

        refreshLayout.setRefreshing(false);
        // A BOTTOM pull is offered only while more pages remain.
        if (pagination.isMore())
            refreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
        else
            refreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A child activity that returns OK triggers a reload from the top, and OK is passed on to
        // this activity's caller.
        if (resultCode == Activity.RESULT_OK) {
            refreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
            refreshLayout.setRefreshing(true);
            onRefresh(refreshLayout.getDirection());
            setResult(Activity.RESULT_OK);
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports_privileged);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        updateTitle();
        statuses = new ArrayList<StatusModel>();
        new CustomStatusRequest(ReportPrivilegedHistoryActivity.this, "1", 25);

        refreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipy_refresh);

        reports = new ArrayList<>();
        refreshLayout.setColorSchemeResources(R.color.logo_pink, R.color.logo_blue,
                R.color.logo_orange, R.color.logo_green);
        recyclerView = findViewById(R.id.recycler_reports);

        setupRecycler();
        // Posted, so the first refresh runs once the layout is attached and the spinner can show.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
                refreshLayout.setRefreshing(true);
                onRefresh(refreshLayout.getDirection());

            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // load the next page once the last item is visible
                if ((((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition() + 1) == reports.size() && pagination.isMore() && !refreshLayout.isRefreshing()) {
                    refreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTTOM);
                    refreshLayout.setRefreshing(true);
                    onRefresh(refreshLayout.getDirection());
                }
            }
        });
        refreshLayout.setOnRefreshListener(this);


    }


    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(ReportPrivilegedHistoryActivity.class.getSimpleName());
    }


    @Override
    public void onItemChanged(Object object, int id) {
        // 24: report list, 25: statuses
        if (id == 24) {
            // A non-200 reply only stops the spinner and leaves the list as it was.
            ApiResponse response = (ApiResponse) object;
             if (response.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                    pagination.setTotal(jsonObject.getInt("count"));
                     reportTotal = jsonObject.getInt("count");
                    updateTitle();
                    JSONArray reportArray = jsonObject.getJSONArray("result");
                    ReportModel model;
                     // Only a TOP response replaces the list; BOTTOM responses append. If parsing
                     // fails before this line, the old rows stay.
                     if (refreshLayout.getDirection() == SwipyRefreshLayoutDirection.TOP)
                         reports.clear();
                    JSONObject task, object_data;
                    for (int i = 0; i < reportArray.length(); i++) {
                        model = new ReportModel();
                        task = reportArray.getJSONObject(i);
                        object_data = task.getJSONObject("object_data");
                        model.setId(CommonUtils.jsonStringOrNull(object_data, "report_id"));
                        model.setDesc(CommonUtils.jsonStringOrNull(object_data, "description"));
                        model.setAmount(CommonUtils.jsonStringOrNull(object_data,"amount"));
                        model.setName(CommonUtils.jsonStringOrNull(object_data,"name"));
                         model.setDate((CommonUtils.jsonStringOrNull(task,"updated_on")));
                        // If a row lacks object_data or requestor, a JSONException ends the loop.
                        // Rows added so far stay in the list; the adapter is still notified and
                        // refreshing is stopped.
                        model.setUser(CommonUtils.jsonStringOrNull(task.getJSONObject("requestor"),"name"));
                         model.setStatus(CommonUtils.jsonStringOrNull(object_data,"status"));
                         model.setTwf_id(CommonUtils.jsonStringOrNull(task,"twf_id"));

                         reports.add(model);
                    }
                     adapter.notifyDataSetChanged();
                    // The next BOTTOM request starts after the rows already held.
                    pagination.setStartIndex(reports.size());
                    updateRefreshDirection();
                } catch (JSONException e) {
                    adapter.notifyDataSetChanged();
                    updateRefreshDirection();
                }
            } else {
                updateRefreshDirection();
            }
        } else if (id == 25) {
            ApiResponse response = (ApiResponse) object;
            if (response.getStatusCode() == 200) {
                try {
                    JSONArray array = new JSONArray(response.getResponseBody());
                    // Statuses are appended, so each status reply adds to the list.
                    statuses.addAll(StatusModel.getStatuses(array));
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                }
            }
        }

    }

}
