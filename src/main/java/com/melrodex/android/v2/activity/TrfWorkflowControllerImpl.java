package com.melrodex.android.v2.activity;

import android.app.Activity;
import android.util.Log;

import androidx.collection.ArraySet;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.models.CityAdminModel;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.EmployeeModel;
import com.melrodex.models.ReportDetailModel;
import com.melrodex.models.ReportSummaryWorkFlowModel;
import com.melrodex.models.RequestMoney;
import com.melrodex.models.TRFConfigFieldModel;
import com.melrodex.models.TRFConfigModel;
import com.melrodex.models.TRFConfigTreeModel;
import com.melrodex.models.TRFModel;
import com.melrodex.models.TrackStateModel;
import com.melrodex.models.TrackWorkFlowModel;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.models.TravelExpense;
import com.melrodex.models.TripModel;
import com.melrodex.models.WorkFlowModel;
import com.melrodex.utils.MelrodexUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import api.parser.TransactionParser;
import app.request.CommentCallback;
import app.request.ContainerHistoryRequest;
import app.request.ReportDetailsRequest;
import app.request.ResourceDetailsRequest;
import app.request.TravelConfigLoader;
import app.request.TripDeltaLoader;
import app.request.WorkflowStateListener;
import app.request.WorkflowTrackRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request objects are built with this instance and an integer code, and onItemChanged dispatches
 * each answer by that code.
 */
public class TrfWorkflowControllerImpl implements TrfWorkflowController, ItemChangeListener {

    /**
     * Set from is_download_pdf in the state-settings answer (code 573) through setDownloadPdf.
     */
    boolean downloadPdf;
    /**
     * These four flags come from the state-settings answer (code 573) and are read back through
     * canEditBehalf, canAddExpense, isConfirmationNeeded and isEditExpenseAll.
     */
    private boolean editExpenseBehalf;
    private boolean addExpense;
    private boolean confirmationNeeded;
    private boolean editExpenseAll;
    /**
     * Every action name offered for any item on this screen, with the ArraySet keeping one copy of
     * each name. applyTransactionActions clears, refills and hands it to the view, while the
     * travel-request paths only add to it.
     */
    public Set<String> allActions;
    /**
     * Created in init and filled in place by the load methods; getTrfDetail exposes it, so the
     * view reads whichever of the report, travel-request or money-request models the current mode
     * fills.
     */
    WorkFlowModel workFlowModel;
    TrfWorkflowCallbacks view;
    /**
     * Timelines shown to the user: requestorFlow, the current workflow, is kept at index 0, and
     * history answers (code 167) append further flows, skipping any whose twf_id is already
     * listed.
     */
    private ArrayList<TrackWorkFlowModel> trackWorkFlows;
    /**
     * Starts true and can only be lowered: updateEditable ANDs the new value in, so once false it
     * stays false for this instance.
     */
    private boolean canEdit = true;
    private ArrayList<CityAdminModel> cityAdmins;
    private ArrayList<TRFConfigModel> trfConfigs;
    /**
     * Top-level nodes of every config tree for the trip being built, in the order buildConfigTree
     * visits them; loadTrfFlow replaces it per trip and stores it as the trip's travelConfig. The
     * same node objects sit in configTreesByName, so values merged into this list show in the
     * trees too.
     */
    ArrayList<TRFConfigTreeModel> flatConfigs;
    private ArrayList<TravelExpense> travelExpenses;
    /**
     * commentsMetaData and commentsMandatory come from the state settings, and comments is the
     * array from the 137 answer; checkMandatoryComments compares them.
     */
    private JSONObject commentsMetaData;
    private JSONArray comments;
    private boolean commentsMandatory;
    private boolean hasTrackStates = false;
    /**
     * Config header name mapped to its tree of top-level nodes for the trip being built; replaced
     * per trip and stored on it with setTravelConfigs.
     */
    HashMap<String, ArrayList<TRFConfigTreeModel>> configTreesByName;
    private ReportSummaryWorkFlowModel reportSummary;
    /**
     * Saved by loadReportFlow so that the container-history answer (code 183) can build approval
     * cycles from the same states and requestor.
     */
    private JSONArray twfStates;
    private JSONObject reportObject;
    /**
     * Filled by setComments and read by applyDraftSelections after the TRF draft, so its entries
     * win for the same item.
     */
    private JSONArray draftActions;
    private JSONArray selectedActions;
    /**
     * Set from is_split_allowed and is_part_approval in the state settings; isAmountEditable
     * returns partApproval.
     */
    private boolean splitAllowed;
    private boolean partApproval;
    /**
     * tev_id of each travel-request item the current user can act on, filled by applyTripActions
     * and markActionableNodes. Created only in mode "2"; it is the key list that
     * validateSelectedActions and collectSelectedActions look up in the view's maps.
     */
    private ArrayList<String> actionItemIds;
    /**
     * recalled mirrors is_recall from the state settings, empAsActor comes from current_state, and
     * completed from is_completed of the main answer.
     */
    private boolean recalled;
    private boolean empAsActor;
    private boolean completed;
    /**
     * Id of current_state from the latest report or money-request answer.
     */
    private String currentStateId;
    private String twfId;
    /**
     * Set to currentUserId once a load finds the user among the pending actors; the empty start
     * keeps isActor false until then.
     */
    private String matchedActorId = "";
    /**
     * Highest twfs_id seen, held as text and compared numerically through Integer.valueOf; kept
     * across loads, so it only rises.
     */
    private String maxStateId;
    String historyId;
    /**
     * Pending actors of the state with the highest twfs_id, scanned to decide whether the current
     * user is an actor.
     */
    private JSONArray pendingActors;
    String currentUserId;
    String mode;
    /**
     * Cursor into the container-history array: nextNonAutoState moves it past automatic entries
     * and applyHistoryAmounts moves it past each entry it uses. Nothing in this class resets it.
     */
    private int autoSkipCount = 0;

    /**
     * Requestor object of the current workflow, set while parsing the main answer;
     * parseHistoryFlow and the requestor getters read it.
     */
    private JSONObject requestor;
    /**
     * Timeline of the current workflow, created empty in init and placed at index 0 of
     * trackWorkFlows by the load methods.
     */
    private TrackWorkFlowModel requestorFlow;
    /**
     * tr_id of each trip whose modification details were requested, keyed by the request code.
     */
    private final HashMap<Integer, String> deltaTripIds = new HashMap<>();
    Activity activity;

    /**
     * Only stores the activity; init must still run before any other call, since it sets the view
     * and creates the model and lists.
     */
    public TrfWorkflowControllerImpl(Activity activity, boolean half) {
        this.activity = activity;
    }

    /**
     * Appends a node for each field in parsedRemainingFields to every node in parentNodes whose
     * tec_id equals parentId, then recurses into each field's own config with the same parentId.
     * Deeper levels are therefore flattened under one parent: parent P, field C whose config holds
     * G gives P.childs = [C, G]. A node whose parentId matches no parent is attached nowhere.
     */
    private void attachChildConfigs(ArrayList<TRFConfigFieldModel> parsedRemainingFields, String parentId,
                                    ArrayList<TRFConfigTreeModel> parentNodes) {
        for (int i = 0; i < parsedRemainingFields.size(); i++) {
            TRFConfigFieldModel child = parsedRemainingFields.get(i);
            TRFConfigTreeModel childNode = new TRFConfigTreeModel();
            childNode.setTec_id(child.getId());
            childNode.setTec_name(child.getName());
            childNode.setFieldType(child.getValueType());
            for (int j = 0; j < parentNodes.size(); j++) {
                TRFConfigTreeModel parentNode = parentNodes.get(j);
                if (parentNode.getTec_id().equals(parentId)) {
                    ArrayList<TRFConfigTreeModel> childList = new ArrayList<>();
                    // The new list is set on the parent before it is filled; the add below writes
                    // into that same list object.
                    if (parentNode.getChilds() == null) {
                        parentNode.setChilds(childList);
                    } else {
                        childList = parentNode.getChilds();
                    }
                    childList.add(childNode);
                    parentNode.setChilds(childList);
                }
            }
            // The recursion passes the same parentId, not the child's id, which is what keeps
            // grandchildren at the parent's level.
            if (parsedRemainingFields.get(i).getTrfConfigFieldModels() != null) {
                attachChildConfigs(parseConfigFields(parsedRemainingFields.get(i).getTrfConfigFieldModels()), parentId,
                        parentNodes);
            }
        }
    }

    /**
     * Turns parsed fields into top-level nodes, adding each one both to the returned list and to
     * flatConfigs, which must already exist. For each direct sub-field of a field, the sub-field's
     * own config entries are attached under the field through attachChildConfigs; the sub-field
     * itself gets no node. Example: field F whose config holds S, with S's config holding G, gives
     * F.childs = [G].
     */
    private ArrayList<TRFConfigTreeModel> buildConfigTree(ArrayList<TRFConfigFieldModel> remainingFields) {
        ArrayList<TRFConfigTreeModel> remainingNodes = new ArrayList<>();
        for (int i = 0; i < remainingFields.size(); i++) {
            TRFConfigFieldModel field = remainingFields.get(i);
            TRFConfigTreeModel config = new TRFConfigTreeModel();
            config.setTec_id(field.getId());
            config.setTec_name(field.getName());
            config.setFieldType(field.getValueType());
            remainingNodes.add(config);
            // Only top-level nodes reach flatConfigs; attached children are reachable only through
            // getChilds.
            flatConfigs.add(config);
            if (remainingFields.get(i).getTrfConfigFieldModels() != null) {
                ArrayList<TRFConfigFieldModel> remainingFields2 =
                        parseConfigFields(remainingFields.get(i).getTrfConfigFieldModels());
                for (int j = 0; j < remainingFields2.size(); j++) {
                    attachChildConfigs(parseConfigFields(remainingFields2.get(j).getTrfConfigFieldModels()),
                            field.getId(), remainingNodes);
                }
            }
        }
        return remainingNodes;
    }

    /**
     * Splits the report's transaction amounts into card and cash totals, stored as double text.
     * Example: card amounts "100.5" and "49.5" give "150.0", and with no cash transactions the
     * cash total is "0.0". A non-numeric amount throws NumberFormatException out of this method.
     */
    private void sumCardAndCashAmounts() {
        double cardAmount = 0;
        double cashAmount = 0;
        // The transaction list read here was refilled by loadReportFlow just before this call.
        for (int i = 0; i < workFlowModel.getReportModel().getTransactionModels().size(); i++) {
            boolean isCard = workFlowModel.getReportModel().getTransactionModels().get(i).isCardExpense();
            double amount = Double.parseDouble(workFlowModel.getReportModel().getTransactionModels().get(i).getAmount());
            if (isCard) {
                cardAmount += amount;
            } else {
                cashAmount += amount;
            }
        }
        reportSummary.setCardAmount(String.valueOf(cardAmount));
        reportSummary.setCashAmount(String.valueOf(cashAmount));
    }

    /**
     * Depth-first search through childs for the node with data's tec_id: at each level it copies
     * the line-item values into the first match and stops that level, and every non-matching node
     * before it has its children searched. Selection resets to 0, the "Select Action" placeholder,
     * and an existing approved amount is kept when data has none.
     */
    private void mergeConfigNode(ArrayList<TRFConfigTreeModel> childs, TRFConfigTreeModel data) {
        for (int i = 0; i < childs.size(); i++) {
            TRFConfigTreeModel item = childs.get(i);
            if (data.getTec_id().equals(item.getTec_id())) {
                item.setApprovalStatus(data.getApprovalStatus());
                item.setTev_id(data.getTev_id());
                item.setTec_value(data.getTec_value());
                item.setTransaction(data.isTransaction());
                item.setTransactionTypeAllowed(data.getTransactionTypeAllowed());
                item.setTe_id(data.getTe_id());
                item.setSelected(0);
                item.setPolicy(data.getPolicy());
                item.setAction_flag(data.isAction_flag());
                item.setmBookingId(data.getmBookingId());
                item.setPreviousApprovedAmount(data.getPreviousApprovedAmount());
                if (data.getApproved_amount() != null)
                    item.setApproved_amount(data.getApproved_amount());
                break;
            } else {
                if (item.getChilds() != null) {
                    mergeConfigNode(item.getChilds(), data);
                }
            }
        }
    }

