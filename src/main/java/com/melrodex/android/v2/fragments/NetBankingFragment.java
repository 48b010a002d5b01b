/*
 * Runs a net-banking payment as a chain of server calls and screens, each tagged with a request
 * code and routed back through onItemChanged or onActivityResult. The bank list loads first
 * (1323). Submit checks the amount, bank and checkbox, then asks for the bank charge (1216). A
 * confirmation dialog (1218) and an external-link dialog (1221) lead to the transaction request
 * (1217), whose link opens in PaymentWebViewActivity (1219); on return the transaction is verified
 * (1220) and its status shown. The fields banks, selectedBankIndex, bankCharge and txnId carry
 * state between these steps, so each step relies on the earlier ones having filled them.
 */
package com.melrodex.android.v2.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.PaymentWebViewActivity;
import com.melrodex.android.v2.activity.SelectParcelableActivity;
import com.melrodex.android.v2.databinding.DetailFormBinding;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.BankModel;
import com.melrodex.utils.ActionDialog;
import com.melrodex.utils.CustomDialogBuilder;
import com.melrodex.utils.DecimalDigitsFilter;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.BankCodesLoader;
import app.request.NetbankingTxnTask;
import app.request.VerifyTransactionCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetBankingFragment extends Fragment implements ItemChangeListener, ActionDialog.DialogActivityListener, View.OnClickListener, CustomDialogBuilder.DialogShowCallback {
    DetailFormBinding binding;
    ArrayList<BankModel> banks;
    /**
     * Position in banks of the chosen bank, or -1 while none is chosen; validateAndProceed refuses
     * to go on at -1, and onPositiveClick reads the bank code through it.
     */
    private int selectedBankIndex = -1;
    /**
     * txnId is set from the 1217 reply and later used to verify and label the result; bankCharge
     * starts at "0" and is replaced by the 1216 reply before the confirmation dialog reads it.
     */
    private String txnId, bankCharge = "0";

    public NetBankingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.layout_frag_net_banking, container, false);
        binding.secondEditText.setFilters(new InputFilter[]{new DecimalDigitsFilter(8, 2)});
        banks = new ArrayList<>();
        // The bank list is requested as soon as the view is made; its reply under code 1323 fills
        // banks and only then makes the bank field open the picker.
        new BankCodesLoader(getActivity(), this, 1323);
        // Three rows act as shortcuts that preselect a fixed bank by name through selectBank; the
        // submit button starts validation.
        binding.secondRow.setOnClickListener(this);
        binding.firstRow.setOnClickListener(this);
        binding.fifthRow.setOnClickListener(this);
        binding.submitButton.setOnClickListener(this);
        binding.checkBox.setText(Html.fromHtml("I accept all the netbanking <font color='#237bfb'><u>terms and conditions</u></font>"),
                TextView.BufferType.SPANNABLE);
        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(NetBankingFragment.class.getSimpleName());
    }

    @Override
    public void onItemChanged(Object result, int requestCode) {
        ApiResponse response = (ApiResponse) result;
        if (requestCode == 1323) {
            if (response.getStatusCode() == 200) {
                try {
                    JSONArray jsonArray = new JSONArray(response.getResponseBody());
                    // Entries are appended in server order, and the picker is handed this same
                    // list, so a position it returns is a valid index into banks.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        BankModel bankModel = new BankModel();
                        bankModel.setBankName(MelrodexUtils.jsonStringOrNull(jsonArray.getJSONObject(i), "bank_name"));
                        bankModel.setBankCode(MelrodexUtils.jsonStringOrNull(jsonArray.getJSONObject(i), "bank_code"));
                        banks.add(bankModel);
                    }
                    // The listener is attached only after a successful parse, so before that
                    // tapping the bank field does nothing from this code.
                    binding.firstEditText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getContext(), SelectParcelableActivity.class);
                            intent.putParcelableArrayListExtra("list", banks);
                            intent.putExtra("value", binding.firstEditText.getText().toString());
                            intent.putExtra("id", binding.firstEditText.getId());
                            // Code 902 routes the picker's result to onActivityResult, which reads
                            // the chosen position back.
                            startActivityForResult(intent, 902);
                        }
                    });
                } catch (JSONException e) {
                    ((EverythingDotMe) getActivity()).setSearchText(getResources().getString(R.string.something_went_wrong));
                }
            } else {
                ((EverythingDotMe) getActivity()).setSearchText(getResources().getString(R.string.something_went_wrong));
            }
        } else if (requestCode == 1216) {
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                    // The charge must be stored before the dialog is shown because onDialogShow
                    // reads bankCharge to build the total.
                    bankCharge = MelrodexUtils.jsonStringOrNull(jsonObject, "bank_charge");
                    showConfirmationDialog();
                } catch (JSONException e) {

                }
            } else {
                showMessage(response.getMessage());
            }
        } else if (requestCode == 1217) {
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                    txnId = MelrodexUtils.jsonStringOrNull(jsonObject, "txn_id");
                    Intent intent = new Intent(getActivity(), PaymentWebViewActivity.class);
                    // The reply's txn_id is kept in txnId for the later verify call, and returning
                    // from the web view under 1219 triggers that call.
                    intent.putExtra("url", MelrodexUtils.jsonStringOrNull(jsonObject, "link"));
                    intent.putExtra("id", MelrodexUtils.jsonStringOrNull(jsonObject, "txn_id"));
                    startActivityForResult(intent, 1219);
                } catch (JSONException e) {
                    showMessage(getResources().getString(R.string.something_went_wrong));
                }
            } else {
                showMessage(response.getMessage());
            }

        } else if (requestCode == 1220) {
            if (response.getStatusCode() == 200) {
                // Any 200 verify reply hides the form and submit button and shows the result row,
                // before the status is even read.
                binding.thirdRow.setVisibility(View.GONE);
                binding.submitButton.setVisibility(View.GONE);
                binding.fourthRow.setVisibility(View.VISIBLE);
                // The transaction id is appended to whatever thirdLabel already holds.
                binding.thirdLabel.setText(binding.thirdLabel.getText().toString() + txnId);
                try {
                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                    String status = MelrodexUtils.jsonStringOrNull(jsonObject, "status");
                    // Status strings "0" to "4" map to initiated, successful, pending, failed and
                    // not found; any other value or a missing status leaves both labels as they
                    // were.
                    if (null != status) {
                        if (status.equalsIgnoreCase("0")) {
                            binding.firstLabel.setText("Transaction Initiated.");
                            binding.secondLabel.setText("Congratulations, Your transaction Initiated successfully");
                        } else if (status.equalsIgnoreCase("1")) {
                            binding.firstLabel.setText("Transaction SuccessFul.");
                            binding.secondLabel.setText("Congratulations, Your transaction is successfully");
                        } else if (status.equalsIgnoreCase("2")) {
                            binding.firstLabel.setText("Transaction Pending.");
                            binding.secondLabel.setText("Congratulations, Your transaction is pending");
                        } else if (status.equalsIgnoreCase("3")) {
                            binding.firstLabel.setText("Transaction Failed.");
                            binding.secondLabel.setText("Sorry, Your transaction failed");
                        } else if (status.equalsIgnoreCase("4")) {
                            binding.firstLabel.setText("Transaction not found.");
                            binding.secondLabel.setText("Sorry, Transaction not found");
                        }
                    }
                } catch (JSONException e) {

                }
            }
        }
    }


    /**
     * Confirming this dialog arrives in onPositiveClick with id 1221, which sends the actual
     * transaction request.
     */
    private void showExternalUrlDialog() {
        new ActionDialog(getContext(), NetBankingFragment.this, 1221, getString(R.string.ext_url_dialog_positive),
                getString(R.string.ext_url_dialog_negative), getString(R.string.ext_url_alert_title), getString(R.string.ext_url_alert_msg), true);
    }

    /**
     * Matches ignoring case and scans the whole list without stopping, so with duplicate names the
     * last match sets selectedBankIndex; with no match the selection stays unchanged and a toast
     * is shown.
     */
    void selectBank(String name) {
        int i;
        boolean bankFound = false;
        for (i = 0; i < banks.size(); i++) {
            if (banks.get(i).getBankName().equalsIgnoreCase(name)) {
                selectedBankIndex = i;
                binding.firstEditText.setText(name);
                bankFound = true;
            }
        }
        if (!bankFound) {
            showMessage("bank not found");
        }
    }

    public void showMessage(String msg) {
        Toast.makeText(getContext().getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPositiveClick(int callbackId) {
        if (callbackId == 1221) {
            // Reads the amount from the field and the bank code through selectedBankIndex again at
            // this moment, so both must still hold what the confirmation dialog showed; the last
            // argument true differs from the charge request, which passes false.
            new NetbankingTxnTask(getContext(), this, 1217, binding.secondEditText.getText().toString(), banks.get(selectedBankIndex).getBankCode(), true);
        }
    }

    @Override
    public void onPositiveClickAt(int callbackId, int value) {
    }

    @Override
    public void onNegativeClick(int callbackId) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For 902 the picker returns the field id and chosen position; the id check lets only a
        // pick for the bank field change the selection.
        if (requestCode == 902) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    int inputId = data.getIntExtra("id", 0);
                    // Missing extras default to 0, so a result without a position selects the
                    // first entry.
                    int selPosition = data.getIntExtra("position", 0);
                    ArrayList<BankModel> list = data.getParcelableArrayListExtra("list");
                    if (inputId == binding.firstEditText.getId()) {
                        BankModel model = list.get(selPosition);
                        // The position comes from the returned list but is stored as an index into
                        // banks, which holds because the picker was given banks itself.
                        selectedBankIndex = selPosition;
                        binding.firstEditText.setText(model.getBankName());
                    }
                }
            }
        } else if (requestCode == 1219) {
            // Any return from the payment web view, whatever its result code, starts verification
            // of txnId with code 1220.
            new VerifyTransactionCallback(getContext(), this, 1220, txnId);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Each shortcut passes a fixed name, and because selectBank ignores case a lower-case name
        // still matches the server's spelling.
        if (id == binding.secondRow.getId()) {
            selectBank("hdfc");
        } else if (id == binding.fifthRow.getId()) {
            selectBank("Ratanakar Bank Limited");
        } else if (id == binding.firstRow.getId()) {
            selectBank("Axis Bank");
        } else if (id == binding.submitButton.getId()) {
            validateAndProceed();
        }
    }

    private void validateAndProceed() {
        // Checks run in the order amount, bank, terms, and only the first failure is reported; an
        // amount problem shows as a field error, the others as toasts.
        boolean isValid = false;
        String payAmount = binding.secondEditText.getText().toString();
        binding.secondEditText.setError(null);
        if (payAmount.isEmpty()) {
            binding.secondEditText.setError(getResources().getString(R.string.error_amount));
        } else {
            try {
                // For example "0" or "-5" gives amount_cant_be_zero, "abc" throws and gives
                // invalid_amount, and "250.75" passes.
                double amountPayable = Float.valueOf(payAmount) * 1.00;
                if (amountPayable <= 0) {
                    binding.secondEditText.setError(getResources().getString(R.string.amount_cant_be_zero));
                } else {
                    isValid = true;
                }
            } catch (NumberFormatException e) {
                binding.secondEditText.setError(getResources().getString(R.string.invalid_amount));
            }
        }
        if (isValid) {
            if (selectedBankIndex != -1) {
                if (binding.checkBox.isChecked()) {
                    // The last argument false makes this the charge request answered under 1216;
                    // nothing is paid yet.
                    new NetbankingTxnTask(getContext(), this, 1216, payAmount, banks.get(selectedBankIndex).getBankCode(), false);
                } else {
                    showMessage("Please Accept terms and conditions");
                }
            } else {
                showMessage("Please select bank");
            }
        }
    }

    private void showConfirmationDialog() {
        // Built with code 1218 so the builder calls back onDialogShow, where the custom layout is
        // filled and the buttons are wired.
        new CustomDialogBuilder(NetBankingFragment.this, 1218, "Confirmation", null, R.layout.net_banking_dialog,
                "Proceed", "Cancel");
    }

    @Override
    public void onDialogShow(AlertDialog dialog, View custom, int requestCode) {
        if (requestCode == 1218) {
            // The buttons exist only on a shown dialog, which is why this wiring happens in the
            // show callback.
            final Button proceedBtn = dialog.getButton(Dialog.BUTTON_POSITIVE);
            TextView amountText = (TextView) custom.findViewById(R.id.text_amount);
            TextView chargeText = (TextView) custom.findViewById(R.id.text_amount_chanrge);
            TextView totalText = (TextView) custom.findViewById(R.id.text_amount_total);
            amountText.setText(binding.secondEditText.getText().toString() + " INR");
            chargeText.setText(bankCharge + " INR");
            // Total is amount plus charge as doubles, for example amount "100" and charge "5.5"
            // give "105.5 INR".
            double total = (Double.valueOf(binding.secondEditText.getText().toString())) + (Double.valueOf(bankCharge));
            totalText.setText(total + " INR");

            // Setting a listener on the button itself replaces the dialog's own click handling, so
            // the dialog closes only through the explicit dismiss calls here.
            proceedBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Proceed opens the external-link dialog and closes this one; Cancel only
                    // closes, leaving the form as it was.
                    showExternalUrlDialog();
                    dialog.dismiss();
                }
            });
            Button cancelBtn = dialog.getButton(Dialog.BUTTON_NEGATIVE);

            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }
}
