/*
 * Handles the OTP page of a PIN stepper. verifyStep rejects a code shorter than six characters,
 * then onNextClicked keeps the stepper's callback and sends the code with the OTP token stored in
 * shared preferences. The verify reply saves the PIN-setting token and encryption key and advances
 * the stepper. Resend sends the stored token and saves the new one from its reply, so shared
 * preferences carry state between these calls and into the next step.
 */
package com.melrodex.android.v2.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.PinStepperAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.PinEditTextView;
import com.melrodex.utils.UiUtils;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.BlockingStep;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.OtpVerifyRequest;
import app.request.PinOtpResendListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stepper page that collects the OTP. Request code 1 is the verify call started in onNextClicked and code 2 is
 * the resend; both replies arrive in onItemChanged.
 */
public class ValidateOtpFragment extends Fragment implements BlockingStep, ItemChangeListener {

    PinEditTextView otpEditView;
    StepperLayout.OnNextClickedCallback stepCallback;
    TextView instructionText, resendText;
    JSONObject userInfo;
    ProgressDialog progressDialog;
    SharedPreferences prefs;


    public ValidateOtpFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null != getArguments()) {
            getArguments().getInt(PinStepperAdapter.KEY_STEP_POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_frag_validate_otp, container, false);
        instructionText = (TextView) view.findViewById(R.id.tv_instruction);
        otpEditView = (PinEditTextView) view.findViewById(R.id.otp_edit);
        otpEditView.setType(16);
        resendText = (TextView) view.findViewById(R.id.tv_resend);
        prefs = getActivity().getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE);
        try {
            // Builds the instruction from stored user info; if that cannot be parsed, the layout's
            // own instruction text stays.
            userInfo = new JSONObject(((EverythingDotMe) getActivity()).prefs.getString("user_info", ""));
            String mobile_number = MelrodexUtils.jsonStringOrNull(userInfo, "mobile_number");
            String email = MelrodexUtils.jsonStringOrNull(userInfo, "email_id");
            instructionText.setText("Please enter OTP sent to "+email+" and "+mobile_number);
        } catch (JSONException e) {

        }
        resendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The token is read on every tap, so one saved by an earlier resend is used.
                String otp_token = prefs.getString("otp_req_token_spref_key", "");
                new PinOtpResendListener(ValidateOtpFragment.this, otp_token, 2,
                        ProgressDialog.show(getActivity(), "Processing your request",
                                "Please wait...", true));
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(ValidateOtpFragment.class.getSimpleName());
    }

    @Override
    public com.stepstone.stepper.VerificationError verifyStep() {
        // Null, empty or fewer than six characters fail, for example "12345"; "123456" passes, and
        // returning null lets the stepper go on to onNextClicked.
        if (null == otpEditView.getValue() || otpEditView.getValue().isEmpty() || otpEditView.getValue().length() < 6) {
            Toast.makeText(getActivity(), "Please enter a valid otp", Toast.LENGTH_SHORT).show();
            return new com.stepstone.stepper.VerificationError("Please enter a valid otp");
        }
        return null;
    }

    @Override
    public void onItemChanged(Object result, int requestCode) {
        ApiResponse response = (ApiResponse) result;
        if (requestCode == 1) {
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject js = new JSONObject(response.getResponseBody());
                    // Each getString runs before its commit, so a missing pin_set_token stores
                    // nothing and does not advance, while a missing key stores only the token;
                    // both are committed before goToNextStep so the next step can read them.
                    prefs.edit().putString("pin_set_token", js.getString("pin_set_token")).commit();
                    prefs.edit().putString("public_encryption_key_der",
                            js.getString("public_encryption_key_der")).commit();
                    stepCallback.goToNextStep();
                } catch (JSONException e) {
                }
            } else if (getActivity() != null) {
                ((EverythingDotMe) getActivity()).setSearchText(response.getMessage());
            }
        } else if(requestCode == 2){
            if(response.getStatusCode() == 200){
                try{
                    JSONObject js = new JSONObject(response.getResponseBody());
                    // Saving the new token here means the next verify in onNextClicked and the next resend
                    // both use it instead of the old one.
                    prefs.edit().putString("otp_req_token_spref_key", js.getString("otp_request_token")).commit();
                }catch(JSONException e){
                }
            }
            // The reply message is shown for success and failure alike.
            if(getActivity() != null)
            Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSelected() {

    }

    @Override
    public void onError(com.stepstone.stepper.VerificationError verificationError) {

    }

    @Override
    public void onCompleteClicked(StepperLayout.OnCompleteClickedCallback callback) {

    }

    @Override
    public void onNextClicked(StepperLayout.OnNextClickedCallback callback) {
        // Kept so the reply, which arrives later in onItemChanged, can advance the stepper.
        this.stepCallback = callback;
        String otp_token = prefs.getString("otp_req_token_spref_key", "");
        progressDialog = ProgressDialog.show(getActivity(), "Processing your request",
                "Please wait...", true);
        new OtpVerifyRequest(this, otpEditView.getValue(), otp_token, 1, progressDialog);

    }
    @Override
    public void onBackClicked(StepperLayout.OnBackClickedCallback callback) {
        // Going back sends no request.
        callback.goToPrevStep();
    }
}
