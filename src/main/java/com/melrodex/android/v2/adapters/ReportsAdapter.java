/*
 * Lists expense reports under sticky headers that group them by day, with rows showing the name,
 * date, amount, line-item count, wallet and policy icon. One constructor takes only an activity,
 * leaving the fragment, listener and source null. The other takes a fragment, a source string and
 * a ReportActionListener. When a listener is present, every row, policy and edit click goes to it.
 * Without one, a click opens a privileged, editable or workflow report screen, chosen by the
 * fragment type and the report. A trip checkbox lets at most one report be trip-selected at a
 * time; this is enforced by clearing the flag on the other reports in the shared list.
 */
package com.melrodex.android.v2.adapters;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.ReportActivity;
import com.melrodex.android.v2.activity.ReportPrivilegedActivity;
import com.melrodex.android.v2.activity.ReportWorkFlowActivity;
import com.melrodex.android.v2.fragments.ReportListFragment;
import com.melrodex.android.v2.fragments.ReportListFragment2;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.ReportModel;
import com.melrodex.utils.DateUtils;
import com.melrodex.utils.MelrodexUtils;

import app.ui.stickyheaders.StickyHeaderAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ReportsAdapter extends RecyclerView.Adapter<ReportsAdapter.ReportViewHolder>
        implements StickyHeaderAdapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list, used as it is; the trip checkbox handler changes the tripSelected flag on
     * its elements.
     */
    ArrayList<ReportModel> reports;
    private Activity activity;
    private Fragment fragment;
    private ReportActionListener listener;

    public ReportsAdapter(Activity activity, ArrayList<ReportModel> reports) {
        this.reports = reports;
        this.activity = activity;
    }

    /**
     * The activity is taken from fragment.getActivity() once, here, so it is null if the fragment
     * is not attached at construction.
     */
    public ReportsAdapter(Fragment fragment, ArrayList<ReportModel> reports, String source, ReportActionListener listener) {
        this.reports = reports;
        this.activity = fragment.getActivity();
        this.fragment = fragment;
        this.listener = listener;
        this.source = source;
    }

    /**
     * Read in each holder's constructor. Null or empty means a normal list, where row clicks and
     * the edit icon can be enabled. "AddTripToExistingTrips", in any case, shows the trip checkbox
     * instead.
     */
    private String source;

    // Creates the sticky header view holder
    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header, parent, false);
        return new ReportHeaderViewHolder(view);
    }

    // Binds the report date into the sticky header, shown as "Today" or "Yesterday" where it applies
    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewholder, int position) {
        ReportHeaderViewHolder holder = (ReportHeaderViewHolder) viewholder;

        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
        String txndate = reports.get(position).getDate();
        Date date = null;
        try {
            // SimpleDateFormat.parse reads only the leading "yyyy-MM-dd" part, so a value with a
            // time after it still parses. Text that cannot be parsed is shown as the header
            // unchanged.
            date = inputFormat.parse(txndate);
        } catch (ParseException ignored) {
            holder.headerText.setText(txndate);
            return;
        }
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy, EEE");
        String inputDate = outputFormat.format(date);

        // Today's date and, after stepping back one day, yesterday's are formatted with the same
        // pattern as the report date. Comparing the strings ignores the time of day.
        Calendar today = Calendar.getInstance();
        String todaysDate = outputFormat.format(today.getTime());
        today.add(Calendar.DATE, -1);

        String yesterdaysDate = outputFormat.format(today.getTime());

        if (todaysDate.equals(inputDate))
            holder.headerText.setText("Today");
        else if (yesterdaysDate.equals(inputDate))
            holder.headerText.setText("Yesterday");
        else
            holder.headerText.setText(inputDate);
    }

    // Header id: the report's day
    @Override
    public long getHeaderId(int i) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String txndate = reports.get(i).getDate();
        // Drops everything after the first space, such as a time. The parsed day is midnight in
        // the default time zone, so every report on the same day gets the same millisecond id. A
        // date that cannot be parsed gets RecyclerView.NO_ID.
        String txnTime = txndate.split(" ")[0];
        Date date = null;
        try {
            date = sdf.parse(txnTime);
        } catch (ParseException ignored) {
            return RecyclerView.NO_ID;
        }
        return date.getTime();
    }


    public class ReportHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView headerText;

        public ReportHeaderViewHolder(View itemView) {
            super(itemView);
            headerText = (TextView) itemView.findViewById(R.id.text_header);
        }
    }


    public class ReportViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView nameText, statusText, dateText, amountText, walletText, lineItemText, countText;
        ImageView policyIcon, attachmentIcon, editIcon;
        CheckBox selectCheckBox, tripCheckBox;

        public ReportViewHolder(View itemView) {
            super(itemView);
            TextView userText = itemView.findViewById(R.id.text_user);
            nameText = itemView.findViewById(R.id.text_name);
            statusText = itemView.findViewById(R.id.text_status);
            dateText = itemView.findViewById(R.id.text_date);
            amountText = itemView.findViewById(R.id.text_amount);
            TextView descText = itemView.findViewById(R.id.text_desc);
            walletText = itemView.findViewById(R.id.text_wallet);
            editIcon = itemView.findViewById(R.id.action_edit_request);
            countText = itemView.findViewById(R.id.text_count);
            selectCheckBox = itemView.findViewById(R.id.check);
            policyIcon = itemView.findViewById(R.id.image_policy);
            attachmentIcon = itemView.findViewById(R.id.image_attachment);
            lineItemText = itemView.findViewById(R.id.text_line_item_module);
            tripCheckBox = itemView.findViewById(R.id.checkbox_trip);
            // The policy icon is always clickable; the whole row is clickable only when no source
            // is set.
            policyIcon.setOnClickListener(this);
            if (TextUtils.isEmpty(source))
                itemView.setOnClickListener(this);
            // With a listener: if canEdit is true and no source is set, the edit icon is shown and
            // clickable. Otherwise, if there is no source or the source is not
            // "AddTripToExistingTrips", it is hidden. Otherwise the trip checkbox is shown.
            // Without a listener, none of these views is changed, so the layout's defaults apply.
            // These choices are made once per holder and are not revisited at bind time.
            if (listener != null) {
                if (listener.canEdit() && TextUtils.isEmpty(source)) {
                    editIcon.setVisibility(View.VISIBLE);
                    editIcon.setOnClickListener(this);
                } else if (TextUtils.isEmpty(source) || !source.equalsIgnoreCase("AddTripToExistingTrips"))
                    editIcon.setVisibility(View.GONE);
                else if (!TextUtils.isEmpty(source) && source.equalsIgnoreCase("AddTripToExistingTrips"))
                    tripCheckBox.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onClick(View view) {
            // With a listener, the clicked view is passed along, so the listener tells row, policy
            // and edit clicks apart.
            int position = getLayoutPosition();
            if (listener != null) {
                listener.onReportClicked(position, view);
                return;
            }
            try {
                ReportModel model = reports.get(position);
                Intent intent;
                int REQUEST_CODE = 56;
                // ReportListFragment2 hosts open ReportPrivilegedActivity by twf_id. Otherwise,
                // editable reports open ReportActivity with request code 2111, and the rest open
                // ReportWorkFlowActivity with code 56 and the employee flag set. Any exception
                // thrown here is caught, and the click then does nothing.
                if (fragment != null && fragment instanceof ReportListFragment2) {
                    intent = new Intent(activity, ReportPrivilegedActivity.class);
                    intent.putExtra("twf_id", model.getTwf_id());
                    activity.startActivityForResult(intent, REQUEST_CODE);
                } else {
                    if (model.getEditable()) {
                        REQUEST_CODE = 2111;
                        intent = new Intent(activity, ReportActivity.class);
                        intent.putExtra("report", model.getId());
                        activity.startActivityForResult(intent, REQUEST_CODE);
                    } else {
                        intent = new Intent(activity, ReportWorkFlowActivity.class);
                        intent.putExtra("id", model.getId());
                        intent.putExtra("employee", true);
                        activity.startActivityForResult(intent, REQUEST_CODE);
                    }
                }
            } catch (Exception ignored) {

            }
        }
    }

    public ReportViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_reports, parent, false);
        return new ReportViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return reports.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A single view type, so any holder can be recycled into any position; every visibility
        // below is therefore set in both branches.
        return 0;
    }

    @Override
    public void onBindViewHolder(final ReportViewHolder holder, final int position) {
        final ReportModel model = this.reports.get(position);
        // isCheck decides whether the selection box is shown; isSelected decides whether it is
        // ticked.
        if (model.isCheck()) {
            holder.selectCheckBox.setVisibility(View.VISIBLE);
            holder.selectCheckBox.setChecked(model.isSelected());
        } else
            holder.selectCheckBox.setVisibility(View.GONE);

        // Asks the fragment to flip the current selection, which requires the fragment to be a
        // ReportListFragment.
        holder.selectCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (model.isSelected()) {
                    ((ReportListFragment) fragment).selectItem(position, false);
                } else {
                    ((ReportListFragment) fragment).selectItem(position, true);
                }
            }
        });

        holder.tripCheckBox.setChecked(model.isTripSelected());
        // The CompoundButton has already toggled itself when this runs, so isChecked is its new
        // state. The listener gets the report when ticked and null when unticked. The model flag
        // is then flipped and every report with a different id is cleared. For example, with A
        // selected, tapping B sends B, sets B and clears A; tapping B again sends null and clears
        // B.
        holder.tripCheckBox.setOnClickListener(view -> {
            if (listener != null)
                listener.onTripSelectionChanged(holder.tripCheckBox.isChecked() ? reports.get(position) : null);
            reports.get(position).setTripSelected(!reports.get(position).isTripSelected());
            holder.tripCheckBox.setChecked(reports.get(position).isTripSelected());
            for (ReportModel reportModel : reports) {
                // Compared by id, so any other entry sharing the tapped report's id keeps its
                // flag.
                if (!reportModel.getId().equals(model.getId()))
                    reportModel.setTripSelected(false);
            }
            notifyDataSetChanged();
        });
        String user = model.getUser();
        String name;
        // With showUserName, the row reads "user (name) ", including the trailing space.
        if (listener != null && listener.showUserName())
            name = user + " (" + model.getName() + ") ";
        else {
            name = model.getName();
        }
        holder.nameText.setText(name);

        // The listener, when present, sets the status text itself; without one, the status view is
        // not touched here.
        if (listener != null)
            listener.onReportBound(position, holder.statusText);

        String dateString = model.getDate();
        String inputFormat = "yyyy-MM-dd HH:mm:ss";
        String outputFormat = "d MMM yyyy, h:mm a";
        // Converts the stored date-time into day, short month, year and 12-hour time via
        // DateUtils.formatDateString.
        dateString = DateUtils.formatDateString(dateString, inputFormat, outputFormat);
        holder.dateText.setText(dateString);
        // The amount is shown as stored, after the default currency text, with no number
        // formatting.
        String amountText = CurrencyModel.getDefaultCurrencyText(activity) + " " + model.getAmount();
        holder.amountText.setText(amountText);

        holder.countText.setText(model.getTansCount());
        // A count of "0" gets the singular label and the empty-attachment thumbnail, "1" gets the
        // singular label, and any other count gets the plural label. The count is compared as a
        // string.
        if (model.getTansCount().equals("0")) {
            holder.lineItemText.setText(MelrodexUtils.getFlexText("33", activity.getString(R.string.text_expense_singular)));
            holder.attachmentIcon.setImageResource(R.drawable.aa_report_empty_attachment_thumbnail);
        } else {
            holder.lineItemText.setText(MelrodexUtils.getFlexText("33",
                    (model.getTansCount().equals("1")) ? activity.getString(R.string.text_expense_singular) : activity.getString(R.string.text_expense_plural)));
            holder.attachmentIcon.setImageResource(R.drawable.aa_report_attachment_thumbnail);
        }

        String wallet = activity.getString(R.string.text_wallet_name, model.getWallet());
        holder.walletText.setText(wallet);

        // The wallet line is hidden when MelrodexUtils.isFlexHidden reports that setting as
        // hidden.
        if (MelrodexUtils.isFlexHidden("92")) {
            holder.walletText.setVisibility(View.GONE);
        } else {
            holder.walletText.setVisibility(View.VISIBLE);
        }

        if (model.isPolicy()) {
            holder.policyIcon.setVisibility(View.VISIBLE);
        } else {
            holder.policyIcon.setVisibility(View.GONE);
        }
    }

    /**
     * canEdit is read once per holder when the holder is created, while showUserName is read on
     * every bind.
     */
    public interface ReportActionListener {
        void onReportClicked(int position, View view);

        void onReportBound(int position, View statusView);

        boolean canEdit();

        boolean showUserName();

        void onTripSelectionChanged(ReportModel model);
    }
}
