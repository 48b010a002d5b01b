/*
 * Shows a searchable single-choice list of strings and returns the choice to the caller through
 * setResult. The strings come either from a JSON array stored in prefs or from the 'list' extra. A
 * copy kept in originalItems stays complete while items is filtered in place by the search box.
 * Every result carries 'item', 'position', 'id' and 'ismandate', with position measured in
 * originalItems, not in the filtered list.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.SelectTextAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.UiUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class AASelectItemActivity extends EverythingDotMe implements SearchView.OnQueryTextListener, SelectTextAdapter.SelectTextListener{
    RecyclerView recyclerView;
    ArrayList<String> items;
    ArrayList<String> originalItems;
    SelectTextAdapter adapter;
    String selectedValue;
    int selectedId;
    private boolean isMandate;

    @Override
    public boolean shouldShowIcon() {
        return false;
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // position indexes the filtered list, so it is mapped back through originalItems.indexOf.
        // Example: [Cash, Card, UPI] filtered by 'u' leaves [UPI], and tapping row 0 returns
        // position 2. With duplicate strings, the index of the first match is returned.
        String item = items.get(position);
        Intent intent = new Intent();
        intent.putExtra("item", item);
        intent.putExtra("position",originalItems.indexOf(item));
        intent.putExtra("id",selectedId);
        intent.putExtra("ismandate",isMandate);
        setResult(RESULT_OK,intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aa_activity_select_item);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The flag is read under the key 'is_mandate' but returned under 'ismandate'.
        isMandate=getIntent().getBooleanExtra("is_mandate", false);
        recyclerView = findViewById(R.id.rv_items);
        if (getIntent().getBooleanExtra("dropdown_values",false)){
            String json = prefs.getString("dropdown_values", "[]");
            items = new ArrayList<>();
            // A JSONException is swallowed. items keeps whatever strings were read before the
            // failure, possibly none, and the empty check below handles the none case.
            try {
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {

                    items.add(jsonArray.getString(i));

                }
            } catch (JSONException e) {
            }

        }else {
            items = getIntent().getStringArrayListExtra("list");
        }
        // An absent or empty list closes the screen at once. The return stops the rest of onCreate
        // from using that list.
        if(items == null || items.size() == 0){
            setSearchText("No items to select");
            finish();
            return;
        }
        // clone gives a separate list, so clearing items during a search leaves originalItems
        // whole.
        originalItems = (ArrayList<String>) items.clone();
        if(getIntent().hasExtra("id")){
            selectedId = getIntent().getIntExtra("id",0);
        }
        final int selectedPosition = getIntent().getIntExtra("position",-1);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,RecyclerView.VERTICAL,false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new SelectTextAdapter(this,this,items);
        DividerItemDecoration verticalDecoration = new DividerItemDecoration( recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(verticalDecoration);
        // The highlight is placed by value, not by the 'position' extra; a value not in the list
        // gives index -1.
        if(getIntent().hasExtra("value")){
            selectedValue = getIntent().getStringExtra("value");
            adapter.setSelectedPosition(originalItems.indexOf(selectedValue));
        }
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.aa_menu_search, menu);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setQueryHint(getString(R.string.text_menu_search));
        searchView.setOnQueryTextListener(this);
        MenuItem clearItem = menu.findItem(R.id.clear);
        // With a mandatory selection the clear action is hidden, so the choice cannot be blanked
        // from the menu.
        if (isMandate){
            clearItem.setVisible(false);
        }else{
            clearItem.setVisible(true);}

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if(items != null && originalItems != null) {
            items.clear();
            for (String item : originalItems) {
                // This is a case-insensitive substring match. An empty query matches every item,
                // which restores the full list in its original order.
                if (item.toUpperCase().contains(newText.toUpperCase()))
                    items.add(item);
            }
            adapter.notifyDataSetChanged();
            // The highlight is recomputed against the filtered list. It follows the selected value
            // to its new row, or drops to -1 when that value is filtered out.
            adapter.setSelectedPosition(items.indexOf(selectedValue));
            return true;
        }
        return false;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId())
        {
            case android.R.id.home:
                Intent intent;

                // An empty selectedValue comes from the clear action and is returned as an empty
                // item with position -1. Otherwise the current value is returned with its index in
                // originalItems; that value may be null if none was passed in.
                if(selectedValue != null && selectedValue.isEmpty())
                {
                    intent = new Intent();
                    intent.putExtra("item","");
                    intent.putExtra("position",-1);

                }
                else
                {
                     intent = new Intent();
                    intent.putExtra("item", selectedValue);
                    intent.putExtra("position", originalItems.indexOf(selectedValue));
                }
                intent.putExtra("id",selectedId);
                intent.putExtra("ismandate",isMandate);
                setResult(RESULT_OK,intent);
                finish();
                return true;
            case R.id.clear:
                adapter.setSelectedPosition(-1);
                adapter.notifyDataSetChanged();
                // An empty string, not null, is what makes the Up button report a cleared
                // selection.
                selectedValue = "";
                return true;
        }
        return true;
    }
    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(AASelectItemActivity.class.getSimpleName());
    }
}
