/*
 * Changes the user's registered mobile number in two steps on one screen. While the mobile
 * container is visible, Submit validates the number and country code and sends an OTP request
 * under code 1. A 200 reply to code 1 swaps in the OTP container. Submit then validates the OTP
 * and password and sends an edit of "mobile_number" under code 2. A 200 reply returns the number
 * to the caller as the "mobile" extra with RESULT_OK. The progress overlay is shown before each
 * request and hidden in onItemChanged when its reply arrives.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.CountryCodeAdapter2;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.CountryCodeModel;
import com.melrodex.utils.AppUtils;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.EditUserNetwork;
import app.request.OtpRequestListener;

import java.util.ArrayList;

/**
 * Activity for the registered number
 */
public class UpdateMobileActivity extends EverythingDotMe implements View.OnClickListener, ItemChangeListener {


    LinearLayout mobileContainer;
    LinearLayout otpContainer;

    TextInputLayout mobileInput;
    TextInputLayout countryCodeInput;
    TextInputLayout otpInput;
    TextInputLayout passwordInput;
    RelativeLayout progressLayout;
    Button cancelButton;
    Button submitButton;
    AutoCompleteTextView countryCodeEdit;
    TextInputLayout countryCodeLayout;

    @Override
        public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_dialog_update_number);

            // Touches outside the window do not finish the activity, so a stray tap cannot abandon
            // the flow between the two steps.
            setFinishOnTouchOutside(false);

            mobileContainer = findViewById(R.id.ll_mobile);
            otpContainer = findViewById(R.id.ll_otp);

            progressLayout = findViewById(R.id.rl_progress);

            mobileInput = findViewById(R.id.til_mobile);
            countryCodeInput = findViewById(R.id.til_cc);
            otpInput = findViewById(R.id.til_otp);
            passwordInput = findViewById(R.id.til_password);
            countryCodeEdit = findViewById(R.id.edit_country_code);
            countryCodeLayout = findViewById(R.id.til_county_code);
            // Suggestions appear after the first typed character. Picking one replaces the typed
            // text with that entry's country code, which validateMobileForm then looks for in the
            // application's list.
            countryCodeEdit.setThreshold(1);
            countryCodeEdit.setAdapter(new CountryCodeAdapter2(this, R.layout.layout_autocomplete_item_dropdown));
            countryCodeEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    CountryCodeModel res = (CountryCodeModel) parent.getItemAtPosition(position);

                    countryCodeEdit.setText(res.getCountryCode());
                }
            });

            cancelButton = findViewById(R.id.btn_cancel);
            submitButton = findViewById(R.id.btn_submit);



        submitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        }



    /**
     * Returns true only when the mobile field is non-blank, the countryCodeInput field is empty or
     * matches its pattern, and the country code equals, ignoring case, a code in the application's
     * list. The field checks all run so that every error shows at once. A failed list match
     * instead returns false directly.
     */
    private boolean validateMobileForm() {
        boolean valid = true;
        boolean isValid = false;
        ArrayList<CountryCodeModel> countryCodeList = ((MelrodexApplication) getApplication()).getCountryCodes();


        if (mobileInput.getEditText().getText().toString().trim().isEmpty()) {
            mobileInput.setError("Please enter valid number");
            valid = false;
        } else {
            mobileInput.setError("");
        }

        if (countryCodeInput.getEditText().getText().toString().length() > 0
                && !Patterns.EMAIL_ADDRESS.matcher(countryCodeInput.getEditText().getText().toString()).matches()) {
            countryCodeInput.setError("Please enter valid email address");
            valid = false;
        } else {
            countryCodeInput.setError("");
        }
        // The error is cleared first and set again below if needed. An empty code gets "Required"
        // here, but it matches no listed code, so it ends up showing "No Valid Code". With an
        // empty list the form never validates.
        countryCodeLayout.setError("");
        if (countryCodeEdit.getText().toString().isEmpty()) {
            countryCodeLayout.setError("Required");
            valid = false;
        }

        for (int i = 0; i < countryCodeList.size(); i++) {
            if (!countryCodeEdit.getText().toString().isEmpty()) {
                if (countryCodeEdit.getText().toString().equalsIgnoreCase(countryCodeList.get(i).getCountryCode())) {
                    isValid = true;
                }
            }
        }
        if (!isValid) {

            countryCodeLayout.setError("No Valid Code");

            return false;
        }


        return valid;
    }


    /**
     * The OTP and password must each be non-empty, with no trimming, so a single space passes.
     * Both are checked so that both errors can show together.
     */
    private boolean validateOtpForm() {
        boolean valid = true;

        if (otpInput.getEditText().getText().toString().length() <= 0) {
            otpInput.setError("Please enter OTP");
            valid = false;
        } else {
            otpInput.setError("");
        }

        if (passwordInput.getEditText().getText().toString().length() <= 0) {
            passwordInput.setError("Please enter password");
            valid = false;
        } else {
            passwordInput.setError("");
        }

        return valid;
    }


    private void hideProgress() {
        progressLayout.setVisibility(View.GONE);
    }

    private void showProgress() {
        progressLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:

                // The mobile container's visibility is the only record of which step the user is
                // on, and onItemChanged flips it after a successful OTP request.
                if (mobileContainer.getVisibility() == View.VISIBLE) {
                    if (!validateMobileForm()) {
                        return;
                    } else {
                        showProgress();
                        // Passes this activity and code 1, which onItemChanged handles. The
                        // overlay stays up until that reply.
                        new OtpRequestListener(this, mobileInput.getEditText().getText().toString(), countryCodeInput.getEditText().getText().toString(), 1);
                    }
                } else {
                    if (!validateOtpForm()) {
                        return;
                    } else {
                        showProgress();
                        // The number is read again from the mobile field, which keeps its text
                        // while hidden, together with the password, OTP and country code.
                        new EditUserNetwork(this, "mobile_number", mobileInput.getEditText().getText().toString(), passwordInput.getEditText().getText().toString(), otpInput.getEditText().getText().toString(), 2, countryCodeEdit.getText().toString());
                    }
                }

                // Reached only after a request was sent, because failed validation returns early
                // and leaves the keyboard open.
                AppUtils.hideKeyboard(this, submitButton);


                break;

            case R.id.btn_cancel:
                finish();
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(UpdateMobileActivity.class.getSimpleName());

    }


    @Override
    public void onItemChanged(Object o, int requestCode) {
        // Codes other than 1 and 2 return at once, without hiding progress or toasting. For 1 and
        // 2 the overlay is hidden and the server message is toasted whatever the status, so a
        // non-200 reply leaves the user on the same step to retry.
        ApiResponse response = null;
        switch (requestCode) {
            case 1:
                response = (ApiResponse) o;
                if (response.getStatusCode() == 200) {
                    mobileContainer.setVisibility(View.GONE);
                    otpContainer.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                response = (ApiResponse) o;
                if (response.getStatusCode() == 200) {
                    Intent intent = new Intent();
                    // The caller receives the number untrimmed. finish() only schedules the close,
                    // so the hide and toast below still run.
                    intent.putExtra("mobile", mobileInput.getEditText().getText().toString());
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            default:
                return;
        }

        hideProgress();
        Toast.makeText(this, response.getMessage(), Toast.LENGTH_SHORT).show();
    }

}
