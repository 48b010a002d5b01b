/*
 * Lists travel requests page by page, with pull-to-refresh from the top and loading of more rows
 * from the bottom, plus local name search, filter tags, policy dialogs and export. Each load sends
 * a SearchRequest tagged 18 with the shared Pagination. The response goes through onItemChanged
 * into parseResponse, which fills allTrfs (every loaded row) and displayedTrfs (the rows shown)
 * and then moves the pagination start index past the loaded rows. Status labels come from a
 * separate request tagged 51 and are matched to rows in onItemBound. Results from other screens
 * re-enter through onActivityResult, either as a ready response body (request 354) or as a cue to
 * reload from the top.
 */
package com.melrodex.android.v2.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.CreateTRFNew;
import com.melrodex.android.v2.adapters.TrfListAdapter2;
import com.melrodex.framework.ui.widget.EmptySupportRecyclerView;
import com.melrodex.models.Pagination;
import com.melrodex.models.StatusModel;
import com.melrodex.models.TRFModel;
import com.melrodex.utils.AppUtils;
import com.melrodex.utils.CustomDialogBuilder;
import com.melrodex.utils.DocumentOpener;
import com.melrodex.utils.UiUtils;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import app.callbacks.ItemChangeListener;
import app.callbacks.PaginatedView;
import app.category.ApiResponse;
import app.request.CustomStatusRequest;
import app.request.DownloadListener2;
import app.request.SearchRequest;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views are looked up in onCreateView. onCreate must run first, because it builds the lists and
 * the pagination that the scroll listener and parseResponse read.
 */
public class TrfListFragment extends Fragment implements SwipyRefreshLayout.OnRefreshListener, ItemChangeListener, View.OnClickListener, PaginatedView, CustomDialogBuilder.DialogShowCallback, TrfListAdapter2.TrfActionListener {
    /**
     * Each newInstance variant overwrites this with the newest instance.
     */
    public static TrfListFragment current;
    public Pagination pagination;
    public ArrayList<StatusModel> statuses;
    public boolean showHistory;
    TextView emptyText;
    LinearLayout emptyLayout;
    TextView emptySubtitle;
    FloatingActionButton scrollTopButton;
    TextView countText;
    TextView exportView;
    SwipyRefreshLayout swipeRefresh;
    LayoutInflater inflater;
    private EmptySupportRecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * The rows the adapter shows: either all of allTrfs or the subset matching the current search.
     */
    private ArrayList<TRFModel> displayedTrfs;
    /**
     * Every row loaded so far across pages; it is the source for searches and for the next start
     * index.
     */
    private ArrayList<TRFModel> allTrfs;
    private String filter;
    private LinearLayout filterLayout;
    private ArrayList<String> policyLines;
    /**
     * Stays -1 until an online response supplies "count"; offline bodies do not change it.
     */
    private int totalCount = -1;
    /**
     * Set only through setRefreshing; both isLoading and isSearchActive report it.
     */
    boolean loading = false;
    String moduleTitle = "";

