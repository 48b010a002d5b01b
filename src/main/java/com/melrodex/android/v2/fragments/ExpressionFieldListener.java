/*
 * A stepper step that asks the user to confirm the mobile number and email stored in the
 * activity's "user_info" preference JSON, then starts a card PIN init request. onCreateView loads
 * the stored values and pre-fills both fields, and verifyStep compares the fields against them.
 * onNextClicked saves the stepper callback, shows a progress dialog and sends the request.
 * onItemChanged then takes the reply, stores the returned OTP request token and advances through
 * the saved callback. onNextClicked must therefore run before any reply is handled.
 */
package com.melrodex.android.v2.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.PinStepperAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.CommonUtils;
import com.melrodex.utils.UiUtils;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.BlockingStep;
import com.stepstone.stepper.VerificationError;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.CardPinInitRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpressionFieldListener extends Fragment implements BlockingStep, ItemChangeListener
{
	/**
	 * Tags the request so that onItemChanged acts only on replies carrying this code.
	 */
	public static int requestCode = 1;
	EditText mobileEditText;
	EditText emailEditText;
	String mobileNumber;
	String email;
	JSONObject userInfo;
	String cardId;
	/**
	 * Set in onNextClicked and used in onItemChanged to advance once the reply succeeds.
	 */
	StepperLayout.OnNextClickedCallback stepperCallback;
	ProgressDialog progressDialog;
	SharedPreferences preferences;

	
	
	@Override
	public void onBackClicked(StepperLayout.OnBackClickedCallback callback)
	{
		callback.goToPrevStep();
	}

	

	@Override
	public void onNextClicked(StepperLayout.OnNextClickedCallback callback)
	{
		stepperCallback = callback;
		progressDialog = ProgressDialog.show(getActivity(), "Processing your request", "Please wait...", true);
		// This fragment is passed as the listener, so the reply comes back through onItemChanged
		// with requestCode.
		new CardPinInitRequest(this, this.cardId, CommonUtils.jsonStringOrNull(userInfo,"melrodex_id"), requestCode);
	}
	
	

	@Override
	public void onSelected()
	{
		
	}

	@Override
	public VerificationError verifyStep()
	{
		
		// The mobile number is checked first, and only the first mismatch is reported. The
		// comparison ignores case but nothing else, so stored "9876543210" against typed "98765
		// 43210" fails. If mobileNumber is null, equalsIgnoreCase returns false and the step never
		// verifies.
		if (!mobileEditText.getText().toString().equalsIgnoreCase(mobileNumber) ){
			Toast.makeText(getActivity(), "Mobile number should be same as provided in account details",
					Toast.LENGTH_SHORT).show();
			return new VerificationError("Mobile number should be same as provided in account details");
		}
		if (!emailEditText.getText().toString().equalsIgnoreCase(email)){
			Toast.makeText(getActivity(), "Email should be same as provided in account details",
					Toast.LENGTH_SHORT).show();
			return new VerificationError("Email should be same as provided in account details");
		}
		return null;
	}



	@Override
	public void onError(VerificationError error)
	{
		// not using this
	}



	@Override
	public void onCompleteClicked(StepperLayout.OnCompleteClickedCallback callback)
	{			
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// card_id is the card the PIN request is sent for.
		if (getArguments() != null){
			int stepPosition = getArguments().getInt(PinStepperAdapter.KEY_STEP_POSITION);
			cardId = getArguments().getString("card_id");
			String cardNum = getArguments().getString("card_num");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View mobileView = inflater.inflate(R.layout.layout_frag_enter_mob_num, container, false);
		mobileEditText = (EditText) mobileView.findViewById(R.id.et_mobile);
		emailEditText = (EditText) mobileView.findViewById(R.id.et_email);
		TextInputLayout mobilelayout = (TextInputLayout) mobileView.findViewById(R.id.til_mob);
		TextInputLayout emaillayout = (TextInputLayout) mobileView.findViewById(R.id.til_email);
		// Kept so that onItemChanged can store the OTP token.
		preferences= getActivity().getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE);
		
		try
		{
			EverythingDotMe act = (EverythingDotMe) getActivity();
			String userString = act.prefs.getString("user_info", "");
			// If parsing throws, the catch leaves userInfo, mobileNumber and email null and the
			// fields empty, so verifyStep cannot pass.
			userInfo = new JSONObject(userString);
			mobileNumber = CommonUtils.jsonStringOrNull(userInfo, "mobile_number");
			email = CommonUtils.jsonStringOrNull(userInfo, "email_id");
			mobileEditText.setText(mobileNumber);
			emailEditText.setText(email);

		}
		catch (JSONException e)
		{
		}
		return mobileView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		UiUtils.ignore(ExpressionFieldListener.class.getSimpleName());
	}

	@Override
	public void onItemChanged(Object object, int code)
	{
		ApiResponse response = (ApiResponse) object;

		if (code == requestCode)
		{
			// Only a 200 reply is parsed. Any other status passes the reply's message to the
			// activity's setSearchText, and the step stays where it is.
			if (response.getStatusCode() == 200)
			{
				JSONObject responseObject;
				try
				{
					responseObject = new JSONObject(response.getResponseBody());
					// The token is written synchronously before advancing. A body without
					// "otp_request_token" throws JSONException, which shows the toast and does not
					// advance.
					preferences.edit().putString("otp_req_token_spref_key",responseObject.getString("otp_request_token")).commit();
					stepperCallback.goToNextStep();
				}
				catch (JSONException e)
				{
					Toast.makeText(getActivity(), "Unable to process your request, please try again",
							Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				EverythingDotMe act = (EverythingDotMe) getActivity();
				act.setSearchText(response.getMessage());
			}

			// Runs for every reply under requestCode, success or not, so the dialog is dismissed
			// after any reply.
			if (progressDialog != null)
			{
				if (progressDialog.isShowing())
					progressDialog.dismiss();
			}
		}
	}


}
