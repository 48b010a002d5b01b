/*
 * Lists travel itinerary entries in a RecyclerView with sticky section headers, and picks each
 * row's layout from the entry's cardTravelConfigType. A row can be a read-only plan, an editable
 * country-and-dates row (used for both EDIT and ADD), a message row with an add-country button, or
 * a header row. The adapter only displays items. Clicks go out through two optional listeners:
 * ItineraryItemListener for a row's country, date and remove actions, and PlanActionListener for
 * header taps and adding a country. Sticky header holders are made and filled through
 * onCreateHeaderViewHolder and onBindHeaderViewHolder.
 */
package com.melrodex.android.v2.adapters;

import app.ui.stickyheaders.StickyHeaderAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.melrodex.android.v2.R;
import com.melrodex.models.CardTravelItineraryModel;
import com.melrodex.models.DateRange;
import com.melrodex.utils.DateUtils;

import app.model.types.ItemType;

import java.util.ArrayList;

/**
 * Each row's view type is its cardTravelConfigType code. getHeaderId returns that same code, so all rows of
 * one type give the same value from getHeaderId.
 */
public class CardTravelItineraryAdapter extends RecyclerView.Adapter implements StickyHeaderAdapter<RecyclerView.ViewHolder>
{
    /**
     * Held by reference from the caller. Every position lookup in the holders reads this list at
     * click time.
     */
    ArrayList<CardTravelItineraryModel> items;
    private Context context;
    /**
     * Both listeners may be left null. Each call site below checks for null before calling.
     */
    private ItineraryItemListener itemListener;
    private PlanActionListener planListener;

    public CardTravelItineraryAdapter(Context context, ArrayList<CardTravelItineraryModel> items)
    {
        this.items = items;
    }

    @Override
    public long getHeaderId(int position)
    {
        return items.get(position).cardTravelConfigType.getCode();
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        return items.get(position).cardTravelConfigType.getCode();
    }

    public void setPlanListener(PlanActionListener listener)
    {
        this.planListener = listener;
    }

