package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.RecentCitiesAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.CityModel;
import com.melrodex.models.CountryCodeModel;
import com.melrodex.utils.MelrodexUtils;

import app.callbacks.ClickListener;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.CountryTypeaheadRequest;
import app.request.RecentCitiesTask;
import app.ui.stickyheaders.StickyHeaderDecoration;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks the city or country of a travel request field. Extras: "id" (the field, echoed back),
 * "type" (2 country, 1 city, 0 a trip's departure or destination city, as "direction" says).
 * Cities come from the user's recent and suggested cities, countries from the country typeahead;
 * typing filters them by name. The pick is returned as RESULT_OK with "city" (CityModel) and "id".
 */
public class SelectCityCountryTrActivity extends EverythingDotMe implements ItemChangeListener, ClickListener, TextWatcher {
    private final ArrayList<CityModel> allCities = new ArrayList<>();
    private final ArrayList<CityModel> cities = new ArrayList<>();
    private RecentCitiesAdapter adapter;
    private EditText searchEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_city_country_tr);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        boolean country = getIntent().getIntExtra("type", 1) == 2;
        getSupportActionBar().setTitle(country ? "Select country" : "Select city");

        searchEdit = findViewById(R.id.edit_city);
        searchEdit.addTextChangedListener(this);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RecentCitiesAdapter(this, cities);
        list.setAdapter(adapter);
        list.addItemDecoration(new StickyHeaderDecoration(adapter));

        if (country) new CountryTypeaheadRequest(this, "", 1);
        else new RecentCitiesTask(this, 2);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onItemChanged(Object object, int requestCode) {
        ApiResponse response = (ApiResponse) object;
        if (response.getStatusCode() != 200) {
            setSearchText(response.getMessage());
            return;
        }
        allCities.clear();
        if (requestCode == 1) {
            for (CountryCodeModel countryModel : CountryCodeModel.getCountiesList(response.getResponseBody())) {
                CityModel city = new CityModel();
                city.setCityId(countryModel.getId());
                city.setCityName(countryModel.getCountry());
                city.setCountry(countryModel.getCountry());
                allCities.add(city);
            }
        } else if (requestCode == 2) {
            try {
                JSONArray array = new JSONArray(response.getResponseBody());
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object1 = array.getJSONObject(i);
                    CityModel city = new CityModel();
                    city.setCityId(object1.getString("id"));
                    city.setCityName(object1.getString("name"));
                    city.setIata(MelrodexUtils.jsonStringOrNull(object1, "iata_code"));
                    city.setCountry(MelrodexUtils.jsonStringOrNull(object1, "country"));
                    city.setSearchType(MelrodexUtils.jsonStringOrNull(object1, "search_type"));
                    allCities.add(city);
                }
            } catch (JSONException e) {
                setSearchText(getString(R.string.something_went_wrong));
            }
        }
        filter();
    }

    private void filter() {
        String query = searchEdit.getText().toString().trim().toLowerCase();
        cities.clear();
        for (CityModel city : allCities) {
            if (city.getCityName().toLowerCase().contains(query)) cities.add(city);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(int position) {
        Intent data = new Intent();
        data.putExtra("city", cities.get(position));
        data.putExtra("id", getIntent().getIntExtra("id", 0));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        filter();
    }
}
