package com.melrodex.android.v2.adapters;

import android.app.Activity;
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
import com.melrodex.android.v2.activity.TRFsActivity;
import com.melrodex.android.v2.fragments.TravelRequestsFragment;
import com.melrodex.models.TRFModel;
import com.melrodex.utils.DateUtils;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;

import app.ui.stickyheaders.StickyHeaderAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists travel request forms (TRFs) in a RecyclerView under sticky headers keyed by creation day.
 * Each row shows an ID with a flex label, the name, a status tag, the creation time, a trip count,
 * an optional checkbox and an optional policy icon. Which constructor was used decides the host: a
 * non-null fragment sends row taps to TravelRequestsFragment, otherwise they go to TRFsActivity.
 * These casts require the host to be of that class. Checkbox selection is single. Policy taps
 * reach whichever host implements PolicyClickListener.
 */
public class TrfListAdapter extends RecyclerView.Adapter implements StickyHeaderAdapter<RecyclerView.ViewHolder> {

    Activity activity;
    Fragment fragment;

    ArrayList<TRFModel> trfs;
    PolicyClickListener policyListener;

    /**
     * With this constructor the fragment stays null. Row clicks therefore go through the
     * TRFsActivity branch, and policy clicks go to the activity if it implements the listener.
     */
    public TrfListAdapter(Activity activity, ArrayList<TRFModel> trfs) {
        this.activity = activity;
        // Hosts that do not implement the listener leave policyListener null, which hides every
        // policy icon.
        if (activity instanceof PolicyClickListener)
            policyListener = (PolicyClickListener) activity;
        this.trfs = trfs;
    }

    public TrfListAdapter(Fragment fragment, ArrayList<TRFModel> trfs) {
        this.fragment = fragment;

        // The fragment must be attached when this runs. Otherwise activity stays null, and binding
        // fails at its activity.getString calls.
        if (fragment.getActivity() != null)
            activity = fragment.getActivity();

        // Only the fragment is checked for the listener here; its activity is not.
        if (fragment instanceof PolicyClickListener)
            policyListener = (PolicyClickListener) fragment;
        this.trfs = trfs;
    }

