/*
 * Shows a paginated, searchable list of travel request records inside a swipe-to-refresh list,
 * with export, create, policy-dialog and filter-tag features. onCreateView posts a top refresh,
 * and onRefresh sends a SearchRequest tagged 18 using the shared Pagination object. onItemChanged
 * then routes each response by page id: 18 for list pages, 51 for statuses, 81 for a removal and
 * 172 for an export link. allTrfs holds every record loaded so far, while displayedTrfs is the
 * subset the adapter shows after any name search. onCreate must run before the posted refresh
 * because it creates the Pagination and the status list that later callbacks read.
 */
package com.melrodex.android.v2.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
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
import com.melrodex.android.v2.activity.TRFNEWGENERICWORKFLOWActivity;
import com.melrodex.android.v2.activity.TravelRequestsActivity;
import com.melrodex.android.v2.adapters.TrfListAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.framework.ui.widget.EmptySupportRecyclerView;
import com.melrodex.models.Pagination;
import com.melrodex.models.StatusModel;
import com.melrodex.models.TRFModel;
import com.melrodex.utils.CustomDialogBuilder;
import com.melrodex.utils.DocumentOpener;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import app.callbacks.ItemChangeListener;
import app.callbacks.PaginatedView;
import app.category.ApiResponse;
import app.request.CustomStatusRequest;
import app.request.DownloadListener2;
import app.request.SearchRequest;
import api.parser.TrfParser;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for refresh, click, response, pagination, policy and dialog callbacks, so
 * every request and view event comes back to this one object and its shared lists.
 */
public class TravelRequestsFragment extends Fragment implements SwipyRefreshLayout.OnRefreshListener, ItemChangeListener, View.OnClickListener, PaginatedView, TrfListAdapter.PolicyClickListener, CustomDialogBuilder.DialogShowCallback {

    private EmptySupportRecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    /**
     * The adapter is bound to this exact list, so it is only cleared and refilled in place and
     * never reassigned.
     */
    private ArrayList<TRFModel> displayedTrfs = new ArrayList<>();
    /**
     * Holds the "count" from the last successful page-18 response, or -1 before any arrives, and
     * drops by one on each successful removal.
     */
    private int totalCount = -1;
    /**
     * When true, a top refresh replaces the query with the success-status ids, and each parsed
     * record is marked shown.
     */
    public boolean withStatusFilter = false;
    SwipyRefreshLayout swipeRefresh;
    private Pagination pagination;

    private String filterType;
    /**
     * Mirrors the last value passed to setRefreshing and is exposed through isSearchActive.
     */
    boolean searchActive = false;
    TextView countText;
    TextView exportText;
    TextView emptyText;
    LayoutInflater inflater;
    String moduleTitle = "";
    LinearLayout emptyLayout, filterLayout;
    /**
     * Read from the "history" argument; it hides the create button, picks the empty-state text and
     * sets the "edit" extra for workflow launches.
     */
    private boolean historyMode;

    TextView emptySubtitleText;
    FloatingActionButton scrollTopButton;
    /**
     * Used as the position to delete from both displayedTrfs and allTrfs when a page-81 response
     * succeeds.
     */
    private int removeIndex;
    /**
     * Position in displayedTrfs that startTrfActivity and startWorkflowActivity read to choose the
     * record they launch.
     */
    public int selectedIndex;
    /**
     * Filled from page-51 responses and scanned by onRefresh to build the success-status query.
     */
    public ArrayList<StatusModel> statuses;
    /**
     * Every record loaded across all pages; it is the source for search filtering, for the next
     * start index and for the end-of-list check in the scroll listener.
     */
    private ArrayList<TRFModel> allTrfs = new ArrayList<>();

    /**
     * Kept by onPolicyClick so onDialogShow can render the messages once the dialog's view exists.
     */
    private ArrayList<String> policyMessages;

    /**
     * Each factory method stores the fragment it builds here before returning it.
     */
    public static TravelRequestsFragment lastInstance;


