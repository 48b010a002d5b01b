/*
 * Checks whether the device can verify the user by biometrics or by its secure lock screen, stores
 * a per-app switch saying whether that check is required for UPI, and runs the system prompt.
 * authenticate returns a MutableLiveData that the prompt's callbacks move from WAITING to SUCCESS
 * or FAILED, so callers observe it rather than receive a result. isSystemAuthRequired reads the
 * switch written by setSystemAuthRequired and also requires isAuthAvailable.
 */
package com.melrodex.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;

import com.melrodex.android.v2.R;

import java.util.concurrent.Executor;

public class BiometricAuthHelper {
    public static boolean isAuthAvailable(Context c) {
        BiometricManager b = BiometricManager.from(c);
        KeyguardManager k = (KeyguardManager)c.getSystemService(Context.KEYGUARD_SERVICE);
        // Only BIOMETRIC_SUCCESS counts; missing hardware or no enrolled biometrics gives false
        // here.
        boolean bio = b.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
        boolean system = k.isKeyguardSecure();
        // Either one is enough, because the prompt below accepts the device PIN, pattern or
        // password as a fallback.
        return bio || system;
    }

    public static boolean isSystemAuthRequired(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("upi_system_auth_prefs",Context.MODE_PRIVATE);
        // The flag defaults to false when never set, and a stored true still reads as false once
        // the device has neither biometrics nor a secure lock screen.
        return prefs.getBoolean("isSystemAuthRequiredForUpi",false)
                && isAuthAvailable(c);

    }
    public static void setSystemAuthRequired(Context c,boolean required) {
        SharedPreferences prefs = c.getSharedPreferences("upi_system_auth_prefs",Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("isSystemAuthRequiredForUpi",required);
        // apply() updates the in-memory prefs at once and writes to disk later, so an immediate
        // isSystemAuthRequired sees the new value.
        ed.apply();
    }

    public static MutableLiveData<AuthState> authenticate(Context c, FragmentActivity a) {
        final MutableLiveData<AuthState> authState = new MutableLiveData<>(AuthState.WAITING);
        // The main executor runs the callbacks on the main thread, which setValue requires.
        Executor executor = ContextCompat.getMainExecutor(c);
        BiometricPrompt prompt = new BiometricPrompt(a, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                authState.setValue(AuthState.FAILED);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                // Called for each rejected biometric attempt while the prompt stays open, so one
                // prompt can move the state to FAILED and later to SUCCESS.
                authState.setValue(AuthState.FAILED);
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                authState.setValue(AuthState.SUCCESS);
            }
        });

        BiometricPrompt.PromptInfo.Builder builder =
                new BiometricPrompt.PromptInfo.Builder();
        builder.setTitle(c.getString(R.string.text_authenticate_title));
        builder.setSubtitle(c.getString(R.string.text_authenticate_subtitle));
        // Lets the user fall back to the device credential instead of biometrics.
        builder.setDeviceCredentialAllowed(true);
        prompt.authenticate(builder.build());
        return authState;
    }

    public enum AuthState {
        WAITING,
        SUCCESS,
        FAILED
    }
}
