/*
 * Collects a wallet, amount, password and optional comment for a load or a withdrawal on an
 * employee's wallet, the mode coming from the "load" extra. Wallets come from the "wallets" extra
 * or, without it, from a fetch answered in onItemChanged under code 32. In load mode, extra fields
 * are fetched under code 31 and shown in an ExtraFieldsFragment tagged "extra". The wallet field
 * opens a picker whose result (request 902) sets selectedWallet by index. The OK button validates
 * the form and starts a WalletLoader (36) or WithdrawListener (37), whose response, also delivered
 * to onItemChanged, closes the screen on status 200.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.fragments.ExtraFieldsFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.ExtraFieldModel;
import com.melrodex.models.WalletModel;
import com.melrodex.utils.DecimalDigitsFilter;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.ExtraFieldLoader;
import app.request.WalletListFetcher;
import app.request.WalletLoader;
import app.request.WithdrawListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class CardLoadRequestActivity extends EverythingDotMe implements ItemChangeListener, ExtraFieldsFragment.DependentFieldListener, View.OnClickListener {
	/**
	 * Picker positions and selectedPosition are indices into this list.
	 */
	private ArrayList<WalletModel> wallets;
	private WalletModel selectedWallet;
	private ArrayList<String> walletNames;
	/**
	 * -1 means no preset wallet; otherwise taken from the "pos" extra and applied in onCreate,
	 * overriding the default wallet.
	 */
	private int selectedPosition = -1;
	
	public ArrayAdapter<String> walletAdapter;
	public TextInputLayout walletLayout;
	public TextInputEditText walletEdit;
	TextInputEditText amountEdit;
	public TextInputLayout currencyLayout;
	public TextInputEditText currencyEdit;



	/**
	 * Filled from the code 31 response; when it is non-empty, the OK handler blocks submission
	 * while the fragment's first collected value is null.
	 */
	ArrayList<ExtraFieldModel> extraFields = new ArrayList<ExtraFieldModel>();
	String employeeId;
	/**
	 * Defaults to true when the "load" extra is missing, so the screen loads unless told
	 * otherwise.
	 */
	boolean isLoadMode;
	
	private void loadWalletsFromIntent() {
		
		isLoadMode = getIntent().getBooleanExtra("load", true);
		employeeId = getIntent().getStringExtra("employee");
		if (isLoadMode) {
			setTitle("Wallet Load");
		} else {
			setTitle("Wallet Withdraw");
		}
		if (getIntent().hasExtra("wallets")) {
			wallets = getIntent().getParcelableArrayListExtra("wallets");
			// The "pos" index is only read when wallets come with the intent.
			selectedPosition = getIntent().getIntExtra("pos", -1);
			walletNames.clear();
			for (int i = 0; i < wallets.size(); i++) {
				walletNames.add(wallets.get(i).getWallet_name());
			}
		} else {
			wallets = new ArrayList<WalletModel>();
			// The list created above is later cleared and refilled in place by the code 32
			// response, so this reference stays the one the form uses.
			new WalletListFetcher(CardLoadRequestActivity.this, employeeId, 32);
		}
	}
	
	@Override
	public int getFieldCount() {
		return 9;
	}

	@Override
	public void onFieldValueChanged(
			String fieldCode, String unusedFieldValueKey, String newValue) {
		
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode,
			final Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// 902 is the request code onClick uses to launch the wallet picker.
		if (requestCode == 902 && resultCode == RESULT_OK) {

			if (data != null) {
				String event_name = data.getStringExtra("item");
				int id = data.getIntExtra("id", 0);
				// A result without "position" falls back to 0, selecting the first wallet.
				int pos = data.getIntExtra("position", 0);
				ArrayList<WalletModel> list = data
						.getParcelableArrayListExtra("list");
				// Acts only when the picker echoes back the edit_wallet id that onClick sent.
				if (id == R.id.edit_wallet) {
					try {

						 if (wallets != null) {
							selectedWallet = wallets.get(pos);
							walletEdit.setText(selectedWallet.getWallet_name());
						}
					} catch (IndexOutOfBoundsException e) {
						// cancel selected

					}

				}

			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_cancel:
			finish();
			break;
		case R.id.button_ok:
			TextInputLayout amountLayout = (TextInputLayout) findViewById(R.id.til_amount);
			TextInputLayout passwordLayout = (TextInputLayout) findViewById(R.id.til_password);
			TextInputEditText passwordEdit = (TextInputEditText) findViewById(R.id.edit_password);
			TextInputLayout commentLayout = (TextInputLayout) findViewById(R.id.til_comment);
			TextInputEditText commentEdit = (TextInputEditText) findViewById(R.id.edit_comment);
			ScrollView scrollView = (ScrollView) findViewById(R.id.scroll);
			boolean isValid = true;
			// Clears earlier errors so only the current failures show; the comment field is never
			// checked, so it may be empty.
			walletLayout.setError("");
			amountLayout.setError("");
			passwordLayout.setError("");
			if (selectedWallet == null) {
				walletLayout.setError(getString(R.string.error_field_required));
				isValid = false;
			}
			if (amountEdit.getText().toString().isEmpty()) {
				amountLayout.setError(getResources().getString(
						R.string.error_amount));
				isValid = false;
			} else {
				try {
					// For example "12.50" parses to 12.5 and passes, "0" gets amount_cant_be_zero
					// and text that fails to parse gets invalid_amount.
					double doubleVal = 1.0 * Float.valueOf(amountEdit.getText()
							.toString());
					if (doubleVal <= 0) {
						amountLayout
								.setError(getResources()
										.getString(
												R.string.amount_cant_be_zero));
						isValid = false;
					}
				} catch (NumberFormatException e) {
					amountLayout.setError(getResources().getString(
							R.string.invalid_amount));
					isValid = false;
				}

			}
			if (passwordEdit.getText().toString().equals("")) {
				passwordLayout.setError(getString(R.string.error_field_required));
				isValid = false;
			}

			if (isValid) {
				// Even a valid form sends nothing when the wallet list is empty; a toast explains
				// instead.
				if (wallets.size() > 0) {
					if (isLoadMode) {
						String[] extraValues = null;
						ExtraFieldsFragment extraFieldsFragment = (ExtraFieldsFragment) (getSupportFragmentManager()
								.findFragmentByTag("extra"));
						if (extraFieldsFragment != null) {

							extraValues = extraFieldsFragment
									.collectFieldValues();
							// A null first value from the extra fields fragment stops submission;
							// the scroll is posted so it runs after layout, moving to the
							// fragment's offset.
							if (extraFields != null && extraFields.size() > 0
									&& extraValues != null
									&& extraValues[0] == null) {
								if (extraFieldsFragment.rootView != null)
									scrollView
											.post(new Runnable() {
												@Override
												public void run() {
													scrollView
															.smoothScrollTo(
																	0,
																	extraFieldsFragment
																			.getViewOffset());
												}
											});
								return;
							}

						}
						// The amount goes out as the typed text, not the parsed number.
						new WalletLoader(CardLoadRequestActivity.this, amountEdit
								.getText().toString(), commentEdit.getText()
								.toString(), employeeId, selectedWallet
								.getWallet_id(), passwordEdit.getText()
								.toString(), 36,
								extraValues);
					} else {
						new WithdrawListener(CardLoadRequestActivity.this, amountEdit
								.getText().toString(), commentEdit.getText()
								.toString(), employeeId, selectedWallet
								.getWallet_id(), passwordEdit.getText()
								.toString(), 37);
					}
				} else {
					Toast.makeText(CardLoadRequestActivity.this,
							"No active wallets found for this user",
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.edit_wallet:
			// The picker only opens once a wallet list object exists; the current text and the
			// edit_wallet id travel with it so the result can be matched.
			if (wallets != null) {
				Intent intent = new Intent(CardLoadRequestActivity.this,
						AASelectParcelableItemActivity.class);
				intent.putParcelableArrayListExtra("list", wallets);
				intent.putExtra("value", walletEdit.getText().toString());
				intent.putExtra("id", R.id.edit_wallet);
				intent.putExtra("title", getString(R.string.title_select_wallet));
				startActivityForResult(intent, 902);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aa_activity_card_load_request);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Created before loadWalletsFromIntent, which clears and fills it.
		walletNames = new ArrayList<String>();
		loadWalletsFromIntent();

		currencyLayout = (TextInputLayout) findViewById(R.id.til_currency);
		currencyEdit = (TextInputEditText) findViewById(R.id.edit_currency);
		walletLayout = (TextInputLayout) findViewById(R.id.til_wallet);
		walletEdit = (TextInputEditText) findViewById(R.id.edit_wallet);
		amountEdit = (TextInputEditText) findViewById(R.id.edit_amount);
		Button okBtn = (Button) findViewById(R.id.button_ok);
		Button cancelBtn = (Button) findViewById(R.id.button_cancel);
		if(isLoadMode){
			// Only load mode fetches extra fields; the reply arrives in onItemChanged under code
			// 31.
			new ExtraFieldLoader(CardLoadRequestActivity.this, "Card", 31);
		}

		// If several wallets are flagged default, the last one wins; the flag is a string compared
		// to "true" without regard to case.
		for (int i = 0; i < wallets.size(); i++) {
			if (wallets.get(i).isDefault().equalsIgnoreCase("true")) {
				selectedWallet = wallets.get(i);
			}
		}
		// For example, pos 2 with three wallets replaces the default with wallets.get(2).
		if (wallets.size() > 0 && selectedPosition != -1) {
			selectedWallet = wallets.get(selectedPosition);
		} 
		amountEdit.setFilters(new InputFilter[] { new DecimalDigitsFilter(8, 2) });
		// The currency field is read-only and shows the default currency, or is hidden when there
		// is none.
		CurrencyModel default_currency = CurrencyModel
				.getDefaultCurrency(((MelrodexApplication) getApplication())
						.getAllCurrencies());
		if (default_currency != null) {
			currencyEdit.setEnabled(false);
			currencyEdit.setText(default_currency.getCurrencyText());
		} else {
			currencyLayout.setVisibility(View.GONE);
		}

		if (selectedWallet != null) {
			walletEdit.setText(selectedWallet.getWallet_name());
		}
		// Adds the extra fields fragment now if fields are already known; otherwise the code 31
		// response adds it.
		if (isLoadMode && extraFields != null && extraFields.size() > 0) {
			try {
				FragmentManager fm = getSupportFragmentManager();
				ExtraFieldsFragment extraFieldsFragment = ExtraFieldsFragment
						.newInstanceForCall(extraFields, true, true);
				FragmentTransaction extraTransaction = fm.beginTransaction();
				extraTransaction.add(R.id.ll_parent,
						extraFieldsFragment, "extra");
				extraTransaction.commit();

			} catch (Exception e) {
			}
		}

		walletEdit.setOnClickListener(this);
		okBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {

		super.onResume();
		com.melrodex.utils.UiUtils.ignore(CardLoadRequestActivity.class
				.getSimpleName());
	}

	@Override
	public void onItemChanged(Object resultObject, int requestCode) {

		// Response to the extra field fetch started in onCreate.
		if (requestCode == 31) {
			ApiResponse extraFieldsResponse = (ApiResponse) resultObject;
			if (extraFieldsResponse.getStatusCode() == 200) {
				try {
					extraFields = extraFieldsResponse.getExtraFields();
					if (extraFields != null && extraFields.size() > 0) {
						FragmentManager fm = getSupportFragmentManager();
						ExtraFieldsFragment extraFieldsFragment = ExtraFieldsFragment
								.newInstanceForCall(extraFields, true, true);
						FragmentTransaction extraTransaction = fm.beginTransaction();
						extraTransaction.add(R.id.ll_parent,
								extraFieldsFragment, "extra");
						// Allowing state loss lets the add go through even if the activity state
						// was saved before the response arrived.
						extraTransaction.commitAllowingStateLoss();

					}
				} catch (Exception e) {

				}
			}
		} else if (requestCode == 32) {
			ApiResponse apiResponse = (ApiResponse) resultObject;
			if (apiResponse.getStatusCode() == 200) {
				try {

					// Clears and refills the same list in place, then rebuilds walletNames
					// alongside it.
					wallets.clear();

					wallets.addAll(WalletModel.getWalletListActive(new JSONArray(apiResponse.getResponseBody())));
						if (walletNames == null)
							walletNames = new ArrayList<String>();

						walletNames.clear();

						for (int i = 0; i < wallets.size(); i++) {
							walletNames.add(wallets.get(i).getWallet_name());
						}
						if (walletAdapter != null) {
							walletAdapter.notifyDataSetChanged();
						}

						// A preset index picks the selected wallet from the refreshed list.
						if (selectedPosition != -1 ) {
							selectedWallet = wallets.get(selectedPosition);
						}

				} catch (JSONException e) {
				}
			}
		} else if (requestCode == 36 || requestCode == 37) {
			// Both codes show the server message. On status 200 they return RESULT_OK to the
			// caller and close the form.
			ApiResponse transactionResponse = (ApiResponse) resultObject;
			UiUtils.showToast(this, transactionResponse.getMessage());
			if (transactionResponse.getStatusCode() == 200) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}
}
