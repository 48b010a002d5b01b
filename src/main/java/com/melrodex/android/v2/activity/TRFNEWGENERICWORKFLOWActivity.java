package com.melrodex.android.v2.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.TripListAdapter;
import com.melrodex.android.v2.adapters.TripRequestAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.TRFConfigTreeModel;
import com.melrodex.models.TRFModel;
import com.melrodex.models.TravelRequestModel;
import com.melrodex.models.TripModel;
import com.melrodex.utils.CustomDialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.WorkflowActionRequest;

/**
 * The workflow of one travel request form. The requestor ("employee") sees its trips and their
 * states; a pending approver also picks an action, and for money items an approved amount, per
 * item and submits them. Opened with "trf_id" (resource details) or "twf_id" (the workflow's own
 * id, from the approver's list); TrfWorkflowControllerImpl in mode "2" loads and parses it. An
 * item's policy icon (TripRequestAdapter) sets policyViolations and shows dialog 131, its policies.
 */
public class TRFNEWGENERICWORKFLOWActivity extends EverythingDotMe implements TrfWorkflowCallbacks,
        ItemChangeListener, TripListAdapter.TripActionListener, View.OnClickListener, CustomDialogBuilder.DialogShowCallback {

    private static final int REQUEST_ACTION = 47;

    public TrfWorkflowController controller;
    /** Item id to the picked action; the rows fill it. */
    public HashMap<String, String> actionMap = new HashMap<>();
    /** Item id to the approved amount, as text or JSON; the rows fill it. */
    public HashMap<String, Object> amountMap = new HashMap<>();
    public String policyViolations;
    public String currentUserId;
    public boolean isEmployeeView;

    private final ArrayList<TripModel> trips = new ArrayList<>();
    private final ArrayList<String> containerActions = new ArrayList<>();
    private JSONArray itemsJson = new JSONArray();
    private Set<String> actionIds;
    private String approvedAmount;
    private boolean editable;
    private boolean loading;
    private String trfId;

    private RecyclerView recyclerView;
    private TextView nameText, idText, requestorText, statusText, emptyText;
    private LinearLayout contentLayout, emptyLayout;
    private View progressLayout;
    private Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trf_workflow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        isEmployeeView = getIntent().getBooleanExtra("employee", false);
        editable = getIntent().getBooleanExtra("edit", true);
        currentUserId = prefs.getString("melrodex_id", "");

        nameText = findViewById(R.id.text_trf_name);
        idText = findViewById(R.id.text_trf_id);
        requestorText = findViewById(R.id.text_requestor);
        statusText = findViewById(R.id.text_status);
        contentLayout = findViewById(R.id.ll_content);
        emptyLayout = findViewById(R.id.ll_empty);
        emptyText = findViewById(R.id.text_empty);
        progressLayout = findViewById(R.id.rl_progress);
        submitButton = findViewById(R.id.button_submit);
        submitButton.setOnClickListener(this);
        recyclerView = findViewById(R.id.recycler_trips);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        load();
    }

    /** A fresh controller loads the trip form's configuration first; the workflow follows (onConfigsLoaded). */
    private void load() {
        loading = true;
        progressLayout.setVisibility(View.VISIBLE);
        actionMap.clear();
        amountMap.clear();
        controller = new TrfWorkflowControllerImpl(this, false);
        controller.init("2", this, currentUserId);
        controller.loadTravelConfigs();
    }

    /** The trips' fields are known: loads the workflow, which the controller parses into them. */
    @Override
    public void onConfigsLoaded() {
        if (getIntent().hasExtra("trf_id")) {
            trfId = getIntent().getStringExtra("trf_id");
            controller.loadWorkflow(trfId, true);
        } else {
            controller.loadWorkflow(getIntent().getStringExtra("twf_id"), false);
        }
    }

    @Override
    public HashMap<String, String> getFormData() {
        return actionMap;
    }

    @Override
    public HashMap<String, Object> getApprovedAmounts() {
        return amountMap;
    }

    @Override
    public ArrayList<String> getContainerActions() {
        return containerActions;
    }

    @Override
    public JSONArray getSelectedItemsJson() {
        return itemsJson;
    }

    @Override
    public JSONArray getCachedItems() {
        return itemsJson;
    }

    @Override
    public void setItemsJson(JSONArray items) {
        itemsJson = items != null ? items : new JSONArray();
    }

    @Override
    public void setSelectedIds(Set<String> actions) {
        actionIds = actions;
    }

    @Override
    public void setApprovedAmount(String amount) {
        approvedAmount = amount;
    }

    @Override
    public void setEditable(boolean editable) {
        this.editable = this.editable && editable;
    }

    @Override
    public boolean isRefreshing() {
        return loading;
    }

    /**
     * The workflow was parsed: shows the TRF and its trips. The controller asks for the state's
     * settings (the actions each item accepts) and applies them.
     */
    @Override
    public void updateView() {
        loading = false;
        TRFModel trfModel = controller.getTrfDetail().getTrfModel();
        trfId = trfModel.getTrfId();
        nameText.setText(trfModel.getTrfName());
        idText.setText(getString(R.string.text_trf_id, getString(R.string.title_module_travel), trfModel.getTrfId()));
        requestorText.setText(controller.getRequestorName());
        try {
            statusText.setText(new JSONObject(trfModel.getStatus()).getString("name"));
        } catch (Exception e) {
            statusText.setText(trfModel.getStatus());
        }
        trips.clear();
        if (trfModel.getTrips() != null) {
            trips.addAll(trfModel.getTrips());
        }
        if (isEmployeeView) {
            recyclerView.setAdapter(new TripListAdapter(this, this, trips));
        } else {
            recyclerView.setAdapter(new TripRequestAdapter(this, trips, trfId));
        }
    }

    @Override
    public void notifyDataChanged() {
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Shows the workflow's progress: the trips with their states and, for a pending approver,
     * the submit button.
     */
    @Override
    public void showProgress() {
        loading = false;
        progressLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        boolean canAct = !isEmployeeView && editable && controller.isActor() && !controller.isHistory();
        submitButton.setVisibility(canAct ? View.VISIBLE : View.GONE);
        notifyDataChanged();
    }

    @Override
    public void hideProgress() {
        contentLayout.setVisibility(View.GONE);
    }

    @Override
    public void showEmptyState() {
        emptyLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideEmptyState() {
        emptyLayout.setVisibility(View.GONE);
    }

    @Override
    public void showNoData() {
        loading = false;
        progressLayout.setVisibility(View.GONE);
        emptyText.setText(R.string.something_went_wrong);
        showEmptyState();
    }

    @Override
    public void reset() {
        loading = false;
        progressLayout.setVisibility(View.GONE);
        actionMap.clear();
        amountMap.clear();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_submit) {
            switch (controller.validateSelectedActions()) {
                case 1:
                    new WorkflowActionRequest(this, REQUEST_ACTION, trfId, controller.getSelectedActions().toString(),
                            controller.getMaxStateId());
                    break;
                case 0:
                    setSearchText(getString(R.string.error_amount));
                    break;
                case 2:
                    setSearchText("Pick an action for every item");
                    break;
                default:
                    setSearchText(getString(R.string.error_could_not_process));
                    break;
            }
        }
    }

    /** Dialog 131 lists policyViolations as CreateTRActivity's does: [{rule: {type: {msg, notification}}}], "B" a hard block. */
    @Override
    public void onDialogShow(AlertDialog dialog, View contentView, int requestCode) {
        if (requestCode != 131) return;
        LinearLayout viewPolicyLayout = contentView.findViewById(R.id.view_policy_layout);
        try {
            JSONArray policies = new JSONArray(policyViolations);
            for (int i = 0; i < policies.length(); i++) {
                JSONObject policy = policies.getJSONObject(i);
                JSONObject types = policy.getJSONObject(policy.keys().next());
                for (Iterator<String> keys = types.keys(); keys.hasNext(); ) {
                    JSONObject type = types.getJSONObject(keys.next());
                    View view = getLayoutInflater().inflate(R.layout.aa_item_policy_message, null);
                    TextView text = view.findViewById(R.id.text);
                    text.setText(type.getString("msg"));
                    if (type.getString("notification").equals("B")) {
                        text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.aa_icon_policy_hard_block_16, 0, 0, 0);
                    }
                    viewPolicyLayout.addView(view);
                }
            }
        } catch (JSONException e) {
        }
        dialog.setCanceledOnTouchOutside(true);
    }

    @Override
    public void onItemChanged(Object object, int requestCode) {
        if (requestCode == REQUEST_ACTION) {
            ApiResponse response = (ApiResponse) object;
            setSearchText(response.getMessage());
            if (response.getStatusCode() == 200) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void onItemClicked(int position) {
        Intent intent = new Intent(this, ViewTRActivity.class);
        TravelRequestModel travelRequest = new TravelRequestModel();
        travelRequest.setTr_id(trips.get(position).getTr_id());
        JSONArray values = new JSONArray();
        try {
            for (TRFConfigTreeModel config : trips.get(position).getTravelConfig()) {
                if (config.getTec_value() != null) values.put(new JSONObject().put("config_id", config.getTec_id()).put("values", config.getTec_value()));
            }
        } catch (JSONException ignored) {
        }
        intent.putExtra("travelRequest", travelRequest);
        intent.putExtra("travel_values", values.toString());
        intent.putExtra("TRF_ID", trfId);
        intent.putExtra("trf", controller.getTrfDetail().getTrfModel());
        startActivity(intent);
    }

    @Override
    public void onCountClicked(int position) {
        Intent intent = new Intent(this, TravelExpensesActivity.class);
        intent.putExtra("trf", controller.getTrfDetail().getTrfModel());
        intent.putExtra("expenses", controller.getExpenses());
        intent.putExtra("history", true);
        startActivity(intent);
    }

    @Override
    public void onCommentClicked(int position) {
        TRFModel trfModel = controller.getTrfDetail().getTrfModel();
        Intent intent = new Intent(this, CommentsActivity.class);
        intent.putExtra("com_type", 3);
        intent.putExtra("sub_type", 5);
        intent.putExtra("twfId", trfModel.getTwf_id());
        intent.putExtra("object_id", trfModel.getTrfId());
        ArrayList<String> tripIds = new ArrayList<>();
        for (TripModel trip : trips) {
            tripIds.add(trip.getTr_id());
        }
        intent.putExtra("trf", trfModel);
        intent.putExtra("tripIds", tripIds);
        intent.putExtra("requestor", trfModel.getRequestor_id());
        if (currentUserId.equalsIgnoreCase(trfModel.getRequestor_id())) {
            intent.putExtra("currentUserIsRequestor", true);
        }
        intent.putExtra("openTrId", trips.get(position).getTr_id());
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            load();
        }
    }
}
