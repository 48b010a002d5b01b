/*
 * Lists country names in clickable rows under sticky letter headers and forwards a tapped row's
 * position to the hosting activity. getHeaderId gives each position a group id derived from the
 * first character of its country name. onBindHeaderViewHolder shows that same character as the
 * header text. Lookups that fail, such as on an empty name, are swallowed and fall back to id 0 or
 * leave the header text unchanged.
 */
package com.melrodex.android.v2.adapters;

import app.ui.stickyheaders.StickyHeaderAdapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.models.CountryCodeModel;

import java.util.ArrayList;

public class CountryCodeAdapter extends RecyclerView.Adapter implements StickyHeaderAdapter<RecyclerView.ViewHolder> {

    ArrayList<CountryCodeModel> countries;
    Activity activity;


    public CountryCodeAdapter(Activity activity, ArrayList<CountryCodeModel> countries) {
        this.activity = activity;
        this.countries = countries;
    }

    @Override
    public LetterHeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View constructionView = layoutInflater.inflate(R.layout.layout_header_alphabatical_order, parent, false);
        return new LetterHeaderViewHolder(constructionView);

    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        LetterHeaderViewHolder ourViewHolder = (LetterHeaderViewHolder) holder;
        //set header text to the first letter
        try {
            // An empty or null name throws here and is caught, leaving the header's text as it
            // was.
            String header = String.valueOf(countries.get(position).getCountry().charAt(0));
            ourViewHolder.letter.setText(header);
        } catch (Exception e) {
        }

    }

    @Override
    public long getHeaderId(int position) {
        long headerId = 0;
        //fetch header id and return
        try {
            // Character.getNumericValue maps letters to 10 through 35 regardless of case, so
            // "India" and "iceland" both give 18; characters with no numeric value give -1, and an
            // exception keeps the id at 0.
            char firstLetter = countries.get(position).getCountry().toCharArray()[0];
            headerId = Character.getNumericValue(firstLetter);
        } catch (Exception e) {
        }
        return headerId;
    }

    @Override
    public int getItemViewType(int position) {
       // One view type per position, so holders are only reused for the same position.
       return position;

    }

    @NonNull
    @Override
    public CountryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View constructionView = layoutInflater.inflate(R.layout.item_single_select, parent, false);
        return new CountryViewHolder(constructionView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        CountryViewHolder ourViewHolder = (CountryViewHolder) holder;
        CountryCodeModel country = countries.get(i);
        ourViewHolder.name.setText(country.getCountry());
    }

    @Override
    public int getItemCount() {
        return countries.size();
    }

    public class LetterHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView letter;

        public LetterHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            letter = (TextView) itemView.findViewById(R.id.text_header);

        }
    }

    public class CountryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView name;

        public CountryViewHolder(@NonNull View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.text_name);
            // The whole row is the click target, and the position reported is the row's layout
            // position.
            itemView.setOnClickListener(this);

        }

        /**
         * The activity is cast at click time, so a host that does not implement
         * CountrySelectListener fails on the first click rather than at construction.
         */
        @Override
        public void onClick(View view) {
            ((CountrySelectListener)activity).onCountrySelected(getLayoutPosition());
        }
    }

    public interface CountrySelectListener{
        void onCountrySelected(int position);
    }
}
