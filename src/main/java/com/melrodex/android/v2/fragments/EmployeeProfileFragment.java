/*
 * Shows one employee's profile. The employee passed to newInstance is kept in the arguments.
 * Opening the view, or swiping to refresh, starts a user-info request with code 10, and
 * onItemChanged handles its response by filling employeeJson and the views. A successful profile
 * load then starts an extra-field load with code 31. A non-empty result from that load adds a
 * child ExtraFieldsFragment and, 500 ms later, feeds it the profile's extra_fields value with
 * editing turned off. A failed profile load shows the message and finishes the activity.
 */
package com.melrodex.android.v2.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.EmployeeDetailActivity;
import com.melrodex.android.v2.activity.UserActivity;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.EmployeeModel;
import com.melrodex.models.ExtraFieldModel;
import com.melrodex.utils.AppUtils;
import com.melrodex.utils.NetworkUtil;
import com.melrodex.utils.UiUtils;

import app.constants.SmsConstants;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.ControlledUserInfoRequest;
import app.request.ExtraFieldLoader;

import java.util.ArrayList;

import org.json.JSONObject;

public class EmployeeProfileFragment extends Fragment implements View.OnClickListener, ItemChangeListener, ExtraFieldsFragment.DependentFieldListener, SwipeRefreshLayout.OnRefreshListener, View.OnTouchListener {

    EditText firstNameField, lastNameField, mobileField, emailField, genderField, dobField, balanceField, dateRegisteredField;
    EditText kycStatusField, orgField;
    TextView initialsView, emailView, userNameView;
    TextView updateInfoView, saveInfoView;
    /**
     * Holds the fragment most recently made by newInstance, until that fragment is destroyed.
     */
    public static EmployeeProfileFragment instance;
    /**
     * Profile body from the code-10 response. It stays null until the first successful parse, and
     * populateFields reads it.
     */
    JSONObject employeeJson;
    /**
     * populateFields shows this label in place of the gender code below.
     */
    public static String genderNotSpecified = "Prefer not to say";
    public static String genderNotSpecifiedCode = "PNS";
    public SwipeRefreshLayout refreshLayout;

    private ExtraFieldsFragment extraFieldsFragment;
    /**
     * Raw extra_fields value from the profile, which pushExtraFields hands to the child fragment.
     * It stays null until populateFields reaches that step.
     */
    private String extraFieldsTag;


    EmployeeModel employee;

    /**
     * Field definitions from the code-31 response. Each response replaces the list, and the null
     * check in onItemChanged allows for a null result.
     */
    ArrayList<ExtraFieldModel> extraFields2 = new ArrayList<>();

    /**
     * Adds the extra-fields fragment under tag "extra", in place of the one an earlier load added.
     * Any failure is swallowed, and no extra fields are shown.
     */
    private void addExtraFieldsFragment() {
        try {
            androidx.fragment.app.FragmentManager fragmentManager = getChildFragmentManager();
            extraFieldsFragment = ExtraFieldsFragment.newInstanceForCall(extraFields2, true, false);
            androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Removing the old fragment in the same transaction keeps a single tagged fragment
            // after repeated refreshes.
            if (fragmentManager.findFragmentByTag("extra") != null) {
                fragmentTransaction.remove(fragmentManager.findFragmentByTag("extra"));
            }
            fragmentTransaction.add(R.id.ll_parent, extraFieldsFragment, "extra");
            fragmentTransaction.commit();
        } catch (Exception e) {

        }
    }

    /**
     * Does nothing while either the child fragment or extraFieldsTag is null. Otherwise it loads
     * that value into the fragment and disables its fields.
     */
    private void pushExtraFields() {
        if (extraFieldsFragment != null && extraFieldsTag != null) {
            extraFieldsFragment.loadExtraFields(extraFieldsTag, null);
            extraFieldsFragment.setFieldsEnabled(false);
        }
    }

    @Override
    public int getFieldCount() {
        // Fixed count reported through DependentFieldListener.
        return 7;
    }

    /**
     * Dependent-field changes are ignored here.
     */
    @Override
    public void onFieldValueChanged(String s, String s1, String s2) {

    }

