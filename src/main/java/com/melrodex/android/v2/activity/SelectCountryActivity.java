/*
 * Shows a searchable country list and returns the tapped country together with the "pos" extra it
 * was opened with. The full list comes from a typeahead request with code 1 and is stored in
 * allCountries. filterCountries copies the rows matching the search box into displayedCountries,
 * which the sticky-header adapter shows. Typing filters locally, and clearing the box reloads from
 * the server.
 */
package com.melrodex.android.v2.activity;

import app.ui.stickyheaders.StickyHeaderDecoration;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.Slide;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.CountryCodeAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.CountryCodeModel;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.CountryTypeaheadRequest;

import java.util.ArrayList;

public class SelectCountryActivity extends EverythingDotMe
        implements TextWatcher, ItemChangeListener, CountryCodeAdapter.CountrySelectListener {

    /**
     * The adapter's own list, so it is only cleared and refilled in place.
     */
    public ArrayList<CountryCodeModel> displayedCountries;
    EditText searchEdit;
    RecyclerView countryList;
    CountryCodeAdapter adapter;
    /**
     * The last list received from the server, before any filtering.
     */
    private ArrayList<CountryCodeModel> allCountries;
    /**
     * Read from the "pos" extra and returned unchanged as "itemPos".
     */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Window window = getWindow();
        // The window feature must be requested before content is set, so this runs before
        // super.onCreate and setContentView.
        window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setEnterTransition(new Slide(Gravity.BOTTOM));
            window.setExitTransition(new Slide(Gravity.TOP));
            window.setAllowEnterTransitionOverlap(true);
            window.setAllowReturnTransitionOverlap(true);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_country);
        setupToolbar();
        position = getIntent().getIntExtra("pos", 0);
        displayedCountries = new ArrayList<>();
        allCountries = new ArrayList<>();

        searchEdit = (EditText) findViewById(R.id.edit_city);
        countryList = (RecyclerView) findViewById(R.id.list);
        countryList.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager =
                new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        countryList.setLayoutManager(layoutManager);
        searchEdit.addTextChangedListener(this);
        adapter = new CountryCodeAdapter(this, displayedCountries);
        countryList.setAdapter(adapter);
        StickyHeaderDecoration decorator = new StickyHeaderDecoration(adapter);
        countryList.addItemDecoration(decorator);
        searchEdit.requestFocus();
        // The first load asks the server with an empty string, 300 ms after the view is set up.
        searchEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadCountries("");
            }
        }, 300);
    }

    private void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(SelectCountryActivity.class.getSimpleName());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * When a deletion leaves the box empty, the full list is reloaded from the server. For
     * example, deleting the last "a" gives before 1, count 0 and empty text. Every other change,
     * such as typing "in", filters the current list locally.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s != null) {
            if (before > count && s.toString().isEmpty()) {
                loadCountries(s.toString());
            } else {
                filterCountries();
            }
        }
    }


    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * The keyboard is hidden first. A position outside displayedCountries leaves the screen open
     * with no result.
     */
    @Override
    public void onCountrySelected(int pos) {
        MelrodexUtils.hideKeyboard(SelectCountryActivity.this, countryList);
        Intent intent = new Intent();
        if (displayedCountries.size() > pos) {
            intent.putExtra("item", displayedCountries.get(pos));
            intent.putExtra("itemPos", position);
            setResult(RESULT_OK, intent);
            SelectCountryActivity.this.finish();
        }
    }

    /**
     * Only code 1 with status 200 replaces allCountries. The list is then filtered by the current
     * search text, so a search typed while the request was pending still applies.
     */
    @Override
    public void onItemChanged(Object item, int id) {
        if (id == 1) {
            ApiResponse res = (ApiResponse) item;
            if (res.getStatusCode() == 200) {
                ArrayList<CountryCodeModel> countryCodeModels = CountryCodeModel.getCountiesList(res.getResponseBody());
                allCountries.clear();
                allCountries.addAll(countryCodeModels);
                filterCountries();
            }
        }
    }

    /**
     * Case-insensitive substring match on the country name. An empty box matches every country.
     */
    private void filterCountries() {
        String filterString = searchEdit.getText().toString();
        displayedCountries.clear();
        for (int i = 0; i < allCountries.size(); i++) {
            if (allCountries.get(i).getCountry().toLowerCase().contains(filterString.toLowerCase())) {
                displayedCountries.add(allCountries.get(i));
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void loadCountries(String typeString) {
        new CountryTypeaheadRequest(this, typeString, 1);
    }
}
