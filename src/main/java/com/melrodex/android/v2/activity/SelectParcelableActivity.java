/*
 * Shows the string form of each parcelable from the "list" extra as a searchable single-choice
 * list, and returns the tapped entry to the caller. onCreate fills displayItems from each item's
 * toString and keeps a separate copy in allItems. The search view filters displayItems in place
 * against allItems. The click listener sends back the tapped text, its index in the full list, the
 * passed-in id and the original parcelables. The search callback needs the lists that onCreate
 * builds, so it returns false when they were never created.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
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

public class SelectParcelableActivity extends EverythingDotMe implements SearchView.OnQueryTextListener {
    /**
     * Backed directly by displayItems, so in-place changes to that list appear after
     * notifyDataSetChanged.
     */
    ArrayAdapter<String> itemAdapter;
    ListView listView;
    ArrayList<Parcelable> items;
    /**
     * allItems is the unfiltered list of strings; displayItems is the filtered list the adapter
     * shows.
     */
    ArrayList<String> allItems, displayItems;
    /**
     * selectedValue is set only when the caller passes "value"; selectedId is echoed back
     * unchanged in the result.
     */
    String selectedValue;
    int selectedId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_item);

        listView = (ListView) findViewById(R.id.list);

        items = getIntent().getParcelableArrayListExtra("list");

        // An absent or empty list shows a message and finishes, leaving the lists null so search
        // does nothing.
        if (items == null || items.size() == 0) {
            setSearchText("No items to select");
            finish();
        } else {
            displayItems = new ArrayList<>();
            for (Parcelable o : items) {
                displayItems.add(o.toString());
            }
            // The clone is a separate list of the same strings, so clearing displayItems during a
            // search leaves allItems intact.
            allItems = (ArrayList<String>) displayItems.clone();

            // Without an "id" extra, selectedId stays 0.
            if (getIntent().hasExtra("id"))
                selectedId = getIntent().getIntExtra("id", 0);

            itemAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice,
                    android.R.id.text1, displayItems);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setAdapter(itemAdapter);

            if (getIntent().hasExtra("value")) {
                selectedValue = getIntent().getStringExtra("value");
                // Checks the first row whose text equals the given value; with duplicate strings
                // the earliest one wins.
                listView.setItemChecked(allItems.indexOf(selectedValue), true);
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                        long arg3) {
                    // position counts rows in the filtered list, so the text comes from
                    // displayItems and the full-list index is looked up again. For example, with
                    // A, B, C filtered to C, position 0 returns position 2.
                    final String selectedItem = displayItems.get(position);
                    Intent data = new Intent();
                    data.putExtra("item", selectedItem);
                    data.putExtra("position", allItems.indexOf(selectedItem));
                    data.putExtra("id", selectedId);
                    // The original parcelables go back too, so the caller can map the returned
                    // position to an object.
                    data.putParcelableArrayListExtra("list", items);
                    setResult(RESULT_OK, data);
                    finish();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint("Search... ");
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (displayItems == null || allItems == null) {
            return false;
        }
        displayItems.clear();
        for (String str : allItems) {
            // Upper-casing both sides makes the match case-insensitive, and an empty query keeps
            // every item.
            if (str.toUpperCase().contains(newText.toUpperCase())) {
                displayItems.add(str);
            }
        }
        itemAdapter.notifyDataSetChanged();
        // Rows shift after filtering, so the remembered value is checked again at its new index.
        listView.setItemChecked(displayItems.indexOf(selectedValue), true);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView; filtering happens on each text
        // change instead.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(SelectParcelableActivity.class.getSimpleName());
    }


}
