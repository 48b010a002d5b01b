/*
 * Shows a searchable single-choice list of strings and returns the one picked. Items come either
 * from a JSON array stored in prefs under "dropdown_values" or from the "list" intent extra; with
 * no items the screen closes at once. originalItems keeps the full list, while items, which the
 * adapter shows, is rebuilt on each search change. The result carries the chosen string, its index
 * in the full list and the caller's id.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import androidx.core.view.MenuItemCompat;

import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.UiUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SelectItemActivity extends EverythingDotMe implements SearchView.OnQueryTextListener {

    /**
     * Full, unfiltered list that each search rebuilds items from; result positions are indexes
     * into it.
     */
    ArrayList<String> originalItems;
    ListView listView;
    int itemId;
    String selectedValue;
    ArrayList<String> items;
    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_item);

        listView = (ListView) findViewById(R.id.list);
        Boolean isFromPrefrences = getIntent().getBooleanExtra("dropdown_values", false);
        if (isFromPrefrences) {
            // The "[]" default gives an empty list when nothing is stored; a parse failure keeps
            // the items read before it.
            String values = prefs.getString("dropdown_values", "[]");
            items = new ArrayList<>();
            try {
                JSONArray jarry = new JSONArray(values);
                for (int i = 0; i < jarry.length(); i++) {
                    items.add(jarry.getString(i));
                }
            } catch (JSONException je) {
            }

        } else {
            items = getIntent().getStringArrayListExtra("list");
        }
        // Covers a missing extra, an empty JSON array and a parse that produced nothing.
        if (items == null || items.size() == 0) {
            setSearchText("No items to select");
            finish();
            return;
        }

        // A shallow copy: a separate list holding the same strings, so clearing items leaves it
        // intact.
        originalItems = (ArrayList<String>) items.clone();
        if (getIntent().hasExtra("id")) {
            itemId = getIntent().getIntExtra("id", 0);
        }
        int position = getIntent().getIntExtra("position", -1);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, android.R.id.text1, items);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        if (getIntent().hasExtra("value")) {
            selectedValue = getIntent().getStringExtra("value");
            // Before any search, items and originalItems have the same order, so this index is
            // also the row on screen.
            listView.setItemChecked(originalItems.indexOf(selectedValue), true);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String item = items.get(position);
                Intent intent = new Intent();
                intent.putExtra("item", item);
                // The position comes from the full list, so filtering doesn't change it: [A, B, C]
                // filtered to [C] and tapping C returns 2. With duplicate strings indexOf returns
                // the first match.
                intent.putExtra("position", originalItems.indexOf(item));
                intent.putExtra("id", itemId);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setQueryHint("Search... ");
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(SelectItemActivity.class.getSimpleName());
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (items != null && originalItems != null) {
            items.clear();
            for (String str : originalItems) {
                // Upper-casing both sides makes the match case-insensitive; an empty query matches
                // every item and restores the full list.
                if (str.toUpperCase().contains(newText.toUpperCase())) {
                    items.add(str);
                }
            }
            adapter.notifyDataSetChanged();
            // Checks the previous selection again at its index in the filtered list; indexOf gives
            // -1 when it was filtered out or none was passed.
            listView.setItemChecked(items.indexOf(selectedValue), true);
            return true;
        }
        return false;
    }
}
