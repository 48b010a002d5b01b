/*
 * Shows the user's UPI transactions in a paged list that can be filtered by merchant name, and
 * exports them to a spreadsheet. SearchRequest replies arrive in onItemChanged as request type 1
 * and go into allTransactions, which holds every loaded row, and into transactions, the list the
 * adapter shows. A pull from the top reloads from index 0, while scrolling to the last loaded row
 * appends the next page. The Pagination object is shared with the requests and holds the start
 * index, count, total and query. Export sends a type 172 request whose link is opened as an .xlsx
 * file, and a right-side drawer hosts a FilterFragment that is added on first use.
 */
package com.melrodex.android.v2.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.AddExpenseActivity;
import com.melrodex.android.v2.activity.UPIPaymentFinal;
import com.melrodex.android.v2.adapters.UpiTransactionsAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.framework.ui.widget.EmptySupportRecyclerView;
import com.melrodex.models.Pagination;
import com.melrodex.models.UPITransactionsModel;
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

import org.json.JSONException;
import org.json.JSONObject;

public class UpiTransactionsFragment extends Fragment implements SwipyRefreshLayout.OnRefreshListener, ItemChangeListener, View.OnClickListener, PaginatedView, UpiTransactionsAdapter.UpiTransactionClickListener {

    /**
     * Set by newInstance to the fragment it last created.
     */
    public static UpiTransactionsFragment instance = null;
    /**
     * Stays true until the FilterFragment has been added once, so later drawer openings don't add
     * a second copy.
     */
    boolean filterPending = true;
    public SwipyRefreshLayout swipeRefresh;
    /**
     * The adapter is built on this exact list object, so it is always changed in place with clear
     * and addAll and never reassigned.
     */
    public ArrayList<UPITransactionsModel> transactions = new ArrayList<>();
    Menu menu;
    DrawerLayout filterDrawer;
    RelativeLayout filterPlaceholder;
    String type;
    /**
     * Unfiltered rows loaded so far; its size is the next page's start index and the trigger point
     * for loading more.
     */
    private ArrayList<UPITransactionsModel> allTransactions = new ArrayList<>();
    private EmptySupportRecyclerView recyclerView;
    private TextView emptyText;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter adapter;
    private Pagination pagination;
    /**
     * Null means no merchant filter. A non-null value is also applied to pages that arrive later.
     */
    private String merchantQuery = null;
    String filter;
    public String userId = null;
    boolean hasRole;

    /**
     * -1 until the first search reply; after that it holds the server's total count.
     */
    int totalCount = -1;

    LinearLayout emptyLayout;
    TextView emptyText2;
    FloatingActionButton fabTop;
    TextView countText;
    Button exportButton;

