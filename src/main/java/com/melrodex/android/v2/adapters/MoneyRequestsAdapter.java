/*
 * Each row shows a request's amount with the default currency, wallet, a status tag parsed from
 * JSON, requestor, first attachment thumbnail, formatted date and a policy icon. Whether a row is
 * clickable, and where a tap leads, depends on which of four activity classes hosts the adapter.
 * The fragment constructor is needed for admin hosts, because taps there read the
 * MoneyRequestFragment's history flag. Policy taps go to whichever of the activity or fragment
 * implements PolicyClickListener. When a request has attachments, the host must be an
 * EverythingDotMe for the thumbnail to load.
 */
package com.melrodex.android.v2.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.CardLoadAdminNewActivity;
import com.melrodex.android.v2.activity.CardLoadsActivity;
import com.melrodex.android.v2.activity.MoneyRequestPrivilegedActivity;
import com.melrodex.android.v2.activity.MoneyRequestWorkFlowActivity;
import com.melrodex.android.v2.activity.MoneyRequestsActivity;
import com.melrodex.android.v2.activity.MoneyRequestsAdminNewActivity;
import com.melrodex.android.v2.activity.MultiImageActivity;
import com.melrodex.android.v2.fragments.MoneyRequestFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.RequestMoney;
import com.melrodex.utils.DateUtils;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;

import app.ui.stickyheaders.StickyHeaderAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists money requests and card load requests. The StickyHeaderAdapter methods build the date headers from each
 * request's date.
 */
