/*
 * onCreate builds TrfWorkflowControllerImpl, initialises it with "4" for card loads and "3"
 * otherwise, and asks it to load the workflow. The controller talks back through
 * TrfWorkflowCallbacks. The getters hand it the shared formData, amountMap, containerActions and
 * itemsJson objects, and the setters receive items and the approved amount. Loading ends in
 * updateView, which binds the request, or in showNoData or reset. The loading flag, returned by
 * isRefreshing, is true from the load until one of these callbacks clears it. Submit and recall
 * replies arrive in onItemChanged.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.RequestMoney;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.WorkflowActionRequest;
import app.request.WorkflowRecallRequest;

/**
 * A money request (advance) in its approval workflow, loaded by TrfWorkflowControllerImpl: the
 * amount, reason, wallet and state, and for the approver it waits on the actions its state offers
 * with the amount to approve. Opened with "moneyRequest" (a listed request), "money" or "mId" (a
 * request id); "type" "clr" is a card load request, anything else a money request; "edit" false
 * shows it read-only. The requestor can recall it while it waits. Closes with RESULT_OK once an
 * action or a recall went through.
 */
public class MoneyRequestPrivilegedActivity extends EverythingDotMe implements TrfWorkflowCallbacks, ItemChangeListener,
        View.OnClickListener {

    /**
     * Request codes for the approver's action and the requestor's recall; onItemChanged ignores
     * any other code.
     */
    static final int REQUEST_ACTION = 47;
    static final int REQUEST_RECALL = 48;

    public TrfWorkflowController controller;
    public String currentUserId;
    /**
     * Null until the first bind. The options menu uses it to tell whether anything has loaded.
     */
    public RequestMoney requestMoney;
    public boolean isRequestor;

    /**
     * The getters return these same instances each time, so whatever the controller stores in them
     * is what canAct and bind read.
     */
    private final HashMap<String, String> formData = new HashMap<>();
    private final HashMap<String, Object> amountMap = new HashMap<>();
    private final ArrayList<String> containerActions = new ArrayList<>();
    private JSONArray itemsJson = new JSONArray();
    /**
     * Supplied by the controller and copied into the amount field on each bind.
     */
    private String approvedAmount;
    /**
     * Starts from the "edit" extra, default true.
     */
    private boolean editable;
    /**
     * Set true just before the load starts.
     */
    private boolean loading;

    private TextView amountText, reasonText, walletText, requestorText, statusText, emptyText;
    private TextInputLayout approvedLayout;
    private EditText approvedEdit;
    private Spinner actionSpinner;
    private Button submitButton;
    private LinearLayout contentLayout, emptyLayout, actionLayout;
    private View progressLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_request_workflow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        boolean cardLoad = "clr".equalsIgnoreCase(getIntent().getStringExtra("type"));
        getSupportActionBar().setTitle(cardLoad ? MelrodexUtils.getFlexText("10", getString(R.string.title_module_load_req))
                : MelrodexUtils.getFlexText("4", getString(R.string.title_module_money_req)));
        editable = getIntent().getBooleanExtra("edit", true);
        // Empty when no id is stored. It is compared with the controller's requestor id to decide
        // isRequestor.
        currentUserId = prefs.getString("melrodex_id", "");

        amountText = findViewById(R.id.text_amount);
        reasonText = findViewById(R.id.text_reason);
        walletText = findViewById(R.id.text_wallet);
        requestorText = findViewById(R.id.text_requestor);
        statusText = findViewById(R.id.text_status);
        approvedLayout = findViewById(R.id.til_approved_amount);
        approvedEdit = findViewById(R.id.edit_approved_amount);
        actionSpinner = findViewById(R.id.spinner_action);
        submitButton = findViewById(R.id.button_submit);
        contentLayout = findViewById(R.id.ll_content);
        actionLayout = findViewById(R.id.ll_action);
        emptyLayout = findViewById(R.id.ll_empty);
        emptyText = findViewById(R.id.text_empty);
        progressLayout = findViewById(R.id.rl_progress);
        submitButton.setOnClickListener(this);

        controller = new TrfWorkflowControllerImpl(this, false);
        controller.init(cardLoad ? "4" : "3", this, currentUserId);
        loading = true;
        if (getIntent().hasExtra("moneyRequest")) {
            RequestMoney listed = getIntent().getParcelableExtra("moneyRequest");
            // A request opened from the list is always read-only, whatever "edit" says.
            editable = false;
            controller.loadWorkflow(listed.getTwf_id(), false);
        } else if (getIntent().hasExtra("money")) {
            controller.loadWorkflow(getIntent().getStringExtra("money"), true);
        } else if (getIntent().hasExtra("mId")) {
            controller.loadWorkflow(getIntent().getStringExtra("mId"), true);
        } else {
            // With none of the three extras the screen closes straight away, after the controller
            // is already initialised.
            finish();
        }
    }

    /**
     * All five must hold. For example, an editable actor whose state offers no actions gets no
     * action panel.
     */
    private boolean canAct() {
        return editable && controller.isActor() && controller.canEdit() && !controller.isCompleted()
                && !containerActions.isEmpty();
    }

    private void bind() {
        requestMoney = controller.getTrfDetail().getRequestMoneyModel();
        // String.valueOf turns the requestor id into text, and the match ignores case.
        isRequestor = currentUserId.equalsIgnoreCase(String.valueOf(controller.getRequestorId()));
        String currency = CurrencyModel.getDefaultCurrencyText(this) + " ";
        amountText.setText(currency + requestMoney.getAmount());
        reasonText.setText(requestMoney.getDescription());
        walletText.setText(requestMoney.getWallet() == null ? "" : getString(R.string.text_wallet_name, requestMoney.getWallet()));
        requestorText.setText(controller.getRequestorName());
        try {
            // The status may be a JSON object carrying "name", or plain text. Text that does not
            // parse as JSON falls back to being shown as is.
            statusText.setText(new JSONObject(requestMoney.getStatus()).optString("name"));
        } catch (JSONException | NullPointerException e) {
            statusText.setText(requestMoney.getStatus());
        }
        approvedEdit.setText(approvedAmount);

        boolean act = canAct();
        actionLayout.setVisibility(act ? View.VISIBLE : View.GONE);
        // The amount can be edited only when the user can act and the controller allows it for
        // this state.
        approvedLayout.setEnabled(act && controller.isAmountEditable());
        if (act) {
            ArrayList<String> actions = new ArrayList<>();
            // Position 0 is a placeholder; collectAction treats it (or -1, nothing selected) as no
            // choice.
            actions.add("Select Action");
            actions.addAll(containerActions);
            ArrayAdapter<String> actionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, actions);
            actionSpinner.setAdapter(actionAdapter);
        }
        // Rebuilds the menu so track and recall can appear now that requestMoney is set.
        invalidateOptionsMenu();
    }

    /**
     * The approver's action on the request: [{"item_id", "action", "currency_approved_amount"}].
     * The approved amount must lie between 0 and the amount requested; a rejection approves none.
     * Null (with the message shown) when the choice is incomplete.
     */
    JSONArray collectAction() throws JSONException {
        if (actionSpinner.getSelectedItemPosition() <= 0) {
            setSearchText(getString(R.string.error_pick_action));
            return null;
        }
        String action = (String) actionSpinner.getSelectedItem();
        String amount = approvedEdit.getText().toString().trim();
        // Any action whose name contains "reject" in any case sends "0", whatever the field holds.
        if (action.toLowerCase().contains("reject")) {
            amount = "0";
        } else {
            try {
                // If the request is for "500", then "600" gives the more-than-requested error, "0"
                // the zero error and "" invalid_amount. A non-numeric requested amount also lands
                // in the invalid_amount branch.
                float value = Float.parseFloat(amount);
                if (value <= 0) {
                    approvedLayout.setError(getString(R.string.amount_cant_be_zero));
                    return null;
                }
                if (value > Float.parseFloat(requestMoney.getAmount())) {
                    approvedLayout.setError(getString(R.string.amount_cant_be_more_than_requested));
                    return null;
                }
            } catch (NumberFormatException e) {
                approvedLayout.setError(getString(R.string.invalid_amount));
                return null;
            }
        }
        approvedLayout.setError(null);
        // The amount goes out as the trimmed text, not the parsed float.
        return new JSONArray().put(new JSONObject().put("item_id", requestMoney.getResource_id())
                .put("action", action).put("currency_approved_amount", amount));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.button_submit) return;
        try {
            JSONArray action = collectAction();
            // A null result means the message is already shown, so nothing is sent.
            if (action != null)
                new WorkflowActionRequest(this, REQUEST_ACTION, requestMoney.getResource_id(), action.toString(),
                        controller.getCurrentStateId());
        } catch (JSONException e) {
            setSearchText(getString(R.string.error_could_not_process));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_money_request_workflow, menu);
        // Before the first bind requestMoney is null, so both items stay hidden until bind
        // invalidates the menu.
        boolean loaded = requestMoney != null;
        menu.findItem(R.id.action_track).setVisible(loaded && !controller.getTrackWorkFlows().isEmpty());
        // Recall is offered only to the requestor, only while the workflow is open, and only if
        // the controller allows it.
        menu.findItem(R.id.action_recall).setVisible(loaded && isRequestor && !controller.isCompleted()
                && controller.isRecallAllowed());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_track) {
            Intent intent = new Intent(this, TrackWorkFlowActivity.class);
            intent.putExtra("tittle", requestMoney.getDescription());
            intent.putParcelableArrayListExtra("Track", controller.getTrackWorkFlows());
            startActivity(intent);
        } else if (item.getItemId() == R.id.action_recall) {
            // The recall is keyed by the workflow id, while an action uses the resource id.
            new WorkflowRecallRequest(this, REQUEST_RECALL, requestMoney.getTwf_id());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemChanged(Object object, int requestCode) {
        if (requestCode == REQUEST_ACTION || requestCode == REQUEST_RECALL) {
            ApiResponse response = (ApiResponse) object;
            setSearchText(response.getMessage());
            // On a status other than 200 the message is shown and the screen stays open for
            // another try.
            if (response.getStatusCode() == 200) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    // ----- TrfWorkflowCallbacks -----

    @Override
    public HashMap<String, String> getFormData() {
        return formData;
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
        // Shares one array with getCachedItems, so both see what setItemsJson stored last.
        return itemsJson;
    }

    @Override
    public JSONArray getCachedItems() {
        return itemsJson;
    }

    @Override
    public void setItemsJson(JSONArray items) {
        // A null from the controller becomes an empty array, so the getters never return null.
        itemsJson = items != null ? items : new JSONArray();
    }

    @Override
    public void setSelectedIds(Set<String> actions) {
    }

    @Override
    public void setApprovedAmount(String amount) {
        approvedAmount = amount;
    }

    @Override
    public void setEditable(boolean editable) {
    }

    @Override
    public boolean isRefreshing() {
        return loading;
    }

    /** The state's settings arrived, with the actions offered on the request. */
    @Override
    public void updateView() {
        // Clearing loading here is what makes isRefreshing return false once the view is bound.
        loading = false;
        progressLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        bind();
    }

    @Override
    public void notifyDataChanged() {
    }

    @Override
    public void onConfigsLoaded() {
    }

    @Override
    public void showProgress() {
        loading = false;
        progressLayout.setVisibility(View.GONE);
    }

    @Override
    public void hideProgress() {
    }

    @Override
    public void showEmptyState() {
    }

    @Override
    public void hideEmptyState() {
        emptyLayout.setVisibility(View.GONE);
    }

    @Override
    public void showNoData() {
        // A failed load ends loading and shows the generic error instead of the content.
        loading = false;
        progressLayout.setVisibility(View.GONE);
        emptyText.setText(R.string.something_went_wrong);
        emptyLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void reset() {
        // Ends loading without showing content or the empty state.
        loading = false;
        progressLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(getClass().getSimpleName());
    }
}
