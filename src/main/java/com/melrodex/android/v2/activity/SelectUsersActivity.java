/*
 * Searches users by name as the user types and returns one chosen user to the caller. Each change
 * to the search field that leaves at least three characters starts a UserListLoader tagged with
 * requestCode. The response arrives in onItemChanged, which builds an EmployeeModel for each entry
 * under "user_details" and replaces the shared users list. onPageChanged takes a position in users
 * and rejects users already in selectedUsers, or the one matching the id stored in preferences,
 * before returning the choice.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.DelegationUserAdapter;
import com.melrodex.models.EmployeeModel;
import com.melrodex.utils.AppUtils;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.callbacks.PageListener;
import app.category.ApiResponse;
import app.request.UserListLoader;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectUsersActivity extends AppCompatActivity implements TextWatcher, ItemChangeListener, PageListener {

    /**
     * Shared with DelegationUserAdapter and only cleared and refilled in place, so the adapter
     * sees each new result.
     */
    public ArrayList<EmployeeModel> users;
    /**
     * Users the caller has already chosen, from the "users" extra; compared only by employee id.
     */
    ArrayList<EmployeeModel> selectedUsers;
    TextInputEditText searchField;
    RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter userAdapter;
    /**
     * Tags every search request; responses carrying another code are ignored.
     */
    int requestCode = 1;

    private void searchUsers(String name) {
        new UserListLoader(this, name, requestCode);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Shorter text sends nothing and keeps the previous results; typing "anna" sends requests
        // for both "ann" and "anna".
        if (s != null && s.toString().length() >= 3)
            searchUsers(s.toString());
    }

    @Override
    public void onItemChanged(Object item, int requestCode) {
        if (requestCode == this.requestCode) {
            // when users are searched for delegation
            ApiResponse response = (ApiResponse) item;
            if (response.getStatusCode() == 200) {
                ArrayList<EmployeeModel> newUsers = new ArrayList<>();
                try {
                    JSONObject mainJson = new JSONObject(response.getResponseBody());
                    // A body without "user_details" throws into the outer catch, so an empty list
                    // is shown.
                    JSONObject userDetails = mainJson.getJSONObject("user_details");
                    Iterator<String> keys = userDetails.keys();
                    while (keys.hasNext()) {
                        try {
                            // A single entry that is not an object is skipped, and the loop goes
                            // on with the next key.
                            String key = keys.next();
                            JSONObject user = userDetails.getJSONObject(key);
                            EmployeeModel emp = new EmployeeModel();
                            // The map key, not a field inside the entry, becomes the employee id.
                            emp.setEmployee_id(key);

                            String name = AppUtils.jsonStringOrNull(user, "name");
                            String mobile = AppUtils.jsonStringOrNull(user, "mobile_number");
                            String mailId = AppUtils.jsonStringOrNull(user, "email_id");

                            emp.setEmployee_name(name);
                            emp.setEmail_id(mailId);
                            emp.setMobile_num(mobile);

                            newUsers.add(emp);
                        } catch (JSONException e) {

                        }
                    }
                } catch (JSONException e) {
                }
                // The list is replaced even after a parse failure, which clears the old results; a
                // non-200 status leaves them as they were.
                users.clear();
                users.addAll(newUsers);
                userAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onPageChanged(int position) {
        try {
            // Any exception in this block, such as an out-of-range position, is swallowed and the
            // screen stays open.
            EmployeeModel delegate = users.get(position);
            for (int i = 0; i < selectedUsers.size(); i++) {
                if (delegate.getEmployee_id().equals(selectedUsers.get(i).getEmployee_id())) {
                    Toast.makeText(SelectUsersActivity.this, "User already selected.", Toast.LENGTH_LONG).show();
                    return;
                }
            }
            // The id saved in private preferences under "melrodex-cid", defaulting to "", blocks
            // choosing oneself.
            String currentUserId = getSharedPreferences("melrodex_pref", MODE_PRIVATE).getString("melrodex-cid", "");
            if (!currentUserId.equals(delegate.getEmployee_id())) {

                Intent data = new Intent();
                data.putExtra("user", users.get(position));
                setResult(RESULT_OK, data);
                finish();
            } else {
                Toast.makeText(SelectUsersActivity.this, "You cannot delegate to yourself.", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_user);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        selectedUsers = getIntent().getParcelableArrayListExtra("users");
        // The search box is looked up by the edit_city view id.
        searchField = (TextInputEditText) findViewById(R.id.edit_city);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(layoutManager);

        searchField.requestFocus();

        // Add a TextChanged Listener
        searchField.addTextChangedListener(this);

        users = new ArrayList<EmployeeModel>();
        // The adapter is given this activity and the same users list that onItemChanged refills.
        userAdapter = new DelegationUserAdapter(this, users);
        recyclerView.setAdapter(userAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow acts as back, then still falls through to the default handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(SelectUsersActivity.class.getSimpleName());
    }

}