public class MoneyRequestsAdapter extends RecyclerView.Adapter<MoneyRequestsAdapter.BaseRequestHolder>
		implements StickyHeaderAdapter<RecyclerView.ViewHolder> {

	ArrayList<RequestMoney> requests;
	private Activity activity;
	/**
	 * Set only by the fragment constructor; it stays null when the activity constructor is used.
	 */
	private Fragment fragment;

	/**
	 * Receives a request's raw policy string when its policy icon is tapped.
	 */
	public interface PolicyClickListener {
		void onPolicyClick(String policyObj);
	}

	public class HeaderHolder extends RecyclerView.ViewHolder {

		TextView headerText;

		public HeaderHolder(View view) {
			super(view);
			headerText = (TextView) view.findViewById(R.id.text_header);
		}
	}

	public MoneyRequestsAdapter(Activity activity, ArrayList<RequestMoney> requests) {
		this.activity = activity;
		this.requests = requests;
	}

	public MoneyRequestsAdapter(Fragment fragment, ArrayList<RequestMoney> requests) {
		this.fragment = fragment;
		this.activity = fragment.getActivity();
		this.requests = requests;
	}

	@Override
	public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header, parent, false);
		return new HeaderHolder(view);
	}

	@Override
	public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Parsing reads only the leading yyyy-MM-dd part of the date; if even that fails, the raw
		// date string is shown as the header.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

		HeaderHolder headerHolder = (HeaderHolder) holder;
		Date date = null;
		try {
			date = format.parse(requests.get(position).getDate());
		} catch (ParseException e) {
		}
		if (date == null) {
			headerHolder.headerText.setText(requests.get(position).getDate());
			return;
		}

		// Today and yesterday are formatted with the same pattern, so the string comparison
		// matches on calendar day in the device's default time zone, whatever the time of day.
		format = new SimpleDateFormat("dd MMM yyyy, EEE");
		String stringDate = format.format(date);

		Calendar calendar = Calendar.getInstance();
		String currentDate = format.format(calendar.getTime());

		calendar.add(Calendar.DATE, -1);
		String yesterdayDate = format.format(calendar.getTime());


		if (currentDate.equals(stringDate))
			headerHolder.headerText.setText("Today");
		else if (yesterdayDate.equals(stringDate)) {
			headerHolder.headerText.setText("Yesterday");
		} else headerHolder.headerText.setText(stringDate);
	}

	@Override
	public long getHeaderId(int position) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;
		try {
			date = format.parse(requests.get(position).getDate().split(" ")[0]);
		} catch (ParseException e) {
		}
		if (date == null) return requests.get(position).getDate().hashCode();
		return date.getTime();
	}

	@Override
	public int getItemCount() {
		return requests.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Every position is its own view type, so RecyclerView only gives a pooled holder back to
		// the same position.
		return position;
	}

	public class BaseRequestHolder extends RecyclerView.ViewHolder {
		public BaseRequestHolder(View itemView) {
			super(itemView);
		}
	}

	public class RequestHolder extends BaseRequestHolder implements View.OnClickListener {
		TextView amountText, walletText, statusText, requestorText, dateText;
		ImageView attachmentImage, policyImage;

		public RequestHolder(View view) {
			super(view);
			amountText = (TextView) view.findViewById(R.id.text_amount);
			walletText = (TextView) view.findViewById(R.id.text_wallet);
			statusText = (TextView) view.findViewById(R.id.text_stat);
			TextView requestDescText = (TextView) view.findViewById(R.id.request_desc);
			requestorText = (TextView) view.findViewById(R.id.requestor);
			attachmentImage = (ImageView) view.findViewById(R.id.image);
			LinearLayout bottomLayout = (LinearLayout) view.findViewById(R.id.ll_bottom);
			dateText = (TextView) view.findViewById(R.id.text_date);
			policyImage = (ImageView) view.findViewById(R.id.image_policy);

			// Rows become clickable only on the two list activities when their hasRole flag is
			// true, or on either admin activity; under any other host a tap does nothing.
			if (activity instanceof MoneyRequestsActivity) {
				if (((MoneyRequestsActivity) activity).hasRole)
					itemView.setOnClickListener(this);
			} else if (activity instanceof CardLoadsActivity) {
				if (((CardLoadsActivity) activity).hasRole)
					itemView.setOnClickListener(this);
			} else if (activity instanceof MoneyRequestsAdminNewActivity ||
					activity instanceof CardLoadAdminNewActivity) {
				itemView.setOnClickListener(this);
			}
		}

		@Override
		public void onClick(View view) {
			// Any exception in this handler, such as a failed cast or an out-of-range position, is
			// caught and ignored, so the tap just stops where it failed.
			try {
				// Requests with no action taken open the workflow screen, typed mr for money
				// requests and clr for card loads. Requests already acted on open the privileged
				// screen read-only, with the whole request object.
				if (!requests.get(getLayoutPosition()).isAction_taken()) {
					String type = "";
					// The two non-admin activities also record the tapped position in their
					// selectionMode and requestStatus fields.
					if (activity instanceof MoneyRequestsActivity) {
						((MoneyRequestsActivity) activity).selectionMode = getLayoutPosition();
						type = "mr";
					} else if (activity instanceof MoneyRequestsAdminNewActivity) {
						type = "mr";
					} else if (activity instanceof CardLoadsActivity) {
						((CardLoadsActivity) activity).requestStatus = getLayoutPosition();
						type = "clr";
					} else if (activity instanceof CardLoadAdminNewActivity) {
						type = "clr";
					}
					Intent intent = new Intent(activity, MoneyRequestWorkFlowActivity.class);
					intent.putExtra("mId", requests.get(getLayoutPosition()).getResource_id());
					// On admin hosts the fragment must be a MoneyRequestFragment, and editing is
					// allowed only when it is not showing history.
					if (activity instanceof MoneyRequestsAdminNewActivity)
						intent.putExtra("edit", !((MoneyRequestFragment) fragment).history);
					else if (activity instanceof CardLoadAdminNewActivity)
						intent.putExtra("edit", !((MoneyRequestFragment) fragment).history);
					intent.putExtra("type", type);
					// Both screens start with request code 0, so results come back to the
					// activity's onActivityResult.
					activity.startActivityForResult(intent, 0);
				} else {
					Intent intent = new Intent(activity, MoneyRequestPrivilegedActivity.class);
					intent.putExtra("moneyRequest", requests.get(getLayoutPosition()));
					intent.putExtra("edit", false);
					activity.startActivityForResult(intent, 0);
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	public BaseRequestHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.list_request_money_privileged, parent, false);
		return new RequestHolder(view);
	}

	@Override
	public void onBindViewHolder(BaseRequestHolder holder, int position) {
		RequestHolder requestHolder = (RequestHolder) holder;
		final RequestMoney request = requests.get(position);

		String amountValue = CurrencyModel.getDefaultCurrencyText(activity) + " " + request.getAmount();
		requestHolder.amountText.setText(amountValue);
		requestHolder.walletText.setText(activity.getString(R.string.text_wallet_name, request.getWallet()));

		String statusName = "", statusColor = "";
		try {
			// The status is a JSON object; if it cannot be parsed, name and colour stay empty
			// strings and the tag is styled with those.
			JSONObject jsonObject = new JSONObject(request.getStatus());
			statusName = jsonObject.getString("name");
			statusColor = MelrodexUtils.jsonStringOrNull(jsonObject, "color_code");
		} catch (JSONException exception) {}
		UiUtils.applyTagStyle(activity, requestHolder.statusText, statusName, statusColor);

		requestHolder.requestorText.setText(request.getRequestor());
		if (request.getAttachments() != null) {
			try {
				// Attachments are a JSON array of URLs; only the first is shown, but tapping it
				// opens MultiImageActivity with the whole array. An empty, null or malformed array
				// shows the placeholder thumbnail.
				final JSONArray attachments = new JSONArray(request.getAttachments());
				if (attachments.length() > 0) {
					String url = attachments.getString(0);
					((EverythingDotMe) activity).loadImage2(url, requestHolder.attachmentImage);
					requestHolder.attachmentImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
									view, activity.getString(R.string.transition_expense_bill));
							ContextCompat.startActivity(activity, new Intent(activity, MultiImageActivity.class)
									.putExtra("images", attachments.toString()), options.toBundle());
						}
					});
				} else {
					requestHolder.attachmentImage.setImageResource(R.drawable.aa_mr_attachment_thumbnail);
				}
			} catch (JSONException ignored) {
				requestHolder.attachmentImage.setImageResource(R.drawable.aa_mr_attachment_thumbnail);
			}
		} else {
			requestHolder.attachmentImage.setImageResource(R.drawable.aa_mr_attachment_thumbnail);
		}

		// Converts the stored yyyy-MM-dd HH:mm:ss date into day, short month, year and 12-hour
		// time.
		String dateString = DateUtils.formatDateString(request.getDate(), "yyyy-MM-dd HH:mm:ss", "d MMM yyyy, h:mm a");
		requestHolder.dateText.setText(dateString);
		// INVISIBLE rather than GONE keeps the icon's space in the row layout.
		if (request.getPolicyObj() == null) {
			requestHolder.policyImage.setVisibility(View.INVISIBLE);
			return;
		}
		if (request.getPolicyObj() != null) {
			requestHolder.policyImage.setVisibility(View.VISIBLE);
			requestHolder.policyImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PolicyClickListener policyClickListener;
					// MoneyRequestsActivity must implement PolicyClickListener; otherwise a
					// MoneyRequestFragment is used as the listener, and any other host ignores the
					// tap.
					if (activity instanceof MoneyRequestsActivity) {
						policyClickListener = (PolicyClickListener) activity;
					} else if (fragment instanceof MoneyRequestFragment) {
						policyClickListener = (PolicyClickListener) fragment;
					} else {
						return;
					}
					policyClickListener.onPolicyClick(request.getPolicyObj());
				}
			});
		} else {
			requestHolder.policyImage.setVisibility(View.INVISIBLE);
		}
	}

}
