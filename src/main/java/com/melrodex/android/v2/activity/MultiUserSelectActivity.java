/*
 * Lets the user pick employees to share with. It loads the user list from the server, hides the
 * users the caller has already chosen, and offers the rest with search and selection. Users arrive
 * through onResponse, are parsed by parseUsers, and are filtered by refreshList into
 * displayedUsers, the list the adapter draws. Done returns the edited selection, while Up and Back
 * return the selection as it was when the screen opened, both with RESULT_OK and the id
 * "add_share_user". Pulling the list reloads it.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import androidx.core.view.MenuItemCompat;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.UserShareAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.framework.ui.widget.EmptySupportRecyclerView;
import com.melrodex.models.ShareUserModel;
import com.melrodex.utils.NetworkUtil;
import com.melrodex.utils.UiUtils;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import app.callbacks.ItemUpdateListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiUserSelectActivity extends EverythingDotMe implements SearchView.OnQueryTextListener, ItemUpdateListener, UserShareAdapter.UserSelectionListener, SwipyRefreshLayout.OnRefreshListener, Response.Listener, Response.ErrorListener {

    /**
     * Bound to the adapter. The positions passed to the selection callbacks index this list.
     */
    private List<ShareUserModel> displayedUsers;
    /**
     * Holds the fetched users minus those already selected, and is the base that search filters.
     */
    private List<ShareUserModel> allUsers;
    /**
     * Replaced in onCreate by the caller's list and changed by each pick; it is returned on Done.
     */
    private List<ShareUserModel> selectedUsers;
    /**
     * A copy of the starting selection, returned on Up and Back so that those discard changes.
     */
    private List<ShareUserModel> originalSelection;
    private SwipyRefreshLayout swipeRefresh;
    private EmptySupportRecyclerView recyclerView;
    private UserShareAdapter userAdapter;
    private LinearLayoutManager layoutManager;
    /**
     * True until the first 200 response is parsed. After that, fetchUsers switches the spinner to
     * the bottom edge and stops it before sending.
     */
    private boolean isFirstPage = true;
    private ApiResponse response;
    /**
     * Created here so onBackPressed always has an intent to fill; Done replaces it.
     */
    private Intent resultIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_user_select);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Select Employees");

        displayedUsers = new ArrayList<ShareUserModel>();
        allUsers = new ArrayList<ShareUserModel>();
        selectedUsers = new ArrayList<ShareUserModel>();
        originalSelection = new ArrayList<ShareUserModel>();
        resultIntent = new Intent();

        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        userAdapter = new UserShareAdapter(MultiUserSelectActivity.this, displayedUsers, MultiUserSelectActivity.this);
        recyclerView = (EmptySupportRecyclerView) findViewById(R.id.usersRecyclerView);
        swipeRefresh = (SwipyRefreshLayout) findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.logo_pink, R.color.logo_blue, R.color.logo_orange, R.color.logo_green);
        recyclerView.setAdapter(userAdapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        // The caller must pass this extra, because addAll would throw on a null list.
        selectedUsers = getIntent().getParcelableArrayListExtra("shared_expenses_users_list");
        originalSelection.addAll(selectedUsers);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        // Without a connection nothing is fetched, though the spinner below is still started.
        if (NetworkUtil.isConnected(this)) {
            fetchUsers();
        }

        // Runs on the view's message queue rather than at once, and shows the spinner from the top
        // edge for the first load.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
                swipeRefresh.setRefreshing(true);
            }
        });

        swipeRefresh.setOnRefreshListener(this);
    }

    private void fetchUsers()
    {
        if(!isFirstPage) {
            swipeRefresh.setDirection(SwipyRefreshLayoutDirection.BOTTOM);
            swipeRefresh.setRefreshing(false);
        }
        // Sends a GET request with the application's headers. The activity passed in implements
        // Volley's Response.Listener and ErrorListener, whose methods onResponse and
        // onErrorResponse appear below.
        final ApiGetRequest addUserShareRequest = new ApiGetRequest(this,
                SmsConstants.apiBaseUrl + "transaction/v1/get-users-info/", buildRequestParams(), ((MelrodexApplication) getApplication())
                .getRequestHeaders());
        VolleySingleton.getInstance(this).addToRequestQueue(addUserShareRequest);
    }

    private HashMap<String, String> buildRequestParams()
    {
        final HashMap<String, String> params = new HashMap<String, String>();
        // Sends the application's hasRole result in its string form.
        params.put("has_role", String.valueOf(((MelrodexApplication) getApplication()).hasRole()));
        params.put("content_type","shared_user");
        return params;
    }

    private void parseUsers()
    {
        // Any other status, such as the 400 built in onResponse on a parse failure, leaves the
        // lists as they are.
        if(response.getStatusCode() == 200) {
            isFirstPage = false;
            // Both lists are emptied before refilling, so each reload replaces the users instead
            // of appending to them.
            if(!displayedUsers.isEmpty() || !allUsers.isEmpty()) {
                displayedUsers.clear();
                allUsers.clear();
            }
            try {
                JSONObject json = new JSONObject(response.toString());
                JSONArray choices = json.optJSONArray("choices");
                if (choices != null) {
                    // Each choice maps key to the user id and value to the first name, with empty
                    // middle and last names. The full name used by search is therefore the value
                    // followed by two spaces.
                    for (int i = 0; i < choices.length(); i++) {
                        ShareUserModel userModel = new ShareUserModel();
                        JSONObject jsonObject = choices.optJSONObject(i);
                        String userId = jsonObject.optString("key");
                        String name = jsonObject.optString("value");
                        String email = jsonObject.optString("email_id");
                        userModel.setUser_id(userId);
                        userModel.setFirst_name(name);
                        userModel.setMiddle_name("");
                        userModel.setLast_name("");
                        if(email == null) {
                            email = "";
                        }
                        userModel.setEmail_id(email);

                        displayedUsers.add(userModel);
                        allUsers.add(userModel);
                    }
                }
                refreshList();

            } catch (JSONException e) {
                // Users added before the bad entry stay listed. The adapter is refreshed and a
                // toast reports the failure.
                Log.e("MultiUserSelect", "Could not read users", e);
                userAdapter.notifyDataSetChanged();
                Toast.makeText(this, R.string.error_could_not_process, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Drops from allUsers each fetched user whose id is already in selectedUsers, then copies what
     * is left into displayedUsers. For example, fetching A, B and C with B preselected shows A and
     * C. Since search works on allUsers, preselected users never reappear while searching.
     */
    private void refreshList() {
        for (ShareUserModel displayedUser : displayedUsers) {
            for (ShareUserModel selectedUser : selectedUsers) {
                if (displayedUser.getUser_id().equals(selectedUser.getUser_id())) {
                    allUsers.remove(displayedUser);
                }
            }
        }

        if (!displayedUsers.isEmpty()) {
            displayedUsers.clear();
        }
        displayedUsers.addAll(allUsers);

        userAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search_done, menu);

        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));

        searchView.setQueryHint("Search... ");

        searchView.setOnQueryTextListener(this);

        return true;

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up returns the starting selection, discarding picks made here; Done below returns
        // selectedUsers.
        if(id == android.R.id.home) {
            final Intent data = new Intent();
            data.putExtra("id", "add_share_user");
            data.putParcelableArrayListExtra("shared_expenses_users_list", (ArrayList)originalSelection);
            setResult(RESULT_OK, data);
            finish();
        }

        if (id == R.id.action_done) {
            resultIntent = new Intent();
            resultIntent.putExtra("id", "add_share_user");
            resultIntent.putParcelableArrayListExtra("shared_expenses_users_list", (ArrayList)selectedUsers);
            setResult(RESULT_OK, resultIntent);
            Log.e("TRACK", "OK");
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String text) {
        // Rebuilds displayedUsers from allUsers with a case-insensitive substring test on the full
        // name. An empty query shows all of allUsers again.
        if (displayedUsers != null) {
            displayedUsers.clear();
            for (ShareUserModel userModel : allUsers) {
                String queryString = userModel.getFirst_name() + " " + userModel.getMiddle_name() + " " +
                        userModel.getLast_name();
                if (queryString.toUpperCase().contains(text.toUpperCase())) {
                    displayedUsers.add(userModel);
                }
            }
            userAdapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public void onUserSelected(int position) {
        String user_id = displayedUsers.get(position).getUser_id();
        if(!displayedUsers.get(position).isSelected()) {
            displayedUsers.get(position).setSelected(true);
            selectedUsers.add(displayedUsers.get(position));//add to selected list
        }
        userAdapter.notifyItemChanged(position);
    }

    @Override
    public void onUserDeselected(int position) {
        String user_id = displayedUsers.get(position).getUser_id();
        // Matches by id. The break ends the loop right after the removal, since continuing a
        // for-each over a list that has just changed can throw ConcurrentModificationException.
        for(ShareUserModel userModel : selectedUsers) {
            if (user_id.equals(userModel.getUser_id())) {
                //found
                displayedUsers.get(position).setSelected(false);
                selectedUsers.remove(userModel);
                break;
            }
        }
        userAdapter.notifyItemChanged(position);
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        fetchUsers();
    }

    @Override
    public void onResponse(Object object) {

        // The spinner stops first, then the body is parsed. Any exception yields a 400 response,
        // which parseUsers ignores.
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
        try {
            this.response = new ResponseParser().parseResponseWithData(object.toString());
            this.response.setStatusCode(200);
            this.response.setData(this);
        } catch (Exception e) {
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            this.response.setMessage(getResources().getString(R.string.error_could_not_process));
            this.response.setResponseBody(e.getMessage());
        }
        parseUsers();
    }

    @Override
    public void onBackPressed() {
        resultIntent.putExtra("id", "add_share_user");
        resultIntent.putParcelableArrayListExtra("shared_expenses_users_list", (ArrayList)originalSelection);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onItemUpdated(Object item, boolean isSelected) {
        // Adds the updated item straight to selectedUsers, the list returned on Done.
        ShareUserModel selectedUser = (ShareUserModel)item;
        selectedUsers.add(selectedUser);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(MultiUserSelectActivity.class.getSimpleName());
    }
}
