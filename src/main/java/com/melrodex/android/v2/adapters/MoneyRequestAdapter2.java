/*
 * Binds each money request row from JSON strings stored on the request, and gives the sticky
 * header library a day-based header id and label. getHeaderId maps every request to its calendar
 * day, so requests on the same day share an id. onBindHeaderViewHolder prints that day, or "Today"
 * or "Yesterday". Row binding falls back to empty text when a stored JSON string does not parse.
 * Row clicks are registered only when the hosting activity allows them.
 */
package com.melrodex.android.v2.adapters;

import app.ui.stickyheaders.StickyHeaderAdapter;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.CardLoadAdminNewActivity;
import com.melrodex.android.v2.activity.CardLoadsActivity;
import com.melrodex.android.v2.activity.MoneyRequestsActivity;
import com.melrodex.android.v2.activity.MoneyRequestsAdminNewActivity;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.InitiatedMoneyRequest;
import com.melrodex.utils.DateUtils;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists money requests, with date headers supplied through the StickyHeaderAdapter methods.
 */
public class MoneyRequestAdapter2 extends RecyclerView.Adapter<MoneyRequestAdapter2.BaseRequestViewHolder> implements StickyHeaderAdapter<RecyclerView.ViewHolder> {
    ArrayList<InitiatedMoneyRequest> requests;
    /**
     * Taken from the fragment when the adapter is built, so the fragment must already be attached
     * to an activity.
     */
    private Activity activity;

    public MoneyRequestAdapter2(Fragment fragment, ArrayList<InitiatedMoneyRequest> requests) {
        activity = fragment.getActivity();
        this.requests = requests;

    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header, parent, false);
        HeaderViewHolder holder = new HeaderViewHolder(view);
        return holder;
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // SimpleDateFormat.parse reads from the start of the string and ignores what follows the
        // date, so a trailing time part does not break it.
        String date = requests.get(position).getReqDate();

        Date parsedDate = null;
        try {
            parsedDate = format.parse(date);
        } catch (ParseException e) {
            // An unparseable date is shown exactly as stored.
            headerViewHolder.headerText.setText(date);
            return;
        }

        format = new SimpleDateFormat("dd MMM yyyy, EEE");
        date = format.format(parsedDate);

        // Today and yesterday are formatted with the same pattern, so a plain string comparison
        // detects them.
        Calendar calendar = Calendar.getInstance();
        String dateToday = format.format(calendar.getTime());
        calendar.add(Calendar.DATE, -1);
        String dateYesterday = format.format(calendar.getTime());

        if (dateToday.equals(date)) date = "Today";
        else if (dateYesterday.equals(date)) date = "Yesterday";
        headerViewHolder.headerText.setText(date);
    }

    @Override
    public long getHeaderId(int position) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date parsedDate = null;
        try {
            // Only the text before the first space is parsed, so every time on one day gives the
            // same local-midnight milliseconds.
            parsedDate = format.parse(requests.get(position).getReqDate().split(" ")[0]);
        } catch (ParseException e) {
            // Falls back to the string's hash, so identical unparseable dates still share one id.
            return requests.get(position).getReqDate().hashCode();
        }
        return (parsedDate.getTime());
    }


    public class BaseRequestViewHolder extends RecyclerView.ViewHolder {
        public BaseRequestViewHolder(View itemView) {
            super(itemView);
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
    public void onBindViewHolder(@NonNull BaseRequestViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder always returns a RequestViewHolder.
        RequestViewHolder requestViewHolder = (RequestViewHolder) holder;
        InitiatedMoneyRequest request = requests.get(position);
        String message = "";
        JSONObject object;
        try {
            // The wallet name stays empty if the wallet JSON is unreadable or lacks "name".
            object = new JSONObject(request.getWalletJSONString());
            message = object.getString("name");
        } catch (JSONException e) {
        }
        // Reads as the default currency text, a space, then the amount.
        final String amountText = CurrencyModel.getDefaultCurrencyText(activity)+" "+request.getRequestAmount();
        requestViewHolder.amountText.setText(amountText);
        requestViewHolder.walletText.setText(activity.getString(R.string.text_wallet_name, message));
        String statusName = "";
        String colorCode = "";
        try {
            // Name and color come from the status JSON; color_code may be null when it is absent.
            object = new JSONObject(request.getStatusJSONString());
            statusName = object.getString("name");
            colorCode = MelrodexUtils.jsonStringOrNull(object, "color_code");
        } catch (JSONException e) {
            // applyTagStyle below still runs after this, with an empty name and color.
            requestViewHolder.statusText.setTextColor(activity.getResources().getColor(R.color.hint_grey));
        }
        UiUtils.applyTagStyle(activity, requestViewHolder.statusText, statusName, colorCode);

        try {
            object = new JSONObject(request.getTargetUserJSONString());
            // The requestor text is not set when the target user JSON cannot be read.
            requestViewHolder.requestorText.setText(object.getString("name"));
        } catch (JSONException e) {
        }
        requestViewHolder.imageView.setImageResource(R.drawable.aa_mr_attachment_thumbnail);
        // Converts "yyyy-MM-dd HH:mm:ss" into the row's "d MMM yyyy, h:mm a" form.
        requestViewHolder.dateText.setText(DateUtils.formatDateString(request.getReqDate(), "yyyy-MM-dd HH:mm:ss", "d MMM yyyy, h:mm a"));
    }

    @Override
    public int getItemCount() {
        return requests.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position reports its own view type; onCreateViewHolder ignores the value and always
        // inflates the same layout.
        return position;
    }

    public class RequestViewHolder extends BaseRequestViewHolder implements View.OnClickListener {
        TextView amountText, walletText, statusText, requestorText, dateText;
        ImageView imageView;

        public RequestViewHolder(View itemView) {
            super(itemView);
            amountText = itemView.findViewById(R.id.text_amount);
            walletText = itemView.findViewById(R.id.text_wallet);
            statusText = itemView.findViewById(R.id.text_stat);
            TextView requestDescText = itemView.findViewById(R.id.request_desc);
            requestorText = itemView.findViewById(R.id.requestor);
            imageView = itemView.findViewById(R.id.image);
            LinearLayout bottomLayout = itemView.findViewById(R.id.ll_bottom);
            dateText = itemView.findViewById(R.id.text_date);
            // on the money request and card load lists, only users with the role get item clicks
            boolean isAdminAccessible;
            // The two admin activities allow clicks unconditionally, and any other host activity
            // gets no click listener.
            if(activity instanceof MoneyRequestsActivity)
                isAdminAccessible = ((MoneyRequestsActivity) activity).hasRole;
            else if(activity instanceof CardLoadsActivity)
                isAdminAccessible = ((CardLoadsActivity) activity).hasRole;
            else if(activity instanceof MoneyRequestsAdminNewActivity)
                isAdminAccessible = true;
            else if (activity instanceof CardLoadAdminNewActivity)
                isAdminAccessible = true;
            else
                isAdminAccessible = false;
            if (isAdminAccessible) itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
        }
    }

    @NonNull
    @Override
    public BaseRequestViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_request_money_privileged, parent, false);
        return new RequestViewHolder(view);
    }
}