    @Override
    public void onRefresh() {
        // Reloads the profile with code 10. It needs employee from onCreate, so the fragment must
        // come from newInstance.
        new ControlledUserInfoRequest(this, employee.getEmployee_id(), 10);
    }

    /**
     * The employee travels in the arguments, so onCreate can read it back when the fragment is
     * recreated.
     */
    public static EmployeeProfileFragment newInstance(EmployeeModel employee) {
        instance = new EmployeeProfileFragment();
        Bundle args = new Bundle();
        args.putParcelable("employee", employee);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Scales about the view's centre over 200 ms. fillAfter keeps the end scale, so a press stays
     * enlarged until the release animation runs.
     */
    private void animateScale(View view, float fromValue, float toValue) {
        ScaleAnimation scaleAnimation = new ScaleAnimation(fromValue, toValue, fromValue, toValue, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(200);
        scaleAnimation.setFillAfter(true);
        view.startAnimation(scaleAnimation);
    }

    /**
     * Any exception, including a null employeeJson, is swallowed and stops the copy where it
     * happened. Fields set before the failure keep their new text, and later ones, extraFieldsTag
     * included, keep their old values.
     */
    public void populateFields() {
        try {
            if (!employeeJson.toString().equals("")) {
                // Initials and the header email come from the passed EmployeeModel, not from the
                // response.
                initialsView.setText(AppUtils.getNameInitials(getContext(), employee.getEmployee_name()));
                emailView.setText(employee.getEmail_id());
                firstNameField.setText(AppUtils.jsonStringOrNull(employeeJson, "first_name"));
                lastNameField.setText(AppUtils.jsonStringOrNull(employeeJson, "last_name"));
                // The header name is the first and last name joined by a space.
                userNameView.setText(AppUtils.jsonStringOrNull(employeeJson, "first_name") +
                        " " + AppUtils.jsonStringOrNull(employeeJson, "last_name"));
                mobileField.setText(AppUtils.jsonStringOrNull(employeeJson, "mobile_number"));
                emailField.setText(AppUtils.jsonStringOrNull(employeeJson, "email_id"));
                String gender = AppUtils.jsonStringOrNull(employeeJson, "gender");
                // The match ignores case, so "pns" also shows the label. Any other value, null
                // included, is shown as it is.
                genderField.setText(genderNotSpecifiedCode.equalsIgnoreCase(gender) ? genderNotSpecified : gender);
                dobField.setText(AppUtils.jsonStringOrNull(employeeJson, "dob"));
                // The KYC code is shown through the statusLabels lookup, not as raw text.
                kycStatusField.setText(SmsConstants.statusLabels.get(AppUtils.jsonStringOrNull(employeeJson, "kyc_status")));
                orgField.setText(AppUtils.jsonStringOrNull(employeeJson, "org_name"));
                balanceField.setText(AppUtils.jsonStringOrNull(employeeJson, "balance"));
                // Keeps only the text before the first space of the registration value. A value
                // with no space is shown whole.
                dateRegisteredField.setText(AppUtils.jsonStringOrNull(employeeJson, "date_registered").split(" ")[0]);

                extraFieldsTag = AppUtils.jsonStringOrNull(employeeJson, "extra_fields");
            }
        } catch (Exception je) {

        }
    }

    @Override
    public void onClick(View v) {
        // Every id reaches the default branch, which reads the transition name and builds
        // scene-transition options for the clicked view.
        switch (v.getId()) {
            default: {
                final String transitionName = getActivity().getString(R.string.transition_expense_bill);
                androidx.core.app.ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), v, transitionName);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments set by newInstance; without them getArguments() returns null and
        // this line throws.
        employee = getArguments().getParcelable("employee");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_user_profile_employee, container, false);
        refreshLayout = view.findViewById(R.id.swipe_refresh);
        refreshLayout.setColorSchemeResources(R.color.accent);
        refreshLayout.setOnRefreshListener(this);
        // Posted so the spinner and the first load start once the view is attached, not during
        // inflation.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                onRefresh();
            }
        });
        emailView = view.findViewById(R.id.tv_email);
        initialsView = view.findViewById(R.id.tv_initials);
        userNameView = view.findViewById(R.id.tv_user_name);
        firstNameField = view.findViewById(R.id.edit_first_name);
        lastNameField = view.findViewById(R.id.edit_last_name);
        mobileField = view.findViewById(R.id.edit_mobile);
        emailField = view.findViewById(R.id.edit_email);
        genderField = view.findViewById(R.id.edit_gender);
        dobField = view.findViewById(R.id.edit_dob);
        kycStatusField = view.findViewById(R.id.edit_kyc_status);
        orgField = view.findViewById(R.id.edit_org);
        balanceField = view.findViewById(R.id.edit_curr_balance);
        dateRegisteredField = view.findViewById(R.id.edit_date_reg);

        updateInfoView = view.findViewById(R.id.tv_update_info);
        saveInfoView = view.findViewById(R.id.tv_save_info);
        updateInfoView.setOnClickListener(this);
        saveInfoView.setOnClickListener(this);

        // tapping the KYC status opens the activity's fourth page
        kycStatusField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (getActivity() instanceof UserActivity) {
                        ((UserActivity) getActivity()).viewPager.setCurrentItem(3);
                    }
                }

                // Returning true consumes every event, so the field never takes focus. Only the
                // release switches the page, and only when the host is UserActivity.
                return true;
            }
        });
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // Only request code 1 is handled.
        if (requestCode == 1) {
            // Each result is checked on its own. A granted CALL_PHONE dials the trimmed mobile
            // text with ACTION_CALL, and each entry that is not granted shows a toast.
            for (int index = 0; index < grantResults.length; index++) {
                if (grantResults.length > 0 && grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    if (permissions[index].equals(Manifest.permission.CALL_PHONE)) {
                        String dial = "tel:" + mobileField.getText().toString().trim();
                        Intent pIntent = new Intent(Intent.ACTION_CALL);
                        pIntent.setData(Uri.parse(dial));
                        startActivity(pIntent);
                    }
                } else {
                    Toast.makeText(getActivity(), "Permission denied", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(EmployeeProfileFragment.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static only if it still points here, so a newer instance is kept.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Grows to 1.2 on press and returns to 1.0 on release; other actions, such as cancel,
        // leave the scale as it is. Returning false lets the view's own touch handling continue.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                animateScale(v, 1.0f, 1.2f);
                break;
            }
            case MotionEvent.ACTION_UP: {
                animateScale(v, 1.2f, 1.0f);
                break;
            }
        }
        return false;
    }

    @Override
    public void onItemChanged(Object object, int requestCode) {
        ApiResponse apiResponse = (ApiResponse) object;
        if (requestCode == 31) {
            if (apiResponse.getStatusCode() == 200) {
                try {
                    // An empty or null list adds no fragment, and the earlier one stays in place.
                    extraFields2 = apiResponse.getExtraFields();
                    if (extraFields2 != null && extraFields2.size() > 0) {
                        addExtraFieldsFragment();
                        // commit runs asynchronously, so the fragment is fed after a fixed 500 ms
                        // wait rather than on a completion signal.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pushExtraFields();
                            }
                        }, 500);
                    }
                } catch (Exception e) {

                }
            }
        }

        else if (requestCode == 10) {
            if (apiResponse.getStatusCode() == 200) {
                try {
                    // A parse failure skips the loader and populateFields, but the spinner is
                    // still stopped below.
                    employeeJson = new JSONObject(apiResponse.getResponseBody());

                    if (NetworkUtil.isConnected(getActivity())) {
                        // Extra fields load only when a connection exists. Offline, a snackbar
                        // appears instead and the profile still populates.
                        new ExtraFieldLoader(this, "user", 31);
                    } else if (getActivity() != null) {
                        ((EverythingDotMe) getActivity()).showSnackbarWithAction(userNameView, getString(R.string.con_unavailable), Snackbar.LENGTH_LONG, R.color.error_color, R.string.hint_settings);
                    }
                    // This sets extraFieldsTag, which pushExtraFields reads after the code-31
                    // response and the delay.
                    populateFields();
                } catch (Exception je) {

                }
            } else {
                // Any status other than 200 shows the message and closes the screen.
                UiUtils.showToast(getContext(), apiResponse.getMessage());
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
            // Reached for both outcomes of code 10, so the spinner stops even after a parse
            // failure.
            refreshLayout.setRefreshing(false);
        }
    }
}
