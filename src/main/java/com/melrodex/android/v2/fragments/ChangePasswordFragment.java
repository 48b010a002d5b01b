/*
 * Shows a form that changes the user's password, using either the existing password or a one-time
 * code, depending on the "otp" argument. In OTP mode onCreate registers a local broadcast
 * receiver. Each message it gets passes through fillOtpFromSms, which copies the digit run into
 * the first field, and onDetach unregisters the receiver. onCreateView binds the fields and sets
 * the first field's hint, input type and margin for the mode. It also adds a watcher that reruns
 * checkPasswordStrength on every edit of the new password and stores the outcome in passwordValid.
 * The submit button runs submit, which reads that flag before sending a SetPasswordRequest; the
 * OTP button starts an OtpRequestListener whose reply onItemChanged shows.
 */
package com.melrodex.android.v2.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.OtpRequestListener;
import app.request.SetPasswordRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangePasswordFragment extends Fragment implements View.OnClickListener, ItemChangeListener {
    public static ChangePasswordFragment instance;
    TextInputLayout passwordLayout;
    TextInputLayout newPasswordLayout;
    TextInputLayout confirmPasswordLayout;
    TextInputEditText passwordEdit;
    TextInputEditText newPasswordEdit;
    TextInputEditText confirmPasswordEdit;
    Button otpButton;
    /**
     * True when the first field holds a one-time code instead of the existing password; onCreate
     * reads it before onCreateView uses it to pick the field's look.
     */
    boolean otpMode;

    /**
     * The OTP flag goes into the arguments so it survives re-creation of the fragment. The static
     * field points at the most recently created instance until that instance is destroyed.
     */
    public static ChangePasswordFragment newInstance(boolean otp) {
        instance = new ChangePasswordFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean("otp", otp);
        instance.setArguments(bundle);
        return instance;
    }

    private BroadcastReceiver smsReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is not checked for null here, so the fragment has to be built through
        // newInstance.
        otpMode = getArguments().getBoolean("otp");
        if (otpMode) {
            // The receiver is created only in OTP mode; in the other mode smsReceiver stays null.
            smsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any exception from reading the extras or matching is swallowed, for example
                    // a missing "sms" extra, which makes the matcher throw; the field is then left
                    // unchanged.
                    try {
                        // The sender is read under the key "senedr" and passed on, but
                        // fillOtpFromSms does not use it.
                        String sender = intent.getStringExtra("senedr");
                        String sms = intent.getStringExtra("sms");
                        fillOtpFromSms(sender, sms);
                    } catch (Exception ignored) {
                    }
                }
            };
            registerSmsReceiver();
        }
    }

    private void fillOtpFromSms(String sender, String sms) {
        // The whole message must match: a non-empty lead of letters, spaces, dots, colons or
        // hyphens (no digits), then the captured digit run, then optional trailing text. For "Your
        // OTP is 482913. Do not share", group 1 is "482913". A message that starts with a digit
        // never matches.
        String regex = "[\\.\\sa-zA-Z:-]+(\\d+)[\\.\\s\\da-zA-Z:-]*";

        Pattern sPattern = Pattern.compile(regex);
        Matcher matcher = sPattern.matcher(sms);

        if (matcher.matches()) {
            // The null check covers a broadcast that arrives before onCreateView has bound the
            // views.
            if (passwordEdit != null) passwordEdit.setText(matcher.group(1));
        }
    }

    /**
     * Written only by the new-password watcher and false at start, so submit sends nothing until
     * the new password has been typed and passes every strength rule.
     */
    private boolean passwordValid;

    private void submit() {
        boolean cancel = false;
        // Errors from an earlier attempt are cleared first, so only the current problems show.
        passwordLayout.setError("");
        confirmPasswordLayout.setError("");
        newPasswordLayout.setError("");
        if (TextUtils.isEmpty(passwordEdit.getText().toString()) && !cancel) {
            passwordLayout.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        if (TextUtils.isEmpty(newPasswordEdit.getText().toString())) {
            newPasswordLayout.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        // Returns without an error of its own: the watcher has already put the strength message on
        // the new-password layout, and the empty-field errors above are set before this return.
        if (!passwordValid) {
            return;
        }
        // The confirmation must equal the new password exactly, case included.
        if (!confirmPasswordEdit.getText().toString().equals(newPasswordEdit.getText().toString())) {
            confirmPasswordLayout.setError(getString(R.string.passwrod_not_matcing));
            cancel = true;
        }
        if (!cancel) {
            // Both modes send the first field's text and the new password; only the non-OTP call
            // passes the extra true argument.
            if (otpMode) {
                new SetPasswordRequest(getActivity(), 134,
                        passwordEdit.getText().toString(), newPasswordEdit.getText().toString());
            } else {

                new SetPasswordRequest(getActivity(), 134,
                        passwordEdit.getText().toString(), newPasswordEdit.getText().toString(), true);
            }

        }

    }

    /**
     * Returns "" when every rule holds, otherwise one newline-ended line per missing rule.
     * Example: "abc" has length 3 and only lower case, so it gets the length, upper case, digit
     * and special lines; "Abcdef1!" returns "".
     */
    public String checkPasswordStrength(String password) {
        String msg = "";
        int n = password.length();
        if (n < 8) {
            msg += "at least 8 characters\n";
        }
        int a = 0, b = 0, c = 0, d = 0;
        char ch;
        // a, b, c and d are flags for upper case, lower case, digit and other characters; each
        // character sets at most one of them.
        for (int i = 0; i < password.length(); i++) {
            ch = password.charAt(i);
            if (Character.isUpperCase(ch))
                a = 1;
            else if (Character.isLowerCase(ch))
                b = 1;
            else if (Character.isDigit(ch))
                c = 1;
            else {
                // Only characters that are not upper case, lower case or a digit reach this
                // branch, so the ASCII test always passes and any such character, a space
                // included, counts as special.
                String s = password.substring(i, i + 1);
                if (!s.matches("[a-zA-Z0-9]"))
                    d = 1;
            }

        }
        if (a == 0)
            msg += "at least 1 upper case character\n";
        if (b == 0)
            msg += "at least 1 lower case character\n";
        if (c == 0)
            msg += "at least 1 numerical character\n";
        if (d == 0)
            msg += "at least 1 special character\n";
        return msg;

    }

    public void registerSmsReceiver() {
        // Listens only on the app's local broadcast bus, for the action shown; it needs a context,
        // which exists once onCreate runs.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(smsReceiver, new IntentFilter("in.melrodex.spendex.messages.message_receive"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_otp:
                // Request code 4 is the one onItemChanged answers with a snackbar showing the
                // reply message.
                new OtpRequestListener(this, 4);
                break;
            case R.id.button_submit:
                submit();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_change_password, container, false);
        passwordLayout = (TextInputLayout) rootView.findViewById(R.id.til_password);
        passwordEdit = (TextInputEditText) rootView.findViewById(R.id.edit_password);
        newPasswordLayout = (TextInputLayout) rootView.findViewById(R.id.til_new_password);
        newPasswordEdit = (TextInputEditText) rootView.findViewById(R.id.edit_new_password);
        confirmPasswordLayout = (TextInputLayout) rootView.findViewById(R.id.til_conform_password);
        confirmPasswordEdit = (TextInputEditText) rootView.findViewById(R.id.edit_conform_password);
        otpButton = (Button) rootView.findViewById(R.id.button_otp);
        Button submit = (Button) rootView.findViewById(R.id.button_submit);
        submit.setOnClickListener(this);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) passwordLayout.getLayoutParams();
        // Password mode masks the first field, hides the OTP button and drops the right margin
        // that leaves room for the button; OTP mode shows the code as plain text next to the
        // button.
        if (!otpMode) {
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            otpButton.setVisibility(View.GONE);
            passwordLayout.setHint("Existing Password");
            layoutParams.rightMargin = 0;
        } else {
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            otpButton.setVisibility(View.VISIBLE);
            passwordLayout.setHint("Enter OTP");
            otpButton.setOnClickListener(this);
            layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin_small);
        }
        // The edited params are set back so the new margin takes effect.
        passwordLayout.setLayoutParams(layoutParams);
        newPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so passwordValid always follows the current text; the
                // error is cleared, then set again only while some rule is missing.
                String msg = checkPasswordStrength(s.toString());
                passwordValid = msg.isEmpty();
                newPasswordLayout.setError("");
                if (!passwordValid) {
                    newPasswordLayout.setError("Password must contain " + msg);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregisters the OTP receiver that onCreate registered.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(smsReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(ChangePasswordFragment.class.getSimpleName());
    }

    @Override
    public void onItemChanged(Object value, int requestCode) {
        if (requestCode == 4) {
            // A reply that arrives after the fragment has left its activity is dropped.
            if (getActivity() == null) return;
            ApiResponse response = (ApiResponse) value;
            ((EverythingDotMe) getActivity()).showSnackbar(passwordEdit,
                    response.getMessage(), Snackbar.LENGTH_LONG);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }
}
