/*
 * Lists money requests in rows from list_request_money and groups them under sticky day headers
 * through the StickyHeaderAdapter methods. The host activity decides which date is used for header
 * ids, header text and each row's date line alike: getUpdated_on under
 * RequestMoneyPrivilegedHistoryActivity, and getDate otherwise. Binding fills in the amount with
 * the default currency, a status tag from the status JSON's name and color_code, the wallet, a
 * checkbox driven by isShow and isSelected, a thumbnail of the first attachment and a policy icon.
 * A row tap opens the request's workflow only under MoneyRequestsActivity, and the checkbox writes
 * selection flags back into the shared list.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.MoneyRequestWorkFlowActivity;
import com.melrodex.android.v2.activity.MoneyRequestsActivity;
import com.melrodex.android.v2.activity.MultiImageActivity;
import com.melrodex.android.v2.activity.RequestMoneyPrivilegedHistoryActivity;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.RequestMoney;
import com.melrodex.utils.DateUtils;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoneyRequestAdapter extends RecyclerView.Adapter<MoneyRequestAdapter.MoneyBaseHolder> implements StickyHeaderAdapter<RecyclerView.ViewHolder> {

    /**
     * This is the caller's list itself; the checkbox and thumbnail handlers flip selected flags on
     * its entries directly.
     */
    ArrayList<RequestMoney> requests;
    private Activity activity;

    public MoneyRequestAdapter(Activity activity, ArrayList<RequestMoney> requests) {
        this.activity = activity;
        this.requests = requests;
    }

    // Creates the sticky date header view.
    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header, parent, false);
        return new MoneyHeaderHolder(view);
    }

    // Groups items under one header per day.
    @Override
    public long getHeaderId(int position) {
        // Only the text before the first space is parsed, so a value like "yyyy-MM-dd HH:mm:ss"
        // yields midnight of that day in the default time zone. Every request on the same calendar
        // day gets the same millisecond id, and an unparsable date gets NO_ID.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            // onBindHeaderViewHolder() and getHeaderId() must choose the same field. Otherwise a header's text would not match
            // the group its id defines.
            if (activity instanceof RequestMoneyPrivilegedHistoryActivity) {
                date = format.parse(requests.get(position).getUpdated_on().split(" ")[0]);
            } else {
                date = format.parse(requests.get(position).getDate().split(" ")[0]);
            }
        } catch (ParseException e) {
            return RecyclerView.NO_ID;
        }

        return date.getTime();
    }

    // Binds the date header, showing "Today" or "Yesterday" where it applies.
    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        MoneyHeaderHolder headerHolder = (MoneyHeaderHolder) holder;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        String dt;

        // This must use the same field choice as getHeaderId(), so the header text agrees with its group id.
        if (activity instanceof RequestMoneyPrivilegedHistoryActivity) {
            dt = requests.get(position).getUpdated_on();
        } else {
            dt = requests.get(position).getDate();
        }

        Date date = null;
        try {
            // DateFormat.parse(String) stops after the part its pattern needs, so a trailing time
            // part is ignored; an unparsable value is shown as it is.
            date = format.parse(dt);
        } catch (ParseException e) {
            headerHolder.headerText.setText(dt);
            return;
        }
        // Today and yesterday are found by comparing formatted strings, not dates. If the header
        // day formats the same as the current time it becomes "Today"; the calendar is then moved
        // back one day, and a match there gives "Yesterday". Any other day keeps its "dd MMM yyyy,
        // EEE" text.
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


    @Override
    public int getItemCount() {
        return requests.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position is its own view type, so RecyclerView only reuses a holder for the same
        // position; onCreateViewHolder ignores the type and always inflates the same layout.
        return position;
    }

    @Override
    public void onBindViewHolder(MoneyBaseHolder baseHolder, int position) {
        // This cast always succeeds, since onCreateViewHolder only creates MoneyRequestHolder.
        MoneyRequestHolder holder = (MoneyRequestHolder) baseHolder;
        final RequestMoney request = requests.get(position);

        if (request.getWallet() != null) {
            holder.walletText.setText(activity.getString(R.string.text_wallet_name, request.getWallet()));
        }

        // The wallet line's visibility depends only on isFlexHidden("100"), whether or not its
        // text was set above.
        if (MelrodexUtils.isFlexHidden("100"))
            holder.walletText.setVisibility(View.GONE);
        else
            holder.walletText.setVisibility(View.VISIBLE);

        String amount = (CurrencyModel.getDefaultCurrencyText(activity) + " " + request.getAmount());
        holder.amountText.setText(amount);
        // Both values start empty so applyTagStyle always gets strings. A missing or empty
        // color_code, or a status that is not valid JSON, leaves color empty.
        String color = "";
        String statusText = "";
        try {
            JSONObject status = new JSONObject(request.getStatus());
            statusText = status.getString("name");
            if (!(MelrodexUtils.jsonStringOrNull(status, "color_code") == null) && !(MelrodexUtils.jsonStringOrNull(status, "color_code").equals(""))) {
                color = MelrodexUtils.jsonStringOrNull(status, "color_code");
            }
        } catch (JSONException e) {
            holder.statusText.setTextColor(activity.getResources().getColor(R.color.hint_grey));
        }
        UiUtils.applyTagStyle(activity, holder.statusText, statusText, color);
        // This runs after applyTagStyle, so the status text ends up white whatever colour was set
        // earlier in this method.
        holder.statusText.setTextColor(activity.getResources().getColor(R.color.white));

        if (request.isShow()) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(request.isSelected());
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the tapped request and then clears the selection on every request with a
                // different resource id. For example, with B selected, ticking A selects A and
                // unselects B, and unticking A then leaves none selected.
                requests.get(position).setSelected(!requests.get(position).isSelected());
                holder.checkBox.setChecked(requests.get(position).isSelected());

                // The host must be a MoneyRequestsActivity, whose refreshAdapter is called after
                // this loop; under any other host that cast throws.
                for (RequestMoney money : requests) {
                    if (!money.getResource_id().equals(request.getResource_id())) {
                        money.setSelected(false);
                    }
                }

                ((MoneyRequestsActivity) activity).refreshAdapter();
            }
        });

        // This toggle does not clear other selections. It stays the thumbnail's listener unless
        // the branch below replaces it, which happens when the attachments parse to a non-empty
        // array.
        holder.attachmentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requests.get(position).setSelected(!requests.get(position).isSelected());
                holder.checkBox.setChecked(requests.get(position).isSelected());
            }
        });

        JSONArray array;
        if (request.getAttachments() != null) {
            try {
                // Attachments are stored as a JSON array string: only entry 0 becomes the
                // thumbnail, while the whole array goes to MultiImageActivity as "images".
                array = new JSONArray(request.getAttachments());
                if (array.length() > 0) {
                    String attachment = array.getString(0);
                    everythingActivity().loadThumbnail(attachment, holder.attachmentImage);
                    holder.attachmentImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String trans_name = activity.getString(R.string.transition_expense_bill);
                            ActivityOptionsCompat options =
                                    ActivityOptionsCompat.makeSceneTransitionAnimation(activity, v, trans_name);

                            Intent intent = new Intent(activity, MultiImageActivity.class);
                            intent.putExtra("images", array.toString());
                            ContextCompat.startActivity(activity, intent, options.toBundle());
                        }
                    });
                } else {
                    // Empty, unparsable and null attachment values all show this same placeholder
                    // thumbnail.
                    holder.attachmentImage.setImageResource(R.drawable.aa_mr_attachment_thumbnail);
                }
            } catch (JSONException e) {
                holder.attachmentImage.setImageResource(R.drawable.aa_mr_attachment_thumbnail);
            }
        } else {
            holder.attachmentImage.setImageResource(R.drawable.aa_mr_attachment_thumbnail);
        }

        String dateString;

        if (activity instanceof RequestMoneyPrivilegedHistoryActivity) {
            dateString = requests.get(position).getUpdated_on();
        } else {
            dateString = requests.get(position).getDate();
        }

        // Converts the stored "yyyy-MM-dd HH:mm:ss" form to a display form with the day, short
        // month, year and 12-hour time.
        holder.dateText.setText(DateUtils.formatDateString(dateString, "yyyy-MM-dd HH:mm:ss", "d MMM yyyy, h:mm a"));
        if (request.getPolicyObj() != null) {
            holder.policyImage.setVisibility(View.VISIBLE);
            holder.policyImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The policy is delivered only when the host implements PolicyObjListener;
                    // otherwise the tap does nothing.
                    if (activity instanceof PolicyObjListener) {
                        ((PolicyObjListener) activity).showPolicy(request.getPolicyObj());
                    }
                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so the row layout stays the same
            // with or without a policy.
            holder.policyImage.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public MoneyBaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_request_money, parent, false);
        return new MoneyRequestHolder(view);
    }

    private EverythingDotMe everythingActivity() {
        return (EverythingDotMe) activity;
    }

    public class MoneyHeaderHolder extends RecyclerView.ViewHolder {
        TextView headerText;

        public MoneyHeaderHolder(View view) {
            super(view);

            headerText = (TextView) view.findViewById(R.id.text_header);
        }
    }

    public class MoneyBaseHolder extends RecyclerView.ViewHolder {
        public MoneyBaseHolder(View view) {
            super(view);
        }
    }

    public class MoneyRequestHolder extends MoneyBaseHolder implements View.OnClickListener {
        TextView amountText, statusText, walletText, dateText;
        /**
         * This initializer runs after super(view) has set itemView, so the lookup is valid before
         * the constructor body runs.
         */
        CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.checkbox_show_selected);
        ImageView attachmentImage, policyImage;

        public MoneyRequestHolder(View view) {
            super(view);

            amountText = (TextView) view.findViewById(R.id.text_amount);
            statusText = (TextView) view.findViewById(R.id.text_status);
            TextView requestText = (TextView) view.findViewById(R.id.request);
            walletText = (TextView) view.findViewById(R.id.text_wallet);
                attachmentImage = view.findViewById(R.id.image);
                LinearLayout linearLayout = view.findViewById(R.id.ll_bottom);
                dateText = view.findViewById(R.id.text_date);
                policyImage = view.findViewById(R.id.image_policy);

            // Clicks are wired for both host types, but onClick only acts under
            // MoneyRequestsActivity, so a tap in the privileged history host does nothing.
            if (activity instanceof MoneyRequestsActivity || activity instanceof RequestMoneyPrivilegedHistoryActivity) {
                itemView.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            int position;

            if (activity instanceof MoneyRequestsActivity) {
                // The tapped layout position is stored in the host's selectionMode before
                // MoneyRequestWorkFlowActivity starts for a result under request code 0, with the
                // request's resource id passed as "mId".
                position = getLayoutPosition();

                ((MoneyRequestsActivity) activity).selectionMode = position;

                Intent intent = new Intent(activity, MoneyRequestWorkFlowActivity.class);
                intent.putExtra("mId", requests.get(position).getResource_id());
                intent.putExtra("employee", true);
                intent.putExtra("type", "mr");
                activity.startActivityForResult(intent, 0);
            }
        }
    }

    public interface PolicyObjListener{
        void showPolicy(String policyObj);
    }
}
