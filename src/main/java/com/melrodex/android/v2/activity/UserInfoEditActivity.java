/*
 * Presents the signed-in user's stored profile for editing and sends the edits back through
 * request objects that report to this activity by integer code. loadProfile reads a user-info JSON
 * object from preferences and fills the inputs. It then asks for extra-field definitions, whose
 * response (code 31) adds an extra-fields fragment and later fills it from the stored extra_fields
 * JSON. Taps route through onClick to pickers, other screens and the submit path, and those
 * screens report back through onActivityResult with codes 2, 3, 7 and 8. Network results arrive in
 * onItemChanged, and hasChanges, set by the text watcher, decides whether leaving asks for
 * confirmation.
 */
package com.melrodex.android.v2.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.fragments.DatePickerFragment;
import com.melrodex.android.v2.fragments.ExtraFieldsFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.framework.ui.widget.CircleTransformation;
import com.melrodex.models.ExtraFieldModel;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.NetworkUtil;
import com.melrodex.utils.PdfOpener;
import com.melrodex.utils.PrefsUtils;
import com.melrodex.utils.UiUtils;
import com.squareup.picasso.Picasso;

import app.constants.SmsConstants;
import app.callbacks.ItemChangeListener;
import app.callbacks.TagListener;
import app.category.ApiResponse;
import app.request.ControlledUserInfoRequest;
import app.request.EditUserInfoRequest;
import app.request.ExtraFieldLoader;
import app.request.ProfilePicRequest;
import app.request.UserInfoListener;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own text watcher, click listener and request callback, so every registered input,
 * button and request reports back into the methods below.
 */
public class UserInfoEditActivity extends EverythingDotMe implements TextWatcher, ItemChangeListener, ExtraFieldsFragment.DependentFieldListener, View.OnClickListener, TagListener {

    /**
     * Set by afterTextChanged and by mobile or email results; initViews clears it after the first
     * fill because the programmatic setText calls in loadProfile also fire the watcher.
     */
    boolean hasChanges;
    boolean isAdmin;
    boolean finishOnSave;
    Button submitButton;
    /**
     * Holds the raw value from stored info or from the gender picker; submitForm turns the
     * preferNotToSay label into preferNotToSayCode before sending.
     */
    String gender = "";
    ImageView profilePicView;
    ImageView photoUploadButton;
    TextInputLayout firstNameLayout, lastNameLayout, middleNameLayout, genderLayout, dobLayout;
    TextInputEditText firstNameInput, middleNameInput, lastNameInput, genderInput, dobInput;
    TextInputEditText mobileInput, kycStatusInput, emailInput, orgInput, dateRegInput, balanceInput;
    RelativeLayout progressLayout;
    /**
     * Raw kyc_status string compared against "0" in applyEditability; if the stored value is
     * absent, that comparison throws and the catch in loadProfile logs it, leaving the name,
     * gender and date fields as laid out.
     */
    String kycStatus;

    Toolbar toolbar;

    String profilePicUrl;
    String controlledUserId;

    /**
     * Stored extra_fields string; it can only be pushed into the fragment once that fragment
     * exists, which happens after the definitions response.
     */
    private String extraFieldsJson;

    /**
     * Replaced by the definitions from response 31; an empty list means no extra-fields fragment
     * is added.
     */
    private ArrayList<ExtraFieldModel> extraFields = new ArrayList<>();
    ArrayList<String> genderList = new ArrayList<>(Arrays.asList("Male", "Female", "Other", preferNotToSay));
    /**
     * The label and its code: loadProfile shows the label when the stored code matches ignoring
     * case, and submitForm sends the code only when the label matches exactly.
     */
    public static String preferNotToSay = "Prefer not to say";
    public static String preferNotToSayCode = "PNS";
    JSONObject userInfoJson;