    /**
     * Rebuilds the filter chips from the pagination query text, a JSON object whose keys each map
     * to an array of values. For example, {"status":["Open","Closed"]} gives two chips, "status"
     * then a line break then "Open", and the same for "Closed". The scroll row stays hidden unless
     * the object has at least one key.
     */
    private void renderFilterTags() {
        filterLayout.removeAllViews();
        HorizontalScrollView scrollView = null;
        if (getView() != null) {
            scrollView = getView().findViewById(R.id.horizontal_scroll);
            scrollView.setVisibility(View.GONE);
        }
        if (pagination.getQueryText() != null) {
            try {
                JSONObject jsonObject = new JSONObject(pagination.getQueryText());
                Iterator<String> iterator = jsonObject.keys();
                if (scrollView != null && iterator.hasNext()) {
                    scrollView.setVisibility(View.VISIBLE);
                }
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // If a key's value is not an array, this throws and the catch ends the loop;
                    // chips added before that point stay on screen.
                    JSONArray jsonArray = jsonObject.getJSONArray(key);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Uses the inflater saved in onCreateView, so this method needs the view
                        // to have been created.
                        View view = inflater.inflate(R.layout.layout_fragment_filter, null);
                        TextView textView = view.findViewById(R.id.text_tag);
                        String value = jsonArray.getString(i);
                        textView.setText(key + AppUtils.lineSeparator() + value);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.rightMargin = 20;
                        view.setLayoutParams(layoutParams);
                        filterLayout.addView(view);
                    }
                }
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * One orange text row is added per policy line; a null list leaves the layout empty.
     */
    private void fillTextViews(LinearLayout layout, ArrayList<String> arrayList) {
        layout.removeAllViews();
        if (arrayList != null) {
            for (int i = 0; i < arrayList.size(); i++) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.medium_text_view_new, null);
                TextView textView = view.findViewById(R.id.text);
                textView.setText(arrayList.get(i));
                textView.setTextColor(getResources().getColor(R.color.logo_orange));
                layout.addView(view);
            }
        }
    }

    /**
     * Sent from onCreate, before any view exists.
     */
    private void loadInitialConfig() {
        new CustomStatusRequest(this, "1", 25);
    }

    public static TrfListFragment newInstance(String filter) {
        current = new TrfListFragment();
        Bundle args = new Bundle();
        args.putString("filter", filter);
        args.putBoolean("history", false);
        current.setArguments(args);
        return current;
    }

    /**
     * Like newInstance, but also passes a query that onCreate copies into the pagination before
     * the first load.
     */
    public static TrfListFragment newInstanceWithQuery(String filter, String query) {
        current = new TrfListFragment();
        Bundle args = new Bundle();
        args.putString("filter", filter);
        args.putBoolean("history", false);
        args.putString("query", query);
        current.setArguments(args);
        return current;
    }

    public static TrfListFragment newInstanceWithHistory(String filter, boolean showHistory) {
        current = new TrfListFragment();
        Bundle args = new Bundle();
        args.putString("filter", filter);
        args.putBoolean("history", showHistory);
        current.setArguments(args);
        return current;
    }

    /**
     * The main line changes with showHistory, and both variants include moduleTitle.
     */
    private void showEmptyState() {
        if (!showHistory) {
            emptyText.setText(getString(R.string.empty_list_travel_text3, moduleTitle));
        } else {
            emptyText.setText(getString(R.string.empty_list_travel_text4, moduleTitle));
        }
        emptySubtitle.setText(getString(R.string.module_empty_list_text, AppUtils.getFlexText("3", getString(R.string.title_module_travel_req))));
    }

    /**
     * The layout manager and adapter are built only on the first call; later calls just redraw. If
     * no activity is attached on the first call, the layout manager stays null.
     */
    private void setupRecycler() {
        if (adapter == null) {
            recyclerView.setHasFixedSize(true);
            if (getActivity() != null) {
                layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
            }
            recyclerView.setLayoutManager(layoutManager);
            adapter = new TrfListAdapter2(this, displayedTrfs);
            recyclerView.setAdapter(adapter);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                    DividerItemDecoration.VERTICAL);
            recyclerView.addItemDecoration(dividerItemDecoration);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Dialog id 1212 is the one onPoliciesClicked passes to CustomDialogBuilder. This fills the
     * dialog with the stored policyLines and makes the positive button close it.
     */
    @Override
    public void onDialogShow(final AlertDialog dialog, View layout, int dialogId) {
        if (dialogId == 1212) {
            LinearLayout layout1 = layout.findViewById(R.id.view_policy_layout);
            fillTextViews(layout1, policyLines);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * A top refresh reloads from index 0 as many rows as are already loaded, or 10 when nothing is
     * shown yet. With 30 rows loaded, it asks for 30 rows from index 0, so the list keeps its
     * length. A bottom refresh keeps the start index that parseResponse set, so it fetches the
     * next page.
     */
    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        if (direction == SwipyRefreshLayoutDirection.TOP) {
            pagination.setStartIndex(0);
            pagination.setCount(displayedTrfs.size() > 0 ? allTrfs.size() : 10);
            new SearchRequest(this, filter, pagination, 18, true);
        } else {
            new SearchRequest(this, filter, pagination, 18, true);
        }
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Clears any search narrowing by showing every loaded row again.
     */
    @Override
    public void hideLoading() {
        displayedTrfs.clear();
        displayedTrfs.addAll(allTrfs);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setRefreshing(boolean b) {
        loading = b;
    }

    /**
     * As in TravelRequestsFragment, the search state mirrors the refreshing flag.
     */
    public boolean isSearchActive() {
        return loading;
    }

    // With isOffline the body is a bare JSON array; otherwise an object holding "count" and "result".
    void parseResponse(String responseBody, boolean isOffline) {
        try {
            JSONArray jsonArray = null;
            if (isOffline) {
                jsonArray = new JSONArray(responseBody);
                // Offline bodies always replace both lists, whatever the start index.
                displayedTrfs.clear();
                allTrfs.clear();
                if (jsonArray.length() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    scrollTopButton.setVisibility(View.GONE);
                    showEmptyState();
                } else {
                    emptyLayout.setVisibility(View.GONE);
                }
                if (jsonArray.length() == 0) {
                    exportView.setVisibility(View.GONE);
                } else {
                    exportView.setVisibility(View.VISIBLE);
                }
            } else {
                JSONObject jsonObject = new JSONObject(responseBody);
                pagination.setTotal(jsonObject.getInt("count"));
                totalCount = jsonObject.getInt("count");
                if (totalCount == 0) {
                    exportView.setVisibility(View.GONE);
                } else {
                    exportView.setVisibility(View.VISIBLE);
                }
                // Statuses are requested only while none are loaded; the reply returns as type 51.
                if (statuses.size() == 0) {
                    new CustomStatusRequest(this, "2", 51);
                }
                jsonArray = jsonObject.getJSONArray("result");
            }
            if (pagination.getStartIndex() == 0) {
                displayedTrfs.clear();
                allTrfs.clear();
            }
            // For offline bodies this still uses the last online count, because only the online
            // branch sets totalCount.
            if (totalCount == 0) {
                emptyLayout.setVisibility(View.VISIBLE);
                scrollTopButton.setVisibility(View.GONE);
                showEmptyState();
            } else {
                emptyLayout.setVisibility(View.GONE);
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                TRFModel formsModel = new TRFModel();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                JSONObject itemDetails = jsonObject.getJSONObject("object_data");
                formsModel.setTrfName(itemDetails.getString("name"));
                formsModel.setRequestor(jsonObject.getJSONObject("requestor").getString("name"));
                formsModel.setStatus(itemDetails.getString("custom_trf_status"));
                formsModel.setTwf_id(jsonObject.getString("twf_id"));
                formsModel.setTrfId(AppUtils.jsonStringOrNull(jsonObject, "resource_id"));
                formsModel.setContact_travel_admin(itemDetails.getBoolean("contact_travel_admin"));
                formsModel.setContact_city_admin(itemDetails.getBoolean("contact_city_admin"));
                formsModel.setCreatedDate(AppUtils.utcToLocalDateTime(jsonObject.getString("created_on")));
                formsModel.setDescription(itemDetails.getString("description"));
                int tripCount = 0;
                try {
                    // A missing or non-numeric "number_of_trips" makes parseInt throw, and the row
                    // keeps 0 trips.
                    tripCount = Integer.parseInt(AppUtils.jsonStringOrNull(itemDetails, "number_of_trips"));
                } catch (Exception ignored) {
                }
                formsModel.setNumberOfTrip(tripCount);
                JSONObject policy = AppUtils.jsonObjectOrNull(itemDetails, "policy_json");
                // An empty policy_json object leaves the row without the policy flag.
                if (policy != null && policy.keys().hasNext()) {
                    formsModel.setPolicy(true);
                    // Collect every "msg" nested in the policy_json entries
                    try {
                        Iterator<String> jsonKeys = policy.keys();
                        while (jsonKeys.hasNext()) {
                            String next = jsonKeys.next();
                            JSONArray array = AppUtils.jsonArrayOrNull(policy, String.valueOf(next));
                            if (array != null) {
                                for (int j = 0; j < array.length(); j++) {
                                    JSONObject jsonObject1 = array.getJSONObject(j);
                                    // This reuses jsonObject for the inner object; the row's own
                                    // object is not read again in this pass.
                                    jsonObject = jsonObject1.getJSONObject(String.valueOf(jsonObject1.keys().next()));
                                    Iterator<String> polKeys = jsonObject.keys();
                                    while (polKeys.hasNext()) {
                                        jsonObject1 = jsonObject.getJSONObject(polKeys.next());
                                        String value = AppUtils.jsonStringOrNull(jsonObject1, "msg");
                                        if (value != null) {
                                            formsModel.getPolicyArray().add(value);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                displayedTrfs.add(formsModel);
                allTrfs.add(formsModel);
            }
        } catch (Exception ignored) {
        }
        adapter.notifyDataSetChanged();
        // The next page starts after the rows now loaded. With 10 rows loaded and a page of 10
        // appended, the next request starts at 20.
        pagination.setStartIndex(allTrfs.size());
        // Also stops the spinner, since updateSwipeDirection calls setRefreshing(false).
        updateSwipeDirection();
    }

    /**
     * Only the status view is styled. The row's status is a JSON string whose "id" is matched
     * against the loaded statuses. The tag style is reapplied on every pass, so the last pass
     * shows the matched value and color, or empty strings if nothing matched. With no statuses
     * loaded, the view is left as it is.
     */
    @Override
    public void onItemBound(int position, View view) {
        int resId = view.getId();
        TRFModel bean = displayedTrfs.get(position);
        if (resId == R.id.text_status) {
            TextView textView = (TextView) view;
            if (statuses != null) {
                String statusValue = "";
                String statusColor = "";
                for (int i = 0; i < statuses.size(); i++) {
                    try {
                        JSONObject jsonObject = new JSONObject(bean.getStatus());
                        String id = AppUtils.jsonStringOrNull(jsonObject, "id");
                        if (id != null) {
                            StatusModel statusModel = statuses.get(i);
                            if (id.equals(statusModel.getId())) {
                                statusValue = statusModel.getValue();
                                statusColor = statusModel.getColor();
                            }
                        }
                        UiUtils.applyTagStyle(getContext(), textView, statusValue, statusColor);
                        textView.setTextColor(getResources().getColor(R.color.white));
                    } catch (JSONException ignored) {
                    }
                }
            }
        }
    }

    /**
     * While more pages remain, both pull directions are allowed, so pulling up at the bottom
     * fetches the next page. Otherwise only a top refresh is allowed.
     */
    public void updateSwipeDirection() {
        swipeRefresh.setRefreshing(false);
        if (pagination.isMore()) {
            swipeRefresh.setDirection(SwipyRefreshLayoutDirection.BOTH);
        } else {
            swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
        }
    }

    @Override
    public String getFilterContentType() {
        return getContentType();
    }

    @Override
    public String getContentType() {
        return filter;
    }

    /**
     * Stores the lines for onDialogShow, then opens dialog 1212 with a plural title when there is
     * more than one line. A null list makes size() throw, and the NullPointerException is
     * swallowed, so no dialog opens.
     */
    @Override
    public void onPoliciesClicked(ArrayList<String> policies) {
        try {
            policyLines = policies;
            String title = policyLines.size() > 1 ? getString(R.string.text_policy_title_plural, policyLines.size(), moduleTitle) : getString(R.string.text_policy_title_singular, policyLines.size(), moduleTitle);
            new CustomDialogBuilder(getContext(), this, 1212, title, null, R.layout.layout_policy, getString(R.string.action_dismiss));
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Filters allTrfs by a case-insensitive substring match on the name; rows with no name are
     * skipped. For example, "abc" matches "Trip ABC 2". An empty query matches every named row.
     * Because displayedTrfs is cleared first, an exception inside the loop leaves the list holding
     * only the rows matched so far.
     */
    @Override
    public void setSearchQuery(String query) {
        try {
            displayedTrfs.clear();
            for (int i = 0; i < allTrfs.size(); i++) {
                if (allTrfs.get(i).getTrfName() != null && allTrfs.get(i).getTrfName().toLowerCase().contains(query.toLowerCase())) {
                    displayedTrfs.add(allTrfs.get(i));
                }
            }
            adapter.notifyDataSetChanged();
            if (displayedTrfs.size() == 0) {
                emptyLayout.setVisibility(View.VISIBLE);
                scrollTopButton.setVisibility(View.GONE);
                showEmptyState();
            } else {
                emptyLayout.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void showError(String message) {
        if (countText != null) {
            countText.setText(message);
        }
    }

    /**
     * The message is treated as a bare JSON array of rows, the same as an offline body.
     */
    @Override
    public void showMessage(String message) {
        if (message != null) {
            parseResponse(message, true);
        }
    }

    @Override
    public void setPage(int page) {
    }

    @Override
    public void onLoadMore() {
    }

    /**
     * Request 354 returns a ready response body under "content_type" together with a new
     * Pagination. That body is parsed as offline, and the filter chips are redrawn from the new
     * query. For any other request code, RESULT_OK triggers a top reload; this covers the create
     * screen, opened with 111 or 46.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 354) {
            if (resultCode == Activity.RESULT_OK) {
                String jsonResult = data.getStringExtra("content_type");
                if (jsonResult != null) {
                    pagination = data.getParcelableExtra("pagination");
                    try {
                        parseResponse(jsonResult, true);
                        renderFilterTags();
                    } catch (Exception ex) {
                    }
                }
            }
        } else {
            if (resultCode == Activity.RESULT_OK) {
                swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
                swipeRefresh.setRefreshing(true);
                onRefresh(swipeRefresh.getDirection());
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_create) {
            startActivityForResult(new Intent(getActivity(), CreateTRFNew.class), 111);
        } else if (id == R.id.export) {
            // Asks for pagination total rows, or 50 while the total is still -1. The reply returns
            // as type 172.
            new DownloadListener2(this, filter, pagination.getTotal() == -1 ? 50 : pagination.getTotal(), 172, true, pagination.getQuery());
        } else if (id == R.id.top) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        displayedTrfs = new ArrayList<>();
        allTrfs = new ArrayList<>();
        pagination = new Pagination();
        // The pagination must exist before the query is copied into it.
        if (getArguments() != null && getArguments().getString("query") != null) {
            pagination.setQuery(getArguments().getString("query"));
        }
        statuses = new ArrayList<>();
        loadInitialConfig();
        if (getArguments() != null) {
            filter = getArguments().getString("filter");
            showHistory = getArguments().getBoolean("history");
        }
        // Used in the empty-state text and in the policy dialog titles.
        moduleTitle = AppUtils.getFlexText("3", getString(R.string.title_module_travel));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_add_filter_fragment, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for renderFilterTags, which inflates chips outside this method.
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_trf, container, false);
        emptyText = view.findViewById(R.id.text_empty);
        emptyLayout = view.findViewById(R.id.ll_empty);
        emptySubtitle = view.findViewById(R.id.text_empty2);
        scrollTopButton = view.findViewById(R.id.top);
        scrollTopButton.setVisibility(View.GONE);
        scrollTopButton.setOnClickListener(this);
        countText = view.findViewById(R.id.count);
        exportView = view.findViewById(R.id.export);
        exportView.setOnClickListener(this);
        recyclerView = view.findViewById(R.id.recycler_expenses);
        // The recycler view handles showing emptyLayout when it has no rows, while parseResponse
        // and setSearchQuery also set its visibility directly.
        recyclerView.setEmptyView(emptyLayout);
        filterLayout = view.findViewById(R.id.ll_filter);
        setupRecycler();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Starts the next-page load when the last loaded row comes into view, more pages
                // remain and no refresh is running. The check compares against allTrfs, so while a
                // search narrows the list the bottom of the filtered rows may not trigger it.
                int lastVisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                if (lastVisible + 1 == allTrfs.size() && pagination.isMore() && !swipeRefresh.isRefreshing()) {
                    swipeRefresh.setDirection(SwipyRefreshLayoutDirection.BOTTOM);
                    swipeRefresh.setRefreshing(true);
                    onRefresh(swipeRefresh.getDirection());
                }

                int firstVisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                // The scroll-to-top button appears once the list is scrolled past its second row.
                if (displayedTrfs.size() > 1 && firstVisible > 1) {
                    scrollTopButton.setVisibility(View.VISIBLE);
                } else {
                    scrollTopButton.setVisibility(View.GONE);
                }
            }
        });
        // Assigned after the scroll listener is added; the listener reads it only when a scroll
        // event fires later.
        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.accent);
        swipeRefresh.setOnRefreshListener(this);
        // Posted so the first top load starts after layout and its spinner is visible.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
                swipeRefresh.setRefreshing(true);
                onRefresh(swipeRefresh.getDirection());
            }
        });
        Button buttonCreate = view.findViewById(R.id.button_create);
        buttonCreate.setVisibility(View.GONE);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The result of this request (46) comes back through the non-354 branch of
        // onActivityResult, which reloads from the top.
        if (item.getItemId() == R.id.action_add) {
            startActivityForResult(new Intent(getActivity(), CreateTRFNew.class), 46);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(TrfListFragment.class.getSimpleName());
    }

    @Override
    public void onRefresh() {

    }

    /**
     * Public entry for reloading from the top; it sets the direction and spinner the same way a
     * user pull would.
     */
    public void refresh() {
        swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
        swipeRefresh.setRefreshing(true);
        onRefresh(SwipyRefreshLayoutDirection.TOP);
    }

    @Override
    public Pagination getPagination() {
        return pagination;
    }

    /**
     * Type 18 is a page of search results, 51 is the status list and 172 is the export reply.
     */
    @Override
    public void onItemChanged(Object object, int type) {
        if (type == 18) {
            ApiResponse response = (ApiResponse) object;
            if (response.getStatusCode() == 200) {
                parseResponse(response.getResponseBody(), false);
                try {
                    // After parsing, any "searchString" in the offline query is applied to the new
                    // rows. When the query is "{}", countText shows the total count. Any exception
                    // here, such as an offline query that is not JSON, skips both steps without
                    // undoing the parse.
                    String offlineCount = AppUtils.jsonStringOrNull(new JSONObject(response.getResponseBody()), "count");
                    JSONObject jsonObject = new JSONObject(getPagination().getOfflineQuery());
                    if (jsonObject.has("searchString")) {
                        String query = jsonObject.getString("searchString");
                        setSearchQuery(query);
                    }
                    if (pagination.getQuery().equals("{}")) {
                        showError(getString(R.string.text_pagination_count, offlineCount));
                    }
                } catch (Exception ignored) {
                }
            } else {
                // An error status only stops the spinner and resets the allowed pull directions;
                // the loaded rows stay.
                updateSwipeDirection();
            }
        } else if (type == 51) {
            ApiResponse response = (ApiResponse) object;
            if (response.getStatusCode() == 200) {
                try {
                    JSONArray jsonArray = new JSONArray(response.getResponseBody());
                    // New statuses are appended, and the redraw lets onItemBound color the status
                    // tags that were bound before they arrived.
                    statuses.addAll(StatusModel.getStatuses(jsonArray));
                    adapter.notifyDataSetChanged();
                } catch (JSONException ignored) {
                }
            }
        } else if (type == 172) {
            ApiResponse response = (ApiResponse) object;
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                    if (jsonObject.has("link")) {
                        // A "link" in the reply is downloaded and opened as an .xlsx file, but
                        // only while an activity is attached; otherwise the reply's message is
                        // shown.
                        if (getActivity() != null)
                            DocumentOpener.downloadAndOpen(getActivity(), jsonObject.getString("link"), ".xlsx");
                    } else {
                        UiUtils.showToast(getActivity(), response.getMessage());
                    }
                } catch (JSONException e) {
                }
            } else {
                UiUtils.showToast(getActivity(), response.getMessage());
            }
        }
    }

    /**
     * Reports the number of shown rows, not a page index.
     */
    @Override
    public int getPage() {
        return displayedTrfs.size();
    }

    @Override
    public void setPagination(Pagination pagination) {
        this.pagination = pagination;
    }
}