    /**
     * Rebuilds the tag row from the pagination query text, which is parsed as a JSON object
     * mapping each key to an array of values; each value gets one tag reading key, line separator,
     * value. For example, {"city":["A","B"]} yields two tags. If a key's value is not an array,
     * the exception stops the loop, and the tags added so far stay on screen.
     */
    private void renderFilterTags() {
        filterLayout.removeAllViews();

        HorizontalScrollView filterScrollView = null;

        // getView is null before the view is created or after it is destroyed; in that case tags
        // are still added, but the scroll view's visibility is left alone.
        if (getView() != null) {
            filterScrollView = getView().findViewById(R.id.horizontal_scroll);
            filterScrollView.setVisibility(View.GONE);
        }

        if (pagination.getQueryText() != null) {
            try {
                JSONObject queryObject = new JSONObject(pagination.getQueryText());
                Iterator<String> iter = queryObject.keys();
                if (filterScrollView != null) {
                    if (iter.hasNext()) {
                        filterScrollView.setVisibility(View.VISIBLE);
                    }
                }

                while (iter.hasNext()) {
                    String key = iter.next();
                    JSONArray values = queryObject.getJSONArray(key);
                    for (int i = 0; i < values.length(); i++) {
                        // The tag is inflated without a parent, so layout params are set by hand,
                        // with a right margin of 20 pixels between tags.
                        View filterLayoutView = inflater.inflate(R.layout.layout_fragment_filter, null);
                        TextView tagText = filterLayoutView.findViewById(R.id.text_tag);
                        String finalValue = values.getString(i);
                        tagText.setText(key + MelrodexUtils.lineSeparator() + finalValue);
                        LinearLayout.LayoutParams filterParam = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                        filterParam.rightMargin = 20;
                        filterLayoutView.setLayoutParams(filterParam);

                        filterLayout.addView(filterLayoutView);
                    }
                }
            } catch (JSONException e) {
                //swallow
            }
        }
    }


    /**
     * Called from onCreate; its response comes back through onItemChanged tagged with the id
     * passed here.
     */
    private void loadStatuses() {
        new CustomStatusRequest(this, "1", 25);
    }

    /**
     * Arguments are read back in onCreate: "filter" becomes filterType and "history" becomes
     * historyMode.
     */
    public static TravelRequestsFragment newInstance(String content_type) {
        lastInstance = new TravelRequestsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("filter", content_type);
        bundle.putBoolean("history", false);
        lastInstance.setArguments(bundle);
        return lastInstance;
    }

    /**
     * The extra "query" argument becomes the pagination query in onCreate, so the first load is
     * already filtered.
     */
    public static TravelRequestsFragment newInstanceWithQuery(String content_type, String query) {
        lastInstance = new TravelRequestsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("filter", content_type);
        bundle.putBoolean("history", false);
        bundle.putString("query", query);
        lastInstance.setArguments(bundle);
        return lastInstance;
    }

    /**
     * Same as newInstance except that the caller chooses history mode.
     */
    public static TravelRequestsFragment newInstanceWithHistory(String content_type, boolean showHistory) {
        lastInstance = new TravelRequestsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("filter", content_type);
        bundle.putBoolean("history", showHistory);
        lastInstance.setArguments(bundle);
        return lastInstance;
    }


    /**
     * Picks one of two empty messages depending on historyMode; both need moduleTitle, which
     * onCreate sets.
     */
    private void showEmptyState() {
        if(!historyMode){
            emptyText.setText(getString(R.string.empty_list_travel_text1, moduleTitle));
        }else{
            emptyText.setText(getString(R.string.empty_list_travel_text2, moduleTitle));
        }

        emptySubtitleText.setText(getString(R.string.module_empty_list_text, MelrodexUtils.getFlexText("3", getString(R.string.title_module_travel_req))));
    }

    private RecyclerView.LayoutManager layoutManager;

