/*
 * Shows the KYC state of the signed-in user, or of an employee in admin mode, as a minimum-KYC
 * card, a complete-KYC card and a forced-KYC banner, and routes taps to the KYC screens or to a
 * server-issued redirect URL. onCreateView binds the views, starts a details request and either
 * renders from the cached user_info preference or asks for the employee's record; onResume and
 * successful child screens refresh the same way. Every async reply arrives in onItemChanged, keyed
 * by request code (9 self info, 10 employee info, 3 redirect, 100 banner). applyUserInfo fills
 * kycStatus, minKyc, userInfo and readOnly, which onClick later reads, so taps assume it has
 * already run.
 */
package com.melrodex.android.v2.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.DocumentKYCActivity;
import com.melrodex.android.v2.activity.MinimumKYCActivity;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.EmployeeModel;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.ControlledUserInfoRequest;
import app.request.UserDetailsLoader;
import app.request.UserInfoListener;
import app.request.VideoKycRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives async results through onItemChanged and view taps through onClick; the static instance
 * holds whichever fragment newInstance created last.
 */
public class KycStatusFragment extends Fragment implements View.OnClickListener, ItemChangeListener {

	/**
	 * Set only in admin mode; stays null for a self view.
	 */
	private EmployeeModel employee;

	TextView minKycHead, minKycDesc, completeKycHead, completeKycDesc,forceKycHead,forceKycDesc, completeKycButton;
	ImageView minKycStatusIcon, completeKycStatusIcon, completeKycArrow;
	RelativeLayout minKycLayout, completeKycLayout,forceKycLayout;
	SharedPreferences prefs;
	/**
	 * kycStatus holds a raw server code "0" to "4"; minKyc counts as done when longer than two
	 * characters.
	 */
	String kycStatus, minKyc;
	/**
	 * Raised only by a code-100 reply whose banner asks for forced KYC; nothing shown resets it to
	 * false.
	 */
	boolean forceKyc = false;
	/**
	 * readOnly is forwarded to the minimum-KYC screen; applyUserInfo sets it true and clears it
	 * only for the matching tenant.
	 */
	boolean isAdmin, readOnly;
	JSONObject userInfo;
	static KycStatusFragment instance;

	public KycStatusFragment() {
	}

	/**
	 * True only for "0" or "1" in any case; a null input throws a NullPointerException.
	 */
	public static boolean isBooleanFlag(String input) {
		return input.equalsIgnoreCase("0") || input.equalsIgnoreCase("1");
	}

	/**
	 * The employee goes into the arguments only when isAdmin is true, so onCreate leaves employee
	 * null otherwise.
	 */
	public static KycStatusFragment newInstance(boolean isAdmin, EmployeeModel employee) {
		instance = new KycStatusFragment();
		Bundle args = new Bundle();

		args.putBoolean("isAdmin", isAdmin);
		if (isAdmin) {
			args.putParcelable("employee", employee);
		}
		instance.setArguments(args);
		return instance;
	}

	private void loadEmployeeDetails() {
		// Request code 10 sends the reply to the branch of onItemChanged that hands the JSON
		// straight to applyUserInfo.
		new ControlledUserInfoRequest(this, employee.getEmployee_id(), 10);
	}

	private void fetchUserInfo() {
		// Request code 9 sends the reply to the branch that caches user_info in preferences before
		// re-rendering.
		new UserInfoListener(this, 9);
	}

	/**
	 * Asks for a KYC redirect under request code 3; in admin mode without an employee id only a
	 * toast is shown and no request is sent.
	 */
	private void openKycRedirect() {

		if (isAdmin) {
			if (employee != null && employee.getEmployee_id() != null) {
				new VideoKycRequest(getActivity(), this, 3, true,employee.getEmployee_id());
			} else {
				MelrodexUtils.showToast(getContext(),
						"Something went wrong , please try again.");
			}
		}
		else {
			new VideoKycRequest(getActivity(), this, 3, true);
		}

	}