    /**
     * Marks which nodes in a trip's tree the current user can act on. The acceptable_line_items
     * parameter is the whole state-settings object, whose "acceptable_line_items" map goes from
     * approval status to allowed actions. A node is pending only when its status is a key there,
     * its action_flag is set, the view is not refreshing, the action list is non-empty and the
     * trip's isExist is false; it then gets an action list with "Select Action" at index 0, and
     * its tev_id joins actionItemIds.
     */
    private void markActionableNodes(ArrayList<TRFConfigTreeModel> remainingNodes, JSONObject acceptable_line_items,
                                     TripModel tripModel) {
        for (int i = 0; i < remainingNodes.size(); i++) {
            TRFConfigTreeModel node = remainingNodes.get(i);
            try {
                if (acceptable_line_items.getJSONObject("acceptable_line_items").has(node.getApprovalStatus()) &&
                        node.isAction_flag() && !view.isRefreshing()) {
                    JSONArray actions = acceptable_line_items.getJSONObject("acceptable_line_items")
                            .getJSONArray(node.getApprovalStatus());
                    if (actions.length() > 0 && !tripModel.isExist()) {
                        actionItemIds.add(node.getTev_id());
                        node.setPending(true);
                        // Runs before the new action list is set, so at this point only a draft
                        // amount, or an index into an older list, can be applied; the call after
                        // setActions applies the index against the new list.
                        applyDraftSelections(node);
                        ArrayList<String> action_list = new ArrayList<>();
                        if (action_list.size() == 0) {
                            action_list.add("Select Action");
                            for (int k = 0; k < actions.length(); k++) {
                                action_list.add(actions.getString(k));
                                allActions.add(actions.getString(k));
                            }
                            node.setActions(action_list);
                            // These are substring tests on the whole JSON text, so a status
                            // matches wherever its characters appear, including inside longer
                            // values.
                            if (view.getSelectedItemsJson().toString().contains(node.getApprovalStatus()))
                                node.setFailed(true);
                            if (view.getCachedItems().toString().contains(node.getApprovalStatus()))
                                node.setAddNewPref(true);
                        }
                        applyDraftSelections(node);
                    } else node.setPending(false);
                } else node.setPending(false);

                // Children are visited after their parent; a JSONException in the parent's own
                // checks skips its children too, because the recursion sits in the same try.
                if (node.getChilds() != null) {
                    markActionableNodes(node.getChilds(), acceptable_line_items, tripModel);
                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Works like mergeConfigNode but starts from the trip's flat list of top-level nodes. That
     * list shares node objects with the trip's trees, so copying values here updates the trees
     * that applyTripActions later walks. Nested matches are found through the children of the
     * top-level nodes that precede the first top-level match.
     */
    private void mergeNodeIntoTrip(TripModel tripModel, TRFConfigTreeModel configNode) {
        ArrayList<TRFConfigTreeModel> treeList = tripModel.getTravelConfig();
        for (int i = 0; i < treeList.size(); i++) {
            TRFConfigTreeModel treeNode = treeList.get(i);
            if (configNode.getTec_id().equals(treeNode.getTec_id())) {
                treeNode.setApprovalStatus(configNode.getApprovalStatus());
                treeNode.setTev_id(configNode.getTev_id());
                treeNode.setTec_value(configNode.getTec_value());
                treeNode.setTransaction(configNode.isTransaction());
                treeNode.setTransactionTypeAllowed(configNode.getTransactionTypeAllowed());
                treeNode.setTe_id(configNode.getTe_id());
                treeNode.setSelected(0);
                treeNode.setPolicy(configNode.getPolicy());
                treeNode.setAction_flag(configNode.isAction_flag());
                treeNode.setmBookingId(configNode.getmBookingId());
                treeNode.setPreviousApprovedAmount(configNode.getPreviousApprovedAmount());
                if (configNode.getApproved_amount() != null)
                    treeNode.setApproved_amount(configNode.getApproved_amount());
                break;
            } else {
                if (treeNode.getChilds() != null) {
                    mergeConfigNode(treeNode.getChilds(), configNode);
                }
            }
        }
    }

    /**
     * Overwrites each cycle state's total with amounts from the container history, walking states
     * in order and skipping automatic entries. The first state of a cycle takes "amount", later
     * states "approved_amount", with missing or empty read as "0". Example: history [manual A,
     * automatic B, manual C] and one cycle of two states: the first state reads A (cursor 0 to 1),
     * the second skips B and reads C, leaving the cursor at 3.
     */
    private void applyHistoryAmounts(JSONArray history) {
        for (int i = 0; i < reportSummary.getCycles().size(); i++) {
            if (history != null) {
                // An exception ends the current cycle only; the next cycle continues from wherever
                // the cursor stopped.
                try {
                    ReportSummaryWorkFlowModel.Cycle cycle = reportSummary.getCycles().get(i);
                    for (int k = 0; k < cycle.getStates().size(); k++) {
                        JSONObject current = nextNonAutoState(history);
                        autoSkipCount++;
                        if (k == 0) {
                            String amount = MelrodexUtils.jsonStringOrNull(current, "amount");
                            cycle.getStates().get(k).setTotalApprovedAmount(amount);
                        } else {
                            String amount = MelrodexUtils.jsonStringOrNull(current, "approved_amount");
                            if (amount == null || amount.isEmpty()) amount = "0";
                            cycle.getStates().get(k).setTotalApprovedAmount(amount);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Restores a user's earlier choices on an item and is skipped entirely for ad hoc TRFs. Two
     * sources are read in turn: the TRF draft's action_map under the current user's id, then
     * draftActions. An entry matches when item_id equals the item's tev_id ignoring case;
     * currency_approved_amount becomes the draft amount and a matching action sets the selected
     * index. Example: actions [Select Action, Approve, Reject] with action "Reject" select 2.
     */
    private void applyDraftSelections(TRFConfigTreeModel item) {
        if (!workFlowModel.getTrfModel().isAdhoc()) {
            // Any exception ends the method, so a malformed draft also stops draftActions from
            // being applied.
            try {if (workFlowModel.getTrfModel().getDraft() != null && !workFlowModel.getTrfModel()
                        .getDraft().isEmpty()) {
                    JSONObject draftObject = new JSONObject(workFlowModel.getTrfModel().getDraft());
                    if (draftObject.has(currentUserId)) {
                        JSONArray itemsJson = draftObject.getJSONObject(currentUserId).
                                getJSONArray("action_map");
                        for (int j = 0; j < itemsJson.length(); j++) {
                            JSONObject itemObject = itemsJson.getJSONObject(j);
                            if (itemObject.getString("item_id").equalsIgnoreCase(item.getTev_id())) {
                                if (itemObject.has("currency_approved_amount")) {
                                    item.setDraft_amount(itemObject.getString("currency_approved_amount"));
                                }
                                if (itemObject.has("action")) {
                                    String action = itemObject.getString("action");
                                    if (item.getActions() != null) {
                                        // Index 0 is the placeholder, so the search starts at 1
                                        // and a stored action never selects it.
                                        for (int k = 1; k < item.getActions().size(); k++) {
                                            if (action != null && !action.isEmpty() && action.equals(item.getActions().get(k))) {
                                                item.setSelected(k);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Applied after the draft, so for the same item these values replace the draft's.
                if (draftActions != null)
                    for (int i = 0; i < draftActions.length(); i++) {
                        JSONObject itemObject = draftActions.getJSONObject(i);
                        if (itemObject.getString("item_id").equalsIgnoreCase(item.getTev_id())) {
                            if (itemObject.has("currency_approved_amount")) {
                                item.setDraft_amount(itemObject.getString("currency_approved_amount"));
                            }
                            if (itemObject.has("action")) {
                                String action = itemObject.getString("action");
                                if (item.getActions() != null) {
                                    for (int k = 1; k < item.getActions().size(); k++) {
                                        if (action != null && !action.isEmpty() && action.equals(item.getActions().get(k))) {
                                            item.setSelected(k);
                                        }
                                    }
                                }
                            }
                        }
                    }

            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Builds the displayed timeline from a workflow object: a requestor entry, one entry per
     * non-automatic state, and a closing Recalled or Completed entry. Actors are the state's
     * pending actors joined as "A ,B". A state is pending when its action_map is "null" or "{}";
     * otherwise it is Resubmitted when the requestor is among its pending actors, else action
     * taken with the action_taken_by name when present. Any exception keeps the entries built so
     * far.
     */
    private TrackWorkFlowModel parseTrackFlow(Object parentObject) {
        TrackWorkFlowModel trackWorkFlowModel = new TrackWorkFlowModel();
        ArrayList<TrackStateModel> trackStateList = new ArrayList<>();
        try {
            JSONObject cObj = (JSONObject) parentObject;

            requestor = cObj.getJSONObject("requestor");
            TrackStateModel requestorState = new TrackStateModel();
            requestorState.setName(requestor.getString("name"));
            requestorState.setState("requestor");
            trackStateList.add(requestorState);
            JSONArray state = cObj.getJSONArray("twf_states");
            for (int j = 0; j < state.length(); j++) {
                if (!state.getJSONObject(j).getBoolean("is_automatic")) {

                    // For a twfs_id of -1 or more, max_state_id always ends equal to this state's
                    // own id, so the equality test below holds and the loop after it leaves s at
                    // 1.
                    int max_state_id;
                    if (j == 0) max_state_id = -1;
                    else max_state_id = -1;
                    if (j == 0) max_state_id = state.getJSONObject(j).getInt("twfs_id");
                    else if (max_state_id < state.getJSONObject(j).getInt("twfs_id"))
                        max_state_id = state.getJSONObject(j).getInt("twfs_id");
                    JSONArray pending_with_actors = state.getJSONObject(j).getJSONArray("pending_with_actors");
                    String actor = "";
                    boolean resubmitted = false;
                    for (int k = 0; k < pending_with_actors.length(); k++) {
                        if (requestor.has("melrodex_id"))
                            if (requestor.getString("melrodex_id").equals(pending_with_actors.getJSONObject(k).getString("melrodex_id"))) {
                                resubmitted = true;
                            }

                        if (actor.isEmpty()) {
                            actor = pending_with_actors.getJSONObject(k).getString("name");
                        } else {
                            actor += " ," + pending_with_actors.getJSONObject(k).getString("name");
                        }

                    }
                    // With s at 1, each state is inserted right after the requestor, so states
                    // appear in reverse of their order in twf_states: ids 10, 11, 12 give
                    // requestor, 12, 11, 10. The requestor entry added first is what makes index 1
                    // valid.
                    int s = 1;
                    for (int k = 0; k < state.length(); k++) {
                        if (max_state_id > state.getJSONObject(j).getInt("twfs_id")) {
                            s = k + 1;
                        }
                    }
                    //ad hoc
                    TrackStateModel trackStateModel = new TrackStateModel();
                    try {
                        if (MelrodexUtils.jsonStringOrNull(state.getJSONObject(j), "ad_hoc_state") != null) {
                            trackStateModel.setAdhoc(true);
                            JSONObject adHocState = MelrodexUtils.jsonObjectOrNull(state.getJSONObject(j), "ad_hoc_state");
                            // An ad hoc state is labelled with the ad hoc receiver when is_pending
                            // reads true, and with the ad hoc requestor otherwise.
                            JSONObject receiverObject = MelrodexUtils.jsonObjectOrNull(adHocState, MelrodexUtils.jsonBooleanOrTrue(adHocState, "is_pending") ? "ad_hoc_receiver" : "ad_hoc_requestor");
                            String adhoc_name = MelrodexUtils.jsonStringOrNull(receiverObject, "name");
                            trackStateModel.setmAdhocName(adhoc_name);
                        }
                    } catch (Exception e) {
                    }
                    if (max_state_id == state.getJSONObject(j).getInt("twfs_id")) {

                        if (state.getJSONObject(j).getString("action_map").equals("null") || state.getJSONObject(j).getString("action_map").equals("{}")) {
                            trackStateModel.setName(actor);
                            trackStateModel.setState("pending");
                        } else {
                            JSONObject actionObject = state.getJSONObject(j).getJSONObject("action_taken_by");
                            if (actionObject.has("name")) trackStateModel.setName(actionObject.getString("name"));
                            else trackStateModel.setName(actor);
                            if (resubmitted) trackStateModel.setState("Resubmitted");
                            else trackStateModel.setState("action taken");
                        }
                    } else {
                        trackStateModel.setName(actor);
                        if (resubmitted) trackStateModel.setState("Resubmitted");
                        else trackStateModel.setState("action taken");
                    }
                    // States with actions always appear; states with no actions appear only while
                    // the workflow is not completed, so a completed timeline drops untouched
                    // states.
                    if (!state.getJSONObject(j).getString("action_map").equals("null") && !state.getJSONObject(j).getString("action_map").equals("{}")) {
                        trackStateList.add(s, trackStateModel);
                    } else if (!cObj.getBoolean("is_completed"))
                        trackStateList.add(s, trackStateModel);
                }

                // The closing entry is added at the last array index even when that state is
                // automatic; Recalled wins over Completed.
                if (j == state.length() - 1) {

                    TrackStateModel closingState = new TrackStateModel();
                    if (cObj.getBoolean("is_recalled")) {
                        closingState.setName("");
                        closingState.setState("Recalled");
                        trackStateList.add(closingState);
                    } else if (cObj.getBoolean("is_completed")) {

                        closingState.setName("");
                        closingState.setState("Completed");
                        trackStateList.add(closingState);
                    }
                }
            }

            // hasTrackStates and hideProgress follow whenever the requestor entry was built, since
            // that entry alone makes the list non-empty.
            if (trackStateList.size() > 0) {
                hasTrackStates = true;
                view.hideProgress();
            }
            trackWorkFlowModel.setCycles(trackStateList);
        } catch (Exception e) {
            trackWorkFlowModel.setCycles(trackStateList);
        }
        return trackWorkFlowModel;
    }

    /**
     * Applies the same timeline rules as parseTrackFlow to a history workflow, with two
     * differences. The requestor entry and the resubmitted test use the requestor field from the
     * main workflow; if that field is still null, the caught exception leaves an empty list.
     * hasTrackStates is not touched. twf_id is read in its own try, so the dedupe in code 167
     * still gets an id when the states fail to parse.
     */
    private TrackWorkFlowModel parseHistoryFlow(Object parentObj) {
        TrackWorkFlowModel trackWorkFlowModel = new TrackWorkFlowModel();
        ArrayList<TrackStateModel> trackStateList = new ArrayList<>();
        try {
            JSONObject cObj = (JSONObject) parentObj;
            TrackStateModel requestorState = new TrackStateModel();
            if (requestor.has("name"))
                requestorState.setName(requestor.getString("name"));
            requestorState.setState("requestor");
            trackStateList.add(requestorState);
            JSONArray state = cObj.getJSONArray("twf_states");
            for (int j = 0; j < state.length(); j++) {
                if (!state.getJSONObject(j).getBoolean("is_automatic")) {

                    int max_state_id;
                    if (j == 0) max_state_id = -1;
                    else max_state_id = -1;
                    if (j == 0) max_state_id = state.getJSONObject(j).getInt("twfs_id");
                    else if (max_state_id < state.getJSONObject(j).getInt("twfs_id"))
                        max_state_id = state.getJSONObject(j).getInt("twfs_id");
                    JSONArray pending_with_actors = state.getJSONObject(j).getJSONArray("pending_with_actors");
                    String actor = "";
                    boolean resubmitted = false;
                    for (int k = 0; k < pending_with_actors.length(); k++) {
                        if (requestor.has("melrodex_id"))
                            if (requestor.getString("melrodex_id").equals(pending_with_actors.getJSONObject(k).getString("melrodex_id"))) {
                                resubmitted = true;
                            }

                        if (actor.isEmpty()) {
                            actor = pending_with_actors.getJSONObject(k).getString("name");
                        } else {
                            actor += " ," + pending_with_actors.getJSONObject(k).getString("name");
                        }

                    }
                    int s = 1;
                    for (int k = 0; k < state.length(); k++) {
                        if (max_state_id > state.getJSONObject(j).getInt("twfs_id")) {
                            s = k + 1;
                        }
                    }
                    //ad hoc
                    TrackStateModel trackStateModel = new TrackStateModel();
                    try {
                        if (MelrodexUtils.jsonStringOrNull(state.getJSONObject(j), "ad_hoc_state") != null) {
                            trackStateModel.setAdhoc(true);
                            JSONObject adHocState = MelrodexUtils.jsonObjectOrNull(state.getJSONObject(j), "ad_hoc_state");
                            JSONObject receiverObject = MelrodexUtils.jsonObjectOrNull(adHocState, MelrodexUtils.jsonBooleanOrTrue(adHocState, "is_pending") ? "ad_hoc_receiver" : "ad_hoc_requestor");
                            String adhoc_name = MelrodexUtils.jsonStringOrNull(receiverObject, "name");
                            trackStateModel.setmAdhocName(adhoc_name);
                        }
                    } catch (Exception e) {
                    }

                    if (max_state_id == state.getJSONObject(j).getInt("twfs_id")) {

                        if (state.getJSONObject(j).getString("action_map").equals("null") || state.getJSONObject(j).getString("action_map").equals("{}")) {
                            trackStateModel.setName(actor);
                            trackStateModel.setState("pending");
                        } else {
                            JSONObject actionObject = state.getJSONObject(j).getJSONObject("action_taken_by");
                            if (actionObject.has("name"))
                                trackStateModel.setName(actionObject.getString("name"));
                            else trackStateModel.setName(actor);
                            if (resubmitted) trackStateModel.setState("Resubmitted");
                            else trackStateModel.setState("action taken");
                        }
                    } else {
                        trackStateModel.setName(actor);
                        if (resubmitted) trackStateModel.setState("Resubmitted");
                        else trackStateModel.setState("action taken");
                    }
                    if (!state.getJSONObject(j).getString("action_map").equals("null") && !state.getJSONObject(j).getString("action_map").equals("{}")) {
                        trackStateList.add(s, trackStateModel);
                    } else if (!cObj.getBoolean("is_completed"))
                        trackStateList.add(s, trackStateModel);
                }

                if (j == state.length() - 1) {

                    TrackStateModel closingState = new TrackStateModel();
                    if (cObj.getBoolean("is_recalled")) {
                        closingState.setName("");
                        closingState.setState("Recalled");
                        trackStateList.add(closingState);
                    } else if (cObj.getBoolean("is_completed")) {

                        closingState.setName("");
                        closingState.setState("Completed");
                        trackStateList.add(closingState);
                    }
                }
            }

            trackWorkFlowModel.setCycles(trackStateList);

        } catch (Exception e) {
            trackWorkFlowModel.setCycles(trackStateList);
        }
        try {

            JSONObject cObj = (JSONObject) parentObj;
            trackWorkFlowModel.setTwf_id(cObj.getString("twf_id"));
        } catch (Exception e) {

        }
        return trackWorkFlowModel;
    }

    /**
     * Must run before any other call: it sets the view, user and mode and creates the model and
     * lists. Only mode "2" creates cityAdmins, trfConfigs, travelExpenses and actionItemIds; in
     * other modes they are not created here.
     */
    @Override
    public void init(String mode, TrfWorkflowCallbacks trfWorkflowCallbacks, String currentUserId) {
        this.currentUserId = currentUserId;
        this.mode = mode;
        view = trfWorkflowCallbacks;
        workFlowModel = new WorkFlowModel();
        allActions = new ArraySet<>();
        trackWorkFlows = new ArrayList<>();
        if (mode.equalsIgnoreCase("2")) {
            cityAdmins = new ArrayList<>();
            trfConfigs = new ArrayList<>();
            travelExpenses = new ArrayList<>();
            actionItemIds = new ArrayList<>();
        }
        requestorFlow = new TrackWorkFlowModel();
    }

    @Override
    public ArrayList<TrackWorkFlowModel> getTrackWorkFlows() {
        return trackWorkFlows;
    }

    @Override
    public boolean canAddExpense() {
        return addExpense;
    }

    @Override
    public ReportSummaryWorkFlowModel getReportSummary() {
        return reportSummary;
    }

    @Override
    public boolean isSplitAllowed() {
        return splitAllowed;
    }

    @Override
    public ArrayList<CityAdminModel> getCityAdmins() {
        return cityAdmins;
    }

    @Override
    public boolean isAmountEditable() {
        return partApproval;
    }

    @Override
    public ArrayList<String> getActionItemIds() {
        return actionItemIds;
    }

    /**
     * Stores the array as draftActions, which applyDraftSelections applies over the TRF draft.
     */
    @Override
    public void setComments(JSONArray comments) {
        this.draftActions = comments;
    }

    /**
     * Null until a load sets requestor, or when requestor has no melrodex_id.
     */
    @Override
    public String getRequestorId() {
        String name = null;
        if (requestor != null) {
            if (requestor.has("melrodex_id")) {
                try {
                    name = requestor.getString("melrodex_id");
                } catch (JSONException ignored) {
                }
            }
        }
        return name;
    }

    /**
     * Returns the history entry at autoSkipCount, first moving the cursor past each entry whose
     * twfs is_automatic reads true. The returned entry itself is not passed; the caller advances
     * the cursor. An index past the end yields null, and an entry without a twfs object is
     * returned as it is.
     */
    JSONObject nextNonAutoState(JSONArray jsonArray) {
        JSONObject current = null;
        try {
            current = jsonArray.getJSONObject(autoSkipCount);
            boolean is_automatic_ = MelrodexUtils.jsonBooleanOrTrue(current.getJSONObject("twfs"), "is_automatic");
            if (is_automatic_) {
                autoSkipCount++;
                current = nextNonAutoState(jsonArray);

            }
        } catch (Exception ignored) {
        }
        return current;
    }

    @Override
    public boolean canEdit() {
        return canEdit;
    }

    @Override
    public JSONArray getSelectedActions() {
        return selectedActions;
    }

    @Override
    public boolean canEditBehalf() {
        return editExpenseBehalf;
    }

    /**
     * ANDs show into canEdit, so a false is never undone by a later true, then asks the activity
     * to rebuild its options menu for the new state.
     */
    @Override
    public void updateEditable(boolean show) {
        canEdit = canEdit && show;
        activity.invalidateOptionsMenu();
    }

    @Override
    public String getRequestorName() {
        String name = null;
        if (requestor != null) {
            if (requestor.has("name")) {
                try {
                    name = requestor.getString("name");
                } catch (JSONException ignored) {
                }
            }
        }
        return name;
    }

    @Override

    public boolean isEmpAsActor() {
        return empAsActor;
    }

    @Override
    public WorkFlowModel getTrfDetail() {
        return workFlowModel;
    }

    @Override
    public String getTwfId() {
        return twfId;
    }

    @Override
    public String getCurrentStateId() {
        return currentStateId;
    }

    /**
     * Both requests answer under code 12321; loadPdf only picks which request is sent. twfId is
     * kept as historyId for the error log.
     */
    @Override
    public void loadWorkflow(String twfId, boolean loadPdf) {
        this.historyId = twfId;
        if (loadPdf) {
            new ResourceDetailsRequest(activity, this, twfId, 12321, mode);
        } else {
            new WorkflowTrackRequest(activity, this, twfId, 12321);
        }
    }

    /**
     * Parses config entries into field models and sorts them by ordering_value ascending, e.g.
     * positions 3, 1, 2 come back as 1, 2, 3. Null or empty input gives an empty list. A
     * JSONException stops parsing but keeps the fields already added, and the failing entry is
     * dropped, since it is added only after all its reads.
     */
    public ArrayList<TRFConfigFieldModel> parseConfigFields(JSONArray configArray) {
        ArrayList<TRFConfigFieldModel> remainingFields = new ArrayList<>();
        try {
            if (configArray != null) if (configArray.length() > 0) {
                JSONArray array = new JSONArray();
                for (int i = 0; i < configArray.length(); i++) {

                    TRFConfigFieldModel config = new TRFConfigFieldModel();
                    final JSONObject details = configArray.getJSONObject(i);
                    config.setValueType(details.getString("value_type"));
                    config.setName(details.getString("name"));
                    config.setMandate(details.getBoolean("is_mandatory"));
                    array.put(details.getString("name"));
                    config.setId(details.getString("id"));

                    // Sub-fields stay raw JSON here; buildConfigTree and attachChildConfigs parse
                    // them when building the tree.
                    if (details.has("config"))
                        config.setTrfConfigFieldModels(details.getJSONArray("config"));
                    // An empty "values" string means no value list; an absent key makes getString
                    // throw, which ends the parse.
                    if (!details.getString("values").equals(""))
                        config.setValues(details.getJSONArray("values"));
                    if (details.has("ordering_value")) {
                        config.setOrderingPos(details.getInt("ordering_value"));
                    }
                    remainingFields.add(config);
                }

            }
        } catch (JSONException ignored) {
        }
        Collections.sort(remainingFields, new Comparator<TRFConfigFieldModel>() {

            @Override
            public int compare(TRFConfigFieldModel o1, TRFConfigFieldModel o2) {
                return o1.getOrderingPos() - o2.getOrderingPos();
            }
        });
        return remainingFields;
    }

    public void setDownloadPdf(boolean downloadPdf) {
        this.downloadPdf = downloadPdf;
    }

    /**
     * Built fresh from the requestor JSON on each call, so changes to the returned object do not
     * reach the controller.
     */
    @Override
    public EmployeeModel getRequestorEmployee() {
        EmployeeModel employeeModel = new EmployeeModel();
        employeeModel.setEmployee_id(MelrodexUtils.jsonStringOrNull(requestor, "melrodex_id"));
        employeeModel.setEmployee_name(MelrodexUtils.jsonStringOrNull(requestor, "name"));
        employeeModel.setEmail_id(MelrodexUtils.jsonStringOrNull(requestor, "email_id"));
        employeeModel.setMobile_num(MelrodexUtils.jsonStringOrNull(requestor, "mobile_number"));
        return employeeModel;
    }

    /**
     * Answered under code 13, which replaces trfConfigs; loadTrfFlow builds each trip's trees from
     * that list, so trees are empty unless the configs were loaded first.
     */
    @Override
    public void loadTravelConfigs() {
        new TravelConfigLoader(activity, this, 13, "");
    }

    @Override
    public boolean isEditExpenseAll() {
        return editExpenseAll;
    }

    @Override
    public boolean isCompleted() {
        return completed;
    }

    @Override
    public boolean isDownloadPdf() {
        return downloadPdf;
    }

    // 1: all selections collected, 0: an approved amount is missing,
    // 2: fewer selections than pending items, 3: error while building
    @Override
    public int validateSelectedActions() {
        // Rebuilt on each call, so an early return leaves only the entries added before it.
        selectedActions = new JSONArray();

        // A count check only: the view's form data must hold at least as many entries as there are
        // pending ids, whichever keys they are. Example: ids [a, b], form data {a: Approve, b:
        // Reject} and approved amounts {a: "50"} build [{item_id a, action Approve,
        // currency_approved_amount 50}, {item_id b, action Reject}] and return 1.
        if (actionItemIds.size() <= view.getFormData().size()) {

            for (int i = 0; i < actionItemIds.size(); i++) {
                try {
                    JSONObject action_tem = new JSONObject();
                    action_tem.put("item_id", actionItemIds.get(i));
                    action_tem.put("action", view.getFormData().get(actionItemIds.get(i)));
                    if (view.getApprovedAmounts().containsKey(actionItemIds.get(i))) {

                        // An amount still held as a JSONObject counts as missing, as does an empty
                        // string; ids with no amount entry pass with no amount field.
                        if (view.getApprovedAmounts().get(actionItemIds.get(i)) instanceof JSONObject) {
                            return 0;
                        } else if (view.getApprovedAmounts().get(actionItemIds.get(i)) instanceof String) {
                            if (!((String) view.getApprovedAmounts().get(actionItemIds.get(i))).isEmpty())
                                action_tem.put("currency_approved_amount", view.getApprovedAmounts().get(actionItemIds.get(i)));
                            else return 0;
                        }
                    }
                    selectedActions.put(action_tem);
                } catch (Exception e) {
                    return 3;
                }
            }
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public JSONArray collectSelectedActions() {
        JSONArray formData = new JSONArray();
        try {
            for (int i = 0; i < actionItemIds.size(); i++) {
                JSONObject selectedAction = new JSONObject();
                if (view.getFormData().containsKey(actionItemIds.get(i)) || view.getApprovedAmounts().containsKey(actionItemIds.get(i))) {
                    selectedAction.put("item_id", actionItemIds.get(i));
                    if (view.getFormData().containsKey(actionItemIds.get(i))) {
                        selectedAction.put("action", view.getFormData().get(actionItemIds.get(i)));
                    }
                    if (view.getApprovedAmounts().containsKey(actionItemIds.get(i))) {
                        String amount = null;
                        Object approved_amount = view.getApprovedAmounts().get(actionItemIds.get(i));
                        if (approved_amount instanceof String) {
                            if (!((String) approved_amount).isEmpty()) {
                                amount = (String) view.getApprovedAmounts().get(actionItemIds.get(i));

                                selectedAction.put("currency_approved_amount", amount);
                            }
                        } else if (approved_amount instanceof JSONObject) {
                            // The object is read through its text form; getString throws when
                            // "money" is absent, which ends the loop.
                            JSONObject amount_JSON = new JSONObject(String.valueOf(approved_amount));

                            amount = amount_JSON.getString("money");

                            if (amount != null && !amount.isEmpty()) {
                                selectedAction.put("currency_approved_amount", amount);
                            }
                        }
                    }
                    formData.put(selectedAction);
                }
            }
        } catch (Exception e) {
        }
        return formData;
    }

    @Override
    public void loadComments() {
        // Answered under code 137 for the current twfId; onItemChanged stores the result as
        // comments and checks it against the mandatory rules.
        new CommentCallback(activity, this, 7, twfId, null, 137);
    }

    /**
     * Checks the mandatory-comment rules in comments_meta_data against the loaded comments and
     * returns true only if all three checks pass; when comments are not mandatory it returns true
     * at once. Container: when the container flag reads true, a report-level comment (one with no
     * input_line_item) by the current user is required. Specific and violated actions: each
     * transaction whose action is listed needs a comment by the current user whose input_line_item
     * equals its txn id; for violated actions this applies only to transactions with a policy
     * error.
     */
    @Override
    public boolean checkMandatoryComments(boolean showError) {
        boolean commentOk = true, allvoilatedCommented = true;
        if (commentsMandatory) {
            boolean containerComment;
            boolean container = MelrodexUtils.jsonBooleanOrTrue(commentsMetaData, "container");

            JSONArray specific = MelrodexUtils.jsonArrayOrNull(commentsMetaData, "specific_actions");
            JSONArray violated = MelrodexUtils.jsonArrayOrNull(commentsMetaData, "violated_actions");
            if (container) {
                if (comments != null) {
                    if (comments.length() > 0) {
                        containerComment = false;
                        // only the first container level comment is checked
                        for (int i = 0; i < comments.length(); i++) {
                            try {
                                JSONObject commentJObj = comments.getJSONObject(i);
                                String transaction_id = MelrodexUtils.jsonStringOrNull(commentJObj, "input_line_item");
                                // The first comment without input_line_item decides the container
                                // check and ends the scan; it passes only when its creator's
                                // melrodex_id equals the current user, ignoring case.
                                if (transaction_id == null) {
                                    if (MelrodexUtils.jsonObjectOrNull(commentJObj, "created_by").getString("melrodex_id")
                                            .equalsIgnoreCase(currentUserId)) {
                                        containerComment = true;
                                        workFlowModel.getReportModel().setCommented(true);
                                    }
                                    break;
                                }
                            } catch (Exception ignored) {
                                continue;
                            }
                            // Reached only for line-level comments, which keep the container check
                            // failing until a report-level comment is found; unreadable entries
                            // skip this step through continue.
                            try {
                                workFlowModel.getReportModel().setCommented(false);
                            } catch (Exception ignored) {
                            }
                            containerComment = false;
                        }
                    } else {
                        workFlowModel.getReportModel().setCommented(false);
                        containerComment = false;
                    }
                } else {
                    containerComment = false;
                }
            } else {
                // With the container flag off, the report-level check counts as met.
                containerComment = true;
                workFlowModel.getReportModel().setCommented(true);

            }
            view.showEmptyState();
            if (specific != null) {
                if (specific.length() > 0) {
                    commentOk = true;
                    // Example: specific ["reject"], T1 with action Reject and a user comment on
                    // T1's txn id, T2 with action Approve. T1 matches and is commented, T2 matches
                    // no listed action and passes, so commentOk stays true. A single matching
                    // transaction without such a comment makes commentOk false for the whole
                    // report.
                    for (int i = 0; i < workFlowModel.getReportModel().getTransactionModels().size(); i++) {

                        TransactionModelNew transactionModel = workFlowModel.getReportModel().getTransactionModels()
                                .get(i);

                        int from_transaction_id = 0;
                        boolean has_specific = false;
                        for (int j = 0; j < specific.length(); j++) {

                            try {
                                String approval_status = specific.getString(j);
                                if (transactionModel.getAction() != null && transactionModel.getAction()
                                        .equalsIgnoreCase(approval_status)) {
                                    has_specific = true;
                                    if (comments != null && comments.length() > 0) {
                                        for (int k = 0; k < comments.length(); k++) {
                                            try {
                                                JSONObject commentJObj = comments.getJSONObject(k);
                                                String transaction_id = MelrodexUtils.jsonStringOrNull(commentJObj
                                                        , "input_line_item");
                                                String createdBy = MelrodexUtils.jsonObjectOrNull(commentJObj
                                                        , "created_by")
                                                        .getString("melrodex_id");
                                                if (transaction_id != null)
                                                    if (transaction_id.equalsIgnoreCase(transactionModel.getTxn_id()) && createdBy.equalsIgnoreCase(currentUserId)) {
                                                        from_transaction_id = 1;//txn level
                                                    }
                                            } catch (JSONException | NullPointerException ignored) {
                                            }
                                        }


                                    }
                                    has_specific = true;

                                }

                            } catch (JSONException e) {
                                // A non-string entry in specific_actions ends the scan for this
                                // transaction.
                                break;
                            }
                        }

                        if (!has_specific) {
                            from_transaction_id = 1;

                        }
                        if (commentOk && from_transaction_id == 1) {
                            commentOk = true;
                        } else
                            commentOk = false;
                        transactionModel.setCommented(from_transaction_id == 1);
                    }

                }
            }
            view.hideEmptyState();
            // Same comment test for transactions that carry a policy error and whose action is
            // listed in violated_actions; other transactions pass. A transaction is marked
            // commented here only while commentOk from the specific check is still true, and
            // marked not commented when it fails this check.
            if (violated != null) {
                if (violated.length() > 0) {
                    allvoilatedCommented = true;
                    for (int i = 0; i < workFlowModel.getReportModel().getTransactionModels().size(); i++) {

                        TransactionModelNew transactionModel = workFlowModel.getReportModel().getTransactionModels()
                                .get(i);

                        int from_transaction_id = 0;
                        boolean has_policy = false, has_specific_voilting = false;
                        if (transactionModel.getPolicyError() != null) {
                            has_policy = true;
                            for (int j = 0; j < violated.length(); j++) {
                                try {
                                    String policyError = violated.getString(j);
                                    if (policyError != null && transactionModel.getAction() != null) {
                                        if (transactionModel.getAction().equalsIgnoreCase(policyError)) {
                                            try {
                                                if (comments != null && comments.length() > 0) {
                                                    for (int k = 0; k < comments.length(); k++) {
                                                        try {
                                                            JSONObject commentJObj = comments.getJSONObject(k);
                                                            String transaction_id = MelrodexUtils.jsonStringOrNull(commentJObj
                                                                    , "input_line_item");
                                                            String createdBy = MelrodexUtils.jsonObjectOrNull(commentJObj
                                                                    , "created_by")
                                                                    .getString("melrodex_id");
                                                            if (transaction_id != null)
                                                                if (transaction_id.equalsIgnoreCase(transactionModel.getTxn_id()) && createdBy.equalsIgnoreCase(currentUserId)) {
                                                                    from_transaction_id = 1;//txn level
                                                                }
                                                        } catch (JSONException | NullPointerException ignored) {
                                                        }
                                                    }


                                                }
                                                has_specific_voilting = true;
                                                break;
                                            } catch (Exception ignored) {
                                            }
                                            has_specific_voilting = true;
                                            break;
                                        }

                                    }
                                } catch (Exception e) {
                                    break;
                                }
                            }
                        }
                        if (!has_policy)
                            from_transaction_id = 1;

                        if (!has_specific_voilting)
                            from_transaction_id = 1;
                        if (allvoilatedCommented && from_transaction_id == 1) {
                            allvoilatedCommented = true;
                        } else
                            allvoilatedCommented = false;
                        if (from_transaction_id == 1) {
                            if (commentOk)
                                transactionModel.setCommented(true);

                        } else
                            transactionModel.setCommented(false);
                    }

                }

            }
            view.hideEmptyState();
            // When messages are asked for, the report-level message takes priority over the
            // transaction message; the view shows it through setSearchText.
            if (showError)

                if (!containerComment) {
                    view.setSearchText("This report needs a comment to continue in the workflow.");
                } else if (!commentOk || !allvoilatedCommented) {
                    view.setSearchText("Transactions with highlighted comment icons are mandatory.");
                }
            return commentOk && containerComment && allvoilatedCommented;
        }
        return true;
    }

    /**
     * True once the current user was found among the pending actors of the latest state.
     */
    @Override
    public boolean isActor() {
        return currentUserId != null && currentUserId.equals(matchedActorId);
    }

    /**
     * A completed workflow is only shown as history.
     */
    @Override
    public boolean isHistory() {
        return completed;
    }

    /**
     * Only a pending actor comments on the items.
     */
    @Override
    public boolean canComment() {
        return isActor();
    }

    @Override
    public boolean isRecallAllowed() {
        return recalled;
    }

    @Override
    public boolean isConfirmationNeeded() {
        return confirmationNeeded;
    }

    @Override
    public String getMaxStateId() {
        return maxStateId;
    }

    /**
     * Single entry point for every request answer, dispatched by the code given when the request
     * was sent.
     */
    @Override
    public void onItemChanged(Object response, int REQUEST_TYPE) {
        switch (REQUEST_TYPE) {
            case 12321:
                if (((ApiResponse) response).getStatusCode() == 200) {
                    try {
                        JSONObject jsonObject = null;
                        // The main answer may be an object or an array; when object parsing fails,
                        // the first array element is used.
                        try {
                            jsonObject = new JSONObject(((ApiResponse) response).getResponseBody());
                        } catch (JSONException e) {
                            JSONArray jsonArray = new JSONArray(((ApiResponse) response).getResponseBody());
                            jsonObject = jsonArray.getJSONObject(0);
                        }

                        // Mode "1" treats an empty object as no data. Mode "2" refreshes the view
                        // right after parsing, while the report and money paths refresh from the
                        // later state-settings answer.
                        if (mode.equalsIgnoreCase("1")) {
                            if (jsonObject.keys().hasNext()) {
                                loadReportFlow(jsonObject);
                            } else {
                                view.showNoData();
                            }
                        } else if (mode.equalsIgnoreCase("2")) {
                            loadTrfFlow(jsonObject);
                            view.updateView();


                        } else {
                            loadRequestMoneyFlow(jsonObject);
                        }

                    } catch (Exception e) {
                        // Any exception from parsing is logged rather than shown; the view is only
                        // sent showProgress.
                        view.showProgress();
                        MelrodexUtils.logCrashlyticsException(e);
                    }
                } else {
                    // A non-200 answer is logged with historyId and mode joined, and the view gets
                    // a generic message and a reset.
                    MelrodexUtils.logCrashlyticsEvent(6, historyId + mode, ((ApiResponse) response).getMessage(), null);
                    view.showProgress();
                    view.setSearchText("Something went wrong");
                    view.reset();
                }

                break;
            case 13:
                // Replaces trfConfigs with one model per header config; the id text is parsed as a
                // Double, and each config's fields come back sorted by ordering_value. On a
                // JSONException the list keeps the configs added before the failure, and
                // onConfigsLoaded is not called.
                if (((ApiResponse) response).getStatusCode() == 200) {
                    try {
                        JSONArray array = new JSONArray(((ApiResponse) response).getResponseBody());
                        trfConfigs.clear();
                        for (int i = 0; i < array.length(); i++) {
                            TRFConfigModel configModel = new TRFConfigModel();
                            JSONObject jsonObject = array.getJSONObject(i);
                            configModel.setConfigName(jsonObject.getString("header_config_name"));
                            configModel.setId(Double.valueOf(jsonObject.getString("id")));
                            ArrayList<TRFConfigFieldModel> remainingFields = new ArrayList<>();
                            remainingFields = parseConfigFields(jsonObject.getJSONArray("config"));
                            configModel.setConfigs(remainingFields);
                            trfConfigs.add(configModel);
                        }
                        view.onConfigsLoaded();
                    } catch (JSONException ignored) {
                        MelrodexUtils.logCrashlyticsEvent(6, "TRF_CONFIG", ((ApiResponse) response).getResponseBody(), null);
                    }
                } else {
                    view.showProgress();
                    view.reset();
                    view.setSearchText("No configuration found");
                }
                break;
            case 573:
                // State settings for the current state. getBoolean throws on a missing key, which
                // skips every later setting and logs the body; only is_confirmation_needed uses
                // optBoolean and reads false when absent. The rest depends on mode: travel
                // requests mark actionable items, reports request comments and mark transaction
                // actions while canEdit holds, and money requests set editability from the actor
                // match and add the actions allowed for the container status.
                if (((ApiResponse) response).getStatusCode() == 200) {
                    try {
                        JSONObject cObj = new JSONObject(((ApiResponse) response).getResponseBody());
                        editExpenseBehalf = cObj.getBoolean("edit_expense_behalf");
                        editExpenseAll = cObj.getBoolean("edit_expense_all");
                        addExpense = cObj.getBoolean("add_expense");
                        partApproval = cObj.getBoolean("is_part_approval");
                        recalled = cObj.getBoolean("is_recall");
                        setDownloadPdf(cObj.getBoolean("is_download_pdf"));
                        splitAllowed = cObj.getBoolean("is_split_allowed");
                        confirmationNeeded = cObj.optBoolean("is_confirmation_needed");
                        view.setEditable(recalled);
                        cObj.getBoolean("is_adhoc");
                        commentsMandatory = cObj.getBoolean("comments_mandatory");
                        commentsMetaData = MelrodexUtils.jsonObjectOrNull(cObj, "comments_meta_data");
                        if (mode.equalsIgnoreCase("2")) {
                            applyTripActions(cObj);
                            view.showProgress();

                        } else {
                            if (mode.equalsIgnoreCase("1")) {
                                loadComments();
                                if (canEdit) {
                                    // The inner map is passed here, whereas applyTripActions
                                    // receives the whole settings object and reads the map itself.
                                    applyTransactionActions(cObj.getJSONObject("acceptable_line_items"));
                                }
                            } else {

                                if (currentUserId.equals(matchedActorId)) {
                                    updateEditable(true);
                                } else {
                                    updateEditable(false);
                                }
                                // container_status names the key in acceptable_line_items whose
                                // actions apply to the whole request; each of those actions is
                                // appended to the view's container action list.
                                String container_status = cObj.getString("container_status");
                                JSONArray jsonArray = MelrodexUtils.jsonArrayOrNull(cObj.getJSONObject("acceptable_line_items"), container_status);
                                if (jsonArray != null) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        view.getContainerActions().add(jsonArray.getString(i));

                                    }

                                }
                                view.hideEmptyState();
                            }
                            view.updateView();

                        }

                        activity.invalidateOptionsMenu();

                    } catch (Exception e) {
                        MelrodexUtils.logCrashlyticsEvent(6, "STATE_SETTING", ((ApiResponse) response).getResponseBody(), null);
                    }
                } else {
                    MelrodexUtils.logCrashlyticsEvent(6, "STATE_SETTING", ((ApiResponse) response).getResponseBody(), null);
                    view.setSearchText(((ApiResponse) response).getMessage());
                    view.reset();
                    view.showProgress();
                }
                break;
            case 167:
                // History workflows: each element becomes a timeline through parseHistoryFlow and
                // is appended unless a flow with the same twf_id is already listed, so repeated
                // answers add nothing new. An exception stops the loop and keeps the flows added
                // so far.
                if (((ApiResponse) response).getStatusCode() == 200) {
                    try {
                        JSONArray array = new JSONArray(((ApiResponse) response).getResponseBody());
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject resourceObject;
                            resourceObject = array.getJSONObject(i);
                            TrackWorkFlowModel trackWorkFlowModel = parseHistoryFlow(resourceObject);
                            boolean add = true;
                            for (int j = 0; j < trackWorkFlows.size(); j++) {
                                if (trackWorkFlowModel.getTwf_id().equals(trackWorkFlows.get(j).getTwf_id())) {
                                    add = false;
                                }
                            }
                            if (add) trackWorkFlows.add(trackWorkFlowModel);
                        }
                    } catch (Exception e) {
                        MelrodexUtils.logCrashlyticsEvent(6, "TrackWorkFlow", ((ApiResponse) response).getResponseBody(), null);
                    }
                }
                break;
            case 180:
                ApiResponse tripDataResponse = (ApiResponse) response;
                // Stores the trip_data text on the report when present; this request is sent only
                // when the report links a TRF.
                if (tripDataResponse.getStatusCode() == 200) {
                    try {
                        JSONObject cObj = new JSONObject(tripDataResponse.getResponseBody());
                        if (cObj.has("trip_data")) {
                            workFlowModel.getReportModel().setTripDeatils(cObj.getString("trip_data"));
                        }
                    } catch (Exception e) {
                        MelrodexUtils.logCrashlyticsEvent(6, "TRIP_DATA", ((ApiResponse) response).getResponseBody(), null);
                    }
                } else {
                    MelrodexUtils.logCrashlyticsEvent(6, "TRIP_DATA", ((ApiResponse) response).getMessage(), null);
                    view.setSearchText(tripDataResponse.getMessage());
                }
                break;

            case 183:
                ApiResponse historyResponse = (ApiResponse) response;
                // buildApprovalCycles must run first, because applyHistoryAmounts walks the cycles
                // it stores and overwrites their amounts with history values.
                if (historyResponse.getStatusCode() == 200) {
                    try {
                        JSONObject cObj = new JSONObject(historyResponse.getResponseBody());
                        JSONArray container_history = MelrodexUtils.jsonArrayOrNull(cObj, "container_history");
                        buildApprovalCycles(twfStates, reportObject);
                        applyHistoryAmounts(container_history);
                    } catch (JSONException | NullPointerException e) {
                        MelrodexUtils.logCrashlyticsEvent(6, "WORKFLOW_HISTORY", historyResponse.getResponseBody(), null);
                    }
                }
                break;

            case 137:
                ApiResponse commResponse = (ApiResponse) response;
                // Stores the comments, refreshes the commented flags without showing messages, and
                // sets editability by whether the current user was matched as a pending actor.
                if (commResponse.getStatusCode() == 200) {
                    try {
                        comments = new JSONArray(commResponse.getResponseBody());
                        checkMandatoryComments(false);
                        if (currentUserId.equals(matchedActorId)) {
                            updateEditable(true);
                        } else {
                            updateEditable(false);
                        }

                    } catch (JSONException | NullPointerException e) {
                        MelrodexUtils.logCrashlyticsEvent(6, "COMMENTS", commResponse.getResponseBody(), null);
                    }

                } else {
                    // When comments fail to load, editability is still set from the actor match
                    // unless comments are mandatory, in which case the screen shows an error and
                    // resets.
                    if (!commentsMandatory) {
                        if (currentUserId.equals(matchedActorId)) {
                            updateEditable(true);
                        } else {
                            updateEditable(false);
                        }
                    } else {
                        view.setSearchText(activity.getResources().getString(R.string.something_went_wrong));
                        view.reset();
                    }
                    MelrodexUtils.logCrashlyticsEvent(6, "COMMENTS", commResponse.getMessage(), null);
                }
                view.showProgress();
                view.hideEmptyState();

                break;

            default:
                // the request type is the server index of the trip whose modification details were loaded
                ApiResponse modificationResponse = (ApiResponse) response;
                if (modificationResponse.getStatusCode() == 200) {
                    try {
                        // The trip whose tr_id was requested under REQUEST_TYPE receives the
                        // modification details and is flagged as modified. An unknown code or a
                        // bad body is ignored.
                        String deltaTrId = deltaTripIds.get(REQUEST_TYPE);
                        for (TripModel deltaTrip : workFlowModel.getTrfModel().getTrips()) {
                            if (deltaTrip.getTr_id().equals(deltaTrId)) {
                                deltaTrip.setModificationDetailObject(new JSONObject(modificationResponse.getResponseBody()));
                                deltaTrip.setModified(true);
                                view.hideEmptyState();
                                break;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                break;

        }
    }

    @Override
    public boolean hasTrackStates() {
        return hasTrackStates;
    }

    @Override
    public ArrayList<TravelExpense> getExpenses() {
        return travelExpenses;
    }

    /**
     * Money-request path: fills a RequestMoney from the workflow object and its first line item,
     * picks the state with the highest twfs_id, builds the timeline, then requests state settings
     * (573) and history (167). A JSONException in the first block is logged and ends the method
     * before any timeline or request.
     */
    void loadRequestMoneyFlow(JSONObject object) {
        RequestMoney requestMoney;
        ArrayList<TrackStateModel> trackStateList;
        try {
            JSONObject lineItems = object.getJSONArray("line_items_data").getJSONObject(0);

            completed = MelrodexUtils.jsonBooleanOrTrue(object, "is_completed");
            ArrayList<RequestMoney> requestMonies = new ArrayList<>();
            requestMonies.addAll(RequestMoney.getMoneyRequest(new JSONArray().put(object)));
            // getMoneyRequest is given a one-element array holding the object, and its first
            // result is the model used from here on.
            requestMoney = requestMonies.get(0);
            requestMoney.setTwf_id(object.getString("twf_id"));
            requestMoney.setAmount(lineItems.getString("req_amt"));
            workFlowModel.setRequestMoneyModel(requestMoney);
            requestMoney.setDraft_info(MelrodexUtils.jsonStringOrNull(object, "draft"));
            empAsActor = object.getJSONObject("current_state").getBoolean("emp_as_actor");
            currentStateId = object.getJSONObject("current_state").getString("id");
            JSONObject walletObject = MelrodexUtils.jsonObjectOrNull(lineItems, "wallet");

            if (walletObject != null) {
                requestMoney.setWallet(walletObject.getString("name"));
            }

            // The approved amount shown is appr_amt once an approver is present; before that it
            // falls back to the requested req_amt.
            String amount = null;
            if (MelrodexUtils.jsonStringOrNull(lineItems, "approver") != null) {
                amount = lineItems.getString("appr_amt");
            } else {
                amount = requestMoney.getAmount();
            }
            view.setApprovedAmount(amount);

            requestMoney.setDescription(lineItems.getString("reason"));


            requestMoney.setStatus(lineItems.getString("status"));
            requestMoney.setRequestorJson(lineItems.getString("requestor"));
            requestMoney.setResource_id(lineItems.getString("req_id"));

            JSONArray twf_states = object.getJSONArray("twf_states");
            // Keeps the twfs_id and pending actors of the highest state, comparing numerically:
            // ids 5, 8, 7 give "8" and state 8's actors. The ad hoc flag is read from the first
            // state only and, once true, is not cleared here.
            for (int i = 0; i < twf_states.length(); i++) {
                if (requestMoney.getTwfs_id() != null) {
                    if (twf_states.getJSONObject(i).getInt("twfs_id") > Integer.valueOf(requestMoney.getTwfs_id())) {
                        requestMoney.setTwfs_id(twf_states.getJSONObject(i).getString("twfs_id"));
                        pendingActors = twf_states.getJSONObject(i).getJSONArray("pending_with_actors");
                    }
                } else {
                    requestMoney.setTwfs_id(twf_states.getJSONObject(i).getString("twfs_id"));
                    pendingActors = twf_states.getJSONObject(i).getJSONArray("pending_with_actors");
                }
                if (i == 0) {
                    String adhocString = MelrodexUtils.jsonStringOrNull(twf_states.getJSONObject(i), "ad_hoc_state");
                    if (adhocString != null) {
                        JSONObject adhoc = new JSONObject(adhocString);
                        if (!requestMoney.isAdhoc()) {
                            requestMoney.setAdhoc(MelrodexUtils.jsonBooleanOrDefault(adhoc, "is_pending", false));
                        }
                    }
                }
            }
            // A case-insensitive id match sets matchedActorId, which drives isActor and the later
            // editability checks.
            for (int i = 0; i < pendingActors.length(); i++) {
                String actorId = MelrodexUtils.jsonStringOrNull(pendingActors.getJSONObject(i), "melrodex_id");
                if (actorId.equalsIgnoreCase(currentUserId)) {
                    matchedActorId = currentUserId;
                }
            }

            // All timelines are dropped here; requestorFlow is added back at index 0 below, and
            // history flows return with the 167 answer.
            trackWorkFlows.clear();
            trackStateList = new ArrayList<>();
        } catch (JSONException e) {
            Log.e("WrkFlwGenericPresenter", Log.getStackTraceString(e));
            return;
        }
        // Same timeline rules as parseTrackFlow, written into requestorFlow; a failure here is
        // swallowed and the requests below are still sent.
        try {
            JSONObject cObj = object;

            requestor = cObj.getJSONObject("requestor");
            TrackStateModel requestorState = new TrackStateModel();
            requestorState.setName(requestor.getString("name"));
            requestorState.setState("requestor");
            trackStateList.add(requestorState);
            JSONArray state = cObj.getJSONArray("twf_states");
            for (int j = 0; j < state.length(); j++) {
                if (!state.getJSONObject(j).getBoolean("is_automatic")) {

                    int max_state_id;
                    if (j == 0) max_state_id = -1;
                    else max_state_id = -1;
                    if (j == 0) max_state_id = state.getJSONObject(j).getInt("twfs_id");
                    else if (max_state_id < state.getJSONObject(j).getInt("twfs_id"))
                        max_state_id = state.getJSONObject(j).getInt("twfs_id");
                    JSONArray pending_with_actors = state.getJSONObject(j).getJSONArray("pending_with_actors");
                    String actor = "";
                    boolean resubmitted = false;
                    for (int k = 0; k < pending_with_actors.length(); k++) {
                        if (requestor.has("melrodex_id"))
                            if (requestor.getString("melrodex_id").equals(pending_with_actors.getJSONObject(k).getString("melrodex_id"))) {
                                resubmitted = true;
                            }

                        if (actor.isEmpty()) {
                            actor = pending_with_actors.getJSONObject(k).getString("name");
                        } else {
                            actor += " ," + pending_with_actors.getJSONObject(k).getString("name");
                        }

                    }
                    int s = 1;
                    for (int k = 0; k < state.length(); k++) {
                        if (max_state_id > state.getJSONObject(j).getInt("twfs_id")) {
                            s = k + 1;
                        }
                    }
                    //ad hoc
                    TrackStateModel trackStateModel = new TrackStateModel();
                    try {
                        if (MelrodexUtils.jsonStringOrNull(state.getJSONObject(j), "ad_hoc_state") != null) {
                            trackStateModel.setAdhoc(true);
                            JSONObject adHocState = MelrodexUtils.jsonObjectOrNull(state.getJSONObject(j), "ad_hoc_state");
                            JSONObject receiverObject = MelrodexUtils.jsonObjectOrNull(adHocState, MelrodexUtils.jsonBooleanOrTrue(adHocState, "is_pending") ? "ad_hoc_receiver" : "ad_hoc_requestor");
                            String adhoc_name = MelrodexUtils.jsonStringOrNull(receiverObject, "name");
                            trackStateModel.setmAdhocName(adhoc_name);
                        }
                    } catch (Exception e) {
                    }
                    if (max_state_id == state.getJSONObject(j).getInt("twfs_id")) {

                        if (state.getJSONObject(j).getString("action_map").equals("null") || state.getJSONObject(j).getString("action_map").equals("{}")) {
                            trackStateModel.setName(actor);
                            trackStateModel.setState("pending");
                        } else {
                            JSONObject actionObject = state.getJSONObject(j).getJSONObject("action_taken_by");
                            if (actionObject.has("name"))
                                trackStateModel.setName(actionObject.getString("name"));
                            else trackStateModel.setName(actor);
                            if (resubmitted) trackStateModel.setState("Resubmitted");
                            else trackStateModel.setState("action taken");
                        }
                    } else {
                        trackStateModel.setName(actor);
                        if (resubmitted) trackStateModel.setState("Resubmitted");
                        else trackStateModel.setState("action taken");
                    }
                    if (!state.getJSONObject(j).getString("action_map").equals("null") && !state.getJSONObject(j).getString("action_map").equals("{}")) {
                        trackStateList.add(s, trackStateModel);
                    } else if (!cObj.getBoolean("is_completed"))
                        trackStateList.add(s, trackStateModel);
                }

                if (j == state.length() - 1) {

                    TrackStateModel closingState = new TrackStateModel();
                    if (cObj.getBoolean("is_recalled")) {
                        closingState.setName("");
                        closingState.setState("Recalled");
                        trackStateList.add(closingState);
                    } else if (cObj.getBoolean("is_completed")) {

                        closingState.setName("");
                        closingState.setState("Completed");
                        trackStateList.add(closingState);
                    }
                }
            }

            requestorFlow.setTwf_id(requestMoney.getTwf_id());
            requestorFlow.setCycles(trackStateList);
            if (requestorFlow.getCycles().size() > 0) {
                trackWorkFlows.add(0, requestorFlow);
                view.hideProgress();
            }
        } catch (Exception e) {
        }
        try {
            // state_setting_id is needed for the settings request; a policy object is kept only
            // when it has at least one key.
            requestMoney.setStatus_setting_id(object.getJSONObject("current_state").getString("state_setting_id"));
            JSONObject dataObject = MelrodexUtils.jsonObjectOrNull(object, "object_data");
            JSONObject policyObject = MelrodexUtils.jsonObjectOrNull(dataObject, "policy_json");
            if (policyObject != null && policyObject.keys().hasNext()) {
                requestMoney.setPolicyObj(policyObject.toString());
            }
            new WorkflowStateListener(activity, this, requestMoney.getStatus_setting_id(), 573);
            new ResourceDetailsRequest(activity, this, requestMoney.getTwf_id(), 167, mode, true);
        } catch (JSONException e) {
            Log.e("WrkFlwGenericPresenter", Log.getStackTraceString(e));
        }
    }

    /**
     * Report path: resets the transaction list and summary, rebuilds requestorFlow, fills the
     * report model from object_data, and parses transactions, with trip context when trip_urls has
     * names. It then sends the state-settings, comments, container-history and history requests. A
     * JSONException anywhere ends the method silently, so requests after the failing point are
     * never sent.
     */
    void loadReportFlow(JSONObject cObj) {
        ReportDetailModel reportDetailModel;
        try {
            reportDetailModel = workFlowModel.getReportModel();
            reportDetailModel.getTransactionModels().clear();
            reportSummary = new ReportSummaryWorkFlowModel();
            // twfId is taken from the first answer only and kept for later loads and for the
            // comments request.
            if (twfId == null || twfId.isEmpty())
                twfId = cObj.getString("twf_id");

            // Removing the old timeline before adding the new one keeps exactly one current flow
            // at index 0.
            trackWorkFlows.remove(requestorFlow);
            requestorFlow = parseTrackFlow(cObj);
            requestorFlow.setTwf_id(twfId);
            trackWorkFlows.add(0, requestorFlow);
            completed = cObj.getBoolean("is_completed");

            reportDetailModel.setDraft(MelrodexUtils.jsonStringOrNull(cObj, "draft"));
            JSONObject objectData = cObj.getJSONObject("object_data");
            reportDetailModel.setWorkflow_approver_tnc(MelrodexUtils.jsonStringOrNull(cObj,
                    "workflow_approver_tnc"));
            reportDetailModel.setWorkflow_user_tnc(MelrodexUtils.jsonStringOrNull(cObj,
                    "workflow_user_tnc"));
            // The trf link is optional: a missing or non-object trf is ignored here, and the view
            // is notified only when the model holds a trf id.
            try {
                JSONObject trf = objectData.getJSONObject("trf");
                if (trf != null) {
                    reportDetailModel.setTrf_id(trf.getString("id"));
                }
                if (reportDetailModel.getTrf_id() != null) {
                    view.notifyDataChanged();
                }
            } catch (Exception ignored) {
            }
            requestor = cObj.getJSONObject("requestor");
            reportDetailModel.setExtra_field(objectData.getString("extra_field"));

            JSONArray twfs_states = cObj.getJSONArray("twf_states");
            // Same highest-state rule as the money path, but compared against maxStateId from
            // earlier loads too, since it is never reset. The first state whose ad_hoc_state has
            // is_pending true latches the report's ad hoc flag.
            for (int i = 0; i < twfs_states.length(); i++) {

                if (maxStateId != null) {
                    if (twfs_states.getJSONObject(i).getInt("twfs_id") > Integer.valueOf(maxStateId)) {
                        maxStateId = twfs_states.getJSONObject(i).getString("twfs_id");
                        pendingActors = twfs_states.getJSONObject(i).getJSONArray("pending_with_actors");
                    }
                } else {
                    maxStateId = twfs_states.getJSONObject(i).getString("twfs_id");
                    pendingActors = twfs_states.getJSONObject(i).getJSONArray("pending_with_actors");
                }
                String adhocString = MelrodexUtils.jsonStringOrNull(twfs_states.getJSONObject(i), "ad_hoc_state");
                if (adhocString != null) {
                    JSONObject adhoc = new JSONObject(adhocString);
                    if (!reportDetailModel.isAdhoc()) {
                        reportDetailModel.setAdhoc(adhoc.getBoolean("is_pending"));
                    }
                }
            }
            for (int i = 0; i < pendingActors.length(); i++) {
                String actorId = MelrodexUtils.jsonStringOrNull(pendingActors.getJSONObject(i), "melrodex_id");
                if (actorId.equalsIgnoreCase(currentUserId)) {
                    matchedActorId = currentUserId;
                }
            }


            reportDetailModel.setReport_id(MelrodexUtils.jsonStringOrNull(objectData, "report_id"));
            // Trip data (code 180) is requested only when a report id exists and object_data's trf
            // is not JSON null.
            if (reportDetailModel.getReport_id() != null && !objectData.getString("trf").equals("null")) {
                new ReportDetailsRequest(activity, this, 180, reportDetailModel.getReport_id());
            }

            reportDetailModel.setDesc(MelrodexUtils.jsonStringOrNull(objectData, "description"));
            reportDetailModel.setAmount(MelrodexUtils.jsonStringOrNull(objectData, "amount"));
            reportSummary.setExpenseAmount(reportDetailModel.getAmount());
            reportSummary.setCompleted(completed);
            reportDetailModel.setName(MelrodexUtils.jsonStringOrNull(objectData, "name"));
            reportDetailModel.setWallet(MelrodexUtils.jsonStringOrNull(objectData, "wallet_name"));
            reportDetailModel.setWallet_id(MelrodexUtils.jsonStringOrNull(objectData, "wallet"));
            reportDetailModel.setState_settings(cObj.getJSONObject("current_state").
                    getString("state_setting_id"));
            reportDetailModel.setPolicy_json(MelrodexUtils.jsonStringOrNull(objectData, "policy_json"));
            reportDetailModel.setCreated_on(MelrodexUtils.utcToLocalDateTime(MelrodexUtils.jsonStringOrNull(objectData, "created_on")));
            empAsActor = cObj.getJSONObject("current_state").getBoolean("emp_as_actor");
            currentStateId = cObj.getJSONObject("current_state").getString("id");

            if (!objectData.getString("trf").equals("null")) {
                reportDetailModel.setTrf_id(objectData.getJSONObject("trf").getString("id"));
            }

            if (!objectData.getString("mr").equals("null")) {
                reportDetailModel.setRm_id((objectData.getJSONObject("mr").getString("req_id")));
            }
            JSONObject user = cObj.getJSONObject("requestor");

            reportDetailModel.setUser(MelrodexUtils.jsonStringOrNull(user, "melrodex_id"));
            reportDetailModel.setRequestor(user.toString());
            reportDetailModel.setStatus(MelrodexUtils.jsonStringOrNull(objectData, "status"));
            reportDetailModel.setTripFromDate(MelrodexUtils.jsonStringOrNull(objectData, "from_date"));
            reportDetailModel.setTripToDate(MelrodexUtils.jsonStringOrNull(objectData, "to_date"));
            reportDetailModel.setTripDuration(MelrodexUtils.jsonStringOrNull(objectData, "trip_duration"));
            // transaction
            JSONArray transactionArray = MelrodexUtils.jsonArrayOrNull(cObj, "line_items_data");
            // trip_urls maps trip id to URL; each pair becomes a trip object that also carries the
            // full reported_trip_details, and these objects let TransactionParser attach trips to
            // transactions.
            JSONObject tripUrls = objectData.getJSONObject("trip_urls");
            ArrayList<JSONObject> tripObjects = new ArrayList<>();
            if (tripUrls != null) {

                JSONArray ids = new JSONArray();
                JSONArray tripDetailsValues = objectData.getJSONArray("reported_trip_details");
                reportDetailModel.setReported_trip_details(tripDetailsValues);
                ids = tripUrls.names();
                ArrayList<String> tripIds = new ArrayList<>();
                ArrayList<String> tripUrlList = new ArrayList<>();

                if (ids != null) {
                    for (int i = 0; i < ids.length(); ++i) {
                        String tripId = ids.getString(i);
                        tripIds.add(tripId);
                        String tripUrl = tripUrls.getString(ids.getString(i));
                        tripUrlList.add(tripUrl);
                        JSONObject tripObject = new JSONObject();
                        tripObject.put("url", tripUrls.getString(ids.getString(i)));
                        tripObject.put("trip_id", ids.getString(i));
                        tripObject.put("reported_trip_details", tripDetailsValues);
                        tripObjects.add(tripObject);
                    }
                }
                reportDetailModel.setTrip_ids(tripIds);
                reportDetailModel.setTrip_urls(tripUrlList);
            }

            // The list was cleared at the start, so addAll ends with only this answer's
            // transactions; a null list is replaced instead.
            if (reportDetailModel.getTransactionModels() != null) {
                if (tripObjects.size() > 0) {
                    reportDetailModel.getTransactionModels().addAll(TransactionParser
                            .parseTransactionsWithTrips(transactionArray.toString(), tripObjects));
                } else {
                    reportDetailModel.getTransactionModels().addAll(TransactionParser
                            .parseTransactionList(transactionArray.toString()));
                }
            } else {
                if (tripObjects.size() > 0) {
                    reportDetailModel.setTransactionModels(TransactionParser
                            .parseTransactionsWithTrips(transactionArray.toString(), tripObjects));
                } else {
                    reportDetailModel.setTransactionModels(TransactionParser
                            .parseTransactionList(transactionArray.toString()));
                }
            }
            // The card and cash totals need the transactions just parsed.
            sumCardAndCashAmounts();
            new WorkflowStateListener(activity, this, reportDetailModel.getState_settings(), 573);
            loadComments();
            // Saved for the container-history answer, which is requested next and builds its
            // cycles from these values.
            twfStates = twfs_states;
            reportObject = cObj;
            new ContainerHistoryRequest(activity, this, 183, twfId);
            new ResourceDetailsRequest(activity, this, reportDetailModel.getReport_id(), 167, "1", true);


        } catch (JSONException e) {
        }
    }

    /**
     * Marks actionable items on every trip and header tree. A top-level node becomes pending under
     * the same conditions as in markActionableNodes; it then gets an action list with the "Select
     * Action" placeholder, joins actionItemIds and has its draft choices restored. Its children
     * are handled by markActionableNodes. Throws when the settings lack acceptable_line_items,
     * which the caller catches and logs.
     */
    void applyTripActions(JSONObject cObj) throws JSONException {
        for (int i = 0; i < workFlowModel.getTrfModel().getTrips().size(); i++) {
            TripModel model = workFlowModel.getTrfModel().getTrips().get(i);
            HashMap<String, ArrayList<TRFConfigTreeModel>> travelConfigs = model.getTravelConfigs();
            Set<String> headers = travelConfigs.keySet();
            for (String key : headers) {
                ArrayList<TRFConfigTreeModel> treeModelArrayList = travelConfigs.get(key);
                for (int j = 0; j < treeModelArrayList.size(); j++) {
                    TRFConfigTreeModel treeModel = treeModelArrayList.get(j);
                    if (cObj.getJSONObject("acceptable_line_items").has(treeModel.getApprovalStatus())) {
                        JSONArray acceptable_actions = cObj
                                .getJSONObject("acceptable_line_items")
                                .getJSONArray(treeModel.getApprovalStatus());
                        if (acceptable_actions.length() > 0 && !model.isExist() && treeModel.isAction_flag()
                                && !view.isRefreshing()) {
                            treeModel.setPending(true);
                            actionItemIds.add(treeModel.getTev_id());
                            ArrayList<String> action_list = new ArrayList<>();
                            if (action_list.size() == 0) {
                                action_list.add("Select Action");
                                for (int k = 0; k < acceptable_actions.length(); k++) {
                                    action_list.add(acceptable_actions.getString(k));
                                    allActions.add(acceptable_actions.getString(k));
                                }
                                treeModel.setActions(action_list);
                                if (view.getSelectedItemsJson().toString().contains(treeModel.getApprovalStatus()))
                                    treeModel.setFailed(true);
                                if (view.getCachedItems().toString().contains(treeModel.getApprovalStatus()))
                                    treeModel.setAddNewPref(true);
                            }
                            applyDraftSelections(treeModel);
                        } else {
                            treeModel.setPending(false);
                        }
                    } else {
                        treeModel.setPending(false);
                    }

                    if (treeModel.getChilds() != null) {
                        markActionableNodes(treeModel.getChilds(), cObj, model);
                    }
                }
            }
        }
        view.hideEmptyState();
    }

    /**
     * Travel-request path, run in order: draft selections, TRF fields, city admins, timeline,
     * trips with fresh config trees, line items merged into those trips, then trips sorted by
     * tr_id. A failure in a required step shows an error, resets the view and returns before the
     * state-settings and history requests at the end.
     */
    void loadTrfFlow(JSONObject cObj) {
        TRFModel trfModel = workFlowModel.getTrfModel();
        JSONArray lineItems;
        try {

            trfModel.setDraft(MelrodexUtils.jsonStringOrNull(cObj, "draft"));
            trfModel.setTrfId(MelrodexUtils.jsonStringOrNull(cObj, "resource_id"));
            trfModel.setObjectData(MelrodexUtils.jsonObjectOrNull(cObj, "object_data").toString());
        } catch (Exception e) {
            view.showProgress();
            view.reset();
            view.setSearchText("Something went wrong please try again later");
            return;
        }
        try {
            //filter items selected by this person.
            if (trfModel.getDraft() != null) {
                JSONObject object = new JSONObject(trfModel.getDraft());
                selectedActions = MelrodexUtils.jsonArrayOrNull(MelrodexUtils.jsonObjectOrNull(object, currentUserId), "action_map");
                view.setItemsJson(selectedActions);
            }
        } catch (Exception e) {

        }

        JSONObject objectData;
        try {
            completed = cObj.getBoolean("is_completed");
            trfModel.setTrfId(cObj.getString("resource_id"));
            trfModel.setTwf_id(cObj.getString("twf_id"));
            objectData = cObj.getJSONObject("object_data");
        } catch (Exception e) {
            view.showProgress();
            view.reset();
            view.setSearchText("Something went wrong please try again later");
            return;
        }

        /* parse the city admin details
         * */
        try {
            // City admins and the TRF name, description and dates share one try, so a malformed or
            // missing city_admin also leaves those fields unset; the admin list keeps the entries
            // added before the failure.
            cityAdmins.clear();
            JSONArray cityAdmin = objectData.getJSONArray("city_admin");
            if (cityAdmin != null) {
                for (int i = 0; i < cityAdmin.length(); i++) {
                    JSONObject cityDetails = cityAdmin.getJSONObject(i).getJSONObject("city_details");
                    JSONObject city = cityDetails.getJSONObject("city");
                    JSONArray cityAdminArray = cityDetails.getJSONArray("city_admin");
                    for (int j = 0; j < cityAdminArray.length(); j++) {
                        CityAdminModel cityAdminModel = new CityAdminModel();
                        cityAdminModel.setCity(MelrodexUtils.jsonStringOrNull(city, "name"));
                        JSONObject admin = cityAdminArray.getJSONObject(j);
                        cityAdminModel.setName(MelrodexUtils.jsonStringOrNull(admin, "first_name"));
                        cityAdminModel.setEmail(MelrodexUtils.jsonStringOrNull(admin, "email_id"));
                        cityAdminModel.setMobile(MelrodexUtils.jsonStringOrNull(admin, "mobile_number"));
                        cityAdmins.add(cityAdminModel);
                    }
                }
            }

            trfModel.setTrfName(MelrodexUtils.jsonStringOrNull(objectData, "name"));
            trfModel.setDescription(MelrodexUtils.jsonStringOrNull(objectData, "description"));
            trfModel.setStatus(MelrodexUtils.jsonStringOrNull(objectData,
                    "custom_trf_status"));
            trfModel.setCreatedDate(MelrodexUtils.utcToLocalDateTime(MelrodexUtils.jsonStringOrNull(cObj, "created_on")));
            trfModel.setTripFromDate(MelrodexUtils.jsonStringOrNull(objectData, "from_date"));
            trfModel.setTripToDate(MelrodexUtils.jsonStringOrNull(objectData, "to_date"));
            trfModel.setTripDuration(MelrodexUtils.jsonStringOrNull(objectData, "trip_duration"));
        } catch (Exception e) {
        }
        JSONObject policyObject = null;
        try {
            // Maps a line item's trv_id to its policy text; without a policy object, line items
            // get no policy.
            policyObject = objectData.getJSONObject("policy_json");
        } catch (Exception e) {
        }

        try {

            lineItems = cObj.getJSONArray("line_items_data");

            JSONArray twfs_states = cObj.getJSONArray("twf_states");
            // Only maxStateId and the ad hoc flag are taken from the states here; the actor match
            // comes from the timeline loop below.
            for (int i = 0; i < twfs_states.length(); i++) {

                if (maxStateId != null) {
                    if (twfs_states.getJSONObject(i).getInt("twfs_id") > Integer.valueOf(maxStateId)) {
                        maxStateId = twfs_states.getJSONObject(i).getString("twfs_id");
                    }
                } else {
                    maxStateId = twfs_states.getJSONObject(i).getString("twfs_id");
                }
                String adhocString = MelrodexUtils.jsonStringOrNull(twfs_states.getJSONObject(i), "ad_hoc_state");
                if (adhocString != null) {
                    JSONObject adhoc = new JSONObject(adhocString);
                    if (!trfModel.isAdhoc()) {
                        trfModel.setAdhoc(adhoc.getBoolean("is_pending"));
                    }
                }
            }
            ArrayList<TrackStateModel> trackStateList = new ArrayList<>();
            trackStateList.clear();
            try {

                requestor = cObj.getJSONObject("requestor");
                TrackStateModel requestorState = new TrackStateModel();
                requestorState.setName(requestor.getString("name"));
                requestorState.setState("requestor");
                trackStateList.add(requestorState);
                boolean pendingWithUser = false;
                JSONArray state = cObj.getJSONArray("twf_states");
                for (int j = 0; j < state.length(); j++) {
                    if (!state.getJSONObject(j).getBoolean("is_automatic")) {

                        int max_state_id;
                        if (j == 0) max_state_id = -1;
                        else max_state_id = -1;
                        if (j == 0) max_state_id = state.getJSONObject(j).getInt("twfs_id");
                        else if (max_state_id < state.getJSONObject(j).getInt("twfs_id"))
                            max_state_id = state.getJSONObject(j).getInt("twfs_id");
                        JSONArray pending_with_actors = state.getJSONObject(j).getJSONArray("pending_with_actors");
                        String actor = "";
                        boolean resubmitted = false;
                        for (int k = 0; k < pending_with_actors.length(); k++) {
                            if (requestor.has("melrodex_id"))
                                if (requestor.getString("melrodex_id").equals(pending_with_actors.getJSONObject(k).getString("melrodex_id"))) {
                                    resubmitted = true;
                                }

                            if (actor.isEmpty()) {
                                actor = pending_with_actors.getJSONObject(k).getString("name");
                            } else {
                                actor += " ," + pending_with_actors.getJSONObject(k).getString("name");
                            }

                        }
                        int s = 1;
                        for (int k = 0; k < state.length(); k++) {
                            if (max_state_id > state.getJSONObject(j).getInt("twfs_id")) {
                                s = k + 1;
                            }
                        }
                        //ad hoc
                        TrackStateModel trackStateModel = new TrackStateModel();
                        try {
                            if (MelrodexUtils.jsonStringOrNull(state.getJSONObject(j), "ad_hoc_state") != null) {
                                trackStateModel.setAdhoc(true);
                                JSONObject adHocState = MelrodexUtils.jsonObjectOrNull(state.getJSONObject(j), "ad_hoc_state");
                                JSONObject receiverObject = MelrodexUtils.jsonObjectOrNull(adHocState, MelrodexUtils.jsonBooleanOrTrue(adHocState, "is_pending") ? "ad_hoc_receiver" : "ad_hoc_requestor");
                                String adhoc_name = MelrodexUtils.jsonStringOrNull(receiverObject, "name");
                                trackStateModel.setmAdhocName(adhoc_name);
                            }
                        } catch (Exception e) {
                        }
                        if (max_state_id == state.getJSONObject(j).getInt("twfs_id")) {

                            if (state.getJSONObject(j).getString("action_map").equals("null") || state.getJSONObject(j).getString("action_map").equals("{}")) {
                                trackStateModel.setName(actor);
                                trackStateModel.setState("pending");
                                // The current user becomes the matched actor on any non-automatic
                                // state with an empty action_map whose pending actors include
                                // them, compared exactly, unlike the case-insensitive match in the
                                // report and money paths.
                                for (int k = 0; k < pending_with_actors.length(); k++) {
                                    JSONObject object = pending_with_actors.getJSONObject(k);
                                    if (currentUserId.equals(object.getString("melrodex_id"))) {
                                        pendingWithUser = true;
                                        matchedActorId = currentUserId;
                                    }
                                }
                            } else {
                                JSONObject actionObject = state.getJSONObject(j).getJSONObject("action_taken_by");
                                if (actionObject.has("name"))
                                    trackStateModel.setName(actionObject.getString("name"));
                                else trackStateModel.setName(actor);
                                if (resubmitted) trackStateModel.setState("Resubmitted");
                                else trackStateModel.setState("action taken");
                            }
                        } else {
                            trackStateModel.setName(actor);
                            if (resubmitted) trackStateModel.setState("Resubmitted");
                            else trackStateModel.setState("action taken");
                        }
                        if (!state.getJSONObject(j).getString("action_map").equals("null") && !state.getJSONObject(j).getString("action_map").equals("{}")) {
                            trackStateList.add(s, trackStateModel);
                        } else if (!cObj.getBoolean("is_completed"))
                            trackStateList.add(s, trackStateModel);
                    }

                    if (j == state.length() - 1) {

                        TrackStateModel closingState = new TrackStateModel();
                        if (cObj.getBoolean("is_recalled")) {
                            closingState.setName("");
                            closingState.setState("Recalled");
                            trackStateList.add(closingState);
                        } else if (cObj.getBoolean("is_completed")) {

                            closingState.setName("");
                            closingState.setState("Completed");
                            trackStateList.add(closingState);
                        }
                    }
                }
                // Editability follows that match; a failure in the timeline block skips this step,
                // leaving canEdit as it was.
                if (pendingWithUser) updateEditable(true);
                else updateEditable(false);
                requestorFlow.setTwf_id(trfModel.getTwf_id());
                requestorFlow.setCycles(trackStateList);
                if (requestorFlow.getCycles().size() > 0) {
                    hasTrackStates = true;
                    view.hideProgress();
                }
            } catch (Exception e) {
            }

        } catch (Exception e) {
            view.showProgress();
            view.reset();
            view.setSearchText("Something went wrong please try again later");
            return;
        }

        JSONArray jsonArray;
        try {

            trfModel.setRequestor_id(objectData.
                    getJSONObject("user").getString("melrodex_id"));
            trfModel.setState_setting_id(cObj.getJSONObject("current_state").
                    getString("state_setting_id"));
            jsonArray = objectData.getJSONArray("travel_requests");

        } catch (Exception e) {
            view.showProgress();
            view.reset();
            view.setSearchText("Something went wrong please try again later");
            return;
        }

        // Both lists are rebuilt from scratch, so a reload does not duplicate trips or expenses.
        trfModel.getTrips().clear();
        travelExpenses.clear();
        for (int i = 0; i < jsonArray.length(); i++) {
            TripModel tripModel;
            JSONObject trip;
            try {
                tripModel = new TripModel();
                trip = jsonArray.getJSONObject(i);
                tripModel.setTr_id(trip.getString("tr_id"));
                tripModel.setRequestType(trip.getString("request_type"));
                tripModel.setTripLinked(MelrodexUtils.jsonStringOrNull(trip, "linked_travel_request"));
            } catch (Exception e) {
                view.showProgress();
                view.reset();
                view.setSearchText("Something went wrong please try again later");
                return;
            }

            try {
                if (MelrodexUtils.jsonStringOrNull(trip, "linked_travel_request") != null && !MelrodexUtils.jsonStringOrNull(trip, "linked_travel_request").isEmpty()) {
                    // Trips linked to an earlier request get their modification details requested
                    // under their index i. The tr_id is recorded under that code first because the
                    // trips are sorted by tr_id later, so the answer finds its trip by tr_id
                    // rather than by position.
                    deltaTripIds.put(i, tripModel.getTr_id());
                    new TripDeltaLoader(activity, this, i, tripModel.getTr_id());
                }
            } catch (Exception e) {
            }
            try {
                if (trip.has("modification_reason") && !(MelrodexUtils.jsonStringOrNull(trip, "modification_reason") == null)) {
                    tripModel.setModifyReason(MelrodexUtils.jsonStringOrNull(trip, "modification_reason"));
                }
                if (trip.has("cancellation_reason") && !(MelrodexUtils.jsonStringOrNull(trip, "cancellation_reason") == null)) {
                    tripModel.setCancelReason(MelrodexUtils.jsonStringOrNull(trip, "cancellation_reason"));
                }
                // Each trip gets its own node objects, built from trfConfigs in reverse order.
                // With two configs of the same name, the earlier one in trfConfigs is put last and
                // wins, and flatConfigs lists the last config's nodes first.
                configTreesByName = new HashMap<>();
                flatConfigs = new ArrayList<>();
                for (int l = trfConfigs.size() - 1; l >= 0; --l) {
                    ArrayList<TRFConfigFieldModel> parsed = trfConfigs.get(l).getConfigs();
                    configTreesByName.put(trfConfigs.get(l).getConfigName(), buildConfigTree(parsed));
                }
                tripModel.setTravelConfig(flatConfigs);
                tripModel.setTravelConfigs(configTreesByName);
                // The trip's existence flag is read from the "is_exit" key; items of a trip
                // flagged true are never marked pending.
                tripModel.setExist(trip.getBoolean("is_exit"));
                tripModel.setTransactionCount(0);
                tripModel.setTripFromDate(MelrodexUtils.jsonStringOrNull(trip, "from_date"));
                tripModel.setTripToDate(MelrodexUtils.jsonStringOrNull(trip, "to_date"));

                trfModel.getTrips().add(tripModel);
            } catch (Exception e) {
                view.showProgress();
                view.reset();
                view.setSearchText("Something went wrong please try again later");
                return;
            }
        }

        // line items are merged once all trips are built
        for (int k = 0; k < lineItems.length(); k++) {

            TRFConfigTreeModel trfConfigTreeModel;
            JSONObject teconfig;
            boolean valid = false;
            String tr_id;

            // Each line item becomes a node keyed by its config's tec_id and carrying trv_id as
            // tev_id; it is later merged into the node with that tec_id in the trip whose tr_id
            // equals travel_request.
            try {
                JSONObject lineItem = lineItems.getJSONObject(k);
                boolean actionFlag = lineItems.getJSONObject(k).getBoolean("action_flag");

                tr_id = lineItem.getString("travel_request");

                teconfig = lineItem.getJSONObject("travel_expense_config");
                trfConfigTreeModel = new TRFConfigTreeModel();
                trfConfigTreeModel.setTec_id(teconfig.getString("tec_id"));
                trfConfigTreeModel.setTec_name(teconfig.getString("name"));
                trfConfigTreeModel.setTec_value(MelrodexUtils.jsonStringOrNull(lineItems.getJSONObject(k), "values"));
                trfConfigTreeModel.setTev_id(lineItems.getJSONObject(k).getString("trv_id"));
                trfConfigTreeModel.setmBookingId(MelrodexUtils.jsonStringOrNull(lineItems.getJSONObject(k), "booking_id"));
                trfConfigTreeModel.setAction_flag(actionFlag);
            } catch (Exception e) {
                view.showProgress();
                view.reset();
                view.setSearchText("Something went wrong please try again later");
                return;
            }


            // A policy entry keyed by the item's trv_id is attached as text; lookup errors are
            // ignored.
            if (policyObject != null) {
                try {
                    String tev_id = lineItems.getJSONObject(k).getString("trv_id");
                    if (policyObject.has(tev_id)) {
                        trfConfigTreeModel.setPolicy(policyObject.getString(tev_id));
                    }

                } catch (Exception e) {
                }
            }
            try {

                trfConfigTreeModel.setFieldType(teconfig.getString("value_type"));
                valid = trfConfigTreeModel.getFieldType().equalsIgnoreCase("money");
            } catch (Exception e) {
                view.showProgress();
                view.reset();
                view.setSearchText("Something went wrong please try again later");
                return;
            }
            // Money items get two amounts. approved_amount is used when above zero, else
            // requested_amount. previousApprovedAmount is requested_amount when approved is empty
            // or zero, or when the employee is the actor and the workflow is not completed;
            // otherwise it is approved_amount. Example: approved "0" and requested "120" give 120
            // for both; approved "100" with emp_as_actor false gives 100 for both. A parse error
            // leaves both unset.
            if (valid) {
                JSONObject currencyInfo = null;
                try {
                    currencyInfo = new JSONObject(lineItems.getJSONObject(k).getString("currency_info"));
                    Double amount = Float.valueOf(currencyInfo.getString("approved_amount")) * 1.0;
                    String approvedAmount;
                    if (amount <= 0.0) {
                        approvedAmount = currencyInfo.getString("requested_amount");
                    } else
                        approvedAmount = currencyInfo.getString("approved_amount");
                    trfConfigTreeModel.setApproved_amount(approvedAmount);
                    String approved = currencyInfo.getString("approved_amount");
                    if ((null == approved) || (approved.isEmpty()) || (Double.valueOf(approved) == 0.0)) {
                        approved = currencyInfo.getString("requested_amount");
                    } else {
                        boolean emp = cObj.getJSONObject("current_state").getBoolean("emp_as_actor");
                        boolean completed = cObj.getBoolean("is_completed");
                        if (emp && !completed) {
                            approved = currencyInfo.getString("requested_amount");
                        }
                    }
                    trfConfigTreeModel.setPreviousApprovedAmount(approved);
                } catch (Exception e) {
                }
            }

            try {
                // allowed_txn_type holds JSON text listing transaction types; their ids become the
                // node's allowed types, which are set only when there is at least one.
                JSONArray allowedTransactions = new JSONArray(teconfig.getString("allowed_txn_type"));
                ArrayList<String> trv_type_id = new ArrayList<>();
                for (int i1 = 0; i1 < allowedTransactions.length(); i1++) {
                    String tev_id = allowedTransactions.getJSONObject(i1).getString("id");
                    trv_type_id.add(tev_id);
                }

                if (trv_type_id.size() > 0)
                    trfConfigTreeModel.setTransactionTypeAllowed(trv_type_id);

                JSONObject teexpense;

                JSONArray trequest = new JSONArray(lineItems.getJSONObject(k).getString("travel_expense"));

                // Every transaction under every travel expense becomes a TravelExpense with a
                // display value and adds one to its trip's transaction count; the node's te_id
                // ends as the last expense's te_id.
                for (int j = 0; j < trequest.length(); j++) {
                    teexpense = trequest.getJSONObject(j);
                    JSONArray transaction = teexpense.getJSONArray("travel_expense_transaction");

                    trfConfigTreeModel.setTe_id(MelrodexUtils.jsonStringOrNull(teexpense, "te_id"));

                    for (int k1 = 0; k1 < transaction.length(); k1++) {
                        JSONObject txn = transaction.getJSONObject(k1);
                        TravelExpense travelExpense = new TravelExpense();
                        travelExpense.setTrf_name(trfModel.getTrfName());
                        travelExpense.setTe_id(teexpense.getString("te_id"));
                        JSONObject transactionJSON = MelrodexUtils.jsonObjectOrNull(txn, "txn_det");
                        TransactionModelNew transactionModel;
                        if (transactionJSON != null) {
                            transactionModel = TransactionParser.parseTransactionObject(transactionJSON);
                        } else {
                            transactionModel = new TransactionModelNew();
                        }
                        travelExpense.setTransaction(transactionModel);
                        travelExpense.setTr_id(tr_id);
                        travelExpense.setTravel_name(trfConfigTreeModel.getTec_name());
                        String value = "";

                        // Display value by field type: place types show the JSON's name, a
                        // daterange shows "from to to", and money shows the organisation
                        // currency's alpha code before the requested amount, e.g. "USD : 500".
                        // When no currency code matches currency_id, money shows the bare amount.
                        if (trfConfigTreeModel.getFieldType().equalsIgnoreCase("country") ||
                                trfConfigTreeModel.getFieldType().equalsIgnoreCase("city") ||
                                trfConfigTreeModel.getFieldType().equalsIgnoreCase("tocity") ||
                                trfConfigTreeModel.getFieldType().equalsIgnoreCase("fromcity")) {
                            JSONObject countryJSONObject = new JSONObject(trfConfigTreeModel.getTec_value());
                            value = countryJSONObject.getString("name");
                        } else if (trfConfigTreeModel.getFieldType().equalsIgnoreCase("daterange")) {
                            JSONObject daterange = new JSONObject(trfConfigTreeModel.getTec_value());
                            value = daterange.getString("from") + " to " + daterange.getString("to");
                        } else if (trfConfigTreeModel.getFieldType().equalsIgnoreCase("money")) {
                            ArrayList<CurrencyModel> orgCurrencies =
                                    ((MelrodexApplication) activity.getApplication()).getOrgCurrencies();
                            JSONObject moneyJson = new JSONObject(trfConfigTreeModel.getTec_value());
                            String alphaCode = "";
                            for (int i2 = 0; i2 < orgCurrencies.size(); i2++) {
                                if (orgCurrencies.get(i2).getCode().equalsIgnoreCase(moneyJson.getString("currency_id"))) {
                                    alphaCode = orgCurrencies.get(i2).getAlphaCode();
                                }
                            }
                            if (!alphaCode.isEmpty())
                                value = alphaCode + " : " + moneyJson.getString("requested_amount");
                            else value = moneyJson.getString("requested_amount");

                        } else {
                            value = trfConfigTreeModel.getTec_value();
                        }
                        travelExpense.setTravel_value(value);
                        for (int i1 = 0; i1 < trfModel.getTrips().size(); i1++) {
                            if (tr_id.equals(trfModel.getTrips().get(i1).getTr_id())) {
                                trfModel.getTrips().get(i1).setTransactionCount(trfModel.getTrips().get(i1).getTransactionCount() + 1);
                            }
                        }

                        travelExpenses.add(travelExpense);
                    }
                }

                // The node allows transactions only when the item's action_flag is set and at
                // least one type is allowed.
                if (teconfig.getString("allowed_txn_type") != null) {
                    if (lineItems.getJSONObject(k).getBoolean("action_flag")
                            && allowedTransactions.length() > 0)
                        trfConfigTreeModel.setTransaction(true);
                } else
                    trfConfigTreeModel.setTransaction(false);


                if (lineItems.getJSONObject(k).getString("approval_status") != null)
                    trfConfigTreeModel.setApprovalStatus(lineItems.getJSONObject(k).getString("approval_status"));
                else
                    trfConfigTreeModel.setApprovalStatus("");
                // A line item whose travel_request matches no trip is merged nowhere.
                ArrayList<TripModel> tripModels = trfModel.getTrips();
                for (int i1 = 0; i1 < tripModels.size(); i1++) {
                    if (tripModels.get(i1).getTr_id().equals(tr_id)) {
                        mergeNodeIntoTrip(tripModels.get(i1), trfConfigTreeModel);
                    }
                }
            } catch (Exception e) {
                // Any failure in this block, including an unparsable value for a place, date-range
                // or money field, aborts the whole load with the error message.
                view.showProgress();
                view.reset();
                view.setSearchText("Something went wrong please try again later");
                return;
            }
        }

        try {
            // Sorted by tr_id ignoring case, with ties broken case-sensitively: "b", "A", "a"
            // become "A", "a", "b".
            Collections.sort(trfModel.getTrips(), new Comparator<TripModel>() {
                @Override
                public int compare(TripModel o1, TripModel o2) {
                    int compare = String.CASE_INSENSITIVE_ORDER.compare(o1.getTr_id(), o2.getTr_id());
                    return compare == 0 ? o1.getTr_id().compareTo(o2.getTr_id()) : compare;
                }
            });
            // Removing and then inserting keeps a single requestorFlow at index 0, ahead of any
            // history flows.
            trackWorkFlows.remove(requestorFlow);
            trackWorkFlows.add(0, requestorFlow);
            new WorkflowStateListener(activity, this, trfModel.getState_setting_id(), 573);
            new ResourceDetailsRequest(activity, this, trfModel.getTrfId(), 167, "2", true);
        } catch (Exception e) {
            view.showProgress();
            view.reset();
            view.setSearchText("Something went wrong please try again later");
        }
    }

    /**
     * Builds the report summary's approval cycles. The default amount is the report amount,
     * replaced by the sum of transaction approved amounts when that sum parses and is non-zero.
     * The first cycle opens with the requestor; states are then walked from the last index to the
     * first, skipping automatic ones. A state acted on by the requestor, or pending with them,
     * starts a new cycle. Any exception ends the build silently.
     */
    private void buildApprovalCycles(JSONArray twf_states, JSONObject cObj) {
        String amount = workFlowModel.getReportModel().getAmount();
        double approvedTotal = 0;
        try {
            for (int i = 0; i < workFlowModel.getReportModel().getTransactionModels().size(); i++) {
                TransactionModelNew model = workFlowModel.getReportModel().getTransactionModels().get(i);
                approvedTotal += Double.parseDouble(model.getApproved_amount());
            }
            // A failure parsing any transaction amount skips this assignment and keeps the report
            // amount.
            if (approvedTotal != 0) amount = String.valueOf(approvedTotal);
        } catch (Exception e) {
        }
        try {
            JSONObject requestor = cObj.getJSONObject("requestor");
            ArrayList<ReportSummaryWorkFlowModel.Cycle> cycles = new ArrayList<>();
            ArrayList<ReportSummaryWorkFlowModel.Cycle.StateModel> states_ = new ArrayList<>();
            ReportSummaryWorkFlowModel.Cycle.StateModel stateModel = new ReportSummaryWorkFlowModel.Cycle.StateModel();
            stateModel.setTotalApprovedAmount(workFlowModel.getReportModel().getAmount());
            stateModel.setUser(requestor.getString("name"));
            states_.add(stateModel);
            ReportSummaryWorkFlowModel.Cycle cycle = new ReportSummaryWorkFlowModel.Cycle();
            cycle.setStates(states_);
            cycles.add(cycle);
            for (int i = twf_states.length() - 1; i >= 0; i--) {
                JSONObject twf_state = twf_states.getJSONObject(i);
                boolean is_automatic_ = twf_state.getBoolean("is_automatic");
                if (!is_automatic_) {
                    ReportSummaryWorkFlowModel.Cycle.StateModel state = new ReportSummaryWorkFlowModel.Cycle.StateModel();
                    JSONObject requestorObject = MelrodexUtils.jsonObjectOrNull(twf_state, "action_taken_by");
                    boolean resubmitted = false;
                    String actor = "";
                    // A non-empty action_taken_by names the actor; otherwise the pending actors
                    // are joined as "A ,B".
                    if (requestorObject != null && requestorObject.keys().hasNext()) {
                        resubmitted = requestor.getString("melrodex_id").equals(requestorObject.getString("melrodex_id"));
                        actor = MelrodexUtils.jsonStringOrNull(requestorObject, "name");
                    } else {
                        JSONArray pending_with_actors = twf_state.getJSONArray("pending_with_actors");

                        for (int k = 0; k < pending_with_actors.length(); k++) {
                            if (requestor.getString("melrodex_id").equals(pending_with_actors.getJSONObject(k).getString("melrodex_id"))) {
                                resubmitted = true;
                            }
                            if (actor.isEmpty()) {
                                actor = pending_with_actors.getJSONObject(k).getString("name");
                            } else {
                                actor += " ," + pending_with_actors.getJSONObject(k).getString("name");
                            }
                        }

                    }

                    state.setUser(actor);
                    JSONArray amounts = null;
                    try {
                        amounts = twf_state.getJSONArray("action_map");
                    } catch (JSONException e) {
                    }

                    // Sums approved_amount over the action_map array, with -1 marking that none
                    // was found: entries 40 and 60 give "100.0", and an array with no
                    // approved_amount gives the default amount. An action_map that is not an array
                    // also uses the default.
                    if (amounts != null) {
                        double totalApproved = -1;
                        for (int k = 0; k < amounts.length(); k++) {
                            JSONObject item = amounts.getJSONObject(k);
                            if (item.has("approved_amount")) {
                                if (totalApproved == -1) totalApproved = 0;
                                totalApproved += Double.parseDouble(item.getString("approved_amount"));
                            }
                        }
                        if (totalApproved != -1) {
                            state.setTotalApprovedAmount(String.valueOf(totalApproved));
                        } else state.setTotalApprovedAmount(amount);

                    } else {
                        state.setTotalApprovedAmount(amount);
                    }
                    // When the workflow is completed, the state at index 0 is left out of the
                    // cycles.
                    if (!completed || i != 0) {
                        if (resubmitted) {
                            states_ = new ArrayList<>();
                            states_.add(state);
                            cycle = new ReportSummaryWorkFlowModel.Cycle();
                            cycle.setStates(states_);
                            cycles.add(cycle);
                        } else {
                            states_.add(state);
                        }
                    }
                }
                // The same cycles list is stored on each pass, so the summary holds it even if a
                // later state throws; with no states at all it is never stored.
                reportSummary.setCycles(cycles);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Report path: marks takeAction on each transaction whose approval_status JSON has an id with
     * a non-empty action list in acceptable_line_items, and sets its actions with the "Select
     * Action" placeholder at index 0. allActions is rebuilt from scratch and handed to the view. A
     * transaction whose status fails to parse is skipped on its own.
     */
    void applyTransactionActions(JSONObject acceptable_line_items) {
        allActions.clear();
        for (int i = 0; i < workFlowModel.getReportModel().getTransactionModels().size(); i++) {
            TransactionModelNew transactionModel = workFlowModel.getReportModel().getTransactionModels().get(i);

            try {
                if (transactionModel.getApproval_status() != null && !transactionModel.getApproval_status().equals("")) {
                    JSONObject status = new JSONObject(transactionModel.getApproval_status());
                    if (acceptable_line_items.has(status.getString("id"))) {
                        JSONArray jsonArray = acceptable_line_items.getJSONArray(status.getString("id"));
                        if (jsonArray.length() > 0) {
                            workFlowModel.getReportModel().getTransactionModels().
                                    get(i).setTakeAction(true);
                            ArrayList<String> actions = new ArrayList<>();
                            if (actions.size() == 0) {
                                actions.add("Select Action");
                                for (int k = 0; k < jsonArray.length(); k++) {
                                    actions.add(jsonArray.getString(k));
                                    allActions.add(jsonArray.getString(k));
                                }
                                transactionModel.setActions(actions);
                            }
                        }
                    }
                }

            } catch (JSONException e) {
            }


        }
        view.setSelectedIds(allActions);
    }
}