    public void setItemListener(ItineraryItemListener listener)
    {
        this.itemListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent)
    {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_header_card_travel_config_plan, parent, false);
        return new HeaderViewHolder(v);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // Only ONGOING and PAST entries change the header. ONGOING shows the edit link, and PAST
        // hides it and sets a grey background. Any other type leaves the header text and
        // visibility as they were.
        CardTravelItineraryModel data = items.get(position);
        HeaderViewHolder header = (HeaderViewHolder) holder;
        if (data.cardTravelConfigType == ItemType.ONGOING)
        {
            header.editText.setVisibility(View.VISIBLE);
            header.headingText.setText(R.string.travel_hint_ongoing_plans);
        } else if (data.cardTravelConfigType == ItemType.PAST)
        {
            header.editText.setVisibility(View.GONE);
            header.headingText.setText(R.string.travel_hint_past_plans);
            header.rootView.setBackgroundResource(R.color.hep_background_grey);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        CardTravelItineraryModel model = items.get(position);
        // The branch follows the holder class chosen in onCreateViewHolder. Plan rows need a
        // non-null country model and date range, because both are read without checks. Edit rows
        // show empty fields when either is null.
        if (holder instanceof PlanViewHolder)
        {
            PlanViewHolder planHolder = (PlanViewHolder) holder;
            planHolder.countryText.setText(model.getCountryCodeModel().getCountry());
            planHolder.dateText.setText(model.getDateRange().toString());
        } else if (holder instanceof PlanEditViewHolder)
        {
            PlanEditViewHolder planHolder = (PlanEditViewHolder) holder;
            if (model.getCountryCodeModel() != null)
            {
                planHolder.countryInput.setText(model.getCountryCodeModel().getCountry());
            } else
            {
                planHolder.countryInput.setText("");
            }
            if (model.getDateRange() != null)
            {
                String fromDate = model.getDateRange().getVisibleFromDate();
                planHolder.fromDateInput.setText(fromDate);

                String toDate = model.getDateRange().getVisibleToDate();
                planHolder.toDateInput.setText(toDate);
            } else
            {
                planHolder.fromDateInput.setText("");
                planHolder.toDateInput.setText("");
            }
            // flag starts true on every bind, because a reused holder may have been disabled for
            // an earlier EDIT row. Only an EDIT row whose range passes DateUtils.isDateInRange
            // with pattern yyyy-MM-dd gets its country and start date locked. The end date field
            // is not touched here.
            boolean flag= true;
            if(model.cardTravelConfigType.getCode()==ItemType.EDIT.getCode() && DateUtils.isDateInRange(model.getDateRange(),"yyyy-MM-dd")) flag = false;
            planHolder.countryInput.setEnabled(flag);
            planHolder.fromDateInput.setEnabled(flag);

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // MESSAGE gives the add-country row. EDIT and ADD share one editable layout and holder.
        // HEADER uses the item-edit layout with HeaderViewHolder. Any other code falls through to
        // the read-only plan row.
        if (viewType == ItemType.MESSAGE.getCode())
        {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_card_travel_config_message, parent, false);
            return new AddCountryViewHolder(view);
        } else if (viewType == ItemType.EDIT.getCode())
        {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_card_add_travel_config_plan, parent, false);
            return new PlanEditViewHolder(view);
        }
        else if (viewType == ItemType.ADD.getCode())
        {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_card_add_travel_config_plan, parent, false);
            return new PlanEditViewHolder(view);
        }
         else if (viewType == ItemType.HEADER.getCode())
        {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_card_travel_config_item_edit, parent, false);
            return new HeaderViewHolder(view);
        } else
        {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_card_travel_config_plan, parent, false);
            return new PlanViewHolder(view);
        }
    }

    /**
     * Used both for sticky headers and for HEADER rows in the list. A tap anywhere on it reports
     * onPlanClick.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder
    {
        TextView headingText;
        TextView editText;
        View rootView;

        public HeaderViewHolder(View itemView)
        {
            super(itemView);
            headingText = (TextView) itemView.findViewById(R.id.text_heading);
            editText = (TextView) itemView.findViewById(R.id.text_edit);

            rootView = itemView;
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (planListener != null) planListener.onPlanClick();
                }
            });
        }
    }


    public class PlanViewHolder extends RecyclerView.ViewHolder
    {
        TextView countryText;
        TextView dateText;

        public PlanViewHolder(View view)
        {
            super(view);
            countryText = (TextView) view.findViewById(R.id.text_country);
            dateText = (TextView) view.findViewById(R.id.text_date);
        }

    }

    /**
     * The four inputs share this holder as their click listener, and onClick tells them apart by
     * view id.
     */
    public class PlanEditViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        TextInputEditText countryInput;
        TextInputEditText fromDateInput;
        TextInputEditText toDateInput;
        ImageView crossImage;

        public PlanEditViewHolder(View view)
        {
            super(view);
            countryInput = (TextInputEditText) view.findViewById(R.id.edit_country);
            fromDateInput = (TextInputEditText) view.findViewById(R.id.edit_from_date);
            toDateInput = (TextInputEditText) view.findViewById(R.id.edit_to_date);
            crossImage = (ImageView) view.findViewById(R.id.image_cross);

            countryInput.setOnClickListener(this);
            fromDateInput.setOnClickListener(this);
            toDateInput.setOnClickListener(this);
            crossImage.setOnClickListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // Positions come from getLayoutPosition at click time. For either date field, the
            // field's view id is passed as the type so the listener can tell start from end. The
            // model's stored from and to dates go with it, or nulls when the entry has no range
            // yet.
            int id = view.getId();
            if (id == R.id.edit_country)
            {
                if (itemListener != null) itemListener.onCountryClick(getLayoutPosition());
            } else if (id == R.id.edit_from_date)
            {
                String from = fromDateInput.getText().toString();
                String to = toDateInput.getText().toString();
                DateRange range = items.get(getLayoutPosition()).getDateRange();
                if (itemListener != null)
                    itemListener.onDateClick(getLayoutPosition(), id, range != null ? range.getFromDate() : null, range != null ? range.getToDate() : null);

            } else if (id == R.id.edit_to_date)
            {
                String from = fromDateInput.getText().toString();
                String to = toDateInput.getText().toString();
                DateRange range = items.get(getLayoutPosition()).getDateRange();
                if (itemListener != null)
                    itemListener.onDateClick(getLayoutPosition(), id, range != null ? range.getFromDate() : null, range != null ? range.getToDate() : null);
            } else if (id == R.id.image_cross)
            {
                // Nothing here removes the entry. The row stays until the listener changes items
                // and notifies the adapter.
                if (itemListener != null)
                {
                    itemListener.removeItem(getLayoutPosition());
                }
            }
        }
    }

    /**
     * Message row whose button forwards to PlanActionListener.onAddCountry.
     */
    public class AddCountryViewHolder extends RecyclerView.ViewHolder
    {
        Button addCountryButton;

        public AddCountryViewHolder(View view)
        {
            super(view);
            addCountryButton = (Button) view.findViewById(R.id.button_add_country);
            addCountryButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (planListener != null) planListener.onAddCountry();
                }
            });
        }
    }

    /**
     * Row callbacks. position is the layout position at the time of the click, and type in
     * onDateClick is the id of the tapped date field.
     */
    public interface ItineraryItemListener
    {
        public void onDateClick(int position, int type, String from, String to);

        public void onCountryClick(int position);

        public void removeItem(int position);
    }

    /**
     * Section callbacks: onPlanClick for a tap on a header, and onAddCountry for the message row's
     * button.
     */
    public interface PlanActionListener
    {
        public void onPlanClick();

        public void onAddCountry();
    }
}
