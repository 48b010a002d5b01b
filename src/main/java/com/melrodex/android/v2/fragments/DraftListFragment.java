/*
 * Shows a paged, pull-to-refresh list of expense drafts. Tapping a draft opens its receipt, its
 * similar-expense matches, or an expense form, depending on the draft's status and mode. Responses
 * from the request objects it creates come back through onItemChanged, keyed by an integer tag:
 * 185 for list pages, 172 for a spreadsheet export, 13 for a draft's transaction detail and 30 for
 * the organisation's currencies. Two lists are kept: allDrafts holds every loaded draft, and
 * draftModels is the list the adapter renders, reset from allDrafts or filtered from it by a
 * merchant search. The shared Pagination's start index decides whether a page replaces or extends
 * the list, and its more-pages flag decides whether bottom swipes stay enabled. Activity results,
 * the add actions and a local broadcast all reload from the top.
 */
package com.melrodex.android.v2.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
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

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.AddExpenseActivity;
import com.melrodex.android.v2.activity.ImageActivity;
import com.melrodex.android.v2.activity.OCRImageSelectionActivity;
import com.melrodex.android.v2.activity.SimilarExpensesActivity;
import com.melrodex.android.v2.adapters.DraftsAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.framework.ui.widget.EmptySupportRecyclerView;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.DraftModelNew;
import com.melrodex.models.Pagination;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.utils.CommonUtils;
import com.melrodex.utils.DocumentOpener;
import com.melrodex.utils.PdfOpener;
import com.melrodex.utils.UiUtils;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import app.callbacks.ItemChangeListener;
import app.callbacks.PaginatedView;
import app.category.ApiResponse;
import app.request.DownloadListener2;
import app.request.DraftTxnDetailTask2;
import app.request.OrgCurrencyLoader;
import app.request.SearchRequest;
import api.parser.TransactionParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own swipe listener, click listener and adapter item listener, and as the callback
 * target for the request objects it creates with this as the first argument.
 */
public class DraftListFragment extends Fragment implements SwipyRefreshLayout.OnRefreshListener, ItemChangeListener, View.OnClickListener, PaginatedView, DraftsAdapter.DraftItemListener {

    /**
     * Handed to DraftsAdapter in onCreateView and only mutated in place, never reassigned, so the
     * adapter always renders this same list; after a merchant search it holds a subset of
     * allDrafts.
     */
    public ArrayList<DraftModelNew> draftModels = new ArrayList<>();
    /**
     * Read by showMessage, which calls showContent only when it is false, and by setSearchQuery,
     * which picks the empty-state text from it.
     */
    public boolean reported = false;
    String contentType;
    Menu menu;
    /**
     * Stays true until showFilter first adds the filter child fragment, so later toggles open the
     * drawer without adding a second fragment.
     */
    boolean filterFragmentPending = true;
    /**
     * Index into draftModels of the last tapped draft; the tag 13 response reads it to attach the
     * draft model, so it must still point at the same draft when that response arrives.
     */
    public int selectedPosition = -1;
    /**
     * Holds only the most recently created fragment; every newInstance call overwrites it, and its
     * onDestroy clears it.
     */
    public static DraftListFragment instance;
    public SwipyRefreshLayout refreshLayout;
    FloatingActionButton addFab;
    DrawerLayout filterDrawer;
    RelativeLayout filterPlaceHolder;
    TextView countView;
    /**
     * Stays -1 until the first tag 185 response parses its count field.
     */
    int totalCount = -1;
    /**
     * Only mirrors the flag passed to setRefreshing and is reported by isLoading; the spinner
     * itself is driven through refreshLayout.
     */
    boolean loading = false;
    boolean hasRole;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter adapter;
    private Pagination pagination;
    FloatingActionButton topFab;
    LinearLayout emptyLayout, contentContainer;
    private TextView emptyTextPrimary;
    private List<CurrencyModel> currencies;
    /**
     * Maps a currency code to its alpha code; filled from the tag 30 response and copied onto
     * drafts after each page.
     */
    private HashMap<String, String> currencyAlphaCodes = new HashMap<>();
    /**
     * Adds entries without clearing the map first, so codes from an earlier load stay, and a later
     * load overwrites any code it repeats.
     */
    private void buildCurrencyAlphaMap() {
        for (CurrencyModel cm : currencies) {
            currencyAlphaCodes.put(cm.getCode(), cm.getAlphaCode());
        }
    }
    TextView emptyTextSecondary;
    Button smartScanButton;