    /**
     * On the first call, builds the layout manager, adapter and divider; later calls only notify
     * the existing adapter, so the divider is never added twice.
     */
    private void setupRecyclerView() {
        if (adapter == null) {
            recyclerView.setHasFixedSize(true);

            if (getActivity() != null) {
                layoutManager = new LinearLayoutManager(getActivity(),
                        LinearLayoutManager.VERTICAL,
                        false);
            }

            recyclerView.setLayoutManager(layoutManager);

            // The adapter receives displayedTrfs itself, so later changes to that list show up
            // after a notify call.
            adapter = new TrfListAdapter(this, displayedTrfs);
            recyclerView.setAdapter(adapter);

            DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(
                    recyclerView.getContext(),
                    LinearLayoutManager.VERTICAL
            );
            recyclerView.addItemDecoration(mDividerItemDecoration);

        } else {
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Fills the policy dialog with the stored messages and makes its positive button dismiss the
     * dialog.
     */
    @Override
    public void onDialogShow(final AlertDialog dialog, View view, int viewType) {
        // 1213 is the id passed in onPolicyClick.
        if (viewType == 1213) {
            LinearLayout viewPolicyLayout = view.findViewById(R.id.view_policy_layout);

            renderPolicyMessages(viewPolicyLayout, policyMessages);

            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            }
                    );
        }
    }

