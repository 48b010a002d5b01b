/*
 * Runs a one-screen KYC form whose state lives in docType, docNumber and docTypePosition, and
 * isKycFilled reads only those fields. onCreate wires the widgets, optionally prefills them from
 * the JSON extra, and optionally switches to read-only. It then installs the spinner and text
 * listeners that keep those fields current and enable or disable the submit button. Submitting
 * builds a MinKycSubmitter with api id 56, and its reply is handled in onItemChanged.
 */
package com.melrodex.android.v2.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.EmployeeModel;
import com.melrodex.utils.UiUtils;

import app.category.ApiResponse;
import app.callbacks.ItemChangeListener;
import app.request.MinKycSubmitter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form for a minimum KYC document type and number. An admin submits for the employee passed as
 * "emp"; otherwise the stored "melrodex-cid" is used. It can be prefilled from the "min_kyc" JSON
 * extra and shown read-only.
 */
public class MinimumKYCActivity extends EverythingDotMe implements ItemChangeListener {
    Spinner docTypeSpinner;
    TextInputEditText docIdInput;
    String docType, docNumber;
    Button submitButton;
    EmployeeModel emp;
    boolean isAdmin;
    /**
     * Index into R.array.document_types; 0 is treated as "no type chosen".
     */
    int docTypePosition;

    /**
     * Swaps the spinner, input and submit button for plain text views showing the prefilled type
     * and number.
     */
    private void showReadOnlyDetails()
    {
        TextView doc = findViewById(R.id.tv_doc_type);
        doc.setVisibility(View.VISIBLE);
        doc.setText(docType);

        findViewById(R.id.tv_doc_num_head).setVisibility(View.VISIBLE);

        TextView docId = findViewById(R.id.tv_doc_num);
        docId.setVisibility(View.VISIBLE);
        docId.setText(docNumber);

        submitButton.setVisibility(View.GONE);
        findViewById(R.id.rl_inst).setVisibility(View.VISIBLE);
        findViewById(R.id.til_document_id).setVisibility(View.GONE);

        docTypeSpinner.setVisibility(View.GONE);
    }

    private boolean isKycFilled()
    {
        // For example, position 2 with "A1" is filled, position 2 with "" is not, and position 0
        // is never filled whatever the number.
        if (docTypePosition != 0) {
            return docNumber != null && !docNumber.isEmpty();
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_min_kyc);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        docTypeSpinner = findViewById(R.id.spinner_doc_type);
        docIdInput = findViewById(R.id.et_document_id);
        LinearLayout rlForm = findViewById(R.id.rl_min_kyc);
        submitButton = findViewById(R.id.btn_submit);
        CheckBox cb = findViewById(R.id.cb_min_kyc_declaration);
        isAdmin = getIntent().getBooleanExtra("isAdmin", false);

        if (isAdmin)
        {
            emp = getIntent().getParcelableExtra("emp");
        }

        // A Spinner keeps a single listener, so this one is replaced by the one set later in
        // onCreate.
        docTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (docTypeSpinner.isEnabled())
                    docIdInput.setText("");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        try {
            String min_kyc_details = getIntent().getStringExtra("min_kyc");
            if (min_kyc_details != null && !min_kyc_details.isEmpty()) {
                JSONObject minKycJson = new JSONObject(min_kyc_details);

                // Reset to 0 so that a kyc_type missing from the array leaves the form unfilled.
                // Otherwise the last entry that matches, ignoring case, wins.
                docTypePosition = 0;
                // getString throws JSONException when a key is missing, which lands in the catch
                // below and its toast.
                docType = minKycJson.getString("kyc_type");
                docNumber = minKycJson.getString("kyc_details");

                String[] docTypes = getResources().getStringArray(R.array.document_types);
                for (int i = 0; i < docTypes.length; i++) {
                    if (docTypes[i].equalsIgnoreCase(docType))
                        docTypePosition = i;
                }
                docTypeSpinner.setSelection(docTypePosition);

                docIdInput.setText(docNumber);
            }
        } catch (JSONException ex) {
            Toast.makeText(this, "We faced issue while showing your minimum kyc details. If this happens repeatedly please contact our support and we will fix it right away", Toast.LENGTH_LONG).show();
        }
        // Checked after the prefill so the read-only text views show the prefilled values.
        if (getIntent().getBooleanExtra("read_only", false)) {
            showReadOnlyDetails();
        }
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the values straight from the widgets rather than relying on the fields
                // kept by the listeners.
                docType = docTypeSpinner.getSelectedItem().toString();
                docNumber = docIdInput.getText().toString();
                docTypePosition = docTypeSpinner.getSelectedItemPosition();
                if (isKycFilled()) {
                    String empId = "";
                    // emp is read from the intent only when isAdmin is true, so the admin branch
                    // depends on the "emp" extra.
                    if (!isAdmin) {
                        empId = prefs.getString("melrodex-cid", "");
                    } else {
                        empId = emp.getEmployee_id();
                    }
                    // The submitter gets this activity as the listener and api id 56, which
                    // onItemChanged matches.
                    MinKycSubmitter minKycSubmitter = new MinKycSubmitter(MinimumKYCActivity.this, docType, docNumber, empId, 56, true);
                    return;
                }

                Toast.makeText(MinimumKYCActivity.this, getString(R.string.fill_all_values), Toast.LENGTH_SHORT).show();
            }
        });
        // The initial button state reflects the prefill. After this text edits and type changes
        // re-evaluate it, and the click handler checks again.
        if (!isKycFilled()) {
            submitButton.setEnabled(false);
            submitButton.setBackgroundColor(getResources().getColor(R.color.hep_accent_disabled));
        } else {
            submitButton.setEnabled(true);
            submitButton.setBackgroundColor(getResources().getColor(R.color.hep_accent));
        }
        docTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                int previousPosition = docTypePosition;
                docTypePosition = i;
                docType = docTypeSpinner.getSelectedItem().toString();
                // The number is cleared only on a real change while the spinner is enabled.
                // Re-reporting the prefilled position keeps the prefilled number.
                if (docTypeSpinner.isEnabled() && i != previousPosition)
                    docIdInput.setText("");
                boolean filled = isKycFilled();
                submitButton.setEnabled(filled);
                submitButton.setBackgroundColor(getResources().getColor(filled ? R.color.hep_accent : R.color.hep_accent_disabled));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        docIdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable e) {
                // Each edit re-runs isKycFilled against the current docTypePosition to update the
                // button.
                docNumber = e.toString();
                if (isKycFilled()) {
                    submitButton.setEnabled(true);
                    submitButton.setBackgroundColor(getResources().getColor(R.color.hep_accent));
                } else {
                    submitButton.setEnabled(false);
                    submitButton.setBackgroundColor(getResources().getColor(R.color.hep_accent_disabled));
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        // Every menu item is reported as handled, but only home does anything.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        UiUtils.ignore(MinimumKYCActivity.class.getSimpleName());
    }

    @Override
    public void onItemChanged(Object object, int apiId) {
        ApiResponse apiResponse = (ApiResponse) object;
        if (apiId == 56) {
            if (apiResponse.getStatusCode() == 200) {
                if (!isAdmin) {
                    // Only a user submitting for themselves caches the reply under "min_kyc";
                    // commit writes it synchronously.
                    prefs.edit().putString("min_kyc", apiResponse.getResponseBody()).commit();
                }
                setResult(RESULT_OK);
                finish();
            }
            // The message toast is shown for every id-56 reply, including a 200 that has just
            // finished the screen.
            Toast.makeText(this, apiResponse.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
