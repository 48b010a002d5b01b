/*
 * Shows a paged list of shared-expense transactions fetched from a search endpoint, filters them
 * locally by merchant text, and lets the user export them. After layout, onCreateView posts a top
 * refresh. onRefresh calls loadExpenses, which queues a Volley request and passes this fragment to
 * it; the fragment implements Volley's success and error listeners. onResponse wraps the reply in
 * an ApiResponse and hands it to handleSearchResponse. That method appends to allExpenses and
 * copies the items matching merchantQuery into expenses, the list the adapter draws. The shared
 * Pagination object carries the offset forward between pages, and export results come back through
 * onItemChanged under request code 172.
 */
package com.melrodex.android.v2.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.ExpenseActivity;
import com.melrodex.android.v2.adapters.TransactionAdapter;
import app.constants.SmsConstants;
import app.callbacks.ItemActionCallback;
import app.callbacks.ItemChangeListener;
import app.callbacks.PaginatedView;
import app.callbacks.ViewStateUtils;
import app.category.ApiResponse;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import app.request.DownloadListener2;
import api.parser.ResponseParser;
import api.parser.TransactionParser;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.framework.ui.widget.EmptySupportRecyclerView;
import com.melrodex.models.Pagination;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.utils.ActionDialog;
import com.melrodex.utils.AppUtils;
import com.melrodex.utils.DocumentOpener;
import com.melrodex.utils.NetworkUtil;
import com.melrodex.utils.UiUtils;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedExpensesFragment extends Fragment implements SwipyRefreshLayout.OnRefreshListener, ItemChangeListener, View.OnClickListener, PaginatedView, ItemActionCallback,
        ActionDialog.DialogActivityListener, TransactionAdapter.TransactionActionListener, Response.Listener, Response.ErrorListener {

    DrawerLayout filterDrawerLayout;
    RelativeLayout filterPlaceHolder;
    TextView emptyText, emptySubText;
    Menu optionsMenu;
    boolean needsFilterFragment = true;
    boolean filterActive = false;
    private Context context;
    private TransactionAdapter adapter;
    private ApiResponse response;
    private String filterQuery = null;
    private String merchantQuery = null;
    /**
     * Set true in onRefresh and cleared in onResponse, onErrorResponse and handleSearchResponse;
     * the scroll listener checks it so only one page request runs at a time.
     */
    private boolean isLoading;
    private EmptySupportRecyclerView recyclerView;
    private TextView countText, exportButton;
    private LinearLayout emptyLayout;
    private LinearLayoutManager layoutManager;
    private SwipyRefreshLayout swipeRefreshLayout;
    private ProgressDialog progressDialog;
    private String contentType;
    private FloatingActionButton scrollTopButton;
    private Pagination pagination;

    /**
     * The list bound to the adapter: the items in allExpenses that match merchantQuery, or all of
     * them when no query is set.
     */
    private List<TransactionModelNew> expenses = new ArrayList<>();
    /**
     * Every item loaded so far, whatever the search filter; its size is the next request's offset
     * and drives the near-end check.
     */
    private List<TransactionModelNew> allExpenses = new ArrayList<>();
    /**
     * Server-reported total from the last successful search; shown in countText and used by export
     * when pagination's count is zero.
     */
    private int totalCount;
    private boolean hasRole;

    /**
     * Builds the query from the current pagination, adds the application's request headers, and
     * queues a GET on the shared Volley queue. The reply arrives asynchronously in onResponse or
     * onErrorResponse.
     */
    private void loadExpenses() {
        VolleySingleton volleySingleton = VolleySingleton.getInstance(context);
        HashMap<String, String> params = buildSearchParams();
        Map<String, String> header = ((MelrodexApplication) getActivity().getApplication()).getRequestHeaders();

        ApiGetRequest getRequest = new ApiGetRequest(this, SmsConstants.apiBaseUrl + "search/v1/search/", params, header);
        volleySingleton.addToRequestQueue(getRequest);
    }

    /**
     * Opens the filter drawer when it is closed. When it is already open, it goes through
     * onLoadMore, which presses back on the activity and hides the keyboard.
     */
    private void toggleFilter(boolean showCard) {
        if (!filterDrawerLayout.isDrawerOpen(Gravity.END)) {
            openFilterFragment(needsFilterFragment, showCard);
        } else {
            onLoadMore();
        }
    }

    /**
     * The offset is pagination's start index and the limit comes from pagination.getLastIndex().
     * With start index 50, for example, the request asks for results from offset 50.
     */
    private HashMap<String, String> buildSearchParams() {
        HashMap<String, String> paramMap = new HashMap<>();
        paramMap.put("content_type", contentType);
        paramMap.put("offset", pagination.getStartIndex() + "");
        paramMap.put("limit", pagination.getLastIndex() + "");
        paramMap.put("new_count", "true");


        return paramMap;
    }

    /**
     * Only a 200 result is parsed. Any other status skips parsing but still refreshes the count
     * label, notifies the adapter and resets the offset and loading flag.
     */
    private void handleSearchResponse(ApiResponse result) {
        if (result.getStatusCode() == 200) {
            try {
                JSONObject jsonObject = new JSONObject(result.getResponseBody());

                totalCount = Integer.parseInt(jsonObject.optString("count"));
                pagination.setTotal(totalCount);

                if (totalCount == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    scrollTopButton.setVisibility(View.GONE);
                    exportButton.setVisibility(View.INVISIBLE);
                    showEmptyMessage();
                } else {
                    emptyLayout.setVisibility(View.GONE);
                    exportButton.setVisibility(View.VISIBLE);
                }

                List<TransactionModelNew> expensesTemp;

                // A start index of 0 means a fresh first page, so both lists are emptied before
                // the new items are added. Any other start index appends to what is already there.
                if (pagination.getStartIndex() == 0) {
                    allExpenses.clear();
                    expenses.clear();
                }
                String transactions = jsonObject.getJSONArray("result").toString();

                expensesTemp = TransactionParser.parseTransactionList(transactions);
                allExpenses.addAll(expensesTemp);
                // New items get the same case-insensitive substring match on payee merchant as
                // setSearchQuery, so a page loaded during a search stays filtered. While a query
                // is set, items with no merchant are left out.
                for (TransactionModelNew item : expensesTemp) {
                    if (merchantQuery == null || (item.getPayee_merchant() != null && item.getPayee_merchant().toLowerCase().contains(merchantQuery.toLowerCase()))) expenses.add(item);
                }
            } catch (JSONException e) {
                if (getActivity() != null)
                    UiUtils.showToast(getActivity(), getActivity().getString(R.string.error_could_not_process));
            }
        }
        // Runs outside the status check. After a failed call the label shows the previous
        // totalCount, which is 0 before any success.
        countText.setText(totalCount + " Items");
        adapter.notifyDataSetChanged();
        // The next request's offset equals the number of items now in allExpenses, so each page
        // continues from what was loaded.
        pagination.setStartIndex(allExpenses.size());
        isLoading = false;
    }

    /**
     * Both lines of the empty state get the same text. It is used for an empty server result and
     * for a search with no matches.
     */
    private void showEmptyMessage() {
        emptyText.setText("You don't have any Shared Expenses");
        emptySubText.setText("You don't have any Shared Expenses");
    }

    @Override
    public boolean isAllSelected() {
        return false;
    }

    @Override
    public void onItemMenuClick(int position, View view, String from) {

    }

    /**
     * A pull from the top restarts at offset 0 and sets the count to the loaded size when that is
     * over 10, or else to 50. With 120 items loaded the count becomes 120; with 8 loaded it
     * becomes 50. Any other direction, such as BOTH from the scroll listener, keeps the start
     * index, so the next page continues where the last one ended.
     */
    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        if (direction == SwipyRefreshLayoutDirection.TOP) {

            pagination.setStartIndex(0);
            pagination.setCount(allExpenses.size() > 10 ? allExpenses.size() : 50);
        }
        isLoading = true;
        loadExpenses();
    }

    /**
     * The position indexes the filtered expenses list, which is what the adapter shows. It opens
     * ExpenseActivity in view-only mode with the item's parent id and transaction id.
     */
    @Override
    public void onViewItem(int position) {
        Intent viewTransactionIntent = new Intent(context, ExpenseActivity.class);
        viewTransactionIntent.putExtra("id", expenses.get(position).getParent_id());
        viewTransactionIntent.putExtra("TXN_ID", expenses.get(position).getTxn_id());
        viewTransactionIntent.putExtra("accept_or_decline", false);
        viewTransactionIntent.putExtra("view_mode",true);
        context.startActivity(viewTransactionIntent);
    }

    /**
     * Clears the merchant search and restores the full loaded list, with the empty layout shown
     * only if nothing was loaded. Any exception is swallowed.
     */
    @Override
    public void hideLoading() {
        try {
            expenses.clear();
            merchantQuery = null;
            expenses.addAll(allExpenses);
            emptyLayout.setVisibility(allExpenses.isEmpty() ? View.VISIBLE : View.GONE);
            adapter.notifyDataSetChanged();
        }catch (Exception e){
        }
    }

    @Override
    public void onItemLongClick(int position, View view) {

    }

    /**
     * Only records the flag, which isFilterActive returns; nothing here touches the swipe spinner.
     */
    @Override
    public void setRefreshing(boolean refreshing) {
        filterActive = refreshing;
    }

    public boolean isFilterActive() {
        return filterActive;
    }

    @Override
    public void onUpdateItem(int position) {

    }

    @Override
    public void onItemTap(int position, View view) {

    }

    @Override
    public String getFilterContentType() {
        return null;
    }

    /**
     * The drawer opens only when showCard is true. The FilterFragment is added to the placeholder
     * on the first call that asks for it, and the field is then set false, so toggleFilter adds it
     * at most once. The parameter shadows the field of the same name.
     */
    public void openFilterFragment(boolean needsFilterFragment, boolean showCard) {

        if (showCard) {
            filterDrawerLayout.openDrawer(Gravity.END, true);
        }

        if (needsFilterFragment) {


            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment fragment = FilterFragment.newInstance(contentType, "fragment", false, this);
            fragmentTransaction.add(filterPlaceHolder.getId(), fragment);
            fragmentTransaction.commit();

            this.needsFilterFragment = false;
        }
    }


    @Override
    public void onNegativeClick(int requestCode) {

    }


    @Override
    public boolean hasMoreItems() {
        return false;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public void onPositiveClick(int requestCode) {

    }

    @Override
    public boolean isEditMode() {
        return false;
    }

    /**
     * Rebuilds expenses from allExpenses using a case-insensitive substring match on payee
     * merchant, and stores the query so later pages are filtered the same way. The query must be
     * non-null; clearing the search goes through hideLoading.
     */
    @Override
    public void setSearchQuery(String query) {
        try {
            expenses.clear();
            merchantQuery = query;
            for(int i=0;i<allExpenses.size();i++){
                if(allExpenses.get(i).getPayee_merchant()!=null&&(allExpenses.get(i).getPayee_merchant().toLowerCase()).contains(query.toLowerCase())) expenses.add(allExpenses.get(i));
            }
            adapter.notifyDataSetChanged();
            if (expenses.size()==0){
                emptyLayout.setVisibility(View.VISIBLE);
                scrollTopButton.setVisibility(View.GONE);
                showEmptyMessage();
            }else{
                emptyLayout.setVisibility(View.GONE);
            }
        }catch (Exception e){
        }

    }

    @Override
    public boolean isItemSelected(int position) {
        return false;
    }

    @Override
    public void showError(String message) {
        if (countText != null)
            countText.setText(message);
    }

    @Override
    public void showMessage(String title) {

    }

    /**
     * Retitles the filter menu item with the given size, as "Filter (3)" for size 3. It has no
     * effect before onCreateOptionsMenu has stored the menu.
     */
    @Override
    public void setPage(int size) {
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.action_filter).setTitle("Filter (" + size + ")");

        }
    }

    @Override
    public void onLoadMore() {
        getActivity().onBackPressed();
        AppUtils.hideKeyboard(getActivity(), recyclerView);
    }

    /**
     * Both attach overloads keep the context, which later builds the adapter, the layout manager
     * and intents.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * The scroll-top button jumps to the first row. Export with a zero total only shows a message
     * through the hosting EverythingDotMe activity.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top:
                recyclerView.smoothScrollToPosition(0);
                break;
            case R.id.export:
                if (totalCount == 0) {
                    if (getActivity() != null) {
                        ((EverythingDotMe) getActivity()).setSearchText("You don't have expense to export please fill expense to do so");
                    }
                } else if(hasRole){
                    // Otherwise export runs through DownloadListener2 with request code 172, and
                    // its result comes back in onItemChanged. The row count is pagination's count,
                    // or totalCount when that count is 0, and an empty query is sent as "{}". The
                    // two branches differ only in passing hasRole.
                    new DownloadListener2(this, contentType, pagination.getCount() == 0 ? totalCount : pagination.getCount(), 172, true, !pagination.getQuery().isEmpty() ? pagination.getQuery() : "{}");

                }
                else {
                    new DownloadListener2(this, contentType, pagination.getCount() == 0 ? totalCount : pagination.getCount(), 172, false, !pagination.getQuery().isEmpty() ? pagination.getQuery() : "{}");

                }

                break;
        }

    }

    /**
     * Pagination is created here, before onCreateView uses it, with a default query of "{}" that a
     * "query" argument replaces. The content type read here is later overwritten in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pagination = new Pagination();
        pagination.setQuery("{}");

        Bundle args = getArguments();
        if (getArguments() != null) {
            this.contentType = args.getString("content_type");
            this.hasRole = args.getBoolean("has_role");
        }
        if(getArguments() != null && getArguments().getString("query") != null) {
            pagination.setQuery(getArguments().getString("query"));
        }
    }

    /**
     * The menu is inflated only while filterQuery is null, with the add item hidden. The menu is
     * kept so setPage can retitle the filter item.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (filterQuery == null) {
            inflater.inflate(R.menu.menu_add_filter, menu);
            menu.findItem(R.id.action_add).setVisible(false);
            optionsMenu = menu;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_shared_expenses, container,false);


        filterDrawerLayout = (DrawerLayout) root.findViewById(R.id.filter_drawer_layout);
        // Locked closed, so the filter drawer cannot be swiped open and opens only through
        // openDrawer in openFilterFragment.
        filterDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        filterPlaceHolder = (RelativeLayout) root.findViewById(R.id.rl_filter_frag_place_holder);

        emptyLayout = (LinearLayout) root.findViewById(R.id.ll_empty);

        isLoading = false;
        emptyText = (TextView) root.findViewById(R.id.text_empty);
        emptySubText = (TextView) root.findViewById(R.id.text_empty2);
        recyclerView = (EmptySupportRecyclerView) root.findViewById(R.id.recycler_expenses);
        scrollTopButton = (FloatingActionButton) root.findViewById(R.id.top);
        scrollTopButton.setVisibility(View.GONE);
        scrollTopButton.setOnClickListener(this);

        // The adapter holds the expenses list itself, so changing that list and calling
        // notifyDataSetChanged is how every method updates the rows.
        adapter = new TransactionAdapter(context, expenses, this);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        countText = (TextView) root.findViewById(R.id.count);
        exportButton = (TextView) root.findViewById(R.id.export);
        swipeRefreshLayout = (SwipyRefreshLayout) root.findViewById(R.id.swipe_refresh);
        LinearLayout filterButton = (LinearLayout) root.findViewById(R.id.ll_filter);
        exportButton.setOnClickListener(this);
        // Replaces any content type read from the arguments in onCreate; this value is what the
        // search, filter and export calls send.
        contentType = "shared_transaction";

        // The page count starts at 50 on each view creation.
        pagination.setCount(50);

        if (getActivity() instanceof PaginatedView) {

            PaginatedView pv = (PaginatedView) getActivity();
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // fetch the next page once the list is scrolled close to its end
                if(((LinearLayoutManager) Objects.requireNonNull(SharedExpensesFragment.this.recyclerView.getLayoutManager())).findLastVisibleItemPosition() + 3 >= allExpenses.size() && pagination.isMore() && !isLoading) {
                    swipeRefreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
                    swipeRefreshLayout.setRefreshing(true);

                    onRefresh(swipeRefreshLayout.getDirection());

                }
                // The scroll-top button appears once the first visible row is past index 1. It is
                // updated only when more than one item is shown.
                if (expenses.size() > 1) {
                    int firstVisibleItemIndex = ((LinearLayoutManager) SharedExpensesFragment.this.recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                    if (firstVisibleItemIndex == RecyclerView.NO_POSITION)
                        return;

                    scrollTopButton.setVisibility((firstVisibleItemIndex > 1) ? View.VISIBLE : View.GONE);
                }
            }
        });
        swipeRefreshLayout = (SwipyRefreshLayout) root.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.accent);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Posting defers the first load until the view is attached, so the spinner can show while
        // the first page, starting from offset 0, is fetched.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
                swipeRefreshLayout.setRefreshing(true);
                onRefresh(swipeRefreshLayout.getDirection());

            }
        });
        return root;
    }

    /**
     * The error result is stored but not passed to handleSearchResponse. Because startIndex is
     * untouched, the next scroll or pull requests the same offset again.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            swipeRefreshLayout.setRefreshing(false);
        }
        swipeRefreshLayout.setRefreshing(false);

        // Errors are stored and the loading flag is cleared; the lists are left as they were.
        response = NetworkUtil.buildErrorResult(error, context);
        isLoading = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_filter) {
            toggleFilter(true);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The progress dialog is dismissed and the spinner stopped first. The same steps run whether
     * parsing succeeds or not.
     */
    @Override
    public void onResponse(Object result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            swipeRefreshLayout.setRefreshing(false);
        }

        try {
            // A successful parse is always marked 200. Any exception instead yields a 400 result
            // with the error message, which handleSearchResponse does not parse, so the lists stay
            // as they were while the count and loading flag are still updated.
            response = new ResponseParser().parseResponseWithData(result.toString());
            response.setStatusCode(200);
            response.setData(getActivity());
        } catch (Exception e) {
            response = new ApiResponse();
            response.setStatusCode(400);
            response.setMessage(context.getResources().getString(R.string.error_could_not_process));
            response.setResponseBody(e.getMessage());
        }
        handleSearchResponse(response);
        swipeRefreshLayout.setRefreshing(false);
        isLoading = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(SharedExpensesFragment.class.getSimpleName());
    }

    /**
     * Expansion state is delegated to ViewStateUtils for this position.
     */
    @Override
    public boolean isItemExpanded(int position) {
        return ViewStateUtils.isSelectable(this, position);
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onItemSwipe(int position, View view) {

    }

    @Override
    public boolean isRefreshing() {
        return false;
    }


    @Override
    public Pagination getPagination() {
        return pagination;
    }

    /**
     * Handles the export result of request code 172. If a 200 response body contains a "link", the
     * file is downloaded and opened as .xlsx; otherwise the response message is toasted. JSON or
     * other failures show the generic could-not-process toast.
     */
    @Override
    public void onItemChanged(Object object, int requestCode) {
        if (requestCode == 172) {
            ApiResponse response = (ApiResponse) object;
            try {
                if (response.getStatusCode() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.getResponseBody());
                        if (jsonObject.has("link")) {
                            if (getActivity() != null)
                                DocumentOpener.downloadAndOpen(getActivity(), jsonObject.getString("link"), ".xlsx");
                        } else
                            UiUtils.showToast(getActivity(), response.getMessage());
                    } catch (JSONException e) {
                        if (getActivity() != null)
                            UiUtils.showToast(getActivity(), getActivity().getString(R.string.error_could_not_process));
                    }
                } else
                    UiUtils.showToast(getActivity(), response.getMessage());
            } catch (Exception e) {
                if (getActivity() != null)
                    UiUtils.showToast(getActivity(), getActivity().getString(R.string.error_could_not_process));
            }
        }

    }

    /**
     * Replaces the shared pagination object. Later searches, refreshes and exports read their
     * offset, count and query from the new one.
     */
    @Override
    public void setPagination(Pagination pagination) {
        this.pagination = pagination;
    }

    @Override
    public void onPositiveClickAt(int requestCode, int position) {

    }

    /**
     * Returns the number of rows currently shown, which is the filtered count, not the number
     * loaded.
     */
    @Override
    public int getPage() {

        return expenses.size();

    }
}
