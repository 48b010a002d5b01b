/*
 * A two-step form driven by otpSent and three chained requests. Before the OTP is sent, a tap
 * validates the amount and asks for the fee break-up. A successful fee reply shows the message and
 * requests an OTP, and the OTP reply locks the amount, shows the OTP field and relabels the
 * button. After that, a tap posts the transfer, and success returns RESULT_OK. A reply with a
 * status other than 200 only shows its message and leaves the step where it was.
 */
package com.melrodex.android.v2.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.UiUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.BankTransferRequest;
import app.request.FeeBreakupRequest;
import app.request.GenerateOtpRequest;

/**
 * Sends money from the wallet in the "walletId" extra to the user's bank account, dated today.
 * The first tap checks the amount, shows the fee break-up for it and asks for a bank OTP; the
 * next tap posts the transfer with that OTP. RESULT_OK tells the history list to reload.
 */
public class InitiateBankTransferActivity extends EverythingDotMe implements ItemChangeListener, View.OnClickListener {

    /**
     * Request codes that route each reply to its step in onItemChanged.
     */
    private static final int FEE_CODE = 1, OTP_CODE = 2, TRANSFER_CODE = 3;

    private String walletId;
    private TextInputLayout amountLayout, otpLayout;
    private EditText amountEdit, otpEdit;
    private RadioGroup paymentTypeGroup;
    private TextView feeText;
    private Button nextButton;
    /**
     * False until the OTP reply arrives; it decides which half of onClick runs.
     */
    private boolean otpSent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initiate_bank_transfer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.title_activity_bank_transfer));
        walletId = getIntent().getStringExtra("walletId");
        amountLayout = findViewById(R.id.til_amount);
        amountEdit = findViewById(R.id.edit_amount);
        otpLayout = findViewById(R.id.til_otp);
        otpEdit = findViewById(R.id.edit_otp);
        paymentTypeGroup = findViewById(R.id.rg_payment_type);
        feeText = findViewById(R.id.text_fee);
        nextButton = findViewById(R.id.button_next);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The amount is read again in the OTP step. The field is disabled by then, so the transfer
        // sends the amount whose fees were shown.
        String amount = amountEdit.getText().toString().trim();
        if (!otpSent) {
            if (TextUtils.isEmpty(amount)) {
                amountLayout.setError(getString(R.string.error_amount));
                return;
            }
            double value;
            try {
                // Text that is not a number becomes 0, so "abc" gets the zero-amount error, and
                // "-5" is refused too.
                value = Double.parseDouble(amount);
            } catch (NumberFormatException notANumber) {
                value = 0;
            }
            if (value <= 0) {
                amountLayout.setError(getString(R.string.amount_cant_be_zero));
                return;
            }
            amountLayout.setError(null);
            // The trimmed text is sent, not the parsed double: "100.50" goes out as typed.
            new FeeBreakupRequest(this, this, FEE_CODE).requestFeeBreakup(amount);
        } else {
            String otp = otpEdit.getText().toString().trim();
            if (TextUtils.isEmpty(otp)) {
                otpLayout.setError(getString(R.string.error_field_required));
                return;
            }
            otpLayout.setError(null);
            // Anything but the NEFT button, including no selection (id -1), sends IMPS.
            String paymentType = paymentTypeGroup.getCheckedRadioButtonId() == R.id.rb_neft ? "NEFT" : "IMPS";
            // Locale.US keeps the digits ASCII; e.g. "2024-03-09" style, taken from the device
            // clock.
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            // The reply is handled in onItemChanged under TRANSFER_CODE.
            new BankTransferRequest(this, walletId, paymentType, today, otp, amount, TRANSFER_CODE);
        }
    }

    @Override
    public void onItemChanged(Object object, int requestCode) {
        // Every reply is cast to ApiResponse; another type would throw ClassCastException.
        ApiResponse response = (ApiResponse) object;
        // A failed fee or OTP reply leaves otpSent false, so the next tap starts again from the
        // fee request.
        if (response.getStatusCode() != 200) {
            UiUtils.showToast(this, response.getMessage());
            return;
        }
        if (requestCode == FEE_CODE) {
            feeText.setText(response.getMessage());
            feeText.setVisibility(View.VISIBLE);
            // Requested only after the fees are shown, so the user sees the charges before an OTP
            // is sent.
            new GenerateOtpRequest(this, null, null, OTP_CODE);
        } else if (requestCode == OTP_CODE) {
            // From here on, taps go to the transfer branch of onClick.
            otpSent = true;
            amountEdit.setEnabled(false);
            otpLayout.setVisibility(View.VISIBLE);
            nextButton.setText(R.string.action_transfer);
        } else if (requestCode == TRANSFER_CODE) {
            UiUtils.showToast(this, response.getMessage());
            // RESULT_OK is set only on a 200 transfer reply.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
