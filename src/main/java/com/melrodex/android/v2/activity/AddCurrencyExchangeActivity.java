/*
 * Lets a user enter a currency exchange range (source and target currency, an amount in each, a
 * from/to date span and a wallet) and submits it as a CurrencyConversionRequest. On start it fires
 * two loads, org currencies (request 1) and wallets (request 2), and onItemChanged fills the
 * picker lists from their replies; the submit reply arrives as request 3. Currency and wallet
 * fields open AASelectParcelableItemActivity under request code 902, and onActivityResult tells
 * the three apart by the returned view id, mapping the returned position back into the list that
 * was sent. Cancel returns RESULT_CANCELED; a successful submit returns RESULT_OK.
 */
package com.melrodex.android.v2.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.WalletModel;
import com.melrodex.utils.AppUtils;
import com.melrodex.utils.DecimalDigitsFilter;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.CurrencyConversionRequest;
import app.request.OrgCurrencyLoader;
import app.request.OrgWalletRequest;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCurrencyExchangeActivity extends EverythingDotMe implements View.OnClickListener, ItemChangeListener {
    EditText fromCurrencyEdit, toCurrencyEdit;
    /**
     * Codes of the chosen currencies; these are what the request sends, while the edit texts only
     * show display strings.
     */
    String fromCurrencyCode, toCurrencyCode;
    EditText fromDateEdit, toDateEdit;
    EditText fromAmountEdit, toAmountEdit;
    TextInputLayout fromCurrencyLayout, toCurrencyLayout;
    TextInputLayout fromDateLayout, toDateLayout;
    TextInputLayout fromAmountLayout, toAmountLayout;
    public TextInputLayout walletLayout;
    public TextInputEditText walletEdit;
    /**
     * orgCurrencyList holds every org currency; fromCurrencyList is a copy of it, and
     * toCurrencyList is rebuilt from it whenever a source is picked. All stay null until request 1
     * succeeds, and the currency pickers show "Please wait" until then.
     */
    ArrayList<CurrencyModel> orgCurrencyList, fromCurrencyList, toCurrencyList;
    ArrayList<WalletModel> walletList;
    /**
     * Wallet sent with the request; validateInputs requires it, whether the user picked it or it
     * was preset after loading.
     */
    private WalletModel selectedWallet;
    RelativeLayout loadingLayout;
    Button cancelButton, submitButton;
    /**
     * Read from the isAdmin extra and passed unchanged into CurrencyConversionRequest.
     */
    boolean admin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_currency_add);
        admin = getIntent().getBooleanExtra("isAdmin", false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadingLayout = findViewById(R.id.rl_loading);
        fromCurrencyLayout = findViewById(R.id.til_currency_from);
        toCurrencyLayout = findViewById(R.id.til_currency_to);
        fromAmountLayout = findViewById(R.id.til_from_amount);
        toAmountLayout = findViewById(R.id.til_to_amount);
        fromDateLayout = findViewById(R.id.til_from_date);
        toDateLayout = findViewById(R.id.til_to_date);
        fromCurrencyEdit = findViewById(R.id.edit_currency_from);
        toCurrencyEdit = findViewById(R.id.edit_currency_to);
        fromDateEdit = findViewById(R.id.et_currency_date_from);
        toDateEdit = findViewById(R.id.et_currency_date_to);
        fromAmountEdit = findViewById(R.id.et_from_amount);
        toAmountEdit = findViewById(R.id.et_to_amount);
        walletLayout = findViewById(R.id.til_wallet);
        walletEdit = findViewById(R.id.edit_wallet);
        fromAmountEdit.setFilters(new InputFilter[]{new DecimalDigitsFilter(8, 3)});
        toAmountEdit.setFilters(new InputFilter[]{new DecimalDigitsFilter(8, 3)});
        cancelButton = findViewById(R.id.btn_cancel_currency_range);
        submitButton = findViewById(R.id.btn_submit_currency_range);
        fromCurrencyEdit.setOnClickListener(this);
        toCurrencyEdit.setOnClickListener(this);
        fromDateEdit.setOnClickListener(this);
        toDateEdit.setOnClickListener(this);
        walletEdit.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // Both loads share the one loading overlay; the currency reply hides it only on success,
        // while the wallet reply hides it whatever the status.
        loadData();
        // With this flex check reporting hidden, the user cannot open the wallet picker, so
        // onItemChanged may preset selectedWallet instead.
        if(AppUtils.isFlexHidden("101")){
            walletLayout.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(AddCurrencyExchangeActivity.class.getSimpleName());
    }

    private void loadData() {
        loadCurrencies();
        loadWallets();
    }

    private void loadCurrencies() {
        loadingLayout.setVisibility(View.VISIBLE);
        new OrgCurrencyLoader(this, 1);
    }

    private void loadWallets() {
        loadingLayout.setVisibility(View.VISIBLE);
        new OrgWalletRequest(this, 2);
    }

    @Override
    public void onItemChanged(Object item, int requestID) {
        // Replies are routed by request ID: 1 currencies, 2 wallets, 3 the submit.
        if (requestID == 1) {
            ApiResponse apiResponse = (ApiResponse) item;

            if (apiResponse.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(apiResponse.getResponseBody());
                    // Both currency_list and org_currency must be present; a missing key throws
                    // JSONException before the lists are assigned.
                    orgCurrencyList = CurrencyModel.getOrgCurrencyList(jsonObject.getJSONArray("currency_list"), jsonObject.getJSONObject("org_currency"));
                    // ArrayList.clone is a shallow copy, so removing entries from the derived
                    // lists never changes orgCurrencyList, though the CurrencyModel objects are
                    // shared.
                    fromCurrencyList = (ArrayList<CurrencyModel>) orgCurrencyList.clone();
                    loadingLayout.setVisibility(View.GONE);

                    toCurrencyList = (ArrayList<CurrencyModel>) orgCurrencyList.clone();
                    for (int i = 0; i < orgCurrencyList.size(); i++) {
                        if (orgCurrencyList.get(i).isDefaultCurrency()) {
                            toCurrencyList.remove(i);
                        }
                    }
                } catch (JSONException e) {
                    return;
                }


            } else {
                try {
                    Toast.makeText(this, apiResponse.getMessage(), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    return;
                }
            }


        } else if (requestID == 2) {
            ApiResponse apiResponse = (ApiResponse) item;
            if (apiResponse.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(apiResponse.getResponseBody());
                    // The parsed wallets feed the wallet picker; a parse error leaves walletList
                    // null, and taps on the wallet field are then ignored.
                    walletList = WalletModel.getOrgWalletListActive(jsonObject.getJSONArray("org_wallet_list"));
                    // Preset only when the wallet field is hidden and at least two wallets are
                    // listed; otherwise selectedWallet stays as it was.
                    if(AppUtils.isFlexHidden("101") && walletList.size()>1){
                        selectedWallet = walletList.get(1);
                    }
                } catch (JSONException e) {

                }


            } else {
                try {
                    Toast.makeText(this, apiResponse.getMessage(), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {

                }

            }

            loadingLayout.setVisibility(View.GONE);
        } else if (requestID == 3) {
            ApiResponse apiResponse = (ApiResponse) item;
            // A 200 reply finishes the screen with RESULT_OK only if its body parses as a JSON
            // object.
            if (apiResponse.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(apiResponse.getResponseBody());
                    loadingLayout.setVisibility(View.GONE);
                    setResult(RESULT_OK);
                    finish();
                } catch (JSONException e) {

                }
            }
            // These steps run after every reply to request 3, so a failed submit hides the
            // overlay, makes submit clickable again and shows the server's message.
            loadingLayout.setVisibility(View.GONE);
            submitButton.setClickable(true);
            try {
                Toast.makeText(this, apiResponse.getMessage(), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                return;
            }

        }
    }
    private boolean validateInputs() {
        // Every field is checked rather than stopping at the first gap, so all missing fields show
        // their error at once, and filled ones have a previous error cleared.
        boolean valid = true;

        // From Currency
        if (fromCurrencyEdit.getText().toString().isEmpty()) {
            fromCurrencyLayout.setError(getString(R.string.error_field_required));
            valid = false;
        } else {
            fromCurrencyLayout.setError("");
        }

        // To Currency
        if (toCurrencyEdit.getText().toString().isEmpty()) {
            toCurrencyLayout.setError(getString(R.string.error_field_required));
            valid = false;
        } else {
            toCurrencyLayout.setError("");
        }

        // From Amount
        if (fromAmountEdit.getText().toString().length() == 0) {
            fromAmountLayout.setError(getString(R.string.error_field_required));
            valid = false;
        } else {
            fromAmountLayout.setError("");
        }

        // To Amount
        if (toAmountEdit.getText().toString().length() == 0) {
            toAmountLayout.setError(getString(R.string.error_field_required));
            valid = false;
        } else {
            toAmountLayout.setError("");
        }

        // From Date
        if (fromDateEdit.getText().toString().length() == 0) {
            fromDateLayout.setError(getString(R.string.error_field_required));
            valid = false;
        } else {
            fromDateLayout.setError("");
        }

        // To Date
        if (toDateEdit.getText().toString().length() == 0) {
            toDateLayout.setError(getString(R.string.error_field_required));
            valid = false;
        } else {
            toDateLayout.setError("");
        }

        // Wallet
        if (selectedWallet == null) {
            walletLayout.setError(getString(R.string.error_field_required));
            valid = false;
        } else {
            walletLayout.setError("");
        }

        return valid;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All three pickers share request code 902; the "id" extra sent to the picker comes back
        // to say which field was answered.
        if (resultCode == RESULT_OK && requestCode == 902) {
            String title = data.getStringExtra("item");
            int id = data.getIntExtra("id", 0);
            // A result without "position" falls back to index 0, the first entry of the list.
            int position = data.getIntExtra("position", 0);
            if (id == R.id.edit_wallet) {
                if (walletList != null) {
                    walletLayout.setError(null);
                    selectedWallet = walletList.get(position);
                    walletEdit.setText(selectedWallet.getWallet_name());
                }
            } else {
                if (id == R.id.edit_currency_from) {
                    fromCurrencyLayout.setError(null);
                    fromCurrencyCode = fromCurrencyList.get(position).getCode();
                    fromCurrencyEdit.setText(fromCurrencyList.get(position).toString());
                    // Target choices exclude the default currency and the chosen source currency
                    toCurrencyList = ((ArrayList<CurrencyModel>) orgCurrencyList.clone());
                    // Walking backwards means a removal never shifts an index the loop has yet to
                    // visit.
                    for (int i = toCurrencyList.size() - 1; i >= 0; i--) {
                        if (toCurrencyList.get(i).isDefaultCurrency() || toCurrencyList.get(i).getCode().equalsIgnoreCase(fromCurrencyCode)) {
                            toCurrencyList.remove(i);
                        }
                    }

                    // A target equal to the new source is cleared; its emptied text makes
                    // validateInputs reject until another target is picked. If no target was
                    // chosen yet, toCurrencyCode is null and equalsIgnoreCase returns false.
                    if (fromCurrencyCode.equalsIgnoreCase(toCurrencyCode)) {
                        toCurrencyEdit.setText("");
                        toCurrencyCode = "-1";
                    }
                } else if (id == R.id.edit_currency_to) {
                    toCurrencyLayout.setError(null);
                    // The position refers to toCurrencyList as it was when the picker was
                    // launched, which is the list rebuilt at the last source pick.
                    toCurrencyCode = toCurrencyList.get(position).getCode();
                    toCurrencyEdit.setText(toCurrencyList.get(position).toString());
                }
            }

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.et_currency_date_from:
                // The dialog opens on today's date.
                final Calendar currentDate = Calendar.getInstance();
                final DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                // DatePicker months are zero-based, so month index 2 is shown as
                                // 3.
                                monthOfYear++;
                                // No zero padding is applied, so a single-digit month or day is
                                // written as one digit.
                                String selectedDate = year + "-" + (monthOfYear) + "-" + dayOfMonth;
                                fromDateEdit.setText(selectedDate);
                                fromDateLayout.setError(null);
                            }
                        }, currentDate
                        .get(Calendar.YEAR), currentDate.get(Calendar.MONTH),
                        currentDate.get(Calendar.DAY_OF_MONTH));

                String to_date = toDateEdit.getText().toString();
                // The chosen to-date becomes the upper bound of this picker; a parse result of 0
                // leaves the picker without one.
                long max_time = AppUtils.parseDateToMillis(to_date, "yyyy-MM-dd");


                if (max_time != 0) {
                    datePickerDialog.getDatePicker().setMaxDate(max_time);
                }
                datePickerDialog.show();
                break;
            case R.id.et_currency_date_to:
                final Calendar currentDateTo = Calendar.getInstance();
                final DatePickerDialog datePickerDialogTo = new DatePickerDialog(this,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                monthOfYear++;
                                String selectedDate = year + "-" + (monthOfYear) + "-" + dayOfMonth;
                                toDateEdit.setText(selectedDate);
                                toDateLayout.setError(null);
                            }
                        }, currentDateTo
                        .get(Calendar.YEAR), currentDateTo.get(Calendar.MONTH),
                        currentDateTo.get(Calendar.DAY_OF_MONTH));
                String from_date = fromDateEdit.getText().toString();
                long min_time = 0;
                // An empty from-date keeps min_time at 0, so the to-date picker's lower bound is
                // the start of the epoch.
                if (!from_date.isEmpty()) {
                    min_time = AppUtils.parseDateToMillis(from_date, "yyyy-MM-dd");
                }
                datePickerDialogTo.getDatePicker().setMinDate(min_time);
                datePickerDialogTo.show();
                break;
            case R.id.edit_currency_from:
                if (fromCurrencyList != null) {
                    Intent i = new Intent(AddCurrencyExchangeActivity.this, AASelectParcelableItemActivity.class);
                    i.putParcelableArrayListExtra("list", fromCurrencyList);
                    // The currently shown text and the field id go to the picker, and the id comes
                    // back in onActivityResult to route the result.
                    i.putExtra("value", fromCurrencyLayout.getEditText().getText().toString());
                    i.putExtra("id", R.id.edit_currency_from);
                    startActivityForResult(i, 902);
                } else {
                    Toast.makeText(this, "Please wait", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.edit_currency_to:
                if (toCurrencyList != null) {
                    Intent i = new Intent(AddCurrencyExchangeActivity.this, AASelectParcelableItemActivity.class);
                    i.putParcelableArrayListExtra("list", toCurrencyList);
                    i.putExtra("value", toCurrencyLayout.getEditText().getText().toString());
                    i.putExtra("id", R.id.edit_currency_to);
                    startActivityForResult(i, 902);
                } else {
                    Toast.makeText(this, "Please wait", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.edit_wallet:
                if (walletList != null) {
                    Intent i = new Intent(AddCurrencyExchangeActivity.this, AASelectParcelableItemActivity.class);
                    i.putParcelableArrayListExtra("list", walletList);
                    i.putExtra("value", walletEdit.getText().toString());
                    i.putExtra("id", R.id.edit_wallet);
                    i.putExtra("title", getString(R.string.title_select_wallet));
                    startActivityForResult(i, 902);
                }
                break;
            case R.id.btn_cancel_currency_range:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.btn_submit_currency_range:
                // Validation guarantees selectedWallet is non-null and both currency fields show a
                // value before the request is built.
                if (validateInputs()) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    String fromAmount = fromAmountEdit.getText().toString();
                    String toAmount = toAmountEdit.getText().toString();
                    String fromDate = fromDateEdit.getText().toString();
                    String toDate = toDateEdit.getText().toString();
                    new CurrencyConversionRequest(this, fromCurrencyCode, toCurrencyCode, fromAmount, toAmount, fromDate, toDate, selectedWallet.getWallet_id(), admin, 3);
                    // Blocks repeat submissions until the request 3 reply makes the button
                    // clickable again.
                    submitButton.setClickable(false);
                }
                break;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The action bar's Up arrow behaves like Back, which closes the screen without setting a
        // result.
        onBackPressed();
        return true;
    }
}
