/*
 * Fills the card number from the fragment arguments and the mobile number from the stored
 * user_info JSON. When Next is tapped, it keeps the stepper callback and sends a PIN init request
 * with the card id and the user's melrodex_id. The answer arrives in onItemChanged. A 200 whose
 * body holds otp_request_token saves that token to the preferences and only then advances the
 * stepper; any other answer shows the response message.
 */
package com.melrodex.android.v2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.MelrodexUtils;
import com.stepstone.stepper.BlockingStep;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.CardPinInitRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * First step of setting a card's PIN: shows the card and the registered mobile number, and on
 * Next asks the server to start the PIN change, which sends the OTP that the next step checks.
 */
public class EnterMobileFragment extends Fragment implements BlockingStep, ItemChangeListener {

    /**
     * Null until the first Next tap; onItemChanged calls it, so a response before onNextClicked
     * would fail here.
     */
    StepperLayout.OnNextClickedCallback nextCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_enter_mobile, container, false);
        ((TextView) view.findViewById(R.id.tv_card_num)).setText(getArguments().getString("card_num"));
        try {
            // An empty or unparseable user_info throws JSONException, and the catch leaves the
            // mobile view unset.
            JSONObject userInfo = new JSONObject(((EverythingDotMe) getActivity()).prefs.getString("user_info", ""));
            ((TextView) view.findViewById(R.id.tv_mobile)).setText(MelrodexUtils.jsonStringOrEmpty(userInfo, "mobile_extension")
                    + " " + MelrodexUtils.jsonStringOrEmpty(userInfo, "mobile_number"));
        } catch (JSONException e) {
        }
        return view;
    }

    @Override
    public VerificationError verifyStep() {
        // Null lets the stepper count the step as valid; moving on still waits for the callback in
        // onItemChanged.
        return null;
    }

    @Override
    public void onSelected() {
    }

    @Override
    public void onError(VerificationError error) {
    }

    @Override
    public void onNextClicked(StepperLayout.OnNextClickedCallback callback) {
        nextCallback = callback;
        String userId = null;
        try {
            // userId stays null when user_info is empty or not JSON.
            userId = MelrodexUtils.jsonStringOrNull(new JSONObject(((EverythingDotMe) getActivity()).prefs.getString("user_info", "")), "melrodex_id");
        } catch (JSONException e) {
        }
        // This fragment is passed as the ItemChangeListener that receives the answer.
        new CardPinInitRequest(this, getArguments().getString("card_id"), userId, 1);
    }

    @Override
    public void onCompleteClicked(StepperLayout.OnCompleteClickedCallback callback) {
    }

    @Override
    public void onBackClicked(StepperLayout.OnBackClickedCallback callback) {
        // Back on this first step closes the whole activity.
        getActivity().finish();
    }

    @Override
    public void onItemChanged(Object result, int requestCode) {
        ApiResponse response = (ApiResponse) result;
        // The answer can arrive after the fragment has left its activity; then nothing is stored
        // or shown.
        if (getActivity() == null) return;
        if (response.getStatusCode() == 200) {
            try {
                // The token that the OTP check (ValidateOtpFragment) and its resend send back.
                String token = new JSONObject(response.getResponseBody()).getString("otp_request_token");
                ((EverythingDotMe) getActivity()).prefs.edit().putString("otp_req_token_spref_key", token).commit();
                // Advances only after the token is committed, so the next step can read it.
                nextCallback.goToNextStep();
                return;
            } catch (JSONException e) {
            }
        }
        // Reached for any non-200 status, and for a 200 whose body is not JSON or lacks
        // otp_request_token.
        if (getActivity() != null) Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_SHORT).show();
    }
}
