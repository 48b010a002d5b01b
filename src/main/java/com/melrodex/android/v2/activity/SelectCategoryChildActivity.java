/*
 * Shows the children of the category passed as the "category" extra for a nested choice, finishing
 * at once if the extra is missing. It builds categories from the parent's child array and keeps
 * allCategories as a search snapshot, putting an entry for the parent itself, flagged as
 * current-level parent, at index 0 of each. CategoryAdapter receives both lists and the selected
 * id: search text goes to adapter.filterCategories, and back presses close the screen only when
 * adapter.goBack returns true. returnCategory finishes with RESULT_OK and the chosen Category
 * under "category", which SelectCategoryActivity forwards as "item".
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.CategoryAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.Category;
import com.melrodex.utils.AppUtils;
import com.melrodex.utils.UiUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectCategoryChildActivity extends EverythingDotMe implements SearchView.OnQueryTextListener  {

    public TextView emptyView;
    public RecyclerView recyclerView;

    ActionBar actionBar;
    CategoryAdapter adapter;
    Category parentCategory;

    ArrayList<Category> categories, allCategories;

    /**
     * selectedId defaults to "" and is reset to "" if the selectionId JSON has no usable "id".
     */
    String selectionId, selectedId = "";

    SearchView searchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_category_child);

        recyclerView = (RecyclerView) findViewById(R.id.rv_cat);
        recyclerView.setLayoutManager(
                new LinearLayoutManager(this));
        emptyView = (TextView) findViewById(R.id.tv_empty);

        if (getIntent().hasExtra("category")) {
            parentCategory = (Category) getIntent().getParcelableExtra("category");
        } else {
            finish();
            // Returning stops onCreate from using a null parentCategory below.
            return;
        }

        if (getIntent().hasExtra("selectionId")) {
            selectionId = getIntent().getStringExtra("selectionId");
        }

        if (selectionId != null) {
            try {
                // selectionId holds JSON; a parse failure leaves selectedId at "".
                selectedId = AppUtils.jsonStringOrNull(new JSONObject(selectionId), "id");
            } catch (JSONException e) {
            }
        }

        if (selectedId == null)
            selectedId = "";

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        categories = Category.getCategoriesList(parentCategory.getChildArray());
        // The snapshot is cloned before the parent entry is added, so each list receives its own
        // parent entry below.
        allCategories = (ArrayList<Category>) categories.clone();


        Category parent = new Category();
        // The copy is made before the original's child array is replaced, so the entry put into
        // allCategories keeps the child array the clone carries, while the one shown in categories
        // has none.
        parent = (Category) parentCategory.clone();

        // The parent entry placed in categories carries an empty child array.
        parentCategory.setChildArray(new JSONArray());

        parentCategory.setName(parentCategory.getName());
        // Both parent entries are flagged, the original here and the copy below.
        parentCategory.setIsCurrentLevelParent(1);

        categories.add(0, parentCategory);
        setActionBarTitle(parentCategory.getName());

        if (parent != null) {
            parent.setIsCurrentLevelParent(1);
            allCategories.add(0, parent);
        }

        adapter = new CategoryAdapter(
                this,
                categories,
                allCategories,
                selectedId);

        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.aa_menu_search, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);

        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getString(R.string.text_search_category));
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        adapter.filterCategories(newText);
        // Filtering is left entirely to the adapter.
        return false;
    }

    @Override
    public void onBackPressed() {
        // The adapter decides whether back is consumed; the screen closes only when goBack returns
        // true.
        if (adapter.goBack())
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Up finishes at once without asking the adapter, unlike the back button.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Finishes with the chosen Category as "category"; SelectCategoryActivity reads it in
     * onActivityResult.
     */
    public void returnCategory(Category category) {
        Intent intent = new Intent();
        intent.putExtra("category", category);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void clearSearch() {
        if (searchView != null) {
            searchView.clearFocus();
            // Clears the query text without submitting it.
            searchView.setQuery("", false);
        }
    }

    public void setActionBarTitle(String title) {
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(SelectCategoryChildActivity.class.getSimpleName());
    }
}
