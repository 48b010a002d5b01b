/*
 * Binds TRF rows showing the id, name, requestor and a status label coloured from the status JSON,
 * and supplies day headers to the sticky-header library. getHeaderId gives every row from the same
 * creation day the same id. onBindHeaderViewHolder labels that day as Today, Yesterday or a
 * formatted date. Both methods read only the leading yyyy-MM-dd of getCreatedDate and fall back to
 * the raw string when it does not parse.
 */
package com.melrodex.android.v2.adapters;

import app.ui.stickyheaders.StickyHeaderAdapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.models.TRFModel;
import com.melrodex.utils.CommonUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows are TRF entries. The StickyHeaderAdapter methods group them by creation day.
 */
public class TrfHeaderAdapter extends RecyclerView.Adapter implements StickyHeaderAdapter<RecyclerView.ViewHolder> {

    Activity activity;
    /**
     * Shared by reference with the caller; headers and rows both index it by adapter position.
     */
    ArrayList<TRFModel> trfs;

    public TrfHeaderAdapter(Activity activity, ArrayList<TRFModel> trfs) {
        this.activity = activity;
        this.trfs = trfs;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header, parent, false);
        return new TrfHeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewholder, int position) {

        TrfHeaderViewHolder holder = (TrfHeaderViewHolder) viewholder;

        // parse(String) reads from the start and ignores trailing text, so a value with a time
        // after the date still parses to that day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        Date txnDate = null;
        try {
            txnDate = sdf.parse(trfs.get(position).getCreatedDate());
        } catch (ParseException e) {

        }

        // An unparseable date shows the raw string as the header.
        if (txnDate == null) {
            holder.headerText.setText(trfs.get(position).getCreatedDate());
            return;
        }

        SimpleDateFormat newSdf = new SimpleDateFormat("dd MMM yyyy, EEE");

        String val = newSdf.format(txnDate);

        // Today and yesterday are formatted in the same pattern as the row's date, so plain string
        // equality picks the label; all formats use the device's default time zone and locale.
        Calendar cal = Calendar.getInstance();
        String presentDate = newSdf.format(cal.getTime());

        cal.add(Calendar.DATE, -1);
        String yesterday = newSdf.format(cal.getTime());

        if (presentDate.equals(val)) {
            holder.headerText.setText("Today");
        } else if (yesterday.equals(val)){
            holder.headerText.setText("Yesterday");
        } else {
            holder.headerText.setText(val);
        }
    }

    @Override
    public long getHeaderId(int position) {
        java.util.Date date = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // Only the part before the first space is parsed; the id is that day's local midnight
            // in milliseconds, so every row from one day shares a header.
            date = sdf.parse(trfs.get(position).getCreatedDate().split(" ")[0]);
        } catch (ParseException e) {

        }
        // When parsing fails, the hashCode of the full string becomes the id, so only rows with
        // identical raw strings group together.
        return date != null ? date.getTime() : trfs.get(position).getCreatedDate().hashCode();
    }

    @Override
    public TrfViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_trfs_privileged, parent, false);
        return new TrfViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return trfs.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type; onCreateViewHolder ignores it and always builds a
        // TrfViewHolder.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        TrfViewHolder viewHolder = (TrfViewHolder) holder;

        TRFModel trf = trfs.get(position);
        // A null id clears the id text, while a null name leaves the previous text in place.
        viewHolder.trfIdText.setText(trf.getTrfId() != null ? "Id : " + trf.getTrfId() : "");
        if (trf.getTrfName() != null)
            viewHolder.trfNameText.setText(trf.getTrfName());
        try {
            // The status "name" becomes the label. The background comes from "color_code" when
            // jsonStringOrNull gives a non-empty value, otherwise from hint_grey. A JSONException
            // skips the rest of the status setup and goes on to the requestor.
            JSONObject json = new JSONObject(trf.getStatus());
            viewHolder.statusText.setText(json.getString("name"));

            if(CommonUtils.jsonStringOrNull(json, "color_code") == null || CommonUtils.jsonStringOrNull(json, "color_code").equals(""))
                viewHolder.statusText.setBackgroundColor(activity.getResources().getColor(R.color.hint_grey));
            else
                viewHolder.statusText.setBackgroundColor(Color.parseColor(json.getString("color_code")));

        } catch (JSONException e) {}

        viewHolder.requestorText.setText(trf.getRequestor());
    }

    public class TrfViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView trfNameText, statusText, requestorText, trfIdText;

        public TrfViewHolder(View itemView) {
            super(itemView);

            trfNameText = itemView.findViewById(R.id.text_trfs_name);
            statusText = itemView.findViewById(R.id.text_status);
            requestorText = itemView.findViewById(R.id.text_requestor);
            trfIdText = itemView.findViewById(R.id.text_trfs_id);

            // The holder itself is registered as the click listener for the whole row.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
        }
    }

    public class TrfHeaderViewHolder extends RecyclerView.ViewHolder {

        TextView headerText;
        public TrfHeaderViewHolder(View itemView) {
            super(itemView);

            headerText = itemView.findViewById(R.id.text_header);
        }
    }
}