    /**
     * Removes any fragment already tagged "extra" so a second definitions response does not stack
     * two copies, then adds a fresh one under the same tag that every other lookup uses. Commits
     * run later on the main thread, so the fragment cannot be found by tag straight away; the
     * one-second delayed lookups run after it. Any exception leaves the screen without the
     * fragment.
     */
    private void showExtraFieldsFragment() {
        try {
            FragmentManager fragMan = getSupportFragmentManager();
            try {
                if (fragMan.findFragmentByTag("extra") != null) {
                    FragmentTransaction fragTrans = fragMan.beginTransaction();
                    fragTrans.remove(fragMan.findFragmentByTag("extra"));
                    fragTrans.commit();
                }
            } catch (Exception ignored) {
            }
            // Orders the definitions with the index-order-and-section key before handing them to
            // the fragment.
            ArrayList<ExtraFieldModel> fields = ExtraFieldModel.getExtraFieldsList(extraFields, ExtraFieldModel.EXTRAFIELD_INDEX_ORDER_AND_SECTION);

            final ExtraFieldsFragment fragment = ExtraFieldsFragment.newInstanceForCall(fields, false, false);
            FragmentTransaction fragTrans = fragMan.beginTransaction();
            fragTrans.add(R.id.ll_parent, fragment, "extra");
            fragTrans.commit();
        } catch (Exception ignored) {
        }
    }

    /**
     * Checks every required field instead of stopping at the first, so both errors show at once;
     * only first name and date of birth are required. Example: empty first name and a filled date
     * set the first-name error, clear the date error and return false.
     */
    private boolean validateForm() {
        boolean isValid = true;
        if (firstNameInput.getText().toString().trim().isEmpty()) {
            firstNameLayout.setError("Please fill this field");
            isValid = false;
        } else firstNameLayout.setError("");

        if (dobInput.getText().toString().trim().isEmpty()) {
            dobLayout.setError("Please fill this field");
            isValid = false;
        } else dobLayout.setError("");

        return isValid;
    }

