/*
 * Lists the employees the admin controls and narrows the list as the search text changes. onCreate
 * reads the mode extras, binds the adapter to shownEmployees and starts ControlledUsersLoader.
 * Each network result comes back through onItemChanged, told apart by its request code. Loaded
 * employees are sorted into allEmployees, and filter copies the matches into shownEmployees, which
 * is what the adapter shows. Inviting takes two requests in turn: the roles are fetched first, the
 * dialog is built from them, and a successful invite reloads the list.
 */
package com.melrodex.android.v2.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.snackbar.Snackbar;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.EmployeesAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.EmployeeModel;

import api.parser.EmployeeParser;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.ControlledUsersLoader;
import app.request.EmployeeInviter;
import app.request.OrgRolesRequest;
import app.ui.stickyheaders.StickyHeaderDecoration;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The admin's list of the employees they control, found by name, email or identifier as one types.
 * A row opens the employee's details; in load or withdraw mode (extras "load", "withdraw") it opens
 * the card load for that employee instead. The button invites a new employee with a role of the
 * organisation.
 */
public class EmployeesActivity extends EverythingDotMe implements ItemChangeListener, View.OnClickListener {

    /**
     * onItemChanged uses these to tell which request answered, so the three must stay distinct.
     */
    static final int REQ_EMPLOYEES = 401, REQ_ROLES = 402, REQ_INVITE = 403;

    /**
     * Read from the "load" and "withdraw" extras in onCreate; this class passes only loadMode on.
     */
    public boolean withdrawMode, loadMode;

    /**
     * Holds the full sorted result of the last load; the search filters it and never changes it.
     */
    final ArrayList<EmployeeModel> allEmployees = new ArrayList<>();
    /**
     * This is the same list object the adapter was given, so filter clears and refills it in
     * place.
     */
    final ArrayList<EmployeeModel> shownEmployees = new ArrayList<>();
    EmployeesAdapter adapter;
    EditText searchInput;
    TextView emptyText;

    /** Opens the card load (or withdrawal) for the employee in the row at position. */
    public void openCardLoad(int position) {
        Intent intent = new Intent(this, CardLoadRequestActivity.class);
        intent.putExtra("load", loadMode);
        // The position indexes shownEmployees rather than allEmployees, because rows show the
        // filtered list.
        intent.putExtra("employee", shownEmployees.get(position).getEmployee_id());
        // The request code is not checked: onActivityResult reloads the list on any RESULT_OK.
        startActivityForResult(intent, 23);
    }

    /** Shows the employees whose name, email or identifier contains the query, ignoring case. */
    void filter(String query) {
        // An empty or all-space query keeps everyone. For example, "  Ann " becomes "ann", and an
        // employee named "Joanne" then matches by her name.
        String needle = query.trim().toLowerCase();
        shownEmployees.clear();
        for (EmployeeModel employee : allEmployees) {
            if (needle.isEmpty() || contains(employee.getEmployee_name(), needle)
                    || contains(employee.getEmail_id(), needle) || contains(employee.getIdentifier(), needle))
                shownEmployees.add(employee);
        }
        adapter.notifyDataSetChanged();
        // The empty text shows both when nothing matches and when the load returned no employees.
        emptyText.setVisibility(shownEmployees.isEmpty() ? View.VISIBLE : View.GONE);
    }

    static boolean contains(String text, String needle) {
        // A null field never matches, so an employee without an email can still match by name or
        // identifier.
        return text != null && text.toLowerCase().contains(needle);
    }

