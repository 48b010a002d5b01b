/*
 * Lists reports that are fetched page by page with SearchRequest. Each JSON page is parsed into
 * ReportModel rows kept in allReports and mirrored in reports, which the adapter shows and
 * setSearchQuery narrows by name. Replies arrive through onItemChanged, keyed by request code: 24
 * for report pages, 25 for statuses, 74 for deletion, 26 for a detail that is then sent on as 55,
 * and 172 for the export link. Pagination holds the start index and total: a pull from the top
 * restarts it, while a bottom pull or scrolling onto the last loaded row continues it. The first
 * load starts once the view is posted, and the static instance tracks the newest fragment made by
 * a factory.
 */
package com.melrodex.android.v2.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.AddExpenseActivity;
import com.melrodex.android.v2.activity.CreateReportActivity;
import com.melrodex.android.v2.activity.ReportWorkFlowActivity;
import com.melrodex.android.v2.adapters.ReportsAdapter;
import com.melrodex.android.v2.adapters.ReportsAdapter2;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.framework.ui.widget.EmptySupportRecyclerView;
import com.melrodex.models.Pagination;
import com.melrodex.models.ReportDetailModel;
import com.melrodex.models.ReportModel;
import com.melrodex.models.StatusModel;
import com.melrodex.utils.ActionDialog;
import com.melrodex.utils.CustomDialogBuilder;
import com.melrodex.utils.DocumentOpener;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.NetworkUtil;
import com.melrodex.utils.UiUtils;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import app.callbacks.ItemChangeListener;
import app.callbacks.PaginatedView;
import app.category.ApiResponse;
import app.request.CustomStatusRequest;
import app.request.DownloadListener2;
import app.request.ReportDeleteCallback;
import app.request.ReportSubmitRequest;
import app.request.SearchRequest;
import api.parser.ReportDetailParser;
import api.parser.StatusListParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportListFragment2 extends Fragment implements
        SwipyRefreshLayout.OnRefreshListener,
        ItemChangeListener,
        View.OnClickListener, ActionDialog.DialogActivityListener,
        PaginatedView, CustomDialogBuilder.DialogShowCallback, ReportsAdapter2.PolicyArrayListener, ReportsAdapter.ReportActionListener {
    /**
     * The list the adapter shows, possibly narrowed by setSearchQuery. The adapter holds this same
     * instance, so it is only ever changed in place. Positions from adapter callbacks index into
     * this list.
     */
    public ArrayList<ReportModel> reports = new ArrayList<>();
    /**
     * Read from the arguments. It picks the history wording for the empty state and opens workflow
     * items with edit set to false.
     */
    public boolean history = false;
    /**
     * Index into reports of the row whose deletion onPositiveClickAt last requested. It stays -1
     * until then.
     */
    public int selectedPosition = -1;
    public int deletePosition = -1;
    public ProgressDialog progressDialog;
    public SwipyRefreshLayout swipeRefresh;
    /**
     * Filled from the request-25 reply. statusMap maps each status id to its value.
     */
    public ArrayList<StatusModel> statuses;
    public HashMap<String, String> statusMap;
    View exportButton;
    /**
     * Every row loaded so far, in load order. reports is rebuilt from it by searches and
     * hideLoading, and its size becomes the next page's start index.
     */
    private ArrayList<ReportModel> allReports = new ArrayList<>();
    private EmptySupportRecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Taken from the arguments. It is sent with every search and export, and getContentType
     * returns it.
     */
    String filter;
    private ReportDetailModel reportDetail;
    TextView emptyText;
    TextView emptyHintText;
    LinearLayout emptyLayout;
    FloatingActionButton scrollToTopButton;
    TextView countText;
    /**
     * Total reported by the server in the last page reply. It is -1 before any reply arrives.
     */
    int totalCount = -1;
    boolean loadingMore = false;
    String moduleName = "";
    /**
     * Shared with the request objects through getPagination. setPagination or a request-354 result
     * can replace it outright.
     */
    private Pagination pagination;
    /**
     * Each factory call overwrites this with the newest fragment; its onDestroy clears it.
     */
    public static ReportListFragment2 instance;
    /**
     * Kept between showPolicies and onDialogShow so the dialog can fill its list once it is shown.
     */
    private ArrayList<String> policyMessages;

    public ReportListFragment2() {

    }

    /**
     * The container is cleared first, so reopening the dialog does not stack old messages. One row
     * is inflated per message, in order, and a null list leaves the container empty.
     */
    private void populatePolicyMessages(LinearLayout linearLayout, ArrayList<String> messages) {
        linearLayout.removeAllViews();
        if (messages != null) {
            for (int i = 0; i < messages.size(); i++) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.aa_item_policy_message, null);
                TextView textView = view.findViewById(R.id.text);
                textView.setText(messages.get(i));
                linearLayout.addView(view);
            }
        }
    }

    private void loadStatuses() {
        // Code 25 matches the branch in onItemChanged that fills statuses and statusMap.
        CustomStatusRequest customStatusRequest = new CustomStatusRequest(this, "1", 25);
    }

    /**
     * Also stores the new fragment in instance. No query argument is stored, so onCreate leaves
     * the pagination query unset.
     */
    public static ReportListFragment2 newInstance(String filter, boolean history) {
        instance = new ReportListFragment2();
        Bundle bundle = new Bundle();
        bundle.putString("filter", filter);
        bundle.putBoolean("history", history);
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * Same as newInstance, plus a query that onCreate copies into the pagination when it is not
     * null.
     */
    public static ReportListFragment2 newInstanceWithQuery(String filter, boolean history, String query) {
        instance = new ReportListFragment2();
        Bundle bundle = new Bundle();
        bundle.putString("filter", filter);
        bundle.putBoolean("history", history);
        bundle.putString("query", query);
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * Called only from parseReports when a load comes back empty. It needs the views that
     * onCreateView finds.
     */
    private void updateEmptyText() {
        if (!history) {
            emptyText.setText(getString(R.string.empty_list_report_text3,
                    MelrodexUtils.getFlexText("0", getString(R.string.title_module_expense)), moduleName));
        } else {
            emptyText.setText(getString(R.string.empty_list_report_text4,
                    MelrodexUtils.getFlexText("0", getString(R.string.title_module_expense)), moduleName));
        }
        emptyHintText.setText(getString(R.string.module_empty_list_text, moduleName));
    }

    @Override
    public void onTripSelectionChanged(ReportModel report) {

    }

    @Override
    public void onDialogShow(final AlertDialog dialog, View view, int id) {
        // 1241 is the id showPolicies gives its CustomDialogBuilder, so other dialogs pass through
        // untouched. The positive button's listener is replaced so that it only dismisses the
        // dialog.
        if (id == 1241) {
            LinearLayout viewPolicy = (LinearLayout) view.findViewById(R.id.view_policy_layout);
            populatePolicyMessages(viewPolicy, policyMessages);
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    @Override
    public void onReportClicked(int position, View view) {
        final int id = view.getId();
        // position indexes reports, the possibly filtered list, not allReports.
        final ReportModel report = reports.get(position);
        switch (id) {
            case R.id.image_policy:
                showPolicies(report.getPolicyArray());
                break;
            default:
                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity(), ReportWorkFlowActivity.class);
                    intent.putExtra("twf_id", reports.get(position).getTwf_id());
                    intent.putExtra("edit", !history);
                    // This is started from the activity, so result 56 goes to the activity's
                    // onActivityResult rather than this fragment's. Editing is allowed only
                    // outside history.
                    getActivity().startActivityForResult(intent, 56);
                }
        }
    }

    /**
     * A pull from the top resets the start index to 0 and asks for as many rows as are already
     * held, with a minimum of 10, so one request reloads the whole list. For example, with 37 rows
     * loaded the refresh asks for 37 from index 0. A bottom pull keeps the pagination, whose start
     * index parseReports left at allReports.size(). Every branch builds a SearchRequest tagged 24,
     * the code onItemChanged sends to parseReports.
     */
    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        if (direction == SwipyRefreshLayoutDirection.TOP) {
            pagination.setStartIndex(0);
            pagination.setCount(allReports.size() > 10 ? allReports.size() : 10);
            if (history) {
                SearchRequest searchRequest = new SearchRequest(this, filter, pagination, 24, true);
            } else {
                SearchRequest searchRequest = new SearchRequest(this, filter, pagination, 24, true);
            }
        } else {
            if (history) {
                SearchRequest searchRequest = new SearchRequest(this, filter, pagination, 24, true);
            } else {
                SearchRequest searchRequest = new SearchRequest(this, filter, pagination, 24, true);
            }
        }
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    /**
     * Handles two payload shapes. A local update is a bare JSON array that replaces both lists. A
     * server reply is an object with count and result, and it replaces the lists only when the
     * start index is 0; otherwise it appends the page. Any exception, such as a missing count or
     * result, ends parsing early, but the refresh indicator is still reset.
     */
    void parseReports(String contentType, boolean isLocalUpdate) {
        try {
            String jsonString;
            if (isLocalUpdate) {
                // The local payload is checked by its text: [] shows the empty state and hides the
                // scroll and export buttons.
                if (contentType.equalsIgnoreCase("[]")) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    scrollToTopButton.setVisibility(View.GONE);
                    exportButton.setVisibility(View.GONE);
                    updateEmptyText();
                } else {
                    emptyLayout.setVisibility(View.GONE);
                    exportButton.setVisibility(View.VISIBLE);
                }
                reports.clear();
                allReports.clear();
                jsonString = contentType;
            } else {
                JSONObject object = new JSONObject(contentType);
                // count arrives as a string and is parsed. A non-numeric value throws and ends
                // parsing through the outer catch.
                totalCount = Integer.parseInt(object.getString("count"));
                pagination.setTotal(totalCount);
                if (totalCount == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    scrollToTopButton.setVisibility(View.GONE);
                    updateEmptyText();
                } else {
                    emptyLayout.setVisibility(View.GONE);
                }
                if (totalCount == 0) {
                    exportButton.setVisibility(View.GONE);
                } else {
                    exportButton.setVisibility(View.VISIBLE);
                }
                // A start index of 0 means a first page or a top refresh, so this page replaces
                // the lists. Any other index appends to them.
                if (pagination.getStartIndex() == 0) {
                    reports.clear();
                    allReports.clear();
                }
                jsonString = object.getString("result");
            }

            JSONArray array = new JSONArray(jsonString);

            for (int i = 0; i < array.length(); i++) {
                ReportModel model = new ReportModel();
                JSONObject object = array.getJSONObject(i);
                // Every item must carry object_data, requestor and created_on. getJSONObject and
                // getString throw when one is missing, which stops the loop for that item and all
                // later ones.
                JSONObject object_data = object.getJSONObject("object_data");
                model.setId(MelrodexUtils.jsonStringOrNull(object_data, "report_id"));
                model.setDesc(MelrodexUtils.jsonStringOrNull(object_data, "description"));
                model.setAmount(MelrodexUtils.jsonStringOrNull(object_data, "amount"));
                model.setName(MelrodexUtils.jsonStringOrNull(object_data, "name"));
                model.setUser(MelrodexUtils.jsonStringOrNull(object.getJSONObject("requestor"), "name"));
                model.setStatus(MelrodexUtils.jsonStringOrNull(object_data, "status"));
                model.setTwf_id(MelrodexUtils.jsonStringOrNull(object, "twf_id"));
                model.setDate(MelrodexUtils.utcToLocalDateTime(object.getString("created_on")));
                model.setWallet(MelrodexUtils.jsonStringOrNull(object_data, "wallet_name"));
                model.setTansCount(MelrodexUtils.jsonStringOrNull(object_data, "transaction_count"));
                JSONObject taskObject = MelrodexUtils.jsonObjectOrNull(object_data, "policy_json");

                // A policy_json with at least one key marks the row as having policies, even if no
                // msg is found beneath it.
                if (taskObject != null && taskObject.keys().hasNext()) {
                    model.setPolicy(true);
                    // Collect the "msg" of every policy entry nested under policy_json
                    try {
                        // Expected shape: policy_json maps keys to arrays, and each array element
                        // wraps one object under its first key. That object's values are objects
                        // that may hold msg. A shape mismatch lands in the catch below, which
                        // keeps the messages already collected and keeps the row.
                        final Iterator<String> iterator = taskObject.keys();
                        while (iterator.hasNext()) {
                            String transId = iterator.next();
                            JSONArray array1 = MelrodexUtils.jsonArrayOrNull(taskObject, transId);
                            if (array1 != null) {
                                for (int k = 0; k < array1.length(); k++) {
                                    JSONObject subObject = array1.getJSONObject(k);
                                    // Only the first key of each element is read. An element with
                                    // no keys throws here and is caught below.
                                    JSONObject subObject1 = subObject.getJSONObject(String.valueOf(subObject.keys().next()));
                                    Iterator<String> iterator1 = subObject1.keys();
                                    while (iterator1.hasNext()) {
                                        String s = iterator1.next();
                                        JSONObject touchPoint = subObject1.getJSONObject(s);
                                        String msg = MelrodexUtils.jsonStringOrNull(touchPoint, "msg");
                                        if (msg != null) {
                                            model.getPolicyArray().add(msg);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {

                    }
                }

                reports.add(model);
                allReports.add(model);
            }

            adapter.notifyDataSetChanged();
            // The next request starts after every row held. For example, after two pages of 10 it
            // starts at 20.
            pagination.setStartIndex(allReports.size());
            updateRefreshDirection();
        } catch (Exception e) {
            updateRefreshDirection();
        }
    }

    /**
     * Restores the full list after a search narrowed it. The same reports instance is refilled
     * because the adapter holds it.
     */
    @Override
    public void hideLoading() {
        reports.clear();
        reports.addAll(allReports);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setRefreshing(boolean loadingMore) {
        this.loadingMore = loadingMore;
    }

    /**
     * Stops the spinner and allows bottom pulls only while the pagination reports more rows, so
     * the last page turns off loading more.
     */
    public void updateRefreshDirection() {
        swipeRefresh.setRefreshing(false);
        if (pagination.isMore()) {
            swipeRefresh.setDirection(SwipyRefreshLayoutDirection.BOTH);
        } else {
            swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
        }
    }

    @Override
    public void onReportBound(int position, View view) {
        final int id = view.getId();
        ReportModel report = reports.get(position);
        switch (id) {
            case R.id.text_status:
                TextView textStatus = (TextView) view;
                String statusString = "";
                String colorString = "";
                try {
                    // status holds JSON object text, and its name and color_code style the tag. A
                    // null or malformed status leaves both blank, and the text is set to white
                    // either way.
                    if (report.getStatus() == null) {

                    } else {
                        JSONObject statusobj = new JSONObject(report.getStatus());
                        statusString = statusobj.getString("name");
                        colorString = MelrodexUtils.jsonStringOrNull(statusobj, "color_code");
                    }
                } catch (JSONException e) {

                }
                UiUtils.applyTagStyle(getContext(), textStatus, statusString, colorString);
                textStatus.setTextColor(getResources().getColor(R.color.white));
                break;
        }
    }

    @Override
    public String getFilterContentType() {
        return "report";
    }

    @Override
    public void onNegativeClick(int id) {
    }

    @Override
    public String getContentType() {
        return filter;
    }

    @Override
    public void onPositiveClick(int id) {
    }

    /**
     * Filters only the rows already loaded, by case-insensitive substring match on the name. Rows
     * without a name never match. An empty query keeps every named row, and "trip" keeps a row
     * named "Team Trip".
     */
    @Override
    public void setSearchQuery(String query) {
        try {
            reports.clear();
            for (int i = 0; i < allReports.size(); i++) {
                if (allReports.get(i).getName() != null) {
                    if (allReports.get(i).getName().toLowerCase().contains(query.toLowerCase())) {
                        reports.add(allReports.get(i));
                    }
                }
            }
            adapter.notifyDataSetChanged();

        } catch (Exception e) {

        }
    }

    @Override
    public void showError(String message) {
        // The count label also shows the page total, so an error replaces it. The call is ignored
        // before the view exists.
        if (countText != null) {
            countText.setText(message);
        }
    }

    @Override
    public void showMessage(String message) {
        // A non-null message is treated as a bare JSON array of reports and replaces the list
        // through the local path.
        if (message != null)
            parseReports(message, true);
    }

    @Override
    public void setPage(int page) {

    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 354 carries replacement rows and pagination in the intent. 111 refreshes from the top
        // whatever the result code, and 112 does nothing. Any other code, including 110 from
        // AddExpenseActivity, refreshes only on RESULT_OK.
        if (requestCode == 354) {
            if (resultCode == Activity.RESULT_OK) {
                String values = data.getStringExtra("content_type");
                if (values != null) {
                    // The pagination from the intent replaces the current one, so later pages
                    // continue from its state.
                    pagination = data.getParcelableExtra("pagination");
                    parseReports(values, true);
                }
            }
        } else if (requestCode == 111) {
            swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
            swipeRefresh.setRefreshing(true);
            onRefresh(SwipyRefreshLayoutDirection.TOP);
        } else if (requestCode == 112) {

        } else {
            if (resultCode == Activity.RESULT_OK) {
                swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
                swipeRefresh.setRefreshing(true);
                onRefresh(SwipyRefreshLayoutDirection.TOP);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_create:
                startActivityForResult(new Intent(getActivity(), CreateReportActivity.class), 111);
                break;
            case R.id.top:
                recyclerView.smoothScrollToPosition(0);
                break;
            case R.id.export:
                // The export asks for every row in one request tagged 172. It uses 50 while the
                // total is still unknown (-1), and carries the current query.
                DownloadListener2 downloadListener = new DownloadListener2(this, filter, pagination.getTotal() == -1 ? 50 : pagination.getTotal(), 172, true,
                        pagination.getQuery());
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            filter = getArguments().getString("filter");
            history = getArguments().getBoolean("history");
        }
        // The pagination is created here, before the load that onCreateView posts reads it. A
        // recreated fragment therefore pages from scratch.
        pagination = new Pagination();
        if (getArguments() != null) {
            if (getArguments().getString("query") != null) {
                pagination.setQuery(getArguments().getString("query"));
            }
        }
        moduleName = MelrodexUtils.getFlexText("1", getString(R.string.title_module_report));
        loadStatuses();
        statusMap = new HashMap<>();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_add_filter_fragment, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_reports, container, false);
        emptyText = (TextView) view.findViewById(R.id.text_empty);
        emptyLayout = (LinearLayout) view.findViewById(R.id.ll_empty);
        emptyHintText = (TextView) view.findViewById(R.id.text_empty2);
        scrollToTopButton = (FloatingActionButton) view.findViewById(R.id.top);
        scrollToTopButton.setVisibility(View.GONE);
        scrollToTopButton.setOnClickListener(this);
        countText = (TextView) view.findViewById(R.id.count);
        exportButton = view.findViewById(R.id.export);
        exportButton.setOnClickListener(this);
        recyclerView = (EmptySupportRecyclerView) view.findViewById(R.id.recycler_expenses);
        LinearLayout filterLayout = (LinearLayout) view.findViewById(R.id.ll_filter);
        recyclerView.setEmptyView(emptyLayout);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ReportsAdapter(this, reports, null, this);
        recyclerView.setAdapter(adapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // This holds the last visible position. With 20 rows loaded, seeing position 19
                // while more rows exist and no load is running starts a bottom load. The check
                // compares against allReports, so a list shortened by a search does not match it.
                int currentFirstVisible = ((LinearLayoutManager) ReportListFragment2.this.recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                if ((currentFirstVisible + 1) == allReports.size() && pagination.isMore() && !swipeRefresh.isRefreshing()) {
                    swipeRefresh.setDirection(SwipyRefreshLayoutDirection.BOTTOM);
                    swipeRefresh.setRefreshing(true);
                    onRefresh(swipeRefresh.getDirection());
                }
                int firstVisible = ((LinearLayoutManager) ReportListFragment2.this.recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                // The scroll-to-top button appears once the first row has scrolled out of view and
                // there is more than one row.
                if (reports.size() > 1 && firstVisible > 0) {
                    scrollToTopButton.setVisibility(View.VISIBLE);
                } else {
                    scrollToTopButton.setVisibility(View.GONE);
                }
            }
        });

        swipeRefresh = (SwipyRefreshLayout) view.findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.logo_pink, R.color.logo_blue, R.color.logo_orange, R.color.logo_green);
        swipeRefresh.setOnRefreshListener(this);
        // Posted so it runs after the view is attached, which lets the spinner show. This starts
        // the first top load.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
                swipeRefresh.setRefreshing(true);
                onRefresh(swipeRefresh.getDirection());
            }
        });
        Button button = (Button) view.findViewById(R.id.button_create);
        button.setVisibility(View.GONE);
        button.setOnClickListener(this);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (item.getItemId() == R.id.action_add) {
            // AddExpenseActivity returns with 110, which onActivityResult handles as a refresh on
            // RESULT_OK.
            startActivityForResult(new Intent(getActivity(), AddExpenseActivity.class), 110);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(ReportListFragment2.class.getSimpleName());
    }

    @Override
    public void onRefresh() {

    }

    /**
     * Public entry for the same reload as a pull from the top. It needs onCreateView to have run.
     */
    public void refresh() {
        swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
        swipeRefresh.setRefreshing(true);
        onRefresh(SwipyRefreshLayoutDirection.TOP);
    }

    @Override
    public boolean canEdit() {
        return false;
    }

    @Override
    public boolean showUserName() {
        return true;
    }

    @Override
    public Pagination getPagination() {
        return pagination;
    }

    @Override
    public void onItemChanged(Object object, int requestCode) {
        // Page replies go to parseReports. The total is written to the count label only when the
        // pagination query is exactly {}.
        if (requestCode == 24) {
            ApiResponse apiResponse = (ApiResponse) object;
            if (apiResponse.getStatusCode() == 200) {
                parseReports(apiResponse.getResponseBody(), false);
                if (pagination.getQuery().equals("{}")) {
                    showError(getString(R.string.text_pagination_count, totalCount));
                }
            } else {
                updateRefreshDirection();
            }
        } else if (requestCode == 25) {
            ApiResponse apiResponse = (ApiResponse) object;
            if (apiResponse.getStatusCode() == 200) {
                try {
                    // The body must parse as a JSON array first. A body that does not is silently
                    // ignored.
                    new JSONArray(apiResponse.getResponseBody());
                    try {
                        statuses = new StatusListParser(getActivity()).parse(apiResponse.getResponseBody());
                        for (StatusModel model : statuses) {
                            statusMap.put(model.getId(), model.getValue());
                        }
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {

                    }
                } catch (JSONException e) {

                }
            }
        } else if (requestCode == 74) {
            if (getActivity() != null) {
                ((EverythingDotMe) getActivity()).setSearchText(((ApiResponse) object).getMessage());
                if (((ApiResponse) object).getStatusCode() == 200) {
                    // selectedPosition comes from onPositiveClickAt; that row is removed from
                    // reports and the same report from allReports.
                    if (selectedPosition != -1) {
                        // remove(int) returns the removed model, and that same object is then
                        // removed from allReports by equality. This keeps the full list in step
                        // even when reports is filtered.
                        allReports.remove(reports.remove(selectedPosition));
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (requestCode == 26) {
            // On success the detail is parsed and sent on as request 55. On failure any showing
            // progress dialog is closed and the server message shown.
            if (((ApiResponse) object).getStatusCode() == 200) {
                if (getActivity() != null) {
                    ReportDetailParser parser = new ReportDetailParser(getActivity());
                    reportDetail = parser.parseReportDetail(((ApiResponse) object).getResponseBody());
                    if (reportDetail != null) {
                        ReportSubmitRequest reportSubmitRequest = new ReportSubmitRequest(this, reportDetail, 55);
                    } else {
                        ((EverythingDotMe) getActivity()).setSearchText("Unable to retrieve report details");
                    }
                }
            } else {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                ((EverythingDotMe) getActivity()).setSearchText(((ApiResponse) object).getMessage());
            }
        } else if (requestCode == 55) {
            // The progress dialog is closed whatever the outcome. The rows are removed only on
            // status 200.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            if (((ApiResponse) object).getStatusCode() == 200) {
                allReports.remove(deletePosition);
                reports.remove(deletePosition);
                adapter.notifyDataSetChanged();
            }
            ((EverythingDotMe) getActivity()).setSearchText(((ApiResponse) object).getMessage());
        } else if (requestCode == 172) {
            // A body holding link is downloaded and opened as .xlsx. Without a link, or on a
            // non-200 status, the message is shown as a toast.
            if (((ApiResponse) object).getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(((ApiResponse) object).getResponseBody());
                    if (jsonObject.has("link")) {
                        if (getActivity() != null) {
                            DocumentOpener.downloadAndOpen(getActivity(), jsonObject.getString("link"), ".xlsx");
                        }
                    } else {
                        UiUtils.showToast(getActivity(), ((ApiResponse) object).getMessage());
                    }
                } catch (JSONException e) {

                }
            } else {
                UiUtils.showToast(getActivity(), ((ApiResponse) object).getMessage());
            }
        }
    }

    @Override
    public void showPolicies(ArrayList<String> policyArray) {
        try {
            String moduleName = MelrodexUtils.getFlexText("1", getString(R.string.title_module_report));
            this.policyMessages = policyArray;
            CustomDialogBuilder builder = new CustomDialogBuilder(getContext(), this, 1241,
                    policyArray.size() > 1 ? getString(R.string.text_policy_title_plural, policyArray.size(), moduleName) :
                            getString(R.string.text_policy_title_singular, policyArray.size(), moduleName), null,
                    R.layout.layout_policy, getString(R.string.action_dismiss));
        } catch (NullPointerException e) {

        }
    }

    @Override
    public void setPagination(Pagination pagination) {
        this.pagination = pagination;
    }

    @Override
    public void onPositiveClickAt(int id, int which) {
        // which indexes reports and is stored so the request-74 reply knows which row to drop.
        // When offline only a snackbar is shown, and selectedPosition keeps its old value.
        if (NetworkUtil.isConnected(getActivity())) {
            selectedPosition = which;
            ReportDeleteCallback deleteCallback = new ReportDeleteCallback(this, reports.get(which).getId(), 74);
        } else {
            ((EverythingDotMe) getActivity()).showSnackbarWithAction(recyclerView, getString(R.string.con_unavailable), Snackbar.LENGTH_LONG, R.color.error_color, R.string.hint_settings);
        }
    }

    @Override
    public int getPage() {
        // Returns the number of rows currently shown. After a search this is the filtered count,
        // not a page number.
        return reports.size();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static reference is cleared only if no newer fragment has replaced it.
        if (instance == this) {
            instance = null;
        }
    }
}