    public DraftListFragment() {
        // Required empty public constructor
    }

    private EmptySupportRecyclerView recyclerView;
    /**
     * While the end-edge drawer is closed, this opens it (passing openDrawer as the anchor flag)
     * and adds the filter fragment the first time; while it is open, onLoadMore closes the drawers
     * and hides the keyboard.
     */
    private void toggleFilter(boolean openDrawer) {
        if (!filterDrawer.isDrawerOpen(Gravity.END)) {
            showFilter(filterFragmentPending, openDrawer);
        } else {
            onLoadMore();
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static reference only if it still points here, because a newer fragment from
        // newInstance may already have replaced it.
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * The two arguments stored here are read back in onCreate; the new fragment also becomes the
     * static instance.
     */
    public static DraftListFragment newInstance(String contentType, boolean hasPrivilege) {
        instance = new DraftListFragment();

        Bundle args = new Bundle();
        args.putString("content_type", contentType);
        args.putBoolean("has_role", hasPrivilege);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Walks every displayed draft, not just the newest page; a currency code missing from the map
     * gets null, since HashMap.get returns null.
     */
    private void applyCurrencyAlphaCodes() {
        for (DraftModelNew dm : draftModels) {
            String alphaCode = currencyAlphaCodes.get(dm.getCurrencyCode());
            dm.setCurrencyAlphaCode(alphaCode);
        }
    }

    public boolean isLoading() {
        return loading;
    }
    public void showContent() {
        try {
            contentContainer.setVisibility(View.VISIBLE);
            smartScanButton.setVisibility(View.GONE);
        } catch (Exception e) {

        }
    }

    @Override
    public void onDraftBillClick(View view, int position) {
        // Uses the last entry of the draft's urls array; for urls ["a.jpg", "b.pdf"] it picks
        // "b.pdf", which ends with "pdf" and goes to the PDF opener. The suffix check is
        // case-sensitive, so a name ending in "PDF" goes to ImageActivity.
        String url = draftModels.get(position).getUrls()[draftModels.get(position).getUrls().length - 1];
        if (url.endsWith("pdf")) {
            PdfOpener.openPdf(getActivity(), url);
        } else {
            // Runs a shared-element transition named "Draft Image" from the tapped view into
            // ImageActivity.
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), view, "Draft Image");
            Intent i = new Intent(getActivity(), ImageActivity.class);
            i.putExtra("url", draftModels.get(position).getUrls()[draftModels.get(position).getUrls().length - 1]);
            ContextCompat.startActivity(getActivity(), i, options.toBundle());
        }
    }

    @Override
    public void hideLoading() {

        // Resets the displayed list to every loaded draft, which undoes any merchant search
        // filter.
        try {
            draftModels.clear();
            draftModels.addAll(allDrafts);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {

        }

    }


    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // A top swipe restarts at index 0 with a count of at least 10, so one request replaces
        // everything already loaded: with 25 drafts loaded the count becomes 25, with 4 it becomes
        // 10. A bottom swipe reuses the pagination as the last page left it, whose start index
        // equals allDrafts.size(), so the next page is appended.
        if (direction == SwipyRefreshLayoutDirection.TOP) {
            // Reload from the start, keeping at least as many items as are already loaded
            pagination.setStartIndex(0);
            if (allDrafts.size() > 10) {
                pagination.setCount(allDrafts.size());
            } else {
                pagination.setCount(10);
            }
            // Tag 185 routes the response to the list-page branch of onItemChanged.
            new SearchRequest(this, contentType, pagination, 185);
        } else {
            new SearchRequest(this, contentType, pagination, 185);
        }
    }

    public void showEmptyState() {
        try {
            contentContainer.setVisibility(View.GONE);
            smartScanButton.setVisibility(View.VISIBLE);
        } catch (Exception e) {

        }
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    /**
     * anchor opens the drawer at the end edge; newFragment adds the filter fragment into
     * filterPlaceHolder and clears the pending flag.
     */
    public void showFilter(boolean newFragment, boolean anchor) {
        if (anchor) {
            filterDrawer.openDrawer(Gravity.END, true);
        }
        if (newFragment) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.add(filterPlaceHolder.getId(), FilterFragment.newInstanceHideOffline(contentType, "fragment", hasRole, this, true));
            ft.commit();
            filterFragmentPending = false;
        }
    }

    @Override
    public String getFilterContentType() {
        return getContentType();
    }

    @Override
    public void onDraftItemClick(final int position) {

        // Stored before any request is started, because the tag 13 response reads it later.
        selectedPosition = position;
        if (getActivity() != null) {
            try {

                // status is itself a JSON string with an id. An id of "0" (failed OCR) shows a
                // toast and stops; "2" opens AddExpenseActivity for result 12, with a transaction
                // built from the draft; "1" with a non-create mode and no matched transactions
                // shows a toast and stops. Any other id, or a status that fails to parse (the
                // exception is swallowed), falls through to routing by mode.
                JSONObject json = new JSONObject(draftModels.get(position).getStatus());
                 if (!draftModels.get(position).getTxnMode().toLowerCase().equalsIgnoreCase("create") && draftModels.get(position).getTxnCount() == 0 && json.getString("id").equalsIgnoreCase("1")) {
                    Toast.makeText(getActivity(), "No Similar expenses found", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (json.getString("id").equalsIgnoreCase("0")) {
                    Toast.makeText(getActivity(), "This OCR has failed. Please file expense manually.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (json.getString("id").equalsIgnoreCase("2")) {
                    Intent intent = new Intent(getActivity(), AddExpenseActivity.class);
                    intent.putExtra("transaction", DraftModelNew.getTransactionModelForDraft((MelrodexApplication) getActivity().getApplication(), draftModels.get(position)));
                    intent.putExtra("draftId", draftModels.get(position).getDraftId());
                    intent.putExtra("draftModel", draftModels.get(position));
                    startActivityForResult(intent, 12);
                    return;
                }
            } catch (JSONException e) {

            }
            // A non-create mode opens SimilarExpensesActivity for result 12. A create mode starts
            // a tag 13 detail request, whose response opens the expense form. For example, id "1"
            // with mode "create" reaches the detail request.
            if (!draftModels.get(position).getTxnMode().toLowerCase().equalsIgnoreCase("create")) {
                Intent intent = new Intent(getActivity(), SimilarExpensesActivity.class);

                intent.putExtra("draft_id", draftModels.get(position).getDraftId());
                intent.putExtra("source", draftModels.get(position).getSource());
                intent.putExtra("draftModel", draftModels.get(position));
                startActivityForResult(intent, 12);
            } else {
                new DraftTxnDetailTask2(this, draftModels.get(position).getDraftId(), 13);

            }
        }
    }

    @Override
    public void setSearchQuery(String query) {
        try {
            // Rebuilds draftModels from allDrafts, keeping drafts whose merchant contains the
            // query, ignoring case. A query of "cab" keeps "City Cabs" but drops "Metro"; drafts
            // with a null merchant never match, and an empty query keeps every non-null merchant.
            draftModels.clear();
            for (int i = 0; i < allDrafts.size(); i++
            ) {
                if (allDrafts.get(i).getMerchant() != null) {
                    if (allDrafts.get(i).getMerchant().toLowerCase().contains(query.toLowerCase())) {
                        draftModels.add(allDrafts.get(i));
                    }
                }
            }
            adapter.notifyDataSetChanged();

            // An empty result shows the empty layout, hides the top button and picks the primary
            // text by the reported flag.
            if (draftModels.size() == 0) {
                emptyLayout.setVisibility(View.VISIBLE);
                topFab.setVisibility(View.GONE);
                if (!reported) {
                    emptyTextPrimary.setText("All your expenses pending for reporting appear here.");
                } else {
                    emptyTextPrimary.setText("All your reported expenses appear here.");
                }
                emptyTextSecondary.setText("No expenses found!");
            } else {
                emptyLayout.setVisibility(View.GONE);
            }

        } catch (Exception e) {
        }
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        this.loading = refreshing;
    }


    /**
     * Called after every tag 185 response, successful or not. When more pages exist, bottom swipes
     * stay enabled (BOTH); otherwise only a top swipe is allowed.
     */
    public void finishRefresh() {
        refreshLayout.setRefreshing(false);
        if (pagination.isMore()) {
            refreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
        } else {
            refreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
        }
    }

    /**
     * Every draft loaded so far, across pages and in order. After each page the pagination start
     * index is set to its size, and the scroll listener compares the last visible position with
     * that size.
     */
    private ArrayList<DraftModelNew> allDrafts = new ArrayList<>();

    @Override
    public void showError(String message) {
        countView.setText(message);
    }

    /**
     * Replaces allDrafts with the whole parsed response instead of appending a page, then resets
     * the displayed list. If parsing throws before the assignment, both lists stay as they were.
     */
    @Override
    public void showMessage(String response) {
        if (response != null) {
            try {
                allDrafts = DraftModelNew.getDraftModelNews(response);
                draftModels.clear();
                draftModels.addAll(allDrafts);
                adapter.notifyDataSetChanged();
                if (!reported)
                    showContent();

                if (draftModels.size() == 0) {

                    emptyLayout.setVisibility(View.VISIBLE);
                    topFab.setVisibility(View.GONE);
                    emptyTextPrimary.setText("All your drafts appear here.");
                    emptyTextSecondary.setText("No drafts found!");
                } else {
                    emptyLayout.setVisibility(View.GONE);
                }

            } catch (Exception e) {

            }
        }
    }

    @Override
    public void setPage(int page) {
        // The menu is stored only once onCreateOptionsMenu runs, so earlier calls skip the update;
        // page 3 sets the title to "Filter (3)".
        if (menu != null) {
            menu.findItem(R.id.action_filter).setTitle("Filter (" + page + ")");
        }
    }

    /**
     * Only closes the filter drawer and hides the keyboard; no page is requested here.
     */
    @Override
    public void onLoadMore() {
        filterDrawer.closeDrawers();
        CommonUtils.hideKeyboard(getActivity(), recyclerView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 110 reloads from the top whatever the result; 354 swaps in a returned pagination; 1
        // finishes the host activity unless cancelled; 12 and every unmatched code (such as 14
        // from OCR selection) reload only on RESULT_OK; 112 is handled by its own label.
        switch (requestCode) {
            case 110:
                refreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
                refreshLayout.setRefreshing(true);
                onRefresh(SwipyRefreshLayoutDirection.TOP);
                break;
            case 354:

                if (resultCode == Activity.RESULT_OK) {
                    if (data.getStringExtra("content_type") != null) {

                        // The returned pagination only takes effect with the next request; the
                        // redraw here shows the same list.
                        pagination = data.getParcelableExtra("pagination");
                        adapter.notifyDataSetChanged();

                    }
                }


                break;
            case 1:
                if (resultCode != Activity.RESULT_CANCELED) {
                    getActivity().finish();
                }
                break;
            case 12:
            default:
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                refreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
                refreshLayout.setRefreshing(true);
                onRefresh(SwipyRefreshLayoutDirection.TOP);

                break;
            // A "delete" extra lowers the total by one and redraws without reloading; a result
            // without a "split" extra just redraws. A split result or null data falls through to a
            // full top reload.
            case 112:
                if (data != null) {
                    if (data.hasExtra("delete")) {
                        adapter.notifyDataSetChanged();
                        pagination.setTotal(pagination.getTotal() - 1);
                        return;
                    } else if (!data.hasExtra("split")) {
                        TransactionModelNew transaction = data.getParcelableExtra("transaction");
                        adapter.notifyDataSetChanged();
                        return;
                    }
                }

                refreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
                refreshLayout.setRefreshing(true);
                // The direction was set to TOP just above, so this is a top reload.
                onRefresh(refreshLayout.getDirection());
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.button_create_report:
                showEmptyState();

                break;
            case R.id.export:

                // A total of 0 shows a message through the host instead of exporting. A total of
                // -1 is sent as a count of 50, so 120 exports 120 rows and -1 exports 50. The only
                // difference between the two calls is hasRole, passed as the boolean argument; the
                // response comes back as tag 172.
                if (pagination.getTotal() != 0) {
                        if (hasRole)
                            new DownloadListener2(this, contentType, pagination.getTotal() == -1 ? 50 : pagination.getTotal(), 172, true, pagination.getQuery());
                        else
                            new DownloadListener2(this, contentType, pagination.getTotal() == -1 ? 50 : pagination.getTotal(), 172, false, pagination.getQuery());
                } else {
                    // The host activity must be an EverythingDotMe, otherwise this cast throws.
                    if (getActivity() != null) {
                        ((EverythingDotMe) getActivity()).setSearchText("You don't have expense to export please fill expense to do so");
                    }
                }

                break;

            case R.id.fab_add:
            case R.id.button_smart_scan:
                // The OCR config string comes from the host's prefs, and the ocr_enabled flag from
                // the "melrodex_pref" preferences, defaulting to false. Without a config only a
                // toast appears; result 14 later falls into the default reload-on-OK branch.
                String configStr = ((EverythingDotMe) getActivity()).prefs.getString("ocr_config", null);
                SharedPreferences prefs2 = getActivity().getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE);
                if (configStr != null) {
                    Intent intent = new Intent(getActivity(), OCRImageSelectionActivity.class);
                    intent.putExtra("ocr_config", configStr);
                    intent.putExtra("ocr_enabled", prefs2.getBoolean("ocr_enabled", false));
                    startActivityForResult(intent, 14);
                } else
                    Toast.makeText(getActivity(), "OCR configuration not found.", Toast.LENGTH_SHORT).show();
                break;
            case R.id.top:
                  recyclerView.scrollToPosition(0);

                break;
            case R.id.button_create:
                if (getActivity() != null) {
                    Intent i = new Intent(getActivity(), AddExpenseActivity.class);
                    // Started through the activity, so Android delivers the result to the host
                    // activity's onActivityResult, not directly to case 110 here.
                    getActivity().startActivityForResult(i, 110);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both values come from newInstance. The optional "query" argument, if present, seeds the
        // pagination query.
        if (getArguments() != null) {
            contentType = getArguments().getString("content_type");
            hasRole = getArguments().getBoolean("has_role");
        }
        // A fresh Pagination is made on each create, so paging state does not survive fragment
        // recreation.
        pagination = new Pagination();
        if (getArguments() != null && getArguments().getString("query") != null) {
            pagination.setQuery(getArguments().getString("query"));
        }


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Kept so that setPage can retitle the filter item later.
        this.menu = menu;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_fragment_draft, container, false);
        v.findViewById(R.id.horizontal_scroll).setVisibility(View.GONE);
        currencies = new ArrayList<>();
        filterDrawer = (DrawerLayout) v.findViewById(R.id.filter_drawer_layout);
        // Locked closed, so the user cannot swipe the drawer open; only the openDrawer call in
        // showFilter opens it.
        filterDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        filterPlaceHolder = (RelativeLayout) v.findViewById(R.id.rl_filter_frag_place_holder);
        emptyTextPrimary = (TextView) v.findViewById(R.id.text_empty);
        emptyLayout = (LinearLayout) v.findViewById(R.id.ll_empty);
        emptyTextSecondary = (TextView) v.findViewById(R.id.text_empty2);
        topFab = (FloatingActionButton) v.findViewById(R.id.top);
        topFab.setVisibility(View.GONE);
        topFab.setOnClickListener(this);
        countView = (TextView) v.findViewById(R.id.count);
        addFab = (FloatingActionButton) v.findViewById(R.id.fab_add);
        addFab.setOnClickListener(this);

        recyclerView = (EmptySupportRecyclerView) v.findViewById(R.id.recycler_expenses);
        LinearLayout llFilter = (LinearLayout) v.findViewById(R.id.ll_filter);
        // The recycler shows emptyLayout in place of the list when the adapter has no rows.
        recyclerView.setEmptyView(emptyLayout);
        recyclerView.setHasFixedSize(true);
        // Orientation 1 is LinearLayoutManager.VERTICAL, not reversed.
        layoutManager = new LinearLayoutManager(getActivity(), 1, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new DraftsAdapter(getActivity(), draftModels, this);
        recyclerView.setAdapter(adapter);
        final LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // With 20 drafts loaded and position 19 visible, 19 + 1 == 20, so a bottom refresh
                // appends the next page if more pages exist. The isRefreshing check keeps repeated
                // scroll events from starting a second request while one is in flight.
                int lastVisibleItemPos = llm.findLastVisibleItemPosition();

                // Load the next page once the last loaded item becomes visible
                if ((lastVisibleItemPos + 1) == allDrafts.size() && (pagination.isMore()) && !refreshLayout.isRefreshing()) {
                    refreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTTOM);
                    refreshLayout.setRefreshing(true);
                    onRefresh(refreshLayout.getDirection());
                }
                // Hides the top button once the first visible item is position 0 or 1.
                if (draftModels.size() > 1) {
                    int pos = llm.findFirstVisibleItemPosition();
                    if (pos != recyclerView.NO_POSITION && pos <= 1) {
                        topFab.setVisibility(View.GONE);
                    }
                }
            }
        });
        // The currency load (tag 30) runs alongside the first page request, so an early page can
        // be parsed in the branch without currencies.
        new OrgCurrencyLoader(getActivity(), DraftListFragment.this, 30);
        refreshLayout = (SwipyRefreshLayout) v.findViewById(R.id.swipe_refresh);
        refreshLayout.setColorSchemeResources(R.color.logo_pink,
                R.color.logo_blue,
                R.color.logo_orange,
                R.color.logo_green);
        refreshLayout.setOnRefreshListener(this);

        // Posted so that the spinner and the first top load start only after the view has been
        // attached.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
                refreshLayout.setRefreshing(true);
                onRefresh(refreshLayout.getDirection());
            }
        });
        smartScanButton= (Button) v.findViewById(R.id.button_smart_scan);
        smartScanButton.setOnClickListener(this);
        if (getActivity() instanceof PaginatedView) {
            PaginatedView pv = (PaginatedView) getActivity();
        }

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        // Filter toggles the drawer. Add opens the expense form for result 110, which reloads from
        // the top on return.
        switch (item.getItemId()) {
            case R.id.action_filter:
                toggleFilter(true);
                break;
            case R.id.action_add:
                Intent intent = new Intent(getActivity(), AddExpenseActivity.class);
                startActivityForResult(intent, 110);
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(DraftListFragment.class.getSimpleName());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered only between onStart and onStop; each matching broadcast
        // received reloads from the top.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, new IntentFilter(""));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
    }

