/*
 * Signs a user in with an email, a country code and phone, or a company name for single sign-on,
 * then walks through password, one-time-code, profile-choice, invitation and set-password steps
 * until a session exists. Each step builds a request object with this activity and a numeric code,
 * and onItemChanged branches on that code and the reply's status field to choose the next step.
 * Fields such as loginId, countryCode, useEmail, selectedOrgIndex, tokenId, publicKey and typedOtp
 * carry state between steps. On success the cid and token go to preferences and the
 * AccountManager, and launchDashboard opens DashBoardActivity; later starts reuse them after a
 * one-second splash.
 */
package com.melrodex.android.v2.activity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.freshchat.consumer.sdk.Freshchat;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.CountryCodeAdapter2;
import com.melrodex.android.v2.adapters.OrganizationAdapter;
import com.melrodex.models.CountryCodeModel;
import com.melrodex.models.OrganizationModel;
import com.melrodex.utils.ActionDialog;
import com.melrodex.utils.CommonUtils;
import com.melrodex.utils.CustomDialogBuilder;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.AuthModeRequest;
import app.request.CountryCodeNetwork;
import app.request.LoginRequest;
import app.request.MobileTokenRequest;
import app.request.SendOtpRequest;
import app.request.SetPasswordRequest;
import app.request.SsoLoader;
import app.request.TncLogListener;
import app.request.VerifyOtpTask;
import api.parser.OrganizationParser;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers email or mobile login.
 */
