/*
 * Lists the organisation's currencies as "CODE- Name" labels, filters them as the user types, and
 * returns the tapped currency's alpha code as "selectedCurrency". Labels are built once from the
 * application's currency list. A tap maps the label back to its currency by rebuilding each label
 * and comparing it.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.CurrencyModel;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;

import java.util.ArrayList;

public class SelectCurrencyActivity extends EverythingDotMe {
    SearchView searchView;
    ListView listView;
    ArrayAdapter<String> adapter;
    ArrayList<String> currencyLabels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_currency);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(
                MelrodexUtils.getFlexText("118",
                        "Select Currency"));
        searchView = (SearchView) findViewById(R.id.searchView);
        listView = (ListView) findViewById(R.id.lv1);

        currencyLabels = new ArrayList<>();

        final ArrayList<CurrencyModel> currencies = ((MelrodexApplication) getApplication()).getOrgCurrencies();

        for (CurrencyModel currency : currencies) {
            // The click handler rebuilds this exact format to find the currency again, so both
            // places must change together.
            currencyLabels.add(currency.getAlphaCode() + "- " + currency.getName());
        }

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, currencyLabels);
        listView.setAdapter(adapter);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reading through the list view returns the filtered row at this position, which
                // can differ from currencyLabels.get(position) once a filter is active.
                String selectedCurrency = (String) listView.getItemAtPosition(position);
                for (CurrencyModel currency : currencies) {
                    // The first currency whose label matches wins. Without a match, nothing is
                    // returned and the screen stays open.
                    if ((currency.getAlphaCode() + "- " + currency.getName()).equals(selectedCurrency)) {
                        Intent intent = new Intent();
                        intent.putExtra("selectedCurrency", currency.getAlphaCode());
                        setResult(RESULT_OK, intent);
                        finish();
                        break;
                    }
                }

            }
        });


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filters only when the submitted text equals a whole label. Any other text shows
                // a toast and leaves the list as it is.
                if (currencyLabels.contains(query)) {
                    adapter.getFilter().filter(query);
                } else {
                    Toast.makeText(SelectCurrencyActivity.this, "No Match found", Toast.LENGTH_LONG).show();
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // ArrayAdapter's filter runs asynchronously and keeps labels where the text,
                // ignoring case, starts the label or one of its space-separated words. For
                // example, "eu" keeps "EUR- Euro".
                adapter.getFilter().filter(newText);
                return false;
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(SelectCurrencyActivity.class.getSimpleName());
    }

}