    // Header id: the creation day of the item
    @Override
    public long getHeaderId(int pos) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date startDate;
        try {
            // Keeps only the part before the first space, so the id is local midnight of the
            // creation day in epoch milliseconds.
            startDate = sdf.parse(trfs.get(pos).getCreatedDate().split(" ")[0]);
        } catch (ParseException e) {
            startDate = null;
        }
        // An unparsable date returns RecyclerView.NO_ID (-1) as the header id.
        if (startDate == null)
            return RecyclerView.NO_ID;
        return startDate.getTime();
    }

    // Creates the sticky header view holder
    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup viewGroup) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.aa_sticky_header, viewGroup, false);
        return new TrfListAdapter.TrfHeaderViewHolder(itemView);
    }

    // Binds the sticky header, showing "Today" / "Yesterday" where they apply
    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewholder, int pos) {

        TrfHeaderViewHolder holder = (TrfHeaderViewHolder) viewholder;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date startDate;
        try {
            // The full string is passed, and SimpleDateFormat.parse ignores text after the date,
            // so a trailing time does not break parsing.
            startDate = sdf.parse(trfs.get(pos).getCreatedDate());
        } catch (ParseException e) {
            startDate = null;
        }

        if (startDate == null) {
            // On a parse failure the raw creation text is shown as the header.
            holder.headerText.setText(trfs.get(pos).getCreatedDate());
            return;
        }
        SimpleDateFormat spf = new SimpleDateFormat("dd MMM yyyy, EEE");
        String newDateString = spf.format(startDate);

        Calendar calendar = Calendar.getInstance();

        // Today and yesterday use the same pattern as the item date, so string equality picks
        // "Today", "Yesterday" or the formatted day.
        String today = spf.format(calendar.getTime());

        calendar.add(Calendar.DATE, -1);
        Date yesterday = calendar.getTime();
        String yDate = spf.format(yesterday);

        if (today.equals(newDateString)) {
            holder.headerText.setText("Today");
        } else if (yDate.equals(newDateString)) {
            holder.headerText.setText("Yesterday");
        } else {
            holder.headerText.setText(newDateString);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The view type equals the position, so a holder is only recycled for the same position.
        return position;
    }

    public class TrfHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView headerText;

        public TrfHeaderViewHolder(View itemView) {
            super(itemView);
            headerText = itemView.findViewById(R.id.tv_header);
        }
    }

    @NonNull
    @Override
    public TrfViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.aa_item_trf, parent, false);
        return new TrfViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewholder, int position) {
        final TrfViewHolder holder = (TrfViewHolder) viewholder;
        final TRFModel trf = trfs.get(position);

        // These defaults are what an absent id, status or colour falls back to.
        String trfId = "";
        String trfStatus = "";
        String tagColor = "";
        if (trf.getTrfId() != null)
            holder.idText.setText(activity.getString(R.string.text_trf_id,
                    MelrodexUtils.getFlexText("3", activity.getString(R.string.title_module_travel)), trf.getTrfId()));
        else
            holder.idText.setText(trfId);

        if (trf.getTrfName() != null)
            holder.nameText.setText(trf.getTrfName());
        else
            holder.nameText.setText("");

        if (trf.getStatus() != null) {
            try {
                // If "name" is missing, getString throws before tagColor is set, so both stay "".
                // jsonStringOrNull may still leave tagColor null when only color_code is absent.
                JSONObject object = new JSONObject(trf.getStatus());
                trfStatus = object.getString("name");
                tagColor = MelrodexUtils.jsonStringOrNull(object, "color_code");
            } catch (JSONException ignored) {
            }
        }
        // applyTagStyle runs on every bind, even with empty status and colour.
        UiUtils.applyTagStyle(activity, holder.statusText, trfStatus, tagColor);

        if (trf.getCreatedDate() != null) {
            // Turns "yyyy-MM-dd HH:mm:ss" into "d MMM yyyy, h:mm a": a 12-hour time with an AM or
            // PM marker.
            String creationDate = DateUtils.reformatDate(trf.getCreatedDate(),
                    "yyyy-MM-dd HH:mm:ss", "d MMM yyyy, h:mm a");
            holder.timeText.setText(creationDate);
        }

        // The checked state is only applied while the checkbox is visible.
        if (trf.isShow()) {
            holder.selectCheckBox.setVisibility(View.VISIBLE);
            holder.selectCheckBox.setChecked(trf.isSelected());
        } else {
            holder.selectCheckBox.setVisibility(View.GONE);
        }

        holder.selectCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle uses the position captured at bind time. notifyDataSetChanged at the
                // end rebinds every row, so listeners are rebuilt with current positions.
                trfs.get(position).setSelected(!trfs.get(position).isSelected());
                holder.selectCheckBox.setChecked(trfs.get(position).isSelected());

                // Clears every TRF whose id differs from the tapped one. Objects.equals treats two
                // null ids as equal, so those rows keep their state. For example, tapping id "B"
                // while "A" is selected leaves only "B" selected.
                for (TRFModel model: trfs) {
                    if (!Objects.equals(model.getTrfId(), trf.getTrfId())) {
                        model.setSelected(false);
                    }
                }
                notifyDataSetChanged();
            }
        });

        String tripText;
        // Exactly 1 takes the singular text_trf_trip label. Any other count, 0 or 3 for example,
        // takes text_trips, both passed through getFlexText with key "75".
        if (trf.getNumberOfTrip() == 1)
            tripText = activity.getString(R.string.text_trip_count, trf.getNumberOfTrip(),
                    MelrodexUtils.getFlexText("75", activity.getString(R.string.text_trf_trip)));
        else
            tripText = activity.getString(R.string.text_trip_count, trf.getNumberOfTrip(),
                    MelrodexUtils.getFlexText("75", activity.getString(R.string.text_trips)));

        holder.tripCountText.setText(tripText);

        // The icon needs both a policy flag on the TRF and a listener from the host.
        if (trf.isPolicy() && policyListener != null) {
            holder.policyImage.setVisibility(View.VISIBLE);
            holder.policyImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The host that implements the listener, Fragment or Activity, receives the
                    // click.
                    if (policyListener != null) {
                        policyListener.onPolicyClick(trf.getPolicyArray());
                    }
                }
            });
        } else
            holder.policyImage.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return trfs.size();
    }

    public class TrfViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView idText;
        TextView nameText;
        TextView statusText;
        ImageView deleteImage;
        ImageView policyImage;
        TextView timeText;
        TextView tripCountText;
        CheckBox selectCheckBox;

        public TrfViewHolder(View itemView) {
            super(itemView);

            selectCheckBox = itemView.findViewById(R.id.checkbox_show_selected);
            nameText = itemView.findViewById(R.id.text_trfs_name);
            idText = itemView.findViewById(R.id.text_trfs_id);
            statusText = itemView.findViewById(R.id.text_status);
            TextView amountText = itemView.findViewById(R.id.text_amount);
            deleteImage = itemView.findViewById(R.id.image_delete);
            timeText = itemView.findViewById(R.id.text_time);
            tripCountText = itemView.findViewById(R.id.text_trip_count);
            policyImage = itemView.findViewById(R.id.image_policy);

            // The null checks cover layouts without image_delete. The delete icon is hidden when
            // the fragment has withStatusFilter set, or when the activity is in reportMode.
            if (fragment != null) {
                if (deleteImage != null && ((TravelRequestsFragment) fragment).withStatusFilter)
                    deleteImage.setVisibility(View.GONE);
            } else {
                if (activity != null) {
                    if (deleteImage != null && ((TRFsActivity) activity).reportMode)
                        deleteImage.setVisibility(View.GONE);
                }
            }
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Fragment host: selectedIndex is set first, then the branches below choose a workflow
            // screen or the TRF editor.
            if (fragment != null) {

                ((TravelRequestsFragment) fragment).selectedIndex = getLayoutPosition();

                // An attached report goes to the workflow in the true mode. Otherwise the TRF
                // opens for "update" if it is modifiable and completed, not completed, or has a
                // success status. A completed, non-modifiable, non-success TRF without a report
                // opens the workflow with false.
                if (trfs.get(getLayoutPosition()).isReportAttached()) {
                    ((TravelRequestsFragment)fragment).startWorkflowActivity(true);
                } else if ((trfs.get(getLayoutPosition()).isModify() && trfs.get(getLayoutPosition()).isCompleted()) || !trfs.get(getLayoutPosition()).isCompleted() || ((TravelRequestsFragment) fragment).isStatusSuccess(getLayoutPosition())) {
                    ((TravelRequestsFragment) fragment).startTrfActivity("update");
                } else {
                    ((TravelRequestsFragment) fragment).startWorkflowActivity(false);
                }
            } else {
                if (activity != null) {
                    // Activity host: in reportMode a row tap does nothing. Otherwise
                    // selectedPosition is stored before the same three-way choice as the fragment
                    // branch.
                    if (!((TRFsActivity) activity).reportMode) {
                        ((TRFsActivity) activity).selectedPosition = getAdapterPosition();
                        if (trfs.get(getLayoutPosition()).isReportAttached()) {
                            ((TRFsActivity) activity).openWorkflow(true);
                        } else if ((trfs.get(getLayoutPosition()).isModify() && trfs.get(getLayoutPosition()).isCompleted()) || !trfs.get(getLayoutPosition()).isCompleted() || ((TRFsActivity) activity).isSuccessStatus(getLayoutPosition())) {
                            ((TRFsActivity) activity).selectedPosition = getAdapterPosition();
                            ((TRFsActivity) activity).openTravelRequest("update");
                        } else {
                            ((TRFsActivity) activity).selectedPosition = getAdapterPosition();
                            ((TRFsActivity) activity).openWorkflow(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the tapped TRF's policy list from the row's policy icon.
     */
    public interface PolicyClickListener {
        void onPolicyClick(ArrayList<String> policies);
    }
}
