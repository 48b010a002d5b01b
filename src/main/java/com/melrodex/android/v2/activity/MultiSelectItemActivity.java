/*
 * Lets the user tick items in a searchable list and returns the whole list with its checked
 * states. Despite the names, visibleItems keeps every item, while allItems is the list the adapter
 * shows and is refilled by each search. Ticks coming from the adapter are written into
 * visibleItems through onItemUpdated.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import androidx.core.view.MenuItemCompat;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.MultiSelectAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.MultiSelectModel;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemUpdateListener;

import java.util.ArrayList;

public class MultiSelectItemActivity extends EverythingDotMe implements SearchView.OnQueryTextListener, ItemUpdateListener{

	ListView listView;
	/**
	 * visibleItems is a shallow clone of allItems, so both hold the same model objects and a tick
	 * set through one is seen in the other.
	 */
	ArrayList<MultiSelectModel> allItems, visibleItems;
	MultiSelectAdapter adapter;
	int selectedId;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_item);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		listView = (ListView) findViewById(R.id.list);


		//get data from intent
		if((allItems = getIntent().getParcelableArrayListExtra("list")) == null || allItems.size() == 0){
			//invalid data so finish
			setSearchText("No items to select");
			finish();
			// For a missing or empty "list" extra, the return stops onCreate before the adapter is
			// built on absent data.
			return;
		}

		visibleItems = (ArrayList<MultiSelectModel>) allItems.clone();
		
		if(getIntent().hasExtra("id")) {
			// Read only to be passed back unchanged on Done; it is 0 when the extra is absent.
			selectedId = getIntent().getIntExtra("id", 0);
		}
				
		adapter = new MultiSelectAdapter(MultiSelectItemActivity.this, android.R.layout.simple_spinner_item, allItems);
		listView.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_search_done, menu);

		final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu
				.findItem(R.id.action_search));

		searchView.setQueryHint("Search... ");

		searchView.setOnQueryTextListener(this);

		return true;

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_done:
			// Done returns RESULT_OK with the full list, not the filtered one, so ticks on items
			// hidden by the current search are kept.
			final Intent data = new Intent();
			data.putExtra("id", selectedId);
			data.putParcelableArrayListExtra("list", visibleItems);
			setResult(RESULT_OK, data);
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onQueryTextChange(String text) {

		// The list is refilled in place because the adapter holds allItems. Matching is a
		// case-insensitive substring test on each value. An empty query matches everything and
		// restores the full list, and "ab" matches "Cabin".
		if (allItems != null && visibleItems != null) {
			allItems.clear();
			for (int i = 0; i < visibleItems.size(); i++) { // create a new list
															// with
															// searched text

				MultiSelectModel selected = visibleItems.get(i);
				if (selected.getValue().toUpperCase()
						.contains(text.toUpperCase())) {
					allItems.add(selected);
				}
			}
			adapter.notifyDataSetChanged();
			return true;
		}
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String text) {

		return false;
	}

	@Override
	public void onItemUpdated(Object item, boolean isSelected) {
		//update the value on main list(must be passed to intent)
		String itemId = (String)item;
		// item is the id as a string, and every entry with that id is updated.
		for(MultiSelectModel select : visibleItems){
			if(select.getId().equals(itemId)){
				select.setChecked(isSelected);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		UiUtils.ignore(MultiSelectItemActivity.class.getSimpleName());
	}
}
