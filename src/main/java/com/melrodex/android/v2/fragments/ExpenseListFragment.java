/*
 * Shows a paged, searchable list of expense transactions and sends the user's actions on them to
 * other screens. onRefresh sends a search tagged 21. onItemChanged parses the reply into
 * allTransactions (everything loaded) and transactions (what the adapter shows), moves the shared
 * Pagination start index and sets which swipe directions can load more. Taps, swipes and
 * popup-menu items start activities with request codes, and onActivityResult matches those codes,
 * mostly by reloading from the top. In selection mode the user ticks expenses that share one
 * wallet name, and their ids are passed on to report creation.
 */
package com.melrodex.android.v2.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.AddExpenseActivity;
import com.melrodex.android.v2.activity.CreateReportActivity;
import com.melrodex.android.v2.activity.ExpenseActivity;
import com.melrodex.android.v2.activity.MergeExpensesActivity;
import com.melrodex.android.v2.activity.SelectDisputeActivity;
import com.melrodex.android.v2.activity.SplitExpenseActivity;
import com.melrodex.android.v2.activity.TransactionDisputeActivity;
import com.melrodex.android.v2.activity.UnmergeExpensesActivity;
import com.melrodex.android.v2.adapters.TransactionAdapter2;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.framework.ui.widget.EmptySupportRecyclerView;
import com.melrodex.models.ExpenseType;
import com.melrodex.models.Pagination;
import com.melrodex.models.ShareUserModel;
import com.melrodex.models.SharedExpenseUserModel;
import com.melrodex.models.TransactionListModel;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.utils.ActionDialog;
import com.melrodex.utils.AppUtils;
import com.melrodex.utils.DocumentOpener;
import com.melrodex.utils.NetworkUtil;
import com.melrodex.utils.PrefsUtils;
import com.melrodex.utils.UiUtils;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import app.callbacks.ItemActionCallback;
import app.callbacks.ItemChangeListener;
import app.callbacks.PaginatedView;
import app.callbacks.ViewStateUtils;
import app.category.ApiResponse;
import api.parser.TransactionParser;
import app.request.DeleteTransactionTask;
import app.request.DownloadListener2;
import app.request.SearchRequest;
import app.request.TransactionActionCallback2;
import app.request.TransactionByIdRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This one object acts as the swipe-refresh listener, the adapter's item and menu callback, the
 * paginated view for requests and the confirmation-dialog listener. Adapters, requests and dialogs
 * all call back into this fragment, so their results act directly on its lists and pagination.
 */