    /**
     * Looks the fragment up one second later; if it is not there yet, as when called from
     * applyEditability before definitions arrive, nothing happens. When called from the 31
     * response, this runs after the value load posted just before it with the same delay, so the
     * fields end up enabled after loadExtraFieldValues disables them.
     */
    private void scheduleExtraFieldsEnable() {
        final FragmentManager fragMan = getSupportFragmentManager();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ExtraFieldsFragment fragment = (ExtraFieldsFragment) fragMan.findFragmentByTag("extra");
                if (fragment != null) {
                    fragment.setFieldsEnabled(true);
                }
            }
        }, 1000);
    }

    /**
     * Unlocks the name, gender and date fields as a group; configureEditText then decides per
     * field whether taps type or open a picker.
     */
    private void enableFields() {
        firstNameLayout.setEnabled(true);
        lastNameLayout.setEnabled(true);
        middleNameLayout.setEnabled(true);
        genderLayout.setEnabled(true);
        dobLayout.setEnabled(true);

        configureEditText(firstNameInput);
        configureEditText(lastNameInput);
        configureEditText(genderInput);
        configureEditText(dobInput);
        configureEditText(middleNameInput);
    }

    /**
     * Any status other than "0" (ignoring case) unlocks the personal fields; email and mobile each
     * need their own permission regardless of status. The extra-fields enable is scheduled in
     * every case.
     */
    private void applyEditability() {
        if (!kycStatus.equalsIgnoreCase("0")) {
            enableFields();
        }

        if (PrefsUtils.hasPermission(this, "edit_email_id")) {
            configureEditText(emailInput);
        }
        if (PrefsUtils.hasPermission(this, "edit_mobile_number")) {
            configureEditText(mobileInput);
        }
        scheduleExtraFieldsEnable();
    }

    /**
     * Wires the field to onClick and sets its focus mode by id.
     */
    private void configureEditText(EditText view) {
        int viewId = view.getId();

        view.setClickable(true);
        view.setOnClickListener(this);

        // These fields open pickers or other screens instead of taking typed input
        if (viewId == dobInput.getId() || viewId == genderInput.getId() || viewId == mobileInput.getId() || viewId == emailInput.getId()) {
            // Without focus the tap cannot raise a keyboard, so it reaches onClick and opens the
            // picker or update screen.
            view.setFocusableInTouchMode(false);
            view.setFocusable(false);
            view.setCursorVisible(false);
        } else {
            view.setFocusableInTouchMode(true);
            view.setFocusable(true);
            view.setCursorVisible(true);
        }

        view.setEnabled(true);

        // setCompoundDrawableTintList exists from API 23 onward; passing null removes any tint on
        // the field's drawables.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            view.setCompoundDrawableTintList(null);
        }
    }

    /**
     * Returns quietly when the fragment or the stored JSON is missing. After loading, the fields
     * are locked; scheduleExtraFieldsEnable is what unlocks them again.
     */
    private void loadExtraFieldValues() {
        try {
            final ExtraFieldsFragment fragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
            if (fragment == null || extraFieldsJson == null) return;
            fragment.loadExtraFields(extraFieldsJson, null);
            fragment.setFieldsEnabled(false);
        } catch (Exception ignored) {
        }
    }

    /**
     * Refreshes user info after a picture upload: a normal user through code 9, an admin through
     * code 10 for controlledUserId, with results delivered to onItemChanged under that code.
     */
    private void launchVerification() {
        if (!isAdmin) {
            new UserInfoListener(this, 9);
        } else {
            new ControlledUserInfoRequest(this, controlledUserId, 10);
        }
    }

    private void hideProgress() {
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * Binds the views, attaches listeners, then fills them from stored data.
     */
    private void initViews() {

        profilePicView = findViewById(R.id.iv_user);
        photoUploadButton = findViewById(R.id.iv_photo_upload);

        firstNameLayout = findViewById(R.id.til_first_name);
        lastNameLayout = findViewById(R.id.til_last_name);
        middleNameLayout = findViewById(R.id.til_middle_name);
        genderLayout = findViewById(R.id.til_gender);
        dobLayout = findViewById(R.id.til_dob);
        TextInputLayout emailLayout = findViewById(R.id.til_email);
        TextInputLayout mobileLayout = findViewById(R.id.til_mobile);
        TextInputLayout kycStatusLayout = findViewById(R.id.til_kyc_status);
        TextInputLayout orgNameLayout = findViewById(R.id.til_org);
        TextInputLayout dateRegisteredLayout = findViewById(R.id.til_date_reg);
        TextInputLayout currBalanceLayout = findViewById(R.id.til_curr_balance);

        submitButton = findViewById(R.id.btn_submit);

        firstNameInput = findViewById(R.id.edit_first_name);
        lastNameInput = findViewById(R.id.edit_last_name);
        middleNameInput = findViewById(R.id.edit_middle_name);
        genderInput = findViewById(R.id.edit_gender);
        dobInput = findViewById(R.id.edit_dob);

        mobileInput = findViewById(R.id.edit_mobile);
        kycStatusInput = findViewById(R.id.edit_kyc_status);
        emailInput = findViewById(R.id.edit_email);
        orgInput = findViewById(R.id.edit_org);
        dateRegInput = findViewById(R.id.edit_date_reg);
        balanceInput = findViewById(R.id.edit_curr_balance);

        // These are the inputs whose edits count toward hasChanges.
        lastNameInput.addTextChangedListener(this);
        middleNameInput.addTextChangedListener(this);
        genderInput.addTextChangedListener(this);
        dobInput.addTextChangedListener(this);
        mobileInput.addTextChangedListener(this);
        kycStatusInput.addTextChangedListener(this);
        emailInput.addTextChangedListener(this);
        orgInput.addTextChangedListener(this);
        dateRegInput.addTextChangedListener(this);
        balanceInput.addTextChangedListener(this);

        submitButton.setOnClickListener(this);

        dobInput.setOnClickListener(this);
        genderInput.setOnClickListener(this);
        mobileInput.setOnClickListener(this);
        emailInput.setOnClickListener(this);
        photoUploadButton.setOnClickListener(this);
        profilePicView.setOnClickListener(this);

        progressLayout = findViewById(R.id.rl_progress);

        // Must come before the reset on the next line; the fill fires the watcher, and without the
        // reset back would always prompt.
        loadProfile();
        hasChanges = false;
    }

    /**
     * Does nothing for a null or empty list; otherwise adds the fragment and fills its values from
     * extraFieldsJson one second later.
     */
    private void showExtraFieldsIfAny() {
        if (extraFields != null && extraFields.size() > 0) {
            showExtraFieldsFragment();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadExtraFieldValues();
                }
            }, 1000);
        }
    }

    /**
     * A null or empty URL swaps in a placeholder showing the user's initials; otherwise Picasso
     * loads the URL cropped to a circle, showing the default icon while it loads.
     */
    private void loadProfilePic() {
        final FrameLayout profilePicPlaceHolder = findViewById(R.id.fl_profile_pic_placeholder);

        if (profilePicUrl == null || profilePicUrl.isEmpty()) {
            profilePicView.setVisibility(View.GONE);
            profilePicPlaceHolder.setVisibility(View.VISIBLE);

            TextView tvUserInitails = profilePicPlaceHolder.findViewById(R.id.tv_initials);
            tvUserInitails.setText(MelrodexUtils.getUserInitials(this));

        } else {
            profilePicView.setVisibility(View.VISIBLE);
            Picasso.get()
                    .load(profilePicUrl)
                    .transform(new CircleTransformation())
                    .placeholder(R.drawable.profile_icon)
                    .into(profilePicView);
            profilePicPlaceHolder.setVisibility(View.GONE);
        }
    }

    /**
     * A null URL does nothing. A URL ending in "pdf" goes to PdfOpener instead of the image
     * viewer; otherwise the image screen opens with a shared-element transition from the tapped
     * view.
     */
    private void openProfilePic(View view) {
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, view, "Profile Pic");
        Intent intent = new Intent(this, ImageActivity.class);
        intent.putExtra("tittle", "Profile Pic");

        if (profilePicUrl != null) {

            if (profilePicUrl.endsWith("pdf")) {
                PdfOpener.openPdf(this, profilePicUrl);
            } else {
                intent.putExtra("url", profilePicUrl);
                ContextCompat.startActivity(this, intent, options.toBundle());
            }
        }
    }

    private void openGenderSelection() {
        // The chosen value comes back in onActivityResult under code 8.
        startActivityForResult(new Intent(this, GenderSelectionDialogActivity.class), 8);
    }

    /**
     * Offered only when a picture already exists; onClick goes straight to the cropper otherwise.
     */
    private void showPhotoOptions() {
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(R.layout.layout_profile_photo_change);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(true);

        TextView deletePhotoView = dialog.findViewById(R.id.tv_delete_photo);
        TextView choosePhotoView = dialog.findViewById(R.id.tv_choose_photo);

        // Deleting goes through a yes/no confirmation whose buttons are handled by the two
        // listener classes.
        deletePhotoView.setOnClickListener(v -> {
            dialog.dismiss();
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Delete Profile Picture");
            alert.setMessage("Are you sure you want to delete the profile picture?");
            alert.setPositiveButton("Yes", new UserInfoEditOnClickListener(this));
            alert.setNegativeButton("No", new UserInfoEditCancelListener(this));
            alert.create().show();
        });

        // Choosing a new photo runs the same cropper path as a first upload.
        choosePhotoView.setOnClickListener(v -> {
            dialog.dismiss();
            openImageCropper();
        });

        dialog.show();
    }

    private void clearFormErrors() {

    }

    @Override
    public void onTagAdded(String inputtedData, int inputId) {

    }

    @Override
    public void onTagUpdated(String inputtedData, int inputId, String oldData) {

    }

    /**
     * Only the date-of-birth id writes into a field; removals for other ids are ignored.
     */
    @Override
    public void onTagRemoved(String removedData, int inputId) {
        if (inputId == R.id.edit_dob) {
            dobInput.setText(removedData);
        }
    }

    /**
     * Sets the layout and toolbar before initViews so its lookups find the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aa_layout_user_info_edit);

        toolbar = findViewById(R.id.toolbar_melrodex);
        setSupportActionBar(toolbar);
        ((TextView) toolbar.findViewById(R.id.tv_title)).setText(getString(R.string.update_profile));

        ImageView toolbarHomeView = (ImageView) toolbar.findViewById(R.id.iv_home);
        toolbarHomeView.setImageResource(R.drawable.aa_cross_dark);
        // The cross goes through onBackPressed so the unsaved-changes prompt applies to it too.
        toolbar.findViewById(R.id.iv_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        initViews();
    }

    /**
     * The id is "request" followed by the current milliseconds, giving each crop its own id; the
     * result returns under code 7.
     */
    private void openImageCropper() {
        Intent intent = new Intent(this, ImageCropperActivity.class);
        intent.putExtra("type", "image_personal");
        intent.putExtra("id", "request" + MelrodexUtils.nowMillis());
        startActivityForResult(intent, 7);
    }

    public void finishWithResult(int result) {
        setResult(result);
        finish();
    }

    /**
     * Checks connectivity first, then the extra fields, then the required inputs, and sends only
     * when all pass. The response arrives in onItemChanged under code 1.
     */
    private void submitForm() {
        if (!NetworkUtil.isConnected(this)) {
            Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show();
            return;
        }

        final ExtraFieldsFragment extraFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
        boolean isExtraValid = true;
        if (extraFragment != null) {
            String[] fieldsData = extraFragment.collectFieldValues();
            // A null first element from the fragment marks the extra fields as incomplete, but
            // only when definitions exist; a null array counts as valid.
            if (extraFields != null && extraFields.size() > 0 && fieldsData != null && fieldsData[0] == null) {
                isExtraValid = false;
                View focusView = extraFragment.rootView;
            }
        }

        // The extra-fields fragment is added only after the definitions response (31) returns
        // 200 with at least one field. Without it the profile is sent without extra fields.
        if (!isExtraValid || !validateForm()) {
            // Because the extra check comes first in the condition, validateForm is skipped when
            // it fails, so the name and date errors are not refreshed on that pass.
            Toast.makeText(this, "Please fill all fields", Toast.LENGTH_SHORT).show();
            return;
        }

        clearFormErrors();

        // Names are trimmed and the date is sent as shown; gender is sent as "PNS" only for the
        // exact preferNotToSay label, and extra values are collected again, or null when there is
        // no fragment.
        new EditUserInfoRequest(this, null, firstNameInput.getText().toString().trim(), middleNameInput.getText().toString().trim(), lastNameInput.getText().toString().trim(), preferNotToSay.equals(gender) ? preferNotToSayCode : gender, dobInput.getText().toString(), extraFragment == null ? null : extraFragment.collectFieldValues(), 1);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Fires for programmatic setText as well as typing, which is why callers that fill fields must
     * manage hasChanges themselves.
     */
    @Override
    public void afterTextChanged(Editable s) {
        hasChanges = true;
    }

    /**
     * Each step runs in order inside one try; an exception stops the remaining steps and only
     * logs, so later fields, the definitions request and editability may be skipped.
     */
    public void loadProfile() {
        try {
            userInfoJson = PrefsUtils.getUserInfoFromPrefs(this, "melrodex_pref");

            profilePicUrl = MelrodexUtils.jsonStringOrEmpty(userInfoJson, "profile_pic_url");

            loadProfilePic();

            kycStatus = MelrodexUtils.jsonStringOrNull(userInfoJson, "kyc_status");

            "true".equalsIgnoreCase(MelrodexUtils.jsonStringOrNull(userInfoJson, "is_email_verified"));
            // Read from the inherited preferences, defaulting to false when the key is absent.
            isAdmin = prefs.getBoolean("admin", false);

            firstNameInput.setText(MelrodexUtils.jsonStringOrNull(userInfoJson, "first_name"));
            middleNameInput.setText(MelrodexUtils.jsonStringOrNull(userInfoJson, "middle_name"));
            lastNameInput.setText(MelrodexUtils.jsonStringOrNull(userInfoJson, "last_name"));
            gender = MelrodexUtils.jsonStringOrNull(userInfoJson, "gender");
            // The raw "PNS" code is shown as its label, but the gender field keeps the raw code. A
            // missing gender leaves the field empty.
            genderInput.setText(preferNotToSayCode.equalsIgnoreCase(gender) ? preferNotToSay : gender);
            String mobileExtension = MelrodexUtils.jsonStringOrNull(userInfoJson, "mobile_extension");
            // The extension is prefixed directly with no separator, for example "+1" and "5550100"
            // show as "+15550100"; a missing extension adds nothing.
            mobileInput.setText((mobileExtension == null ? "" : mobileExtension) + MelrodexUtils.jsonStringOrNull(userInfoJson, "mobile_number"));
            emailInput.setText(MelrodexUtils.jsonStringOrNull(userInfoJson, "email_id"));
            dobInput.setText(MelrodexUtils.jsonStringOrNull(userInfoJson, "dob"));
            // This local hides the field of the same name; the field was already set above.
            String kycStatus = MelrodexUtils.jsonStringOrNull(userInfoJson, "kyc_status");
            // Shows the label mapped from the raw status, not the status itself.
            kycStatusInput.setText(SmsConstants.statusLabels.get(kycStatus));
            orgInput.setText(MelrodexUtils.jsonStringOrNull(userInfoJson, "org_name"));
            balanceInput.setText(MelrodexUtils.jsonStringOrNull(userInfoJson, "balance"));
            String dateRegistered = MelrodexUtils.jsonStringOrNull(userInfoJson, "date_registered");
            // Keeps only the text before the first space, dropping any time part; a missing value
            // shows empty.
            dateRegInput.setText(dateRegistered == null ? "" : dateRegistered.split(" ")[0]);

            extraFieldsJson = MelrodexUtils.jsonStringOrNull(userInfoJson, "extra_fields");
            // Definitions are requested on every load; their response drives the extra-fields
            // fragment.
            loadExtraFieldDefinitions();
            applyEditability();
        } catch (Exception e) {
            Log.e("setProfile", Log.getStackTraceString(e));
        }
    }

    /**
     * With changes, asks first; confirming ends the screen through finishWithResult(RESULT_OK).
     * Without changes, back behaves normally.
     */
    @Override
    public void onBackPressed() {
        if (hasChanges) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Are you sure?");
            builder.setMessage("Unsaved changes will be lost. Are you sure you want to go back?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finishWithResult(RESULT_OK);
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            builder.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(UserInfoEditActivity.class.getSimpleName());
    }

    @Override
    public int getFieldCount() {
        return 7;
    }

    @Override
    public void onFieldValueChanged(String inputtedData, String fieldData, String extField) {

    }

    /**
     * The picker allows dates from 0 milliseconds to now and starts on the current date of birth,
     * parsed as yyyy-MM-dd, or on today when the field is empty.
     */
    public void showDobPicker(int inputId) {
        long maxDate = System.currentTimeMillis();
        long defaultDate = System.currentTimeMillis();
        long minDate = 0;

        if (!dobInput.getText().toString().isEmpty()) {
            String date = dobInput.getText().toString();
            defaultDate = MelrodexUtils.parseDateToMillis(date, "yyyy-MM-dd");
        }

        final DatePickerFragment fragment = DatePickerFragment.newInstance(inputId, minDate, maxDate, defaultDate, "yyyy-MM-dd");
        fragment.attachActivity(this);
        fragment.show(getFragmentManager(), "dob");
    }

    public void loadExtraFieldDefinitions() {
        // Asks for the "user" definitions; the answer arrives in onItemChanged under 31.
        new ExtraFieldLoader(this, "user", 31);
    }

    /**
     * Routes each registered view by id to its action.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                submitForm();
                break;
            case R.id.edit_dob:
                showDobPicker(R.id.edit_dob);
                break;
            case R.id.edit_gender:
                openGenderSelection();
                break;
            case R.id.iv_photo_upload:
                // With no picture there is nothing to delete, so the cropper opens directly;
                // otherwise the options sheet offers delete or replace.
                if (profilePicUrl == null || profilePicUrl.isEmpty()) {
                    openImageCropper();
                } else {
                    showPhotoOptions();
                }
                break;
            case R.id.edit_mobile:
                // Mobile and email are changed on their own screens and return under codes 2 and
                // 3.
                startActivityForResult(new Intent(this, UpdateMobileActivity.class), 2);
                break;
            case R.id.edit_email:
                startActivityForResult(new Intent(this, UpdateEmailActivity.class), 3);
                break;
            case R.id.iv_user:
                openProfilePic(v);
                break;
        }
    }

    /**
     * Handles the photo and gender results first, then falls through to the mobile and email
     * branch, which returns early for every other code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 7) {
            // Only keeps the cropped file when the "file" extra is present; the picture on screen
            // is redrawn only after the upload response under 132.
            if (data != null && data.hasExtra("file")) {
                profilePicUrl = data.getStringExtra("file");
                clearFormErrors();

                // Admins get the new file stored in profilePicUrl but no upload request.
                if (!isAdmin)
                    new ProfilePicRequest(this, 132, profilePicUrl);
            }
        } else if (requestCode == 8 && resultCode == RESULT_OK) {
            String selectedGender = data.getStringExtra("result");
            if (selectedGender != null && !selectedGender.isEmpty()) {
                // Setting the text fires the watcher, so a gender choice also sets hasChanges.
                genderInput.setText(selectedGender);
                gender = genderInput.getText().toString();
            }
        }

        EditText editText = null;
        String extraName = null;
        if (requestCode == 2) {
            // A cancelled mobile or email screen leaves the field unchanged.
            if (resultCode != RESULT_OK) {
                return;
            }
            editText = mobileInput;
            extraName = "mobile";
        } else if (requestCode == 3) {
            if (resultCode != RESULT_OK) {
                return;
            }
            editText = emailInput;
            extraName = "email";
        } else return;
        // The extra key matches the code: "mobile" for 2, "email" for 3.
        editText.setText(data.getStringExtra(extraName));
        hasChanges = true;
    }

    /**
     * Dispatches by the code each request was created with; the 132 check is separate from the
     * chain above.
     */
    @Override
    public void onItemChanged(Object item, int requestCode) {
        if (requestCode == 31) {
            ApiResponse response = (ApiResponse) item;
            if (response.getStatusCode() == 200) {
                try {
                    // Replaces the definitions, adds the fragment, and schedules the enable after
                    // the value load, in that order.
                    extraFields = response.getExtraFields();
                    showExtraFieldsIfAny();
                    scheduleExtraFieldsEnable();
                } catch (Exception ignored) {
                }
            }
        } else if (requestCode == 9) {
            ApiResponse response = (ApiResponse) item;
            if (response.getStatusCode() == 200) {
                try {

                    JSONObject userResponse = new JSONObject(response.getResponseBody());
                    JSONObject user = userResponse.getJSONObject("user_info");

                    MelrodexUtils.jsonArrayOrNull(user, "cards");

                    JSONObject userInfo = MelrodexUtils.jsonObjectOrNull(userResponse, "user_info");

                    // The role is saved only when present, keeping any earlier value otherwise.
                    String hasRole = MelrodexUtils.jsonStringOrNull(userInfo, "has_role");
                    if (hasRole != null) prefs.edit().putString("has_role", hasRole).apply();

                    prefs.edit().putString("user_info", MelrodexUtils.jsonStringOrNull(userResponse, "user_info")).apply();

                    if (userInfo != null) {
                        ((MelrodexApplication) getApplication()).setUserInfo(userInfo);
                    }

                    // Re-fills the form from stored data; unlike initViews, hasChanges is not
                    // reset here, so the re-filled inputs leave it set.
                    loadProfile();
                    if (finishOnSave)
                        finishWithResult(RESULT_OK);
                } catch (Exception ignored) {
                }
            }
        } else if (requestCode == 4) {
            ApiResponse response = (ApiResponse) item;
            if (response.getStatusCode() == 200) {
                hideProgress();
            }
            hideProgress();
            Toast.makeText(this, response.getMessage(), Toast.LENGTH_SHORT).show();
        } else if (requestCode == 1) {
            try {
                ApiResponse response = (ApiResponse) item;
                // On success the screen closes with RESULT_OK; the server message is shown in
                // either case.
                if (response.getStatusCode() == 200) {
                    setResult(RESULT_OK);
                    finish();
                }
                hideProgress();
                Toast.makeText(this, response.getMessage(), Toast.LENGTH_SHORT).show();
            } catch (Exception ignored) {
            }
        } else if (requestCode == 156) {
            ApiResponse response = (ApiResponse) item;
            int code = response.getStatusCode();
            Toast.makeText(this, response.getMessage(), Toast.LENGTH_SHORT).show();
            // A successful delete clears the URL so the initials placeholder returns.
            if (code == 200) {
                profilePicUrl = null;
                loadProfilePic();
            }
        }

        if (requestCode == 132) {
            ApiResponse response = (ApiResponse) item;
            // On success the new URL is read from the response body and redrawn; a JSON error
            // skips the redraw but still shows the message and refreshes user info.
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject data = new JSONObject(response.getResponseBody());
                    profilePicUrl = data.getString("profile_pic_url");
                    loadProfilePic();
                } catch (JSONException ignored) {
                }
                Toast.makeText(UserInfoEditActivity.this, response.getMessage(), Toast.LENGTH_SHORT).show();
                launchVerification();
            } else {
                Toast.makeText(UserInfoEditActivity.this, response.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
