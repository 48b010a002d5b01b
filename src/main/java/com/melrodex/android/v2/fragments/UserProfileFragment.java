/*
 * Shows the user's profile and keeps it in step with the server. The form is filled from a
 * user_info JSON string cached in the host activity's preferences, and a refresh fetches fresh
 * user info and extra-field definitions. Network requests are created with this fragment and a
 * request code, and onItemChanged handles their results by code: 31 for extra fields, 9 for user
 * info, 1 for a save and 4 for email verification. The screen switches between a read-only view
 * mode and an edit mode. Entering edit mode needs the child fragment tagged "extra", and saving
 * sends its values with the name, gender and birth-date fields. Mobile, email, verification and
 * password changes open separate activities, and onActivityResult handles the mobile, email and
 * verification results.
 */
package com.melrodex.android.v2.fragments;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.ChangePasswordActivity;
import com.melrodex.android.v2.activity.EmailVerifyAlertActivity;
import com.melrodex.android.v2.activity.UpdateEmailActivity;
import com.melrodex.android.v2.activity.UpdateMobileActivity;
import com.melrodex.android.v2.adapters.SpinnerStringAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.ExtraFieldModel;
import com.melrodex.utils.CustomDialogBuilder;
import com.melrodex.utils.AppUtils;
import com.melrodex.utils.NetworkUtil;
import com.melrodex.utils.UiUtils;

import app.constants.SmsConstants;
import app.callbacks.ItemChangeListener;
import app.callbacks.TagListener;
import app.category.ApiResponse;
import app.request.EditUserInfoRequest;
import app.request.EmailVerificationRequest;
import app.request.ExtraFieldLoader;
import app.request.UserInfoListener;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, refresh, dialog and request callback, so every handler below shares the
 * view fields bound in onCreateView; those fields stay null until that method has run.
 */
