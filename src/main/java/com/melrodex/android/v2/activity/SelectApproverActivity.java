package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.ApproverAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.ApproverUserModel;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.ApproverLoader;

/**
 * Picks who approves a report the employee submits, where the organisation lets employees choose
 * ("self_select_approver"). The approvers come from the server, filtered by the text typed. The
 * result is RESULT_OK with "is_default_approver" false and "selected_user_id", or with
 * "is_default_approver" true when the user keeps the workflow's own approver.
 */
public class SelectApproverActivity extends EverythingDotMe implements ItemChangeListener,
        ApproverAdapter.ApproverSelectListener {

    static final int REQUEST_APPROVERS = 61;

    private final ArrayList<ApproverUserModel> approvers = new ArrayList<>();
    private ApproverAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_approver);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_select_approver);

        RecyclerView recyclerView = findViewById(R.id.recycler_approvers);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ApproverAdapter(this, approvers);
        recyclerView.setAdapter(adapter);

        findViewById(R.id.button_default_approver).setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("is_default_approver", true));
            finish();
        });
        EditText searchEdit = findViewById(R.id.edit_search);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                new ApproverLoader(SelectApproverActivity.this, s.toString().trim(), REQUEST_APPROVERS);
            }
        });
        new ApproverLoader(this, "", REQUEST_APPROVERS);
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0 || position >= approvers.size()) return;
        Intent result = new Intent();
        result.putExtra("is_default_approver", false);
        result.putExtra("selected_user_id", approvers.get(position).getApprover_user_id());
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onItemChanged(Object object, int requestCode) {
        ApiResponse response = (ApiResponse) object;
        if (requestCode != REQUEST_APPROVERS) return;
        if (response.getStatusCode() != 200) {
            setSearchText(response.getMessage());
            return;
        }
        approvers.clear();
        try {
            JSONArray array = new JSONObject(response.getResponseBody()).getJSONArray("approvers");
            for (int i = 0; i < array.length(); i++) {
                JSONObject approver = array.getJSONObject(i);
                approvers.add(new ApproverUserModel(MelrodexUtils.jsonStringOrNull(approver, "approver_user_id"),
                        MelrodexUtils.jsonStringOrNull(approver, "approver_user_email_id"),
                        MelrodexUtils.jsonStringOrNull(approver, "approver_username")));
            }
        } catch (JSONException ignored) {
        }
        adapter.notifyDataSetChanged();
        findViewById(R.id.text_empty).setVisibility(approvers.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(SelectApproverActivity.class.getSimpleName());
    }
}
