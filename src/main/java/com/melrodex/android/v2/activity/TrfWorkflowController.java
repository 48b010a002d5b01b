/*
 * Declares what a workflow screen asks of its loader. init is the only method that receives the
 * TrfWorkflowCallbacks screen, along with a mode and the current user's id. The load methods start
 * the work, and the getters plus the is, can and has queries expose the parsed state. The last
 * three methods check and gather the actions picked on the items.
 */
package com.melrodex.android.v2.activity;

import com.melrodex.models.CityAdminModel;
import com.melrodex.models.EmployeeModel;
import com.melrodex.models.ReportSummaryWorkFlowModel;
import com.melrodex.models.TrackWorkFlowModel;
import com.melrodex.models.TravelExpense;
import com.melrodex.models.WorkFlowModel;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Loads a workflow (report, travel request or money request) and keeps its parsed state for the
 * workflow screens. TrfWorkflowControllerImpl is the implementation.
 */
public interface TrfWorkflowController {

    /**
     * mode, callbacks and currentUserId are all the setup this interface takes; no other method
     * receives the screen.
     */
    void init(String mode, TrfWorkflowCallbacks callbacks, String currentUserId);

    /**
     * loadPdf is a flag passed alongside the workflow id twfId.
     */
    void loadWorkflow(String twfId, boolean loadPdf);

    void loadTravelConfigs();

    void loadComments();

    WorkFlowModel getTrfDetail();

    ArrayList<TrackWorkFlowModel> getTrackWorkFlows();

    ArrayList<TravelExpense> getExpenses();

    ArrayList<CityAdminModel> getCityAdmins();

    ArrayList<String> getActionItemIds();

    ReportSummaryWorkFlowModel getReportSummary();

    EmployeeModel getRequestorEmployee();

    String getRequestorId();

    String getRequestorName();

    String getTwfId();

    String getCurrentStateId();

    String getMaxStateId();

    JSONArray getSelectedActions();

    void setComments(JSONArray comments);

    void updateEditable(boolean show);

    boolean canAddExpense();

    boolean canEdit();

    boolean canEditBehalf();

    boolean canComment();

    boolean isActor();

    boolean isHistory();

    boolean isAmountEditable();

    boolean isSplitAllowed();

    boolean isEditExpenseAll();

    boolean isEmpAsActor();

    boolean isCompleted();

    boolean isDownloadPdf();

    boolean isRecallAllowed();

    boolean isConfirmationNeeded();

    boolean hasTrackStates();

    /**
     * The check result is an int code, while collectSelectedActions returns the picked actions as
     * a JSON array.
     */
    int validateSelectedActions();

    JSONArray collectSelectedActions();

    boolean checkMandatoryComments(boolean showError);
}
