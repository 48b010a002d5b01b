/*
 * Lets the user pick an expense category from a tree fetched for an optional wallet and expense
 * type, and returns the chosen Category as the "item" extra. onCreate reads the extras, takes
 * selectedId from the "id" field of the selectionId JSON, and calls onRefresh, which starts a
 * CategoryLoader whose reply arrives in onItemChanged; on status 200, refreshList rebuilds the
 * lists from the loader's cached JSON. addCategory keeps active top-level categories (state "1")
 * as groups and flattens their active descendants into categoryMap under the group name, gathering
 * policy questions by category id on the way. A click either finishes with the selection, saving
 * the questions JSON to prefs under "cat_ques", or opens SelectCategoryChildActivity for a nested
 * choice, and search swaps a filtered tree into categories.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amazonaws.util.StringUtils;
import com.google.android.material.snackbar.Snackbar;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.CategoryExpandableAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.Category;
import com.melrodex.utils.AppUtils;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.category.CategoryLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectCategoryActivity extends EverythingDotMe implements ItemChangeListener,
        SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener {

    /**
     * Request code under which the loader's reply is handled in onItemChanged.
     */
    private static final int REQUEST_CODE_GET_CATEGORIES = 11;
    /**
     * Request code for the drill-down screen, handled in onActivityResult.
     */
    private static final int REQUEST_CODE_SELECT_CHILD_CATEGORY = 12;

    SwipeRefreshLayout swipeRefresh;
    CategoryExpandableAdapter adapter;

    /**
     * position is a category name to preselect; it is compared with the full "A > B" name of
     * flattened leaves and with the plain name of selectable groups.
     */
    String position, selectedId, selectionId;
    HashMap<String, List<Category>> categoryMap = new HashMap<>();
    /**
     * categories is the list the adapter shows and is changed in place; allCategories is the
     * sorted snapshot that search filters and restores from.
     */
    ArrayList<Category> categories = new ArrayList<>(), allCategories = new ArrayList<>();
    /**
     * Maps category id to its questions string for every category read, active or not; it is
     * written to prefs whenever a selection finishes the screen.
     */
    JSONObject policyQuestions = new JSONObject();
    /**
     * Echoed back only on the group-click and drill-down result paths.
     */
    int itemPos;

    String walletId = null;
    String expenseType = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_category);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        if (getIntent().hasExtra("title"))
            actionBar.setTitle(getIntent().getStringExtra("title"));

        if (getIntent().hasExtra("wallet_id")) {
            walletId = getIntent().getStringExtra("wallet_id");
        }

        if (getIntent().hasExtra("expense_type")) {
            expenseType = getIntent().getStringExtra("expense_type");
        }

        if (getIntent().hasExtra("selectionId")) {
            selectionId = getIntent().getStringExtra("selectionId");
        }

        if (getIntent().hasExtra("itemPos")) {
            itemPos = getIntent().getIntExtra("itemPos", 0);
        }

        // selectionId holds JSON; if it does not parse, selectedId stays null and is reset to ""
        // just below.
        if (selectionId != null) {
            try {
                selectedId = AppUtils.jsonStringOrNull(new JSONObject(selectionId), "id");
            } catch (JSONException e) {
            }
        }

        if (selectedId == null) {
            selectedId = "";
        }

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.accent);
        swipeRefresh.setOnRefreshListener(this);
        // The spinner stays on until onItemChanged receives the loader's reply.
        swipeRefresh.setRefreshing(true);

        onRefresh();

        // Read after onRefresh has started loading; it is compared only inside addCategory and
        // flattenCategories, which run from refreshList once the loader reports back.
        position = getIntent().getStringExtra("position");
    }

    /**
     * Walks one level of the "child" array and recurses into active branches. Each active leaf (an
     * empty "child" array and state "1") is added to categoryList, named with its path from the
     * group, while inactive or stateless nodes are skipped. For example, with pedigree null,
     * children Fuel (leaf) and Meals holding Lunch (leaf), all active, give entries "Fuel" and
     * "Meals > Lunch".
     */
    private boolean flattenCategories(JSONArray child, ArrayList<Category> categoryList, String pedigree, String parentId, String parentName) {
        boolean hasLeaf = false;
        for (int i = 0; i <= child.length() - 1; i++) {
            try {
                JSONObject obj = child.getJSONObject(i);
                // getJSONArray throws when "child" is missing, so such an element is dropped
                // silently by the outer catch.
                JSONArray childArray = obj.getJSONArray("child");
                if (childArray.length() == 0) {
                    Category category = new Category();
                    category.setName(pedigree == null ? obj.getString("name") : pedigree + " > " + obj.getString("name"));
                    category.setId(obj.getString("id"));

                    category.setState(AppUtils.jsonStringOrNull(obj, "state"));
                    category.setPolicyQuestions(AppUtils.jsonStringOrNull(obj, "questions"));
                    // Questions are recorded before the state check, so even inactive leaves
                    // contribute to policyQuestions.
                    if (category.getPolicyQuestions() != null)
                        policyQuestions.put(category.getId(), category.getPolicyQuestions());
                    try {
                        // This continue moves on to the next sibling, so a leaf without a state is
                        // neither added nor counted.
                        if (category.getState() == null)
                            continue;

                        if (category.getState().equalsIgnoreCase("1")) {
                            JSONObject value = new JSONObject();
                            value.put("catId", category.getId());
                            // cat_name holds the leaf's own name, while the Category name carries
                            // the full path.
                            value.put("cat_name", obj.getString("name"));

                            category.setValue(value.toString());
                            // Preselection here must match the full path, for example "Meals >
                            // Lunch".
                            if (category.getName().equals(position)) {
                                category.setSelected(true);
                            }
                            category.setShowSelected(true);
                            categoryList.add(category);
                            hasLeaf = true;
                        }
                    } catch (JSONException e) {
                        // A failure while building an active leaf's value still counts as a found
                        // leaf.
                        hasLeaf = true;
                    }
                } else {
                    String state = AppUtils.jsonStringOrNull(obj, "state");
                    if (state != null && state.equalsIgnoreCase("1")) {
                        // An active branch counts as found even if none of its descendants turn
                        // out to be active, so its group will not become directly selectable.
                        hasLeaf = true;
                        flattenCategories(childArray, categoryList,
                                pedigree == null ? obj.getString("name") : pedigree + " > " + obj.getString("name"),
                                parentId, parentName);
                    }
                }
            } catch (JSONException e) {
            }
        }

        // true when an active child category was found (or one of them failed to build)
        return hasLeaf;
    }

    /**
     * Each top-level element goes through addCategory; elements that are not JSON objects are
     * skipped.
     */
    private void loadCategories(JSONArray array) {
        for (int i = 0; i <= array.length() - 1; i++) {
            try {
                JSONObject category = array.getJSONObject(i);
                addCategory(category);
            } catch (JSONException e) {
            }
        }
    }

    // Breaks the pedigree into lines holding at most delimitersPerLine segments each
    private String wrapPedigree(String pedigree, int delimitersPerLine, String delimiter) {
        String[] split = pedigree.split(delimiter);
        // For example "Travel > Air > Domestic > Economy" with 3 splits into 4 segments, giving
        // ceil(4/3) = 2 lines: "Travel > Air > Domestic" and "Economy".
        int lines = (int) Math.ceil((float) split.length / delimitersPerLine);

        String wrapped = "";
        for (int i = 0; i < lines; i++) {
            wrapped += (wrapped.isEmpty() ? "" : "\n");
            int start = i * delimitersPerLine;
            int end = Math.min(start + delimitersPerLine, split.length);
            // Rejoins this line's slice of segments with the same delimiter.
            wrapped += StringUtils.join(delimiter,
                    Arrays.copyOfRange(split, start, end));
        }

        return wrapped;
    }

    /**
     * Searches the Category tree depth first through getChildCategories, adding each
     * case-insensitive substring match and then its matching descendants, so a parent precedes its
     * children. Each match gets its path ending in its own name, wrapped three segments per line,
     * which changes the shared Category objects that allCategories holds. Querying "air" under
     * "Travel" adds "Air" with pedigree "Travel > Air".
     */
    private ArrayList<Category> filterCategories(String query, ArrayList<Category> filteredSet, ArrayList<Category> categories, String pedigree) {
        // Returns the snapshot itself rather than a copy; onQueryTextChange handles an empty query
        // before calling here.
        if (query == null || query.isEmpty())
            return allCategories;

        if (filteredSet == null)
            filteredSet = new ArrayList<>();

        if (pedigree == null) {
            pedigree = "";
        }

        for (Category category : categories) {
            if (category.getName().toLowerCase().contains(query.toLowerCase())) {
                category.setPedigree(wrapPedigree(pedigree + (pedigree.isEmpty() ? "" : " > ") + category.getName(), 3, " > "));
                // A match is shown as selectable only when its child array is empty and
                // Category.checkAllDisabled holds for it.
                category.setShowSelected(category.getChildArray().length() == 0 && Category.checkAllDisabled(category.getChildArray()));
                filteredSet.add(category);
            }

            // Recursion runs whether or not the parent matched, so children are found under
            // non-matching parents too.
            if (category.getChildCategories().size() > 0) {
                filterCategories(query,
                        filteredSet,
                        category.getChildCategories(),
                        pedigree + (pedigree.isEmpty() ? "" : " > ") + category.getName());
            }
        }

        return filteredSet;
    }

    /**
     * Clears categories and categoryMap in place, because the adapter holds those same objects,
     * then refills them from the loader's cached JSON. With no cache both stay empty. The adapter
     * and click listeners are created on the first call only; later calls just notify.
     */
    private void refreshList() {
        if (categories != null)
            categories.clear();
        if (categoryMap != null)
            categoryMap.clear();

        CategoryLoader categoryLoader = CategoryLoader.getInstance(getApplication());
        JSONArray cachedCategories = categoryLoader.loadCachedCategories();

        if (cachedCategories != null) {
            loadCategories(cachedCategories);

            // Sorting before the clone keeps the restored snapshot alphabetical when search is
            // cleared.
            Collections.sort(categories, Category.ALPHABETICAL_ORDER);
            // A shallow clone: both lists share Category objects, so fields set during a search
            // stay on them.
            allCategories = (ArrayList<Category>) categories.clone();
        }

        if(adapter == null) {
            ExpandableListView listView = (ExpandableListView) findViewById(R.id.list);
            adapter = new CategoryExpandableAdapter(this, categories, categoryMap, selectedId);

            listView.setAdapter(adapter);
            listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                public boolean onChildClick(ExpandableListView listView, View view,
                                            int groupPos, int childPos, long id) {

                    Intent intent = new Intent();
                    // Child rows come from categoryMap under the group's name; the returned item
                    // is the flattened Category carrying its full path name.
                    intent.putExtra("item",
                            categoryMap.get(categories.get(groupPos).getName()).get(childPos));

                    // The caller gets the questions through prefs, not through the result intent.
                    prefs.edit().putString("cat_ques", policyQuestions.toString()).apply();
                    setResult(RESULT_OK, intent);
                    finish();

                    return true;
                }
            });

            listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    // A group marked showSelected has no active children and is returned as is;
                    // any other group opens the drill-down screen with its Category and the
                    // current selectionId.
                    if (categories.get(groupPosition).isShowSelected()) {
                        Intent intent = new Intent();
                        intent.putExtra("item", categories.get(groupPosition));
                        intent.putExtra("itemPos", itemPos);
                        prefs.edit().putString("cat_ques", policyQuestions.toString()).apply();
                        setResult(RESULT_OK, intent);
                        finish();
                        return true;
                    } else {
                        Category category = categories.get(groupPosition);
                        Intent intent = new Intent(SelectCategoryActivity.this, SelectCategoryChildActivity.class);
                        intent.putExtra("category", category);
                        intent.putExtra("selectionId", selectionId);
                        startActivityForResult(intent, REQUEST_CODE_SELECT_CHILD_CATEGORY);

                        return true;
                    }
                }
            });
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds a group from one top-level category, which needs "name" and "id" and is kept only
     * when state is "1". A missing or empty "child" makes the group selectable and its own single
     * child; otherwise its active descendants are flattened into its child list, and it becomes
     * selectable only if none are found. For example, an active "Travel" with child "Air" gets
     * categoryMap "Travel" mapped to ["Air"].
     */
    public void addCategory(JSONObject root) {
        if (root == null) {
            return;
        }

        try {
            Category category = new Category();
            category.setName(root.getString("name"));
            category.setId(root.getString("id"));

            category.setState(AppUtils.jsonStringOrNull(root, "state"));
            category.setPolicyQuestions(AppUtils.jsonStringOrNull(root, "questions"));
            if (category.getPolicyQuestions() != null)
                policyQuestions.put(category.getId(), category.getPolicyQuestions());

            JSONObject value = new JSONObject();
            value.put("catId", category.getId());
            value.put("cat_name", category.getName());

            category.setValue(value.toString());
            try {
                // Stateless categories are dropped here, although their questions were already
                // stored above.
                if (category.getState() == null)
                    return;

                if (category.getState().equalsIgnoreCase("1")) {
                    categories.add(category);
                    List<Category> categoryList = new ArrayList<>();
                    String childJson = AppUtils.jsonStringOrNull(root, "child");

                    if (childJson != null) {
                        JSONArray childArray = new JSONArray(childJson);
                        category.setChildArray(childArray);
                        category.setChildCategories(Category.getCategoriesList(childArray));

                        if (childArray.length() != 0) {
                            // The list is put into the map before flattening fills it; both refer
                            // to the same object, so the entries appear in the map.
                            categoryMap.put(category.getName(), categoryList);

                            // The cast holds because categoryList was created as an ArrayList.
                            if (!flattenCategories(childArray, (ArrayList<Category>) categoryList, null,
                                    category.getId(), category.getName()))
                                category.setShowSelected(true);
                        } else {
                            category.setShowSelected(true);
                            if (category.getName().equals(position)) {
                                category.setSelected(true);
                            }
                            categoryList.add(category);
                            categoryMap.put(category.getName(), categoryList);
                        }
                    } else {
                        category.setShowSelected(true);
                        if (category.getName().equals(position)) {
                            category.setSelected(true);
                        }
                        categoryList.add(category);
                        categoryMap.put(category.getName(), categoryList);
                    }
                }
            } catch (JSONException e) {
            }
        } catch (JSONException e) {
        }
    }

    @Override
    public void onRefresh() {
        // Constructing the loader starts the fetch; this activity is passed as its listener, and
        // onItemChanged handles the reply under REQUEST_CODE_GET_CATEGORIES.
        new CategoryLoader(this, REQUEST_CODE_GET_CATEGORIES, walletId, expenseType);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_SELECT_CHILD_CATEGORY:
                // The drill-down screen returns its choice as "category"; it is forwarded as
                // "item" together with itemPos.
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent();
                    intent.putExtra("itemPos", itemPos);
                    intent.putExtra("item",
                            (Category) data.getParcelableExtra("category"));
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.aa_menu_search, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getString(R.string.text_search_category));
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit to SearchView, since filtering already runs on each
        // text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // An empty query restores the full snapshot and hides the path labels.
        if (newText == null || newText.isEmpty()) {
            categories.clear();
            categories.addAll(allCategories);
            if (adapter != null) {
                adapter.setShowPedigree(false);
                adapter.notifyDataSetChanged();
            }
            return true;
        }

        if (categories == null || allCategories == null)
            return false;

        categories.clear();
        // filterCategories builds a new list when given null, so copying it into categories leaves
        // allCategories intact.
        categories.addAll(filterCategories(newText, null, allCategories, null));

        if (adapter != null) {
            adapter.setShowPedigree(true);
            adapter.notifyDataSetChanged();
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(SelectCategoryActivity.class.getSimpleName());
    }

    @Override
    public void onItemChanged(Object item, int requestCode) {
        switch (requestCode) {
            case REQUEST_CODE_GET_CATEGORIES:
                swipeRefresh.setRefreshing(false);
                ApiResponse apiResponse = (ApiResponse) item;
                // The list is rebuilt from the loader's cache; the response body is parsed only to
                // show a lasting snackbar when it holds no categories, and parse errors are
                // ignored.
                if (apiResponse.getStatusCode() == 200) {
                    refreshList();
                    try {
                        JSONObject object = new JSONObject(apiResponse.getResponseBody());
                        JSONArray response = object.getJSONArray("categories");
                        if (response.length() == 0)
                            showSnackbar(swipeRefresh, "No Category", Snackbar.LENGTH_INDEFINITE);
                    } catch (JSONException e) {
                    }
                } else {
                    // On any other status the message is shown and the current list is kept.
                    AppUtils.showToast(this,
                            apiResponse.getMessage());
                }
                break;
        }
    }
}
