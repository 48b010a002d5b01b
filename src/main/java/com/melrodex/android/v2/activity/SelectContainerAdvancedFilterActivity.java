/*
 * Lets the user pick one container item from a paged list loaded from the server, narrow it with a
 * local text search or a filter drawer, and hand the pick back with its value ids mapped to the
 * destination container. Page requests go out through onRefresh and their responses arrive in
 * onItemChanged. That method rebuilds the shared allItems and items lists and moves pagination
 * forward. onQueryTextChange then narrows items from allItems. The filter fragment reports a new
 * query through showMessage, which restarts loading from the first page. Choosing an item fires a
 * config request whose response sets destination ids on the item's values before the activity
 * finishes with RESULT_OK.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.ContainerItemsAdapter;
import com.melrodex.android.v2.fragments.FilterFragment2;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.ContainerItemModel;
import com.melrodex.models.ContainerItemsValuesModel;
import com.melrodex.models.Pagination;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import app.callbacks.MessageView;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.ContactTypeOptionsRequest;
import app.request.ConfigFetchRequest;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback target for several parties. Requests deliver their responses to
 * onItemChanged. The adapter calls onItemSelected. The filter fragment calls showMessage. The
 * swipe layout and search view call onRefresh and onQueryTextChange.
 */
public class SelectContainerAdvancedFilterActivity extends EverythingDotMe implements ItemChangeListener,
        SwipyRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener, MessageView,
        ContainerItemsAdapter.ContainerSelectListener {

    /**
     * Read from the "id" extra, sent with every page request and echoed back in the result intent.
     */
    String id;
    String containerId;
    /**
     * Read from the "which_type" extra. It must equal an entry's "source" (ignoring case) for that
     * config entry to be used, and it is passed to the filter fragment.
     */
    String whichType;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Same list instance the adapter was built with, so it is only cleared and refilled in place,
     * never reassigned.
     */
    ArrayList<ContainerItemModel> items;
    /**
     * Every loaded row, unfiltered. Search rebuilds items from it.
     */
    ArrayList<ContainerItemModel> allItems;
    /**
     * Holds the start index, page size, server total and filter query shared by all page requests.
     */
    Pagination pagination;
    DrawerLayout drawerLayout;
    FrameLayout filtersLayout;
    boolean filterEnabled;
    String containerName;
    /**
     * Set by showMessage so the next response replaces the lists even when the start index is not
     * zero. It is cleared as soon as a response uses it.
     */
    boolean isNewQuery;
    /**
     * Last search text, reapplied after each page arrives so new rows obey it. It starts as "" so
     * the isEmpty checks work before any search.
     */
    String searchQuery = "";
    /**
     * Replaced on every addFilterFragment call. It stays null until the first one, which is why
     * responses check it before updating the result count.
     */
    FilterFragment2 filterFragment;
    public SwipyRefreshLayout swipeRefreshLayout;
    /**
     * Only the first toggle of the drawer made before the state is saved adds a filter fragment.
     * Later toggles reuse the one already added.
     */
    private boolean isFirstFilterOpen = true;
    /**
     * Set when the user confirms a choice and read when the config response (13343) arrives.
     */
    ContainerItemModel selectedItem;

    TextView countText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_container);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        id = getIntent().getStringExtra("id");
        whichType = getIntent().getStringExtra("which_type");
        containerId = getIntent().getStringExtra("cont_id");
        items = new ArrayList<ContainerItemModel>();
        allItems = new ArrayList<ContainerItemModel>();
        countText = (TextView) findViewById(R.id.count);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_items);
        recyclerView.setHasFixedSize(true);
        // Without this layout manager the cast to LinearLayoutManager in the scroll listener would
        // fail, so both must stay in sync.
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter receives items itself, so in-place changes plus notifyDataSetChanged are
        // what refresh the list.
        adapter = new ContainerItemsAdapter(this, items);
        recyclerView.setAdapter(adapter);
        drawerLayout = (DrawerLayout) findViewById(R.id.filter_drawer_layout);
        // Locked closed, so a swipe cannot open the drawer. It opens only through openDrawer calls
        // from toggleFilterDrawer and openFilterDrawer.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        filtersLayout = (FrameLayout) findViewById(R.id.fl_filters);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Hides the soft keyboard each time the drawer finishes closing, whichever way it
                // was closed.
                MelrodexUtils.hideKeyboard(getApplicationContext(), drawerLayout);

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        pagination = new Pagination();
        // Default page size of 12 rows. onRefresh may widen it on a reload from the top.
        pagination.setCount(12);
        swipeRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.accent);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Posting defers the first load until the layout is attached, so the spinner can show.
        // Direction TOP makes onRefresh reset the start index to 0.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
                swipeRefreshLayout.setRefreshing(true);
                onRefresh(swipeRefreshLayout.getDirection());
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                final LinearLayoutManager layoutManager =
                        (LinearLayoutManager) SelectContainerAdvancedFilterActivity.this.recyclerView.getLayoutManager();
                // The next page is requested only when a2() + 1 equals the number of items in the
                // list, the pagination reports more to load and no load is in progress.
                int totalItemCount = layoutManager.findLastVisibleItemPosition() + 1;
                // Load the next page once the last loaded item is visible
                if (totalItemCount == items.size() && pagination.isMore() && !swipeRefreshLayout.isRefreshing()) {
                    // BOTTOM sends onRefresh down its append branch, which keeps the current start
                    // index so the next page follows the rows already loaded.
                    swipeRefreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTTOM);
                    swipeRefreshLayout.setRefreshing(true);
                    onRefresh(swipeRefreshLayout.getDirection());
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    /**
     * Called by the swipe layout, by the initial post, by the scroll listener and by showMessage.
     * TOP restarts at index 0. If more than 20 rows are loaded, it asks for all of them again so
     * the visible list does not shrink: with 30 rows the request asks for 30 from index 0, while
     * with 15 rows it asks for 12. Any other direction reuses the current pagination. Both paths
     * use request code 1323.
     */
    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        if (direction == SwipyRefreshLayoutDirection.TOP) {
            pagination.setStartIndex(0);
            pagination.setCount((allItems.size() > 20) ? allItems.size() : 12);
            new ContactTypeOptionsRequest(this, id, pagination, 1323);
        } else {
            new ContactTypeOptionsRequest(this, id, pagination, 1323);
        }
    }


    /**
     * Leaves BOTH enabled while the server reports more rows, so pulling up can load the next
     * page. Otherwise only pull-down refresh remains.
     */
    public void stopRefreshing() {
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setDirection((pagination.isMore()) ? SwipyRefreshLayoutDirection.BOTH :
                SwipyRefreshLayoutDirection.TOP);

    }

    /**
     * Returns the container id and the type, in that order.
     */
    @Override
    public String[] getContentType() {
        return new String[]{containerId, whichType};
    }

    /**
     * Dispatches on the request code: 1323 carries a page in a "result" array, 1324 carries rows
     * keyed inside a "values" object, and 13343 carries the config used to map the selected item.
     */
    @Override
    public void onItemChanged(Object response, int requestCode) {
        if (requestCode == 1323) {
            ApiResponse serverResponse = (ApiResponse) response;
            if (serverResponse.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(serverResponse.getResponseBody());
                    JSONArray jsonArray = MelrodexUtils.getJsonArray(jsonObject, "result");
                    // A missing "count" throws JSONException, which skips all list updates and
                    // shows the error toast.
                    int count = jsonObject.getInt("count");
                    pagination.setTotal(count);
                    // The first page, or the first response after a new filter query, replaces the
                    // lists. Later pages append. For example, a start index of 12 with isNewQuery
                    // false keeps the existing 12 rows.
                    if (pagination.getStartIndex() == 0 || isNewQuery) {
                        items.clear();
                        allItems.clear();
                        isNewQuery = false;
                    }
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // The container name is taken once from the first row and later passed
                            // to the filter fragment.
                            if (containerName == null)
                                containerName = jsonArray.getJSONObject(0).getString("ct_name");
                            // allItems grows across pages, because it is cleared only by the check
                            // above.
                            allItems.add(ContainerItemModel.
                                    parseContainerItemModel(jsonArray.getJSONObject(i), containerId));
                        }
                        // `allItems` holds the unfiltered list. Local search always rebuilds
                        // `items` from it.
                        items.clear();
                        items.addAll(allItems);
                        adapter.notifyDataSetChanged();
                        // Set from the full row count before the search is reapplied at 220. After
                        // a first page of 12 rows, the next BOTTOM request starts at index 12.
                        pagination.setStartIndex(items.size());
                        if (filterFragment != null) {
                            // Gives the drawer the loaded count against the server total.
                            filterFragment.updateResultCount(items.size(), count);
                        }
                        // An empty result hides the list, shows the empty view and a toast.
                        if (items.size() == 0) {
                            recyclerView.setVisibility(View.GONE);
                            findViewById(R.id.tv_empty).setVisibility(View.VISIBLE);
                            Toast.makeText(this, "No items found.", Toast.LENGTH_SHORT).show();
                        } else {
                            recyclerView.setVisibility(View.VISIBLE);
                            findViewById(R.id.tv_empty).setVisibility(View.GONE);
                        }
                        // Applying the saved search narrows items again without touching allItems
                        // or the start index.
                        if (!searchQuery.isEmpty()) {
                            onQueryTextChange(searchQuery);
                        }
                        showError(getString(R.string.text_pagination_count, count));
                    }
                } catch (JSONException e) {
                    Toast.makeText(this, "Could not load items.", Toast.LENGTH_SHORT).show();
                }
            }
            // Runs for non-200 responses too, so the spinner stops whatever the outcome.
            stopRefreshing();

        }
        // Rows come from the keys of the "values" object, in the order its iterator returns them.
        // They are appended straight to items.
        if (requestCode == 1324) {
            ApiResponse serverResponse = (ApiResponse) response;
            if (serverResponse.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(serverResponse.getResponseBody());
                    JSONObject values = MelrodexUtils.getJsonObject(jsonObject, "values");
                    int count = jsonObject.getInt("count");
                    pagination.setTotal(count);
                    if (pagination.getStartIndex() == 0 || isNewQuery) {
                        items.clear();
                        allItems.clear();
                        isNewQuery = false;
                    }
                    if (values != null) {
                        Iterator<String> keys = values.keys();
                        while (keys.hasNext()) {
                            JSONObject assetObject = values.getJSONObject(keys.next());
                            if (containerName == null)
                                containerName = assetObject.getString("ct_name");
                            items.add(ContainerItemModel.parseContainerItemModel(assetObject, containerId));
                        }
                        // allItems becomes a new shallow copy of items: both lists share the model
                        // objects but not the list itself.
                        allItems = (ArrayList<ContainerItemModel>) items.clone();
                        adapter.notifyDataSetChanged();
                        // In this branch the start index advances by one per response rather than
                        // by row count.
                        pagination.setStartIndex(pagination.getStartIndex()+1);
                        if (filterFragment != null) {
                            filterFragment.updateResultCount(items.size(), count);
                        }
                        if (items.size() == 0) {
                            recyclerView.setVisibility(View.GONE);
                            findViewById(R.id.tv_empty).setVisibility(View.VISIBLE);
                            Toast.makeText(this, "No items found.", Toast.LENGTH_SHORT).show();
                        } else {
                            recyclerView.setVisibility(View.VISIBLE);
                            findViewById(R.id.tv_empty).setVisibility(View.GONE);
                        }
                        if (!searchQuery.isEmpty()) {
                            onQueryTextChange(searchQuery);
                        }
                        showError(getString(R.string.text_pagination_count, pagination.getTotal()));
                    }
                } catch (JSONException e) {
                }
            }
            // Stops the spinner as the 1323 branch does, whatever the status.
            stopRefreshing();

        } else if (requestCode == 13343) {
            ApiResponse serverResponse = (ApiResponse) response;
            if (serverResponse.getStatusCode() == 200) {
                try {
                    JSONArray jsonTypeArray = new JSONArray(serverResponse
                            .getResponseBody());
                    JSONObject jsonTypeObj = null;
                    for (int i = 0; i < jsonTypeArray.length(); i++) {
                        JSONObject tempObj = jsonTypeArray
                                .getJSONObject(i);
                        String myContType = MelrodexUtils.getJsonString(tempObj, "destination");
                        String selectContType = MelrodexUtils.getJsonString(tempObj, "source");
                        if (myContType != null && selectContType != null) {
                            if (myContType
                                    .equalsIgnoreCase(containerId) && selectContType.equalsIgnoreCase(whichType)) {
                                jsonTypeObj = tempObj;
                                break;
                            }
                        }
                    }
                    // Map the selected item's value ids to the destination container's ids
                    if (jsonTypeObj != null) {
                        // For each value of the selected item, every "data_map" entry whose
                        // "source_id" matches the value id sets its destId from "destination_id".
                        // If several entries match, the last one wins, and values with no match
                        // keep their destId.
                        JSONArray sourceJsonArray = MelrodexUtils.getJsonArray(jsonTypeObj, "data_map");
                        if (sourceJsonArray != null) {
                            for (int i = 0; i < selectedItem.getValues().size(); i++) {
                                for (int j = 0; j < sourceJsonArray.length(); j++) {
                                    JSONObject sourceJsonObject = sourceJsonArray.getJSONObject(j);
                                    String sourceValueId = MelrodexUtils
                                            .getJsonString(sourceJsonObject, "source_id");
                                    if (sourceValueId != null && sourceValueId
                                            .equalsIgnoreCase(((ContainerItemsValuesModel) selectedItem.getValues()
                                                    .get(i)).getId())) {
                                        ((ContainerItemsValuesModel) selectedItem.getValues().get(i))
                                                .setDestId(MelrodexUtils
                                                        .getJsonString(sourceJsonObject, "destination_id"));
                                    }
                                }

                            }

                        }

                    }
                    // The result is returned even when no config entry matched. In that case the
                    // item's values are unchanged.
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("data", selectedItem);
                    resultIntent.putExtra("id", id);
                    setResult(RESULT_OK, resultIntent);
                    finish();

                } catch (JSONException e) {
                    Toast.makeText(this, "Could not process the selected item.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Works as a toggle. A closed drawer may first get a new filter fragment (addFilter) and is
     * then opened if drawer is true. An open drawer is closed instead.
     */
    public void openFilterDrawer(boolean addFilter, boolean drawer) {
        try {
            if (!drawerLayout.isDrawerOpen(GravityCompat.END)) {
                if (addFilter) {
                    addFilterFragment();
                }
                if (drawer) {
                    drawerLayout.openDrawer(GravityCompat.END, true);
                }
            } else {
                drawerLayout.closeDrawers();
            }
        } catch (Exception e) {
        }

    }

    public void closeFilterDrawer() {
        drawerLayout.closeDrawers();
        MelrodexUtils.hideKeyboard(this, filtersLayout);
    }

    /**
     * Each call adds a new FilterFragment2 to the placeholder and keeps only the newest in
     * filterFragment. Calling commit() after the state is saved throws IllegalStateException,
     * which the caller's catch absorbs.
     */
    private void addFilterFragment() {
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        fm.add(R.id.rl_filter_frag_place_holder,
                filterFragment = FilterFragment2.newInstance(whichType, containerName, "activity", filterEnabled, this));
        fm.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search action is hidden right after inflating, so the search listener methods here
        // are not reached from this menu.
        getMenuInflater().inflate(R.menu.menu_filter_container, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        item.setVisible(false);
        // Opens the drawer 2000 ms after the menu is created, through the same toggle as the
        // filter button. If the drawer is already open by then, the toggle closes it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SelectContainerAdvancedFilterActivity.this.toggleFilterDrawer(true);
                    }
                });
            }
        }, 2000);
        return true;
    }

    private void toggleFilterDrawer(boolean posButton) {
        try {
            if (!drawerLayout.isDrawerOpen(GravityCompat.END)) {
                if (isFirstFilterOpen) {
                    openFilterDrawer(true, posButton);
                    // Stays true if the state was already saved. In that case the fragment commit
                    // failed inside openFilterDrawer, so the next toggle tries to add the fragment
                    // again.
                    isFirstFilterOpen = getSupportFragmentManager().isStateSaved();
                } else {
                    openFilterDrawer(false, posButton);
                }
            } else {
                closeFilterDrawer();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The filter fragment sends its query here. An unchanged query is ignored. A null stored query
     * never equals a non-null string, so the first query always triggers a reload. A new query
     * marks the lists for replacement and reloads from index 0. A query of exactly "{}" also adds
     * a new filter fragment.
     */
    @Override
    public void showMessage(String query) {
        if(query.equalsIgnoreCase(getPagination().getQuery())){
            return;
        }
        getPagination().setQuery(query);
        isNewQuery = true;
        onRefresh(SwipyRefreshLayoutDirection.TOP);
        if(query.equalsIgnoreCase("{}")){
            addFilterFragment();
        }

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView.
        return false;
    }

    /**
     * Rebuilds items from allItems. An item's title is the last value flagged as alias. A row is
     * kept when its title contains the text, ignoring case. Rows without an alias value drop out
     * of any non-empty search. For example, "ab" keeps "Cable" but not "Pipe". Empty text restores
     * every loaded row.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        searchQuery = newText;
        if( items !=null && allItems != null){
            items.clear();
            if (!newText.isEmpty()){

                for(ContainerItemModel item : allItems){
                    String title = null;
                    for (int j = 0; j < item.getValues().size(); j++) {
                        if (((ContainerItemsValuesModel) item.getValues().get(j)).isAlias()) {
                            title = ((ContainerItemsValuesModel) item.getValues().get(j)).getValue();
                        }
                    }

                    if(title != null && title.toLowerCase().contains(newText.toLowerCase())){
                        items.add(item);
                    }
                }

            } else {
                items.addAll(allItems);
            }

            // The count line keeps showing the server total, not the number of matches.
            showError(getString(R.string.text_pagination_count, pagination.getTotal()));

            adapter.notifyDataSetChanged();

            return true;

        }
        return false;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_filter:
                toggleFilterDrawer(true);
                break;
            // Each selected row overwrites selectedItem and fires its own config request. With two
            // selected rows, two requests go out and both responses return the last one.
            case R.id.action_done:
                boolean hasSelected = false;
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).isSelected()) {
                        selectedItem = items.get(i);
                        new ConfigFetchRequest(this, 13343, containerId, whichType);
                        hasSelected = true;
                    }
                }
                if (!hasSelected) {
                    setSearchText("please select to processed.");
                }
                break;
        }
        // Reached for every item, including the up button.
        return super.onOptionsItemSelected(item);
    }

    public Pagination getPagination() {
        return pagination;
    }

    /**
     * The position argument is not used. The method rescans items exactly as the done action does.
     */
    @Override
    public void onItemSelected(int item) {

        boolean hasSelected = false;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSelected()) {
                selectedItem = items.get(i);
                new ConfigFetchRequest(this, 13343, containerId, whichType);
                hasSelected = true;
            }
        }
        if (!hasSelected) {
            setSearchText("please select to processed.");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(SelectContainerAdvancedFilterActivity.class.getSimpleName());
    }

    /**
     * Only sets the count line. Every call here passes the pagination-count string.
     */
    @Override
    public void showError(String count) {
        countText.setText(count);
    }
}