public class ExpenseListFragment extends Fragment
        implements
        SwipyRefreshLayout.OnRefreshListener, ItemChangeListener, View.OnClickListener, PaginatedView,
        ItemActionCallback, ActionDialog.DialogActivityListener {
    /**
     * Each factory method sets this to the fragment it creates. onDestroy clears it only while it
     * still points to that fragment, so destroying an older instance leaves a newer one in place.
     */
    public static ExpenseListFragment currentInstance;
    private EmptySupportRecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Created in onCreate and replaced by setPagination or by result 354. It carries the start
     * index, count, total, query and "more" flag that onRefresh, the scroll listener, export,
     * updateSwipeDirection and renderFilterTags all read.
     */
    private Pagination pagination;
    public SwipyRefreshLayout swipeRefresh;
    private String logTag = "fragment_expenses";
    TextView countView;
    LinearLayout emptyLinearLayout;
    /**
     * This is the list given to the adapter in onCreateView, and every path clears and refills it
     * in place. allTransactions holds everything loaded so far, while this list holds what is
     * shown, which may be narrowed by setSearchQuery.
     */
    public ArrayList<TransactionModelNew> transactions = new ArrayList<>();
    TextView emptyTextView, emptySubtitleView;
    /**
     * When true, the create layout stays hidden, long-click selection is ignored and the empty
     * message also names the report module.
     */
    public boolean history = false;
    RelativeLayout filterPlaceHolder;
    DrawerLayout filterDrawer;
    private LinearLayout filterTagsLayout;
    LayoutInflater inflater;
    FloatingActionButton scrollTopButton;
    Menu optionsMenu;
    /**
     * Stays true until showFilterFragment first adds the filter child fragment, so later drawer
     * openings reuse that fragment instead of adding another.
     */
    boolean filterPending = true;
    private TransactionModelNew sharedTransaction;
    /**
     * Index in transactions of the row whose wallet name limits selection. -1 means no anchor row
     * is chosen yet.
     */
    public int selectedPosition = -1;
    /**
     * Non-null means another user's expenses are listed. The search carries this id, the options
     * menu is not inflated, the create layout is hidden, and tapping a row opens the expense with
     * the user id.
     */
    public String userId = null;
    public boolean selectionMode;
    /**
     * Parsed from the "count" field of the last successful search reply. It stays -1 until that
     * reply arrives.
     */
    int totalCount = -1;
    /**
     * Index of the last row tapped in the user's own list. Result 112 with a "delete" extra
     * removes the row at this index.
     */
    public int lastPosition;
    boolean allSelected = false;
    String moduleTitle = "";
    View exportView;
    LinearLayout createLayout;
    TransactionActionCallback2 actionMenuHelper;
    Button nextButton;
    boolean hasRole;
    Button createReportButton;

    String filter;

    private ArrayList<TransactionModelNew> allTransactions = new ArrayList<>();

    /**
     * Registered only between onStart and onStop. A broadcast received while the fragment is
     * started reloads the list from the top with the spinner showing.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
            swipeRefresh.setRefreshing(true);
            onRefresh(SwipyRefreshLayoutDirection.TOP);
        }
    };

    /**
     * Rebuilt on every collectSelected call and read by openCreateReport.
     */
    private ArrayList<TransactionListModel> selectedTransactions;

    /**
     * Scans only the shown list, so a ticked row hidden by a search query is not collected.
     * Returns true when at least one shown row is ticked.
     */
    private boolean collectSelected() {
        selectedTransactions = new ArrayList<>();
        boolean selected = false;
        for (int i = 0; i < transactions.size(); i++) {
            TransactionListModel item = transactions.get(i);
            if (item.isSelected()) {
                selectedTransactions.add(item);
                selected = true;
            }
        }

        return selected;

    }

    /**
     * Reloads from the top with the spinner visible. If this is called before onCreateView assigns
     * swipeRefresh, the NullPointerException is caught and nothing happens.
     */
    public void refresh() {
        try {
            swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
            swipeRefresh.setRefreshing(true);
            if (userId == null)
                onRefresh(SwipyRefreshLayoutDirection.TOP);
            else
                onRefresh(SwipyRefreshLayoutDirection.TOP);
        } catch (Exception ignored) {
        }
    }

    /**
     * Expects the pagination query text to be a JSON object whose values are arrays, and adds one
     * chip per array element, showing the key and value on separate lines. For example
     * {"Status":["Paid","Open"]} gives two chips. A key whose value is not an array throws
     * JSONException, which stops rendering and keeps the chips already added.
     */
    private void renderFilterTags() {
        // Clears the old chips first so repeated calls do not stack duplicates.
        filterTagsLayout.removeAllViews();
        HorizontalScrollView wrapperLayout = null;

        if (getView() != null) {
            wrapperLayout = getView().findViewById(R.id.horizontal_scroll);
            // The scroll strip starts hidden and is shown below only if the query object has at
            // least one key.
            wrapperLayout.setVisibility(View.GONE);
        }
        // With no query text the strip stays hidden and empty.
        if (pagination.getQueryText() != null) {
            try {
                JSONObject json = new JSONObject(pagination.getQueryText());
                JSONArray arr;

                Iterator<String> iterator = json.keys();
                if (wrapperLayout != null && iterator.hasNext())
                    wrapperLayout.setVisibility(View.VISIBLE);

                while (iterator.hasNext()) {
                    String key = iterator.next();

                    arr = json.getJSONArray(key);
                    for (int i = 0; i < arr.length(); i++) {
                        String str = arr.getString(i);
                        // Inflated without a parent, so the layout params and right margin are set
                        // by hand before the view is added.
                        final View view = inflater.inflate(R.layout.layout_fragment_filter, null);
                        final TextView textView = view.findViewById(R.id.text_tag);
                        textView.setText(key + AppUtils.lineSeparator() + str);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.rightMargin = 20;
                        view.setLayoutParams(params);
                        filterTagsLayout.addView(view);
                    }
                }

            } catch (JSONException ignored) {
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the unregister in onStop so the receiver is never registered twice across
        // start/stop cycles.
        LocalBroadcastManager
                .getInstance(getActivity())
                .registerReceiver(refreshReceiver, new IntentFilter("com.melrodex.v2.action.expense_added"));
    }

    @Override
    public void onStop() {
        super.onStop();

        LocalBroadcastManager
                .getInstance(getActivity())
                .unregisterReceiver(refreshReceiver);
    }

    /**
     * Request 89 is the id that showExpenseMenu gives the delete confirmation dialog, and position
     * indexes transactions. The delete task reports back under identifier 88, and onItemChanged
     * reloads on success. When offline, a snackbar is shown and nothing is deleted.
     */
    @Override
    public void onPositiveClickAt(int requestId, int position) {
        if (requestId == 89) {
            if (NetworkUtil.isConnected(getContext())) {
                TransactionModelNew transaction = transactions.get(position);
                new DeleteTransactionTask(getActivity(), this, transaction.getTxn_id(), 88);
            } else {
                UiUtils.showSnackbarWithAction(getContext(), recyclerView, getString(R.string.con_unavailable),
                        Snackbar.LENGTH_LONG, R.color.error_color, R.string.hint_settings);
            }
        }
    }

    @Override
    public void onNegativeClick(int position) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each case matches a request code used by a startActivityForResult call in this class.
        switch (requestCode) {


            // Code 110 comes from the create button and the add menu item. It reloads whatever the
            // result code is.
            case 110:
                swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
                swipeRefresh.setRefreshing(true);
                onRefresh(SwipyRefreshLayoutDirection.TOP);
                break;
            // Code 112 comes from opening, viewing or editing an expense. A "delete" extra removes
            // the row locally and lowers the total by one. Any other returned data reloads from
            // the top, and with no data only RESULT_OK reloads.
            case 112:
                if (data != null) {
                    try {
                        if (data.hasExtra("delete")) {
                            // Removes by index from the shown list, then by object from
                            // allTransactions, because with a search active the same row can sit
                            // at a different index in each list.
                            TransactionModelNew removed = transactions.remove(lastPosition);
                            allTransactions.remove(removed);
                            adapter.notifyDataSetChanged();
                            pagination.setTotal(pagination.getTotal() - 1);
                        } else {
                            if (data.hasExtra("split")) {
                                swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
                                swipeRefresh.setRefreshing(true);
                                onRefresh(swipeRefresh.getDirection());
                            } else {
                                swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
                                swipeRefresh.setRefreshing(true);
                                onRefresh(swipeRefresh.getDirection());
                            }
                        }
                    } catch (Exception ignored) {

                    }
                } else if (resultCode == Activity.RESULT_OK) {
                    swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
                    swipeRefresh.setRefreshing(true);
                    onRefresh(swipeRefresh.getDirection());
                }
                break;
            // Replaces the pagination and both lists with the list JSON in the "content_type"
            // extra, then redraws the filter chips from the new pagination's query.
            case 354:
                if (resultCode == Activity.RESULT_OK) {
                    String contentType = data.getStringExtra("content_type");
                    if (contentType != null) {
                        pagination = (Pagination) data.getParcelableExtra("pagination");
                        allTransactions = TransactionParser.parseTransactionList(contentType);
                        transactions.clear();
                        transactions.addAll(allTransactions);
                        adapter.notifyDataSetChanged();
                        renderFilterTags();
                    }
                }

                break;
            // Codes 10 and 11 come from the merge and unmerge screens that onItemSwipe starts.
            case 10:
            case 11:
                if (resultCode == Activity.RESULT_OK) {
                    refresh();
                }
                break;
            // Covers the other codes this class starts (12 dispute, 13 report, 83 split, 201 copy,
            // 202 dispute selection). Any of them reloads on RESULT_OK.
            default:
                if (resultCode == Activity.RESULT_OK) {
                    swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
                    swipeRefresh.setRefreshing(true);
                    onRefresh(SwipyRefreshLayoutDirection.TOP);
                }
                break;
        }

    }

    /**
     * Puts every loaded row back into the shown list, which drops any search narrowing.
     */
    @Override
    public void hideLoading() {
        try {
            transactions.clear();
            transactions.addAll(allTransactions);
            adapter.notifyDataSetChanged();

        } catch (Exception ignored) {

        }
    }

    /**
     * One handler for the buttons wired up in onCreateView, told apart by view id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_create:
                if (getActivity() != null)
                    startActivityForResult(new Intent(getActivity(), AddExpenseActivity.class), 110);
                break;
            case R.id.export:
                // With a total of 0 a message is shown instead of an export. A total of -1,
                // meaning no reply yet, asks for 50 rows, and otherwise the known total is asked
                // for. The reply comes back under identifier 172.
                if (pagination.getTotal() == 0) {
                    if (getActivity() != null)
                        ((EverythingDotMe) getActivity()).setSearchText("You don't have expense to export please fill expense to do so");
                } else {
                    if (hasRole) {
                        new DownloadListener2(this, filter, pagination.getTotal() == -1 ? 50 : pagination.getTotal(), 172, true, pagination.getQuery());
                    } else {
                        new DownloadListener2(this, filter, pagination.getTotal() == -1 ? 50 : pagination.getTotal(), 172, false, pagination.getQuery());
                    }
                }
                break;
            case R.id.top:
                recyclerView.scrollToPosition(0);
                break;
            // Enters selection mode by marking every row as shown. With an empty list
            // showAllTransactions returns false, so selection mode stays off and the create layout
            // stays visible.
            case R.id.button_create_report:
                selectedPosition = -1;
                selectionMode = showAllTransactions();
                if (selectionMode) {
                    hideCreateLayout();
                }
                break;
            // Needs at least one ticked shown row before report creation opens; otherwise a
            // snackbar asks for a selection.
            case R.id.next:

                boolean selected = collectSelected();
                if (selected) {
                    openCreateReport();
                } else {
                    ((EverythingDotMe) getActivity()).showSnackbar(recyclerView, "Please select expense to proceed", Snackbar.LENGTH_LONG);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads the arguments the factory methods set. Pagination is built fresh here, so only the
     * "query" argument from newInstanceForQuery gives it a starting query.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            filter = getArguments().getString("filter");
            history = getArguments().getBoolean("history");
            userId = getArguments().getString("user_id");
            hasRole = getArguments().getBoolean("hasRole");
        }

        pagination = new Pagination();

        if (getArguments() != null && getArguments().getString("query") != null) {
            pagination.setQuery(getArguments().getString("query"));
        }
        // The module title comes from flex text with the string resource as fallback, and the
        // empty-list messages use it.
        moduleTitle = AppUtils.getFlexText("0", getString(R.string.title_module_expense));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only the user's own list gets the add and filter menu, so setPage's filter title update
        // happens only there.
        if (userId == null) {
            inflater.inflate(R.menu.menu_add_filter, menu);
            optionsMenu = menu;
        }
    }

    /**
     * Wires up the views, then posts a first top refresh so the initial load starts after the view
     * is attached, with the spinner showing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        final View view = inflater.inflate(R.layout.fragment_expenses, container, false);

        filterDrawer = (DrawerLayout) view.findViewById(R.id.filter_drawer_layout);
        // Locked closed so user swipes cannot open the filter drawer; toggleFilterDrawer opens it
        // in code.
        filterDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        filterPlaceHolder = (RelativeLayout) view.findViewById(R.id.rl_filter_frag_place_holder);
        emptyLinearLayout = (LinearLayout) view.findViewById(R.id.ll_empty);
        emptyTextView = (TextView) view.findViewById(R.id.text_empty);
        emptySubtitleView = (TextView) view.findViewById(R.id.text_empty2);
        scrollTopButton = (FloatingActionButton) view.findViewById(R.id.top);
        scrollTopButton.setVisibility(View.GONE);
        scrollTopButton.setOnClickListener(this);

        countView = (TextView) view.findViewById(R.id.count);
        exportView = view.findViewById(R.id.export);


        exportView.setOnClickListener(this);

        recyclerView = (EmptySupportRecyclerView) view.findViewById(R.id.recycler_expenses);
        filterTagsLayout = (LinearLayout) view.findViewById(R.id.ll_filter);
        recyclerView.setEmptyView(emptyLinearLayout);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter holds the transactions list itself, which is why every path changes that
        // list in place and never assigns a new one.
        adapter = new TransactionAdapter2(this, transactions, this);
        recyclerView.setAdapter(adapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) ExpenseListFragment.this.recyclerView.getLayoutManager();
                // load the next page once the last loaded item is visible
                if (layoutManager.findLastVisibleItemPosition() + 1 == allTransactions.size()) {
                    // The isMore flag and the not-already-refreshing check keep scrolling from
                    // sending a second page request while one is pending.
                    if (pagination.isMore() && !swipeRefresh.isRefreshing()) {
                        swipeRefresh.setDirection(SwipyRefreshLayoutDirection.BOTTOM);
                        swipeRefresh.setRefreshing(true);
                        onRefresh(swipeRefresh.getDirection());
                    }
                }
                // The top button shows once the first visible position is greater than 1, so
                // position 2 shows it and 0 or 1 hides it. With zero or one shown rows its state
                // is left unchanged.
                if (transactions.size() > 1) {
                    final int firstNumber = layoutManager.findFirstVisibleItemPosition();
                    if (firstNumber != -1) {
                        if (firstNumber > 1) {
                            scrollTopButton.setVisibility(View.VISIBLE);
                        } else {
                            scrollTopButton.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
        swipeRefresh = (SwipyRefreshLayout) view.findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.accent);
        swipeRefresh.setOnRefreshListener(this);

        // Posting defers the first load until the layout is attached, so the spinner can draw
        // while the request runs.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
                swipeRefresh.setRefreshing(true);
                onRefresh(swipeRefresh.getDirection());
            }
        });

        // The label and visibility come from flex settings under the same key, with a default
        // label.
        Button createExpenseButton = (Button) view.findViewById(R.id.button_create);
        createExpenseButton.setText(AppUtils.getFlexText("19", "New Expense"));
        if (AppUtils.isFlexHidden("19"))
            createExpenseButton.setVisibility(View.GONE);
        createLayout = (LinearLayout) view.findViewById(R.id.ll_create);
        nextButton = (Button) view.findViewById(R.id.next);
        nextButton.setOnClickListener(this);
        // Creating expenses is offered only in the user's own current list, not in history or
        // another user's list.
        if (history || userId != null)
            createLayout.setVisibility(View.GONE);
        else
            createLayout.setVisibility(View.VISIBLE);

        // Like the create button, the label and visibility of the report button come from flex
        // settings under one key.
        createReportButton = (Button) view.findViewById(R.id.button_create_report);
        createReportButton.setText(AppUtils.getFlexText("40", "Create Report"));
        if (AppUtils.isFlexHidden("40"))
            createReportButton.setVisibility(View.GONE);
        createReportButton.setOnClickListener(this);
        createExpenseButton.setOnClickListener(this);

        if (getActivity() instanceof PaginatedView) {
            PaginatedView paginatedView = (PaginatedView) getActivity();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(ExpenseListFragment.class.getSimpleName());

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_add:
                // Uses the same code 110 as the create button, so onActivityResult reloads after
                // either.
                startActivityForResult(new Intent(getActivity(), AddExpenseActivity.class), 110);
                break;
            case R.id.action_filter:
                toggleFilterDrawer(true);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A closed drawer is opened and gets the filter fragment on first use. An open drawer goes
     * through onLoadMore, which calls the activity's back press and hides the keyboard.
     */
    private void toggleFilterDrawer(boolean showFilterFrag) {
        if (!filterDrawer.isDrawerOpen(GravityCompat.END))
            showFilterFragment(filterPending, showFilterFrag);
        else
            onLoadMore();
    }

    /**
     * Stops the spinner. BOTH lets the user pull up from the bottom for the next page while more
     * pages exist; TOP allows only a reload.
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
     * Each factory replaces the static currentInstance with the newest fragment, and its onDestroy
     * clears it. Only this one sets a query.
     */
    public static ExpenseListFragment newInstanceForQuery(String filter, String query, boolean hasRole) {
        currentInstance = new ExpenseListFragment();
        Bundle args = new Bundle();
        args.putString("filter", filter);
        args.putBoolean("history", false);
        args.putString("user_id", null);
        args.putString("query", query);
        args.putBoolean("hasRole", hasRole);
        currentInstance.setArguments(args);
        return currentInstance;
    }

    /**
     * Sets no query, so the list starts from a new Pagination's default query.
     */
    public static ExpenseListFragment newInstanceForUser(String filter, boolean history, String userId, boolean hasRole) {
        currentInstance = new ExpenseListFragment();
        Bundle args = new Bundle();
        args.putString("filter", filter);
        args.putString("user_id", userId);
        args.putBoolean("hasRole", hasRole);
        args.putBoolean("history", history);
        currentInstance.setArguments(args);
        return currentInstance;
    }

    /**
     * Builds a list for the user's own expenses with the given history flag and no query.
     */
    public static ExpenseListFragment newInstanceForHistory(String filter, boolean history, boolean hasRole) {
        currentInstance = new ExpenseListFragment();
        Bundle args = new Bundle();
        args.putString("filter", filter);
        args.putBoolean("history", history);
        args.putString("user_id", null);
        args.putBoolean("hasRole", hasRole);
        currentInstance.setArguments(args);
        return currentInstance;
    }

    /**
     * TOP resets the start index to 0 and asks for at least 10 rows, or as many as are already
     * loaded, so a reload keeps the user's scroll depth. For example 35 loaded rows ask for 35,
     * and 4 ask for 10. BOTTOM reuses the start index set after the last reply and the count from
     * the last TOP.
     */
    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        if (direction == SwipyRefreshLayoutDirection.TOP) {
            pagination.setStartIndex(0);
            pagination.setCount(allTransactions.size() > 10 ? allTransactions.size() : 10);
            if (userId == null)
                new SearchRequest(this, filter, pagination, 21);
            else
                new SearchRequest(this, filter, pagination, 21, userId);
        } else {
            if (userId == null)
                new SearchRequest(this, filter, pagination, 21);
            else
                new SearchRequest(this, filter, pagination, 21, userId);
        }

    }

    /**
     * Stores the flag in allSelected, which getAllSelected returns.
     */
    @Override
    public void setRefreshing(boolean status) {
        allSelected = status;
    }

    public boolean getAllSelected() {
        return allSelected;
    }

    @Override
    public boolean isAllSelected() {
        return false;
    }

    /**
     * History lists get a message that also names the report module; both use moduleTitle in the
     * subtitle.
     */
    private void updateEmptyMessage() {
        if (!history)
            emptyTextView.setText(getString(R.string.empty_list_expense_text1, moduleTitle));
        else
            emptyTextView.setText(getString(R.string.empty_list_expense_text2, moduleTitle, AppUtils.getFlexText("1", getString(R.string.title_module_report))));
        emptySubtitleView.setText(getString(R.string.module_empty_list_text, moduleTitle));
    }

    /**
     * Case-insensitive substring match on payee, so "caf" matches "Cafe Roma". Rows with a null
     * payee never match. Only already loaded rows are searched, and no request is sent.
     */
    @Override
    public void setSearchQuery(String query) {
        try {
            transactions.clear();
            for (int i = 0; i < allTransactions.size(); i++) {
                if (allTransactions.get(i).getPayee_merchant() != null) {
                    if (allTransactions.get(i).getPayee_merchant().toLowerCase().contains(query.toLowerCase()))
                        transactions.add(allTransactions.get(i));
                }
            }

            adapter.notifyDataSetChanged();
            // The empty view and top button are set here by hand because the list can become empty
            // through the search alone.
            if (transactions.size() == 0) {
                emptyLinearLayout.setVisibility(View.VISIBLE);
                scrollTopButton.setVisibility(View.GONE);
                updateEmptyMessage();
            } else
                emptyLinearLayout.setVisibility(View.GONE);
        } catch (Exception ignored) {

        }
    }

    /**
     * Sends request replies to a branch by identifier: 21 search, 172 export, 51 row actions, 88
     * delete, 119 single transaction.
     */
    @Override
    public void onItemChanged(Object data, int identifier) {
        if (identifier == 21) {
            ApiResponse response = (ApiResponse) data;
            int responseCode = response.getStatusCode();
            if (responseCode == 200) {
                String strJson = response.getResponseBody();
                try {
                    JSONObject obj = new JSONObject(strJson);
                    // The server sends count as a string, so it is parsed here. This total drives
                    // the empty state, export size and count label.
                    totalCount = Integer.parseInt(obj.getString("count"));
                    pagination.setTotal(totalCount);

                    if (totalCount == 0) {
                        emptyLinearLayout.setVisibility(View.VISIBLE);
                        scrollTopButton.setVisibility(View.GONE);
                        countView.setVisibility(View.INVISIBLE);
                        updateEmptyMessage();
                    } else {
                        countView.setVisibility(View.VISIBLE);
                    }

                    // A start index of 0 means this reply answers a TOP request, so both lists are
                    // replaced. Any other start index appends the new page.
                    if (pagination.getStartIndex() == 0) {
                        transactions.clear();
                        allTransactions.clear();
                    }
                    ArrayList<TransactionModelNew> serviceData = TransactionParser.parseTransactionList(obj.getJSONArray("result").toString());
                    transactions.addAll(serviceData);
                    allTransactions.addAll(serviceData);
                    // Re-applies the wallet restriction so newly loaded rows follow the current
                    // selection anchor.
                    if (selectionMode) {
                        refreshSelectionState();
                    }
                    adapter.notifyDataSetChanged();
                    // The next BOTTOM request starts right after the last loaded item. For example,
                    // 20 items loaded give a next start index of 20.
                    pagination.setStartIndex(allTransactions.size());

                    if (totalCount == 0) {
                        emptyTextView.setVisibility(View.VISIBLE);
                        createReportButton.setVisibility(View.GONE);
                    }
                    // The count text is shown only when the query is an empty JSON object.
                    if (getPagination().getQuery().equals("{}"))
                        showError(getString(R.string.text_pagination_count, totalCount));

                } catch (JSONException e) {
                }
            }

            // Runs for every status code, so a failed search still stops the spinner.
            updateSwipeDirection();
        } else if (identifier == 172) {

            ApiResponse response = (ApiResponse) data;

            try {
                if (response.getStatusCode() == 200) {
                    try {
                        JSONObject json = new JSONObject(response.getResponseBody());
                        // A "link" field is downloaded and opened as an .xlsx file; any other
                        // reply shows the server message.
                        if (json.has("link")) {
                            if (getActivity() != null)
                                DocumentOpener.downloadAndOpen(getActivity(), json.getString("link"), ".xlsx");
                        } else {
                            UiUtils.showToast(getActivity(), response.getMessage());
                        }
                    } catch (JSONException e) {
                    }

                } else {
                    UiUtils.showToast(getActivity(), response.getMessage());
                }
            } catch (Exception ignored) {

            }
        } else if (identifier == 51) {
            // Reply from the action helper started in showOverflowMenu. The detail holds the row
            // position as text (0 if absent), the body is stored as that row's possible-actions
            // JSON, and the response data is the view the popup anchors to.
            ApiResponse response = (ApiResponse) data;
            int responseCode = response.getStatusCode();
            if (responseCode == 200) {
                int position = 0;

                if (response.getDetail() != null) {
                    position = Integer.parseInt(response.getDetail());
                }
                String json = response.getResponseBody();
                transactions.get(position).setExpensePossibleActions(json);
                showExpenseMenu(position, (View) response.getData());
            }
        } else if (identifier == 88) {
            // After a delete succeeds the list reloads from the top, so totals and pages come from
            // the server.
            ApiResponse response = (ApiResponse) data;
            int responseCode = response.getStatusCode();
            if (responseCode == 200) {
                swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
                swipeRefresh.setRefreshing(true);
                onRefresh(swipeRefresh.getDirection());
            } else {
                UiUtils.showToast(getContext(), response.getMessage());
            }

        } else if (identifier == 119) {
            // Reply to TransactionByIdRequest from onItemMenuClick. If the activity's intent has a
            // "txn_json" extra, that JSON is used instead of the body. Without a "transaction"
            // field, sharedTransaction keeps its earlier value.
            ApiResponse response = (ApiResponse) data;
            int responseCode = response.getStatusCode();
            if (responseCode == 200 || getActivity().getIntent().hasExtra("txn_json")) {
                String jsonString = response.getResponseBody();

                try {
                    JSONObject transaction = !getActivity().getIntent().hasExtra("txn_json") ? new JSONObject(jsonString) : new JSONObject(getActivity().getIntent().getStringExtra("txn_json"));

                    String txn = AppUtils.jsonStringOrNull(transaction, "transaction");

                    if (txn != null) {
                        sharedTransaction = TransactionParser.parseTransactionString(txn);
                    }
                    showSharedUsersDialog(sharedTransaction);
                } catch (JSONException e) {

                }

            }
        }
    }

    /**
     * A null transaction id is ignored. The reply arrives in onItemChanged under identifier 119
     * and opens the shared users dialog.
     */
    @Override
    public void onItemMenuClick(int position, View view, String txnId) {
        if (txnId != null) {
            new TransactionByIdRequest(this, 119, txnId);
        }
    }

    /**
     * The action helper is made on first use and reused. Its reply comes back under identifier 51
     * with the position and view, and that branch opens showExpenseMenu.
     */
    public void showOverflowMenu(int position, View view) {
        TransactionModelNew transaction = transactions.get(position);
        if (actionMenuHelper == null) {
            actionMenuHelper = new TransactionActionCallback2(getActivity(), this, 51);
        }
        actionMenuHelper.loadTransactionAction(transaction.getTxn_id(), "transaction", transaction.getTrfId(), position, view);
    }

    /**
     * The create layout and the next button are shown one at a time. Exceptions raised before the
     * views exist are swallowed.
     */
    public void showCreateLayout() {
        try {
            createLayout.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.GONE);
        } catch (Exception ignored) {

        }
    }

    /**
     * Shows the next button that confirms a report selection in place of the create layout.
     */
    public void hideCreateLayout() {
        try {
            createLayout.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
        } catch (Exception ignored) {

        }
    }

    /**
     * Treats the message as transaction list JSON and replaces both lists. The create layout comes
     * back only outside history and selection mode. A null message is ignored.
     */
    @Override
    public void showMessage(String message) {
        if (message != null) {
            try {
                allTransactions = TransactionParser.parseTransactionList(message);
                transactions.clear();
                transactions.addAll(allTransactions);
                adapter.notifyDataSetChanged();
                if (!history && !selectionMode) {
                    showCreateLayout();
                }
                if (transactions.size() == 0) {
                    emptyLinearLayout.setVisibility(View.VISIBLE);
                    scrollTopButton.setVisibility(View.GONE);
                    updateEmptyMessage();
                } else
                    emptyLinearLayout.setVisibility(View.GONE);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Writes into the count label; onItemChanged sends the formatted result count here.
     */
    @Override
    public void showError(String message) {
        if (countView != null)
            countView.setText(message);
    }

    /**
     * The filter fragment goes into the drawer's placeholder as a child fragment and gets this
     * fragment as its callback. Clearing filterPending keeps it from being added twice.
     */
    public void showFilterFragment(boolean addFragment, boolean show) {
        if (show)
            filterDrawer.openDrawer(GravityCompat.END, true);
        if (addFragment) {
            FragmentManager childFragMan = getChildFragmentManager();
            FragmentTransaction childFragTrans = childFragMan.beginTransaction();
            childFragTrans.add(filterPlaceHolder.getId(), FilterFragment.newInstance(filter, "fragment",
                    false, this));
            childFragTrans.commit();
            filterPending = false;
        }

    }

    @Override
    public boolean hasMoreItems() {
        return false;
    }

    /**
     * Resets selection when the view goes, so a recreated view starts outside selection mode.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        selectionMode = false;
        selectedPosition = -1;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        selectionMode = false;
        selectedPosition = -1;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (currentInstance == this) {
            currentInstance = null;
        }
    }

    /**
     * Reports the number of shown rows, which can be fewer than loaded rows while a search is
     * active.
     */
    @Override
    public int getPage() {
        return transactions.size();
    }

    /**
     * Puts the count in the filter menu title, so page 3 shows "Filter (3)". It does nothing
     * before the menu is created.
     */
    @Override
    public void setPage(int page) {
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.action_filter).setTitle("Filter (" + page + ")");
        }
    }

    @Override
    public Pagination getPagination() {
        return pagination;
    }

    @Override
    public void setPagination(Pagination pagination) {
        this.pagination = pagination;
    }

    @Override
    public String getContentType() {
        return filter;
    }

    @Override
    public boolean isEditMode() {
        return false;
    }

    @Override
    public boolean isRefreshing() {
        return true;
    }

    @Override
    public boolean isItemExpanded(int position) {
        return ViewStateUtils.isSelectable(this, position);
    }

    @Override
    public String getFilterContentType() {
        return "transaction";
    }

    @Override
    public void onLoadMore() {
        getActivity().onBackPressed();
        AppUtils.hideKeyboard(getActivity(), recyclerView);
    }

    /**
     * Sets the query and reloads from the top. Because TOP resets the start index, the results
     * replace the list rather than adding to it.
     */
    public void applyQuery(String query) {
        pagination.setQuery(query);
        refresh();
    }

    @Override
    public void onPositiveClick(int position) {
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onItemTap(int position, View view) {

    }

    /**
     * Makes the long-pressed row the anchor. Rows with the same wallet name are shown and rows
     * with other wallet names are hidden and unticked. History lists ignore the gesture.
     */
    @Override
    public void onItemLongClick(int position, View view) {
        if (!history) {
            selectedPosition = position;
            selectionMode = true;
            for (int i = 0; i < transactions.size(); i++) {
                transactions.get(position).setSelected(true);
                if (transactions.get(i).getWallet_name().equals(transactions.get(position).getWallet_name())) {
                    transactions.get(i).setShow(true);
                } else {
                    transactions.get(i).setShow(false);
                    transactions.get(i).setSelected(false);
                }
            }
            adapter.notifyDataSetChanged();
            hideCreateLayout();
        }

    }

    /**
     * The adapter reads each row's show flag, which selection mode sets only for rows in the
     * anchor's wallet.
     */
    @Override
    public boolean isItemSelected(int position) {
        return transactions.get(position).isShow();
    }

    /**
     * With an anchor, only rows in its wallet stay shown and the others lose their ticks. Without
     * an anchor, every row is shown.
     */
    public void refreshSelectionState() {
        try {
            if (selectedPosition != -1) {
                for (int i = 0; i < transactions.size(); i++) {
                    if (transactions.get(i).getWallet_name().equals(transactions.get(selectedPosition).getWallet_name())) {
                        transactions.get(i).setShow(true);
                    } else {
                        transactions.get(i).setShow(false);
                        transactions.get(i).setSelected(false);
                    }
                }
                adapter.notifyDataSetChanged();
            } else {
                showAllTransactions();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns false only for an empty list. onClick stores the result as selectionMode, so an
     * empty list never enters selection mode.
     */
    public boolean showAllTransactions() {
        if (transactions.size() == 0) {
            return false;
        } else {
            try {
                for (int i = 0; i < transactions.size(); i++) {
                    transactions.get(i).setShow(true);
                }
                try {
                    adapter.notifyDataSetChanged();

                } catch (Exception e) {
                    Log.e(logTag, Log.getStackTraceString(e));
                }
            } catch (Exception ignored) {

            }
            return true;
        }
    }

    /**
     * Unticks and hides every row, then leaves selection mode and drops the anchor.
     */
    public void clearSelection() {
        try {
            for (int i = 0; i < transactions.size(); i++) {
                transactions.get(i).setSelected(false);
                transactions.get(i).setShow(false);
            }

            try {
                adapter.notifyDataSetChanged();
            } catch (Exception ignored) {
            }

            selectedPosition = -1;
            selectionMode = false;
        } catch (Exception ignored) {

        }

    }

    /**
     * Sends the ticked ids as a JSON array string, and the wallet name from the first ticked row.
     * onClick calls this only after collectSelected found at least one row. Result 13 falls to
     * onActivityResult's default branch.
     */
    private void openCreateReport() {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), CreateReportActivity.class);
            JSONArray arr = new JSONArray();
            for (int i = 0; i < selectedTransactions.size(); i++) {
                arr.put(selectedTransactions.get(i).getTxn_id());
            }

            intent.putExtra("ids", arr.toString());
            intent.putExtra("wallet", selectedTransactions.get(0).getWallet_name());

            startActivityForResult(intent, 13);
        }
    }

    @Override
    public void onItemSwipe(int position, View v) {
        // The tapped child's view id picks the action, so one callback covers dispute, merge,
        // overflow and row taps.
        int id = v.getId();
        TransactionModelNew transaction = transactions.get(position);

        switch (id) {
            case R.id.image_dispute:
                Intent intent = new Intent(getContext(), TransactionDisputeActivity.class);
                intent.putExtra("txn_id", transaction.getTxn_id());
                intent.putExtra("dispute_data", transaction.getDispute());
                startActivityForResult(intent, 12);
                break;
            case R.id.textMergedOrMergeable:
                Intent intent1;
                // Mergeable rows open the merge screen and other rows open unmerge. Codes 10 and
                // 11 both reload on RESULT_OK.
                if (transaction.isMergeable()) {
                    intent1 = new Intent(getContext(), MergeExpensesActivity.class);
                    intent1.putExtra("merge_to_expense", transaction);
                    startActivityForResult(intent1, 10);
                } else {
                    intent1 = new Intent(getContext(), UnmergeExpensesActivity.class);
                    intent1.putExtra("unmerge_from_expense", transaction);
                    startActivityForResult(intent1, 11);
                }
                break;
            case R.id.iv_overflow:
                showOverflowMenu(position, v);
                break;

            // In the user's own list, selection mode turns taps into ticks and otherwise opens the
            // expense. In another user's list the expense always opens with that user's id.
            case R.id.ll_expense_item:
                if (userId == null) {
                    lastPosition = position;
                    if (selectionMode) {
                        // The first tap with no anchor makes this row the anchor, limits the shown
                        // rows to its wallet and toggles its tick. Later taps toggle rows in the
                        // same wallet and open rows in other wallets. With anchor wallet "Travel",
                        // another "Travel" row toggles, while an "Office" row opens.
                        int previous = selectedPosition;
                        if (previous == -1)
                            selectedPosition = position;
                        if (previous == -1) {
                            refreshSelectionState();
                            if (!transaction.isSelected()) {
                                transaction.setSelected(true);
                            } else {
                                transaction.setSelected(false);
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            if (transactions.get(previous).getWallet_name().equals(transaction.getWallet_name())) {
                                if (!transaction.isSelected()) {
                                    transaction.setSelected(true);
                                } else {
                                    transaction.setSelected(false);
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                Intent iview = new Intent(getActivity(), ExpenseActivity.class);
                                iview.putExtra("id", transaction.getTxn_id());
                                if (transaction.isAdminTypeExpense()) {
                                    iview.putExtra("admin", true);
                                }
                                startActivityForResult(iview, 112);
                            }
                        }
                    } else {
                        Intent iview = new Intent(getActivity(), ExpenseActivity.class);
                        iview.putExtra("id", transaction.getTxn_id());
                        if (transaction.isAdminTypeExpense()) {
                            iview.putExtra("admin", true);
                        }
                        startActivityForResult(iview, 112);
                    }
                } else {
                    Intent iview = new Intent(getActivity(), ExpenseActivity.class);
                    iview.putExtra("user_id", userId);
                    iview.putExtra("id", transaction.getTxn_id());
                    Toast.makeText(getActivity(), "" + transaction.getTxn_id(), Toast.LENGTH_SHORT).show();
                    startActivityForResult(iview, 112);
                }
                break;
        }
    }

    /**
     * Builds the popup from the row's possible-actions JSON. A missing key hides its item, since
     * the default is false. If no actions are stored, the items keep their inflated visibility.
     */
    private void showExpenseMenu(final int position, View view) {
        final TransactionModelNew transaction = transactions.get(position);

        PopupMenu popup = new PopupMenu(getActivity(), view);

        final Menu menu = popup.getMenu();
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.aa_menu_expense_list, menu);

        MenuItem menuView = menu.findItem(R.id.action_view);
        MenuItem menuModify = menu.findItem(R.id.action_edit);
        MenuItem menuDelete = menu.findItem(R.id.action_delete);
        MenuItem menuSplit = menu.findItem(R.id.action_split);
        MenuItem menuCopy = menu.findItem(R.id.action_copy);
        MenuItem menuDispute = menu.findItem(R.id.action_dispute);
        final int failedColor = ContextCompat.getColor(getContext(), R.color.status_fail);
        UiUtils.tintMenuItem(getContext(), menuView, 0);
        UiUtils.tintMenuItem(getContext(), menuModify, 0);
        UiUtils.tintMenuItem(getContext(), menuCopy, 0);
        UiUtils.tintMenuItem(getContext(), menuSplit, 0);
        // Only delete gets the failure colour; the other items use 0.
        UiUtils.tintMenuItem(getContext(), menuDelete, failedColor);
        UiUtils.tintMenuItem(getContext(), menuDispute, 0);
        if (transaction.getExpensePossibleActions() != null) {
            try {
                JSONObject json = new JSONObject(transaction.getExpensePossibleActions());
                menuModify.setVisible(AppUtils.jsonBooleanOrDefault(json, "editable", false));
                menuDelete.setVisible(AppUtils.jsonBooleanOrDefault(json, "delete", false));
                menuSplit.setVisible(AppUtils.jsonBooleanOrDefault(json, "splitable", false));
                menuCopy.setVisible(AppUtils.jsonBooleanOrDefault(json, "copy", false));
            } catch (JSONException ignored) {
            }
        }
        // Expense categories come from the "transaction_type" JSON in preferences and are sorted
        // alphabetically. Missing or unparseable JSON leaves an empty list, so the lookup below
        // can find no type.
        ArrayList<ExpenseType> categories = new ArrayList<>();
        SharedPreferences prefs = PrefsUtils.getPrefs(getContext());
        String typeJSON = prefs.getString("transaction_type", null);
        if (typeJSON != null) {

            try {
                JSONArray typeArr = new JSONArray(typeJSON);
                categories = ExpenseType.getTypeListFromJSON(typeArr);
            } catch (JSONException ignored) {
            }
        }
        Collections.sort(categories, ExpenseType.ALPHABETICAL_ORDER);

        // For card expenses the type is built from the row's own txn_type JSON; other rows look
        // their type up in the stored categories.
        if (transaction.isCardExpense()) {
            ArrayList<ExpenseType> fullCategories = new ArrayList<>();
            ExpenseType cardExpenseCategory = new ExpenseType();
            try {
                JSONObject cardExpenseCategoryJSON = new JSONObject(transaction.getTxn_type());
                cardExpenseCategory.setName(AppUtils.jsonStringOrNull(cardExpenseCategoryJSON, "name"));
                cardExpenseCategory.setId(AppUtils.jsonStringOrNull(cardExpenseCategoryJSON, "id"));
                cardExpenseCategory.setExtraFieldConfig(AppUtils.jsonStringOrNull(cardExpenseCategoryJSON, "extra_fields_config"));
                cardExpenseCategory.setDisputable(AppUtils.jsonBooleanOrDefault(cardExpenseCategoryJSON, "disputable", false));
            } catch (JSONException ignored) {
            }
            fullCategories.add(0, cardExpenseCategory);
            transaction.setExpenseType(cardExpenseCategory);
        } else {
            transaction.setExpenseType(ExpenseType.getExpenseType(transaction.getTxn_type(), categories));
        }

        // The dispute item's visibility is changed only for disputable types. It is shown when
        // there is no dispute (null or "{}") or when the dispute status is "1", and hidden for any
        // other status.
        if (transaction.getExpenseType() != null && transaction.getExpenseType().isDisputable()) {

            String dispute = transaction.getDispute();

            if (dispute != null && !dispute.equals("{}")) {
                try {
                    JSONObject objDispute = new JSONObject(dispute);
                    String status = AppUtils.jsonStringOrNull(objDispute, "display_status");
                    status = AppUtils.jsonStringOrNull(objDispute, "status");
                    if (status.equals("1")) {
                        menuDispute.setVisible(true);
                    } else {
                        menuDispute.setVisible(false);
                    }
                } catch (JSONException ignored) {
                }
            } else {
                menuDispute.setVisible(true);
            }
        }

        // Edit, view and split share the start call at the end. Split uses 83, and edit and view
        // use 112, so onActivityResult can apply a returned deletion. Delete, dispute and copy
        // handle themselves and return early.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                Intent intent;
                int reqcode = 0;
                int id = item.getItemId();
                if (id == R.id.action_edit) {
                    intent = new Intent(getActivity(), ExpenseActivity.class);
                    intent.putExtra("transaction", transaction);
                    // "MODE" EDIT is added only for multi-user expenses that have at least one
                    // shared user.
                    if (transaction.isMulti_user() && transaction.getSharedExpenseUserModels() != null && transaction.getSharedExpenseUserModels().size() > 0) {
                        intent.putExtra("MODE", "EDIT");
                    }
                } else if (id == R.id.action_view) {
                    intent = new Intent(getActivity(), ExpenseActivity.class);
                    intent.putExtra("transaction", transaction);
                    intent.putExtra("view_mode", true);
                } else if (id == R.id.action_split) {
                    intent = new Intent(getActivity(), SplitExpenseActivity.class);
                    intent.putExtra("id", transaction.getTxn_id());
                    reqcode = 83;
                } else if (id == R.id.action_delete) {
                    // The dialog reports confirmation to onPositiveClickAt with request 89 and
                    // this position.
                    ActionDialog mDialog = new ActionDialog(getContext(), ExpenseListFragment.this, position, getResources().getString(R.string.hint_delete_confirm), 89);
                    return true;
                } else if (id == R.id.action_dispute) {
                    intent = new Intent(getActivity(), SelectDisputeActivity.class);
                    intent.putExtra("txn_id", transaction.getTxn_id());
                    intent.putExtra("txn_amount", transaction.getCurrency_amount());
                    startActivityForResult(intent, 202);
                    return true;
                } else if (id == R.id.action_copy) {
                    intent = new Intent(getActivity(), AddExpenseActivity.class);
                    intent.putExtra("transaction_copy", transaction);
                    startActivityForResult(intent, 201);
                    return true;
                } else {
                    return true;
                }
                if (reqcode != 0)
                    startActivityForResult(intent, reqcode);
                else
                    startActivityForResult(intent, 112);
                return true;
            }
        });

        //showing popup menu
        popup.show();
    }

    /**
     * Turns each shared user into a ShareUserModel row, with empty middle and last names, and
     * shows the rows in a dialog list.
     */
    private void showSharedUsersDialog(TransactionModelNew sharedTransaction) {
        if (sharedTransaction == null)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getLayoutInflater().inflate(R.layout.shared_expense_popup, null);
        RecyclerView sharedUserRecyclerView = view.findViewById(R.id.shared_users_status_Recycler_View);
        TextView dismissBtn = view.findViewById(R.id.dismiss);
        view.setPadding(20, 8, 8, 8);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        List<ShareUserModel> userModelList = new ArrayList<>();
        ShareUserModel shareUserModel;
        for (SharedExpenseUserModel sharedExpenseUserModel : sharedTransaction.getSharedExpenseUserModels()) {
            shareUserModel = new ShareUserModel();
            shareUserModel.setUser_id(sharedExpenseUserModel.getUser_id());
            shareUserModel.setFirst_name(sharedExpenseUserModel.getName());
            shareUserModel.setMiddle_name("");
            shareUserModel.setLast_name("");
            shareUserModel.setStatus(sharedExpenseUserModel.getStatus());
            shareUserModel.setShare_amount(sharedExpenseUserModel.getAmount());
            shareUserModel.setCreator(sharedExpenseUserModel.getCreator());
            userModelList.add(shareUserModel);
        }

        SharedUsersAdapter mAdapter = new SharedUsersAdapter(userModelList, getActivity());

        sharedUserRecyclerView.setLayoutManager(mLayoutManager);
        sharedUserRecyclerView.setAdapter(mAdapter);
        builder.setView(view);

        AlertDialog dialog = builder.create();
        // Outside taps do not close the dialog, so the dismiss button is the way out.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        dismissBtn.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Shows one row per shared user. Status codes A, P and DE map to a label and a colour, both
     * filled in the constructor.
     */
    class SharedUsersAdapter extends RecyclerView.Adapter<SharedUsersAdapter.SharedUserViewHolder> {
        List<ShareUserModel> users;
        Context context;
        HashMap<String, String> statusRes;
        HashMap<String, Integer> statusColorRes;

        public SharedUsersAdapter(List<ShareUserModel> users, Context context) {
            this.users = users;
            this.context = context;
            statusRes = new HashMap<>();
            statusColorRes = new HashMap<>();
            statusColorRes.put("A", context.getResources().getColor(R.color.status_success));
            statusColorRes.put("P", context.getResources().getColor(R.color.status_pending));
            statusColorRes.put("DE", context.getResources().getColor(R.color.color_red));
            statusRes.put("A", "Accepted");
            statusRes.put("P", "Pending");
            statusRes.put("DE", "Denied");
        }

        @Override
        public SharedUsersAdapter.SharedUserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.shared_user_item_view, parent, false);
            return new SharedUserViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SharedUserViewHolder holder, int position) {
            ShareUserModel shareUserModel = users.get(position);
            // A creator value of "creator" in any case gets the creator label; any other value is
            // treated as shared.
            String userType = shareUserModel.getCreator().equalsIgnoreCase("creator") ? "Creator : " : "Shared : ";
            holder.userTypeText.setText(userType);
            holder.statusText.setText(statusRes.get(shareUserModel.getStatus()));
            holder.statusText.setTextColor(statusColorRes.get(shareUserModel.getStatus()));
            holder.userNameText.setText(shareUserModel.getFirst_name() + " " + shareUserModel.getMiddle_name() + " " + shareUserModel.getLast_name());
        }

        @Override
        public int getItemCount() {
            // A null user list gives zero rows instead of failing.
            return users == null ? 0 : users.size();
        }

        /**
         * Each holder finds its three text views once, so binding only sets text and colour.
         */
        public class SharedUserViewHolder extends RecyclerView.ViewHolder {
            TextView userTypeText, userNameText, statusText;

            public SharedUserViewHolder(View itemView) {
                super(itemView);
                userTypeText = itemView.findViewById(R.id.user_type_Text_View);
                userNameText = itemView.findViewById(R.id.user_Text_View);
                statusText = itemView.findViewById(R.id.status_Text_View);
            }
        }

    }
}
