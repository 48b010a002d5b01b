/*
 * Shows reports in rows from layout_reports_privileged under sticky day headers, using each
 * report's getDate string for both the header id and the header text. Each row shows the name, the
 * amount with the host's default currency, the user, the wallet, the date, and a status label in a
 * bordered box coloured from the status JSON. A policy icon appears when policies exist. Tapping a
 * row opens ReportWorkFlowActivity for a result under request code 56, with the report's twf_id as
 * an extra.
 */
package com.melrodex.android.v2.adapters;

import app.ui.stickyheaders.StickyHeaderAdapter;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.ReportWorkFlowActivity;
import com.melrodex.android.v2.activity.ReportsPrivilegedActivity;
import com.melrodex.android.v2.fragments.ReportListFragment2;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.ReportModel;
import com.melrodex.utils.MelrodexUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds reports to rows from layout_reports_privileged. Header ids come from getHeaderId(), so reports that
 * fall on the same day share one header.
 */
public class ReportsAdapter2 extends RecyclerView.Adapter<ReportsAdapter2.ReportHolder> implements StickyHeaderAdapter<RecyclerView.ViewHolder> {

    /**
     * Every index used below, including in the header methods, refers to this list as the caller
     * passed it.
     */
    ArrayList<ReportModel> reports;
    private Activity activity;
    private Fragment fragment;

    public ReportsAdapter2(Activity activity, ArrayList<ReportModel> reports) {
        this.reports = reports;
        this.activity = activity;
    }

