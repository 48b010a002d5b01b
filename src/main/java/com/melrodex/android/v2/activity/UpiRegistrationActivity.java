/*
 * Runs UPI registration as a chain of fragments in one container, starting with SIM card selection
 * seeded with the mobile number saved in the "user_info" preference. Each fragment callback swaps
 * the screen: a received VPA shows the UPI ID fragment, continue shows the success fragment, and
 * proceed shows the system-auth walkthrough. Each swap enables FragmentNavigator only around
 * popBackStack, disables it again, and then replaces the fragment without using the back stack.
 * setAuthorized sends the auth choice under code 91, and the reply sets whether system
 * authentication is required.
 */
package com.melrodex.android.v2.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.fragments.SimCardSelectionFragment;
import com.melrodex.android.v2.fragments.UpiIdFragment;
import com.melrodex.android.v2.fragments.UpiRegistrationSuccessFragment;
import com.melrodex.android.v2.fragments.UpiSystemAuthWalkthroughFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.AppUtils;
import com.melrodex.utils.BiometricAuthHelper;
import com.melrodex.utils.FragmentNavigator;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.UpiAuthRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class UpiRegistrationActivity extends EverythingDotMe implements ItemChangeListener, SimCardSelectionFragment.OnRegistrationListener, UpiIdFragment.UpiIdListener, UpiRegistrationSuccessFragment.UpiSuccessListener, UpiSystemAuthWalkthroughFragment.FragmentInteractionListener {


    private UpiAuthRequest simManager;
    /**
     * The request code given to UpiAuthRequest. onItemChanged reacts only to replies that carry
     * it.
     */
    private int simRequestCode = 91;


    /**
     * Returns null when the stored JSON is missing, cannot be parsed or lacks "mobile_number",
     * because the JSONException is swallowed. SimCardSelectionFragment then receives null.
     */
    private String getSavedMobileNumber() {
        String mobile = null;
        try {
            JSONObject userInfo = new JSONObject(prefs.getString("user_info", ""));
            mobile = userInfo.getString("mobile_number");
        } catch (JSONException e) {
        }
        return mobile;
    }

    @Override
    public void onHomeClicked() { onBackPressed(); }

    @Override
    public void onVpaReceived(String mobileNumber) {
        FragmentNavigator.enabled = true;
        FragmentNavigator.popBackStack(this);
        FragmentNavigator.enabled = false;
        FragmentNavigator.replaceFragment(UpiIdFragment.newInstance(mobileNumber), R.id.fragment_container, null, false, null, this);

        // commit() writes synchronously, so the flag is already cleared when this method returns.
        getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE).edit().putBoolean("upi_number_change_dialog_shown", false).commit();
    }

    @Override
    public void onScanQrAndPayClicked() {
        // Because this activity is finished first, backing out of the camera preview does not
        // return to registration.
        finish();
        startActivity(new Intent(this, UPIQRCamPreview.class));
    }

    @Override
    public void onContinueClicked() {
        FragmentNavigator.enabled = true;
        FragmentNavigator.popBackStack(this);
        FragmentNavigator.enabled = false;
        FragmentNavigator.replaceFragment(UpiRegistrationSuccessFragment.newInstance(), R.id.fragment_container, null, false, null, this);

    }

    @Override
    public void setAuthorized(boolean isState) {
        // The request object is created once and reused, so every auth update from this screen
        // shares it and its code.
        if (simManager == null) {
            simManager = new UpiAuthRequest(this, this, simRequestCode);
        }

        if (simManager != null) {
            simManager.setUpiAuth(isState);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upi_registration);
        FragmentNavigator.addFragment(SimCardSelectionFragment.newInstance(getSavedMobileNumber()),
                R.id.fragment_container,
                "SimCardSelection",
                false,
                null,
                this);
        // Below API 23 the flow is refused. The first fragment has already been added, but the
        // toast shows and the activity finishes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Toast.makeText(this, getResources().getString(R.string.upi_os_version_check), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(UpiRegistrationActivity.class.getSimpleName());
    }

    @Override
    public void onItemChanged(Object o, int requestCode) {
        // On 200, the body's "enable_auth" boolean, false when absent, sets whether system
        // authentication is required. A body that cannot be parsed leaves that setting unchanged.
        // Any other status only shows the server message.
        if (requestCode == simRequestCode) {
            ApiResponse res = (ApiResponse) o;
            if (res.getStatusCode() == 200) {
                try {
                    JSONObject resObj = new JSONObject(res.getResponseBody());
                    BiometricAuthHelper.setSystemAuthRequired(UpiRegistrationActivity.this, AppUtils.jsonBooleanOrDefault(resObj, "enable_auth", false));
                } catch (JSONException e) {

                }
            } else {
                UiUtils.showToast(UpiRegistrationActivity.this, res.getMessage());
            }
        }
    }

    @Override
    public void onProceed() {
        FragmentNavigator.enabled = true;
        FragmentNavigator.popBackStack(this);
        FragmentNavigator.enabled = false;
        FragmentNavigator.replaceFragment(UpiSystemAuthWalkthroughFragment.newInstance(), R.id.fragment_container, null, false, null, this);

    }
}
