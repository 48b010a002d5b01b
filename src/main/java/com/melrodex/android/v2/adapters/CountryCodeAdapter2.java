/*
 * Backs an autocomplete dropdown of country dialing codes, filtered as the user types from the
 * list held by the application object. The Filter from getFilter calls filterCountries, which
 * stores the matches in matchedCountries. The filter then hands that list to publishResults, which
 * swaps it into filteredCountries. getCount, getItem and getView read filteredCountries instead of
 * ArrayAdapter's own storage. When the application has no countries, the hosting context is told
 * through NoCountriesListener.
 */
package com.melrodex.android.v2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.models.CountryCodeModel;
import com.melrodex.utils.NumberUtils;

import java.util.ArrayList;

public class CountryCodeAdapter2 extends ArrayAdapter<CountryCodeModel> implements Filterable {

    Context context;
    private ArrayList<CountryCodeModel> filteredCountries;
    /**
     * Volatile because Android's Filter runs performFiltering on a worker thread, while
     * publishResults and the adapter's readers run on the main thread.
     */
    private volatile ArrayList<CountryCodeModel> matchedCountries = new ArrayList<>();
    private NoCountriesListener listener;

    public CountryCodeAdapter2(Context context, int resource) {
        super(context, resource);
        this.context = context;
        filteredCountries = new ArrayList<>();
        // The listener is set only when the context passed in implements NoCountriesListener.
        if (context instanceof NoCountriesListener)
            listener = (NoCountriesListener) context;
    }

    /**
     * Matches by case-insensitive substring on either the code or the country name, keeping the
     * order of the application list. If that list is null or empty, matchedCountries is left as it
     * was, so the previous matches are returned again.
     */
    private void filterCountries(CharSequence constraint) {
        ArrayList<CountryCodeModel> countries = ((MelrodexApplication) context.getApplicationContext()).getCountryCodes();
        if (countries != null && !countries.isEmpty()) {
            ArrayList<CountryCodeModel> matches = new ArrayList<>();
            for (int i = 0; i < countries.size(); i++)
                if (countries.get(i).getCountryCode().toLowerCase().contains(String.valueOf(constraint).toLowerCase())
                        ||
                        countries.get(i).getCountry().toLowerCase().contains(String.valueOf(constraint).toLowerCase())
                ) matches.add(countries.get(i));
            matchedCountries = matches;
        } else {
            listener.onNoCountries();
        }
    }

    @Override
    public CountryCodeModel getItem(int position) {
        return filteredCountries.get(position);
    }

    @Override
    public int getCount() {
        return filteredCountries.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                if (constraint != null) {
                    // Input of digits only gets a plus sign prepended, so typing 91 searches for
                    // "+91".
                    if (NumberUtils.isDigitsOnly(constraint.toString())) constraint = "+" + constraint;
                    filterCountries(constraint);
                    ArrayList<CountryCodeModel> matches = matchedCountries;
                    filterResults.values = matches;
                    filterResults.count = matches.size();
                }
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A null constraint leaves values null, so the shown list stays as it was. A count
                // of zero invalidates the adapter instead of refreshing it.
                if (results != null && results.values != null)
                    filteredCountries = (ArrayList<CountryCodeModel>) results.values;
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_autocomplete_item_dropdown_country_code, null);

        CountryCodeModel countryCodeModel = getItem(position);
        String note = "";
        if (countryCodeModel != null) {
            // Each dropdown row reads as the code, a space, then the country name; a null item
            // shows empty text.
            note = countryCodeModel.getCountryCode() + " " + countryCodeModel.getCountry();
        }
        TextView textView = view.findViewById(R.id.text_name);
        textView.setText(note);
        return view;
    }

    public interface NoCountriesListener {
        void onNoCountries();
    }

}