    // Creates the sticky date header view.
    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header, parent, false);
        return new HeaderHolder(view);
    }

    // Binds the date header, showing "Today" or "Yesterday" where it applies.
    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        HeaderHolder headerHolder = (HeaderHolder) holder;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String dt = reports.get(position).getDate();
        Date date = null;
        try {
            // A null or unparsable date leaves date null, and the raw string is shown instead; for
            // null, TextView shows an empty header.
            if (dt != null)
                date = format.parse(dt);
        } catch (ParseException e) {
        }
        if (date == null) {
            headerHolder.headerText.setText(dt);
            return;
        }
        // The header day is compared as a "dd MMM yyyy, EEE" string, first with now and then with
        // now moved back one day. A match gives "Today" or "Yesterday"; otherwise the formatted
        // day is shown.
        format = new SimpleDateFormat("dd MMM yyyy, EEE");
        String convertedDate = format.format(date);
        Calendar calendar = Calendar.getInstance();
        String present = format.format(calendar.getTime());
        convertedDate = convertedDate.equals(present) ? "Today" : convertedDate;
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        String yesterday = format.format(calendar.getTime());
        convertedDate = yesterday.equals(convertedDate) ? "Yesterday" : convertedDate;
        headerHolder.headerText.setText(convertedDate);
    }

    // Groups items under one header per day.
    @Override
    public long getHeaderId(int position) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            String dt = reports.get(position).getDate();
            if (dt != null)
                date = format.parse(dt.split(" ")[0]);
        } catch (ParseException e) {
        }

        if (date == null)
            return RecyclerView.NO_ID;
        return date.getTime();
    }

    @Override
    public int getItemViewType(int position) {
        // A single view type means holders are reused across any rows, which is why binding resets
        // the wallet text and the policy icon on every call.
        return 0;
    }

    @Override
    public void onBindViewHolder(ReportHolder holder, int position) {
        final ReportModel report = reports.get(position);
        holder.nameText.setText(report.getName());
        // The host must be an EverythingDotMe. Its defaultCurrency preference, or an empty string
        // when unset, is joined to the amount by a space.
        holder.amountText.setText(((EverythingDotMe) activity).prefs.getString("defaultCurrency", "")+" " + report.getAmount());
        holder.userText.setText(report.getUser());
        // Each bind builds a fresh white box with 5f rounded corners and a 2 px grey border. A
        // status with a color_code such as "#RRGGBB" recolours both the text and this border.
        GradientDrawable gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {Color.parseColor("#ffffff"), Color.parseColor("#ffffff")});
        gradientDrawable.setCornerRadius(5f);
        gradientDrawable.setStroke(2, activity.getResources().getColor(R.color.background_grey));
        try {
            if (report.getStatus() != null) {
                JSONObject status = new JSONObject(report.getStatus());
                holder.statusText.setText(status.getString("name"));
                // A missing or empty color_code falls back to hint grey text, and the border stays
                // grey.
                if(MelrodexUtils.jsonStringOrNull(status, "color_code") == null || (MelrodexUtils.jsonStringOrNull(status, "color_code").equals("")))
                    holder.statusText.setTextColor(activity.getResources().getColor(R.color.hint_grey));
                else{
                    holder.statusText.setTextColor(Color.parseColor(status.getString("color_code")));
                    gradientDrawable.setStroke(2, Color.parseColor(status.getString("color_code")));
                }
            } else {
                holder.statusText.setTextColor(activity.getResources().getColor(R.color.hint_grey));
            }
        } catch (JSONException e) {
            holder.statusText.setTextColor(activity.getResources().getColor(R.color.hint_grey));
        }

        // The background is applied after the status check, so the box carries whichever border
        // colour was chosen.
        holder.statusText.setBackground(gradientDrawable);

        if (report.getWallet() != null) {
            holder.walletText.setText(activity.getString(R.string.text_wallet_name, report.getWallet()));
        } else {
            // The text is cleared explicitly because a reused holder would otherwise keep the
            // previous report's wallet.
            holder.walletText.setText("");
        }

        // Visibility depends only on isFlexHidden("92"), whether or not a wallet is present.
        if (MelrodexUtils.isFlexHidden("92"))
            holder.walletText.setVisibility(View.GONE);
        else
            holder.walletText.setVisibility(View.VISIBLE);

        if (report.getDate() != null) {
            holder.dateText.setText(report.getDate());
        }

        // The icon shows when the report has at least one policy; INVISIBLE keeps its space so
        // rows stay aligned.
        if (report.getPolicyArray().size() > 0){
            holder.policyImage.setVisibility(View.VISIBLE);
            holder.policyImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fragment instanceof ReportListFragment2){
                        ((PolicyArrayListener)fragment).showPolicies(report.getPolicyArray());
                    }
                }
            });
        }else{
            holder.policyImage.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return reports.size();
    }

    @Override
    public ReportHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_reports_privileged, parent, false);
        return new ReportHolder(view);
    }

    public class HeaderHolder extends RecyclerView.ViewHolder {
        TextView headerText;
        public HeaderHolder(View view) {
            super(view);

            headerText = (TextView) view.findViewById(R.id.text_header);
        }
    }

    public class ReportHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameText, statusText, dateText, amountText, walletText, userText;
        ImageView policyImage;
        public ReportHolder(View view) {
            super(view);
            userText = (TextView) view.findViewById(R.id.text_user);
            nameText = (TextView) view.findViewById(R.id.text_name);
            statusText = (TextView) view.findViewById(R.id.text_status);
            dateText = (TextView) view.findViewById(R.id.text_date);
            amountText = (TextView) view.findViewById(R.id.text_amount);
            walletText = (TextView) view.findViewById(R.id.text_wallet);
            policyImage = (ImageView) view.findViewById(R.id.image_policy);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (fragment != null) {
                if (fragment.getActivity() != null) {
                    Intent intent = new Intent(fragment.getActivity(), ReportWorkFlowActivity.class);
                    intent.putExtra("twf_id", reports.get(getLayoutPosition()).getTwf_id());
                    if (((ReportListFragment2) fragment).history)
                        intent.putExtra("edit", false);
                    else
                        intent.putExtra("edit", true);

                    activity.startActivityForResult(intent, 56);
                }
            } else {
                if (activity instanceof ReportsPrivilegedActivity) {
                    // This local shadows the adapter's activity field, so
                    // ReportsAdapter2.this.activity is needed to reach the field for the cast.
                    ReportsPrivilegedActivity activity = (ReportsPrivilegedActivity) ReportsAdapter2.this.activity;
                    // Before the launch, the tapped adapter position is written into the host's
                    // statusIndex field.
                    activity.statusIndex = getAdapterPosition();
                    Intent intent = new Intent(activity, ReportWorkFlowActivity.class);
                    intent.putExtra("twf_id", reports.get(getLayoutPosition()).getTwf_id());
                    activity.startActivityForResult(intent, 56);
                }
            }
        }
    }

    public interface PolicyArrayListener{
        void showPolicies(ArrayList<String> policyArray);
    }
}
