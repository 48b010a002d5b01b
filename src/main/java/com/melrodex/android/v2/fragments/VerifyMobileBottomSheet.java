/*
 * A bottom sheet that verifies the user's mobile number with a one-time code. Attaching sends
 * CmsOtpRequest as request type 1. Its reply stores the otp_request_token and reveals the verify
 * and resend buttons, which send that token with OtpSubmitTask (type 3) or ResendOtpListener (type
 * 2). onItemChanged sorts the replies by type. A type 3 reply with status 200 dismisses with
 * SUCCESS, while the close icon or a cancel reports FAILURE to the listener passed in the
 * two-argument constructor.
 */
package com.melrodex.android.v2.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.R;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.CmsOtpRequest;
import app.request.OtpSubmitTask;
import app.request.ResendOtpListener;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyMobileBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener, ItemChangeListener  {
    /**
     * Comes from the constructor, or from onAttach when none was given; used for the toasts.
     */
    Context context;
    TextInputEditText otpInput;
    Button resendButton, verifyButton;
    TextInputLayout otpLayout;
    /**
     * Null until request type 1 succeeds; both verify and resend send it.
     */
    String otpRequestToken;
    VerifyResultListener listener;

    public VerifyMobileBottomSheet() {
    }

    /**
     * The listener is set only here. A sheet recreated by the framework uses the empty
     * constructor, so it has no listener to report to.
     */
    public VerifyMobileBottomSheet(Context context, VerifyResultListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * dismiss() does not go through onCancel, so this path reports exactly one result.
     */
    private void dismissWithResult(VerifyResult result) {
        if (listener != null)
            listener.onVerifyResult(result);
        this.dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (this.context == null)
            this.context = context;
        // A code is requested on every attach, so a recreated sheet asks for a fresh code.
        new CmsOtpRequest(this.getActivity(), this, 1);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Fires when the dialog is cancelled, for example by back or a tap outside, and is
        // reported as FAILURE.
        if (listener != null)
            listener.onVerifyResult(VerifyResult.FAILURE);
        super.onCancel(dialog);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_verify:
                // An empty code shows the required-field error and sends nothing; any other text
                // is submitted as typed.
                String otp = otpInput.getText().toString();
                otpLayout.setError(null);
                if (otp.isEmpty()) {
                    otpLayout.setError(getString(R.string.error_field_required));
                    return;
                }
                new OtpSubmitTask(this.getActivity(), this, otpRequestToken, otp, 3);
                break;

            case R.id.image_cross:
                dismissWithResult(VerifyResult.FAILURE);
                break;
            case R.id.button_resend:
                new ResendOtpListener(this.getActivity(), this, otpRequestToken, 2);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_fragment_verify_mobile, container, false);
        otpLayout = view.findViewById(R.id.til_otp);
        otpInput = view.findViewById(R.id.edit_otp);
        resendButton = view.findViewById(R.id.button_resend);
        verifyButton = view.findViewById(R.id.button_verify);
        ((ImageView) view.findViewById(R.id.image_cross)).setOnClickListener(this);
        resendButton.setOnClickListener(this);
        verifyButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(VerifyMobileBottomSheet.class.getSimpleName());
    }

    public interface VerifyResultListener { void onVerifyResult(VerifyResult result); }
    public enum VerifyResult { SUCCESS, FAILURE }

    @Override
    public void onItemChanged(Object result, int requestType) {
        // The server message is shown for each reply type. For type 1, a 200 reply stores the
        // token and makes the verify and resend buttons visible.
        if (requestType == 1) {
            ApiResponse response = (ApiResponse) result;
            UiUtils.showToast(context, response.getMessage());
            if (response.getStatusCode() == 200) {
                try {
                    otpRequestToken = MelrodexUtils.jsonStringOrNull(new JSONObject(response.getResponseBody()), "otp_request_token");
                    verifyButton.setVisibility(View.VISIBLE);
                    resendButton.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                }
            }
        } else if (requestType == 2) {
            ApiResponse response = (ApiResponse) result;
            UiUtils.showToast(context, response.getMessage());
            // A resend reply only shows its message; the token is not replaced.
            response.getStatusCode();
        } else if (requestType == 3) {
            ApiResponse response = (ApiResponse) result;
            UiUtils.showToast(context, response.getMessage());
            // Any status other than 200 keeps the sheet open, so the user can retype the code or
            // resend it.
            if (response.getStatusCode() == 200) {
                dismissWithResult(VerifyResult.SUCCESS);
            }
        }
    }
}