    /**
     * A top pull restarts from index 0 and asks for as many records as are already loaded, so
     * nothing the user had scrolled to is lost. For example, with 35 records loaded the request is
     * start 0, count 35; with none loaded it is 10. Any other direction reuses the pagination
     * unchanged; its start index was already moved to allTrfs.size() by the last page-18 response,
     * so the next page is appended. Responses arrive in onItemChanged as page 18.
     */
    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        if (direction == SwipyRefreshLayoutDirection.TOP) {
            pagination.setStartIndex(0);

            if (allTrfs.size() > 0) {
                pagination.setCount(allTrfs.size());
            } else {
                pagination.setCount(10);
            }

            // The query is rebuilt from scratch, replacing any earlier query; with no success
            // statuses it becomes "{}".
            if(withStatusFilter){
                // restrict the query to the success statuses
                JSONObject queryObject = new JSONObject();
                JSONArray successIds = new JSONArray();
                for (StatusModel model:statuses) {
                    if(model.isSuccess()){
                        // For example, success statuses with ids 4 and 7 give the query
                        // {"26":[4,7]}.
                        successIds.put(model.getId());
                    }
                }
                if (successIds.length() > 0) {
                    try {
                        queryObject.put("26", successIds);
                    } catch (JSONException e) {
                        //swallow
                    }
                }
                pagination.setQuery(queryObject.toString());
            }
            new SearchRequest(this, filterType, pagination, 18);
        } else {
            new SearchRequest(this, filterType, pagination, 18);
        }
    }

    /**
     * Parses the record's status string as JSON and reads "is_success_status"; a bad position, a
     * null or malformed string, or a missing key all return false.
     */
    public boolean isStatusSuccess(int position) {
        try {
            JSONObject statusObject = new JSONObject(displayedTrfs.get(position).getStatus());
            return statusObject.getBoolean("is_success_status");
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isSearchActive() {
        return searchActive;
    }

    /**
     * Delegates to getContentType, so both return the "filter" argument.
     */
    @Override
    public String getFilterContentType() {
        return getContentType();
    }

    @Override
    public void setPage(int page) {

    }

    @Override
    public void onRefresh() {

    }

    /**
     * Builds the launch from the record at selectedIndex in displayedTrfs. "trf_id" is added only
     * for the "update" action, "submitted" only for completed records and "approvedAmount" only
     * when it is not null. The action must not be null, because equals is called on it.
     */
    public void startTrfActivity(String action) {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), TravelRequestsActivity.class);

            if (action.equals("update")) {
                intent.putExtra("trf_id", displayedTrfs.get(selectedIndex).getTrfId());
            }

            intent.putExtra("action", action);

            if (displayedTrfs.get(selectedIndex).isCompleted()) {
                intent.putExtra("submitted", true);
            }

            if (displayedTrfs.get(selectedIndex).getApprovedAmount() != null) {
                intent.putExtra("approvedAmount", displayedTrfs.get(selectedIndex).getApprovedAmount());
            }

            // Started through the host activity, so result code 19 reaches the activity's
            // onActivityResult.
            getActivity().startActivityForResult(intent, 19);
        }
    }

    /**
     * When isEmployee is false, "edit" follows historyMode and "employee" is set to true; when it
     * is true, "edit" is false and no "employee" extra is added.
     */
    public void startWorkflowActivity(boolean isEmployee) {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), TRFNEWGENERICWORKFLOWActivity.class);

            intent.putExtra("trf_id", displayedTrfs.get(selectedIndex).getTrfId());
            if(!isEmployee){
                intent.putExtra("edit", historyMode);
                intent.putExtra("employee", true);
            }else{
                intent.putExtra("edit", false);
            }

            getActivity().startActivityForResult(intent, 19);
        }
    }

    @Override
    public String getContentType() {
        return filterType;
    }

    /**
     * Rebuilds displayedTrfs from allTrfs, keeping records whose name contains the query, ignoring
     * case; records with a null name are skipped. For example, "pune" matches "Trip to Pune", and
     * an empty query keeps every named record.
     */
    @Override
    public void setSearchQuery(String query) {
        try {
            displayedTrfs.clear();
            for (int i = 0; i < allTrfs.size(); i++) {
                if (allTrfs.get(i).getTrfName() != null) {
                    if (allTrfs.get(i).getTrfName().toLowerCase().contains(query.toLowerCase())) {
                        displayedTrfs.add(allTrfs.get(i));
                    }
                }
            }

            adapter.notifyDataSetChanged();

            // An empty result shows the empty layout and hides the scroll-to-top button.
            if (displayedTrfs.size() == 0) {
                emptyLayout.setVisibility(View.VISIBLE);
                scrollTopButton.setVisibility(View.GONE);
                showEmptyState();
            } else {
                emptyLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            //swallow
        }
    }

    /**
     * Writes into the count line; onItemChanged also uses this to show the total record count.
     */
    @Override
    public void showError(String errorMessage) {
        if (errorMessage != null && countText != null) {
            countText.setText(errorMessage);
        }
    }

    /**
     * Treats the message as a JSON array of records and replaces both lists with it. Text that is
     * not a JSON array fails before the lists are cleared, so they stay as they were.
     */
    @Override
    public void showMessage(String message) {
        if (message != null) {
            try {
                JSONArray cachedJsonObject = new JSONArray(message);

                displayedTrfs.clear();
                allTrfs.clear();
                for (int i = 0; i < cachedJsonObject.length(); i++) {
                    TRFModel trf = TrfParser.parseTrf(cachedJsonObject.getJSONObject(i));
                    allTrfs.add(trf);
                }
                displayedTrfs.clear();
                displayedTrfs.addAll(allTrfs);
                adapter.notifyDataSetChanged();

                if (displayedTrfs.size() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    scrollTopButton.setVisibility(View.GONE);
                    showEmptyState();
                } else {
                    emptyLayout.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                //Swallow
            }
        }

    }

    /**
     * Restores every loaded record, undoing any search filter.
     */
    @Override
    public void hideLoading() {
        displayedTrfs.clear();
        displayedTrfs.addAll(allTrfs);
        adapter.notifyDataSetChanged();
    }

    /**
     * Stores the flag only; the swipe spinner itself is not touched here.
     */
    @Override
    public void setRefreshing(boolean isRefreshing) {
        searchActive = isRefreshing;
    }

    /**
     * Stops the spinner and allows pulling from the bottom only while the pagination reports more
     * records.
     */
    public void updateSwipeDirection() {
        swipeRefresh.setRefreshing(false);
        if (pagination.isMore()) {
            swipeRefresh.setDirection(SwipyRefreshLayoutDirection.BOTH);
        } else {
            swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
        }
    }

    /**
     * Runs the same path as a manual pull from the top, with the spinner shown.
     */
    public void refresh() {
        swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
        swipeRefresh.setRefreshing(true);
        onRefresh(SwipyRefreshLayoutDirection.TOP);
    }

    /**
     * Left empty, because loading the next page is driven by the scroll listener in onCreateView.
     */
    @Override
    public void onLoadMore() {
    }

    /**
     * Chooses the plural title for more than one message and the singular one otherwise, including
     * zero. It then opens a dialog with view type 1213 that onDialogShow fills in. A null list
     * fails at size(); the exception is caught and no dialog appears.
     */
    @Override
    public void onPolicyClick(ArrayList<String> policyMessages) {
        try {
            String message;
            this.policyMessages = policyMessages;

            if (policyMessages.size() > 1) {
                message = getString(R.string.text_policy_title_plural, policyMessages.size(), moduleTitle);
            } else {
                message = getString(R.string.text_policy_title_singular, policyMessages.size(), moduleTitle);
            }

            new CustomDialogBuilder(
                    getContext(),
                    this,
                    1213,
                    message,
                    null,
                    R.layout.layout_policy,
                    getString(R.string.action_dismiss
                    )
            );
        } catch (NullPointerException e) {
            //Swallow
        }
    }

    /**
     * Adds one inflated row per message; a null list leaves the container empty.
     */
    private void renderPolicyMessages(LinearLayout viewPolicyLayout, ArrayList<String> policyMessages) {
        viewPolicyLayout.removeAllViews();

        if (policyMessages != null) {

            for (int i = 0; i < policyMessages.size(); i++) {
                View linearPolicyMessages = LayoutInflater.from(getContext()).inflate(R.layout.aa_item_policy_message, null);

                TextView text = linearPolicyMessages.findViewById(R.id.text);
                text.setText(policyMessages.get(i));

                viewPolicyLayout.addView(linearPolicyMessages);
            }

        }
    }

    /**
     * Replaces the shared object, so the next refresh, export and filter-tag pass all use it.
     */
    @Override
    public void setPagination(Pagination pagination) {
        this.pagination = pagination;
    }

    /**
     * Returns how many records are shown, which can be fewer than were loaded while a search is
     * applied.
     */
    @Override
    public int getPage() {
        return displayedTrfs.size();
    }

    @Override
    public Pagination getPagination() {
        return pagination;
    }

    /**
     * Request 354 carries a JSON array of records in the "content_type" extra and a Pagination in
     * the "pagination" extra; both lists are replaced, and the filter tags are redrawn. Any other
     * request that returns RESULT_OK triggers a top refresh instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 354) {
            if (resultCode == Activity.RESULT_OK) {
                String paginatedResultString = data.getStringExtra("content_type");

                if (paginatedResultString != null) {
                    // The pagination is replaced before parsing, so renderFilterTags reads the new
                    // query.
                    pagination = data.getParcelableExtra("pagination");

                    try {
                        JSONArray cachedJsonObject = new JSONArray(paginatedResultString);
                        displayedTrfs.clear();
                        allTrfs.clear();

                        for (int i = 0; i < cachedJsonObject.length(); i++) {
                            TRFModel trf = TrfParser.parseTrf(cachedJsonObject.getJSONObject(i));
                            allTrfs.add(trf);
                        }
                        displayedTrfs.addAll(allTrfs);
                        adapter.notifyDataSetChanged();
                        renderFilterTags();
                    } catch (Exception e) {
                        //Swallow
                    }
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
            swipeRefresh.setRefreshing(true);
            onRefresh(swipeRefresh.getDirection());
        }
    }

    /**
     * Handles the scroll-to-top button, the export link and the create button.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top:
                recyclerView.smoothScrollToPosition(0);
                break;
            case R.id.export:
                // Asks to export the server's total, or 50 when the total is still -1; for
                // example, a total of 120 exports 120. The response comes back as page 172.
                new DownloadListener2(this, filterType, pagination.getTotal() == -1 ? 50 : pagination.getTotal(), 172, false, pagination.getQuery());
                break;
            case R.id.button_create:
                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity(), CreateTRFNew.class);
                    // Started through the host activity with request code 111, so the result goes
                    // to the activity's onActivityResult.
                    getActivity().startActivityForResult(intent, 111);
                }
                break;
        }
    }

    /**
     * The Pagination must be created before the "query" argument can be stored in it, and the
     * status list must exist before any status response appends to it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        pagination = new Pagination();
        if (getArguments() != null && getArguments().getString("query") != null) {
            pagination.setQuery(getArguments().getString("query"));
        }

        statuses = new ArrayList<>();

        loadStatuses();

        if (getArguments() != null) {
            filterType = getArguments().getString("filter");
            historyMode = getArguments().getBoolean("history", false);
        }

        // Must be set before showEmptyState or onPolicyClick use it.
        moduleTitle = MelrodexUtils.getFlexText("3", getString(R.string.title_module_travel));
    }

    /**
     * Keeps the inflater for renderFilterTags, binds the views, sets up the list and its scroll
     * handling, then posts the first load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        final View view = inflater.inflate(R.layout.fragment_trf, container, false);
        emptyText = view.findViewById(R.id.text_empty);
        emptyLayout = view.findViewById(R.id.ll_empty);
        emptySubtitleText = view.findViewById(R.id.text_empty2);
        scrollTopButton = view.findViewById(R.id.top);
        scrollTopButton.setVisibility(View.GONE);
        scrollTopButton.setOnClickListener(this);

        countText = view.findViewById(R.id.count);

        exportText = view.findViewById(R.id.export);
        exportText.setOnClickListener(this);

        recyclerView = view.findViewById(R.id.recycler_expenses);
        filterLayout = view.findViewById(R.id.ll_filter);

        // The recycler view shows emptyLayout itself whenever the list has no items.
        recyclerView.setEmptyView(emptyLayout);
        setupRecyclerView();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // load the next page once the last loaded item is visible
                if ((((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition() + 1) == allTrfs.size() && pagination.isMore() && !swipeRefresh.isRefreshing()) {
                    // For example, with 20 records loaded, last visible position 19 gives 19 + 1 =
                    // 20, which triggers a bottom load. The isRefreshing check stops a second
                    // request while one is still running.
                    swipeRefresh.setDirection(SwipyRefreshLayoutDirection.BOTTOM);
                    swipeRefresh.setRefreshing(true);

                    onRefresh(swipeRefresh.getDirection());
                }

                // Shows scroll-to-top once the first visible position is past 1 and there is more
                // than one record.
                if (displayedTrfs.size() > 1 && ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() > 1) {
                    scrollTopButton.setVisibility(View.VISIBLE);
                } else {
                    scrollTopButton.setVisibility(View.GONE);
                }

            }
        });

        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.accent);
        swipeRefresh.setOnRefreshListener(this);
        // Posted so that it runs after the layout is attached, letting the spinner show; it
        // performs the first top load.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
                swipeRefresh.setRefreshing(true);
                onRefresh(swipeRefresh.getDirection());
            }
        });

        Button createTRFButton = view.findViewById(R.id.button_create);
        createTRFButton.setText(MelrodexUtils.getFlexText("64", getString(R.string.text_create_travel)));
        // History mode hides the create button.
        if (historyMode) {
            createTRFButton.setVisibility(View.GONE);
        } else {
            createTRFButton.setVisibility(View.VISIBLE);
        }
        createTRFButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(TravelRequestsFragment.class.getSimpleName());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Routes each response by the page id its request was sent with.
     */
    @Override
    public void onItemChanged(Object object, int pageId) {
        if (pageId == 18) {
            // A successful page-18 response carries the total under "count" and the page's records
            // under "result".
            if (((ApiResponse) object).getStatusCode() == 200) {
                try {
                    TRFModel trf;

                    JSONObject jsonObject = new JSONObject(((ApiResponse) object).getResponseBody());
                    pagination.setTotal(jsonObject.getInt("count"));
                    totalCount = jsonObject.getInt("count");
                    // If no statuses have loaded yet, they are requested again, with the response
                    // tagged 51.
                    if(statuses.size() == 0) {
                        new CustomStatusRequest(this, "2", 51);
                    }
                    if (totalCount == 0) {
                        emptyLayout.setVisibility(View.VISIBLE);
                        scrollTopButton.setVisibility(View.GONE);
                        showEmptyState();
                    }
                    if (totalCount == 0) {
                        exportText.setVisibility(View.GONE);
                    } else {
                        exportText.setVisibility(View.VISIBLE);
                    }

                    JSONArray trfArray = jsonObject.getJSONArray("result");
                    // A start index of 0 means a top refresh, so both lists are reset; otherwise
                    // the page is appended. For example, with 20 loaded and 10 more arriving, the
                    // next start index becomes 30.
                    if (pagination.getStartIndex() == 0) {
                        displayedTrfs.clear();
                        allTrfs.clear();
                    }

                    for (int i = 0; i < trfArray.length(); i++) {
                        trf = new TRFModel();
                        trf = TrfParser.parseTrf(trfArray.getJSONObject(i));

                        if (withStatusFilter) {
                            trf.setShow(true);
                        }

                        displayedTrfs.add(trf);
                        allTrfs.add(trf);
                    }
                    adapter.notifyDataSetChanged();
                    // Moves the next request's start index to the number of records loaded, which
                    // onRefresh reuses for bottom loads.
                    pagination.setStartIndex(allTrfs.size());

                    // Reapplies any "searchString" from the offline query, so a search stays in
                    // force after new pages arrive.
                    try {
                        JSONObject offlineQueryObject = new JSONObject(getPagination().getOfflineQuery());
                        if (offlineQueryObject.has("searchString")) {
                            setSearchQuery(offlineQueryObject.getString("searchString"));
                        }
                    } catch (JSONException e) {
                        //Swallow
                    }
                    updateSwipeDirection();

                    // The total count line is shown only when the query is "{}", meaning no filter
                    // is set.
                    if (pagination.getQuery().equals("{}")) {
                        showError(getString(R.string.text_pagination_count, totalCount));
                    }
                } catch (JSONException e) {
                    //Swallow
                }
            } else {
                // On failure, only the spinner and swipe direction are updated.
                updateSwipeDirection();
            }
        } else if (pageId == 51) {
            if (((ApiResponse) object).getStatusCode() == 200) {
                try {
                    JSONArray statusArray = new JSONArray(((ApiResponse) object).getResponseBody());
                    // Parsed statuses are appended to the existing list, and the adapter is
                    // redrawn.
                    statuses.addAll(StatusModel.getStatuses(statusArray));
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    //Swallow
                }
            }
        } else if (pageId == 81) {
            // On success, the record at removeIndex is dropped from both lists and both totals go
            // down by one. The response message is passed to the host activity, which is cast to
            // EverythingDotMe, whether or not the removal succeeded.
            ApiResponse apiResponse = (ApiResponse) object;
            if (apiResponse.getStatusCode() == 200) {
                displayedTrfs.remove(removeIndex);
                allTrfs.remove(removeIndex);
                adapter.notifyDataSetChanged();
                pagination.setTotal(pagination.getTotal() - 1);
                totalCount--;
            }

            if (getActivity() != null) {
                ((EverythingDotMe) getActivity()).setSearchText(apiResponse.getMessage());
            }
        } else if (pageId == 172) {
            // A successful response with a "link" field downloads that file and opens it as .xlsx;
            // otherwise the response message is shown as a toast.
            ApiResponse apiResponse = (ApiResponse) object;

            if (apiResponse.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(apiResponse.getResponseBody());
                    if (jsonObject.has("link")) {
                        if (getActivity() != null) {
                            DocumentOpener.downloadAndOpen(getActivity(), jsonObject.getString("link"), ".xlsx");
                        }
                    } else {
                        UiUtils.showToast(getActivity(), apiResponse.getMessage());
                    }
                } catch (JSONException e) {
                    //Swallow
                }
            } else {
                UiUtils.showToast(getActivity(), apiResponse.getMessage());
            }
        }
    }

}