public class LoginActivity extends AccountAuthenticatorActivity implements ItemChangeListener, View.OnFocusChangeListener,
        OrganizationAdapter.OrganizationClickListener, CustomDialogBuilder.DialogShowCallback,
        ActionDialog.DialogActivityListener, View.OnClickListener, UiUtils.CountdownListener, CountryCodeAdapter2.NoCountriesListener {
    /**
     * Holds the country code and phone fields; selectMobileMode shows it and selectEmailMode hides
     * it.
     */
    private LinearLayout mobileSection;
    Button signInButton, backButton;
    ImageView backArrow;
    RecyclerView organisationList;
    OrganizationAdapter orgAdapter;
    /**
     * Countdown started by setOtpProgress(true). It stays non-null while running, so a second show
     * call does not start another timer, and it is set back to null when cancelled.
     */
    CountDownTimer otpTimer;
    private View loginProgress, formScroll, loginForm;
    private Button emailTabButton, mobileTabButton;
    private TextInputEditText emailInput, passwordInput, otpInput, companyInput, phoneInput;
    private TextInputLayout phoneInputLayout, passwordLayout, emailInputLayout, countryCodeLayout;
    private LinearLayout tabButtonsLayout, emailPhoneLayout, passwordSection, ssoLayout, otpLayout;
    private TextView resendOtpText;
    TextView headingText;
    /**
     * Profiles parsed from the status "1" reply to a code 2 or 5 login. The same list object is
     * cleared and refilled, so orgAdapter, which was built over it, sees new entries after
     * notifyDataSetChanged.
     */
    private ArrayList<OrganizationModel> organisations;
    /**
     * Index into organisations of the chosen profile, or -1 when none is chosen. Every login path
     * checks it to pick between the plain request codes (2, 5) and the per-profile ones (3, 8),
     * which also carry the profile's user id.
     */
    private int selectedOrgIndex = -1;
    /**
     * useEmail is true in email mode and false in phone mode, and it can flip to false when a
     * chosen profile has no email. splashDone keeps tryAutoLogin from acting until the splash
     * delay in onCreate has run.
     */
    private boolean useEmail = false, splashDone;
    private AccountManager accountManager;
    /**
     * Identifier sent with every login and OTP request. It is either the trimmed email or phone
     * from the form, or the email or mobile number taken from the chosen profile.
     */
    private String loginId;
    /**
     * countryCode starts as +91 and is replaced only by a code that matches the loaded list.
     * tokenId and publicKey come from the code 1 or status "1" replies and feed encryptPassword
     * and the password login. typedOtp keeps the last submitted code for VerifyOtpTask and
     * SetPasswordRequest.
     */
    String countryCode = "+91", orgId, tokenId = "", publicKey = "", selectedUserId, typedOtp;
    /**
     * Written by each encryptPassword call and read right after it by the caller, to decide
     * whether slot 2 of the result may be sent.
     */
    boolean encryptionFailed = false;
    MaterialAutoCompleteTextView countryCodeInput;
    CountryCodeAdapter2 countryAdapter;
    SharedPreferences prefs;
    /**
     * Notification extras copied as strings by handleNotificationIntent and forwarded to the
     * dashboard by launchDashboard. It stays null when the launching intent carried no type key.
     */
    private HashMap<String, String> pushData;
    /**
     * Static, so a link saved by tryAutoLogin outlives this instance, including recreate(). The
     * first launchDashboard that uses it resets it to null.
     */
    public static Uri pendingDeepLink;
    /**
     * Set once the host of a deep link has triggered single sign-on, so later onResume calls into
     * tryAutoLogin do not click sign-in again.
     */
    private boolean ssoAutoLaunched;

    /**
     * Checks the identifier typed on the first step and, if it is valid, asks for the account's
     * auth mode with request code 1. The from == 1 branch of onItemChanged then opens the password
     * step or sends an OTP. On invalid input the error is shown on the matching input layout and
     * nothing is sent.
     */
    private void validateAndSubmit() {
        // Cleared first, so a stale identifier from an earlier attempt is never left in place when
        // validation fails.
        loginId = "";
        emailInputLayout.setError("");
        phoneInputLayout.setError("");
        if (useEmail) {
            emailInputLayout.setError("");
            loginId = emailInput.getText().toString().trim();
            if (!loginId.isEmpty()) {
                if (isValidEmail(loginId)) {
                    showProgress(true);
                    // In this branch useEmail is true, so the country code argument is always
                    // null.
                    new AuthModeRequest(this, 1, loginId, useEmail ? null : countryCode);
                } else emailInputLayout.setError(getString(R.string.error_invalid_email));
            } else emailInputLayout.setError(getString(R.string.error_field_required));
        } else {
            // The list is filled by the code 186 branch of onItemChanged. While it is still empty
            // no code can match, so phone login stops at the invalid-code error.
            ArrayList<CountryCodeModel> countryCodeModels = ((MelrodexApplication) getApplication()).getCountryCodes();
            boolean isValidCountryCode = false;
            countryCodeLayout.setError("");
            if (countryCodeInput.getText().toString().isEmpty())
                countryCodeLayout.setError(getString(R.string.error_field_required));
            // Case-insensitive exact match against every loaded code. For example, +91 matches an
            // entry whose code is +91, while +9 or 91 does not. On a match the typed, trimmed text
            // becomes countryCode.
            for (int i = 0; i < countryCodeModels.size(); i++) {
                if (!countryCodeInput.getText().toString().isEmpty() && countryCodeInput.getText().toString().equalsIgnoreCase(countryCodeModels.get(i).getCountryCode())) {
                    countryCode = countryCodeInput.getText().toString().trim();
                    isValidCountryCode = true;
                }
            }
            // An empty field also lands here, so the invalid-code error replaces the
            // required-field error set above.
            if (!isValidCountryCode) {
                countryCodeLayout.setError(getString(R.string.error_invalid_country_code));
                return;
            } else phoneInputLayout.setError("");
            // Phone numbers get only an emptiness check; unlike emails, they have no format check.
            loginId = phoneInput.getText().toString().trim();
            if (!loginId.isEmpty()) {
                showProgress(true);
                new AuthModeRequest(this, 1, loginId, useEmail ? null : countryCode);
            } else phoneInputLayout.setError(getString(R.string.error_field_required));
        }
    }

    /**
     * Sends the second-step credential, chosen by which section is visible: an RSA-encrypted
     * password, or the typed OTP. The request code follows selectedOrgIndex: 2 or 5 without a
     * chosen profile, and 3 or 8 with one, which adds that profile's user id.
     */
    private void submitLogin() {
        // emailPhoneLayout is visible except while showOtpSection(true) is in effect, so this is
        // the password path.
        if (emailPhoneLayout.getVisibility() == View.VISIBLE) {
            if (passwordInput.getText().toString().equals("") || passwordInput.getText() == null) {
                passwordLayout.setError(getString(R.string.error_field_required));
                passwordInput.requestFocus();
                return;
            } else
                passwordLayout.setError("");
            // Uses the key from the last code 1 or status "1" reply. On failure slot 2 holds the
            // input as given, so it is used only after the encryptionFailed check below.
            Object[] resultArray = encryptPassword(passwordInput.getText().toString(), publicKey);
            String ciphertext = (String) resultArray[2];
            if (!encryptionFailed) {
                if (selectedOrgIndex < 0) {
                    // tokenId goes along with the ciphertext. onItemChanged handles the code 2
                    // reply together with code 5.
                    new LoginRequest(this, 2, loginId, ciphertext, countryCode, useEmail, tokenId);
                } else {
                    new LoginRequest(this, 3, loginId, ciphertext, organisations.get(selectedOrgIndex).getUser_id(), countryCode, useEmail, tokenId);
                }
            } else {
                Toast.makeText(this, "Login failed. If this happens repeatedly, please contact support", Toast.LENGTH_SHORT).show();
                // Slot 1 carries the exception message from encryptPassword. The early return
                // skips showProgress, so the form stays usable.
                CommonUtils.logCrashlyticsEvent(100, "Login_Failed_1", (String) resultArray[1], this);
                return;
            }

        } else if (otpLayout.getVisibility() == View.VISIBLE) {
            // This local shadows the otpLayout field. The field tested above is the OTP section;
            // this one is the input layout inside it.
            TextInputLayout otpLayout = findViewById(R.id.til_otp);
            String otp = otpInput.getText().toString().trim();
            if (otp.isEmpty()) {
                otpLayout.setError(getString(R.string.error_field_required));
                return;
            }
            otpLayout.setError("");
            // Saved because a later status "2" reply or the set-password dialog reuses the code
            // after the input may have changed.
            typedOtp = otp;
            if (selectedOrgIndex < 0) {
                new LoginRequest(this, 5, loginId, otp, countryCode, useEmail);

            } else {
                new LoginRequest(this, 8, loginId, otp, organisations.get(selectedOrgIndex).getUser_id(), countryCode, useEmail);
            }
            // Stops the resend countdown once a code has been submitted.
            setOtpProgress(false);
        } else {
            return;
        }
        // Reached only after a request was sent, because the empty-input and failed-encryption
        // paths return before it.
        showProgress(true);
    }

    /**
     * States of the post-identifier screen that showStep switches between: the password form, the
     * OTP form, or the organisation list.
     */
    enum LoginStep {
        PASSWORD,
        OTP,
        ORG
    }

    private void changeEnvironment() {
    }

    /**
     * Inspects the launching intent's extras. Freshchat messages are handed to the Freshchat SDK.
     * Any other bundle with a type key is flattened into pushData, each value stored via toString,
     * or as an empty string when null, for launchDashboard to forward.
     */
    private void handleNotificationIntent() {
        if (getIntent().getExtras() != null) {
            Bundle intentBundle = getIntent().getExtras();
            Set<String> keySet = getIntent().getExtras().keySet();
            if (Freshchat.isFreshchatNotification(intentBundle)) {
                Freshchat freshchat = Freshchat.getInstance(this);
                freshchat.handleFcmMessage(this, intentBundle);
            } else if (keySet.contains("type")) {
                pushData = new HashMap<String, String>();
                for (String key : getIntent().getExtras().keySet()) {
                    Object value = getIntent().getExtras().get(key);
                    String valueStr = value != null ? value.toString() : "";
                    pushData.put(key, valueStr);
                    Log.d("LoginActivity", "Key: " + key + " Value: " + valueStr);
                }
            }
        }
    }

    /**
     * Starts single sign-on for the typed company name, lowercased, with request code 31. The code
     * 31 branch of onItemChanged opens the reply body as a URL in a Custom Tab.
     */
    private void submitCompany() {
        TextInputLayout companyLayout = findViewById(R.id.til_company);
        TextInputEditText companyInput = findViewById(R.id.edit_company);
        companyLayout.setError(null);
        String company = companyInput.getText().toString();
        if (!company.isEmpty()) {
            showProgress(true);
            new SsoLoader(this, 31, company.toLowerCase());
        } else {
            companyLayout.setError(getString(R.string.error_field_required));
        }
    }

    /**
     * RSA-encrypts plainText with a Base64, X.509-encoded public key using PKCS#1 v1.5 padding,
     * and returns {failed flag, error message, payload}. On success slot 2 is the Base64
     * ciphertext. On any listed exception, including a null key, slot 1 holds the exception
     * message and slot 2 the plain text unchanged. It also sets the encryptionFailed field, which
     * both callers read instead of slot 0.
     */
    private Object[] encryptPassword(String plainText, String encodedPublicKey) {
        String errorMessage = "";
        Object[] result = new Object[3];
        try {
            // Decode base64 to get bytes
            byte[] dataBytes = Base64.decode(encodedPublicKey, 0);
            String decodedPublicKey = new String(dataBytes, "UTF-8");

            // Get a public key object from the X.509 encoded public key
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(dataBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);

            // Get an RSA cipher object
            final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

            // A fresh cipher is built for each call. PKCS#1 v1.5 limits the plaintext to the key
            // size in bytes minus 11, e.g. 245 bytes for a 2048-bit key. Longer input throws
            // IllegalBlockSizeException, which is caught below.
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] cipherText = cipher.doFinal(plainText.getBytes("UTF-8"));

            // Base64 encode the ciphertext
            String ciphertext = new String(Base64.encode(cipherText, 0));
            // The ciphertext was Base64-encoded with flag 0 (DEFAULT), which inserts line breaks
            // every 76 characters, so the string sent may contain newlines.
            encryptionFailed = false;
            result[0] = encryptionFailed;
            result[1] = "";
            result[2] = ciphertext;
            return result;

        } catch (UnsupportedEncodingException e) {
            errorMessage = e.getMessage();
        } catch (NoSuchAlgorithmException e) {
            errorMessage = e.getMessage();
        } catch (InvalidKeySpecException e) {
            errorMessage = e.getMessage();
        } catch (NoSuchPaddingException e) {
            errorMessage = e.getMessage();
        } catch (IllegalBlockSizeException e) {
            errorMessage = e.getMessage();
        } catch (BadPaddingException e) {
            errorMessage = e.getMessage();
        } catch (InvalidKeyException e) {
            errorMessage = e.getMessage();
        } catch (NullPointerException e) {
            errorMessage = e.getMessage();
        }
        // Reached only through a catch. Returning the message lets callers log the reason.
        encryptionFailed = true;
        result[0] = encryptionFailed;
        result[1] = errorMessage;
        result[2] = plainText;
        return result;

    }

    /**
     * Opens DashBoardActivity and finishes this one, but only when a cid is in prefs; without one
     * it does nothing. It forwards pushData, then either the pending deep link (which it consumes)
     * or this intent's own data, plus the fresh-login flag.
     */
    private void launchDashboard(boolean isFreshLogin) {
        if (prefs.getString("melrodex-cid", null) == null) return;
        Intent intent = new Intent(LoginActivity.this, DashBoardActivity.class);
        if (pushData != null) intent.putExtra("push_notification_data", pushData);
        if (pendingDeepLink != null) {
            intent.setData(pendingDeepLink);
            pendingDeepLink = null;
        } else if (getIntent().getData() != null) intent.setData(getIntent().getData());
        intent.putExtra("is_fresh_login", isFreshLogin);
        // Fresh logins set the pref_security flag with commit, which writes synchronously before
        // the activity switch.
        if (isFreshLogin) {
            SharedPreferences socialPreference = getSharedPreferences("pref_security", Context.MODE_PRIVATE);
            socialPreference.edit().putBoolean("pref_key_is_new_hwid_used", true).commit();
        }
        LoginActivity.this.startActivity(intent);
        LoginActivity.this.finish();
    }

    private boolean handleDeepLink() {
        final Uri uri = getIntent().getData();
        if (uri != null) {
            final String scheme = uri.getScheme();
            final String host = uri.getHost();
            final List<String> params = uri.getPathSegments();

            final String regex = ".*\\?cid=([A-Za-z0-9]*)&token=([A-Za-z0-9]*)(?:&)?";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(uri.toString());
            if (matcher.matches()) {
                try {
                    String cid = matcher.group(1);
                    String token = matcher.group(2);
                    // commit writes synchronously, so both values are stored before request 97 is
                    // constructed.
                    prefs.edit().putString("melrodex-cid", cid)
                            .putString("melrodex-token", token).commit();
                    showProgress(true);
                    new MobileTokenRequest(this, 97);
                    return true;
                } catch (Exception e) {
                    Log.e("matcher", Log.getStackTraceString(e));
                    return false;
                }
            }
        }
        return false;
    }

    private boolean isValidEmail(CharSequence target) {
        Pattern pattern = null;
        String EMAIL_PATTERN;
        EMAIL_PATTERN = "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z0-9]+";
        pattern = Pattern.compile(EMAIL_PATTERN, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(target);
        return matcher.matches();
    }

    /**
     * Sends an OTP for the current loginId and countryCode with code 4, then switches the form to
     * the OTP section, which starts the resend countdown.
     */
    private void requestOtp() {
        new SendOtpRequest(this, 4, countryCode, loginId, useEmail);
        showOtpSection(true);
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // show true hides the form scroll view and shows the spinner; false does the reverse.
            // Visibility is set at once and again when each fade ends, so the final state holds
            // even when an animation is cancelled.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            formScroll.setVisibility(show ? View.GONE : View.VISIBLE);
            formScroll.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    formScroll.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            loginProgress.setVisibility(show ? View.VISIBLE : View.GONE);
            loginProgress.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    loginProgress.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            loginProgress.setVisibility(show ? View.VISIBLE : View.GONE);
            formScroll.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Tries to skip the form, in this order: a stored system account; a deep link (saved to
     * pendingDeepLink, then the dashboard if prefs already hold a cid, else single sign-on from
     * the host); and finally a cid already in prefs. It returns true when it launched the
     * dashboard, and the splash runnable in onCreate hides the splash only on false.
     */
    private boolean tryAutoLogin() {
        // Before the one-second splash delay ends, onResume calls land here and do nothing.
        if (!splashDone) return false;
        if (hasStoredAccount()) {
            // hasStoredAccount has just copied the account's cid and token into prefs, which
            // launchDashboard requires.
            launchDashboard(true);
            return true;
        }
        Uri deepLink = getIntent().getData();
        if (deepLink != null) {
            pendingDeepLink = deepLink;
            if (prefs.getString("melrodex-cid", null) != null) {
                launchDashboard(false);
                return true;
            }
            String host = deepLink.getHost();
            if (host != null) {
                // Only the first host label is used. For example, acme.example.com yields acme,
                // which goes into the company field; the click then routes to submitCompany
                // because that field is non-empty. A first label of expense, in any case, is
                // skipped.
                String[] companyTokens = host.split("\\.");
                if (!ssoAutoLaunched && companyTokens[0] != null && !companyTokens[0].equalsIgnoreCase("expense")) {
                    ssoAutoLaunched = true;
                    companyInput.setText(companyTokens[0]);
                    // to launch sso sign in directly
                    signInButton.performClick();
                }
            }
            // The link stays in pendingDeepLink for the launchDashboard that follows a later
            // login.
            return false;
        }
        if (prefs.getString("melrodex-cid", null) != null) {
            // Mirrors the prefs session into the AccountManager before leaving.
            saveAccountCredentials();
            launchDashboard(false);
            return true;
        }
        return false;
    }

    /**
     * Countdown callback, registered when setOtpProgress passes this to UiUtils.startCountdown. It
     * restores the resend link and clears the timer, so the next setOtpProgress(true) can start a
     * new one.
     */
    @Override
    public void onFinish2() {
        resendOtpText.setText(R.string.u_resend_otp_u);
        resendOtpText.setVisibility(View.VISIBLE);
        setOtpProgress(false);
    }

    /**
     * Copies the session from prefs into a V2 system account named MELRODEX. It uses cid as the
     * account password and stores cid and token as user data, which hasStoredAccount reads back,
     * plus a full_access auth token. Missing prefs values become empty strings, and any exception
     * ends the method without effect beyond what already ran.
     */
    void saveAccountCredentials() {
        try {
            String cid = prefs.getString("melrodex-cid", "");
            String token = prefs.getString("melrodex-token", "");
            Account account = new Account("MELRODEX", "MELRODEX_AUTH_V2");
            Bundle authTokens = new Bundle();
            authTokens.putString("cid", cid);
            authTokens.putString("token", token);
            // addAccountExplicitly returns false without changing anything if the account already
            // exists; setAuthToken below still updates the token.
            accountManager.addAccountExplicitly(account, cid, authTokens);
            accountManager.setAuthToken(account, "full_access", token);

            // also update the legacy account, if any
            Account[] accountArr = accountManager.getAccountsByType("MELRODEX_AUTH");
            if (accountArr.length > 0) {
                accountManager.setUserData(accountArr[0], "cid", cid);
                accountManager.setUserData(accountArr[0], "token", token);
                // reset the logout flag
                accountManager.setUserData(accountArr[0], "logout", "false");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Wires the buttons of dialogs built by CustomDialogBuilder, branching on the dialog id: 1
     * organisation list, 2 OTP entry, 4 password entry, 132 set password. The buttons get their
     * own click listeners, so a failed validation can show an error without the dialog closing by
     * itself.
     */
    @Override
    public void onDialogShow(final AlertDialog dialog, View dialogView, int dialogId) {
        if (dialogId == 1) {
            // Returning true for every key consumes all key events: back dismisses the dialog and
            // other keys are ignored.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                    }
                    return true;
                }
            });
            ListView listView = (ListView) dialogView.findViewById(R.id.list_org);
            ArrayList<String> orgNameList = new ArrayList<String>();

            for (int i = 0; i < organisations.size(); i++)
                orgNameList.add(organisations.get(i).getOrg());

            OrganizationAdapter organizationAdapter = new OrganizationAdapter(LoginActivity.this, organisations);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Stored before the auth status check, so a profile whose status is neither
                    // "0" nor "1" stays selected without any dialog opening.
                    selectedOrgIndex = position;
                    // Status "0" leads to the password dialog (id 4) with the profile's mobile
                    // number as loginId. Status "1" sends an OTP and opens the OTP dialog (id 2).
                    if (organisations.get(position).getAuth_status().equals("0")) {
                        dialog.dismiss();
                        loginId = organisations.get(position).getMobileNumber();
                        new CustomDialogBuilder(LoginActivity.this, 4, getString(R.string.tittle_password), null, R.layout.dialog_password_login);
                    } else if (organisations.get(position).getAuth_status().equals("1")) {
                        dialog.dismiss();
                        // In email mode, a profile without an email switches the whole screen to
                        // phone mode for the rest of the flow.
                        if (useEmail) {
                            if (organisations.get(position).getEmailId() != null && !organisations.get(position).getEmailId().isEmpty())
                                loginId = organisations.get(position).getEmailId();
                            else {
                                useEmail = false;
                                loginId = organisations.get(position).getMobileNumber();
                            }
                        } else
                            loginId = organisations.get(position).getMobileNumber();
                        selectedUserId = organisations.get(position).getUser_id();
                        // The OTP request uses the profile's mobile number even when loginId is
                        // its email.
                        new SendOtpRequest(LoginActivity.this, 4, countryCode, organisations.get(position).getMobileNumber(), useEmail);
                        new CustomDialogBuilder(LoginActivity.this, 2, getString(R.string.title_otp), getString(R.string.message_otp), getString(R.string.action_resend_otp), R.layout.dialog_otp);
                    }
                }
            });
        } else if (dialogId == 2) {
            EditText editText = (EditText) dialogView.findViewById(R.id.edit_otp);
            // Kept in a field so the positive listener reads the input of the dialog now showing;
            // the resend button builds a new dialog 2, which sets it again.
            this.otpEditText = editText;
            CommonUtils.simulateDelayedTap(editText);
            Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            Button otpDialog = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            TextInputLayout otpInputLayout = dialogView.findViewById(R.id.til_otp);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String otpText = otpEditText.getText().toString();
                    if (TextUtils.isEmpty(otpText)) {
                        otpInputLayout.setError(getString(R.string.error_field_required));
                    } else {
                        otpInputLayout.setError("");
                        dialog.dismiss();
                        // Without a profile the code goes out as request 5; with one it goes as
                        // request 8, carrying the profile's user id. typedOtp is saved in both
                        // cases for a later invitation or set-password step.
                        if (selectedOrgIndex < 0) {
                            typedOtp = otpText;
                            new LoginRequest(LoginActivity.this, 5, loginId, otpText, countryCode, useEmail);
                        } else {
                            showProgress(true);
                            typedOtp = otpText;
                            new LoginRequest(LoginActivity.this, 8, loginId, otpText,
                                    organisations.get(selectedOrgIndex).getUser_id(), countryCode, useEmail);
                        }
                        showProgress(true);
                    }
                }
            });
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    selectedOrgIndex = -1;
                }
            });
            // Neutral button: resends to loginId and opens a fresh OTP dialog rather than reusing
            // this one.
            otpDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    new SendOtpRequest(LoginActivity.this, 4, countryCode, loginId, useEmail);
                    new CustomDialogBuilder(LoginActivity.this, 2, getString(R.string.title_otp), getString(R.string.message_otp), getString(R.string.action_resend_otp), R.layout.dialog_otp);
                }
            });
        } else if (dialogId == 4) {
            EditText editText = (EditText) dialogView.findViewById(R.id.edit_password);
            CommonUtils.simulateDelayedTap(editText);
            TextInputLayout textInputLayout = (TextInputLayout) dialogView.findViewById(R.id.til_password);
            Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            // Leaves the password dialog for OTP sign-in. requestOtp sends the code and switches
            // the main form to the OTP section.
            Button otpdialog = (Button) dialogView.findViewById(R.id.button_otp_dialog);
            otpdialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    requestOtp();
                }
            });
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editText.getText().toString().equals("")) {
                        textInputLayout.setError(getString(R.string.error_field_required));
                    } else {
                        textInputLayout.setError("");
                        dialog.dismiss();
                        // Without a chosen profile, the typed text is sent as entered through the
                        // same code 5 request the OTP dialog uses. With a profile, it is encrypted
                        // and sent as request 3 with tokenId.
                        if (selectedOrgIndex < 0) {
                            typedOtp = editText.getText().toString();
                            new LoginRequest(LoginActivity.this, 5, loginId, editText.getText().toString(), countryCode, useEmail);
                        } else {
                            showProgress(true);
                            Object[] resultobject = encryptPassword(editText.getText().toString(), publicKey);
                            String ciphertext = (String) resultobject[2];
                            if (!encryptionFailed)
                                new LoginRequest(LoginActivity.this, 3, loginId, ciphertext,
                                        organisations.get(selectedOrgIndex).getUser_id(), countryCode, useEmail, tokenId);
                            else {
                                Toast.makeText(LoginActivity.this, "Login failed. If this happens repeatedly, please contact support", Toast.LENGTH_SHORT).show();
                                CommonUtils.logCrashlyticsEvent(100, "Login_Failed_2", (String) resultobject[1], LoginActivity.this);
                            }

                        }
                    }
                }
            });
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling drops the profile choice, so later requests use the plain codes.
                    dialog.dismiss();
                    selectedOrgIndex = -1;
                }
            });
        } else if (dialogId == 132) {
            EditText newPasswordEdit = (EditText) dialogView.findViewById(R.id.edit_password);
            EditText confirmPasswordEdit = (EditText) dialogView.findViewById(R.id.edit_conform_password);
            CommonUtils.simulateDelayedTap(newPasswordEdit);
            TextInputLayout textInputLayout = (TextInputLayout) dialogView.findViewById(R.id.til_password);
            TextInputLayout confirmPasswordLayout = (TextInputLayout) dialogView.findViewById(R.id.til_conform_password);
            Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Accepts four or more characters, e.g. abc is rejected and abcd passes; the
                    // confirmation must then match exactly.
                    if (newPasswordEdit.getText().toString().equals("")) {
                        textInputLayout.setError(getString(R.string.error_field_required));
                    } else if (newPasswordEdit.getText().toString().length() < 4) {
                        textInputLayout.setError("Password length should be more than 4 character");
                    } else {
                        textInputLayout.setError("");
                        if (confirmPasswordEdit.getText().toString().equals(newPasswordEdit.getText().toString())) {
                            confirmPasswordLayout.setError("");
                            dialog.dismiss();
                            // Sends the code kept in typedOtp with the new password as request
                            // 134, whose success branch saves the account and opens the dashboard.
                            new SetPasswordRequest(LoginActivity.this, 134, typedOtp, confirmPasswordEdit.getText().toString());
                        } else {
                            confirmPasswordLayout.setError("Password not matching");
                        }
                    }
                }
            });
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Skip still signs in: the session already in prefs is saved and the dashboard
                    // opens without a password being set.
                    saveAccountCredentials();
                    launchDashboard(true);
                }
            });
        }
    }

    // checks existence of locally stored credentials used for silent login and copies them into prefs
    boolean hasStoredAccount() {
        // The legacy MELRODEX_AUTH type is read first and V2 second, so when both exist the V2 cid
        // and token are the ones left in prefs. It returns true if either type has an account, but
        // returns false at once after logging out when that account's logout user data is true.
        boolean hasAccount = false;
        try {
            Account[] newAccountArr = accountManager.getAccountsByType("MELRODEX_AUTH_V2");
            Account[] accountArr = accountManager.getAccountsByType("MELRODEX_AUTH");
            if (accountArr.length > 0) {
                String cid = accountManager.getUserData(accountArr[0], "cid");
                String token = accountManager.getUserData(accountArr[0], "token");
                try {
                    // getUserData returns null for a missing key, so equalsIgnoreCase throws and
                    // the inner catch absorbs it; non-delegated accounts skip this block. A true
                    // value stores the delegator and sets isSwitched.
                    String isDelegated = accountManager.getUserData(accountArr[0], "delegated");
                    if (isDelegated.equalsIgnoreCase("true")) {
                        String delegator = accountManager.getUserData(accountArr[0], "delegator");
                        prefs.edit().putString("melrodex_delegator", delegator).apply();
                        prefs.edit().putBoolean("isSwitched", true).apply();
                    }
                } catch (Exception ignored) {
                }
                try {
                    String logout = accountManager.getUserData(accountArr[0], "logout");
                    if (logout != null && logout.equalsIgnoreCase("true")) {
                        // logout clears prefs, removes all V2 accounts and flags the legacy one
                        // again, so later starts also end here until saveAccountCredentials resets
                        // the flag.
                        logout();
                        return false;
                    }
                } catch (Exception ignored) {

                }
                prefs.edit().putString("melrodex-cid", cid).apply();
                prefs.edit().putString("melrodex-token", token).apply();
                hasAccount = true;
            } else {
                hasAccount = false;
            }
            // Applies the same checks to the V2 account; its values overwrite whatever the legacy
            // account wrote above.
            if (newAccountArr.length > 0) {
                String cid = accountManager.getUserData(newAccountArr[0], "cid");
                String token = accountManager.getUserData(newAccountArr[0], "token");
                try {
                    String isDelegated = accountManager.getUserData(newAccountArr[0], "delegated");
                    if (isDelegated.equalsIgnoreCase("true")) {
                        String delegator = accountManager.getUserData(newAccountArr[0], "delegator");
                        prefs.edit().putString("melrodex_delegator", delegator).apply();
                        prefs.edit().putBoolean("isSwitched", true).apply();
                    }
                } catch (Exception ignored) {
                }
                try {
                    String logout = accountManager.getUserData(newAccountArr[0], "logout");
                    if (logout != null && logout.equalsIgnoreCase("true")) {
                        logout();
                        return false;
                    }
                } catch (Exception ignored) {

                }
                prefs.edit().putString("melrodex-cid", cid).apply();
                prefs.edit().putString("melrodex-token", token).apply();
                hasAccount = true;
            }
        } catch (Exception ignore) {
        }
        return hasAccount;
    }

    /**
     * Finds the platform's action_bar_container view by resource name in the window's decor view.
     * The code 1 reply uses it as the anchor for its status snackbar.
     */
    public View getActionBarContainer() {
        return getWindow().getDecorView().findViewById(getResources().getIdentifier("action_bar_container", "id", "android"));
    }

    /**
     * Input of the OTP dialog currently on screen, set in onDialogShow for dialog id 2.
     */
    private EditText otpEditText;

    /**
     * Ends the session. It clears the main, location and mileage preference files and the
     * application's session data, cancels all notifications, broadcasts
     * com.melrodex.v2.action.logout locally, then removes accounts. An exception in any step ends
     * the sequence there.
     */
    public void logout() {
        try {
            prefs.edit().clear().apply();
            ((MelrodexApplication) getApplication()).clearSessionData();

            SharedPreferences locPrefs = getSharedPreferences("pref_location_service", Context.MODE_PRIVATE);
            locPrefs.edit().clear().apply();
            SharedPreferences mileagePref = getSharedPreferences("pref_self_auto_mileage", Context.MODE_PRIVATE);
            mileagePref.edit().clear().apply();

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melrodex.v2.action.logout"));
            removeAccounts();
        } catch (Exception ignored) {
        }
    }

    /**
     * Deletes every V2 account but keeps the first legacy account, only setting its logout user
     * data to true, which hasStoredAccount then treats as a signed-out state.
     */
    void removeAccounts() {
        try {
            AccountManager mAccountManager = AccountManager.get(getBaseContext());
            Account[] accsArr2 = mAccountManager.getAccountsByType("MELRODEX_AUTH_V2");
            Account[] accsArr = mAccountManager.getAccountsByType("MELRODEX_AUTH");

            if (accsArr2.length > 0)
                for (Account account : accsArr2)
                    mAccountManager.removeAccount(account, null, null);
            if (accsArr.length > 0) {
                mAccountManager.setUserData(accsArr[0], "logout", "true");
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Styles the email tab as selected and the mobile tab as plain, clears the phone field, and
     * shows only the email input. validateAndSubmit reads useEmail to pick its branch.
     */
    void selectEmailMode() {
        emailTabButton.setBackground(getResources().getDrawable(R.drawable.aa_selector_accent_rc_filled_button));
        emailTabButton.setTextColor(getResources().getColor(R.color.white));
        emailTabButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.aa_mail_colored, 0, 0, 0);
        mobileTabButton.setBackgroundColor(getResources().getColor(R.color.transparent));
        mobileTabButton.setTextColor(getResources().getColor(R.color.text_body));
        mobileTabButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.aa_phone, 0, 0, 0);
        phoneInput.setText("");
        emailInput.requestFocus();
        emailInputLayout.setVisibility(View.VISIBLE);
        mobileSection.setVisibility(View.GONE);
        useEmail = true;
    }

    /**
     * Mirror of selectEmailMode for phone login: clears the email field and shows the country code
     * and phone section.
     */
    void selectMobileMode() {
        mobileTabButton.setBackground(getResources().getDrawable(R.drawable.aa_selector_accent_rc_filled_button));
        mobileTabButton.setTextColor(getResources().getColor(R.color.white));
        mobileTabButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.aa_phone_colored, 0, 0, 0);
        emailTabButton.setBackgroundColor(getResources().getColor(R.color.transparent));
        emailTabButton.setTextColor(getResources().getColor(R.color.text_body));
        emailTabButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.aa_mail, 0, 0, 0);
        emailInput.setText("");
        phoneInput.requestFocus();
        emailInputLayout.setVisibility(View.GONE);
        mobileSection.setVisibility(View.VISIBLE);
        useEmail = false;
    }

    /**
     * Switches between the organisation list and the login form, resetting the heading and back
     * arrow. PASSWORD clears the password and leaves the OTP section. OTP clears the code and
     * immediately sends a new OTP through requestOtp, so this call has a network side effect.
     */
    public void showStep(LoginStep step) {
        if (step == LoginStep.ORG) {
            headingText.setText(getString(R.string.text_select_org));
            loginForm.setVisibility(View.GONE);
            organisationList.setVisibility(View.VISIBLE);
            backArrow.setVisibility(View.VISIBLE);
        } else if (step == LoginStep.PASSWORD) {
            headingText.setText(getString(R.string.text_sign_in));
            organisationList.setVisibility(View.GONE);
            loginForm.setVisibility(View.VISIBLE);
            backArrow.setVisibility(View.GONE);
            passwordInput.setText("");
            showOtpSection(false);
        } else if (step == LoginStep.OTP) {
            headingText.setText(getString(R.string.text_sign_in));
            organisationList.setVisibility(View.GONE);
            loginForm.setVisibility(View.VISIBLE);
            backArrow.setVisibility(View.GONE);
            otpInput.setText("");
            requestOtp();
        }
    }

    /**
     * true locks the email, phone and country code inputs, as the code 1 branch does when the
     * password step opens; false unlocks them. Unlocking also resets selectedOrgIndex to -1.
     */
    public void setInputsEnabled(boolean val) {
        emailInput.setEnabled(!val);
        phoneInput.setEnabled(!val);
        phoneInputLayout.setEnabled(!val);
        countryCodeInput.setEnabled(!val);
        countryCodeLayout.setEnabled(!val);
        if (!val) selectedOrgIndex = -1;
    }

    /**
     * Creates the layout manager and adapter on first use only. After that the adapter already
     * holds the organisations list object, so a change notification is enough.
     */
    public void setupOrgList() {
        if (orgAdapter == null) {
            organisationList.setHasFixedSize(true);
            LinearLayoutManager berthLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            organisationList.setLayoutManager(berthLayoutManager);
            orgAdapter = new OrganizationAdapter(this, organisations);
            organisationList.setAdapter(orgAdapter);
        } else {
            orgAdapter.notifyDataSetChanged();
        }
    }

    /**
     * true hides the identifier section, shows the OTP input with a message naming loginId, hides
     * the resend link and starts the countdown. false reverses this: it clears the code, stops the
     * countdown and turns the link into sign-in-with-OTP text.
     */
    public void showOtpSection(boolean show) {
        if (show) {
            emailPhoneLayout.setVisibility(View.GONE);
            otpLayout.setVisibility(View.VISIBLE);
            TextView loginMsg = findViewById(R.id.text_otp_message);
            // loginId must already hold the target identifier, since the message is formatted from
            // it here.
            loginMsg.setText(getString(R.string.text_otp_message, loginId));
            resendOtpText.setVisibility(View.GONE);
            setOtpProgress(true);

        } else {
            emailPhoneLayout.setVisibility(View.VISIBLE);
            otpInput.setText("");
            otpLayout.setVisibility(View.GONE);
            setOtpProgress(false);
            resendOtpText.setText(R.string.u_signin_with_otp_u);
            resendOtpText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * CountryCodeAdapter2.NoCountriesListener callback. It refetches the list with request 186,
     * whose reply refills the application's country codes.
     */
    @Override
    public void onNoCountries() {
        new CountryCodeNetwork(this, 186);
    }

    /**
     * Row tap in the organisation RecyclerView. Like dialog 1's item listener, it takes loginId
     * from the profile and falls back to phone mode when an email-mode profile has no email.
     * Instead of opening dialogs, it moves the main screen to the password step for status "0", or
     * to the OTP step, which sends an OTP, for status "1".
     */
    @Override
    public void onOrganizationClick(int position) {
        selectedOrgIndex = position;
        if (organisations.get(position).getAuth_status().equals("0")) {
            if (useEmail) {
                if (organisations.get(position).getEmailId() != null && !organisations.get(position).getEmailId().isEmpty())
                    loginId = organisations.get(position).getEmailId();
                else {
                    useEmail = false;
                    loginId = organisations.get(position).getMobileNumber();
                }
            } else
                loginId = organisations.get(position).getMobileNumber();
            showStep(LoginStep.PASSWORD);
        } else if (organisations.get(position).getAuth_status().equals("1")) {
            if (useEmail) {
                if (organisations.get(position).getEmailId() != null && !organisations.get(position).getEmailId().isEmpty())
                    loginId = organisations.get(position).getEmailId();
                else {
                    useEmail = false;
                    loginId = organisations.get(position).getMobileNumber();
                }
            } else
                loginId = organisations.get(position).getMobileNumber();
            selectedUserId = organisations.get(position).getUser_id();
            showStep(LoginStep.OTP);
        }

    }

    /**
     * Shows a snackbar with the given background. Only the hint_settings and hint_app action
     * strings get an action, opening system settings or this app's details page; any other
     * actionMessage leaves the snackbar without one.
     */
    public Snackbar showSnackbar(View rootView, String message, int time, int bgColor, int actionMessage) {
        Snackbar snackbar = Snackbar.make(rootView, message, time);
        View view = snackbar.getView();
        view.setBackgroundResource(bgColor);
        View.OnClickListener listener;
        if (actionMessage == R.string.hint_settings) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                }
            };
            snackbar.setAction(actionMessage, listener);
        } else if (actionMessage == R.string.hint_app) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivityForResult(intent, 100);
                }
            };
            snackbar.setAction(actionMessage, listener);
        }
        snackbar.show();
        return snackbar;
    }

    /**
     * Plain snackbar without styling or action.
     */
    public void showMessage(View rootView, String message, int time) {
        Snackbar snackbar = Snackbar.make(rootView, message, time);
        snackbar.show();
    }

    /**
     * Shows the countdown row and starts UiUtils.startCountdown with 30 and this as listener. A
     * running timer is left alone, so repeated show calls do not stack timers. Hiding cancels and
     * forgets the timer and empties the progress bar.
     */
    public void setOtpProgress(boolean show) {
        findViewById(R.id.ll_otp_progress).setVisibility(show ? View.VISIBLE : View.GONE);
        ProgressBar progressBar = findViewById(R.id.progress_timer);
        if (show) {
            if (otpTimer == null) otpTimer = UiUtils.startCountdown(30, progressBar, this);

        } else {
            if (otpTimer != null) {
                otpTimer.cancel();
                otpTimer = null;
            }
            progressBar.setProgress(0);
        }
    }

    /**
     * Long toast, skipped when the message is null or empty, as with a reply that has no message.
     */
    public void showToast(String message) {
        if (getApplicationContext() != null && !TextUtils.isEmpty(message))
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * ActionDialog callback. recreate rebuilds the activity, resetting every field and view to the
     * start of the flow, except the static pendingDeepLink.
     */
    @Override
    public void onNegativeClick(int dialogId) {
        recreate();
    }

    /**
     * Opens the store page for com.melrodex.android.employee, the action of ActionDialog 96 that
     * the code 95 reply raises when only v1 is true. It falls back to the web URL when no app
     * handles market: links.
     */
    @Override
    public void onPositiveClick(int dialogId) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.melrodex.android.employee")));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.melrodex.android.employee")));
        }
    }

    @Override
    public void onPositiveClickAt(int dialogId, int requestCode) {
    }

    /**
     * Steps back through the screen, checked in this order: from the OTP section to the form; from
     * the organisation list to the password form; from the password step to the list when a
     * profile was chosen, or else to the first step. On the first step, finishAffinity closes the
     * task.
     */
    @Override
    public void onBackPressed() {
        // Cleared on every back press, so a stale invite or profile user id does not carry into
        // the next attempt.
        selectedUserId = null;
        if (otpLayout.getVisibility() == View.VISIBLE) {
            showOtpSection(false);
        } else if (organisationList.getVisibility() == View.VISIBLE) {
            showStep(LoginStep.PASSWORD);
            backArrow.setVisibility(View.GONE);
        } else if (passwordSection.getVisibility() == View.VISIBLE) {
            if (selectedOrgIndex != -1) {
                showStep(LoginStep.ORG);
                selectedOrgIndex = -1;
            } else {
                // Restores the first-step layout: tabs and company field visible, sign-in labelled
                // Next, and inputs unlocked.
                passwordSection.setVisibility(View.GONE);
                tabButtonsLayout.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                emailPhoneLayout.setVisibility(View.VISIBLE);
                resendOtpText.setVisibility(View.GONE);
                signInButton.setText(getResources().getText(R.string.action_next));
                ssoLayout.setVisibility(View.VISIBLE);
                emailPhoneLayout.setEnabled(true);
                setInputsEnabled(false);
            }
        } else {
            finishAffinity();
        }
    }

    /**
     * Shared click handler for the tab buttons, the environment button and both back controls. The
     * back controls go through onBackPressed, so they behave like the system back key.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.button_mobile)
            selectMobileMode();
        else if (viewId == R.id.button_email)
            selectEmailMode();
        else if (viewId == R.id.button_change_env)
            changeEnvironment();
        else if (viewId == R.id.button_back || viewId == R.id.image_arrow_back)
            onBackPressed();
    }

    /**
     * Binds the views, gets the account manager and main preferences, then handles a notification
     * payload and a possible session deep link before any auto-login. Without such a link, a
     * splash covers the form for one second before tryAutoLogin runs. Country codes are requested
     * at once with code 186, and the submit keys of every input route through the sign-in button's
     * click dispatcher.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Set up the login form.
        formScroll = findViewById(R.id.scroll_view);
        loginForm = findViewById(R.id.login_form);
        loginProgress = findViewById(R.id.login_progress);
        backArrow = (ImageView) findViewById(R.id.image_arrow_back);
        headingText = (TextView) findViewById(R.id.text_heading);
        mobileSection = (LinearLayout) findViewById(R.id.ll_mobile);
        emailTabButton = (Button) findViewById(R.id.button_email);
        mobileTabButton = (Button) findViewById(R.id.button_mobile);
        tabButtonsLayout = (LinearLayout) findViewById(R.id.ll_buttons);
        emailInputLayout = (TextInputLayout) findViewById(R.id.til_email);
        phoneInputLayout = (TextInputLayout) findViewById(R.id.til_phone);
        phoneInput = (TextInputEditText) findViewById(R.id.edit_phone);
        emailInput = (TextInputEditText) findViewById(R.id.edit_email);
        companyInput = (TextInputEditText) findViewById(R.id.edit_company);
        passwordLayout = (TextInputLayout) findViewById(R.id.til_password);
        passwordInput = (TextInputEditText) findViewById(R.id.edit_password);
        otpInput = (TextInputEditText) findViewById(R.id.edit_otp);
        emailPhoneLayout = (LinearLayout) findViewById(R.id.ll_email_phone);
        passwordSection = (LinearLayout) findViewById(R.id.ll_password);
        ssoLayout = (LinearLayout) findViewById(R.id.ll_extra_sso);
        otpLayout = findViewById(R.id.ll_otp);
        signInButton = (Button) findViewById(R.id.email_sign_in_button);
        resendOtpText = findViewById(R.id.tv_otp);
        backButton = (Button) findViewById(R.id.button_back);
        organisationList = (RecyclerView) findViewById(R.id.recycler_organisations);
        countryCodeInput = (MaterialAutoCompleteTextView) findViewById(R.id.edit_country_code);
        countryCodeLayout = (TextInputLayout) findViewById(R.id.til_country_code);

        // Both must be set before handleDeepLink and the splash runnable, which read prefs and the
        // account manager.
        accountManager = AccountManager.get(getBaseContext());
        prefs = getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE);

        handleNotificationIntent();
        if (!handleDeepLink()) {
            View layoutSplash = findViewById(R.id.layout_splash_screen);
            layoutSplash.setVisibility(View.VISIBLE);
            final Handler handler = new Handler();
            // After 1000 ms, splashDone allows tryAutoLogin to act. The splash stays up only if
            // that call launched the dashboard, since the activity is then finishing.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    splashDone = true;
                    if (!tryAutoLogin())
                        layoutSplash.setVisibility(View.GONE);
                }
            }, 1000);
        }

        new CountryCodeNetwork(this, 186);
        countryAdapter = new CountryCodeAdapter2(this,R.layout.layout_autocomplete_item_dropdown);
        countryCodeInput.setAdapter(countryAdapter);
        countryCodeLayout.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pre-fills + and opens the dropdown; the threshold of 1 set below means that
                // single character is enough to show suggestions.
                countryCodeInput.setText("+");
                //Move the caret to the end
                countryCodeInput.setSelection(1);
                countryCodeInput.requestFocus();
                countryCodeInput.showDropDown();
            }
        });
        countryCodeLayout.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                countryCodeInput.requestFocus();
                countryCodeInput.showDropDown();
                // Returns false so the layout still handles the touch normally.
                return false;
            }
        });
        countryCodeInput.setThreshold(1);
        countryCodeInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The picked model's code replaces the typed text and clears any earlier country
                // code error.
                CountryCodeModel countryCodeModel = (CountryCodeModel) adapterView.getItemAtPosition(i);
                countryCodeInput.setText(countryCodeModel.getCountryCode());
                countryCodeLayout.setError(null);
                countryCodeInput.setSelection(countryCodeInput.getText().length());
            }
        });

        resendOtpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestOtp();
            }
        });
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtils.hideKeyboard(LoginActivity.this, emailPhoneLayout);
                // Dispatches by the visible section. On a second step the credential is submitted.
                // On the first step, a non-empty company field takes priority over email or phone.
                if (passwordSection.getVisibility() == View.VISIBLE || otpLayout.getVisibility() == View.VISIBLE) {
                    submitLogin();
                } else if (emailPhoneLayout.getVisibility() == View.VISIBLE) {
                    selectedOrgIndex = -1;
                    if (companyInput.getText().toString().trim().isEmpty())
                        validateAndSubmit();
                    else submitCompany();
                    emailPhoneLayout.setEnabled(false);
                    // Recorded on every first-step submit, before any reply arrives.
                    prefs.edit().putBoolean("tncAccepted", true).apply();
                }
            }
        });
        phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL also covers a hardware Enter key, so both soft and physical keyboards
                // submit.
                if (id == R.id.login || id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_NEXT) {
                    signInButton.performClick();
                    return true;
                }
                return false;
            }
        });
        emailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.login || id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_NEXT) {
                    signInButton.performClick();

                    return true;
                }
                return false;
            }
        });
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_ACTION_NEXT) {
                    signInButton.performClick();

                    return true;
                }
                return false;
            }
        });
        companyInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    signInButton.performClick();

                    return true;
                }
                return false;
            }
        });
        backButton.setOnClickListener(this);
        // These focus listeners keep company sign-on and email/phone sign-in mutually exclusive;
        // see onFocusChange.
        companyInput.setOnFocusChangeListener(this);
        phoneInput.setOnFocusChangeListener(this);
        emailInput.setOnFocusChangeListener(this);
        mobileTabButton.setOnClickListener(this);
        emailTabButton.setOnClickListener(this);
        backArrow.setOnClickListener(this);

        TextView environmentButton = (TextView) findViewById(R.id.button_change_env);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Focusing the company field clears email and phone, and focusing either of those clears the
     * company. The sign-in button's check of the company field therefore picks the flow the user
     * last touched. Losing focus changes nothing.
     */
    @Override
    public void onFocusChange(View view, boolean focus) {
        if (view.getId() == R.id.edit_company) {
            if (!focus) return;
            phoneInput.setText("");
            emailInput.setText("");
        } else if (view.getId() == R.id.edit_email || view.getId() == R.id.edit_phone) {
            if (!focus) return;
            companyInput.setText("");
        }
    }

    /**
     * Reacts only to denials. Code 101 may carry several permissions, and each denied one is
     * handled on its own. Codes 2, 4, 6, 7 and 8 are the single-permission re-requests issued from
     * the snackbar actions, and they reuse the same handling. When a rationale may still be shown,
     * an error snackbar offers OK to ask again; otherwise showSnackbar points to the app details
     * settings page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 101) {
            for (int i = 0; i < permissions.length; i++) {
                Snackbar snackbar;
                if (permissions[i].equals(Manifest.permission.RECEIVE_SMS)) {
                    // Any result other than 0 (PERMISSION_GRANTED) is a denial.
                    if (grantResults[i] != 0) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, Manifest.permission.RECEIVE_SMS)) {
                            snackbar = Snackbar.make(signInButton, getString(R.string.message_permission_sms), Snackbar.LENGTH_INDEFINITE);
                            View view = snackbar.getView();
                            view.setBackgroundResource(R.color.error_color);
                            snackbar.setAction(R.string.action_ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Re-requests under code 4, whose branch below handles a
                                    // repeated denial the same way, so the user can keep retrying
                                    // until the system stops showing a rationale.
                                    ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.RECEIVE_SMS}, 4);
                                }
                            });
                            snackbar.show();
                        } else {
                            showSnackbar(signInButton, getString(R.string.message_permission_sms), Snackbar.LENGTH_INDEFINITE, R.color.error_color, R.string.hint_app);
                        }
                    }
                } else if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResults[i] != 0) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            snackbar = Snackbar.make(signInButton, getString(R.string.message_permission_storage), Snackbar.LENGTH_INDEFINITE);
                            View view = snackbar.getView();
                            view.setBackgroundResource(R.color.error_color);
                            snackbar.setAction(R.string.action_ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                                }
                            });
                            snackbar.show();
                        } else {
                            showSnackbar(signInButton, getString(R.string.message_permission_storage), Snackbar.LENGTH_INDEFINITE, R.color.error_color, R.string.hint_app);
                        }
                    }
                } else if (permissions[i].equals(Manifest.permission.GET_TASKS)) {
                    if (grantResults[i] != 0) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, Manifest.permission.GET_TASKS)) {
                            snackbar = Snackbar.make(signInButton, "Get Task permission is required", Snackbar.LENGTH_INDEFINITE);
                            View view = snackbar.getView();
                            view.setBackgroundResource(R.color.error_color);
                            snackbar.setAction(R.string.action_ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.GET_TASKS}, 6);
                                }
                            });
                            snackbar.show();
                        } else {
                            showSnackbar(signInButton, "Get Task permission is required", Snackbar.LENGTH_INDEFINITE, R.color.error_color, R.string.hint_app);
                        }
                    }
                } else if (permissions[i].equals(Manifest.permission.READ_CALENDAR)) {
                    if (grantResults[i] != 0) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, Manifest.permission.READ_CALENDAR)) {
                            snackbar = Snackbar.make(signInButton, "Read calender task is required to create expense on calender tasks", Snackbar.LENGTH_INDEFINITE);
                            View view = snackbar.getView();
                            view.setBackgroundResource(R.color.error_color);
                            snackbar.setAction(R.string.action_ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.READ_CALENDAR}, 7);
                                }
                            });
                            snackbar.show();
                        } else {
                            showSnackbar(signInButton, "Read calender task is required to create expense on calender tasks", Snackbar.LENGTH_INDEFINITE, R.color.error_color, R.string.hint_app);
                        }
                    }
                } else if (permissions[i].equals(Manifest.permission.GET_ACCOUNTS)) {
                    if (grantResults[i] != 0) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, Manifest.permission.GET_ACCOUNTS)) {
                            snackbar = Snackbar.make(signInButton, "Get accounts permission needed", Snackbar.LENGTH_INDEFINITE);
                            View view = snackbar.getView();
                            view.setBackgroundResource(R.color.error_color);
                            snackbar.setAction(R.string.action_ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.GET_ACCOUNTS}, 8);
                                }
                            });
                            snackbar.show();
                        } else {
                            showSnackbar(signInButton, "Get accounts permission needed", Snackbar.LENGTH_INDEFINITE, R.color.error_color, R.string.hint_app);
                        }
                    }
                }
            }
        } else if (requestCode == 2) {
            // Only grantResults[0] is read, because these codes request one permission each.
            if (grantResults[0] == 0) return;
            Snackbar snackbar;
            if (ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                snackbar = Snackbar.make(signInButton, getString(R.string.message_permission_storage), Snackbar.LENGTH_INDEFINITE);
                View view = snackbar.getView();
                view.setBackgroundResource(R.color.error_color);
                snackbar.setAction(R.string.action_ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                    }
                });
                snackbar.show();
            } else {
                showSnackbar(signInButton, getString(R.string.message_permission_storage), Snackbar.LENGTH_INDEFINITE, R.color.error_color, R.string.hint_app);
            }
        } else if (requestCode == 4) {
            if (grantResults[0] == 0) return;
            Snackbar snackbar;
            if (ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, Manifest.permission.RECEIVE_SMS)) {
                snackbar = Snackbar.make(signInButton, getString(R.string.message_permission_sms), Snackbar.LENGTH_INDEFINITE);
                View view = snackbar.getView();
                view.setBackgroundResource(R.color.error_color);
                snackbar.setAction(R.string.action_ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.RECEIVE_SMS}, 4);
                    }
                });
                snackbar.show();
            } else {
                showSnackbar(signInButton, getString(R.string.message_permission_sms), Snackbar.LENGTH_INDEFINITE, R.color.error_color, R.string.hint_app);
            }
        } else if (requestCode == 6) {
            if (grantResults[0] == 0) return;
            Snackbar snackbar;
            if (ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, Manifest.permission.GET_TASKS)) {
                snackbar = Snackbar.make(signInButton, "Get Task permission is required", Snackbar.LENGTH_INDEFINITE);
                View view = snackbar.getView();
                view.setBackgroundResource(R.color.error_color);
                snackbar.setAction(R.string.action_ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.GET_TASKS}, 6);
                    }
                });
                snackbar.show();
            } else {
                showSnackbar(signInButton, "Get Task permission is required", Snackbar.LENGTH_INDEFINITE, R.color.error_color, R.string.hint_app);
            }
        } else if (requestCode == 8) {
            // Codes 8 and 7 also confirm that the first permission is the expected one before
            // handling.
            if (!permissions[0].equals(Manifest.permission.GET_ACCOUNTS) || grantResults[0] == PackageManager.PERMISSION_GRANTED) return;
            Snackbar snackbar;
            if (ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, Manifest.permission.GET_ACCOUNTS)) {
                snackbar = Snackbar.make(signInButton, "Get accounts permission needed", Snackbar.LENGTH_INDEFINITE);
                View view = snackbar.getView();
                view.setBackgroundResource(R.color.error_color);
                snackbar.setAction(R.string.action_ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.GET_ACCOUNTS}, 8);
                    }
                });
                snackbar.show();
            } else {
                showSnackbar(signInButton, "Get accounts permission needed", Snackbar.LENGTH_INDEFINITE, R.color.error_color, R.string.hint_app);
            }
        } else if (requestCode == 7) {
            if (!permissions[0].equals(Manifest.permission.READ_CALENDAR) || grantResults[0] == 0) return;
            Snackbar snackbar;
            if (ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, Manifest.permission.READ_CALENDAR)) {
                snackbar = Snackbar.make(signInButton, "Read calender task is required to create expense on calender tasks", Snackbar.LENGTH_INDEFINITE);
                View view = snackbar.getView();
                view.setBackgroundResource(R.color.error_color);
                snackbar.setAction(R.string.action_ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.READ_CALENDAR}, 7);
                    }
                });
                snackbar.show();
            } else {
                showSnackbar(signInButton, "Read calender task is required to create expense on calender tasks", Snackbar.LENGTH_INDEFINITE, R.color.error_color, R.string.hint_app);
            }
        }
    }

    /**
     * Runs tryAutoLogin on every return to the screen, such as coming back from a Custom Tab or
     * the settings page; before splashDone is set it returns at once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        tryAutoLogin();
        UiUtils.ignore(LoginActivity.class.getSimpleName());
    }

    /**
     * Countdown tick: for example, a timeLeft of 12 fills the resend message with "12 sec".
     */
    @Override
    public void onTick2(long timeLeft, long totalTime) {
        TextView messageText = (TextView) findViewById(R.id.tv_progress_message);
        messageText.setText(getString(R.string.text_resend_message, timeLeft + " sec"));
    }

    /**
     * Single reply handler for the requests this screen starts. from picks the branch; its values
     * match the codes the requests here are built with, e.g. 186 for CountryCodeNetwork. A non-200
     * status shows the message and undoes per-request state. A 200 reply is parsed as JSON, and a
     * JSONException anywhere is logged and only hides the progress view.
     */
    @Override
    public void onItemChanged(Object data, int from) {
        ApiResponse response = (ApiResponse) data;
        // Failure path. A failed 11 reopens the OTP dialog, a failed 3 clears the profile choice
        // so the next try uses the plain codes, a failed 98 finishes and logs out, and a failed 97
        // removes the cid and token stored by handleDeepLink.
        if (response.getStatusCode() != 200) {
            showProgress(false);
            showToast(response.getMessage());
            if (passwordInput.getVisibility() == View.VISIBLE) passwordInput.requestFocus();
            if (from == 11)
                new CustomDialogBuilder(this, 2, getString(R.string.title_otp), getString(R.string.message_otp), getString(R.string.action_resend_otp), R.layout.dialog_otp);
            else if (from == 3)
                selectedOrgIndex = -1;
            else if (from == 98) {
                // finish only marks the activity as finishing, so logout still runs in full
                // afterwards.
                finish();
                logout();
            } else if (from == 97)
                prefs.edit().remove("melrodex-cid").remove("melrodex-token").commit();
        } else {
            try {
                // Auth-mode reply from validateAndSubmit or from the v2 case of code 95. token_id
                // and public_key are stored first because the later password logins need them.
                // status "0" opens the password step and locks the inputs, "1" sends an OTP, and
                // anything else shows the server message.
                if (from == 1) {
                    showProgress(false);
                    JSONObject responseObject = new JSONObject(((ApiResponse) data).getResponseBody());
                    String message = ((ApiResponse) data).getMessage();
                    String status = responseObject.getString("status");
                    tokenId = CommonUtils.jsonStringOrNull(responseObject, "token_id");
                    publicKey = CommonUtils.jsonStringOrNull(responseObject, "public_key");
                    if (status.equals("0")) {
                        signInButton.setText(getString(R.string.action_sign_in));
                        ssoLayout.setVisibility(View.GONE);
                        tabButtonsLayout.setVisibility(View.INVISIBLE);
                        passwordSection.setVisibility(View.VISIBLE);
                        passwordInput.setText("");
                        backButton.setVisibility(View.VISIBLE);
                        resendOtpText.setVisibility(View.VISIBLE);
                        passwordInput.requestFocus();
                        setInputsEnabled(true);
                    } else if (status.equals("1")) {
                        requestOtp();
                    } else {
                        showMessage(getActionBarContainer(), message, Snackbar.LENGTH_SHORT);
                    }
                } else if (from == 95) {
                    // Code 95 reply: v2 repeats the auth-mode request, v1 alone offers download
                    // dialog 96, and neither shows the not-registered message.
                    JSONObject responseObject = new JSONObject(((ApiResponse) data).getResponseBody());
                    // getBoolean throws when the key is missing, which ends in the JSONException
                    // handler below.
                    if (responseObject.getBoolean("v2")) {
                        new AuthModeRequest(this, 1, loginId, useEmail ? null : countryCode);
                    } else if (responseObject.getBoolean("v1")) {
                        showProgress(false);
                        new ActionDialog(this, 96, "Download", null, getResources().getString(R.string.error_wrong_apllication), false);
                    } else {
                        showProgress(false);
                        showMessage(signInButton, getResources().getString(R.string.error_not_registered), Snackbar.LENGTH_LONG);
                    }
                } else if (from == 2 || from == 5) {
                    // Replies to the plain password (2) and OTP (5) logins. status "0" signs in,
                    // "1" lists the user's profiles for a choice, "2" is an invitation verified
                    // with the same OTP, and "4" asks the user to set a password.
                    JSONObject responseObject = new JSONObject(((ApiResponse) data).getResponseBody());
                    String status = responseObject.getString("status");
                    if (status.equals("0")) {
                        signInButton.setText(getString(R.string.action_sign_in));
                        JSONObject details = responseObject.getJSONObject("details");
                        boolean hasRole = details.getBoolean("has_role");
                        // has_role is stored as the string true or false.
                        prefs.edit().putString("has_role", String.valueOf(hasRole)).apply();
                        saveAccountCredentials();
                        launchDashboard(true);
                    } else if (status.equals("1")) {
                        showProgress(false);
                        tokenId = CommonUtils.jsonStringOrNull(responseObject, "token_id");
                        publicKey = CommonUtils.jsonStringOrNull(responseObject, "public_key");
                        // Cleared in place rather than replaced, because orgAdapter keeps a
                        // reference to this list object.
                        if (organisations == null)
                            organisations = new ArrayList<>();
                        else
                            organisations.clear();
                        JSONArray profilesArray = responseObject.getJSONArray("profiles");
                        for (int i = 0; i < profilesArray.length(); i++) {
                            String passbook = profilesArray.getString(i);
                            // Each profiles entry is read as a string and handed to
                            // OrganizationParser.
                            OrganizationModel organizationModel = OrganizationParser.parseOrganization(passbook);
                            organisations.add(organizationModel);
                        }
                        setupOrgList();
                        showStep(LoginStep.ORG);
                    } else if (status.equals("2")) {
                        JSONObject details = responseObject.getJSONObject("details");
                        orgId = details.getString("org_id");
                        selectedUserId = details.getString("invite_id");
                        // orgId and selectedUserId must be set before this request, since the code
                        // 11 success branch puts them in the RegistrationActivity intent.
                        new VerifyOtpTask(this, 11, loginId, selectedUserId, typedOtp);
                    } else if (status.equals("4")) {
                        new CustomDialogBuilder(this, 132, "Set Password", null, R.layout.layout_set_password, "Ok", "Skip");
                    }
                } else if (from == 11) {
                    // Verified invitation: registration continues in RegistrationActivity with the
                    // org and invite ids, and this screen finishes.
                    Intent intent = new Intent(LoginActivity.this, RegistrationActivity.class);
                    intent.putExtra("org_id", orgId);
                    intent.putExtra("invite_id", selectedUserId);
                    startActivity(intent);
                    finish();
                } else if (from == 3) {
                    // The per-profile password login (3) succeeded; it completes the same way as
                    // status "0" of code 2.
                    JSONObject responseObject = new JSONObject(((ApiResponse) data).getResponseBody());
                    JSONObject details = responseObject.getJSONObject("details");
                    boolean hasRole = details.getBoolean("has_role");
                    prefs.edit().putString("has_role", String.valueOf(hasRole)).apply();
                    saveAccountCredentials();
                    launchDashboard(true);
                } else if (from == 8) {
                    // Per-profile OTP login (8). status "2" with is_registred "1" goes through
                    // invitation verification, and any other is_registred value saves the session
                    // and opens the dashboard. "0" signs in, and "4" asks for a new password.
                    JSONObject responseObject = new JSONObject(((ApiResponse) data).getResponseBody());
                    String message = ((ApiResponse) data).getMessage();
                    String status = responseObject.getString("status");
                    JSONObject details = responseObject.getJSONObject("details");
                    if (status.equals("2")) {
                        String isRegistered = details.getString("is_registred");
                        if (isRegistered.equals("1")) {
                            orgId = details.optString("org_id");
                            selectedUserId = details.optString("invite_id");
                            new VerifyOtpTask(this, 11, loginId, selectedUserId, typedOtp);
                        } else {
                            saveAccountCredentials();
                            showProgress(false);
                            launchDashboard(true);
                        }
                    } else if (status.equals("0")) {
                        boolean hasRole = details.getBoolean("has_role");
                        prefs.edit().putString("has_role", String.valueOf(hasRole)).apply();
                        saveAccountCredentials();
                        launchDashboard(true);
                    } else if (status.equals("4")) {
                        new CustomDialogBuilder(this, 132, "Set Password", null, R.layout.layout_set_password, "Ok", "Skip");
                    }
                } else if (from == 134) {
                    // Password set (134): the reply's message is shown, then the session is saved
                    // and the dashboard opened.
                    showToast(response.getMessage());
                    saveAccountCredentials();
                    launchDashboard(true);
                } else if (from == 9) {
                    // Reply carrying user_info. Flexi data is saved to prefs; a true
                    // is_tnc_accepted then signs in, and otherwise request 98 is sent, whose
                    // success does the same. Errors here are caught inside this branch, so the
                    // JSONException handler below does not run for them.
                    if (response.getStatusCode() == 200) {
                        try {
                            JSONObject jsonObject = new JSONObject(((ApiResponse) data).getResponseBody());
                            JSONObject userInfo = jsonObject.getJSONObject("user_info");
                            JSONArray flex = CommonUtils.jsonArrayOrNull(userInfo, "flexi");
                            CommonUtils.saveFlexJson(prefs, flex);
                            boolean isTncAccepted = CommonUtils.jsonBooleanOrTrue(userInfo, "is_tnc_accepted");
                            if (isTncAccepted) {
                                saveAccountCredentials();
                                launchDashboard(true);
                            } else {
                                new TncLogListener(this, 98);
                            }
                        } catch (Exception e) {
                        }
                    }
                } else if (from == 98) {
                    if (response.getStatusCode() != 200) {
                        return;
                    }
                    saveAccountCredentials();
                    launchDashboard(true);
                } else if (from == 97) {
                    // Reply to the deep-link request from handleDeepLink. A persistent_token
                    // replaces the stored token before the account is saved. Without one, the cid
                    // and token from the link are removed, leaving the user on the form.
                    showProgress(false);
                    if (response.getStatusCode() != 200) {
                        return;
                    }
                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                    String token = CommonUtils.jsonStringOrNull(jsonObject, "persistent_token");
                    if (token == null) {
                        prefs.edit().remove("melrodex-cid").remove("melrodex-token").commit();
                        return;
                    }
                    prefs.edit().putString("melrodex-token", token).commit();
                    saveAccountCredentials();
                    launchDashboard(true);
                } else if (from == 31) {
                    showProgress(false);
                    // The raw reply body, not JSON, is the sign-on URL, opened in a Custom Tab
                    // with the app's primary color; a null body does nothing.
                    String url = response.getResponseBody();
                    if (url != null) {
                        CustomTabsIntent.Builder customTabsIntent = new CustomTabsIntent.Builder();
                        customTabsIntent.setToolbarColor(getResources().getColor(R.color.primary));
                        CustomTabsIntent tabsIntent = customTabsIntent.build();
                        tabsIntent.launchUrl(this, Uri.parse(url));
                    }
                } else if (from == 186) {
                    if (response.getStatusCode() == 200) {
                        // Rebuilds the application-wide country code list in place, and
                        // notifyDataSetChanged then refreshes the dropdown. Country names are cut
                        // at the first "(", e.g. "India (IN)" becomes "India " with the space
                        // kept; a null name stays null.
                        JSONArray countries = new JSONArray(response.getResponseBody());
                        ((MelrodexApplication) getApplication()).getCountryCodes().clear();
                        for (int i = 0; i < countries.length(); i++) {
                            JSONObject countryObj = countries.getJSONObject(i);
                            String codeStr = CommonUtils.jsonStringOrNull(countryObj, "country_code");
                            String country = CommonUtils.jsonStringOrNull(countryObj, "country");
                            CountryCodeModel countryCodeModel = new CountryCodeModel();
                            countryCodeModel.setCountryCode(codeStr);
                            countryCodeModel.setCountry(country != null ? country.split("\\(")[0] : country);
                            ((MelrodexApplication) getApplication()).getCountryCodes().add(countryCodeModel);
                        }
                        countryAdapter.notifyDataSetChanged();
                        // Each successful load resets the field to +91, overwriting anything
                        // typed, and moves the caret to its end.
                        countryCodeInput.setText("+91");
                        //Move the caret to the end
                        countryCodeInput.setSelection(countryCodeInput.getText().length());
                    }
                }
            } catch (JSONException e) {
                // Parse failures only log and hide the progress view; no message is shown to the
                // user.
                Log.e("LoginActivity", Log.getStackTraceString(e));
                showProgress(false);
            }
        }
    }


}
