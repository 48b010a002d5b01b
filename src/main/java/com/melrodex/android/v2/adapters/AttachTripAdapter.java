/*
 * Lists trips in a RecyclerView, one row per trip with its ID, name and date range, plus a
 * checkbox bound to the trip's selected flag. Tapping a checkbox toggles that flag. When
 * allowMultiple is false, the tap also clears the flag on every other trip with a different ID,
 * then redraws all rows. The adapter changes the model objects in the list it was given, so the
 * caller sees the selection through that list. Tapping the ID opens the trip in a separate travel
 * app, or shows a dialog when that app is not installed.
 */
package com.melrodex.android.v2.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.models.AttachTripModel;
import com.melrodex.utils.DateUtils;

import java.util.ArrayList;

public class AttachTripAdapter extends RecyclerView.Adapter {

    Activity activity;
    Fragment fragment;

    ArrayList<AttachTripModel> trips;
    boolean allowMultiple;

    public AttachTripAdapter(Activity activity, ArrayList<AttachTripModel> trips, boolean allowMultiple) {
        this.activity = activity;
        if (activity instanceof AttachTripHost) {
            AttachTripHost host = (AttachTripHost) activity;
        }
        this.trips = trips;
        notifyDataSetChanged();
        this.allowMultiple = allowMultiple;
    }

    @NonNull
    @Override
    public AttachTripViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.aa_item_attachtrips, parent, false);
        return new AttachTripViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewholder, @SuppressLint("RecyclerView") int position) {
        // The cast holds because onCreateViewHolder only ever returns AttachTripViewHolder.
        final AttachTripAdapter.AttachTripViewHolder holder = (AttachTripAdapter.AttachTripViewHolder) viewholder;
        final AttachTripModel trip = trips.get(position);

        // A null trip id shows as empty text, so a recycled row never keeps an earlier ID.
        String trfId = "";
        if (trip.getTrip_id() != null)
            holder.idText.setText(trip.getTrip_id());
        else
            holder.idText.setText(trfId);

        if (trip.getTrip_name() != null)
            holder.nameText.setText(trip.getTrip_name());
        else
            holder.nameText.setText("");

        // Only the ID text is clickable for this. The lambda captures the trip bound at this
        // moment, and its URL is passed on even when null.
        holder.idText.setOnClickListener(view -> openInTravelApp(activity, trip.getTrip_url()));

        // Both dates must be present. Each is turned from yyyy-MM-dd into d MMM yyyy (no leading
        // zero on the day, short month name) and joined with " - ".
        if (trip.getStart_date() != null && trip.getEnd_date() != null) {
            String startDate = DateUtils.reformatDate(trip.getStart_date(),
                    "yyyy-MM-dd", "d MMM yyyy");

            String endDate = DateUtils.reformatDate(trip.getEnd_date(),
                    "yyyy-MM-dd", "d MMM yyyy");

            holder.timeText.setText(startDate + " - " + endDate);
        } else {
            holder.timeText.setText("");
        }

        // The checkbox is always shown here, and its checked state mirrors the model so recycled
        // rows stay correct.
        holder.selectCheckBox.setVisibility(View.VISIBLE);
        holder.selectCheckBox.setChecked(trip.isSelected());

        holder.selectCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle goes through the position captured at bind time. The
                // notifyDataSetChanged below rebinds every row, so each listener is rebuilt with a
                // current position after every tap.
                trips.get(position).setSelected(!trips.get(position).isSelected());
                holder.selectCheckBox.setChecked(trips.get(position).isSelected());

                // Single-select: the tapped trip stays selected and the others are cleared. For
                // example, with A (id "1", selected) and B (id "2"), tapping B selects B and
                // clears A. A different object with the same id as the tapped trip keeps its
                // state.
                if (!allowMultiple)
                    for (AttachTripModel model : trips) {
                        if (model != trip && (model.getTrip_id() == null || !model.getTrip_id().equals(trip.getTrip_id()))) {
                            model.setSelected(false);
                        }
                    }
                notifyDataSetChanged();
            }
        });

        // The fixed label "Trip ID:" goes into the view named tripCountText.
        String tripText = "Trip ID:";

        holder.tripCountText.setText(tripText);
    }

    // Opens the trip in the separate travel app, or tells the user it is not installed
    private void openInTravelApp(Activity activity, String url) {
        // A DashBoardActivity is created here only to reach its isAppInstalled and dialog helpers.
        DashBoardActivity dashBoardActivity = new DashBoardActivity();
        boolean isAppInstalled = dashBoardActivity.isAppInstalled(activity, "com.melrodex.v2.travel");
        if (isAppInstalled) {
            try {
                Intent intent = new Intent();
                // The target is named by explicit package and class, with the same class name also
                // set as the action. The trip URL travels as the "trip_url" extra.
                intent.setClassName("com.melrodex.v2.travel", "com.melrodex.v2.travel.MainActivity");
                intent.setAction("com.melrodex.v2.travel.MainActivity");
                intent.putExtra("trip_url", url);
                // If no activity matches, the exception is caught and nothing is shown.
                activity.startActivity(intent);
            } catch (ActivityNotFoundException exception) {
            }
        } else {
            dashBoardActivity.showTravelAppNotDownloadedDialog(activity);
        }
    }

    @Override
    public int getItemCount() {
        return trips.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type. onCreateViewHolder ignores the type, so every row
        // uses the same layout, but a holder is only reused for the same position.
        return position;
    }

    public class AttachTripViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView idText;
        TextView nameText;
        TextView timeText;
        TextView tripCountText;
        CheckBox selectCheckBox;

        public AttachTripViewHolder(View itemView) {
            super(itemView);

            selectCheckBox = itemView.findViewById(R.id.checkbox_show_selected);
            nameText = itemView.findViewById(R.id.text_trfs_name);
            idText = itemView.findViewById(R.id.text_trfs_id);
            timeText = itemView.findViewById(R.id.text_time);
            tripCountText = itemView.findViewById(R.id.text_trip_count);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            Fragment hostFragment = fragment;
        }
    }

    public interface AttachTripHost {
    }
}