    /**
     * This overload does nothing; every reload goes through the overload that takes a direction.
     */
    @Override
    public void onRefresh() {
    }

    @Override
    public Pagination getPagination() {
        return pagination;
    }

    @Override
    public void onItemChanged(Object result, int tag) {
        // On status 200 the count field (getString also accepts a number) becomes the pagination
        // total. A start index of 0 means a first page or a top reload, so both lists are cleared
        // before the new drafts are added; otherwise they are appended. The start index then
        // becomes allDrafts.size(): 10, then 20 after the next page. A non-200 status or bad JSON
        // leaves the lists untouched.
        if (tag == 185) {
            ApiResponse response = (ApiResponse) result;
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject jResult = new JSONObject(response.getResponseBody());
                    totalCount = Integer.parseInt(jResult.getString("count"));
                    pagination.setTotal(totalCount);
                    if (totalCount == 0) {
                        emptyLayout.setVisibility(View.VISIBLE);
                        topFab.setVisibility(View.GONE);
                        emptyTextPrimary.setText("All your Drafts appear here.");
                        emptyTextSecondary.setText("You do not have any drafts.");
                    }
                    ArrayList<DraftModelNew> drafts;
                    if (pagination.getStartIndex() == 0) {
                        draftModels.clear();
                        allDrafts.clear();
                    }
                    // Drafts are parsed with the currency list once it has loaded, and without it
                    // before then.
                    if (!currencies.isEmpty())
                        drafts = DraftModelNew.getDraftModelNews(jResult.getJSONArray("result").toString(), currencies);
                    else
                        drafts = DraftModelNew.getDraftModelNews(jResult.getJSONArray("result").toString());
                    response.getResponseBody();
                    draftModels.addAll(drafts);
                    allDrafts.addAll(drafts);
                    // Alpha codes are reapplied to every displayed draft, so drafts loaded before
                    // the currencies arrived also pick them up here.
                    applyCurrencyAlphaCodes();
                    adapter.notifyDataSetChanged();
                    pagination.setStartIndex(allDrafts.size());

                } catch (JSONException e) {

                }
            }
            finishRefresh();
        } else if (tag == 172) {
            ApiResponse response = (ApiResponse) result;
            if (response.getStatusCode() == 200) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response.getResponseBody());
                    if (jsonObject.has("link")) {
                        if (getActivity() != null) {
                            DocumentOpener.downloadAndOpen(getActivity(), jsonObject.getString("link"), ".xlsx");
                        }
                    } else {
                        UiUtils.showToast(getActivity(), response.getMessage());
                    }
                } catch (JSONException e) {
                }
            } else {
                UiUtils.showToast(getActivity(), response.getMessage());
            }
        } else if (tag == 13) {
            ApiResponse response = (ApiResponse) result;
            if (response.getStatusCode() == 200) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response.getResponseBody());
                    String id = jsonObject.getString("draft_id");
                    JSONObject j = jsonObject.getJSONObject("transaction");
                    TransactionModelNew md = TransactionParser.parseTransactionString(j.toString());

                    if (md.getCurrency_amount() == null) {
                        md.setCurrency_amount(md.getAmount());
                    }
                    md.setExtra_field(CommonUtils.jsonStringOrNull(new JSONObject(jsonObject.getString("extra_field")), "extra_fields"));
                    Intent intent1 = new Intent(getActivity(), AddExpenseActivity.class);
                    intent1.putExtra("transaction", md);
                    intent1.putExtra("draftId", id);
                    // Reads the tapped draft through selectedPosition; if the list has changed
                    // since the tap, this index may point at a different draft or fail.
                    intent1.putExtra("draftModel", draftModels.get(selectedPosition));
                    startActivityForResult(intent1, 12);
                } catch (JSONException e) {
                }
            } else {
                Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else if (tag == 30) {
            // Replaces the currency list with the entries built from currency_list and
            // org_currency, then rebuilds the alpha-code map.
            ApiResponse response = (ApiResponse) result;
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject jObj = new JSONObject(response.getResponseBody());
                    JSONArray currencyList = jObj.getJSONArray("currency_list");
                    JSONObject orgCurrency = jObj.getJSONObject("org_currency");
                    currencies.clear();
                    currencies.addAll(CurrencyModel.getCurrencyListAll(currencyList, orgCurrency));
                    buildCurrencyAlphaMap();
                } catch (JSONException e) {

                }
            }
        }
    }

    @Override
    public void setPagination(Pagination pagination) {
        this.pagination = pagination;
    }

    @Override
    public int getPage() {
        return draftModels.size();
    }


    /**
     * Gives a broadcast the same top reload that result code 110 triggers.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
            refreshLayout.setRefreshing(true);
            onRefresh(SwipyRefreshLayoutDirection.TOP);
        }
    };
}
