/*
 * Lists reports in a RecyclerView under sticky day headers. Each row shows a name, an amount
 * prefixed with the default currency, a user, and a status label read from a JSON string and
 * coloured from it. getHeaderId gives the grouping key: the parsed day of the report's date. The
 * header then shows Today, Yesterday or a formatted day. Binding and row taps go through the
 * activity field, which is set only when the adapter is built with a
 * ReportPrivilegedHistoryActivity. A tap stores the row position on that activity and opens
 * ReportWorkFlowActivity for a result.
 */
package com.melrodex.android.v2.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.ReportPrivilegedHistoryActivity;
import com.melrodex.android.v2.activity.ReportWorkFlowActivity;
import com.melrodex.models.ReportModel;
import com.melrodex.utils.MelrodexUtils;

import app.ui.stickyheaders.StickyHeaderAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.ReportViewHolder> implements StickyHeaderAdapter<RecyclerView.ViewHolder> {

    ArrayList<ReportModel> reports;
    private ReportPrivilegedHistoryActivity activity;

    public ReportAdapter(Activity activity, ArrayList<ReportModel> reports) {
        this.reports = reports;

        if (activity instanceof ReportPrivilegedHistoryActivity) {
            this.activity = (ReportPrivilegedHistoryActivity) activity;
        }
    }

    // Header id: the day of the report
    @Override
    public long getHeaderId(int pos) {

        // Only the part before the first space is parsed, so "yyyy-MM-dd HH:mm:ss" values on the
        // same day give the same id: local midnight in epoch milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date startDate;
        try {
            startDate = sdf.parse(reports.get(pos).getDate().split(" ")[0]);
        } catch (ParseException e) {
            // An unparsable date falls back to the string's hash, widened to long, so rows with
            // identical raw strings still share one header.
            return reports.get(pos).getDate().hashCode();
        }
        return startDate.getTime();
    }

    // Creates the sticky header view holder
    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup viewGroup) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.header, viewGroup, false);
        return new ReportAdapter.HeaderViewHolder(itemView);
    }

    // Binds the sticky header, showing "Today" / "Yesterday" where they apply
    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewholder, int pos) {

        HeaderViewHolder holder = (HeaderViewHolder) viewholder;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date startDate;
        try {
            // Trailing time text after the date is ignored by parse, so the header shows the same
            // day that getHeaderId used.
            startDate = sdf.parse(reports.get(pos).getDate());
        } catch (ParseException e) {
            // This matches the hash fallback in getHeaderId: the raw date text becomes the header.
            holder.headerText.setText(reports.get(pos).getDate());
            return;
        }

        // The pattern gives a two-digit day, short month, year and short weekday.
        SimpleDateFormat spf = new SimpleDateFormat("dd MMM yyyy, EEE");
        String newDateString = spf.format(startDate);

        Calendar calendar = Calendar.getInstance();

        // Today and yesterday are formatted with the same pattern, so a plain string comparison
        // decides the label. Calendar.add rolls correctly across month and year ends.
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

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView headerText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerText = itemView.findViewById(R.id.text_header);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A single view type, so every row holder can be recycled for any position.
        return 0;
    }

    @NonNull
    @Override
    public ReportViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_reports_privileged, viewGroup, false);
        return new ReportViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ReportViewHolder viewHolder, int i) {
        final ReportModel report = reports.get(i);

        viewHolder.nameText.setText(report.getName());
        // The currency comes from activity.prefs under "defaultCurrency". When it is missing the
        // text starts with a space, giving " 250" for an amount of 250.
        viewHolder.amountText.setText(activity.prefs.getString("defaultCurrency", "") + " " + report.getAmount());
        viewHolder.userText.setText(report.getUser());

        // On a JSON error the status text is cleared and the colour falls back to hint grey.
        try {
            JSONObject object = new JSONObject(report.getStatus());
            // A status without "name" throws JSONException and takes the catch path below.
            viewHolder.statusText.setText(object.getString("name"));
            // A colour is applied only for a non-null, non-empty color_code, which
            // Color.parseColor reads as #RRGGBB or #AARRGGBB. Otherwise the text turns hint grey.
            if (MelrodexUtils.jsonStringOrNull(object, "color_code") != null && !MelrodexUtils.jsonStringOrNull(object, "color_code").equals("")) {
                viewHolder.statusText.setTextColor(Color.parseColor(object.getString("color_code")));
            } else {
                viewHolder.statusText.setTextColor(activity.getResources().getColor(R.color.hint_grey));
            }

        } catch (JSONException ignored) {
            viewHolder.statusText.setText("");
            viewHolder.statusText.setTextColor(activity.getResources().getColor(R.color.hint_grey));
        }
    }


    @Override
    public int getItemCount() {
        return reports.size();
    }

    public class ReportViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView nameText;
        TextView userText;
        TextView amountText;
        TextView statusText;

        public ReportViewHolder(View view) {
            super(view);

            nameText = view.findViewById(R.id.text_name);
            statusText = view.findViewById(R.id.text_status);
            userText = view.findViewById(R.id.text_user);
            amountText = view.findViewById(R.id.text_amount);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The tapped position is stored on the activity before the workflow screen starts for
            // result with request code 56. The row's twf_id and edit "false" are passed as extras.
            activity.reportCount = getAdapterPosition();
            Intent intent = new Intent(activity, ReportWorkFlowActivity.class);
            intent.putExtra("twf_id", reports.get(getAdapterPosition()).getTwf_id());
            intent.putExtra("edit", "false");
            activity.startActivityForResult(intent, 56);
        }
    }

}
