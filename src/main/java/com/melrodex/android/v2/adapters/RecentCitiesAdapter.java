/*
 * Lists city names under two sticky-header groups. Rows whose search type equals "Suggested
 * Cities" (ignoring case) get header id 0 and all other rows get id 1. The header text shows the
 * row's own search type, or "Query based" when that is null. Tapping a row casts the activity to
 * ClickListener at click time and passes the row's layout position.
 */
package com.melrodex.android.v2.adapters;

import app.ui.stickyheaders.StickyHeaderAdapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.callbacks.ClickListener;
import com.melrodex.android.v2.R;
import com.melrodex.models.CityModel;

import java.util.ArrayList;

public class RecentCitiesAdapter extends RecyclerView.Adapter implements StickyHeaderAdapter<RecyclerView.ViewHolder>  {

    /**
     * Kept so each row tap can cast it to ClickListener.
     */
    Activity activity;
    ArrayList<CityModel> cities;


    public RecentCitiesAdapter(Activity activity, ArrayList<CityModel> cities) {

        this.activity = activity;
        this.cities = cities;
    }

    // creates the sticky header view
    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {

        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.aa_layout_header, parent, false);
        return new HeaderViewHolder(view);
    }

    // binds the search type of the city to the header
    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewholder, int position) {

        HeaderViewHolder holder = (HeaderViewHolder)viewholder;
        String text = "Query based";
        // A null search type falls back to the fixed "Query based" label.
        if(cities.get(position).getSearchType()!=null){
            text = cities.get(position).getSearchType();
        }
        holder.headerText.setText(text);
    }

    // suggested cities share header 0, all others header 1
    @Override
    public long getHeaderId(int position) {
        // Defaults to group 1. For example, "suggested cities" gives 0, "Recent" gives 1 and a
        // null type gives 1, because the catch absorbs the NullPointerException from calling
        // equalsIgnoreCase on null. All non-suggested types share id 1 even when their header
        // texts differ.
        long type = 1;
        try {
            if(cities.get(position).getSearchType().equalsIgnoreCase("Suggested Cities")){
                type = 0;
            }
        }catch (Exception e){

        }
        return type;
    }

    @Override
    public CityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_recent_cities, parent, false);
        return new CityViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return cities.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so holders are only reused for the same position.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        CityViewHolder holder = (CityViewHolder) viewHolder;

        final CityModel model = cities.get(position);

        // Binds only the city name; the row layout's other views are left untouched.
        holder.cityText.setText(model.getCityName());

    }

    /**
     * viewholder for binding data with view in recyclerview for city list
     */
    public class CityViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView cityText;
        public CityViewHolder(View itemView) {
            super(itemView);
            cityText = (TextView) itemView.findViewById(R.id.text_name);
            itemView.setOnClickListener(this);
        }
        /**
         * Casts the activity on every tap, so the cast fails then, not at construction, if it is
         * not a ClickListener. Passes getLayoutPosition, the position as currently laid out.
         */
        @Override
        public void onClick(View v) {
            ((ClickListener)activity).onItemClick(getLayoutPosition());
        }
    }

    /**
     * Inflated from aa_layout_header; its text is set in onBindHeaderViewHolder.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView headerText;
        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerText = (TextView) itemView.findViewById(R.id.text_header);
        }
    }
}
