/*
 * Lets a user, or an admin acting for an employee, edit date of birth, address and profile
 * picture, then submit them. onCreate reads the isAdmin, emp_id and userInfo extras and loads the
 * user JSON. It then fills the fields and adds listeners. Each text change or accepted date reruns
 * validateForm, which turns submit on only when every field and a picture are present and the
 * person is at least 18. Request objects get action ids that onItemChanged matches: 132 for the
 * picture upload, 2 for the address save, 9 and 10 for the user info reload and 3 for the pincode
 * lookup.
 */
package com.melrodex.android.v2.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.fragments.DatePickerFragment;
import com.melrodex.android.v2.fragments.KycStatusFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.AppUtils;
import com.melrodex.utils.PdfOpener;
import com.melrodex.utils.UiUtils;
import com.squareup.picasso.Picasso;

import app.callbacks.ItemChangeListener;
import app.callbacks.TagListener;
import app.category.ApiResponse;
import app.request.AddressSaveCallback;
import app.request.ControlledUserInfoRequest;
import app.request.KycDocumentUploader;
import app.request.PincodeLookupTask;
import app.request.ProfilePicRequest;
import app.request.UserInfoListener;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalDetailsActivity extends EverythingDotMe implements View.OnClickListener, ItemChangeListener, TagListener, TextWatcher {
	RelativeLayout layoutUploadPic;
	ImageView ivPic;
	EditText etDob, etAddress1, etAddress2, etCity, etState, etDistrict, etCountry, etPinCode;
	/**
	 * userInfo starts as an empty object so reads made before loading find no keys. loadUserInfo
	 * swaps address for an empty object when the JSON has none.
	 */
	JSONObject userInfo = new JSONObject(), address;
	Button btnSubmit;
	/**
	 * profilePicUrl starts empty, and validateForm treats an empty value as no picture.
	 */
	String profilePicUrl = "", empId = "", uploadedPicPath = "";
	/**
	 * hasChanges drives the back-press warning, submitted marks a successful save, and isAdmin
	 * picks the admin requests that carry empId.
	 */
	boolean hasChanges, submitted, isAdmin;

	private void fetchUserInfo() {
		// A user's own info uses action id 9, and the admin view of empId uses 10. onItemChanged
		// handles both.
		if (!isAdmin) new UserInfoListener(this, 9);
		else new ControlledUserInfoRequest(this, empId, 10);
	}

	public void finishWithResult(int resultCode) {
		setResult(resultCode);
		finish();
	}

	private void showPicInstructions() {
		findViewById(R.id.rl_pic_inst).setVisibility(View.VISIBLE);
		findViewById(R.id.fl_image).setVisibility(View.GONE);
	}

	private void showPicImage() {
		findViewById(R.id.rl_pic_inst).setVisibility(View.GONE);
		findViewById(R.id.fl_image).setVisibility(View.VISIBLE);
	}

	String kycStatus = "";

	private void loadUserInfo(JSONObject adminUserInfo) {
		try {
			// The admin view takes the JSON it is given. Otherwise the cached user_info preference
			// is read, and "{}" is used when it is absent, which leaves every field blank.
			userInfo = isAdmin ? adminUserInfo : new JSONObject(prefs.getString("user_info", "{}"));
			kycStatus = AppUtils.jsonStringOrEmpty(userInfo, "kyc_status");

			profilePicUrl = AppUtils.jsonStringOrEmpty(userInfo, "profile_pic_url");
			address = AppUtils.jsonObjectOrNull(userInfo, "address");

			// An empty address marks a new one, and submitDetails then posts instead of putting.
			if (address == null) {
				address = new JSONObject();
			}
		} catch (JSONException e) {
			Log.e("setKYCVariables", e.getMessage());
		}
	}

	private void showProfilePic() {
		// A null or empty URL shows the upload instructions in place of the image.
		if (profilePicUrl != null && !profilePicUrl.isEmpty()) {
			Picasso.get().load(profilePicUrl).placeholder(R.drawable.ic_placeholder).into(ivPic);

			showPicImage();
		} else showPicInstructions();

		layoutUploadPic.setOnClickListener(this);
	}

	private void disableField(EditText editText) {
		editText.setClickable(false);
		// All five flags are set so the field can be neither focused, typed into nor clicked.
		editText.setFocusableInTouchMode(false);
		editText.setFocusable(false);
		editText.setCursorVisible(false);
		editText.setEnabled(false);
	}

	private void disableEditing() {

		disableField(etDob);
		disableField(etAddress1);
		disableField(etAddress2);
		disableField(etCity);
		disableField(etDistrict);
		disableField(etState);
		disableField(etCountry);
		disableField(etPinCode);
		findViewById(R.id.iv_edit).setVisibility(View.GONE);
		btnSubmit.setEnabled(false);
		btnSubmit.setBackgroundColor(getResources().getColor(R.color.hep_accent_disabled));

	}

	private void populateViews() {
		showProfilePic();
		String dob = AppUtils.jsonStringOrEmpty(userInfo, "dob");

		// Stored dates are yyyy-MM-dd and are shown as dd/MM/yyyy with the day first.
		// submitDetails converts them back.
		dob = AppUtils.reformatDate(dob, "yyyy-MM-dd", "dd/MM/yyyy");
		etDob.setText(dob);
		etDob.setOnClickListener(this);
		etAddress1.setText(AppUtils.jsonStringOrEmpty(address, "address_line1"));
		etAddress2.setText(AppUtils.jsonStringOrEmpty(address, "address_line2"));
		etCity.setText(AppUtils.jsonStringOrEmpty(address, "city"));
		etDistrict.setText(AppUtils.jsonStringOrEmpty(address, "district"));
		etState.setText(AppUtils.jsonStringOrEmpty(address, "state"));
		etCountry.setText(AppUtils.jsonStringOrEmpty(address, "country"));
		etPinCode.setText(AppUtils.jsonStringOrEmpty(address, "pin_code"));

		btnSubmit.setOnClickListener(this);
		findViewById(R.id.iv_edit).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_full_name)).setText(
				AppUtils.jsonStringOrEmpty(userInfo, "name"));
		((TextView) findViewById(R.id.tv_email)).setText(
				AppUtils.jsonStringOrEmpty(userInfo, "email_id"));

		// A status that isBooleanFlag accepts locks the form. Otherwise the submit button takes
		// its state from the current contents.
		if (KycStatusFragment.isBooleanFlag(kycStatus))
			disableEditing();
		else
			validateForm();

		// Only "1" and "2" get a label. Any other status leaves tv_status as the layout defines
		// it.
		if (kycStatus.equalsIgnoreCase("1")) {
		
			TextView label = (TextView) findViewById(R.id.tv_status);
			label.setText("Ongoing verification");
			label.setBackground(getResources().getDrawable(R.drawable.kyc_pending_bg));
			label.setTextColor(getResources().getColor(R.color.hep_orange));
			label.setVisibility(View.VISIBLE);

		} else if (kycStatus.equalsIgnoreCase("2")) {
			
			TextView label = (TextView) findViewById(R.id.tv_status);
			label.setText("Upload again !");
			label.setBackground(getResources().getDrawable(R.drawable.kyc_failed_bg));
			label.setTextColor(getResources().getColor(R.color.hep_red));
			label.setVisibility(View.VISIBLE);


		}

	}

	private void openProfilePic(View v) {
		ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, v, "Profile Pic");
		Intent intent = new Intent(this, ImageActivity.class);
		intent.putExtra("tittle", "Profile Pic");
		
		// A URL ending in "pdf" opens through PdfOpener. Any other URL opens ImageActivity with a
		// shared-element transition named "Profile Pic".
		if (profilePicUrl != null) {
			if (profilePicUrl.endsWith("pdf")) {
				PdfOpener.openPdf(this, profilePicUrl);
				return;
			}
			intent.putExtra("url", profilePicUrl);
			ContextCompat.startActivity(this, intent, options.toBundle());
		}
	}

	private void openImageCropper() {
		Intent i = new Intent(this, ImageCropperActivity.class);
		i.putExtra("type", "image_bill");
		// The current millis make each id distinct. Request code 1 is matched by case 1 in
		// onActivityResult.
		i.putExtra("id", "request" + AppUtils.nowMillis());
		startActivityForResult(i, 1);
	}

	private void submitDetails() {

		if (validateForm()) {
			String action = "post", uniqueId = "";
			// An address with any key counts as saved already: its address_id goes out with a put.
			// Otherwise a post goes out with an empty id.
			if (address.keys().hasNext()) {
				uniqueId = AppUtils.jsonStringOrEmpty(address, "address_id");
				action = "put";
			}
			String dob = etDob.getText().toString();
			// This is the reverse of the conversion in populateViews: dd/MM/yyyy back to
			// yyyy-MM-dd.
			dob = AppUtils.reformatDate(dob, "dd/MM/yyyy", "yyyy-MM-dd");
			// The dialog is dismissed when action 2 replies.
			progressDialog = ProgressDialog.show(
					activity, activity.getString(R.string.message_please_wait), "", true
			);
			new AddressSaveCallback(this, etAddress1.getText().toString(),
					etAddress2.getText().toString(),
					etCity.getText().toString(),
					etDistrict.getText().toString(),

					etState.getText().toString(),
					etCountry.getText().toString(),
					etPinCode.getText().toString(),
					dob, 2, action, uniqueId, empId

			);
		}
	}

	private boolean isAdult(String dob) {
		long dobInMillies = AppUtils.parseDateToMillis(dob, "dd/MM/yyyy");
		final Calendar minDate = Calendar.getInstance();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(dobInMillies);
		// minDate keeps the current time of day, so the birth instant is compared with the exact
		// moment 18 years ago. Someone born 17 years and 364 days ago fails.
		minDate.set(Calendar.YEAR, minDate.get(Calendar.YEAR) - 18);

		return c.getTimeInMillis() <= minDate.getTimeInMillis();

	}

	private boolean validateForm() {
		boolean val = true;
		// An empty date fails validation but hides the age error. That error appears only for a
		// filled date under 18.
		if (etDob.getText().toString().isEmpty())
			val = false;


		if (etDob.getText().toString().isEmpty() || isAdult(etDob.getText().toString())) {
			findViewById(R.id.tv_dob_error).setVisibility(View.GONE);
		} else {
			val = false;
			findViewById(R.id.tv_dob_error).setVisibility(View.VISIBLE);
		}
		if (etAddress1.getText().toString().isEmpty())
			val = false;
		// Both address lines are required, and so are the other address fields.
		if (etAddress2.getText().toString().isEmpty())
			val = false;
		if (etCity.getText().toString().isEmpty())
			val = false;
		if (etCountry.getText().toString().isEmpty())
			val = false;
		if (etState.getText().toString().isEmpty())
			val = false;
		if (etDistrict.getText().toString().isEmpty())
			val = false;
		if (etPinCode.getText().toString().isEmpty())
			val = false;
		// A profile picture is also required before submitting.
		if (profilePicUrl.isEmpty())
			val = false;

		// The button mirrors the result on every call, so each text change refreshes it.
		btnSubmit.setEnabled(val);
		btnSubmit.setBackgroundColor(
				getResources().getColor(val ? R.color.hep_accent : R.color.hep_accent_disabled)
		);

		return val;
	}

	@Override
	public void onTagAdded(String dateString, int pickerId) {
	}

	@Override
	public void onTagRemoved(String dateString, int pickerId) {
		// Case 1 matches the id that the et_dob click passes to showDatePicker. A date under 18
		// leaves the field unchanged and shows a toast.
		switch (pickerId) {
			case 1:

				if (isAdult(dateString)) {
					etDob.setText(dateString);
					hasChanges = true;
					validateForm();
				} else {
					Toast.makeText(this, getString(R.string.age_18_years), Toast.LENGTH_SHORT)
							.show();
				}
				break;

		}
	}

	public void showDatePicker(int pickerId) {
		// The picker allows dates from 0 millis up to now and preselects the current date of
		// birth, or today when the field is empty.
		long currentTime = System.currentTimeMillis(), minDate = 0L;
		long selectedDate = currentTime;
		if (!etDob.getText().toString().isEmpty()) {
			selectedDate = AppUtils.parseDateToMillis(etDob.getText().toString(), "dd/MM/yyyy");
		}

		DatePickerFragment.newInstance(
				pickerId, minDate, AppUtils.nowMillis(), selectedDate
		).show(getFragmentManager(), "dob");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case 1: {
				// The cropper returns the path in "file". A user uploads through
				// ProfilePicRequest, and an admin uses KycDocumentUploader as "photo" for empId.
				// Both reply as action 132.
				if (data != null && data.hasExtra("file")) {
					uploadedPicPath = data.getStringExtra("file");
					if (!isAdmin) new ProfilePicRequest(this, 132, uploadedPicPath);
					else new KycDocumentUploader(this, 132, uploadedPicPath, "photo", empId, "");
				}
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// With unsaved edits, leaving needs a confirmation and then ends with RESULT_CANCELED.
		if (hasChanges) {
			androidx.appcompat.app.AlertDialog.Builder b = new androidx.appcompat.app.AlertDialog.Builder(this);
			b.setTitle("Are you sure?");
			b.setMessage("Changes will be lost. Are you sure you want to go back?");
			b.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					finishWithResult(RESULT_CANCELED);
				}
			});
			b.setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
				}
			});
			b.show();
		} else super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.iv_cross:
				showPicInstructions();
				break;

			case R.id.et_dob:
				showDatePicker(1);
				break;

			case R.id.btn_submit:
				submitDetails();
				break;

			case R.id.rl_upload_pic:
				if (profilePicUrl != null && !profilePicUrl.isEmpty()) {
					openProfilePic(view);
					break;
				}
				// without a picture, tapping the upload area picks a new one
			case R.id.iv_edit:
				openImageCropper();
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_personal_details);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		JSONObject adminUserInfo = null;
		// The assignment both sets and tests isAdmin. A userInfo extra that fails to parse leaves
		// adminUserInfo null.
		if (isAdmin = (getIntent().getBooleanExtra("isAdmin", false))) {
			empId = getIntent().getStringExtra("emp_id");
			try {
				adminUserInfo = new JSONObject(getIntent().getStringExtra("userInfo"));
			} catch (JSONException ignored) {
			}
		}
		layoutUploadPic = (RelativeLayout) findViewById(R.id.rl_upload_pic);
		ivPic = (ImageView) findViewById(R.id.iv_pic);
		etDob = (EditText) findViewById(R.id.et_dob);
		etAddress1 = (EditText) findViewById(R.id.et_address1);
		etAddress2 = (EditText) findViewById(R.id.et_address2);
		etCity = (EditText) findViewById(R.id.et_city);
		etState = (EditText) findViewById(R.id.et_state);
		etDistrict = (EditText) findViewById(R.id.et_district);
		etCountry = (EditText) findViewById(R.id.et_country);

		etPinCode = (EditText) findViewById(R.id.et_pin_code);
		btnSubmit = (Button) findViewById(R.id.btn_submit);

		// populateViews reads userInfo, address, kycStatus and profilePicUrl, so loadUserInfo must
		// run first.
		loadUserInfo(isAdmin ? adminUserInfo : null);
		populateViews();

		// Watchers are added after populateViews so the initial setText calls do not set
		// hasChanges. etDob has no watcher, so date changes go through onTagRemoved instead.
		etAddress1.addTextChangedListener(this);
		etAddress2.addTextChangedListener(this);
		etCity.addTextChangedListener(this);
		etState.addTextChangedListener(this);
		etDistrict.addTextChangedListener(this);
		etCountry.addTextChangedListener(this);
		etPinCode.addTextChangedListener(this);
		etPinCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				// The lookup runs when a non-empty pin field loses focus, and its reply arrives as
				// action 3.
				if (!b && !etPinCode.getText().toString().isEmpty()) {
					new PincodeLookupTask(
							PersonalDetailsActivity.this, PersonalDetailsActivity.this,
							etPinCode.getText().toString(), 3, true
					);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		UiUtils.ignore(PersonalDetailsActivity.class.getSimpleName());
	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

	}

	@Override
	public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		// Clearing a field to empty does not mark a change, but the form is still revalidated.
		if (charSequence.length() > 0) hasChanges = true;
		validateForm();
	}

	@Override
	public void afterTextChanged(Editable editable) {

	}

	@Override
	public void onTagUpdated(String itemId, int id, String cbJson) {

	}

	@Override
	public void onItemChanged(Object model, int actionId) {
		// The cast assumes every callback passes an ApiResponse.
		ApiResponse response = (ApiResponse) model;
		switch (actionId) {
			case 132:
				if (response.getStatusCode() == 200) {
					// The picked file counts once the server has taken it, also when the answer
					// carries no photo_url.
					profilePicUrl = uploadedPicPath;
					try {
						JSONObject body = new JSONObject(response.getResponseBody());
						// photo_url from the body replaces the local path. If parsing fails, the
						// local path stays and the image is not redrawn.
						profilePicUrl = body.getString("photo_url");
						showProfilePic();
					} catch (JSONException ignored) {
					}
					// Revalidation is skipped on a locked form, so its disabled button stays
					// disabled.
					if (!KycStatusFragment.isBooleanFlag(kycStatus))
						validateForm();
					Toast.makeText(this, response.getMessage(), Toast.LENGTH_SHORT).show();
					// Reloading refreshes the cached user info after the upload.
					fetchUserInfo();
					return;
				}
				// A failed upload breaks out of the switch to the toast at the end.
				break;

			case 2: // SAVE ADDRESS RESP
				if (response.getStatusCode() == 200) {
					submitted = true;
					try {
						progressDialog.dismiss();
					} catch (Exception ignored) {
					}
					// After finishing, the break still reaches the closing toast.
					finishWithResult(RESULT_OK);
				} else {
					try {
						progressDialog.dismiss();
					} catch (Exception ignored) {
					}
				}
				break;

			case 9:
			case 10:
				// A non-200 reply returns without a toast.
				if (response.getStatusCode() == 200) {
					try {
						JSONObject body = new JSONObject(response.getResponseBody());
						if (actionId == 9) {
							// The own-info reply stores user_info, and loadUserInfo(null) then
							// reparses it from the preference. The views are not refilled.
							prefs.edit().putString(
									"user_info", AppUtils.jsonStringOrEmpty(body, "user_info")
							).apply();
							loadUserInfo(null);
							if (submitted) {
								try {
									progressDialog.dismiss();
								} catch (Exception ignored) {
								}
								finishWithResult(RESULT_OK);
							}
						} else {
							// For the admin view, the reply body itself is the user info.
							userInfo = body;
							loadUserInfo(userInfo);
						}
					} catch (JSONException ignored) {
					}
				}
				return;

			case 3: // PINCODE LOOKUP RESP
				if (response.getStatusCode() == 200) {
					try {
						JSONObject body = new JSONObject(response.getResponseBody());
						JSONArray array = AppUtils.jsonArrayOrNull(body, "records");
						if (array != null && array.length() > 0) {
							// The first record fills district and city, both from districtname.
							// The state is recased, so "STATE NAME" becomes "State name", and the
							// country is set to "India".
							JSONObject record = array.getJSONObject(0);
							etDistrict.setText(AppUtils.jsonStringOrNull(record, "districtname"));

							String state = AppUtils.jsonStringOrNull(record, "statename");

							state = state.substring(0, 1).toUpperCase() +
									state.substring(1).toLowerCase();
							etState.setText(state);
							etCity.setText(AppUtils.jsonStringOrNull(record, "districtname"));
							etCountry.setText("India");
						}
						// Any exception here, such as a missing statename, is ignored, and the
						// method returns without a toast.
						return;
					} catch (Exception ignored) {
					}
				}
				return;

			default:
				return;
		}
		// This is reached only by break: from case 132 on failure and from case 2 on either
		// outcome.
		Toast.makeText(this, response.getMessage(), Toast.LENGTH_SHORT).show();
	}
}