public class UserProfileFragment extends Fragment implements View.OnClickListener , ItemChangeListener, ExtraFieldsFragment.DependentFieldListener, CustomDialogBuilder.PositionedDialogShowCallback, TagListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Holds the fragment most recently created by newInstance(), until that fragment is destroyed;
     * constructing it any other way leaves this unchanged.
     */
    public static UserProfileFragment instance;
    /**
     * Spinner label for the gender the server stores as preferNotToSayCode; loadUserInfo maps the
     * code to this label for display, and the save handler maps the label back to the code.
     */
    public static String preferNotToSay  = "Prefer not to say";
    public static String preferNotToSayCode  = "PNS";
    ImageView mobileChangeIcon, emailChangeIcon;
    TextView userNameView, genderLabel, vpaView ;
    TextView updateInfoView, changePasswordView, saveInfoView, emailVerifyView, cancelInfoView;
    RelativeLayout progressLayout;
    LinearLayout saveLayout, updateLayout;
    ScrollView scrollView;
    EditText firstNameEdit, middleNameEdit, lastNameEdit, mobileEdit, emailEdit, dobEdit;
    EditText kycStatusEdit, orgEdit, balanceEdit, dateRegEdit;
    Spinner genderSpinner;
    TextInputLayout firstNameLayout, dobLayout;
    public SwipeRefreshLayout refreshLayout;
    String kycStatus;
    /**
     * The order here fixes the spinner positions, with Male at 0 and the prefer-not-to-say label
     * at 3, and getPosition in loadUserInfo looks a gender string up in this same list.
     */
    ArrayList<String> genderOptions;
    SpinnerStringAdapter genderAdapter;
    /**
     * Set by the spinner's selection callback, so it holds the label that is shown, not the server
     * code.
     */
    String selectedGender;
    /**
     * True from onCreateView until the first selection callback, which uses it to grey the spinner
     * once a selected item view exists.
     */
    boolean genderInitialized;
    /**
     * Derived in loadUserInfo from is_email_verified; showViewMode reads it to decide whether the
     * verify link is shown.
     */
    private boolean emailVerified;
    /**
     * The raw extra_fields value from the cached user info, which applyExtraFieldValues passes
     * into the child fragment.
     */
    private String extraFieldsJson;

    /**
     * Field definitions from the latest code 31 response; showExtraFields adds the child fragment
     * only when this list is non-empty.
     */
    ArrayList<ExtraFieldModel> extraFieldsList = new ArrayList<>();

    public UserProfileFragment() {
        genderOptions = new ArrayList<String>(Arrays.asList("Male", "Female", "Other", preferNotToSay));
    }

    /**
     * Replaces the static instance on each call, so it tracks the newest fragment made this way.
     */
    public static UserProfileFragment newInstance() {
        instance = new UserProfileFragment();

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_user_profile, container, false);

        // Set before the adapter and listener are attached, so the first onItemSelected takes the
        // disable branch.
        genderInitialized = true;

        progressLayout = view.findViewById(R.id.rl_progress);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipy_refresh);
        refreshLayout.setColorSchemeResources(R.color.accent);
        refreshLayout.setOnRefreshListener(this);

        // Posting defers the refresh until the layout is attached, so the indicator can show;
        // onRefresh then starts both network loads.
        refreshLayout.post(new Runnable() {
            public void run() {
                refreshLayout.setRefreshing(true);
                onRefresh();
            }
        });

        userNameView = view.findViewById(R.id.tv_user_name);
        vpaView = view.findViewById(R.id.tv_user_vpa);
        firstNameEdit = view.findViewById(R.id.edit_first_name);
        middleNameEdit = view.findViewById(R.id.edit_middle_name);
        lastNameEdit = view.findViewById(R.id.edit_last_name);
        mobileEdit = view.findViewById(R.id.edit_mobile);
        emailEdit = view.findViewById(R.id.edit_email);
        genderSpinner = view.findViewById(R.id.spinner_gender);
        dobEdit = view.findViewById(R.id.edit_dob);
        genderLabel = view.findViewById(R.id.tv_gender);
        saveLayout = view.findViewById(R.id.ll_save);
        updateLayout = view.findViewById(R.id.ll_update);
    	scrollView = view.findViewById(R.id.sv_root);
    	firstNameLayout = view.findViewById(R.id.til_first_name);
    	TextInputLayout lastNameLayout = view.findViewById(R.id.til_last_name);
        dobLayout = view.findViewById(R.id.til_dob);
        LinearLayout extraFieldsHolder = view.findViewById(R.id.ll_parent);
        kycStatusEdit = view.findViewById(R.id.edit_kyc_status);
        orgEdit = view.findViewById(R.id.edit_org);
        balanceEdit = view.findViewById(R.id.edit_curr_balance);
        dateRegEdit = view.findViewById(R.id.edit_date_reg);
        updateInfoView = view.findViewById(R.id.tv_update_info);
        changePasswordView = view.findViewById(R.id.tv_change_password);
        saveInfoView = view.findViewById(R.id.tv_save_info);
        cancelInfoView = view.findViewById(R.id.tv_cancel_info);
        mobileChangeIcon = view.findViewById(R.id.iv_mobile_change);
        emailChangeIcon = view.findViewById(R.id.iv_email_change);
        emailVerifyView = view.findViewById(R.id.tv_email_verfiy);

        updateInfoView.setOnClickListener(this);
        saveInfoView.setOnClickListener(this);
        cancelInfoView.setOnClickListener(this);
        mobileChangeIcon.setOnClickListener(this);
        emailChangeIcon.setOnClickListener(this);
        emailVerifyView.setOnClickListener(this);
        dobEdit.setOnClickListener(this);
        changePasswordView.setOnClickListener(this);

        // Without an activity the adapter stays null and the spinner gets no items.
        if(getActivity() != null) {
            genderAdapter = new SpinnerStringAdapter(getActivity(), genderOptions);
        }
        genderSpinner.setAdapter(genderAdapter);

        // The grey-text step needs a selected item view; if there is none yet, its exception is
        // swallowed and only the enabled and clickable flags change, so the selection callback
        // repeats the step.
        disableGenderSpinner(genderSpinner);

        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                int position, long id) {
                    // The position indexes genderOptions directly, which holds because the adapter
                    // is built from that list.
                    selectedGender = genderOptions.get(position);

                    if(genderInitialized) {
                        disableGenderSpinner(genderSpinner);
                    }
                    genderInitialized  = false;
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // do nothing
                }
            });

    	// Fills the form from cached prefs at once, before the posted refresh brings back fresh
    	// data.
    	loadUserInfo();
        // Returns true for every event, so the field consumes all touches and never takes focus. A
        // lift switches the parent ProfileFragment's pager to page index 2 and does nothing under
        // any other parent.
        kycStatusEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP){
                    if(getParentFragment() instanceof ProfileFragment)
                        ((ProfileFragment)getParentFragment()).viewPager.setCurrentItem(2);
                }
                return true;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(UserProfileFragment.class.getSimpleName());
    }

    /**
     * Only buttonStyle 1 is handled: the positive button is rewired to just dismiss the dialog,
     * replacing any listener it had, and other styles are left as built.
     */
    @Override
    public void onDialogShowAt(AlertDialog dialog, View contentView, int dialogType, int buttonStyle) {
        if (buttonStyle == 1) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }
    }

    @Override
    public void onItemChanged(Object item, int requestCode) {
        // The request code routes the result. A non-200 result for code 31 is ignored, and any
        // failure while reading or showing the fields is swallowed, which leaves the previous list
        // and fragment in place.
        if (requestCode == 31) {
            ApiResponse response = (ApiResponse) item;
            if (response.getStatusCode() == 200) {

                try {
                    extraFieldsList = response.getExtraFields();
                    // load extra fields
                    showExtraFields();

                }
                catch (Exception e) {

                }

            }
        }else {
            try {
                // The code 1 branch ends in a return on both paths, so the checks for codes 4 and
                // 9 below are reached only for other codes. An exception in this branch, such as a
                // failed cast, also returns silently.
                if (requestCode == 1) {
                    ApiResponse response = (ApiResponse) item;

                    if (response.getStatusCode() == 200) {
                        // reload extra fields and user info
                        showViewMode();

                        // After a successful save, both loads are issued again after 500 ms, the
                        // same pair onRefresh starts, so the form shows what the server stored.
                        // The overlay is hidden and the message toasted whatever the status.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                new ExtraFieldLoader(UserProfileFragment.this, "user", 31);
                                new UserInfoListener(UserProfileFragment.this, 9);
                            }
                        }, 500);
                    }

                    hideProgress();
                    Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (Exception e) {
                return;
            }

            // This is the result of the EmailVerificationRequest sent from onActivityResult. The
            // overlay shown there is hidden and the server message is toasted whatever the status.
            if (requestCode == 4) {
                ApiResponse response = (ApiResponse) item;

                if (response.getStatusCode() == 200) {
                    hideProgress();
                }
                hideProgress();
                Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_SHORT).show();

            } else if (requestCode == 9) {
                // Prefs must be written before loadUserInfo, because that method reads "user_info"
                // back from prefs rather than from this response. The refresh indicator stops once
                // the response has been handled.
                ApiResponse response = (ApiResponse) item;
                if (response.getStatusCode() == 200) {
                    try {
                        // The body is parsed again from the raw text. getJSONObject throws when
                        // user_info is missing or is not an object, and the catch below then skips
                        // every pref write and the form reload.
                        JSONObject data = new JSONObject(((ApiResponse) item).getResponseBody());
                        AppUtils.jsonArrayOrNull(data.getJSONObject("user_info"), "cards");
                        JSONObject userInfo = AppUtils.jsonObjectOrNull(data, "user_info");
                        String userRole = AppUtils.jsonStringOrNull(userInfo, "has_role");
                        SharedPreferences prefs = null;
                        // Prefs and the application-wide copy are updated only when the host is an
                        // EverythingDotMe; otherwise the form is not reloaded either.
                        if (getActivity() != null && getActivity() instanceof EverythingDotMe) {
                            prefs = ((EverythingDotMe) getActivity()).prefs;
                            if (userRole != null) {
                                prefs.edit().putString("has_role", userRole).apply();
                            }

                            // Stores the user_info object as text under the same key loadUserInfo
                            // reads back.
                            prefs.edit().putString("user_info", AppUtils.jsonStringOrNull(data, "user_info")).apply();

                            if (userInfo != null) {
                                ((MelrodexApplication) getActivity().getApplication()).setUserInfo(userInfo);
                            }

                            loadUserInfo();

                            refreshLayout.setRefreshing(false);

                        }
                    } catch (Exception e) {

                    }
                }
                // Reached after any code 9 status, including parse failures, so the indicator
                // stops either way.
                refreshLayout.setRefreshing(false);
            }
        }

    }

    private void hideProgress() {
        progressLayout.setVisibility(View.GONE);
    }

    private void showProgress() {
        progressLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Depends on loadUserInfo having set extraFieldsJson and on the tagged child fragment already
     * existing. It fills that fragment and locks it to match view mode, and errors are swallowed.
     */
    private void applyExtraFieldValues() {

        try {
            
            ExtraFieldsFragment extraFieldsFragment = (ExtraFieldsFragment) getChildFragmentManager().findFragmentByTag("extra");
            if (extraFieldsFragment != null && extraFieldsJson != null ) {
                extraFieldsFragment.loadExtraFields(extraFieldsJson, null);
                extraFieldsFragment.setFieldsEnabled(false);
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Nothing happens when the list is null or empty, so no fragment tagged extra is added and the
     * update button stays inert.
     */
    private void showExtraFields() {

        // load extra fields if present
        if (extraFieldsList != null && extraFieldsList.size() > 0) {
            showExtraFieldsFragment();

            Handler handler = new Handler();

            // commit() runs the add later, so filling in values is deferred by one second to give
            // the new fragment time to be found by its tag.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    applyExtraFieldValues();
                }
            }, 1000);
        }
    }

    /**
     * Keeps at most one fragment tagged extra by removing the old one before adding a new one into
     * ll_parent. The new fragment is built from the list as ordered by
     * ExtraFieldModel.getExtraFieldsList.
     */
    private void showExtraFieldsFragment(){

        try {
            FragmentManager manager = getChildFragmentManager();
            FragmentTransaction transaction;
            
            try{
                if(manager.findFragmentByTag("extra")!=null){
                    transaction = manager.beginTransaction();
                    transaction.remove(manager.findFragmentByTag("extra"));
                    transaction.commit();
                }
            }catch(Exception e){
            }

            ExtraFieldsFragment extraFieldsFragment = ExtraFieldsFragment.newInstanceForCall(ExtraFieldModel.getExtraFieldsList(extraFieldsList, ExtraFieldModel.EXTRAFIELD_INDEX_ORDER_AND_SECTION),false,false);

            transaction = manager.beginTransaction();
            transaction.add(R.id.ll_parent, extraFieldsFragment,"extra");
            transaction.commit();
        }catch(Exception e){

        }

    }

    @Override
    public void onFieldValueChanged(String changedFieldName, String changedFieldUuid, String newValue) {

    }

    @Override
    public void onTagAdded(String uuid, int tagType) {

    }

    @Override
    public void onTagRemoved(String uuid, int tagType) {

        // Only R.id.edit_dob is handled, and uuid must have at least three slash-separated parts
        // or the indexing throws.
        if(tagType == R.id.edit_dob){

            String a[]=uuid.split("/");

            // Reverses the part order, so DD/MM/YYYY becomes YYYY-MM-DD.
            String finalDate = a[2] + "-" + a[1] + "-" + a[0];
            dobEdit.setText(finalDate);
        }
    }

    @Override
    public void onTagUpdated(String uuid, int tagType, String updatedValue) {

    }

    /**
     * Reads the values from the user_info string in the host's prefs, not from any response, so
     * callers must store new data there first. The host must be an EverythingDotMe or the cast
     * throws.
     */
    public void loadUserInfo() {

        try {
    		// If the stored text is not a JSON object, the JSONException is caught at the end, no
    		// field changes and the VPA touch listener is not attached.
    		JSONObject userInfo = new JSONObject(((EverythingDotMe)getActivity()).prefs.getString("user_info", ""));

            if (!userInfo.toString().equals("")) {
            	
                // The VPA line shows only when user_vpa is present, is neither empty nor the text
                // null, and upi_registered is true.
                if (userInfo.has("user_vpa") && !"null".equals(userInfo.getString("user_vpa")) && !userInfo.getString("user_vpa").isEmpty() && AppUtils.jsonBooleanOrFalse(userInfo,"upi_registered")) {
                    vpaView.setText(AppUtils.jsonStringOrNull(userInfo, "user_vpa"));
                    vpaView.setVisibility(View.VISIBLE);
                } else {
                    vpaView.setVisibility(View.GONE);
                }
                
                firstNameEdit.setText(AppUtils.jsonStringOrNull(userInfo, "first_name"));

                middleNameEdit.setText(AppUtils.jsonStringOrNull(userInfo, "middle_name"));

                lastNameEdit.setText(AppUtils.jsonStringOrNull(userInfo, "last_name"));

                // Trimming drops the joining space when one name is empty, so a profile with only
                // a first name shows no trailing space.
                userNameView.setText((AppUtils.jsonStringOrEmpty(userInfo, "first_name") + " " + AppUtils.jsonStringOrEmpty(userInfo, "last_name")).trim());

                // Extension and number are joined with no separator; a missing extension is left out.
                mobileEdit.setText(AppUtils.jsonStringOrEmpty(userInfo, "mobile_extension")
                        + AppUtils.jsonStringOrNull(userInfo, "mobile_number"));

                emailEdit.setText(AppUtils.jsonStringOrNull(userInfo, "email_id"));

                String gender = AppUtils.jsonStringOrNull(userInfo, "gender");

                // A missing or empty gender leaves the spinner where it was. The stored code PNS,
                // in any letter case, is turned into the display label before the lookup.
                if(gender != null && !gender.isEmpty()) {

                    if(gender.equalsIgnoreCase(preferNotToSayCode)){
                        gender = preferNotToSay;
                    }

                    genderSpinner.setSelection(genderAdapter.getPosition(gender));
                }

                dobEdit.setText(AppUtils.jsonStringOrNull(userInfo, "dob"));

                kycStatus = AppUtils.jsonStringOrNull(userInfo, "kyc_status");

                // Shows the label mapped to the raw kyc_status code, while the raw code stays in
                // kycStatus for showEditMode.
                kycStatusEdit.setText(SmsConstants.statusLabels.get(kycStatus));

                orgEdit.setText(AppUtils.jsonStringOrNull(userInfo, "org_name"));

                balanceEdit.setText(AppUtils.jsonStringOrNull(userInfo, "balance"));

                // Keeps only the text before the first space, so a value of the form DATE TIME
                // shows DATE; a missing value gives an empty field.
                dateRegEdit.setText(AppUtils.jsonStringOrEmpty(userInfo, "date_registered").split(" ")[0]);

                extraFieldsJson = AppUtils.jsonStringOrNull(userInfo, "extra_fields");

                String isEmailVerified = AppUtils.jsonStringOrNull(userInfo, "is_email_verified");

                // Only the text true, in any letter case, counts as verified; a missing or
                // different value leaves the verify link visible.
                if("true".equalsIgnoreCase(isEmailVerified)){
                    emailVerified = true;
                }else{
                    emailVerified = false;
                }

                if(emailVerified){
                    emailVerifyView.setVisibility(View.GONE);
                }else{
                    emailVerifyView.setVisibility(View.VISIBLE);
                }
            }
            // Set again on each successful call, and only the latest listener is kept.
            vpaView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Index 2 of getCompoundDrawables is the right-hand drawable.
                    final int DRAWABLE_RIGHT = 2;

                    if(event.getAction() == MotionEvent.ACTION_UP) {
                        // A lift counts as a copy tap when its raw X lies within the drawable's
                        // width of the view's right edge. For example, right 1000 and width 48
                        // accept any x of 952 or more. The view must have a right drawable or the
                        // width lookup fails.
                        if(event.getRawX() >= (vpaView.getRight() - vpaView.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("user_vpa", vpaView.getText().toString());
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(getContext(), getString(R.string.msg_vpa_copied), Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    }else if(event.getAction() == MotionEvent.ACTION_DOWN){
                        // Claiming the down event is what lets this listener receive the later up
                        // event.
                        return true;
                    }
                    return false;
                }
            });
        }catch(JSONException e) {

        }
    }

    /**
     * Starts both loads with the codes onItemChanged routes: 31 for the extra fields of type user
     * and 9 for user info.
     */
    @Override
    public void onRefresh() {
        new ExtraFieldLoader(UserProfileFragment.this, "user", 31);
        new UserInfoListener(UserProfileFragment.this, 9);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Stays 0 for taps that open nothing; each activity branch sets its own code so
        // onActivityResult can match the result.
        int requestCode = 0;

        String transitionString = getActivity().getString(R.string.transition_expense_bill);
        ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), v, transitionString);

        // Edit mode opens only once the tagged extra-fields fragment exists, and taps before that
        // are ignored.
        if (id == R.id.tv_update_info) {
            FragmentManager manager = getChildFragmentManager();

            try {
                ExtraFieldsFragment extraFieldsFragment = (ExtraFieldsFragment) manager.findFragmentByTag("extra");
                if (extraFieldsFragment != null) {
                    if (extraFieldsFragment != null) {
                        showEditMode();
                    } else {
                        Toast.makeText(getActivity(), "Please wait", Toast.LENGTH_SHORT).show();
                    }
                }
            }catch (Exception e) {

            }

        } else if(id == R.id.tv_save_info){
            boolean canEdit = true;

            if(NetworkUtil.isConnected(getActivity())){
                ExtraFieldsFragment extraFieldsFragment = (ExtraFieldsFragment)getChildFragmentManager().findFragmentByTag("extra");

                if(extraFieldsFragment != null){

                    String[] extraFieldParams = extraFieldsFragment.collectFieldValues();

                    // When extra fields are defined and collectFieldValues returns a null first
                    // entry, the save is blocked and a scroll to the fragment's offset is posted.
                    if(extraFieldsList!=null && extraFieldsList.size()>0 && extraFieldParams!=null && extraFieldParams[0]==null){

                        if(extraFieldsFragment.rootView != null){

                            final ExtraFieldsFragment extraFieldsFragmentFinal = extraFieldsFragment;
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.smoothScrollTo(0, extraFieldsFragmentFinal.getViewOffset());
                                }
                            });
                        }
                        canEdit = false;
                    }
                }

                // Saving also needs the extra-fields fragment and both required fields, and
                // validateRequiredFields runs only after the first two checks pass. The gender
                // label is turned back into the server code, and collectFieldValues is called
                // again for the values that are sent.
                if (extraFieldsFragment != null && canEdit && validateRequiredFields()) {
                    requestCode = 1;
                    showProgress();
                    new EditUserInfoRequest(getActivity(), this, firstNameEdit.getText().toString().trim(), middleNameEdit.getText().toString().trim(), lastNameEdit.getText().toString().trim(), (selectedGender.equals(preferNotToSay) ? preferNotToSayCode : selectedGender), dobEdit.getText().toString(), extraFieldsFragment.collectFieldValues(), requestCode);
                }else {
                    Toast.makeText(getActivity(), "Please fill all fields", Toast.LENGTH_SHORT).show();
                }

            }else{
                Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();
            }
        } else {
            // The remaining ids either open an activity, with intent and requestCode set together,
            // or act in place.
            Intent intent = null;

            if(id == R.id.iv_mobile_change) {
                requestCode = 2;
                intent = new Intent(getActivity(), UpdateMobileActivity.class);
            } else if(id == R.id.iv_email_change) {
                requestCode = 3;
                intent = new Intent(getActivity(), UpdateEmailActivity.class);
            } else if(id == R.id.tv_email_verfiy) {
                requestCode = 5;
                intent = new Intent(getActivity(), EmailVerifyAlertActivity.class);
            } else if(id == R.id.edit_dob){

                showDatePicker(R.id.edit_dob);

            } else if(id == R.id.tv_cancel_info){

                // Restores the cached values, then rebuilds the extra-fields fragment from the
                // current list, which replaces any unsaved edits there; showViewMode locks
                // everything afterwards.
                loadUserInfo(); // revert values of all fields
                showExtraFields();
                showViewMode();
            } else if(id == R.id.tv_change_password){
                requestCode = 171;
                intent = new Intent(getActivity(), ChangePasswordActivity.class);
            }

            if(intent!=null) {
                startActivityForResult(intent, requestCode);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The codes match those set in onClick: 3 for email, 2 for mobile and 5 for verification.
        // For codes 2 and 3 only the form field is updated from the returned extra, and nothing is
        // sent to the server here.
        if (requestCode == 3) {
            if (resultCode != android.app.Activity.RESULT_OK) {
                return;
            }

            String newEmail = data.getStringExtra("email");

            emailEdit.setText(newEmail);

        } else if(requestCode == 2) {
            if (resultCode != android.app.Activity.RESULT_OK) {
                return;
            }

            String mobile = data.getStringExtra("mobile");

            mobileEdit.setText(mobile);
        } else if(requestCode == 5) {
            if (resultCode == android.app.Activity.RESULT_OK) {
                // Sends the stored melrodex-cid with request code 4; the overlay shown here is
                // hidden when onItemChanged gets code 4.
                String cid = ((EverythingDotMe)getActivity()).prefs.getString("melrodex-cid", "");

                showProgress();

                new EmailVerificationRequest(getActivity(), UserProfileFragment.this, cid, 4);
            }
        }
    }

    /**
     * viewId goes to the picker, and attachFragment hands it this fragment, whose onTagRemoved
     * checks tagType against the same id. The picker is shown on the activity's framework
     * FragmentManager, not on the child manager.
     */
    public void showDatePicker(int viewId){

        DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(viewId, 0L, System.currentTimeMillis());
        datePickerFragment.attachFragment(this);
        datePickerFragment.show(getActivity().getFragmentManager(), "datePicker");
    }

    /**
     * Disabling refresh stops a pull from starting the code 9 reload, which would overwrite the
     * inputs with cached values. The core fields unlock only when kycStatus is not 0, while the
     * extra fields and change icons unlock regardless.
     */
    private void showEditMode(){
        updateLayout.setVisibility(View.GONE);
        saveLayout.setVisibility(View.VISIBLE);
        refreshLayout.setEnabled(false);
        if(!kycStatus.equalsIgnoreCase("0")){
            enableEditFields();
        }
        showExtraFieldsEditing();
        emailChangeIcon.setVisibility(View.VISIBLE);
        mobileChangeIcon.setVisibility(View.VISIBLE);
        emailVerifyView.setVisibility(View.GONE);
    }

    /**
     * The reverse of showEditMode, except that the verify link comes back only when emailVerified
     * is false.
     */
    private void showViewMode(){
        saveLayout.setVisibility(View.GONE);
        updateLayout.setVisibility(View.VISIBLE);
        refreshLayout.setEnabled(true);
        disableEditFields();
        hideExtraFieldsEditing();
        emailChangeIcon.setVisibility(View.GONE);
        mobileChangeIcon.setVisibility(View.GONE);

        if(emailVerified){
            emailVerifyView.setVisibility(View.GONE);
        }else{
            emailVerifyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The birth-date field stays clickable but not focusable, so a tap reaches onClick and opens
     * the picker instead of a keyboard.
     */
    private void enableEditText(EditText view){
        view.setClickable(true);

        if(view.getId() != R.id.edit_dob) {
            view.setFocusableInTouchMode(true);
            view.setFocusable(true);
            view.setCursorVisible(true);
        }else{
            view.setFocusableInTouchMode(false);
            view.setFocusable(false);
            view.setCursorVisible(false);
        }
        view.setEnabled(true);
    }

    private void disableEditText(EditText view){
        view.setClickable(false);
        view.setFocusableInTouchMode(false);
        view.setFocusable(false);
        view.setCursorVisible(false);
        view.setEnabled(false);
    }

    /**
     * Greys the selected item's text; the colour step fails and is skipped when no selected view
     * exists yet.
     */
    private void disableGenderSpinner(Spinner spinner){

        try {
            ((TextView) spinner.getSelectedView().findViewById(android.R.id.text1)).setTextColor(Color.parseColor("#AEADAD"));
        }catch (Exception e){

        }

        spinner.setEnabled(false);
        spinner.setClickable(false);
        genderLabel.setEnabled(false);
    }

    private void enableGenderSpinner(Spinner spinner){


        try {
            ((TextView) spinner.getSelectedView().findViewById(android.R.id.text1)).setTextColor(getResources().getColor(R.color.old_primary));
        }catch (Exception e){

        }
        spinner.setEnabled(true);
        spinner.setClickable(true);
        genderLabel.setEnabled(true);
    }

    /**
     * Email and mobile are not in this set; they change only through their own activities.
     */
    private void enableEditFields(){
        enableEditText(firstNameEdit);
        enableEditText(lastNameEdit);
        enableGenderSpinner(genderSpinner);
        enableEditText(dobEdit);
        enableEditText(middleNameEdit);
    }

    private void disableEditFields(){
        disableEditText(firstNameEdit);
        disableEditText(lastNameEdit);
        disableGenderSpinner(genderSpinner);
        disableEditText(dobEdit);
        disableEditText(middleNameEdit);
    }

    /**
     * Both checks always run so both errors can show at once, and an empty error string clears an
     * earlier error.
     */
    private boolean validateRequiredFields(){
        boolean result = true;

        if(firstNameEdit.getText().toString().trim().isEmpty()) {
            firstNameLayout.setError("Please fill this field");
            result = false;
        } else {
            firstNameLayout.setError("");
        }

        String temp = dobEdit.getText().toString().trim();

        if(temp.isEmpty()){
            dobLayout.setError("Please fill this field");
            result = false;
        } else {
            dobLayout.setError("");
        }

        return result;
    }

    private void showExtraFieldsEditing(){

        ExtraFieldsFragment extraFieldsFragment = (ExtraFieldsFragment) getChildFragmentManager().findFragmentByTag("extra");

        if(extraFieldsFragment != null){
            extraFieldsFragment.setFieldsEnabled(true);
        }
    }

    // hide the extra fields from editing mode
    private void hideExtraFieldsEditing(){

        ExtraFieldsFragment extraFieldsFragment = (ExtraFieldsFragment) getChildFragmentManager().findFragmentByTag("extra");

        if(extraFieldsFragment != null){
            extraFieldsFragment.setFieldsEnabled(false);
        }
    }

    @Override
    public int getFieldCount() {
        return 7;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static reference only when it still points here, so destroying an older
        // fragment leaves a newer one in place.
        if (instance == this) {
            instance = null;
        }
    }
}