    void showInviteDialog(final ArrayList<String> roles) {
        final View form = getLayoutInflater().inflate(R.layout.dialog_invite, null);
        final Spinner roleSpinner = form.findViewById(R.id.spinner_role);
        roleSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, roles));
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.title_invite)
                .setView(form)
                .setPositiveButton(R.string.action_invite, null)
                .setNegativeButton(R.string.label_close, null)
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText email = form.findViewById(R.id.edit_email);
                EditText mobile = form.findViewById(R.id.edit_mobile);
                // Either an email or a mobile number is enough; when both are empty, the error is
                // shown on the email field.
                if (TextUtils.isEmpty(email.getText()) && TextUtils.isEmpty(mobile.getText())) {
                    email.setError(getString(R.string.error_field_required));
                    return;
                }
                dialog.dismiss();
                // The inviter answers through onItemChanged with REQ_INVITE.
                new EmployeeInviter(EmployeesActivity.this, email.getText().toString().trim(),
                        mobile.getText().toString().trim(), null, (String) roleSpinner.getSelectedItem(), REQ_INVITE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The invite button first fetches the roles; the dialog opens only once they arrive.
        if (v.getId() == R.id.fab_invite) new OrgRolesRequest(this, REQ_ROLES);
        else if (v.getId() == R.id.iv_home) onBackPressed();
    }

    @Override
    public void onItemChanged(Object data, int requestCode) {
        ApiResponse response = (ApiResponse) data;
        // A non-200 status shows the server's message and skips parsing, whichever request it
        // answers.
        if (response.getStatusCode() != 200) {
            showSnackbar(searchInput, response.getMessage(), Snackbar.LENGTH_LONG);
            return;
        }
        try {
            if (requestCode == REQ_EMPLOYEES) {
                allEmployees.clear();
                // The list is replaced rather than appended to, so a reload does not duplicate
                // rows.
                allEmployees.addAll(EmployeeParser.parseEmployees(new JSONObject(response.getResponseBody()).getJSONArray("users")));
                Collections.sort(allEmployees, EmployeeModel.ALPHABETICAL_ORDER);
                // The current search is reapplied, so the list keeps its filter after a reload.
                filter(searchInput.getText().toString());
            } else if (requestCode == REQ_ROLES) {
                JSONArray array = new JSONObject(response.getResponseBody()).getJSONArray("roles");
                ArrayList<String> roles = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject role = array.optJSONObject(i);
                    // Each entry may be an object with a "role" string or a plain string. For
                    // example, [{"role":"Manager"},"Staff"] gives Manager, Staff.
                    roles.add(role != null ? role.getString("role") : array.getString(i));
                }
                showInviteDialog(roles);
            } else if (requestCode == REQ_INVITE) {
                showSnackbar(searchInput, response.getMessage(), Snackbar.LENGTH_LONG);
                // A successful invite reloads the employees so the new one can appear.
                new ControlledUsersLoader(this, REQ_EMPLOYEES);
            }
        } catch (JSONException e) {
            // A malformed body shows a generic error; for roles, the invite dialog is then not
            // shown.
            showSnackbar(searchInput, getString(R.string.error_could_not_process), Snackbar.LENGTH_LONG);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This reloads after any child screen that ends with RESULT_OK, whatever its request code.
        if (resultCode == RESULT_OK) new ControlledUsersLoader(this, REQ_EMPLOYEES);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employees);
        Toolbar toolbar = findViewById(R.id.toolbar_melrodex);
        setSupportActionBar(toolbar);
        ((TextView) toolbar.findViewById(R.id.tv_title)).setText(R.string.title_employees);
        toolbar.findViewById(R.id.iv_home).setOnClickListener(this);
        loadMode = getIntent().getBooleanExtra("load", false);
        withdrawMode = getIntent().getBooleanExtra("withdraw", false);
        searchInput = findViewById(R.id.edit_search);
        emptyText = findViewById(R.id.text_empty);
        RecyclerView list = findViewById(R.id.recycler_employees);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new EmployeesAdapter(this, shownEmployees);
        list.setAdapter(adapter);
        // The decoration draws its headers from the same adapter, which sees the alphabetical
        // order set on each load.
        list.addItemDecoration(new StickyHeaderDecoration(adapter));
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This runs after every edit and filters the full list again each time.
                filter(s.toString());
            }
        });
        findViewById(R.id.fab_invite).setOnClickListener(this);
        // The list stays empty until onItemChanged receives REQ_EMPLOYEES.
        new ControlledUsersLoader(this, REQ_EMPLOYEES);
    }
}
