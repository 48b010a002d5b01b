/*
 * Lists TRF entries grouped under sticky date headers and opens the workflow screen for a tapped
 * entry. Rows and headers share the position index into trfs: getHeaderId turns each entry's
 * creation day into a header id, and onBindHeaderViewHolder renders that day as Today, Yesterday
 * or a formatted date. When built from a Fragment, that fragment may implement TrfActionListener
 * to fill each row's status view and to receive policy taps, and it decides how a tapped entry is
 * opened.
 */
package com.melrodex.android.v2.adapters;

import app.ui.stickyheaders.StickyHeaderAdapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.TRFNEWGENERICWORKFLOWActivity;
import com.melrodex.android.v2.fragments.TrfListFragment;
import com.melrodex.models.TRFModel;
import com.melrodex.utils.DateUtils;
import com.melrodex.utils.MelrodexUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TrfListAdapter2 extends RecyclerView.Adapter implements StickyHeaderAdapter<RecyclerView.ViewHolder> {
    ArrayList<TRFModel> trfs;
    Activity activity;
    Fragment fragment;

    /**
     * Built this way, fragment stays null, so no TrfActionListener callbacks fire and a tap opens
     * the entry by trf_id.
     */
    public TrfListAdapter2(Activity activity, ArrayList<TRFModel> trfs) {
        this.activity = activity;
        this.trfs = trfs;
    }

    /**
     * activity is taken from the fragment once at construction and later serves for string lookups
     * and for starting the workflow screen.
     */
    public TrfListAdapter2(Fragment fragment, ArrayList<TRFModel> trfs) {
        this.fragment = fragment;
        this.activity = fragment.getActivity();
        this.trfs = trfs;
    }
    /**
     * Optional callbacks for the owning fragment; every call site checks it with instanceof first.
     */
    public interface TrfActionListener{
        void onItemBound(int position, View v);
        void onPoliciesClicked(ArrayList<String> arrPolicies);
    }

    // Sticky header: creates the date header view
    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header, parent, false);
        return new HeaderHolder(view);
    }

    // Sticky header: shows "Today", "Yesterday" or the creation date
    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        HeaderHolder headerHolder = (HeaderHolder) holder;

        // Only the date part is read: DateFormat.parse(String) may stop before the end of the
        // text, so a value with a time after the date still parses.
        SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = trfs.get(position).getCreatedDate();
        Date date = null;
        try {
            date = form.parse(dateString);
        } catch (ParseException e) {

        }

        // If parsing failed, the stored string itself becomes the header text.
        if (date == null) {
            headerHolder.titleView.setText(dateString);
            return;
        }

        // format date and compare it with today and yesterday
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy, EEE");
        String dateStr = formatter.format(date);
        Calendar c = Calendar.getInstance();
        String today = formatter.format(c.getTime());
        // Subtracting one day through Calendar rolls back correctly across month and year
        // boundaries.
        c.add(Calendar.DATE, -1);
        String yesterday = formatter.format(c.getTime());
        if (today.equals(dateStr))
            headerHolder.titleView.setText("Today");
        else if (yesterday.equals(dateStr))
            headerHolder.titleView.setText("Yesterday");
        else
            headerHolder.titleView.setText(dateStr);
    }

    // Sticky header id: the creation day in milliseconds
    @Override
    public long getHeaderId(int position) {
        SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd");
        // Only the text before the first space is parsed, so every entry created on the same day
        // gets the same id, that day's local midnight in milliseconds.
        String dateString = trfs.get(position).getCreatedDate().split(" ")[0];
        Date date = null;
        try {
            date = form.parse(dateString);
        } catch (ParseException e) {

        }
        // When parsing fails, the date string's hashCode is the id, so entries with equal unparsed
        // strings still get equal ids.
        return date != null ? date.getTime() : dateString.hashCode();
    }

    public class HeaderHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        public HeaderHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.text_header);
        }
    }

    @NonNull
    @Override
    public TrfItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.aa_item_trf, parent, false);
        return new TrfItemHolder(view);
    }

    @Override
    public int getItemCount() {
        return trfs.size();
    }

    @Override
    public int getItemViewType(int position) {
        // One view type per position keeps each holder bound to a single entry.
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TrfItemHolder trfHolder = (TrfItemHolder) holder;
        TRFModel trf = trfs.get(position);
        // A missing id leaves the id view empty instead of showing a formatted label.
        trfHolder.idView.setText(trf.getTrfId() != null ? activity.getString(R.string.text_trf_id, "TRF", trf.getTrfId()) : "");
        // A null name leaves whatever text the view already holds.
        if (trf.getTrfName() != null)
            trfHolder.nameView.setText(trf.getTrfName());

        // isShow decides whether the selection checkbox appears at all; when it does, its checked
        // state mirrors isSelected.
        if (trf.isShow()){
            trfHolder.checkBox.setVisibility(View.VISIBLE);
            trfHolder.checkBox.setChecked(trf.isSelected());
        }else
            trfHolder.checkBox.setVisibility(View.GONE);

        // The fragment fills the status view itself, when it implements TrfActionListener.
        if (fragment instanceof TrfActionListener)
            ((TrfActionListener) fragment).onItemBound(position, trfHolder.statusView);
        trfHolder.requestorView.setText(trf.getRequestor());
        // The creation timestamp is reformatted from yyyy-MM-dd HH:mm:ss to the d MMM yyyy, h:mm a
        // pattern.
        String formattedTime = DateUtils.reformatDate(trf.getCreatedDate(), "yyyy-MM-dd HH:mm:ss", "d MMM yyyy, h:mm a");
        trfHolder.timeView.setText(formattedTime);


        String strTripCount = "";
        // A count of exactly one picks the singular trip label; any other count, zero included,
        // picks the plural, and both labels pass through getFlexText with the same key.
        if (trf.getNumberOfTrip() == 1) {
            strTripCount = activity.getString(R.string.text_trip_count, trf.getNumberOfTrip(), MelrodexUtils.getFlexText("77", activity.getString(R.string.text_trf_trip)));
        } else {
            strTripCount = activity.getString(R.string.text_trip_count, trf.getNumberOfTrip(), MelrodexUtils.getFlexText("77", activity.getString(R.string.text_trips)));
        }
        trfHolder.tripCountView.setText(strTripCount);
        // The policy icon is shown, and given a listener, only for entries flagged isPolicy; a tap
        // hands the entry's policy array to the fragment.
        if (trf.isPolicy()) {
            trfHolder.policyIcon.setVisibility(View.VISIBLE);
            trfHolder.policyIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (fragment instanceof TrfActionListener)
                        ((TrfActionListener) fragment).onPoliciesClicked(trf.getPolicyArray());
                }
            });
        } else
            trfHolder.policyIcon.setVisibility(View.GONE);
    }


    public class TrfItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView idView, nameView, requestorView, timeView, tripCountView, statusView;
        CheckBox checkBox;
        ImageView policyIcon;

        public TrfItemHolder(@NonNull View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkbox_show_selected);
            nameView = itemView.findViewById(R.id.text_trfs_name);
            statusView = itemView.findViewById(R.id.text_status);
            idView = itemView.findViewById(R.id.text_trfs_id);
            requestorView = itemView.findViewById(R.id.text_requestor);
            timeView = itemView.findViewById(R.id.text_time);
            tripCountView = itemView.findViewById(R.id.text_trip_count);
            policyIcon = itemView.findViewById(R.id.image_policy);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            Intent intent;
            // From a fragment, the entry is opened by twf_id and made editable unless the fragment
            // is showing history; the cast requires the fragment to be a TrfListFragment.
            if (fragment != null) {
                // Taps are ignored once the fragment is no longer attached to an activity.
                if (fragment.getActivity() == null)
                    return;
                intent = new Intent(activity, TRFNEWGENERICWORKFLOWActivity.class);
                intent.putExtra("twf_id", trfs.get(getAdapterPosition()).getTwf_id());
                intent.putExtra("edit", !((TrfListFragment) fragment).showHistory);
            }else {
                // Without a fragment, the entry is opened by trf_id alone and no edit flag is
                // sent.
                intent = new Intent(activity, TRFNEWGENERICWORKFLOWActivity.class);
                intent.putExtra("trf_id", trfs.get(getAdapterPosition()).getTrfId());
            }
            // The activity starts the screen in both cases, so the result with request code 46
            // arrives in the activity's onActivityResult, not the fragment's.
            activity.startActivityForResult(intent, 46);
        }
    }

}
