/*
 * Lists money requests loaded page by page through SearchRequest under request code 28, and
 * exports them through DownloadListener2 under request code 172. filteredItems holds every row
 * loaded so far, while items holds what the adapter shows: either all loaded rows or those whose
 * reason matches a search query. After the view is set up, a posted top refresh loads the first
 * page. Scrolling to the last loaded row asks for the next page from the bottom. onItemChanged
 * appends each page, moves the pagination start index and resets the swipe direction. The
 * PaginatedView callbacks expose the pagination, the filter and the search state to other code.
 */
package com.melrodex.android.v2.fragments;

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
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.AddExpenseActivity;
import com.melrodex.android.v2.adapters.MoneyRequestAdapter2;
import com.melrodex.framework.ui.widget.EmptySupportRecyclerView;
import com.melrodex.models.InitiatedMoneyRequest;
import com.melrodex.models.Pagination;
import com.melrodex.utils.DocumentOpener;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import app.callbacks.ItemChangeListener;
import app.callbacks.PaginatedView;
import app.category.ApiResponse;
import app.request.DownloadListener2;
import app.request.SearchRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitiatedMoneyRequestFragment extends Fragment implements SwipyRefreshLayout.OnRefreshListener, ItemChangeListener, View.OnClickListener, PaginatedView {


    /**
     * Static reference to the most recently created fragment; newInstance overwrites it.
     */
    static public InitiatedMoneyRequestFragment instance;
    public SwipyRefreshLayout swipeRefresh;
    /**
     * Content type sent with every search and export request; read from the arguments in
     * onCreateView.
     */
    String filter;
    LinearLayout emptyLayout;
    TextView emptyTextSecondary;
    TextView emptyText;
    FloatingActionButton topButton;
    TextView countText;
    View exportView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private EmptySupportRecyclerView recyclerView;
    /**
     * Rows bound to the adapter; a search rebuilds this list from filteredItems.
     */
    private ArrayList<InitiatedMoneyRequest> items = new ArrayList<>();
    /**
     * Every row loaded so far across pages; its size is used as the next page's start index.
     */
    private ArrayList<InitiatedMoneyRequest> filteredItems = new ArrayList<>();

    //Pagination variables
    private Pagination pagination;
    /**
     * Server total parsed from the "count" field of the last page reply.
     */
    private int totalCount;
    /**
     * Set only through setRefreshing and read through isLoading.
     */
    boolean loading = false;
    /**
     * Module name built in onCreate and inserted into both empty-list messages.
     */
    String title = "";

    public static InitiatedMoneyRequestFragment newInstance(String filter) {
        instance = new InitiatedMoneyRequestFragment();
        Bundle bundle = new Bundle();
        bundle.putString("filter", filter);
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * Fills both empty-list texts with title; called only after the view exists.
     */
    private void updateEmptyMessages() {
        emptyText.setText(getString(R.string.empty_list_load_req_text1, title));
        emptyTextSecondary.setText(getString(R.string.module_empty_list_text, title));

    }

    /**
     * Handles both pull directions with request code 28, so every reply goes to the same branch of
     * onItemChanged.
     */
    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        if (direction == SwipyRefreshLayoutDirection.TOP) {
            // Reload from the start, keeping at least as many items as are already shown
            pagination.setStartIndex(0);
            // A top pull reloads from 0 and asks for at least as many rows as are loaded: 25
            // loaded gives a count of 25, while 6 loaded gives 10.
            if (filteredItems.size() > 10)
                pagination.setCount(filteredItems.size());
            else
                pagination.setCount(10);
            new SearchRequest(this, filter, pagination, 28, true);

        } else
            new SearchRequest(this, filter, pagination, 28, true);
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Does nothing before the view exists. Prefers a nonzero filter total over totalCount: filter
     * total 0 and totalCount 40 give "40 Items".
     */
    void updateCountText() {
        if (countText == null)
            return;

        if (pagination == null || pagination.getFilterTotal() == 0)
            countText.setText(totalCount + " Items");
        else
            countText.setText(pagination.getFilterTotal() + " Items");

    }


    /**
     * Stops the spinner, then allows pull-up only while more pages exist; otherwise only pull-down
     * is possible.
     */
    public void updateRefreshDirection() {
        swipeRefresh.setRefreshing(false);
        if (pagination.isMore())
            swipeRefresh.setDirection(SwipyRefreshLayoutDirection.BOTH);
        else
            swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
    }

    /**
     * Restores the shown rows to everything loaded, dropping any search narrowing.
     */
    @Override
    public void hideLoading() {
        items.clear();
        items.addAll(filteredItems);
        adapter.notifyDataSetChanged();
        updateCountText();

    }

    @Override
    public void setRefreshing(boolean val) {
        loading = val;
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
     * Case-insensitive substring match on each row's reason. An empty query matches every row,
     * including rows with a null reason. Otherwise rows with a null reason are skipped.
     * filteredItems is not touched, so a later empty query restores every row.
     */
    @Override
    public void setSearchQuery(String query) {


        try {

            items.clear();
            for (int i = 0; i < filteredItems.size(); i++) {
                if ((filteredItems.get(i).getReason() != null && filteredItems.get(i).getReason().toLowerCase().contains(query.toLowerCase())) || query.isEmpty()) {

                    items.add(filteredItems.get(i));
                }
            }
            adapter.notifyDataSetChanged();
            emptyText.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
        } catch (Exception ignored) {

        }
        // The count text shows totals, not the number of rows that matched.
        updateCountText();

    }

    @Override
    public void showError(String message) {
        if (countText != null)
            countText.setText(message);
    }

    @Override
    public void showMessage(String response) {
        try {
            // filteredItems is replaced only if parsing succeeds; on a JSONException both lists
            // stay as they were.
            filteredItems = InitiatedMoneyRequest.getInitiatedMoneyRequests(new JSONArray(response));
            items.clear();
            items.addAll(filteredItems);
            adapter.notifyDataSetChanged();
            if (items.size() == 0) {
                emptyText.setVisibility(View.VISIBLE);
                topButton.setVisibility(View.GONE);
            } else {
                emptyText.setVisibility(View.GONE);
            }
        } catch (JSONException ignored) {
        }
        updateCountText();
    }

    /**
     * The page argument is ignored; only the count text is updated.
     */
    @Override
    public void setPage(int page) {
        updateCountText();
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top:
                recyclerView.smoothScrollToPosition(0);
                break;
            case R.id.export:
                // Asks for the full total, or 50 when the total is still -1, using the current
                // query; the file link comes back under code 172.
                new DownloadListener2(this, filter, pagination.getTotal() == -1 ? 50 : pagination.getTotal(), 172, true, pagination.getQuery());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pagination must exist before onCreateView posts the first refresh and before the scroll
        // listener reads it.
        pagination = new Pagination();
        title = MelrodexUtils.getFlexText("10", getString(R.string.title_module_load_req));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_add_filter_fragment, menu);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            filter = getArguments().getString("filter");
        }
        View view = inflater.inflate(R.layout.fragment_money_request, container, false);
        emptyText = (TextView) view.findViewById(R.id.text_empty);
        emptyLayout = (LinearLayout) view.findViewById(R.id.ll_empty);
        emptyTextSecondary = (TextView) view.findViewById(R.id.text_empty2);
        topButton = (FloatingActionButton) view.findViewById(R.id.top);
        topButton.setVisibility(View.GONE);
        topButton.setOnClickListener(this);
        countText = (TextView) view.findViewById(R.id.count);
        exportView = view.findViewById(R.id.export);
        exportView.setOnClickListener(this);
        recyclerView = (EmptySupportRecyclerView) view.findViewById(R.id.recycler_expenses);
        LinearLayout llFilter = (LinearLayout) view.findViewById(R.id.ll_filter);
        recyclerView.setEmptyView(emptyLayout);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MoneyRequestAdapter2(this, items);
        recyclerView.setAdapter(adapter);
        countText = (TextView) view.findViewById(R.id.count);
        DividerItemDecoration divider = new DividerItemDecoration(recyclerView.getContext(),
                LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(divider);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // One past the last visible index, which equals the number of rows up to the
                // bottom edge: with 20 loaded and index 19 visible it is 20, which matches the 20
                // loaded rows.
                int pastVisibleItems = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition() + 1;
                int visibleItems = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                int totalItems = filteredItems.size();
                // Load the next page once the end of the list is reached
                if (pastVisibleItems == totalItems && pagination.isMore() && !swipeRefresh.isRefreshing()) {
                    // BOTTOM makes onRefresh take the append path instead of restarting at 0.
                    swipeRefresh.setDirection(SwipyRefreshLayoutDirection.BOTTOM);
                    swipeRefresh.setRefreshing(true);
                    onRefresh(swipeRefresh.getDirection());

                }
                // The scroll-to-top button appears once the first visible index is past 1.
                if (items.size() > 1 && visibleItems > 1) {
                    topButton.setVisibility(View.VISIBLE);
                } else {
                    topButton.setVisibility(View.GONE);
                }
            }
        });

        swipeRefresh = (SwipyRefreshLayout) view.findViewById(R.id.swipe_refresh);
        // Setup refresh listener which triggers new data loading
        // Configure the refreshing colors
        swipeRefresh.setColorSchemeResources(R.color.logo_pink,
                R.color.logo_blue,
                R.color.logo_orange,
                R.color.logo_green);
        swipeRefresh.setOnRefreshListener(this);

        swipeRefresh.post(new Runnable() {
                              @Override public void run() {
                                  // TOP makes the first load start from index 0 with a count of at
                                  // least 10.
                                  swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
                        swipeRefresh.setRefreshing(true);
                        onRefresh(swipeRefresh.getDirection());

                    }
                }
        );


        // The create button is hidden in this list.
        Button button = (Button) view.findViewById(R.id.button_create);
        button.setVisibility(View.GONE);

        button.setOnClickListener(this);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (item.getItemId() == R.id.action_add) {
            Intent i = new Intent(getActivity(), AddExpenseActivity.class);
            // Request code 110 identifies the add-expense launch.
            startActivityForResult(i, 110);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        UiUtils.ignore(InitiatedMoneyRequestFragment.class.getSimpleName());

    }

    @Override
    public void onRefresh() {
        // The no-argument refresh only updates the count text and does not load anything.
        updateCountText();

    }

    @Override
    public Pagination getPagination() {
        updateCountText();

        return pagination;
    }

    @Override
    public int getPage() {
        updateCountText();

        // Returns the number of rows shown, not a page number, and updates the count text as a
        // side effect.
        return items.size();
    }

    @Override
    public void setPagination(Pagination pagination) {
        // Replaces the shared pagination object used by later refreshes, exports and the scroll
        // check.
        this.pagination = pagination;
    }

    @Override
    public void onItemChanged(Object object, int requestCode) {
        JSONException ignored;
        if (requestCode == 28) {
            ApiResponse apiResponse = (ApiResponse) object;
            if (apiResponse.getStatusCode() == 200) {
                try {
                    JSONObject responseObject = new JSONObject(apiResponse.getResponseBody());
                    // The count arrives as a string and is stored both here and as the pagination
                    // total.
                    totalCount = Integer.parseInt(responseObject.getString("count"));
                    pagination.setTotal(totalCount);
                    // A zero total shows the empty layout and hides the top button; the row lists
                    // are still processed below.
                    if (totalCount == 0) {
                        emptyLayout.setVisibility(View.VISIBLE);
                        topButton.setVisibility(View.GONE);
                        updateEmptyMessages();
                    }
                    // A start index of 0 means a fresh load, so both lists are cleared before the
                    // page is appended; bottom pages keep what was already loaded.
                    if (pagination.getStartIndex() == 0) {
                        items.clear();
                        filteredItems.clear();
                    }
                    JSONArray itemsArray = responseObject.getJSONArray("result");
                    ArrayList<InitiatedMoneyRequest> newItems = InitiatedMoneyRequest.getInitiatedMoneyRequests(itemsArray);
                    items.addAll(newItems);
                    // The new page is also added to the full loaded set, so a search that trims
                    // items leaves filteredItems intact.
                    filteredItems.addAll(newItems);
                    adapter.notifyDataSetChanged();
                    // Moves the start index to the number of loaded rows: a first page of 10 gives
                    // 10, and a second page of 10 gives 20.
                    pagination.setStartIndex(filteredItems.size());

                    updateRefreshDirection();


                    updateCountText();
                } catch (JSONException ignored1) {
                    // A malformed reply stops the spinner and shows a generic error toast, but
                    // only while an activity is attached.
                    ignored = ignored1;
                    swipeRefresh.setRefreshing(false);
                    if (getActivity() != null)
                        UiUtils.showToast(getActivity(), getActivity().getString(R.string.error_could_not_process));
                }
            } else {
                swipeRefresh.setRefreshing(false);
                UiUtils.showToast(getActivity(), apiResponse.getMessage());
            }

        } else if (requestCode == 172) {
            ApiResponse apiResponse = (ApiResponse) object;
            if (apiResponse.getStatusCode() == 200) {
                JSONObject responseObject = null;
                try {
                    responseObject = new JSONObject(apiResponse.getResponseBody());
                    // Opens the returned link as an .xlsx document when the fragment still has an
                    // activity; a reply without a link shows the server message instead.
                    if (responseObject.has("link")) {
                        if (getActivity() != null) {
                            String url = responseObject.getString("link");
                            DocumentOpener.downloadAndOpen(getActivity(), url, ".xlsx");
                        }
                    } else
                        UiUtils.showToast(getActivity(), apiResponse.getMessage());
                } catch (
                        JSONException ignored1) {
                    ignored = ignored1;
                }
            } else {
                UiUtils.showToast(getActivity(), apiResponse.getMessage());

            }
        }
    }

}
