/*
 * Three server requests report back through onItemChanged, told apart by request code. REQ_USERS
 * fills the autocomplete list from a typed name, REQ_ROLES shows the role names in a dialog, and
 * REQ_CREATE closes the screen. selectedUser is set only by picking from the drop-down and cleared
 * by any other edit, so submit can rely on it matching the text shown. Dates are kept as
 * zero-padded year-month-day text, so text order is date order, and submit uses that for its range
 * check.
 */
package com.melrodex.android.v2.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.EmployeeAutoCompleteAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.DelegationModel;
import com.melrodex.models.EmployeeModel;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.DelegateRoleTypesRequest;
import app.request.DelegationRequest;
import app.request.UserFetchRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Delegates the user's role to another user for a period: the user is found by name, the role
 * picked from the organisation's delegable roles, the dates from calendars. Submitting posts the
 * delegation and, when the server takes it, ends with RESULT_OK.
 */
public class CreateDelegationActivity extends EverythingDotMe implements ItemChangeListener
{
    /**
     * Passed with each request and returned to onItemChanged, which branches on them, so the
     * values must stay distinct.
     */
    static final int REQ_USERS = 1, REQ_ROLES = 2, REQ_CREATE = 5;

    /**
     * Shared with usersAdapter; it is cleared and refilled in place, and final keeps the adapter
     * and this field on the same list.
     */
    final ArrayList<EmployeeModel> users = new ArrayList<>();
    EmployeeAutoCompleteAdapter usersAdapter;
    EmployeeModel selectedUser;
    TextInputEditText etFrom, etTo, etReason, etRole;
    TextInputLayout tilFrom, tilTo, tilRole;
    AutoCompleteTextView etUsers;

    /**
     * The picker opens on today. Its month is zero-based, hence month + 1, so month 2 with day 5
     * is written as "03-05" after the four-digit year. Locale.ROOT keeps the digits ASCII for the
     * text comparison in submit.
     */
    void pickDate(final TextInputEditText field) {
        Calendar today = Calendar.getInstance();
        new DatePickerDialog(this, (view, year, month, day) ->
                field.setText(String.format(Locale.ROOT, "%04d-%02d-%02d", year, month + 1, day)),
                today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).show();
    }

    void submit() {
        boolean valid = true;
        // All checks run before returning, and &= does not short-circuit, so every missing field
        // shows its error at once.
        if (selectedUser == null) {
            etUsers.setError(getString(R.string.error_field_required));
            valid = false;
        }
        for (TextInputLayout layout : new TextInputLayout[]{tilRole, tilFrom, tilTo}) {
            boolean empty = layout.getEditText().getText().toString().isEmpty();
            layout.setError(empty ? getString(R.string.error_field_required) : null);
            valid &= !empty;
        }
        // Runs only when both dates are present; a same-day range gives compareTo 0 and passes.
        if (valid && etTo.getText().toString().compareTo(etFrom.getText().toString()) < 0) {
            tilTo.setError(getString(R.string.error_end_before_start));
            valid = false;
        }
        if (!valid) return;
        DelegationModel delegation = new DelegationModel();
        // DelegationRequest sends the chosen user's id as "delegated" from this field.
        delegation.setUserId(selectedUser.getEmployee_id());
        delegation.setFromDate(etFrom.getText().toString());
        delegation.setToDate(etTo.getText().toString());
        delegation.setRole(etRole.getText().toString());
        delegation.setReason(etReason.getText().toString());
        // The server's answer comes back through onItemChanged with REQ_CREATE.
        new DelegationRequest(this, delegation, REQ_CREATE);
    }

    @Override
    public void onItemChanged(Object data, int requestCode)
    {
        ApiResponse response = (ApiResponse) data;
        // Applies to every request code: a non-200 answer only shows the server's message and
        // changes no state.
        if (response.getStatusCode() != 200) {
            Toast.makeText(this, response.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            if (requestCode == REQ_USERS) {
                users.clear();
                // Expects "user_details" as an object keyed by user id, each entry holding "name"
                // and "email_id"; without that key the list ends up empty.
                JSONObject details = MelrodexUtils.jsonObjectOrNull(new JSONObject(response.getResponseBody()), "user_details");
                if (details != null) for (Iterator<String> ids = details.keys(); ids.hasNext(); ) {
                    String id = ids.next();
                    EmployeeModel user = new EmployeeModel();
                    user.setEmployee_id(id);
                    user.setEmployee_name(MelrodexUtils.jsonStringOrNull(details.getJSONObject(id), "name"));
                    user.setEmail_id(MelrodexUtils.jsonStringOrNull(details.getJSONObject(id), "email_id"));
                    users.add(user);
                }
                usersAdapter.notifyDataSetChanged();
                // The drop-down opens only if the field still has focus when the answer arrives.
                if (etUsers.hasFocus()) etUsers.showDropDown();
            } else if (requestCode == REQ_ROLES) {
                // The body is a JSON array of role names, and tapping one copies it into the role
                // field.
                final JSONArray roles = new JSONArray(response.getResponseBody());
                final String[] names = new String[roles.length()];
                for (int i = 0; i < names.length; i++) names[i] = roles.getString(i);
                new AlertDialog.Builder(this).setItems(names, (dialog, which) -> etRole.setText(names[which])).show();
            } else if (requestCode == REQ_CREATE) {
                // The server's message is shown before RESULT_OK is set and the screen closes.
                Toast.makeText(this, response.getMessage(), Toast.LENGTH_LONG).show();
                setResult(RESULT_OK);
                finish();
            }
        } catch (JSONException e) {
            // Unparsable JSON for any request only shows a generic toast.
            Toast.makeText(this, R.string.error_could_not_process, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_delegation);

        etFrom = findViewById(R.id.edit_from);
        tilFrom = findViewById(R.id.til_from);

        etTo = findViewById(R.id.edit_to);
        tilTo = findViewById(R.id.til_to);

        etReason = findViewById(R.id.edit_reason);
        TextInputLayout tilReason = findViewById(R.id.til_reason);

        etRole = findViewById(R.id.edit_role);
        tilRole = findViewById(R.id.til_role);

        etUsers = findViewById(R.id.edit_users);
        usersAdapter = new EmployeeAutoCompleteAdapter(this, users);
        etUsers.setAdapter(usersAdapter);
        // Suggestions are shown from the first typed character.
        etUsers.setThreshold(1);
        // The user is stored before setText, so the watcher sees text equal to the selected name
        // and keeps the choice.
        etUsers.setOnItemClickListener((parent, view, position, id) -> {
            selectedUser = users.get(position);
            etUsers.setText(selectedUser.getEmployee_name());
            etUsers.setError(null);
        });
        etUsers.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A typed name asks the server for the users who match it; the choice comes from the list.
                if (selectedUser != null && s.toString().equals(selectedUser.getEmployee_name())) return;
                // Any other edit drops the choice, so a name typed without picking it fails the
                // required-field check.
                selectedUser = null;
                // Each non-empty change sends a new lookup; clearing the field sends none.
                if (s.length() > 0) new UserFetchRequest(CreateDelegationActivity.this, REQ_USERS, s.toString());
            }
        });
        etFrom.setOnClickListener(v -> pickDate(etFrom));
        etTo.setOnClickListener(v -> pickDate(etTo));
        // The role list is fetched again on every tap.
        etRole.setOnClickListener(v -> new DelegateRoleTypesRequest(this, this, REQ_ROLES).requestDelegateRoles());
        findViewById(R.id.button_submit).setOnClickListener(v -> submit());
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        UiUtils.ignore(CreateDelegationActivity.class.getSimpleName());
    }
}
