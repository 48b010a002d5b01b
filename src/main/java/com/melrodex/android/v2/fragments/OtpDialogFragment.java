/*
 * Bottom sheet that steps a wallet-to-bank transfer through a fee summary, OTP entry and a success
 * screen, with the step field choosing what showStepContent draws. The hosting context, when it
 * implements BankTransferListener, supplies the transfer JSON in onAttach and receives each button
 * action through onStepAction. The host moves the sheet on by calling setStep with isConfirm true,
 * which needs the view to exist because it touches okButton. Showing the OTP section starts a
 * single countdown through UiUtils, whose onTick2 and onFinish2 callbacks update the timer message
 * and then hand control back to the resend link.
 */
package com.melrodex.android.v2.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.R;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.WalletModel;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.PrefsUtils;
import com.melrodex.utils.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OtpDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener, UiUtils.CountdownListener {

    WalletModel wallet;
    TextView headingView, transferAmountView, transferFeeView, transferGstView, netTransferView, totalAmountView;
    TextView resendOtpView;
    Button okButton, cancelButton;
    View feeView, otpView, successView;
    TextInputLayout otpInputLayout;
    TextInputEditText otpEditText;
    /**
     * Set to GENERATE_OTP in onViewCreated; after that it changes only through setStep with
     * isConfirm true.
     */
    TransferStep step;
    /**
     * Read once in onAttach. It stays null when the host is not a BankTransferListener, and the
     * GENERATE_OTP content is then left as inflated.
     */
    String transferJson;
    /**
     * Assigned only when the attaching context implements BankTransferListener.
     */
    BankTransferListener listener;
    /**
     * Non-null while a countdown runs; showOtpProgress keeps at most one running at a time.
     */
    CountDownTimer resendTimer;

    /**
     * The wallet's balance is shown in onCreateView and compared with the net amount in the
     * GENERATE_OTP step.
     */
    public OtpDialogFragment(WalletModel wallet) {
        this.wallet = wallet;
    }

    /**
     * When the countdown ends, it hides the progress row and shows the resend link again; it skips
     * this if the view is already gone.
     */
    @Override
    public void onFinish2() {
        if (getView() == null)
            return;
        showOtpProgress(false);
    }

    /**
     * onStepAction receives the typed OTP as extras for VERIFY_OTP and null for every other step.
     */
    public interface BankTransferListener{
        void onStepAction(TransferStep step, Object extras);
        String getTransferJson();
    }

    /**
     * OK is always re-enabled, undoing the disable from onClick. With isConfirm false, the step
     * and content stay as they are, so the same step can be submitted again.
     */
    public void setStep(TransferStep step, boolean isConfirm) {
        okButton.setEnabled(true);
        if (isConfirm) {
            this.step = step;
            showStepContent();
        }
    }

    public enum TransferStep {
        GENERATE_OTP, RESEND_OTP, VERIFY_OTP, SUCCESS, CANCELLED
    }

    /**
     * RESEND_OTP and CANCELLED have no branch, so setting either step leaves the content
     * unchanged.
     */
    public void showStepContent() {

        if (step == TransferStep.GENERATE_OTP) {
            if (transferJson == null)
                return;
            String currency = CurrencyModel.getDefaultCurrencyText(getContext());
            try {
                JSONObject data = new JSONObject(transferJson);
                transferAmountView.setText(getString(R.string.text_amount_with_currency, currency, MelrodexUtils.jsonStringOrEmpty(data,"amount")));
                transferFeeView.setText(getString(R.string.text_amount_with_currency, currency, MelrodexUtils.jsonStringOrEmpty(data,"processing_fee")));
                transferGstView.setText(getString(R.string.text_amount_with_currency, currency, MelrodexUtils.jsonStringOrEmpty(data,"gst")));
                // The net amount is shown as both the net transfer and the total.
                String netAmount = MelrodexUtils.jsonStringOrEmpty(data,"net_amount");
                netTransferView.setText(getString(R.string.text_amount_with_currency, currency, netAmount));
                totalAmountView.setText(getString(R.string.text_amount_with_currency, currency, netAmount));

                TextView balView = getView().findViewById(R.id.text_bal_suff);
                // For example, a net amount of 950 against a balance of 1000 shows "sufficient". A
                // net amount of 1200 shows "insufficient" and disables OK. An empty net amount
                // skips the check.
                if (!netAmount.isEmpty()) {
                    float netAmountf = Float.valueOf(netAmount);
                    float currentBal = Float.valueOf(wallet.getBalance());
                    if (currentBal >= netAmountf) {

                        balView.setText(getString(R.string.text_sufficient));
                        balView.setTextColor(getResources().getColor(R.color.status_success));
                    } else {
                        balView.setText(getString(R.string.text_insufficient));
                        balView.setTextColor(getResources().getColor(R.color.status_fail));
                        okButton.setEnabled(false);
                    }
                }
            } catch (JSONException e) {

            }
        } else if (step == TransferStep.VERIFY_OTP) {
            JSONObject data = PrefsUtils.getUserInfoFromPrefs(getContext(), "melrodex_pref");
            // Either value can be null, in which case the matching highlight below is skipped.
            String mobile = MelrodexUtils.jsonStringOrNull(data,"mobile_number");
            String email = MelrodexUtils.jsonStringOrNull(data,"email_id");
            headingView.setText(getString(R.string.label_opt_confirmation));
            feeView.setVisibility(View.GONE);
            otpView.setVisibility(View.VISIBLE);
            okButton.setText(getString(R.string.label_confirm));
            TextView otpMessageView = getView().findViewById(R.id.text_otp_message);

            // Highlight the phone number and the e-mail address inside the message
            SpannableStringBuilder sb = new SpannableStringBuilder(getString(R.string.text_otp_sent_to_phone_email, mobile, email));
            final ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.accent));
            final ForegroundColorSpan fcs1 = new ForegroundColorSpan(getResources().getColor(R.color.accent));
            // The phone number and the e-mail are located in the formatted message, so the spans
            // follow the message text and the length of each value.
            String message = sb.toString();
            // If the mobile number is found at index 20 and is 10 characters long, the span covers
            // 20 to 30.
            int phoneStart = mobile == null ? -1 : message.indexOf(mobile);
            if (phoneStart >= 0)
                sb.setSpan(fcs, phoneStart, phoneStart + mobile.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            int emailStart = email == null ? -1 : message.indexOf(email);
            if (emailStart >= 0)
                sb.setSpan(fcs1, emailStart, emailStart + email.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            otpMessageView.setText(sb);
            // Entering the verify step starts the resend countdown right away.
            showOtpProgress(true);
        } else if (step == TransferStep.SUCCESS) {
            headingView.setText(getString(R.string.label_confirmation));
            otpView.setVisibility(View.GONE);
            successView.setVisibility(View.VISIBLE);
            okButton.setText(getString(R.string.label_close));
            // On success OK becomes "close", and clicking it passes SUCCESS to the listener.
            cancelButton.setVisibility(View.GONE);
        }
    }

    /**
     * Showing makes the progress row visible and hides the resend link. Hiding cancels the timer,
     * clears it so a later call can start a new one, and resets the progress bar to 0.
     */
    public void showOtpProgress(boolean show) {
        if (getView() == null)
            return;
        getView().findViewById(R.id.ll_otp_progress).setVisibility(show ? View.VISIBLE : View.GONE);
        resendOtpView.setVisibility(show? View.GONE: View.VISIBLE);
        ProgressBar progressBar = getView().findViewById(R.id.progress_timer);
        if (show) {
            // A second call with true while a timer runs does not restart it.
            if (resendTimer == null) {
                // This fragment is the countdown listener, so ticks and the finish arrive at
                // onTick2 and onFinish2.
                resendTimer = UiUtils.startCountdown(30, progressBar, this);
            }
        } else {
            if (resendTimer != null) {
                resendTimer.cancel();
                resendTimer = null;
            }
            progressBar.setProgress(0);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof BankTransferListener) {
            listener = (BankTransferListener) context;
            // Fetched here so that showStepContent in onViewCreated already has the transfer data.
            transferJson = listener.getTransferJson();
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        Log.e("WTBTFragment", "on cancelled called");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_ok) {
            String otp = null;
            // Only the verify step checks input: an empty OTP shows the required error and sends
            // nothing. A filled one disables OK until setStep re-enables it.
            if (step == TransferStep.VERIFY_OTP) {
                otp = otpEditText.getText() != null ? otpEditText.getText().toString() : null;
                if (otp == null || otp.isEmpty()) {
                    otpInputLayout.setError(getString(R.string.error_field_required));
                    return;
                } else {
                    otpInputLayout.setError(null);
                    okButton.setEnabled(false);
                }
            }
            listener.onStepAction(step, otp);
        } else if (v.getId() == R.id.button_cancel) {
            // The listener hears CANCELLED before the sheet is dismissed. Cancelling by back or
            // outside touch goes only to onCancel.
            listener.onStepAction(TransferStep.CANCELLED, null);
            dismiss();
        } else if (v.getId() == R.id.text_resend_otp) {
            // The resend link is hidden while a countdown runs, so this click can only come after
            // onFinish2, and it starts a fresh countdown.
            listener.onStepAction(TransferStep.RESEND_OTP, null);
            showOtpProgress(true);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.aa_layout_bank_transfer_bottomsheet, container, false);
        TextView balTV = view.findViewById(R.id.text_wallet_balance);
        // The balance string from the wallet is inserted as it is, with the default currency text.
        balTV.setText(getString(R.string.text_amount_with_currency, CurrencyModel.getDefaultCurrencyText(getContext()), wallet.getBalance()));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(OtpDialogFragment.class.getSimpleName());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

       feeView = view.findViewById(R.id.view_bank_fee);
        otpView = view.findViewById(R.id.view_otp);
        successView = view.findViewById(R.id.view_success);

        headingView = view.findViewById(R.id.text_heading);
        transferAmountView = view.findViewById(R.id.text_transfer_amount);
        transferFeeView = view.findViewById(R.id.text_transfer_fee);
        transferGstView = view.findViewById(R.id.text_transfer_gst);
        netTransferView = view.findViewById(R.id.text_net_transfer);
        totalAmountView = view.findViewById(R.id.text_total_amount);

        okButton = view.findViewById(R.id.button_ok);
        cancelButton = view.findViewById(R.id.button_cancel);

        otpInputLayout = view.findViewById(R.id.til_otp);
        otpEditText = view.findViewById(R.id.edit_otp);
        resendOtpView = view.findViewById(R.id.text_resend_otp);

        // Every new view starts at GENERATE_OTP, so a recreated view shows the fee summary again.
        step = TransferStep.GENERATE_OTP;

        // The first content is drawn before the click listeners are attached.
        showStepContent();

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        resendOtpView.setOnClickListener(this);
    }

    @Override
    public void onTick2(long millisUntilFinished, long countDownInterval) {
        // Ticks that arrive after the view is gone are dropped.
        if (getView() == null)
            return;
        try {
            TextView textView = getView().findViewById(R.id.tv_progress_message);
            // millisUntilFinished is inserted as UiUtils delivers it, followed by " sec"; any
            // exception while updating the message is swallowed.
            textView.setText(getString(R.string.text_resend_message, millisUntilFinished + " sec"));
        } catch (Exception e) {

        }
    }
}
