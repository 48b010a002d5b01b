package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.ReportsAdapter2;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.Pagination;
import com.melrodex.models.ReportModel;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.SearchRequest;
import app.ui.stickyheaders.StickyHeaderDecoration;

/**
 * The reports that wait on the approver (the home's pending reports card), a page at a time. A
 * row opens the report's workflow (request 56); an action taken there reloads the list and is
 * passed on to the home.
 */
public class ReportsPrivilegedActivity extends EverythingDotMe implements SwipyRefreshLayout.OnRefreshListener,
        ItemChangeListener {

    static final int REQUEST_LIST = 24;

    /** Adapter position of the report last opened. */
    public int statusIndex = -1;
    private final ArrayList<ReportModel> reports = new ArrayList<>();
    private Pagination pagination = new Pagination();
    private SwipyRefreshLayout refreshLayout;
    private ReportsAdapter2 adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports_privileged);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        updateTitle(0);

        RecyclerView recyclerView = findViewById(R.id.recycler_reports);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        adapter = new ReportsAdapter2(this, reports);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new StickyHeaderDecoration(adapter));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                if (((LinearLayoutManager) view.getLayoutManager()).findLastVisibleItemPosition() + 1 == reports.size()
                        && pagination.isMore() && !refreshLayout.isRefreshing()) {
                    refreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTTOM);
                    refreshLayout.setRefreshing(true);
                    onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
                }
            }
        });

        refreshLayout = findViewById(R.id.swipy_refresh);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.post(() -> {
            refreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
            refreshLayout.setRefreshing(true);
            onRefresh(SwipyRefreshLayoutDirection.TOP);
        });
    }

    private void updateTitle(int count) {
        getSupportActionBar().setTitle(count + (count > 1 ? " Pending Reports" : " Pending Report"));
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        if (direction == SwipyRefreshLayoutDirection.TOP) {
            pagination = new Pagination();
            pagination.setStartIndex(0);
            pagination.setCount(Math.max(reports.size(), 10));
        }
        new SearchRequest(this, ReportsNewActivity.APPROVER_PENDING, pagination, REQUEST_LIST, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            refreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
            refreshLayout.setRefreshing(true);
            onRefresh(SwipyRefreshLayoutDirection.TOP);
        }
    }

    @Override
    public void onItemChanged(Object object, int requestCode) {
        ApiResponse response = (ApiResponse) object;
        if (requestCode != REQUEST_LIST) return;
        if (response.getStatusCode() == 200) {
            try {
                JSONObject body = new JSONObject(response.getResponseBody());
                pagination.setTotal(body.getInt("count"));
                updateTitle(body.getInt("count"));
                if (pagination.getStartIndex() == 0) reports.clear();
                JSONArray rows = body.getJSONArray("result");
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    JSONObject data = row.getJSONObject("object_data");
                    ReportModel model = new ReportModel();
                    model.setId(MelrodexUtils.jsonStringOrNull(data, "report_id"));
                    model.setName(MelrodexUtils.jsonStringOrNull(data, "name"));
                    model.setDesc(MelrodexUtils.jsonStringOrNull(data, "description"));
                    model.setAmount(MelrodexUtils.jsonStringOrNull(data, "amount"));
                    model.setStatus(MelrodexUtils.jsonStringOrNull(data, "status"));
                    model.setWallet(MelrodexUtils.jsonStringOrNull(data, "wallet_name"));
                    model.setUser(MelrodexUtils.jsonStringOrNull(row.getJSONObject("requestor"), "name"));
                    model.setDate(MelrodexUtils.utcToLocalDateTime(row.getString("created_on")));
                    model.setTwf_id(MelrodexUtils.jsonStringOrNull(row, "twf_id"));
                    reports.add(model);
                }
                pagination.setStartIndex(reports.size());
            } catch (JSONException ignored) {
            }
            adapter.notifyDataSetChanged();
        } else {
            setSearchText(response.getMessage());
        }
        refreshLayout.setRefreshing(false);
        refreshLayout.setDirection(pagination.isMore() ? SwipyRefreshLayoutDirection.BOTH : SwipyRefreshLayoutDirection.TOP);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(ReportsPrivilegedActivity.class.getSimpleName());
    }
}