	/**
	 * Sets the complete-KYC description for the stored status; it repeats the same code mapping as
	 * updateKycStatusViews, so both switches must change together.
	 */
	private void updateCompleteKycView() {
		completeKycHead.setVisibility(View.VISIBLE);
		completeKycDesc.setVisibility(View.VISIBLE);
		String kycStatus = this.kycStatus;
		int kycStatusInt = -1;

		// status "1" is shown as pending and "2" as failed
		switch ((String) kycStatus) {
			case "0": {
				kycStatusInt = 0;
				break;
			}
			case "1": {
				kycStatusInt = 2;
				break;
			}
			case "2": {
				kycStatusInt = 1;
				break;
			}
			case "3": {
				kycStatusInt = 3;
				break;
			}
			case "4": {
				kycStatusInt = 4;
				break;
			}
			default: {
			}
		}

		// Example: "1" maps to 2 and shows the pending text; "0" clears the description; -1 leaves
		// the current text untouched.
		switch (kycStatusInt) {
			case 0: {
				completeKycDesc.setText("");
				break;
			}
			case 1: {
				completeKycDesc.setText(getString(R.string.text_kyc_verification_failed));
				break;
			}
			case 2: {
				completeKycDesc.setText(getString(R.string.text_kyc_verification_pending));
				break;
			}
			case 3: {
				completeKycDesc.setText(getString(R.string.text_kyc_verification_not_initiated));
				break;
			}
			case 4: {
				completeKycDesc.setText(getString(R.string.text_kyc_verification_limited_kyc));
				break;
			}
			default: {
			}
		}

	}

	/**
	 * Styles both cards from the raw status and minKyc; for example "2" maps to 1, giving a red
	 * background and the failed title and colours.
	 */
	private void updateKycStatusViews(String kycStatus, String minKyc) {
		int kycStatusInt = -1;
		RelativeLayout.LayoutParams completeKycHeadLayoutParams = (RelativeLayout.LayoutParams) completeKycHead.getLayoutParams();
		RelativeLayout.LayoutParams completeKycIconLayoutParams = (RelativeLayout.LayoutParams) completeKycStatusIcon.getLayoutParams();
		RelativeLayout.LayoutParams minKycHeadLayoutParams = (RelativeLayout.LayoutParams) minKycHead.getLayoutParams();

		// Same string-to-int mapping as updateCompleteKycView: "1" becomes 2 (pending) and "2"
		// becomes 1 (failed).
		switch ((String) kycStatus) {
			case "0": {
				kycStatusInt = 0;
				break;
			}
			case "1": {
				kycStatusInt = 2;
				break;
			}
			case "2": {
				kycStatusInt = 1;
				break;
			}
			case "3": {
				kycStatusInt = 3;
				break;
			}
			case "4": {
				kycStatusInt = 4;
				break;
			}
			default: {
			}
		}

		switch (kycStatusInt) {
			case 0: {
				completeKycLayout.setBackground(getResources().getDrawable(R.drawable.small_round_rect_green));
				completeKycHead.setTextColor(getResources().getColor(R.color.status_success));
				completeKycHead.setText(getString(R.string.text_kyc_verified));
				completeKycStatusIcon.setVisibility(View.GONE);

				break;
			}
			case 1: {
				completeKycLayout.setBackground(getResources().getDrawable(R.drawable.small_round_rect_red));
				completeKycHead.setText(getString(R.string.title_kyc_verification_failed));
				completeKycHead.setTextColor(getResources().getColor(R.color.status_fail));
				completeKycDesc.setTextColor(getResources().getColor(R.color.status_fail));

				break;
			}
			case 2: {
				completeKycLayout.setBackground(getResources().getDrawable(R.drawable.small_round_rect_orange));
				completeKycHead.setText(getString(R.string.title_kyc_verification_pending));
				completeKycHead.setTextColor(getResources().getColor(R.color.status_pending));
				completeKycDesc.setTextColor(getResources().getColor(R.color.status_pending));

				break;
			}
			case 3: {
				completeKycLayout.setBackground(getResources().getDrawable(R.drawable.small_round_rect));
				completeKycHead.setText(getString(R.string.title_kyc_verification_not_initiated));

				break;
			}
			case 4: {
				completeKycLayout.setBackground(getResources().getDrawable(R.drawable.small_round_rect));
				completeKycHead.setText(getString(R.string.title_kyc_verification_limited_kyc));

				break;
			}
			// Any unrecognised status, including an empty one, gets the plain background, hides
			// the status icon and drops the ALIGN_TOP rule on the heading.
			default: {
				completeKycLayout.setBackground(getResources().getDrawable(R.drawable.small_round_rect));
				completeKycStatusIcon.setVisibility(View.GONE);
				completeKycDesc.setVisibility(View.VISIBLE);

				completeKycHeadLayoutParams.removeRule(RelativeLayout.ALIGN_TOP);

				break;
			}
		}

		// Runs after the headings and colours are set so the description text matches the same
		// status.
		updateCompleteKycView();

		// Any minKyc of length two or less, including empty, is treated as not done; a null minKyc
		// would throw.
		if (minKyc.length() > 2) {
			minKycLayout.setBackground(getResources().getDrawable(R.drawable.small_round_rect_green));
			minKycHead.setText(R.string.text_min_kyc_done);
			minKycHead.setTextColor(getResources().getColor(R.color.status_success));
			minKycDesc.setText(getString(R.string.min_kyc_completed_desc));
			minKycDesc.setTextColor(getResources().getColor(R.color.status_success));

			// Pins the heading to the status icon's top with a 20 pixel margin; the other branch
			// removes the rule and resets the margin, so repeated calls switch cleanly between the
			// two layouts.
			minKycHeadLayoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_status);
			minKycHeadLayoutParams.topMargin = 20;

		} else {
			minKycLayout.setBackground(getResources().getDrawable(R.drawable.small_round_rect));
			minKycStatusIcon.setVisibility(View.GONE);
			minKycDesc.setVisibility(View.VISIBLE);

			minKycHeadLayoutParams.removeRule(RelativeLayout.ALIGN_TOP);
			minKycHeadLayoutParams.topMargin = 0;

		}

