/*
 * Lets the user pick one entry from a list of Parcelable objects passed in the 'list' extra; each
 * entry is shown by its toString text and can be filtered by a search box. The result holds the
 * chosen text, its index in the unfiltered list and the 'id' extra. It also carries the whole
 * Parcelable list, so the index can be resolved against it.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.SelectTextAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.AppUtils;
import com.melrodex.utils.UiUtils;

import java.util.ArrayList;

public class AASelectParcelableItemActivity extends EverythingDotMe implements SearchView.OnQueryTextListener, SelectTextAdapter.SelectTextListener{
    RecyclerView recyclerView;
    ArrayList<String> items;
    ArrayList<String> originalItems;
    ArrayList<Parcelable> parcelableItems;
    SelectTextAdapter adapter;
    String selectedValue;
    int selectedId;
    String title;

    @Override
    public boolean shouldShowIcon() {
        // Returns true only when the title extra equals the wallet-selection title string, and
        // false when no title was given.
        if (title != null){
            return title.equals(getString(R.string.title_select_wallet));
        }
        return false;
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // The keyboard opened by the search box is hidden before the screen closes.
        AppUtils.hideKeyboard(this, recyclerView);
        String item = items.get(position);
        Intent intent = new Intent();
        intent.putExtra("item", item);
        // Row position is in the filtered list, so it is mapped back to the unfiltered index;
        // duplicate texts resolve to the first one.
        intent.putExtra("position",originalItems.indexOf(item));
        intent.putExtra("id",selectedId);
        intent.putParcelableArrayListExtra("list",parcelableItems);
        setResult(RESULT_OK,intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aa_activity_select_item);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (getIntent().hasExtra("title")){
            title= getIntent().getStringExtra("title");
            getSupportActionBar().setTitle(title);}
        recyclerView = findViewById(R.id.rv_items);
        parcelableItems = getIntent().getParcelableArrayListExtra("list");
        if(parcelableItems == null || parcelableItems.size() == 0){
            setSearchText("No items to select");
            finish();
            return;
        }
        items = new ArrayList<>();
        // items[i] is the text of parcelableItems[i], so an index into originalItems is also an
        // index into the Parcelable list.
        for(Parcelable parcelableItem: parcelableItems){
            items.add(parcelableItem.toString());
        }

        originalItems = (ArrayList<String>) items.clone();
        if(getIntent().hasExtra("id")){
            selectedId = getIntent().getIntExtra("id",0);
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,RecyclerView.VERTICAL,false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new SelectTextAdapter(this,this,items);
        DividerItemDecoration verticalDecoration = new DividerItemDecoration( recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(verticalDecoration);
        // An explicit selectedPosition wins over value. In that case selectedValue stays null, so
        // after any search the highlight is recomputed from null and normally drops to -1.
        if(getIntent().hasExtra("selectedPosition")){
            int idx = getIntent().getIntExtra("selectedPosition", 0);
            adapter.setSelectedPosition(idx);
        }
        else if(getIntent().hasExtra("value")){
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
                // A case-insensitive substring filter over the full text list; an empty query
                // restores every row.
                if (item.toUpperCase().contains(newText.toUpperCase()))
                    items.add(item);
            }
            adapter.notifyDataSetChanged();
            adapter.setSelectedPosition(items.indexOf(selectedValue));
            return true;
        }
        return false;
    }
    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(AASelectParcelableItemActivity.class.getSimpleName());
    }
}
