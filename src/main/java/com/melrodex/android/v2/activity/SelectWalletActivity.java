/*
 * Lists the wallet names from the "wallets" JSON array in preferences as a single-choice list,
 * pre-checks the index given in the "position" extra, and returns the tapped name and its index.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.UiUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectWalletActivity extends EverythingDotMe {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_item);

		final ListView listView = (ListView) findViewById(R.id.list);
		// prefs comes from the parent class; a missing key is read as null.
		String walletsStr = prefs.getString("wallets", null);

		final ArrayList<String> items = new ArrayList<>();
		try {
			// A missing preference is treated as an empty array.
			if (walletsStr == null)
				walletsStr = "[]";
			JSONArray walletsArray = new JSONArray(walletsStr);
			for (int i = 0; i < walletsArray.length(); i++) {
				// A malformed entry or a missing "wallet_name" ends the loop through the catch,
				// keeping the names read so far.
				JSONObject currentWallet = walletsArray.getJSONObject(i);
				items.add(currentWallet.getString("wallet_name"));
			}
		} catch (JSONException e) {
			// TODO: handle exception
		}
		// finish does not return from onCreate, so the rest still runs and sets up the empty list.
		if (items.size() == 0) {
			setSearchText("no items to select");
			finish();
		}

		final int selectedPosition = getIntent().getIntExtra("position", -1);

		ArrayAdapter<String> itemAdapter = new ArrayAdapter<>(
				this, android.R.layout.simple_list_item_single_choice,
				android.R.id.text1, items);
		// Set the ListView properties
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(itemAdapter);
		
		// The default of -1 means nothing is pre-checked.
		if (selectedPosition != -1)
		listView.setItemChecked(selectedPosition, true);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
									long arg3) {
				final String selectedItem = items.get(position);
				Intent data = new Intent();
				data.putExtra("item", selectedItem);
				// With no filtering, the tapped position is also the index in the full list, the
				// same scale as the incoming "position".
				data.putExtra("position", position);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		UiUtils.ignore(SelectWalletActivity.class.getSimpleName());
	}


}
