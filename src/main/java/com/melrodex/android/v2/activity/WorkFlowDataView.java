/*
 * Declares what a work-flow report screen exposes: status checks such as submitted, draft,
 * pending, read-only, offline, loading and dirty; the employee, department, city admins, expenses
 * and work-flow models behind it; items and expenses as JSON arrays; selection and search state;
 * and refresh and filter actions. requestWorkFlow takes a report id, a ReportDataView and a method
 * string, which links this contract to the report view contract.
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

public interface WorkFlowDataView {
    boolean isSubmitted();

    boolean isDraft();

    int getStatusCode();

    JSONArray getExpensesJson();

    void refresh();

    boolean applyFilter(boolean auto);

    boolean isReadOnly();

    boolean isSelectable();

    String getTitle();

    boolean isValid();

    public ArrayList<TravelExpense> getTravelExpenses();

    void requestWorkFlow(String reportId, ReportDataView view, String method);

    ArrayList<TrackWorkFlowModel> getTrackWorkFlows();

    public boolean isLoading();

    ReportSummaryWorkFlowModel getReportSummary();

    boolean hasPendingApprovals();

    ArrayList<CityAdminModel> getCityAdmins();

    boolean isDirty();

    ArrayList<String> getSelectedIds();

    public void setAttachments(JSONArray attachmentsArray);

    public String getSearchQuery();

    boolean isAdmin();

    JSONArray getItemsJson();

    boolean isOffline();

    void setRefreshing(boolean refreshing);

    String getWorkFlowId();

    boolean isAllowed();

    WorkFlowModel getWorkFlow();

    String getEmployeeName();

    String getDepartment();

    void updateStatus(String status, boolean allowed);

    EmployeeModel getEmployee();

    void clearSelection();

    boolean isPending();
}
