/*
 * Shows the signed-in user's profile read-only, rendering it from a JSON string cached in the
 * "user_info" preference and then loading the user extra fields into a fragment. onCreate binds
 * the views and calls loadUserInfo, which fills the fields and ends by starting an
 * ExtraFieldLoader. Its reply comes back through onItemChanged with request type 31, which adds
 * the extra-fields fragment and fills it a second later. Screens opened from onClick report back
 * through onActivityResult, which may start further requests whose replies also arrive in
 * onItemChanged, told apart by the request type each was created with. A type 9 reply rewrites the
 * cached preference and re-runs loadUserInfo, so the whole screen, fragment included, is rebuilt
 * from the new data.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.fragments.ExtraFieldsFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.framework.ui.widget.CircleTransformation;
import com.melrodex.framework.ui.widget.ReadOnlyTextBoxView;
import com.melrodex.models.ExtraFieldModel;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;
import com.squareup.picasso.Picasso;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.request.ExtraFieldLoader;
import app.request.EmailVerificationRequest;
import app.request.UserInfoListener;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Acts as its own listener for clicks, request callbacks and the extra-fields fragment, so one
 * instance handles the buttons, the response types and the fragment's field events.
 */
public class UserInfoActivity extends EverythingDotMe
        implements ItemChangeListener, ExtraFieldsFragment.DependentFieldListener, View.OnClickListener {

    ImageView profileImage;
    TextView nameText;
    TextView vpaText;
    TextView emailText;
    ReadOnlyTextBoxView firstNameView;
    ReadOnlyTextBoxView lastNameView;
    ReadOnlyTextBoxView genderView;
    ReadOnlyTextBoxView dobView;
    ReadOnlyTextBoxView emailView;
    ReadOnlyTextBoxView phoneView;
    ReadOnlyTextBoxView kycView;
    ReadOnlyTextBoxView orgView;
    ReadOnlyTextBoxView regDateView;
    ReadOnlyTextBoxView balanceView;
    Button updateProfileButton;
    RelativeLayout progressLayout;
    Toolbar toolbar;
    /**
     * Replaced on every loadUserInfo call by a fresh parse of the cached preference.
     */
    JSONObject userInfo;
    ReadOnlyTextBoxView middleNameView;
    Button changePasswordButton;
    /**
     * Set from a type 31 reply; loadExtraFields builds the fragment only when this is non-null and
     * non-empty.
     */
    private ArrayList<ExtraFieldModel> extraFieldList = new ArrayList<>();
    /**
     * Raw extra_fields JSON text taken from the cached user info and fed to the fragment after it
     * is attached; stays null when the key is missing.
     */
    private String extraFieldsValue;

    public UserInfoActivity() {
        new ArrayList<>(Arrays.asList(new String[]{"Male", "Female", "Other", PREFER_NOT_TO_SAY}));
    }

    /**
     * The content view must be set before bindViews, and bindViews must run before loadUserInfo,
     * because loading writes straight into the bound fields and would otherwise hit null views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aa_layout_user_info);
        toolbar = (Toolbar) findViewById(R.id.toolbar_melrodex);
        setSupportActionBar(toolbar);
        ((TextView) toolbar.findViewById(R.id.tv_title)).setText(getString(R.string.title_profile));
        toolbar.findViewById(R.id.iv_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        bindViews();
        loadUserInfo();
    }



    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(UserInfoActivity.class.getSimpleName());
    }

    /**
     * Each clickable view here is routed to this activity's onClick, which tells them apart by
     * view id.
     */
    private void bindViews() {
        profileImage = (ImageView) findViewById(R.id.iv_user);
        nameText = findViewById(R.id.tv_name);
        vpaText = findViewById(R.id.tv_vpa);
        emailText = findViewById(R.id.tv_email);
        firstNameView = findViewById(R.id.rotb_first_name);
        middleNameView = findViewById(R.id.rotb_middle_name);
        lastNameView = findViewById(R.id.rotb_last_name);
        genderView = findViewById(R.id.rotb_gender);
        dobView = findViewById(R.id.rotb_dob);
        emailView = findViewById(R.id.rotb_email);
        phoneView = findViewById(R.id.rotb_phone);
        kycView = findViewById(R.id.rotb_kyc);
        orgView = findViewById(R.id.rotb_org);
        regDateView = findViewById(R.id.rotb_reg_date);
        balanceView = findViewById(R.id.rotb_curr_bal);
        updateProfileButton = findViewById(R.id.btn_update_profile);
        changePasswordButton = findViewById(R.id.btn_change_password);
        progressLayout = findViewById(R.id.rl_progress);
        kycView.setOnClickListener(this);
        emailView.setOnClickListener(this);
        changePasswordButton.setOnClickListener(this);
        updateProfileButton.setOnClickListener(this);
    }

    /**
     * Parses the cached JSON, fills the header and field views, decides the email warning, then
     * starts the extra-field fetch; it runs from onCreate and again after each successful type 9
     * refresh.
     */
    public void loadUserInfo() {

        try {
            // An unset preference yields the empty default, which the JSONObject constructor
            // rejects with a JSONException, so the catch below logs it and nothing on the screen
            // is filled or fetched.
            userInfo = new JSONObject(prefs.getString("user_info", ""));
            final String profileImageUrl = MelrodexUtils.jsonStringOrEmpty(userInfo, "profile_pic_url");
            final FrameLayout initialsLayout = (FrameLayout) findViewById(R.id.fl_profile_pic_placeholder);
            // With a picture URL the image is loaded, circle-cropped and the initials placeholder
            // hidden; otherwise the placeholder shows the user's initials instead.
            if (profileImageUrl != null && !profileImageUrl.isEmpty()) {
                Picasso.get()
                        .load(profileImageUrl)
                        .transform(new CircleTransformation())
                        .placeholder(R.drawable.profile_icon)
                        .into(profileImage);
                initialsLayout.setVisibility(View.GONE);
            } else {
                initialsLayout.setVisibility(View.VISIBLE);
                ((TextView) initialsLayout.findViewById(R.id.tv_initials))
                        .setText(MelrodexUtils.getUserInitials(UserInfoActivity.this));
            }

            prefs.getBoolean("admin", false);
            // The VPA line shows only when the key exists, its value is neither empty nor the
            // literal text "null", and upi_registered is true; any failed check hides the line.
            if (userInfo.has("user_vpa") && !"null".equals(userInfo.getString("user_vpa")) && !userInfo.getString("user_vpa").isEmpty() &&
                    MelrodexUtils.jsonBooleanOrFalse(userInfo, "upi_registered")) {
                vpaText.setVisibility(View.VISIBLE);
                vpaText.setText(MelrodexUtils.jsonStringOrNull(userInfo, "user_vpa"));
            } else {
                vpaText.setVisibility(View.GONE);
            }

            // Missing parts are left out of the name.
            String title = MelrodexUtils.jsonStringOrEmpty(userInfo, "title");
            // With title "Dr", first name "A" and last name "B" this gives "Dr. A B"; trim removes
            // the leading or trailing space left when the first or last name is empty.
            String fullName = ((title.isEmpty() ? "" : title + ". ") + MelrodexUtils.jsonStringOrEmpty(userInfo, "first_name") + " " + MelrodexUtils.jsonStringOrEmpty(userInfo, "last_name")).trim();
            nameText.setText(fullName);
            emailText.setText(MelrodexUtils.jsonStringOrNull(userInfo, "email_id"));
            firstNameView.setText(MelrodexUtils.jsonStringOrNull(userInfo, "first_name"));
            middleNameView.setText(MelrodexUtils.jsonStringOrNull(userInfo, "middle_name"));
            lastNameView.setText(MelrodexUtils.jsonStringOrNull(userInfo, "last_name"));
            String genderText = MelrodexUtils.jsonStringOrNull(userInfo, "gender");
            // The server code is matched in any case, so "pns" or "PNS" both display as the Prefer
            // not to say label. A null gender is shown as is.
            genderText = PNS_CODE.equalsIgnoreCase(genderText)?PREFER_NOT_TO_SAY:genderText;
            genderView.setText(genderText);
            // Extension and number are joined with no separator, e.g. "+91" and "9876543210" give
            // "+919876543210". A missing extension is left out.
            phoneView.setText(MelrodexUtils.jsonStringOrEmpty(userInfo, "mobile_extension") + MelrodexUtils.jsonStringOrNull(userInfo, "mobile_number"));
            emailView.setText(MelrodexUtils.jsonStringOrNull(userInfo, "email_id"));
            dobView.setText(MelrodexUtils.jsonStringOrNull(userInfo, "dob"));
            String kycStatus=MelrodexUtils.jsonStringOrNull(userInfo, "kyc_status");
            kycView.setText(SmsConstants.statusLabels.get(kycStatus));
            orgView.setText(MelrodexUtils.jsonStringOrNull(userInfo, "org_name"));
            balanceView.setText(MelrodexUtils.jsonStringOrNull(userInfo, "balance"));
            String regDate = MelrodexUtils.jsonStringOrNull(userInfo, "date_registered");
            // Only the text before the first space is shown, so a "<date> <time>" value shows just
            // its date part, and a value without spaces is shown whole.
            regDateView.setText(regDate != null ? regDate.split(" ")[0] : null);
            extraFieldsValue = MelrodexUtils.jsonStringOrNull(userInfo, "extra_fields");

            // The flag is compared as text ignoring case, so "true" or "TRUE" clear the warning,
            // while false, a missing key or any other value show it.
            if("true".equalsIgnoreCase(MelrodexUtils.jsonStringOrNull(userInfo, "is_email_verified"))){
                emailView.hideError();
            }
            else {
                emailView.setWarning(getResources().getString(R.string.email_not_verfied));
                emailView.setErrorDrawable(getResources().getDrawable(R.drawable.aa_warning_fill));
                // Registering this activity here is what sends taps on the warning's error views
                // into onClick's tv_error and iv_error branch.
                emailView.setErrorClickListener(this);
            }
            vpaText.setOnClickListener(this);
            // Started on every load, so a type 9 refresh also fetches the extra fields again and
            // rebuilds the fragment.
            fetchUserInfo();

        } catch (Exception je) {
            Log.e("user info",Log.getStackTraceString(je));
        }
    }

    public void openChangePassword() {
        Intent changePasswordIntent = new Intent(this, ChangePasswordActivity.class);
        // onActivityResult has no case for 171, so whatever this screen returns leaves the profile
        // as it is.
        startActivityForResult(changePasswordIntent, 171);
    }

    public void openKyc() {
        Intent kycIntent = new Intent(this, DocumentKYCActivity.class);
        startActivity(kycIntent);
    }

    public void openProfileEdit() {
        Intent profileEditIntent = new Intent(this, UserInfoEditActivity.class);
        // A RESULT_OK for code 6 makes onActivityResult request fresh user info with type 9, whose
        // reply re-renders this screen.
        startActivityForResult(profileEditIntent, 6);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rotb_kyc:
                openKyc();
                break;
            case R.id.btn_change_password:
                openChangePassword();
                break;
            case R.id.btn_update_profile:
                openProfileEdit();
                break;
            case R.id.tv_vpa:
                UiUtils.copyTextWithMessage(UserInfoActivity.this, getString(R.string.hint_account_name), vpaText.getText().toString(), getString(R.string.msg_vpa_copied));
                break;
            case R.id.tv_error:
            case R.id.iv_error:
                // the error views carry the id of the field they belong to as tag
                int viewId = (Integer) view.getTag();
                // Only the email field's error opens the verification prompt, whose result arrives
                // as request code 5; other ids do nothing.
                switch (viewId) {
                    case R.id.rotb_email:
                        startActivityForResult(new Intent(this, EmailVerifyAlertActivity.class), 5);
                        break;
                }
                break;
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void fetchUserInfo() {
        // The 31 passed here is the request type that onItemChanged matches to handle the
        // extra-field reply.
        new ExtraFieldLoader(this, "user", false, 31);
    }


    @Override
    public void onItemChanged(Object item, int requestType) {
        // 31: extra fields, 9: user info, 4: verification email
        if (requestType == 31) {
            // Non-200 replies are ignored, and the branch returns early so the checks for other
            // types are skipped; an exception while reading the fields leaves the previous list
            // and fragment untouched.
            ApiResponse responseHelper = (ApiResponse) item;
            if (responseHelper.getStatusCode() == 200) {
                try {
                    extraFieldList = responseHelper.getExtraFields();
                    loadExtraFields();
                } catch (Exception e) {

                }
            }
            return;
        }
        if(requestType == 9) {
            ApiResponse responseHelper = (ApiResponse) item;
            if (responseHelper.getStatusCode() == 200) {
                try {
                    JSONObject responseBody = new JSONObject(responseHelper.getResponseBody());
                    JSONObject apiUserInfo = MelrodexUtils.jsonObjectOrNull(responseBody, "user_info");
                    // has_role is stored only when present, so a reply without it keeps the
                    // previously saved role.
                    String hasRole = MelrodexUtils.jsonStringOrNull(apiUserInfo, "has_role");
                    if (hasRole != null) {
                        prefs.edit().putString("has_role", hasRole).apply();
                    }
                    // The cached preference is overwritten before loadUserInfo runs, because
                    // loadUserInfo reads only from that preference and not from the reply.
                    prefs.edit().putString("user_info", MelrodexUtils.jsonStringOrNull(responseBody,"user_info")).apply();
                    if (apiUserInfo != null) {
                        ((MelrodexApplication) getApplication()).setUserInfo(apiUserInfo);
                    }
                    loadUserInfo();

                } catch (Exception je){

                }
            }
        }
        // Ends the progress overlay shown when the verification request was sent from
        // onActivityResult code 5, and shows the server's message whether the request succeeded or
        // failed.
        if(requestType == 4){
            ApiResponse apiResponse= (ApiResponse) item;
            if (apiResponse.getStatusCode()==200){
                hideProgress();
            }
            hideProgress();
            Toast.makeText(this,apiResponse.getMessage(),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A null or empty list leaves any fragment already on screen as it is.
     */
    private void loadExtraFields() {
        if (extraFieldList != null && extraFieldList.size() > 0) {
            showExtraFieldsFragment();
            // Fragment commits are applied asynchronously, so the refresh waits a second for the
            // tagged fragment to be attached; if it still isn't found then, the refresh does
            // nothing.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshExtraFieldsFragment();
                }
            }, 1000);
        }
    }

    /**
     * Any fragment already tagged "extra" is removed first so repeated loads replace rather than
     * stack; the new one is added into ll_parent under the same tag that
     * refreshExtraFieldsFragment looks up.
     */
    private void showExtraFieldsFragment() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            try {
                if (fm.findFragmentByTag("extra") != null) {
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.remove(fm.findFragmentByTag("extra"));
                    transaction.commit();
                }
            } catch (Exception ex) {
            }
            // The list is reordered with EXTRAFIELD_INDEX_ORDER_AND_SECTION before being handed to
            // the fragment.
            ExtraFieldsFragment fragment = ExtraFieldsFragment.newInstanceForCall(ExtraFieldModel.getExtraFieldsList(extraFieldList, ExtraFieldModel.EXTRAFIELD_INDEX_ORDER_AND_SECTION), false, false);
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.ll_parent, fragment, "extra");
            transaction.commit();
        } catch (Exception ex) {
        }
    }

    /**
     * Fills the attached fragment from the raw JSON saved during loadUserInfo, then disables its
     * fields so they are display-only; nothing happens when the fragment or the JSON is missing.
     */
    private void refreshExtraFieldsFragment() {
        try {
            ExtraFieldsFragment fragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
            if (fragment != null && extraFieldsValue != null) {
                fragment.populateFromJson(extraFieldsValue, null);
                fragment.setFieldsEnabled(false);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * No action is needed because the fragment's fields are disabled after they are filled.
     */
    @Override
    public void onFieldValueChanged(String fieldName, String fieldValue, String type) {

    }

    @Override
    public int getFieldCount() {
        return 7;
    }

    /**
     * Codes 2 and 3 copy the returned "mobile" or "email" extra into the field on RESULT_OK; they
     * read from data directly, so a RESULT_OK without an Intent would throw.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2:
                if (resultCode == RESULT_OK) {
                    String updatedPhone = data.getStringExtra("mobile");
                    phoneView.setText(updatedPhone);
                }
                break;
            case 3:
                if (resultCode == RESULT_OK) {
                    String updatedEmail = data.getStringExtra("email");
                    emailView.setText(updatedEmail);
                }
                break;
            case 5:
                if (resultCode == RESULT_OK) {
                    // The saved melrodex-cid, or an empty string when unset, is sent with request
                    // type 4; the overlay stays visible until the type 4 reply hides it.
                    String userCid = prefs.getString("melrodex-cid", "");
                    showProgress();
                    new EmailVerificationRequest(this, userCid, 4);
                }
                break;
            case 6:
                if(resultCode == RESULT_OK){
                    // The reply arrives in onItemChanged as type 9, which saves the new user info
                    // and reloads the screen.
                    new UserInfoListener(this, 9);
                }

        }

    }

    private void hideProgress(){
        progressLayout.setVisibility(View.GONE);
    }

    private void showProgress(){
        progressLayout.setVisibility(View.VISIBLE);
    }

    public static String PREFER_NOT_TO_SAY = "Prefer not to say";
    /**
     * Server gender code, compared ignoring case in loadUserInfo and replaced by PREFER_NOT_TO_SAY
     * for display.
     */
    public static String PNS_CODE = "PNS";
}
