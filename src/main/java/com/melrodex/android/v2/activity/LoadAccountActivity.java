/*
 * Screen for loading money into an account by NEFT (load type 0), cheque (1) or net banking (2).
 * Tab taps go through onClick, which calls selectLoadType to restyle the tabs and reshape the
 * reference field, moves the underline bars, and sets isNetBanking so the rebuilt menu hides the
 * done item while the net-banking fragment is shown. The done item runs submitLoad, which
 * validates the form and sends a MoneyRequestSubmitter tagged with requestCode. onItemChanged
 * handles the result that arrives with that code.
 */
package com.melrodex.android.v2.activity;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.fragments.DatePickerFragment;
import com.melrodex.android.v2.fragments.NetBankingFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.DecimalDigitsFilter;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.callbacks.TagListener;
import app.category.ApiResponse;
import app.request.MoneyRequestSubmitter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LoadAccountActivity extends EverythingDotMe implements
		View.OnClickListener, TagListener, ItemChangeListener {

	private Button neftButton, chequeButton, netBankingButton;
	private EditText refIdField, amountField, dateField;
	TextInputLayout amountLayout;
	//isNetBanking is used for menu item visibility. when true menu item is invisible.
	private boolean isNetBanking;
	/**
	 * Holds 0 for NEFT, 1 for cheque or 2 for net banking; it stays at its default 0 unless a tab
	 * is tapped or the cheque extra is present at creation.
	 */
	private int loadType;
	LinearLayout netBankingContainer;
	View neftBar,chequeBar,netBankingBar;

	/**
	 * Passed with every request from submitLoad and checked in onItemChanged, so callbacks
	 * carrying any other code are ignored.
	 */
	private int requestCode = 790;


	/**
	 * Uses replace rather than add, so tapping the net-banking tab again swaps the fragment in the
	 * container instead of stacking another copy.
	 */
	private void showNetBankingFragment() {
		netBankingContainer.setVisibility(View.VISIBLE);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		NetBankingFragment fragment = new NetBankingFragment();
		fragmentTransaction.replace(R.id.ll_fragment_net_banking, fragment);

		fragmentTransaction.commit();
	}


	private void hideNetBankingContainer() {
		netBankingContainer.setVisibility(View.GONE);
	}

	/**
	 * Checks the reference first and stops there if it is empty. Then it checks the amount: empty
	 * gives error_amount, "0" parses to 0.0 and gives amount_cant_be_zero, and "abc" throws
	 * NumberFormatException and gives invalid_amount. A request is built only when both checks
	 * pass.
	 */
	private void submitLoad() {
		if (TextUtils.isEmpty(refIdField.getText().toString())) {
			((TextInputLayout) findViewById(R.id.loadtype_text))
					.setError("Enter "
							+ ((TextInputLayout) findViewById(R.id.loadtype_text))
							.getHint());
			// The early return leaves any earlier amount error on screen until the amount is
			// checked again.
			return;
		} else {
			((TextInputLayout) findViewById(R.id.loadtype_text)).setError("");
		}

		boolean isValidAmount = true;
		if (amountField.getText().toString().isEmpty()) {
			isValidAmount = false;
			amountLayout.setError(getResources().getString(R.string.error_amount));
		} else{
			try{
				Float amount = Float.valueOf(amountField.getText().toString());
				// Multiplying by 1.0 only widens the float to double, so zero and negative amounts
				// both fail this check.
				if (1.0 * amount <= 0.0f) {
					amountLayout.setError(getResources().getString(R.string.amount_cant_be_zero));
					isValidAmount = false;
				}
			}catch(NumberFormatException e){
				amountLayout.setError(getResources().getString(R.string.invalid_amount));
				isValidAmount = false;
			}
		}
		if(isValidAmount){
			// Only NEFT passes true. The done item is hidden on the net-banking tab, so this
			// branch is reached in practice for cheque, which passes false.
			if (loadType == 0)
				new MoneyRequestSubmitter(this,amountField.getText()
						.toString(), true, dateField.getText().toString(),
						refIdField.getText().toString(),requestCode);
			else
				new MoneyRequestSubmitter(this, amountField.getText().toString(), false,dateField.getText().toString(),refIdField.getText().toString(),requestCode);
		}


	}

	/**
	 * Both error messages are cleared first, so a tab switch never shows errors left over from the
	 * previous type.
	 */
	public void selectLoadType(int loadType) {
		amountLayout.setError("");
		((TextInputLayout) findViewById(R.id.loadtype_text)).setError("");
		switch (loadType) {
		case 0:
			neftButton.setTextColor(getResources().getColor(R.color.white));
			chequeButton.setTextColor(getResources().getColor(R.color.info_grey));
			netBankingButton.setTextColor(getResources().getColor(R.color.info_grey));

			((TextInputLayout) findViewById(R.id.loadtype_text))
					.setHint("Reference Number");
			// Clearing the text here, and in the cheque case, keeps a reference typed for one type
			// from carrying over into the other's input type.
			refIdField.setInputType(InputType.TYPE_CLASS_TEXT);
			refIdField.setText("");
			break;

		case 1:
			neftButton.setTextColor(getResources().getColor(R.color.info_grey));
			chequeButton.setTextColor(getResources().getColor(R.color.white));
			netBankingButton.setTextColor(getResources().getColor(R.color.info_grey));
			((TextInputLayout) findViewById(R.id.loadtype_text))
					.setHint("Cheque Number");
			refIdField.setInputType(InputType.TYPE_CLASS_NUMBER);
			refIdField.setText("");
			break;

		// Net banking changes only the tab colours, so the hint and input type of the last NEFT or
		// cheque selection stay on the hidden field.
		case 2:
			neftButton.setTextColor(getResources().getColor(R.color.info_grey));
			chequeButton.setTextColor(getResources().getColor(R.color.info_grey));
			netBankingButton.setTextColor(getResources().getColor(R.color.white));
			break;

		default:
			break;
		}
		// Stored after the switch, so a value outside 0 to 2 is still kept, having only cleared
		// the errors.
		this.loadType = loadType;
	}

	public void showDatePicker(int id) {
		DialogFragment newFragment = DatePickerFragment.newInstance(id);
		newFragment.show(getFragmentManager(), "datePicker");
	}

	@Override
	public void onTagAdded(String name, int id) {
		
	}

	/**
	 * Reads the incoming name as dd/MM/yyyy and writes it back in the yyyy-MM-dd form that
	 * onCreate also uses, so the date sent by submitLoad has a single format.
	 */
	@Override
	public void onTagRemoved(String name, int id) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
		Date date = null;
		try {
			date = simpleDateFormat.parse(name);
		} catch (ParseException e) {
			
		}
		simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String real_date = simpleDateFormat.format(date);
		dateField.setText(real_date);
		
	}

	@Override
	public void onTagUpdated(String obj, int id, String txt) {
		
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button_neft:
			hideNetBankingContainer();
			selectLoadType(0);
			isNetBanking = false;
			// isNetBanking is set before this call so that the menu rebuilt through
			// onCreateOptionsMenu shows the done item again.
			invalidateOptionsMenu();
			neftBar.setVisibility(View.VISIBLE);
			chequeBar.setVisibility(View.GONE);
			netBankingBar.setVisibility(View.GONE);
			break;

		case R.id.button_cheque:
			hideNetBankingContainer();
			selectLoadType(1);
			isNetBanking = false;
			invalidateOptionsMenu();
			neftBar.setVisibility(View.GONE);
			chequeBar.setVisibility(View.VISIBLE);
			netBankingBar.setVisibility(View.GONE);
			break;

		case R.id.button_net:
			selectLoadType(2);
			isNetBanking = true;
			invalidateOptionsMenu();
			// Shown after selectLoadType(2), which has already cleared the errors on the hidden
			// form fields.
			showNetBankingFragment();
			neftBar.setVisibility(View.GONE);
			chequeBar.setVisibility(View.GONE);
			netBankingBar.setVisibility(View.VISIBLE);
			break;


		case R.id.edit_date:
			showDatePicker(R.id.edit_date);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_load_account);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Load Account");
		neftButton = (Button) findViewById(R.id.button_neft);
		chequeButton = (Button) findViewById(R.id.button_cheque);
		netBankingButton = (Button) findViewById(R.id.button_net);

		netBankingContainer = (LinearLayout) findViewById(R.id.ll_fragment_net_banking);
		neftBar = findViewById(R.id.bar1);
		chequeBar = findViewById(R.id.bar2);
		netBankingBar = findViewById(R.id.bar3);

		TextInputLayout layout = (TextInputLayout) findViewById(R.id.loadtype_text);
		layout.setHint("Reference Number");
		dateField = (EditText) findViewById(R.id.edit_date);
		// Not focusable, so tapping it never opens a keyboard and instead reaches onClick, which
		// opens the date picker.
		dateField.setFocusable(false);
		dateField.setClickable(true);
		amountLayout = (TextInputLayout) findViewById(R.id.til_amount);
		refIdField = (EditText) findViewById(R.id.edit_refid);
		
		amountField = (EditText) findViewById(R.id.edit_amount);
		amountField.setFilters(new InputFilter[] { new DecimalDigitsFilter(8, 2) });
		// Sets the date field to the current day, in the same yyyy-MM-dd form that onTagRemoved
		// writes.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		String real_date = simpleDateFormat.format(date);
		dateField.setText(real_date);

		neftButton.setOnClickListener(this);
		chequeButton.setOnClickListener(this);
		netBankingButton.setOnClickListener(this);
		dateField.setOnClickListener(this);

		try{
			// An extra equal to "cheque", compared without regard to case, opens the screen on the
			// cheque type. The extra is then removed from the intent so a later read of it does
			// not select cheque again. The underline bars are not moved on this path.
			if(getIntent().hasExtra("search_nav")&&getIntent().getStringExtra("search_nav").equalsIgnoreCase("cheque")){
				selectLoadType(1);
				getIntent().removeExtra("search_nav");
			}
		} catch (Exception e){
			// a missing or non-string extra is ignored
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.load_account, menu);
		// The done item is visible for NEFT and cheque and hidden while net banking is selected.
		MenuItem menuItem = (MenuItem) menu.findItem(R.id.action_done);
		if(!isNetBanking)
			menuItem.setVisible(true);
		else
			menuItem.setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.action_done:
			submitLoad();
			break;

		case android.R.id.home:
			this.onBackPressed();
			break;

		default:
			break;
		}

		// Every selection is also passed to the superclass, including the ones already handled
		// above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		UiUtils.ignore(LoadAccountActivity.class.getSimpleName());
	}

	@Override
	public void onItemChanged(Object item, int requestCode) {
		// The result is cast to ApiResponse and its message is shown whatever the status. Only a
		// status code of 200 closes the screen, so after any other code the form stays open for
		// another attempt.
		if(requestCode == this.requestCode){
			ApiResponse response = (ApiResponse)item;
			setSearchText(response.getMessage());
			if(response.getStatusCode()==200) finish();
		}
	}
}
