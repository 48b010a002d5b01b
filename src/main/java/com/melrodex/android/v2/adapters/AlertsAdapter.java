/*
 * Lists AlertModel entries in a RecyclerView and, through StickyHeaderAdapter, supplies a single
 * sticky header titled "Alerts" above them. Every position returns header id 0, so all rows fall
 * under that one header. Each row shows the sender's name and role joined by a comma, with the
 * message below.
 */
package com.melrodex.android.v2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.models.AlertModel;

import app.ui.stickyheaders.StickyHeaderAdapter;

import java.util.List;

public class AlertsAdapter extends RecyclerView.Adapter implements StickyHeaderAdapter<RecyclerView.ViewHolder> {

    /**
     * Kept by reference, so the caller's later changes to the list show after a notify call. The
     * Context passed to the constructor is not stored.
     */
    List<AlertModel> alerts;
    public AlertsAdapter(Context context, List<AlertModel> alerts) {
        this.alerts = alerts;
    }

    // creates the sticky header view holder
    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.aa_sticky_header, parent, false);
        return new HeaderViewHolder(view);
    }

    // binds the sticky header
    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewholder, int position) {

        ((HeaderViewHolder) viewholder).headerText.setText("Alerts");
    }

    // header id of the item; all items share one header
    @Override
    public long getHeaderId(int position) {
        return 0;
    }

    @NonNull
    @Override
    public AlertViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.aa_item_alert, parent, false);
        return new AlertViewHolder(view);
    }

    @Override
    public int getItemCount() {

        return alerts.size();
    }

    @Override
    public int getItemViewType(int position) {

        // Returning the position gives each row its own view type, so a holder is recycled only
        // for the same position. onCreateViewHolder ignores the type and always builds an
        // AlertViewHolder.
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The cast holds because onCreateViewHolder creates only AlertViewHolder. Header holders
        // come from onCreateHeaderViewHolder() and are bound in onBindHeaderViewHolder().
        AlertViewHolder viewHolder = (AlertViewHolder) holder;
        AlertModel item = alerts.get(position);

        // The name is set first and the role appended after it; for example, name "Ops" and role
        // "Admin" show "Ops, Admin".
        viewHolder.broadcasterText.setText(alerts.get(position).getName());
        viewHolder.broadcasterText.append(", " + alerts.get(position).getRole());
        viewHolder.messageText.setText(alerts.get(position).getMessage());
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView headerText;

        public HeaderViewHolder(View view) {
            super(view);
            headerText = view.findViewById(R.id.tv_header);
        }
    }

    public class AlertViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView broadcasterText, messageText;
        public AlertViewHolder(View view) {
            super(view);
            broadcasterText = view.findViewById(R.id.tv_alert_broadcaster);
            messageText = view.findViewById(R.id.tv_add_bank_detail_msg);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
        }
    }
}
