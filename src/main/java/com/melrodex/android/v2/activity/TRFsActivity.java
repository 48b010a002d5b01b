package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.TrfListAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.Pagination;
import com.melrodex.models.TRFModel;

import api.parser.TrfParser;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.SearchRequest;
import app.ui.stickyheaders.StickyHeaderDecoration;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plain list of the user's travel requests of one search type ("content_type", the saved ones
 * by default), the activity host of TrfListAdapter. A tapped request opens for update while it
 * can still change, else its workflow; with "report_mode" rows only show.
 */
public class TRFsActivity extends EverythingDotMe implements ItemChangeListener {
    public boolean reportMode;
    public int selectedPosition;
    private final ArrayList<TRFModel> trfs = new ArrayList<>();
    private TrfListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trfs);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        reportMode = getIntent().getBooleanExtra("report_mode", false);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TrfListAdapter(this, trfs);
        list.setAdapter(adapter);
        list.addItemDecoration(new StickyHeaderDecoration(adapter));
        load();
    }

    private void load() {
        String contentType = getIntent().getStringExtra("content_type");
        Pagination pagination = new Pagination();
        pagination.setStartIndex(0);
        pagination.setCount(50);
        new SearchRequest(this, contentType == null ? "mobile_trf_saved_employee" : contentType, pagination, 18);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onItemChanged(Object object, int requestCode) {
        ApiResponse response = (ApiResponse) object;
        if (requestCode != 18) return;
        if (response.getStatusCode() != 200) {
            setSearchText(response.getMessage());
            return;
        }
        try {
            JSONArray result = new JSONObject(response.getResponseBody()).getJSONArray("result");
            trfs.clear();
            for (int i = 0; i < result.length(); i++) trfs.add(TrfParser.parseTrf(result.getJSONObject(i)));
        } catch (JSONException e) {
            setSearchText(getString(R.string.something_went_wrong));
        }
        adapter.notifyDataSetChanged();
        findViewById(R.id.tv_empty).setVisibility(trfs.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public boolean isSuccessStatus(int position) {
        try {
            return new JSONObject(trfs.get(position).getStatus()).getBoolean("is_success_status");
        } catch (Exception e) {
            return false;
        }
    }

    /** Opens the request at selectedPosition in TravelRequestsActivity ("update" edits it). */
    public void openTravelRequest(String action) {
        TRFModel trf = trfs.get(selectedPosition);
        Intent intent = new Intent(this, TravelRequestsActivity.class);
        if (action.equals("update")) intent.putExtra("trf_id", trf.getTrfId());
        intent.putExtra("action", action);
        if (trf.isCompleted()) intent.putExtra("submitted", true);
        startActivityForResult(intent, 19);
    }

    /** Opens the workflow of the request at selectedPosition; attached to a report it only shows. */
    public void openWorkflow(boolean reportAttached) {
        Intent intent = new Intent(this, TRFNEWGENERICWORKFLOWActivity.class);
        intent.putExtra("trf_id", trfs.get(selectedPosition).getTrfId());
        intent.putExtra("edit", !reportAttached);
        startActivityForResult(intent, 19);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 19 && resultCode == RESULT_OK) load();
    }
}
