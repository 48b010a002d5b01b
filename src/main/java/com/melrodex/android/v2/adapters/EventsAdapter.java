/*
 * Shows one card per event with its date, name, location and description. Each field falls back to
 * a fixed placeholder when its value is missing. The Add expense button on each card opens
 * AddExpenseActivity and passes the tapped event under the "events" extra. The adapter works
 * directly on the list the caller passes in.
 */
package com.melrodex.android.v2.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.AddExpenseActivity;
import com.melrodex.models.EventsModels;
import com.melrodex.utils.MelrodexUtils;

import java.util.ArrayList;

public class EventsAdapter extends RecyclerView.Adapter {

    Activity activity;
    ArrayList<EventsModels> events;

    public EventsAdapter(Activity activity, ArrayList<EventsModels> events) {
        this.activity = activity;
        this.events = events;
    }

    public class EventViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView dateText, eventNameText, locationText, descriptionText;
        Button addExpenseButton;

        public EventViewHolder(View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.text_date);
            eventNameText = itemView.findViewById(R.id.text_event);
            locationText = itemView.findViewById(R.id.text_location);
            descriptionText = itemView.findViewById(R.id.text_desc);
            addExpenseButton = itemView.findViewById(R.id.add_expense);
            // Only the Add expense button is registered, so the switch below handles just that id.
            addExpenseButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.add_expense:
                    Intent i = new Intent(activity, AddExpenseActivity.class);
                    // getLayoutPosition picks the event of the row that was tapped at the time of
                    // the click.
                    i.putExtra("events", events.get(getLayoutPosition()));
                    activity.startActivity(i);
                    break;


            }
        }
    }

    public EventsAdapter.EventViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_events, parent, false);
        return new EventsAdapter.EventViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is reused only for the same position.
        return position;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder v, final int position) {
        EventViewHolder holder = (EventViewHolder) v;
        EventsModels model = events.get(position);

        // Null or empty dates show "No date"; other dates go through
        // MelrodexUtils.reformatDateStrings with the two patterns. The name and location count as
        // missing only when null or empty, so a blank " " location is shown as it is. The
        // description is trimmed before the check, so a whitespace-only description shows "No
        // description".
        holder.dateText.setText((model.getDate() != null && !model.getDate().isEmpty()) ? MelrodexUtils.reformatDateStrings(model.getDate(),"dd, MMM yyyy", "dd MM yyyy") : "No date");
        holder.eventNameText.setText((model.getEventName() != null && !model.getEventName().isEmpty()) ? model.getEventName() : "No event name");
        holder.locationText.setText((model.getLoaction() != null && !model.getLoaction().isEmpty()) ? model.getLoaction() : "No location");
        holder.descriptionText.setText((model.getDescrption() != null && !model.getDescrption().trim().isEmpty()) ? model.getDescrption() : "No description");
    }
}
