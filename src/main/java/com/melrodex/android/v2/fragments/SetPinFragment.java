/*
 * Collects a PIN twice inside a stepper, checks that both entries match, encrypts the PIN with an
 * RSA public key kept in shared preferences, and sends it together with a stored token through
 * SetPinCall. verifyStep blocks progress until the entries match. onCompleteClicked saves the
 * stepper callback and starts the request. onItemChanged handles the response and finishes the
 * stepper only on status 200 for request code 1. The saved callback is the state that links
 * onCompleteClicked to onItemChanged.
 */
package com.melrodex.android.v2.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.PinStepperAdapter;
import com.melrodex.utils.PinEditTextView;
import com.melrodex.utils.UiUtils;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.BlockingStep;
import com.stepstone.stepper.VerificationError;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.SetPinCall;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class SetPinFragment extends Fragment implements BlockingStep, ItemChangeListener {

	/**
	 * Both fields are looked up in onCreateView and then read by verifyStep and onCompleteClicked.
	 */
	PinEditTextView pinField, confirmPinField;

	String token;
	SharedPreferences prefs;
	/**
	 * Set in onCompleteClicked so that onItemChanged can finish the stepper once the response
	 * arrives.
	 */
	StepperLayout.OnCompleteClickedCallback stepperCallback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			int step = getArguments().getInt(PinStepperAdapter.KEY_STEP_POSITION);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.layout_frag_set_pin, container, false);
		pinField = v.findViewById(R.id.set_pin);
		confirmPinField = v.findViewById(R.id.set_pin_re);

		// prefs is only assigned here, so onCompleteClicked must not run before this view has been
		// created.
		prefs = getActivity().getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		UiUtils.ignore(SetPinFragment.class.getSimpleName());
	}

	@Override
	public void onSelected() {

	}

	@Override
	public VerificationError verifyStep() {
		// Compares the two entries with equals. Returning null lets the stepper advance, while a
		// VerificationError keeps the user on this step.
		if (pinField.getValue().equals(confirmPinField.getValue())) {
			return null;
		}

		Toast.makeText(getActivity(),"Entered PIN mismatch", Toast.LENGTH_SHORT).show();

		return new VerificationError("Entered PIN mismatch");
	}

	@Override
	public void onCompleteClicked(StepperLayout.OnCompleteClickedCallback callback) {
		stepperCallback = callback;

		// Missing preference keys fall back to empty strings.
		token = prefs.getString("pin_set_token", "");
		prefs.getString("public_encryption_key", "");
		String pKey = prefs.getString("public_encryption_key_der", "");
		String pin = pinField.getValue();
		try {
			// Encrypt the PIN with the stored RSA public key before sending it
			byte[] publicBytes = Base64.decode(pKey, Base64.DEFAULT);
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicBytes);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey publicKey = keyFactory.generatePublic(keySpec);

			// OAEP with SHA-256 makes the ciphertext as long as the RSA modulus, for example 256
			// bytes for a 2048-bit key. That key size allows at most 256 - 2*32 - 2 = 190 bytes of
			// plaintext, so the PIN must fit in one block.
			Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			byte[] encryptedBytes = cipher.doFinal(pin.getBytes("UTF-8"));
			// Base64.DEFAULT inserts line breaks, so 256 encrypted bytes become 344 Base64
			// characters split over several lines.
			pin = new String(Base64.encode(encryptedBytes, Base64.DEFAULT));

			// Request code 1 is the value onItemChanged checks. An indeterminate progress dialog
			// is created and handed to the request.
			new SetPinCall(this, pin, token, 1,
					ProgressDialog.show(getActivity(), "Processing your request", "Please wait...", true));
		} catch (Exception e) {
			// Any failure in key parsing, encryption or starting the request shows one generic
			// message, and the stepper is not completed.
			if (getActivity() != null) {
				Toast.makeText(getActivity(), "Unable to process your request", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onBackClicked(StepperLayout.OnBackClickedCallback callback) {
		callback.goToPrevStep();
	}

	@Override
	public void onNextClicked(StepperLayout.OnNextClickedCallback callback) {

	}

	@Override
	public void onError(VerificationError error) {

	}

	@Override
	public void onItemChanged(Object result, int code) {
		// The cast expects every result delivered here to be an ApiResponse.
		ApiResponse apiResponse = (ApiResponse) result;

		// Only a 200 status for request code 1 completes the stepper; any other outcome leaves the
		// user on this step. The server message is shown in every case while the fragment is
		// attached.
		if (code == 1) {
			if (apiResponse.getStatusCode() == 200) {
				stepperCallback.complete();
			}
		}

		if (getActivity() != null) {
			Toast.makeText(getActivity(), apiResponse.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
}
