/*
 * Searches employees by name and returns the chosen one to the caller. Search view text changes,
 * and text watcher callbacks, both go to filterEmployees. With three or more characters it queries
 * the server through UserFetchRequest while nothing is cached, or else narrows the cached
 * allEmployees into employees. Shorter input empties both lists. onItemChanged parses the server's
 * user_details object into models and fills both lists. Tapping a row returns that employee and
 * its row id with RESULT_OK.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import androidx.core.view.MenuItemCompat;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.UserFetchRequest;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.EmployeeAutoCompleteAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.EmployeeModel;
import com.melrodex.utils.CommonUtils;
import com.melrodex.utils.UiUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectEmployeeActivity extends EverythingDotMe implements TextWatcher, ItemChangeListener, SearchView.OnQueryTextListener {

    ListView listView;
    EmployeeAutoCompleteAdapter adapter;

    /**
     * The filtered list the adapter shows; it is cleared and refilled in place because the adapter
     * holds this instance.
     */
    public ArrayList<EmployeeModel> employees;
    /**
     * The last full server result, used for local filtering until input drops below three
     * characters.
     */
    public ArrayList<EmployeeModel> allEmployees;


    /**
     * Request id given to UserFetchRequest and checked in onItemChanged to pick out its response.
     */
    int requestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_employee);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        employees = new ArrayList<>();
        allEmployees = new ArrayList<>();
        int id = getIntent().getIntExtra("id", 0);

        getSupportActionBar().setTitle(R.string.title_activity_select_employee);


        listView = (ListView) findViewById(R.id.list);
        adapter = new EmployeeAutoCompleteAdapter(this, employees);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
                CommonUtils.hideKeyboard(SelectEmployeeActivity.this, listView);
                Intent intent = new Intent();
                // position indexes employees, the adapter's list, so it matches the filtered row
                // the user sees.
                intent.putExtra("employee", employees.get(position));
                intent.putExtra("id", rowId);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.aa_menu_search, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setQueryHint(getString(R.string.text_menu_search));
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(SelectEmployeeActivity.class.getSimpleName());
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s != null) {
            filterEmployees(s.toString());
        }
    }

    // Queries the server while nothing is loaded, otherwise filters the loaded list;
    // input shorter than three characters clears everything.
    private void filterEmployees(String input) {
        // Example: "a" and "ab" clear the lists; "abc" with an empty cache asks the server for
        // "abc"; "abcd" then filters the cached result for "abcd" without another request.
        if (input.length() == 3) {
            if (allEmployees.size() == 0) {
                searchEmployees(input);
            } else {
                employees.clear();
                filterLocalEmployees(input);
            }
        } else if (input.length() > 2) {
            if (allEmployees.size() == 0)
                searchEmployees(input);
            else {


                employees.clear();
                filterLocalEmployees(input);
            }
        } else {
            // Emptying allEmployees means the next time three or more characters are typed, a
            // fresh server query is sent.
            employees.clear();
            allEmployees.clear();
            adapter.notifyDataSetChanged();
        }
    }

    private void searchEmployees(String input) {
        // The request is not stored; it gets this activity as its callback, and the reply comes
        // back through onItemChanged under requestCode.
        new UserFetchRequest(this, requestCode, input);
    }

    private void filterLocalEmployees(String query) {
        for (int index = 0; index < allEmployees.size(); index++) {
            // Case-insensitive substring match, so "ann" matches "Joanne"; matches are appended,
            // so callers clear employees first.
            if (allEmployees.get(index).getEmployee_name().toLowerCase().contains(query.toLowerCase())) {
                employees.add(allEmployees.get(index));
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemChanged(Object model, int requestId) {
        if (requestId == requestCode) {
            ApiResponse response = (ApiResponse) model;
            if (response.getStatusCode() == 200) {
                ArrayList<EmployeeModel> result = new ArrayList<>();

                try {
                    JSONObject objectAll = new JSONObject(response.getResponseBody());
                    // Employees are keyed by id inside user_details: each key becomes employee_id
                    // and its object supplies name, mobile number and email.
                    objectAll = CommonUtils.jsonObjectOrNull(objectAll, "user_details");
                    try {
                        Iterator<String> keys = objectAll.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            JSONObject object = CommonUtils.jsonObjectOrNull(objectAll, key);

                            EmployeeModel employeeModel = new EmployeeModel();
                            employeeModel.setEmployee_id(key);
                            employeeModel.setEmployee_name(CommonUtils.jsonStringOrNull(object, "name"));
                            employeeModel.setMobile_num(CommonUtils.jsonStringOrNull(object, "mobile_number"));
                            employeeModel.setEmail_id(CommonUtils.jsonStringOrNull(object, "email_id"));
                            result.add(employeeModel);

                        }
                    } catch (Exception e) {

                    }
                } catch (JSONException e) {

                }
                // Both lists are replaced even after a parse failure, so the cache then holds only
                // what was parsed, possibly nothing.
                employees.clear();
                allEmployees.clear();
                employees.addAll(result);
                allEmployees.addAll(result);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning true tells the SearchView the change was handled here.
        filterEmployees(newText);
        return true;
    }
}
