/*
 * Edits the default expense values saved for one bank account or card detected from SMS, reusing
 * the add-expense form of the parent activity. setupDraftAndExtras works out the account id from
 * the intent, loads any saved defaults and display name from SmsExpenseDefaultsDao, and fills the
 * form. Submitting runs validateFields, which checks the converted amount and the wallet, then
 * builds the extra fragment data in a fixed chain. When the form is valid, it hands that data to
 * handleAutoResponse. That method stores the name, the transaction as Gson JSON, the auto-file
 * flag and the indexed extras, shows the store's message, and closes with RESULT_OK when the store
 * reports success.
 */
package com.melrodex.android.v2.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.models.SMSParseDataModel;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.utils.CommonUtils;
import com.melrodex.utils.UiUtils;
import com.melrodex.utils.ExpenseTextWatcher;

import app.constants.SmsConstants;
import app.provider.SmsExpenseDefaultsDao;

import com.google.gson.Gson;

import androidx.collection.ArrayMap;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class SMSAddExpenseDefaultsActivity extends AddExpenseActivity {
TextInputEditText nameEdit;
CheckBox autoFileCheck;
TextView autoStatusText;
/**
 * Saved display names, keyed by customerId and account id joined with a colon.
 */
ArrayMap<String, String> savedDefaults;
String accountId;
/**
 * Created in setupDraftAndExtras; handleAutoResponse depends on it, so that setup must run before
 * any submit.
 */
SmsExpenseDefaultsDao settingsStore;

@Override
public void initLayout() { editable = true;
		setContentView(R.layout.activity_sms_add_expense_defaults);
		nameEdit = findViewById(R.id.edit_name);
		autoStatusText = (TextView) findViewById(R.id.tv_auto_status);
		autoFileCheck = (CheckBox) findViewById(R.id.cb);
		final Button submitButton = (Button) findViewById(R.id.btn_submit);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validateFields();
			}
		});
	}

	@Override
	public void loadIntentData(Bundle savedInstanceState) {
		// A fresh start takes the transaction from the tm extra, or creates a blank one stamped
		// with the current time in milliseconds. A restored state reuses the saved transaction and
		// bills.
		if (savedInstanceState == null) {
			bills = new ArrayList<>();
			if (getIntent().hasExtra("tm")) {
				transaction = getIntent().getParcelableExtra("tm");
				currencyAmount = transaction.getCurrency_amount();
			} else {
				long millies = new Date().getTime();
				transaction = new TransactionModelNew();
				transaction.setTimestamp("" + millies);
			}
		} else {
			transaction = savedInstanceState.getParcelable("transaction");
			bills = savedInstanceState.getParcelableArrayList("bills");
		}
		amountInput.addTextChangedListener(new ExpenseTextWatcher(this, amountInput, transaction));
		conversionAmountEdit.addTextChangedListener(new ExpenseTextWatcher(this, conversionAmountEdit, transaction));
		payeeInput.addTextChangedListener(new ExpenseTextWatcher(this, payeeInput, transaction));
		descriptionInput.addTextChangedListener(new ExpenseTextWatcher(null, descriptionInput, transaction));
		multiDayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				extraFieldsContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				// Unchecking the multi-day box clears both dates and their text, so earlier values
				// are not kept.
				if ((!isChecked)) {
					fromDateInput.setText("");
					toDateField.setText("");
					fromDate = null;
					toDate = null;
				}
			}
		});
		// Loads the account's saved defaults and fills the form; this may replace transaction.
		setupDraftAndExtras(savedInstanceState);

		merchantLayout.setVisibility(View.GONE);
		cityLayout.setVisibility(View.GONE);
		dateInputLayout.setVisibility(View.GONE);

		// Disables the amount input 500 ms after this method returns, using a Handler on the
		// current thread.
		new android.os.Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				amountInput.setEnabled(false);
			}
		}, 500);
	}

	@Override
	public void validateFields() {
		// isFormValid is the overall validity flag. Any failed check below clears
		// it and blocks the save.
		isFormValid = true;
		TextInputLayout otherCityLayout = findViewById(R.id.til_city);
		TextInputLayout fromTITL = (TextInputLayout) findViewById(R.id.til_from);
		TextInputLayout toTITL = (TextInputLayout) findViewById(R.id.til_to);

		merchantLayout.setError("");
		amountLayout.setError("");
		walletLayout.setError(null);
		otherCityLayout.setError(null);
		fromTITL.setError(null);
		toTITL.setError(null);

		View focusView = null;
		// The converted amount is read from input only when the currency layout is showing;
		// otherwise the transaction's currency amount is copied as the amount.
		if(updateCurrencyLayoutVisibility()) {
			try {
				if(!conversionAmountEdit.getText().toString().trim().isEmpty()) {
					// Parsed as a double, then rounded to two decimals. The
					// amount is stored even when it is zero or negative.
					double amount = CommonUtils.roundTwoDecimals(Double.valueOf(conversionAmountEdit.getText().toString()) * 1.0);
					if (amount <= 0) {
						conversionAmountLayout.setError(getResources().getString(R.string.amount_cant_be_zero));
						focusView = conversionAmountLayout;
						isFormValid = false;
					}
					transaction.setAmount(Double.toString(amount));
				} else {
					conversionAmountLayout.setError(getResources().getString(R.string.error_field_required));
					focusView = conversionAmountLayout;
					isFormValid = false;
				}
			} catch (NumberFormatException e) {
				// Text that does not parse as a number, such as 12a, lands here with an
				// invalid-amount error.
				conversionAmountLayout.setError(getResources().getString(R.string.invalid_amount));
				focusView = conversionAmountLayout;
				isFormValid = false;
			}
		} else {
			transaction.setAmount(transaction.getCurrency_amount());
		}
		if (transaction.getWalletModel() == null || transaction.getWalletModel().getWallet_id() == null) {
			walletLayout.setError(getResources().getString(R.string.error_field_required));
			// Only scroll to the wallet if no earlier field failed
			if (isFormValid)
				focusView = walletLayout;
			isFormValid = false;
		}
		if (focusView != null) {
			// The scroll target is the amount container's top plus the failing layout's top. It is
			// posted, so the scroll runs on a later pass of the message queue.
			final int scrollY = findViewById(R.id.layout_amount).getTop() + focusView.getTop();
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.scrollTo(0, scrollY);
				}
			});
		}

		transaction.setPayee_merchant(payeeInput.getText().toString());
		// Each mergeFragmentExtras call receives the previous result, building the extras in the
		// order type, expression, category, city, extra. This chain runs even when validation has
		// failed, before the early return.
		String[] txnData = mergeFragmentExtras("txn_type", null);
		String[] expressionData = mergeFragmentExtras("expression", txnData);
		String[] categoryData = mergeFragmentExtras("category", expressionData);
		String[] cityData = mergeFragmentExtras("city", categoryData);
		String[] extraData = mergeFragmentExtras("extra", cityData);
		if (!isFormValid)
			return;
		handleAutoResponse(extraData);

	}

	@Override
	public boolean isMileageSupported() {
		return false;
	}

	@Override
	public void handleAutoResponse(Object extraData) {
		// Each element is stored under its index as the key, so two entries give keys "0" and "1".
		// A null extraData makes the loop throw, and the catch leaves jo empty.
		String[] data = extraData != null ? (String[]) extraData : null;
		JSONObject jo = new JSONObject();
		try {
			for (int i = 0; i < data.length; i++) {
				jo.put("" + i, data[i]);
			}
		} catch (Exception e) {
		}
		// The store returns a success flag at index 0 and a message at index 1; the message is
		// shown whatever the outcome.
		Object[] msgAndSuccess = settingsStore.saveDefaultValues(accountId, nameEdit.getText().toString(), new Gson().toJson(transaction), autoFileCheck.isChecked(), jo.toString());
		Toast.makeText(this, (String) msgAndSuccess[1], Toast.LENGTH_SHORT).show();
		try {
			Bundle b = new Bundle();
			// prefs is inherited from the parent activity; any analytics failure is swallowed, so
			// it cannot stop the screen from closing.
			b.putString("cid", prefs.getString("melrodex-cid", ""));
			b.putString("time", CommonUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
			b.putString("eventMsg", "Account/Card settings saved");
			MelrodexApplication.analytics.logEvent("AutoExp_DefaultSettingSaved", b);
		} catch (Exception e) {
		}
		// Only a successful save closes the screen; after a failed save the user stays on the form
		// once the toast is shown.
		if ((Boolean) msgAndSuccess[0]) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public boolean supportsAutoMileage() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_cash_expense, menu);
		// Hides the parent's done action, so saving goes only through the submit button.
		menu.findItem(R.id.action_done).setVisible(false);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		UiUtils.ignore(SMSAddExpenseDefaultsActivity.class.getSimpleName());
	}

	@Override
	protected void setupDraftAndExtras(Bundle b) {
		EditText lastEdit = null;
		if (getIntent().hasExtra("account"))
			accountId = getIntent().getStringExtra("account").split(" ")[0];
		String[] data = new String[4];
		if (getIntent().hasExtra("firstExp")) {
			SMSParseDataModel model = (SMSParseDataModel) getIntent().getParcelableExtra("model");
			// For a first expense, the id comes from the parsed SMS: bank name plus card, or bank
			// name plus account number when the card is nil, giving for example ABC-5678.
			accountId = model.getCard().equalsIgnoreCase("nil") ? model.getBankName() + "-" + model.getAccountNumber() : model.getBankName() + "-" + model.getCard();
			transaction = getIntent().getParcelableExtra("tm");
			data = getIntent().getStringArrayExtra("ef");
			autoFileCheck.setVisibility(View.VISIBLE);
			autoStatusText.setVisibility(View.GONE);
		}
		settingsStore = new SmsExpenseDefaultsDao(this);
		// Result slots as used here: the saved transaction at 0, the auto-file flag at 1 and the
		// extras array at 2.
		Object[] msgAndModel = settingsStore.getDefaultValues(accountId);

		if (msgAndModel.length > 0 && msgAndModel[0] != null)
			transaction = (TransactionModelNew) msgAndModel[0];
		if (msgAndModel.length > 0 && msgAndModel[2] != null && !getIntent().hasExtra("firstExp"))
			data = (String[]) msgAndModel[2];
		savedDefaults = settingsStore.getDefaultNames();
		getSupportActionBar().setTitle(accountId);
		lastEdit = nameEdit;
		autoFileCheck.setChecked((Boolean) msgAndModel[1]);
		// An autoFile extra of true turns auto filing on regardless of the saved flag.
		if (getIntent().hasExtra("autoFile") && getIntent().getBooleanExtra("autoFile", false))
			autoFileCheck.setChecked(true);
		String opt = autoFileCheck.isChecked() ? "enabled" : "disabled";
		autoStatusText.setText(getString(R.string.text_sms_expense_auto_filing, opt));

		// Slot 1 of the extras array becomes the transaction's extra field; with an empty array
		// the field is set to null.
		String txnType = data.length > 0 ? data[1] : null;
		transaction.setExtra_field(txnType);
		// Shows the saved display name for this customer and account when one exists and is
		// non-empty; otherwise shows the account id itself.
		lastEdit.setText((savedDefaults.get(customerId + ":" + accountId) != null && !savedDefaults
				.get(customerId + ":" + accountId).isEmpty()) ? savedDefaults.get(customerId + ":" + accountId) : accountId);
		populateFields();
		prepareReport();
	}

	/**
	 * Takes a View parameter so it can serve as a click handler; shows a cancelable dialog that
	 * explains auto filing.
	 */
	public void showAutoExpenseHelp(View v) {
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle("What is Auto Filing?");
		builder.setMessage("Enabling this skips 'Create Expense' screen, and automatically creates expense in the background when you click 'File Expense' button.");
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		androidx.appcompat.app.AlertDialog alert = builder.create();
		alert.show();
	}


}