		// The edited params are assigned back so the changed rules take effect on the next layout
		// pass.
		completeKycHead.setLayoutParams(completeKycHeadLayoutParams);
		minKycHead.setLayoutParams(minKycHeadLayoutParams);

		minKycLayout.invalidate();
		completeKycLayout.invalidate();
		// With forceKyc set, both cards are hidden and only the orange force banner is shown,
		// whatever the status rendered above.
		if(forceKyc)
		{
			minKycLayout.setVisibility(View.GONE);
			completeKycLayout.setVisibility(View.GONE);
			forceKycLayout.setVisibility(View.VISIBLE);
			forceKycLayout.setBackground(getResources().getDrawable(R.drawable.small_round_rect_orange));
			forceKycHead.setTextColor(getResources().getColor(R.color.status_pending));
			forceKycDesc.setTextColor(getResources().getColor(R.color.status_pending));
			completeKycButton.setTextColor(getResources().getColor(R.color.status_pending));
		}

	}

	/**
	 * In self mode the result argument is ignored and userInfo is re-read from the cached
	 * preference; in admin mode the passed JSON is used. A missing or malformed preference string
	 * throws JSONException, which is swallowed, leaving the views as they were.
	 */
	private void applyUserInfo(JSONObject result) {
		try {
			if (!isAdmin) {
				userInfo = new JSONObject(prefs.getString("user_info", ""));
			} else {
				userInfo = result;
			}

			if (userInfo == null) {
				return;
			}

			boolean isCardAssigned = MelrodexUtils.jsonBooleanOrTrue(userInfo, "is_card_assigned");
			kycStatus = MelrodexUtils.jsonStringOrEmpty(userInfo, "kyc_status");
			minKyc = MelrodexUtils.jsonStringOrEmpty(userInfo, "min_kyc");
			if (isVideoKycAllowed()) {
				kycStatus.equalsIgnoreCase("0");
			}
			// minimum KYC is read-only unless the HDFC check below enables it
			readOnly = true;

			// The tenant check reads the cached preference even in admin mode, so it follows the
			// signed-in user's channel, not the employee's.
			boolean isHdfcTenant = false;
			JSONObject jsonObject = new JSONObject(prefs.getString("user_info", ""));
			if (jsonObject.has("channel")) {
				String tenant = MelrodexUtils.jsonStringOrNull(jsonObject, "channel");
				if (tenant != null && (tenant.contains("HDFC") || tenant.contains("hdfc"))) {
					isHdfcTenant = true;
				}
			}

            // The minimum-KYC card is shown and made editable only for the matching tenant when
            // the code check passes, the status is "4" or minKyc is already filled; otherwise it
            // is hidden and readOnly stays true.
            if (isHdfcTenant && (MelrodexUtils.isThreeDigitCodeValid(isCardAssigned, kycStatus, minKyc) || kycStatus.equals("4") || minKyc.length() > 2)) {
                minKycLayout.setVisibility(View.VISIBLE);
                readOnly = false;
            } else {
                minKycLayout.setVisibility(View.GONE);
            }

			// The listener is attached even when the card is hidden, so it takes effect once the
			// card becomes visible.
			minKycLayout.setOnClickListener(this);

			String profilePicUrl = MelrodexUtils.jsonStringOrEmpty(userInfo, "profile_pic_url");
			String poiImgUrl = MelrodexUtils.jsonStringOrEmpty(userInfo, "poi_img");
			String poaImgUrl = MelrodexUtils.jsonStringOrEmpty(userInfo, "poa_img");
			// Status "0" with no profile, identity or address image hides the arrow, and this call
			// does not make the card clickable.
			if (kycStatus.equalsIgnoreCase("0") && profilePicUrl.isEmpty() && poiImgUrl.isEmpty() && poaImgUrl.isEmpty()) {
				completeKycArrow.setVisibility(View.GONE);
			} else {
				completeKycLayout.setOnClickListener(this);
			}


			updateKycStatusViews(kycStatus, minKyc);
		} catch (JSONException e) {


		}

	}

	/**
	 * Always false in admin mode; it reads userInfo and kycStatus, so it needs applyUserInfo to
	 * have set them first.
	 */
	public boolean isVideoKycAllowed() {
		return !isAdmin &&
				MelrodexUtils.jsonBooleanOrDefault(userInfo,
						"video_kyc_allowed", false)
				&& !kycStatus.equalsIgnoreCase("0");
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1: minimum KYC screen, 2: document KYC screen
		switch (requestCode) {

			case 2:
				if (resultCode != Activity.RESULT_OK) return;
				if (!isAdmin) {
					fetchUserInfo();
				} else {
					loadEmployeeDetails();
				}
				break;

			case 1:
				if (resultCode != Activity.RESULT_OK) return;
				if (!isAdmin) {
					fetchUserInfo();
				} else {
					loadEmployeeDetails();
				}
				break;
		}

	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// Dispatches by view id; minKyc, readOnly and kycStatus come from the last applyUserInfo
		// run.
		switch (v.getId()) {

			case R.id.rl_min_kyc:

				intent = new Intent(getActivity(), MinimumKYCActivity.class);
				intent.putExtra("min_kyc", minKyc);
				intent.putExtra("read_only", readOnly);
				if (isAdmin) {
					intent.putExtra("isAdmin", isAdmin);
					intent.putExtra("emp", employee);
				}
				startActivityForResult(intent, 1);

				break;

			case R.id.rl_complete_kyc:
				// Status "0" opens the document screen, and in admin mode it also passes the
				// employee and userInfo as a JSON string; any other status requests a redirect URL
				// instead.
				if (kycStatus.equalsIgnoreCase("0")) {
					intent = new Intent(getActivity(), DocumentKYCActivity.class);
					intent.putExtra("isAdmin", isAdmin);
					if (isAdmin) {
						intent.putExtra("emp", employee);
                        intent.putExtra("userInfo", userInfo.toString());
                    }
					startActivityForResult(intent, 2);
				} else {
					openKycRedirect();
				}
				break;
			// The force banner and the button both take the redirect path, whatever the stored
			// status.
			case R.id.rl_force_kyc:
                 openKycRedirect();
                 break;
			case R.id.complete_KycBtn:
				openKycRedirect();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments isAdmin stays false and the fragment shows the signed-in user's data.
		if (getArguments() != null) {
			isAdmin = getArguments().getBoolean("isAdmin");
			if (isAdmin) {
				employee = getArguments().getParcelable("employee");
			}
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View convertView = inflater.inflate(R.layout.layout_kyc_new, container, false);
		minKycHead = convertView.findViewById(R.id.tv_min_kyc_head);
		minKycDesc = convertView.findViewById(R.id.tv_min_kyc_desc);
		completeKycHead = convertView.findViewById(R.id.tv_complete_kyc_head);
		completeKycDesc = convertView.findViewById(R.id.tv_complete_kyc_desc);
		minKycStatusIcon = convertView.findViewById(R.id.iv_status);
		completeKycStatusIcon = convertView.findViewById(R.id.iv_status_comp_kyc);
		completeKycArrow = convertView.findViewById(R.id.iv_arrow_comp_kyc);
		completeKycLayout = convertView.findViewById(R.id.rl_complete_kyc);
		minKycLayout = convertView.findViewById(R.id.rl_min_kyc);
		forceKycLayout = convertView.findViewById(R.id.rl_force_kyc);
		forceKycDesc = convertView.findViewById(R.id.tv_force_kyc_desc);
		forceKycHead = convertView.findViewById(R.id.tv_force_kyc_head);
		completeKycButton = convertView.findViewById(R.id.complete_KycBtn);
		forceKycLayout.setOnClickListener(this);
		completeKycButton.setOnClickListener(this);

		minKycLayout.setVisibility(View.GONE);
		// The host activity must be an EverythingDotMe, otherwise this cast throws
		// ClassCastException.
		prefs = ((EverythingDotMe) getActivity()).prefs;

		// Request code 100 returns the banner settings that may turn on forceKyc.
		new UserDetailsLoader(this, getActivity(),100);

		// A self view renders at once from cached data; an admin view stays empty until the
		// code-10 reply arrives.
		if (!isAdmin) {
			applyUserInfo(null);
		} else {
			loadEmployeeDetails();
		}

		return convertView;
	}

	@Override
	public void onResume() {
		super.onResume();
		UiUtils.ignore(KycStatusFragment.class.getSimpleName());

		// Refreshes on every resume; on the first display this repeats the request made in
		// onCreateView.
		if (!isAdmin) {
			fetchUserInfo();
		} else {
			loadEmployeeDetails();
		}
	}

	@Override
	public void onItemChanged(Object item, int requestCode) {
		JSONObject jObject = null;
		ApiResponse response = (ApiResponse) item;
		if (requestCode == 9) {
			if (response.getStatusCode() == 200) {
				try {
					jObject = new JSONObject(((ApiResponse) item).getResponseBody());
					// Caches the nested user_info string and re-renders from it, because
					// applyUserInfo reads the preference in self mode.
					prefs.edit().putString("user_info", MelrodexUtils.jsonStringOrNull(jObject, "user_info")).commit();
					applyUserInfo(null);
				} catch (JSONException ignored) {
				}
			}
		} else if (requestCode == 10) {
			if (response.getStatusCode() == 200) {
				try {
					jObject = new JSONObject(response.getResponseBody());
					applyUserInfo(jObject);
				} catch (JSONException ignored) {
				}
			}
		} else if (requestCode == 3) {
			if (response.getStatusCode() == 200) {
				try {
					jObject = new JSONObject(response.getResponseBody());
					String redirectUrl = jObject.getString("redirect_url");
					try {
						// Tries a browser-specific navigate scheme first and falls back to the
						// plain redirect URL when no activity handles it.
						Uri webpage = Uri.parse("googlechrome://navigate?url=" + redirectUrl);
						Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Uri webpage = Uri.parse(redirectUrl);
						Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}

				} catch (JSONException ignored) {
				}
			} else {
				// The server message is shown only while the fragment is attached to a context.
				if (getContext() != null) {
					Toast.makeText(getContext(), ((ApiResponse) item).getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		} else if(requestCode == 100) {
			if (response.getStatusCode() == 200) {
				try {
					JSONObject jsonObject = new JSONObject(response.getResponseBody());
					JSONObject kycObject = jsonObject.optJSONObject("full_kyc_banner");
					// A missing banner object counts as no forced KYC, and forceKyc then keeps its
					// previous value.
					boolean force_kyc = kycObject != null && kycObject.optBoolean("force_kyc");
					if(force_kyc){
						forceKyc = true;
						if (!isAdmin) {
							applyUserInfo(null);
						} else {
							loadEmployeeDetails();
						}

					}
				} catch (JSONException e) {
					// A malformed banner body is rethrown as an unchecked exception, unlike the
					// other branches, which swallow parse errors.
					throw new RuntimeException(e);
				}

			}
		}
	}
}
