/*
 * Lets the user pick one container item from a paged, searchable list and hands it back to the
 * calling screen, with the item's field ids mapped to destination ids. onCreate reads the ids from
 * the intent, builds the list and posts a first top refresh. onRefresh sends either a plain list
 * request (1323) or a search request (1324), depending on the query held in the shared Pagination,
 * and onItemChanged handles the replies under the same codes. Selecting an item fetches the
 * field-mapping configs (13343) and then finishes with the result. The advanced filter screen's
 * own result (906) is passed straight through.
 */
package com.melrodex.android.v2.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.MenuItemCompat;

import app.category.ApiResponse;
import app.callbacks.ItemChangeListener;
import app.callbacks.MessageView;
import app.request.ConfigFetchRequest;
import app.request.ContactTypeOptionsRequest;
import app.request.GlobalSearchRequest;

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

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as the adapter's selection listener, the refresh and search listener and the
 * sink for request results, so every callback shares the fields below.
 */
public class SelectContainerActivity extends EverythingDotMe implements ItemChangeListener, SwipyRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener, MessageView, ContainerItemsAdapter.ContainerSelectListener {
    @Override
    public void onItemSelected(int position) {
        // The position argument is not used; the selection is found from each item's isSelected
        // flag, and every selected item found starts a config request, with selectedItem left
        // holding the last one.
        boolean isSelect = false;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSelected()) {
                selectedItem = items.get(i);
                isSelect = true;
                new ConfigFetchRequest(this, 13343, containerId, whichType);
            }
        }
        if (!isSelect) {
            setSearchText("please select to processed.");
        }
    }

    /**
     * parentId and containerId are int intent extras turned into strings, so a missing extra
     * becomes "0"; ctName is filled from the first row of the first non-empty response.
     */
    String whichType, ctName, containerId, parentId, queryText = "";
    /**
     * items is the same list instance handed to the adapter, so it is only cleared and appended,
     * never replaced; itemsCopy is a shallow clone taken after each page, and its size sets the
     * page size of a top refresh.
     */
    ArrayList<ContainerItemModel> items, itemsCopy;
    TextView countText;
    FilterFragment2 filterFragment;
    public SwipyRefreshLayout swipeRefresh;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    Pagination pagination;
    /**
     * The first call to onQueryTextChange that requests nothing clears initialQuery, so an empty
     * query is ignored only until then; resetList is set back to true after every list response.
     */
    boolean initialQuery = true, resetList = true;
    DrawerLayout filterDrawerLayout;

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void showError(String message) {
        // Also receives the formatted total count after each successful page load.
        countText.setText(message);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is forwarded only when an intent came back; resultCode is not checked, and if
        // no intent is returned this screen stays open.
        if (requestCode == 906) {
            if (data != null) {
                ContainerItemModel m = data.getParcelableExtra("data");
                String id = data.getStringExtra("id");
                Intent i = new Intent();
                i.putExtra("data", m);
                i.putExtra("id", id);
                // Uses the same "data" and "id" extras as the normal selection path, so the caller
                // reads both results the same way.
                setResult(Activity.RESULT_OK, i);
                finish();
            }
        }
    }

    SearchView searchView;

    @Override
    public boolean onQueryTextChange(String newText) {

        queryText = newText;
        // Runs on every change, even for text too short to search.
        pagination.setStartIndex(0);
        // For example "ab" sends nothing, while "abc" sets the query and reloads from the start
        // through GlobalSearchRequest.
        if (queryText.length() >= 3) {
            swipeRefresh.setRefreshing(true);
            getPagination().setQuery(queryText);
            onRefresh(SwipyRefreshLayoutDirection.TOP);
            if (resetList) {
                return true;
            } else {
                resetList = false;
                return false;
            }
        } else if (queryText.isEmpty() && !initialQuery) {
            swipeRefresh.setRefreshing(true);
            getPagination().setQuery("");
            onRefresh(SwipyRefreshLayoutDirection.TOP);
            if (resetList) {
                return true;
            } else {
                resetList = false;
                return false;
            }
        }
        // Reached for one or two characters, or for an empty text before any search was made.
        initialQuery = false;
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public void showMessage(String query) {
        // A query equal to the current one, ignoring case, is ignored; this includes an empty
        // query at startup, because Pagination starts with "".
        if (query.equalsIgnoreCase(getPagination().getQuery())) {
            return;
        }
        getPagination().setQuery(query);
        // Makes the next list response drop the rows already held before appending.
        needsReload = true;
        onRefresh(SwipyRefreshLayoutDirection.TOP);
        if (query.equalsIgnoreCase("{}")) {
            // The query is set and the reload sent before the filter fragment is added.
            showFilterFragment();
        }

    }

    /**
     * Requests receive this same object and read startIndex, count and query from it, so changes
     * here decide what the next request asks for.
     */
    public Pagination getPagination() {
        return pagination;
    }

    /**
     * Set by showMessage and cleared by the list response that empties items.
     */
    boolean needsReload;
    ContainerItemModel selectedItem;
    /**
     * Passed unchanged into the filter fragment; nothing here assigns it.
     */
    boolean isAdvanced;

    // 1323: item list page, 1324: search results, 13343: source/destination field mapping
    @Override
    public void onItemChanged(Object data, int type) {
        if (type == 1323) {
            ApiResponse response = (ApiResponse) data;
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                    JSONArray array = MelrodexUtils.optJSONArray(jsonObject, "result");
                    MelrodexUtils.optJSONArray(jsonObject, "values");
                    // A missing "count" throws, is caught below and leaves the list unchanged.
                    int count = jsonObject.getInt("count");
                    pagination.setTotal(count);
                    // A start index of 0 means a top refresh, so both lists are emptied before the
                    // new page is appended.
                    if (pagination.getStartIndex() == 0 || needsReload) {
                        items.clear();
                        itemsCopy.clear();
                        needsReload = false;
                    }
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            if (ctName == null) {
                                JSONObject object = array.getJSONObject(0);
                                // Only row 0 is read for the name, the first time any page has
                                // rows.
                                ctName = object.getString("ct_name");
                            }
                            items.add(ContainerItemModel.parseContainerItemModel(array.getJSONObject(i), containerId));
                        }
                        itemsCopy = (ArrayList<ContainerItemModel>) items.clone();
                        adapter.notifyDataSetChanged();
                        // The next bottom request continues after the rows held: after a first
                        // page of 12, startIndex becomes 12.
                        pagination.setStartIndex(items.size());
                        if (filterFragment != null)
                            filterFragment.updateResultCount(items.size(), count);
                        if (items.size() == 0) {
                            recyclerView.setVisibility(View.GONE);
                            findViewById(R.id.tv_empty).setVisibility(View.VISIBLE);
                            Toast.makeText(this, "No items found.", Toast.LENGTH_SHORT).show();
                        } else {
                            recyclerView.setVisibility(View.VISIBLE);
                            findViewById(R.id.tv_empty).setVisibility(View.GONE);
                        }
                        // Runs only when "result" was present; without it, the list and count text
                        // keep their old state.
                        showError(getString(R.string.text_pagination_count, count));
                    }

                } catch (Exception e) {
                    // Catches any exception, including bad casts or null views, not only JSON
                    // errors.
                    Log.e("SELECTCONTAINER", Log.getStackTraceString(e));
                    Toast.makeText(this, "Could not load items.", Toast.LENGTH_SHORT).show();
                }
            }
            // Runs for every status, so the spinner always stops and the pull direction matches
            // pagination.isMore().
            updateRefreshDirection();
            resetList = true;
        }
        if (type == 1324) {
            ApiResponse response = (ApiResponse) data;
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                    // Search rows arrive as a JSON object keyed by row, not as an array, so they
                    // are read through its keys.
                    JSONObject rows = MelrodexUtils.optJSONObject(jsonObject, "values");
                    int count = jsonObject.getInt("count");
                    pagination.setTotal(count);
                    if (pagination.getStartIndex() == 0 || needsReload) {
                        items.clear();
                        itemsCopy.clear();
                        needsReload = false;
                    }
                    // Later search pages are appended, so startIndex below becomes the number of
                    // rows held.
                    if (rows != null) {
                        Iterator<String> iterator = rows.keys();
                        //noinspection WhileLoopReplaceableByForEach
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            JSONObject row = rows.getJSONObject(key);
                            if (ctName == null) {
                                // Takes the name from the first row read by the iterator.
                                ctName = row.getString("ct_name");
                            }
                            items.add(ContainerItemModel.parseContainerItemModel(row, containerId));
                        }
                        itemsCopy = (ArrayList<ContainerItemModel>) items.clone();
                        adapter.notifyDataSetChanged();
                        pagination.setStartIndex(items.size());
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

                        showError(getString(R.string.text_pagination_count, count));
                    }
                } catch (JSONException e) {
                    Toast.makeText(this, "Could not load items.", Toast.LENGTH_SHORT).show();
                }

            } else if (response.getMessage() != null) {
                setSearchText(getString(R.string.something_went_wrong));
            }
            updateRefreshDirection();
            resetList = true;
        } else if (type == 13343) {
            ApiResponse response = (ApiResponse) data;
            if (response.getStatusCode() == 200) {
                try {
                    // The body is a JSON array of mapping configs; a non-200 reply leaves the
                    // screen open with no message.
                    JSONArray fetchedSet = new JSONArray(response.getResponseBody());
                    JSONObject obj = null;
                    for (int i = 0; i < fetchedSet.length(); i++) {
                        JSONObject config = fetchedSet.getJSONObject(i);
                        String source = MelrodexUtils.optString(config, "destination");
                        String destination = MelrodexUtils.optString(config, "source");
                        // The variable named source holds the config's "destination" and
                        // destination holds its "source", so the config chosen is the first whose
                        // destination equals containerId and whose source equals whichType.
                        if (source != null && destination != null && source.equalsIgnoreCase(containerId) && destination.equalsIgnoreCase(whichType)) {
                            obj = config;
                            break;
                        }
                    }
                    // When no config matches, or it has no data_map, the item is returned without
                    // any destination ids.
                    if (obj != null) {
                        JSONArray mapArray = MelrodexUtils.optJSONArray(obj, "data_map");
                        if (mapArray != null) {
                            // For each value, every map entry whose source_id equals the value's
                            // id, ignoring case, sets its destId; if two entries match, the later
                            // one wins.
                            for (int i = 0; i < selectedItem.getValues().size(); i++) {
                                for (int j = 0; j < mapArray.length(); j++) {
                                    JSONObject map = mapArray.getJSONObject(j);
                                    String key = MelrodexUtils.optString(map, "source_id");
                                    if (key != null && key.equalsIgnoreCase(((ContainerItemsValuesModel) selectedItem.getValues().get(i)).getId())) {
                                        ((ContainerItemsValuesModel) selectedItem.getValues().get(i)).setDestId(MelrodexUtils.optString(map, "destination_id"));
                                    }
                                }
                            }
                        }
                    }
                    Intent i = new Intent();
                    i.putExtra("data", selectedItem);
                    // The id returned is the parent id this screen was opened with, not the
                    // selected item's id.
                    i.putExtra("id", parentId);
                    setResult(Activity.RESULT_OK, i);
                    finish();
                } catch (JSONException e) {
                    // On a parse error nothing is returned and the screen stays open.
                    Toast.makeText(this, "Could not process the selected item.", Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_container);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        parentId = String.valueOf(getIntent().getIntExtra("id", 0));
        whichType = getIntent().getStringExtra("which_type");
        containerId = String.valueOf(getIntent().getIntExtra("cont_id", 0));
        items = new ArrayList<>();
        itemsCopy = new ArrayList<>();
        countText = (TextView) findViewById(R.id.count);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_items);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter keeps this same list instance, which is why later updates only call
        // notifyDataSetChanged.
        adapter = new ContainerItemsAdapter(this, items);
        recyclerView.setAdapter(adapter);

        filterDrawerLayout = (DrawerLayout) findViewById(R.id.filter_drawer_layout);
        // The drawer cannot be opened by a swipe, only from code.
        filterDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        FrameLayout drawerPane = (FrameLayout) findViewById(R.id.fl_filters);

        filterDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Hides the keyboard left open by filter inputs once the drawer closes.
                MelrodexUtils.hideKeyboard(getApplicationContext(), filterDrawerLayout);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        pagination = new Pagination();
        // The first page holds 12 rows, and with an empty query the first refresh is a plain list
        // request.
        pagination.setCount(12);
        pagination.setQuery("");

        swipeRefresh = (SwipyRefreshLayout) findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.accent);
        swipeRefresh.setOnRefreshListener(this);

        // Queued on the view, so the first load and its spinner start after onCreate returns.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
                swipeRefresh.setRefreshing(true);
                onRefresh(swipeRefresh.getDirection());
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) SelectContainerActivity.this.recyclerView.getLayoutManager();
                // Load the next page once the last item is visible
                if (layoutManager.findLastVisibleItemPosition() + 1 == items.size()) {
                    // The refreshing check stops each further scroll event from sending the same
                    // page again while one is loading.
                    if (pagination.isMore() && !swipeRefresh.isRefreshing()) {
                        // A bottom direction makes onRefresh keep startIndex, so the page is
                        // appended after the rows held.
                        swipeRefresh.setDirection(SwipyRefreshLayoutDirection.BOTTOM);
                        swipeRefresh.setRefreshing(true);
                        onRefresh(swipeRefresh.getDirection());
                    }
                }
            }
        });

    }

    public void updateRefreshDirection() {
        swipeRefresh.setRefreshing(false);
        // BOTH allows a pull up to load more only while pagination reports more rows; otherwise
        // only a pull down to reload is offered.
        if (pagination.isMore()) {
            swipeRefresh.setDirection(SwipyRefreshLayoutDirection.BOTH);
        } else {
            swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
        }
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        if (direction == SwipyRefreshLayoutDirection.TOP) {
            pagination.setStartIndex(0);
            // A reload keeps the list about as long as before: with 36 rows held it asks for 36,
            // with 18 rows it asks for 12; later bottom pages use the same count.
            pagination.setCount(itemsCopy.size() > 20 ? itemsCopy.size() : 12);
            // A non-empty query picks the search request, and an empty or null query picks the
            // plain list request, in both directions.
            if (pagination.getQuery() != null && !pagination.getQuery().isEmpty()) {
                new GlobalSearchRequest(this, parentId, 1, whichType, pagination, 1324);
            } else {
                new ContactTypeOptionsRequest(this, parentId, pagination, 1323);
            }
        } else {
            if (pagination.getQuery() != null && !pagination.getQuery().isEmpty()) {
                new GlobalSearchRequest(this, parentId, 1, whichType, pagination, 1324);
            } else {
                new ContactTypeOptionsRequest(this, parentId, pagination, 1323);
            }
        }
    }

    @Override
    public String[] getContentType() {
        // Returns the container id first and the type second.
        return new String[]{containerId, whichType};
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_filter_container, menu);
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setQueryHint("Search... ");
        // Text changes go to onQueryTextChange; a submit is not handled.
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Works the same way as onItemSelected: a config request for the selected item, or the
        // prompt when none is selected.
        if (id == R.id.action_done) {
            boolean isSelect = false;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).isSelected()) {
                    selectedItem = items.get(i);
                    isSelect = true;
                    new ConfigFetchRequest(this, 13343, containerId, whichType);
                }
            }
            if (!isSelect) {
                setSearchText("please select to processed.");
            }
        } else if (id == R.id.action_filter) {
            Intent intent = new Intent(this, SelectContainerAdvancedFilterActivity.class);
            // The ids go out as strings, while this screen reads its own ids as int extras.
            intent.putExtra("id", parentId);
            intent.putExtra("cont_id", containerId);
            intent.putExtra("which_type", whichType);
            // The filter screen's result comes back to onActivityResult under code 906.
            startActivityForResult(intent, 906);
        }
        return super.onOptionsItemSelected(item);
    }

    private void showFilterFragment() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // ctName is still null if no page has arrived yet; the fragment is kept in filterFragment
        // so later responses update its result count.
        filterFragment = FilterFragment2.newInstance(whichType, ctName, "activity", isAdvanced, this);
        // Each call adds another fragment instance to the placeholder.
        ft.add(R.id.rl_filter_frag_place_holder, filterFragment);
        ft.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(SelectContainerActivity.class.getSimpleName());
    }
}
