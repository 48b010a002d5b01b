/*
 * Lists money or card-load requests for one filter, loaded page by page through SearchRequest into
 * a recycler view that has swipe refresh at both ends. Replies with request code 28 reach
 * onItemChanged, which appends each page to allItems, the loaded set, and to items, the list the
 * adapter shows; setSearchQuery, hideLoading and showMessage rebuild items from scratch. One
 * Pagination holds the start index, total and query for every request. onActivityResult or
 * setPagination can replace it. Other paths show policy messages in a dialog, export the list
 * through DownloadListener2 with code 172, and open the create screen.
 */
package com.melrodex.android.v2.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.AddExpenseActivity;
import com.melrodex.android.v2.activity.MakeMoneyRequestActivity;
import com.melrodex.android.v2.adapters.MoneyRequestsAdapter;
import com.melrodex.framework.ui.widget.EmptySupportRecyclerView;
import com.melrodex.models.Pagination;
import com.melrodex.models.RequestMoney;
import com.melrodex.utils.CustomDialogBuilder;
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
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoneyRequestFragment extends Fragment implements SwipyRefreshLayout.OnRefreshListener, ItemChangeListener,
        View.OnClickListener, PaginatedView, MoneyRequestsAdapter.PolicyClickListener, CustomDialogBuilder.DialogShowCallback {


    public static MoneyRequestFragment instance;
    public SwipyRefreshLayout swipeRefresh;
    private Pagination pagination;
    private EmptySupportRecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private LinearLayout filterLayout;
    LayoutInflater inflater;
    /**
     * Content type sent with every search and export; updateEmptyText also uses it to pick the
     * empty-list wording.
     */
    String filter;

    LinearLayout emptyLayout;
    TextView emptySubtitle;
    TextView emptyTextView;
    FloatingActionButton topButton;
    TextView countText;
    View exportButton;
    /**
     * Set by onPolicyClick and read by showPolicy when the dialog opens; null until a policy is
     * clicked.
     */
    private JSONArray policies;
    /**
     * The adapter is built on this very list, so it is only cleared and refilled, never
     * reassigned.
     */
    private ArrayList<RequestMoney> items = new ArrayList<>();

    /**
     * Everything loaded so far. It may be replaced wholesale; the search in setSearchQuery filters from
     * it.
     */
    private ArrayList<RequestMoney> allItems = new ArrayList<>();

    /**
     * Picks the second empty-list heading in updateEmptyText.
     */
    public boolean history = false;
    /**
     * Stays -1 until a page reply reports its count.
     */
    int totalCount = -1;
    private boolean hasRole = false;

    /**
     * Rebuilds one tag per value of the query JSON, whose keys map to arrays. For
     * {"status":["open","closed"]} it adds two tags, each holding the key and one value split by a
     * line separator. The scroll strip is hidden first and shown again only if the query has at
     * least one key.
     */
    private void showFilterTags() {
        filterLayout.removeAllViews();
        HorizontalScrollView hsv = null;
        if (getView() != null) {
            hsv = getView().findViewById(R.id.horizontal_scroll);
            // getView() is null before the view exists; then tags are still added but the strip's
            // visibility is left alone.
            hsv.setVisibility(View.GONE);
        }
        if (pagination.getQueryText() != null)
            try {
                JSONObject jsonObject = new JSONObject(pagination.getQueryText());
                Iterator<String> keys = jsonObject.keys();
                if (hsv != null) {
                    if (keys.hasNext()) {
                        hsv.setVisibility(View.VISIBLE);
                    }
                }
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONArray jsonArray = jsonObject.getJSONArray(key);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        View rootView = inflater.inflate(R.layout.layout_fragment_filter, null);
                        TextView t = rootView.findViewById(R.id.text_tag);
                        String value = jsonArray.getString(i);
                        t.setText(key + MelrodexUtils.lineSeparator() + value);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.rightMargin = 20;
                        rootView.setLayoutParams(layoutParams);
                        filterLayout.addView(rootView);
                    }
                }
            } catch (JSONException ignored) {

            }
    }

    /**
     * Walks policies two object levels deep and adds one orange text line with the "msg" of each
     * inner object. Values that are not objects are skipped, and a JSON error skips only the rest
     * of the current array element.
     */
    private void showPolicy(LinearLayout rootView) {
        rootView.removeAllViews();
        if (policies != null) {
            for (int i = 0; i < policies.length(); i++) {
                try {
                    JSONObject policyObject = policies.getJSONObject(i);
                    Iterator<String> policyKeys = policyObject.keys();
                    while (policyKeys.hasNext()) {
                        String key = policyKeys.next();
                        JSONObject object = MelrodexUtils.jsonObjectOrNull(policyObject, key);
                        if (object != null) {
                            Iterator<String> level2Keys = object.keys();
                            while (level2Keys.hasNext()) {
                                String level2Key = level2Keys.next();
                                JSONObject policyComponentObject = MelrodexUtils.jsonObjectOrNull(object, level2Key);
                                if (policyComponentObject != null) {
                                    String s = MelrodexUtils.jsonStringOrNull(policyComponentObject, "msg");
                                    View subTitleRootView = LayoutInflater.from(getContext()).inflate(R.layout.medium_text_view_new, null);
                                    TextView textView = subTitleRootView.findViewById(R.id.text);
                                    textView.setText(s);
                                    textView.setTextColor(getResources().getColor(R.color.logo_orange));
                                    rootView.addView(subTitleRootView);
                                }
                            }
                        }
                    }

                } catch (JSONException ignored) {

                }
            }
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment MoneyRequestFragment.
     */
    public static MoneyRequestFragment newInstance(String filter, boolean history, boolean hasRole) {
        instance = new MoneyRequestFragment();
        Bundle args = new Bundle();
        args.putString("filter", filter);
        args.putBoolean("history", history);
        args.putBoolean("hasRole", hasRole);
        instance.setArguments(args);
        return instance;
    }

    public MoneyRequestFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

            filter = getArguments().getString("filter");
            history = getArguments().getBoolean("history");
            hasRole = getArguments().getBoolean("hasRole");
        }

        // A new Pagination on every creation; the first refresh posted from onCreateView sets its
        // start and count.
        pagination = new Pagination();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_add_filter_fragment, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept because showFilterTags inflates tag views later, outside this method.
        this.inflater = inflater;
        View rootView = inflater.inflate(R.layout.fragment_money_request, container, false);
        emptyTextView = rootView.findViewById(R.id.text_empty);
        emptyLayout = rootView.findViewById(R.id.ll_empty);
        emptySubtitle = rootView.findViewById(R.id.text_empty2);
        topButton = rootView.findViewById(R.id.top);
        topButton.setVisibility(View.GONE);
        topButton.setOnClickListener(this);
        countText = rootView.findViewById(R.id.count);
        exportButton = rootView.findViewById(R.id.export);
        exportButton.setOnClickListener(this);
        recyclerView = rootView.findViewById(R.id.recycler_expenses);
        filterLayout = rootView.findViewById(R.id.ll_filter);
        recyclerView.setEmptyView(emptyLayout);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MoneyRequestsAdapter(this, items);
        recyclerView.setAdapter(adapter);
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(
                recyclerView.getContext(),
                DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(mDividerItemDecoration);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                // When the last visible row is the last loaded row, the next page is requested,
                // unless the server reports no more or a refresh is running. The position is
                // compared with allItems, so while a search shows fewer rows than are loaded, the
                // condition cannot hold.
                if (((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition() + 1 == allItems.size()) {
                    if (pagination.isMore() && !swipeRefresh.isRefreshing()) {
                        swipeRefresh.setDirection(SwipyRefreshLayoutDirection.BOTTOM);
                        swipeRefresh.setRefreshing(true);
                        onRefresh(swipeRefresh.getDirection());
                    }
                }
                // The scroll-to-top button appears once the first visible row is past position 1.
                if (items.size() > 1 && ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() > 1) {
                    topButton.setVisibility(View.VISIBLE);
                } else {
                    topButton.setVisibility(View.GONE);
                }
            }
        });


        swipeRefresh = (SwipyRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.logo_pink, R.color.logo_blue,
                R.color.logo_orange, R.color.logo_green);

        swipeRefresh.setOnRefreshListener(this);

        // Posted so the first load starts after the layout is attached, with the spinner at the
        // top.
        swipeRefresh.post(new Runnable() {

            @Override
            public void run() {

                swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
                swipeRefresh.setRefreshing(true);
                onRefresh(swipeRefresh.getDirection());

            }
        });
        Button createBtn = rootView.findViewById(R.id.button_create);
        // The create button stays hidden, though its click handler is still set.
        createBtn.setVisibility(View.GONE);
        createBtn.setOnClickListener(this);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (item.getItemId() == R.id.action_add) {
            // Code 110 has no branch of its own in onActivityResult; it falls into the refresh
            // branch only when the result is OK.
            startActivityForResult(new Intent(getActivity(), AddExpenseActivity.class), 110);
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateEmptyText() {
        // Card-load filters use flex text "10" with the card-load title; every other filter uses
        // "4" with the money-request title. In both, history picks between the two headings.
        if (filter.equalsIgnoreCase("pending_on_me_card_load") || filter.equalsIgnoreCase("card_load_history")) {
            String moduleName = MelrodexUtils.getFlexText("10", getString(R.string.title_module_load_req));
            if (!history)
                emptyTextView.setText(getString(R.string.empty_list_money_req_text1, moduleName));
            else
                emptyTextView.setText(getString(R.string.empty_list_money_req_text2, moduleName));
            emptySubtitle.setText(getString(R.string.module_empty_list_text, moduleName));
            return;
        }
        String moduleName = MelrodexUtils.getFlexText("4", getString(R.string.title_module_money_req));
        if (!history)
            emptyTextView.setText(getString(R.string.empty_list_money_req_text1, moduleName));
        else
            emptyTextView.setText(getString(R.string.empty_list_money_req_text2, moduleName));
        emptySubtitle.setText(getString(R.string.module_empty_list_text, moduleName));
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(MoneyRequestFragment.class.getSimpleName());
    }

    /**
     * moreAvailable is only stored by setRefreshing and read here; the scroll logic uses
     * pagination.isMore() instead.
     */
    public boolean isMoreAvailable() {
        return moreAvailable;
    }

    /**
     * The no-argument refresh does nothing; every load goes through onRefresh(direction).
     */
    @Override
    public void onRefresh() {
    }

    @Override
    public void hideLoading() {
        // Shows every loaded row again, undoing any search filter.
        items.clear();
        items.addAll(allItems);
        adapter.notifyDataSetChanged();
    }

    public void updateRefreshDirection() {
        // Stops the spinner and allows pulling from the bottom only while the server reports more
        // pages.
        swipeRefresh.setRefreshing(false);
        if (pagination.isMore())
            swipeRefresh.setDirection(SwipyRefreshLayoutDirection.BOTH);
        else
            swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
    }

    boolean moreAvailable = false;

    @Override
    public void setRefreshing(boolean enabled) {
        moreAvailable = enabled;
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
     * Case-insensitive substring match on the description, rebuilt from allItems each time, so a
     * shorter query widens the result again. A row without a description never matches. A null
     * query throws on the first described row and leaves items empty without telling the adapter.
     */
    @Override
    public void setSearchQuery(String query) {
        try {
            items.clear();
            for (int i = 0; i < allItems.size(); i++) {
                if (allItems.get(i).getDescription() != null)
                    if (allItems.get(i).getDescription().toLowerCase().contains(query.toLowerCase()))
                        items.add(allItems.get(i));
            }
            adapter.notifyDataSetChanged();
            if (items.size() == 0)
                emptyTextView.setVisibility(View.VISIBLE);
            else emptyTextView.setVisibility(View.GONE);
        } catch (Exception ignored) {
        }
    }

    /**
     * Only the array under the argument's first key is used, and it is kept in policies for
     * showPolicy. More than one entry picks the plural title. A null array ends in the caught
     * NullPointerException, so no dialog opens.
     */
    @Override
    public void onPolicyClick(String policyArray) {
        try {
            JSONObject jsonObject = new JSONObject(policyArray);
            Iterator<String> keys = jsonObject.keys();
            String moduleName = MelrodexUtils.getFlexText("4", getString(R.string.title_module_money_req));
            policies = MelrodexUtils.jsonArrayOrNull(jsonObject, keys.next());
            if (policies.length() > 1)
                new CustomDialogBuilder(getContext(), this, 1234,
                        getString(R.string.text_policy_title_plural, policies.length(), moduleName), null,
                        R.layout.layout_policy, getString(R.string.action_dismiss));
            else
                new CustomDialogBuilder(getContext(), this, 1234,
                        getString(R.string.text_policy_title_singular, policies.length(), moduleName), null,
                        R.layout.layout_policy, getString(R.string.action_dismiss));
        } catch (JSONException | NullPointerException ignored) {

        }
    }

    @Override
    public void showError(String message) {
        // Used for error text and for the total count line; the null check covers calls made
        // before the view exists.
        if (countText != null)
            countText.setText(message);
    }

    @Override
    public void showMessage(String response) {
        try {
            // Replaces everything loaded with the parsed array and drops any search; text that is
            // not a JSON array leaves both lists unchanged.
            allItems = RequestMoney.getMoneyRequest(new JSONArray(response));
            items.clear();
            items.addAll(allItems);
            adapter.notifyDataSetChanged();
            if (items.size() == 0) {
                emptyTextView.setVisibility(View.VISIBLE);
                topButton.setVisibility(View.GONE);
            } else {
                emptyTextView.setVisibility(View.GONE);
            }
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void setPage(int currentPage) {

    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onDialogShow(final AlertDialog dialog, View dialogView, int requestCode) {
        // 1234 is the code onPolicyClick gives CustomDialogBuilder; the positive button is rewired
        // to close the dialog.
        if (requestCode == 1234) {
            LinearLayout subLayout = dialogView.findViewById(R.id.view_policy_layout);
            showPolicy(subLayout);
            dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 354 brings a filter result: its rows replace the loaded set, and the tags are
        // redrawn from the new query.
        if (requestCode == 354) {
            if (resultCode == Activity.RESULT_OK) {
                String response = data.getStringExtra("content_type");
                if (response != null) {
                    // The returned Pagination replaces the current one, so later page loads
                    // continue with its query and start index.
                    pagination = data.getParcelableExtra("pagination");
                    try {
                        allItems = RequestMoney.getMoneyRequest(new JSONArray(response));
                        items.clear();
                        items.addAll(allItems);
                        adapter.notifyDataSetChanged();
                    } catch (JSONException ignored) {
                    }
                    showFilterTags();
                }
            }
        } else if (requestCode == 114 || resultCode == Activity.RESULT_OK) {
            // Reached for code 114 with any result, and for any code other than 354 when the
            // result is OK; it reloads from the top.
            swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
            swipeRefresh.setRefreshing(true);
            onRefresh(SwipyRefreshLayoutDirection.TOP);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_create:
                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity(), MakeMoneyRequestActivity.class);
                    getActivity().startActivityForResult(intent, 114);
                }
                break;
            case R.id.top:
                recyclerView.smoothScrollToPosition(0);
                break;
            case R.id.export:
                // Asks for the whole reported total in one export, or 50 while no total is known;
                // the reply comes back to onItemChanged as code 172.
                new DownloadListener2(this, filter, pagination.getTotal() == -1 ? 50 : pagination.getTotal(), 172, true, pagination.getQuery());
                break;
        }

    }

    public void refresh() {
        // Reloads from the top, the same steps as the first load.
        swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
        swipeRefresh.setRefreshing(true);
        onRefresh(SwipyRefreshLayoutDirection.TOP);
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // A top refresh starts at index 0 and asks for as many rows as are loaded, at least 10, so
        // a reload keeps the list length: with 37 loaded it asks for 37, with 4 it asks for 10. A
        // bottom refresh reuses the pagination, whose start index onItemChanged moved to the
        // loaded count.
        if (direction == SwipyRefreshLayoutDirection.TOP) {
            pagination.setStartIndex(0);
            pagination.setCount(allItems.size() > 10 ? allItems.size() : 10);
            new SearchRequest(this, filter, pagination, 28, hasRole);
        } else
            new SearchRequest(this, filter, pagination, 28, hasRole);

    }

    @Override
    public Pagination getPagination() {
        return pagination;
    }

    @Override
    public void onItemChanged(Object value, int requestCode) {
        // Code 28 carries one page of search results.
        if (requestCode == 28) {
            ApiResponse response = (ApiResponse) value;
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject object = new JSONObject(response.getResponseBody());
                    // The count comes as a string; a non-number lands in the NumberFormatException
                    // branch, which shows a toast.
                    totalCount = Integer.parseInt(object.getString("count"));
                    pagination.setTotal(totalCount);
                    // Start index 0 marks a fresh load, so older rows are dropped; any other value
                    // appends the page.
                    if (pagination.getStartIndex() == 0) {
                        items.clear();
                        allItems.clear();
                    }
                    // A total of 0 shows the empty layout and fills its wording from the filter.
                    if (totalCount == 0) {
                        emptyLayout.setVisibility(View.VISIBLE);
                        topButton.setVisibility(View.GONE);
                        updateEmptyText();
                    }
                    JSONArray jsonArray = object.getJSONArray("result");
                    ArrayList<RequestMoney> page = RequestMoney.getMoneyRequest(jsonArray);
                    items.addAll(page);
                    // The page is added to allItems too, so allItems keeps every loaded row while
                    // searches rebuild items.
                    allItems.addAll(page);
                    adapter.notifyDataSetChanged();
                    // The next page starts after the rows already loaded; with 10 rows loaded it
                    // starts at 10.
                    pagination.setStartIndex(allItems.size());
                    updateRefreshDirection();
                    // The count line appears only when the query is "{}", meaning no filter is
                    // set; getQuery must not return null here.
                    if (getPagination().getQuery().equals("{}"))
                        showError(getString(R.string.text_pagination_count, totalCount));
                } catch (JSONException | NumberFormatException ignore) {
                    updateRefreshDirection();
                    if (getActivity() != null)
                        UiUtils.showToast(getActivity(), getActivity().getString(R.string.error_could_not_process));
                }
            } else {
                updateRefreshDirection();
                UiUtils.showToast(getActivity(), response.getMessage());
            }
        } else if (requestCode == 172) {
            ApiResponse response = (ApiResponse) value;
            // An export reply with a "link" is downloaded and opened as an .xlsx file; otherwise
            // the server's message is shown.
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject object = new JSONObject(response.getResponseBody());
                    if (object.has("link")) {
                        if (getActivity() != null) {
                            DocumentOpener.downloadAndOpen(getActivity(), object.getString("link"), ".xlsx");
                        }
                    } else {
                        UiUtils.showToast(getActivity(), response.getMessage());
                    }
                } catch (JSONException ignore) {

                }
            } else {
                UiUtils.showToast(getActivity(), response.getMessage());
            }
        }
    }

    @Override
    public void setPagination(Pagination pagination) {
        this.pagination = pagination;
    }

    @Override
    public int getPage() {
        // Counts the rows on screen, which after a search can be fewer than the rows loaded.
        return items.size();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static field only if it still points here, so destroying an older instance
        // leaves a newer one in place.
        if (instance == this) {
            instance = null;
        }
    }
}