    public UpiTransactionsFragment() {
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
                swipeRefresh.setRefreshing(true);
                onRefresh(SwipyRefreshLayoutDirection.TOP);

            }
        };
    }

    /**
     * When the drawer is closed, it opens it and adds the FilterFragment if that is still pending.
     * When the drawer is open, onLoadMore closes it and hides the keyboard.
     */
    private void toggleFilter(boolean open) {
        if (!filterDrawer.isDrawerOpen(GravityCompat.END)) {
            showFilterFragment(filterPending, open);
        } else {
            onLoadMore();
        }
    }

    /**
     * The user_id argument is always null from this factory, so userId stays null and the options
     * menu is inflated.
     */
    public static UpiTransactionsFragment newInstance(String filter, String query, boolean hasRole, String type) {
        UpiTransactionsFragment.instance = new UpiTransactionsFragment();
        Bundle args = new Bundle();
        args.putString("filter", filter);
        args.putString("user_id", null);
        args.putString("query", query);
        args.putBoolean("hasRole", hasRole);
        args.putString("type", type);
        UpiTransactionsFragment.instance.setArguments(args);
        return instance;
    }

    /**
     * TOP restarts at index 0 and asks for at least 10 rows, or as many as are already loaded, so
     * one request replaces everything on screen. With 35 rows loaded the count is 35; with 4 it is
     * 10. Other directions keep startIndex, which onItemChanged moves to allTransactions.size(),
     * so the reply is appended.
     */
    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        if (direction == SwipyRefreshLayoutDirection.TOP) {
            pagination.setStartIndex(0);

            pagination.setCount(allTransactions.size() > 10 ? allTransactions.size() : 10);
        }
        // Request type 1 routes the reply to the paging branch of onItemChanged; the pagination
        // object set just above is passed along with it.
        new SearchRequest(this, this.filter, this.pagination, 1);
    }

    /**
     * BOTH allows a pull-up for more while the server reports more rows; otherwise only a top
     * reload is offered.
     */
    public void onLoadComplete() {
        swipeRefresh.setRefreshing(false);
        if (pagination.isMore()) {
            swipeRefresh.setDirection(SwipyRefreshLayoutDirection.BOTH);
        } else {
            swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);

        }
    }

    /**
     * Opening and adding are independent: open controls the drawer, and submit adds the
     * FilterFragment to the placeholder and clears filterPending.
     */
    public void showFilterFragment(boolean submit, boolean open) {
        if (open)
            filterDrawer.openDrawer(GravityCompat.END, true);
        if (submit) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(filterPlaceholder.getId(), FilterFragment.newInstance(filter, "fragment", false, this));
            transaction.commit();
            filterPending = false;
        }
    }

    /**
     * Restores the full loaded list, undoing any merchant-name filter applied by setSearchQuery.
     */
    @Override
    public void hideLoading() {
        merchantQuery = null;
        try {
            transactions.clear();
            transactions.addAll(allTransactions);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    @Override
    public void setRefreshing(boolean isRefreshing) {

    }

    /**
     * Both content-type getters return the filter argument given at creation.
     */
    @Override
    public String getFilterContentType() {
        return getContentType();
    }

    @Override
    public String getContentType() {
        return this.filter;
    }


    /**
     * The position indexes transactions, the filtered list the adapter shows, not allTransactions.
     * Only rows that carry a merchant open the payment screen, in view mode.
     */
    @Override
    public void onTransactionClick(int position) {
        if (getActivity() == null) return;
        if (transactions.get(position).getMerchantModel() != null) {
            Intent intent = new Intent(getActivity(), UPIPaymentFinal.class);
            intent.putExtra("upi_txn", transactions.get(position));
            intent.putExtra("view_mode", true);

            startActivity(intent);
        } else {
            Toast.makeText(getActivity(), "Merchant not found", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setSearchQuery(String queryString) {
        // Kept so that pages appended later by onItemChanged are filtered the same way.
        merchantQuery = queryString;

        try {


            transactions.clear();
            for (int i = 0; i < allTransactions.size(); i++) {


                // The match is a case-insensitive substring: "caf" keeps "Cafe Blue", since both
                // sides are lowercased. While a query is set, rows without a merchant or a
                // merchant name are dropped, even for an empty query.
                if (allTransactions.get(i).getMerchantModel() != null) {
                    if (allTransactions.get(i).getMerchantModel().getName() != null) {
                        if (allTransactions.get(i).getMerchantModel().getName().toLowerCase().contains(queryString.toLowerCase())) {
                            transactions.add(allTransactions.get(i));
                        }
                    }
                }
            }
            adapter.notifyDataSetChanged();
            // The empty-state texts use the type argument, the same as after a zero-count search.
            if (transactions.size() == 0) {
                emptyLayout.setVisibility(View.VISIBLE);
                fabTop.setVisibility(View.GONE);
                emptyText.setText(getString(R.string.upi_empty_list_info1, this.type));
                emptyText2.setText(getString(R.string.upi_empty_list_info2));
            } else {
                emptyLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }


    }

    /**
     * Despite its name, this also shows the normal "count" text after each page loads.
     */
    @Override
    public void showError(String message) {
        if (countText != null)
            countText.setText(message);
    }

    /**
     * Replaces allTransactions with rows parsed from the given text, clears any merchant filter
     * and shows every row. The pagination state is left unchanged.
     */
    @Override
    public void showMessage(String source) {
        if (source != null) {

            try {
                this.allTransactions = UPITransactionsModel.upiTransactionsModelsParser(source);
                merchantQuery = null;
                transactions.clear();
                transactions.addAll(allTransactions);
                adapter.notifyDataSetChanged();
                if (transactions.size() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    fabTop.setVisibility(View.GONE);
                    emptyText.setText(getString(R.string.upi_empty_list_info1, this.type));
                    emptyText2.setText(getString(R.string.upi_empty_list_info2));
                } else {
                    emptyLayout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
            }


        }
    }

    /**
     * With page 3, for example, the filter item reads "Filter (3)".
     */
    @Override
    public void setPage(int page) {
        if (menu != null) {
            menu.findItem(R.id.action_filter).setTitle("Filter (" + page + ")");
        }
    }

    @Override
    public void onLoadMore() {
        filterDrawer.closeDrawers();
        MelrodexUtils.hideKeyboard(getActivity(), recyclerView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The top button smooth-scrolls the list back to the first row.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top:
                this.recyclerView.smoothScrollToPosition(0);
                break;
            // This uses the activity's startActivityForResult, so result code 110 reaches the
            // activity, not this fragment.
            case R.id.button_create:
                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity(), AddExpenseActivity.class);
                    getActivity().startActivityForResult(intent, 110);
                }
                break;

            case R.id.export:
                // A total of 0 means the last search found nothing, so export is refused with a
                // message. This requires the host to be an EverythingDotMe.
                if (pagination.getTotal() == 0) {
                    if (getActivity() != null) {
                        ((EverythingDotMe) getActivity()).setSearchText("You don't have expense to export please fill expense to do so");
                    }
                    return;
                }
                // The two calls differ only in the hasRole flag. They ask for the total row count,
                // or 50 while the total is still -1 because no search has replied yet; request
                // type 172 routes the reply to the export branch.
                if (hasRole) {
                    new DownloadListener2(this, this.filter,
                            pagination.getTotal() == -1 ? 50 : pagination.getTotal(),
                            172, true, pagination.getQuery());
                } else {
                    new DownloadListener2(this, this.filter,
                            pagination.getTotal() == -1 ? 50 : pagination.getTotal(),
                            172, false, pagination.getQuery());
                }

                break;
        }
    }

    /**
     * A fresh Pagination is created on each onCreate. A non-null query argument becomes its query,
     * which export also sends.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.filter = getArguments().getString("filter");
            this.userId = getArguments().getString("user_id");
            this.hasRole = getArguments().getBoolean("hasRole");
            this.type = getArguments().getString("type");
        }

        this.pagination = new Pagination();
        if (getArguments() != null && getArguments().getString("query") != null) {
            this.pagination.setQuery(getArguments().getString("query"));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The add and filter menu is inflated only when no userId is set.
        if (this.userId == null) {
            inflater.inflate(R.menu.menu_add_filter, menu);
            this.menu = menu;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.layout_fragment_upi_transactions, container, false);

        filterDrawer = view.findViewById(R.id.filter_drawer_layout);
        // Locked closed means the user can't swipe the drawer open, but openDrawer in
        // showFilterFragment can still open it.
        filterDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        filterPlaceholder = view.findViewById(R.id.rl_filter_frag_place_holder);
        emptyText = view.findViewById(R.id.text_empty);
        emptyLayout = view.findViewById(R.id.ll_empty);
        emptyText2 = view.findViewById(R.id.text_empty2);
        fabTop = view.findViewById(R.id.top);
        fabTop.setVisibility(View.GONE);
        fabTop.setOnClickListener(this);
        countText = view.findViewById(R.id.count);
        exportButton = view.findViewById(R.id.export);
        exportButton.setOnClickListener(this);
        exportButton.setVisibility(View.GONE);
        recyclerView = view.findViewById(R.id.recycler_expenses);
        LinearLayout filterLayout = view.findViewById(R.id.ll_filter);
        recyclerView.setEmptyView(emptyLayout);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter receives the transactions list itself, which is why every change is followed
        // by notifyDataSetChanged.
        adapter = new UpiTransactionsAdapter(getContext(), transactions, this);

        recyclerView.setAdapter(adapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // This loads more when the last visible row is the last loaded one: with 20
                // loaded, that is position 19, and 19 + 1 == 20. The server must still report more
                // rows and no load may be running, which stops one scroll from sending duplicate
                // requests.
                if ((((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition() + 1) == allTransactions.size() && pagination.isMore() && !swipeRefresh.isRefreshing()) {
                    swipeRefresh.setDirection(SwipyRefreshLayoutDirection.BOTTOM);
                    swipeRefresh.setRefreshing(true);
                    onRefresh(swipeRefresh.getDirection());
                }
                // The top button appears once the first visible row is the third or later, meaning
                // its index is above 1.
                if (transactions.size() > 1) {
                    int position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                    if (position != -1)
                        fabTop.setVisibility(((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() > 1 ? View.VISIBLE : View.GONE);
                }
            }
        });

        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.logo_pink, R.color.logo_blue,
                R.color.logo_orange, R.color.logo_green);
        swipeRefresh.setOnRefreshListener(this);
        // The first load is posted so it runs once the layout is attached and the spinner can
        // show. With an empty list, the top refresh asks for 10 rows from index 0.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
                swipeRefresh.setRefreshing(true);
                onRefresh(swipeRefresh.getDirection());
            }
        });
        if (getActivity() instanceof PaginatedView) {
            PaginatedView paginatedView = (PaginatedView) getActivity();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        switch (item.getItemId()) {
            case R.id.action_filter:
                toggleFilter(true);
                break;

            case R.id.action_add:
                Intent intent = new Intent(getActivity(), AddExpenseActivity.class);
                // This fragment's own startActivityForResult sends result code 110 back to its
                // onActivityResult, which only passes it to the superclass.
                startActivityForResult(intent, 110);
                break;


        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(UpiTransactionsFragment.class.getSimpleName());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void onFilterReset() {
    }


    /**
     * A programmatic top reload that shows the spinner like a pull. Before onCreateView,
     * swipeRefresh is null; the exception is caught and nothing loads.
     */
    public void onRefresh() {
        try {

            swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
            swipeRefresh.setRefreshing(true);
            onRefresh(SwipyRefreshLayoutDirection.TOP);

        } catch (Exception e) {
        }
    }

    @Override
    public Pagination getPagination() {
        return pagination;
    }


    @Override
    public void onItemChanged(Object result, int requestType) {
        // Request type 1 is a search page. The "count" field is read as a string and parsed, so it
        // must hold a whole number.
        if (requestType == 1) {
            ApiResponse apiResponse = (ApiResponse) result;
            if (apiResponse.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(apiResponse.getResponseBody());
                    totalCount = Integer.parseInt(jsonObject.getString("count"));
                    pagination.setTotal(totalCount);

                    if (totalCount == 0) {
                        emptyLayout.setVisibility(View.VISIBLE);
                        fabTop.setVisibility(View.GONE);
                        emptyText.setText(getString(R.string.upi_empty_list_info1, this.type));
                        emptyText2.setText(getString(R.string.upi_empty_list_info2));
                    }
                    // A start index of 0 only follows a top refresh, so the new page replaces both
                    // lists; any other start index appends to them.
                    if (pagination.getStartIndex() == 0) {
                        this.transactions.clear();
                        this.allTransactions.clear();
                    }

                    ArrayList<UPITransactionsModel> upiTransactionsModels = UPITransactionsModel.upiTransactionsModelsParser(jsonObject.getJSONArray("result").toString());
                    for (UPITransactionsModel model : upiTransactionsModels) {
                        // Every row goes into allTransactions, but only rows matching the current
                        // merchant filter go into the shown list.
                        if (merchantQuery == null || (model.getMerchantModel() != null && model.getMerchantModel().getName() != null
                                && model.getMerchantModel().getName().toLowerCase().contains(merchantQuery.toLowerCase()))) {
                            this.transactions.add(model);
                        }
                    }
                    this.allTransactions.addAll(upiTransactionsModels);


                    adapter.notifyDataSetChanged();
                    // The next page starts after the last loaded row: after 10 rows, it starts at
                    // index 10.
                    pagination.setStartIndex(allTransactions.size());
                    if (totalCount == 0) {
                        emptyText.setVisibility(View.VISIBLE);
                    }

                    showError(this.getString(R.string.text_pagination_count, totalCount));

                } catch (JSONException e) {
                }
            }

            // Runs for any status, so the spinner stops even when the server returns an error.
            onLoadComplete();
        }else if (requestType == 172) {
            ApiResponse apiResponse = (ApiResponse) result;
            if (apiResponse.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(apiResponse.getResponseBody());
                    if (jsonObject.has("link")) {
                        if (getActivity() != null) {
                            DocumentOpener.downloadAndOpen(getActivity(),
                                    jsonObject.getString("link"), ".xlsx");
                        }
                    } else {
                        UiUtils.showToast(getActivity(), apiResponse.getMessage());
                    }
                } catch (JSONException e) {
                }
            } else {
                UiUtils.showToast(getActivity(), apiResponse.getMessage());
            }
        }
    }

    /**
     * onRefresh and the scroll listener read this field on every call, so they use the new object
     * from then on.
     */
    @Override
    public void setPagination(Pagination pagination) {
        this.pagination = pagination;
    }

    /**
     * Returns the number of rows shown, not a page number.
     */
    @Override
    public int getPage() {
        return this.transactions.size();
    }
}
