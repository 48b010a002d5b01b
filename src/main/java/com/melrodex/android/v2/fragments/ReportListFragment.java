/*
 * Shows an employee's reports as a paged, pull-to-refresh list and lets the user open, submit,
 * delete, export and filter them, or attach a pending transaction to one. Each server request is
 * built with this fragment and an integer code, and onItemChanged branches on the same codes to
 * apply the response. Two lists are shared across methods: allReports holds every row fetched so
 * far, and reports holds the rows on screen, which the adapter is bound to. Submitting takes a
 * fixed chain: the menu stores selectedIndex and asks for a confirmation (103), an optional terms
 * dialog follows, then the details load (26), then an optional approver choice, then the submit
 * (55), which removes the row. The pagination start index is reset by a top refresh and advanced
 * after every page, so a bottom refresh continues from where the last page ended.
 */
package com.melrodex.android.v2.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.AddExpenseActivity;
import com.melrodex.android.v2.activity.CreateReportActivity;
import com.melrodex.android.v2.activity.ReportActivity;
import com.melrodex.android.v2.activity.ReportWorkFlowActivity;
import com.melrodex.android.v2.activity.SelectApproverActivity;
import com.melrodex.android.v2.adapters.ReportsAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.framework.ui.widget.EmptySupportRecyclerView;
import com.melrodex.models.Pagination;
import com.melrodex.models.ReportConfirmationModel;
import com.melrodex.models.ReportDetailModel;
import com.melrodex.models.ReportModel;
import com.melrodex.models.StatusModel;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.utils.ActionDialog;
import com.melrodex.utils.AppUtils;
import com.melrodex.utils.CustomDialogBuilder;
import com.melrodex.utils.DocumentOpener;
import com.melrodex.utils.NetworkUtil;
import com.melrodex.utils.UiUtils;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import app.callbacks.ItemChangeListener;
import app.callbacks.PaginatedView;
import app.category.ApiResponse;
import api.parser.ReportDetailParser;
import api.parser.ReportListParser;
import api.parser.StatusListParser;
import app.request.CustomStatusRequest;
import app.request.DownloadListener2;
import app.request.ReportConfirmationCallback;
import app.request.ReportDeleteCallback;
import app.request.ReportDetailsRequest;
import app.request.ReportSubmitRequest;
import app.request.ReportSubmitter;
import app.request.SearchRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the refresh listener, click listener, request callback, paged view and adapter callback
 * for its own list, so most outside events land on methods of this one object.
 */
public class ReportListFragment extends Fragment implements SwipyRefreshLayout.OnRefreshListener,
        ItemChangeListener,
        View.OnClickListener,
        ActionDialog.DialogActivityListener,
        PaginatedView, ReportsAdapter.ReportActionListener, CustomDialogBuilder.DialogShowCallback {

    /**
     * Public and static so code outside the fragment can reach the live list without holding a
     * reference; it is null once the fragment it names has been destroyed.
     */
    public static ReportListFragment instance;
    public SwipyRefreshLayout refreshLayout;
    /**
     * Maps a status id to its display label; filled from the status response (code 25) and created
     * in onCreate.
     */
    public HashMap<String, String> statusLabels;
    /**
     * Null until the status response arrives; onReportBound treats null as "no statuses known" and
     * shows an empty tag.
     */
    public ArrayList<StatusModel> statuses;
    /**
     * The on-screen list; the adapter receives this exact object in onCreateView, so it is only
     * ever changed in place with clear and addAll, never reassigned.
     */
    public ArrayList<ReportModel> reports = new ArrayList<>();
    /**
     * When true the create button is hidden, canEdit returns false and the empty text uses its
     * history wording.
     */
    public boolean history = false;
    /**
     * Index into reports of the report being submitted; set from the popup menu and read later by
     * the confirmation (103) and submit (55) branches, so it must still point at that row when
     * they run.
     */
    public int selectedIndex = -1;
    /**
     * When not null the list is narrowed to reports in the same wallet, the save button is shown
     * and a new report is created with this transaction attached.
     */
    public TransactionModelNew transaction = null;
    /**
     * Covers the submit chain; several branches and the approver result dismiss it, each checking
     * that it is showing.
     */
    public ProgressDialog progressDialog;
    FloatingActionButton scrollTopFab;
    TextView countText;
    View exportView;
    TextView emptyText;
    LinearLayout emptyLayout;
    TextView emptyText2;
    /**
     * The report picked in the adapter through onTripSelectionChanged; used only by the create
     * button in the trip flow.
     */
    ReportModel selectedReport;
    LayoutInflater inflater;
    /**
     * Content type passed to every search and export request and returned by getContentType.
     */
    String filter;
    Button createButton;
    String moduleTitle = "";
    /*
     * from = AddTripToExistingTrips
     * */
    String fromSource = null;
    String tripId = "";
    /**
     * Mirrors the last value passed to setRefreshing; the swipe layout does not update it.
     */
    boolean loading = false;
    private String tag = "fragment_reports";
    /**
     * Holds the start index, page count, total and query; replaced wholesale by a filter result
     * (354) or setPagination.
     */
    private Pagination pagination;
    private EmptySupportRecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter adapter;
    /**
     * Every row fetched so far; setSearchQuery and hideLoading rebuild reports from it, and its
     * size becomes the next page's start index.
     */
    private ArrayList<ReportModel> allReports = new ArrayList<>();
    /**
     * Row picked for attaching the transaction through selectItem, or -1 for none; separate from
     * selectedIndex, which tracks submission.
     */
    private int selectedPosition = -1;
    private LinearLayout filterLayout;
    private Button saveButton;
    /**
     * -1 until the first list response sets it from the server's count.
     */
    int totalCount = -1;
    /**
     * Kept between the details response (26) and the approver result, which submits it.
     */
    private ReportDetailModel reportDetail;
    /**
     * Handed from showPolicyDialog to onDialogShow, which draws it once the dialog exists.
     */
    private ArrayList<String> policyMessages;
    private ReportConfirmationModel confirmationModel;
    /**
     * Registered as a field initializer so the launcher exists before the fragment starts, as
     * registerForActivityResult requires. On success it submits reportDetail with code 55, which
     * the submit branch of onItemChanged handles.
     */
    ActivityResultLauncher<Intent> approverLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    // A missing extra counts as the default approver, so the plain submit is sent.
                    boolean isDefaultApprover = data.getBooleanExtra("is_default_approver", true);
                    if (isDefaultApprover) {
                        new ReportSubmitRequest(this, reportDetail, 55);

                    } else {
                        String selectedUserId = data.getStringExtra("selected_user_id");
                        // The chosen user id is passed with the submit so the report goes to that
                        // approver.
                        new ReportSubmitRequest(this, reportDetail, 55, selectedUserId);

                    }
                } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
                    // Backing out of the approver screen ends the chain here, so the progress
                    // dialog is closed without submitting.
                    if (progressDialog.isShowing()) progressDialog.dismiss();
                }
            }
    );

    /**
     * Draws one chip per filter value from the query text, which must be a JSON object whose
     * values are arrays. For example {"status":["Open","Closed"]} gives two chips reading status,
     * separator, Open and status, separator, Closed.
     */
    private void renderFilterTags() {
        filterLayout.removeAllViews();
        HorizontalScrollView hsView = null;
        // Before the view exists there is no scroll container to toggle, but chips are still added
        // to filterLayout.
        if (getView() != null) {
            hsView = getView().findViewById(R.id.horizontal_scroll);
            hsView.setVisibility(View.GONE);
        }
        if (pagination.getQueryText() != null) {
            try {
                JSONObject jsonObject = new JSONObject(pagination.getQueryText());
                Iterator i = jsonObject.keys();
                // The scroll row is shown only when the query object has at least one key.
                if (hsView != null && i.hasNext()) {
                    hsView.setVisibility(View.VISIBLE);
                }
                while (i.hasNext()) {
                    String key = (String) i.next();
                    // A value that is not an array throws here; the catch below stops the loop, so
                    // chips added before it stay and the rest are skipped.
                    JSONArray array = jsonObject.getJSONArray(key);
                    for (int index = 0; index < array.length(); index++) {
                        View view = inflater.inflate(R.layout.layout_fragment_filter, null);
                        TextView tv = view.findViewById(R.id.text_tag);
                        String value = array.getString(index);
                        tv.setText(key + AppUtils.getFilterSeparator() + value);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        // setMargins takes pixels, so the gap between chips is 20 pixels whatever
                        // the screen density.
                        params.setMargins(0, 0, 20, 0);
                        view.setLayoutParams(params);
                        filterLayout.addView(view);
                    }
                }
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Replaces the container's rows with one row per policy message; a null list leaves it empty.
     */
    private void showPolicyMessages(LinearLayout container, ArrayList<String> policies) {
        container.removeAllViews();
        if (policies != null)
            for (int i = 0; i < policies.size(); i++) {
                View v = LayoutInflater.from(getContext()).inflate(R.layout.aa_item_policy_message, null);
                ((TextView) v.findViewById(R.id.text)).setText(policies.get(i));
                container.addView(v);
            }
    }

    private void fetchConfirmation(String id) {
        // Code 103 sends the answer to the confirmation branch, which opens the terms dialog or
        // goes straight to the details fetch.
        new ReportConfirmationCallback(this, id, 103);
    }

    private void loadStatuses() {
        // Code 25 sends the answer to the status branch, which fills statuses and statusLabels.
        new CustomStatusRequest(this, "1", 25);
    }

    /**
     * Every factory overwrites the static instance, so it refers to the most recently created
     * fragment until that fragment is destroyed.
     */
    public static ReportListFragment newInstanceForFilter(String filter) {
        instance = new ReportListFragment();
        // Arguments are read back in onCreate; a null transaction keeps the list unfiltered by
        // wallet.
        Bundle args = new Bundle();
        args.putString("filter", filter);
        args.putBoolean("history", false);
        args.putParcelable("transaction", null);
        instance.setArguments(args);
        return instance;
    }

    /**
     * With a transaction the list shows only reports in its wallet and the save button becomes
     * available.
     */
    public static ReportListFragment newInstanceForTransaction(String filter, TransactionModelNew transaction) {
        instance = new ReportListFragment();
        Bundle args = new Bundle();
        args.putString("filter", filter);
        args.putBoolean("history", false);
        args.putParcelable("transaction", transaction);
        instance.setArguments(args);
        return instance;
    }

    /**
     * No transaction key is written, so onCreate reads a null transaction; the query text seeds
     * the pagination used by the first search.
     */
    public static ReportListFragment newInstanceWithQuery(String filter, String q) {
        instance = new ReportListFragment();
        Bundle args = new Bundle();
        args.putString("filter", filter);
        args.putBoolean("history", false);
        args.putString("query", q);
        instance.setArguments(args);
        return instance;
    }

    public static ReportListFragment newInstanceWithHistory(String filter, boolean history) {
        instance = new ReportListFragment();
        Bundle args = new Bundle();
        args.putString("filter", filter);
        args.putBoolean("history", history);
        args.putParcelable("transaction", null);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Returns null only when the text does not parse as a JSON object; otherwise the model carries
     * the confirmation flag and the terms text.
     */
    private ReportConfirmationModel parseConfirmation(String data) {
        ReportConfirmationModel model = null;
        try {
            JSONObject jsonObject = new JSONObject(data);
            boolean request_confirmation = AppUtils.optBoolean(jsonObject, "request_confirmation");
            String tnc = AppUtils.optString(jsonObject, "tnc");
            model = new ReportConfirmationModel(request_confirmation, tnc);

        } catch (JSONException ignored) {

        }
        return model;
    }

    /**
     * Builds a minimal report holding the chosen row's id, name and description plus the single
     * pending transaction. selectedPosition indexes reports, which with a transaction is the
     * wallet-filtered list.
     */
    private void addTransactionToReport() {
        if (selectedPosition != -1) {
            ReportDetailModel reportDetailModel = new ReportDetailModel();
            ReportModel reportModel = reports.get(selectedPosition);
            reportDetailModel.setReport_id(reportModel.getId());
            reportDetailModel.setName(reportModel.getName());
            reportDetailModel.setDesc(reportModel.getDesc());

            ArrayList<TransactionModelNew> transactionModels = new ArrayList<>();
            transactionModels.add(transaction);

            reportDetailModel.setTransactionModels(transactionModels);
            // Built with the host activity and code 2111 rather than this fragment, so its answer
            // does not pass through onItemChanged.
            new ReportSubmitter(getActivity(), reportDetailModel, 2111, null);
        }
    }

    /**
     * Picks the wording by history and fills both empty-state texts from the module labels.
     */
    private void updateEmptyText() {
        if (!history) {
            emptyText.setText(getString(R.string.empty_list_report_text1, AppUtils.getModuleLabel("0", getString(R.string.title_module_expense)), moduleTitle));
        } else {
            emptyText.setText(getString(R.string.empty_list_report_text2, AppUtils.getModuleLabel("0", getString(R.string.title_module_expense)), moduleTitle));
        }
        emptyText2.setText(getString(R.string.module_empty_list_text, moduleTitle));
    }

    /**
     * When confirmation is required the terms text is shown; Accept opens the progress dialog and
     * fetches details, and Cancel drops the chain. Without it the details fetch starts at once,
     * with no progress dialog.
     */
    private void confirmAndSubmit(int index, boolean request_confirmation, String tnc) {
        if (request_confirmation) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Final Review")
                    .setMessage(tnc)
                    .setPositiveButton("Accept & Submit", (dialog, which) -> {
                        // Opened before the details request so it covers the details and submit
                        // steps; the 26 and 55 branches or the approver result close it.
                        progressDialog = ProgressDialog.show(getContext(), "Please Wait", null, false);
                        fetchReportDetails(index);
                        dialog.dismiss();
                    })
                    .setNegativeButton("Cancel", (dialog, which) -> {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        dialog.dismiss();
                    })
                    .create()
                    .show();
        } else {
            fetchReportDetails(index);
        }
    }

    @Override
    public void onTripSelectionChanged(ReportModel reportModel) {
        // Only the trip flow of the create button reads this value.
        selectedReport = reportModel;
    }

    @Override
    public void onDialogShow(AlertDialog dialog, View view, int code) {
        // 1212 is the code showPolicyDialog passes to its dialog builder, so only that dialog gets
        // the policy rows.
        if (code == 1212) {
            showPolicyMessages((LinearLayout) view.findViewById(R.id.view_policy_layout), policyMessages);
            // The positive button is replaced so tapping it only dismisses the dialog.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }


    @Override
    public void onReportClicked(int position, View v) {
        int viewId = v.getId();
        ReportModel reportModel = reports.get(position);
        if (viewId == R.id.action_edit_request) {
            PopupMenu popup = new PopupMenu(getContext(), v);
            popup.getMenuInflater().inflate(R.menu.report_more_menu, popup.getMenu());

            MenuItem deleteItem = popup.getMenu().findItem(R.id.delete_report);
            MenuItem submitItem = popup.getMenu().findItem(R.id.submit);

            int deleteColor = ContextCompat.getColor(getActivity(), R.color.status_fail);

            UiUtils.tintMenuItem(getContext(), deleteItem, deleteColor);
            UiUtils.tintMenuItem(getContext(), submitItem, 0);


            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.submit:
                            // Stored before the request because the confirmation and submit
                            // branches read the row through selectedIndex after their answers come
                            // back.
                            selectedIndex = position;
                            fetchConfirmation(reports.get(selectedIndex).getId());
                            progressDialog = ProgressDialog.show(getContext(), "Please Wait", null, false);
                            break;
                        case R.id.delete_report:
                            if (NetworkUtil.isConnected(getContext())) {
                                // Asks first; the ActionDialog gets code 82 and the row position,
                                // and a confirmed answer reaches onPositiveClickAt, which sends
                                // the delete.
                                new ActionDialog(ReportListFragment.this, 82, position, getResources().getString(R.string.hint_delete_confirm), false);
                            } else {
                                UiUtils.showSnackbarWithAction(getContext(), v, getString(R.string.con_unavailable), Snackbar.LENGTH_LONG, R.color.error_color, R.string.hint_settings);
                            }
                            break;
                    }
                    return true;
                }
            });
            popup.show();
        } else if (viewId == R.id.image_policy) {
            showPolicyDialog(reportModel.getPolicyArray());
        } else {
            // Editable reports open for editing (2111); others open their workflow view (56). Both
            // are started on the host activity, so their results go to the activity's own
            // onActivityResult.
            if (reportModel.getEditable()) {
                Intent intent = new Intent(getActivity(), ReportActivity.class);
                intent.putExtra("report", reportModel.getId());
                getActivity().startActivityForResult(intent, 2111);
            } else {
                Intent i = new Intent(getActivity(), ReportWorkFlowActivity.class);
                i.putExtra("id", reportModel.getId());
                i.putExtra("employee", true);
                getActivity().startActivityForResult(i, 56);
            }
        }
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        if (direction == SwipyRefreshLayoutDirection.TOP) {
            pagination.setStartIndex(0);
            pagination.setCount(10);
            new SearchRequest(this, filter, pagination, 24);
        } else {
            new SearchRequest(this, filter, pagination, 24);
        }
    }

    public void fetchReportDetails(int index) {
        // Index is into the shown list; code 26 routes the answer to the details branch.
        new ReportDetailsRequest(this, 26, reports.get(index).getId());
    }

    /**
     * Restores the full list, undoing any name filter applied by setSearchQuery.
     */
    @Override
    public void hideLoading() {
        try {
            reports.clear();
            reports.addAll(allReports);
            if (adapter != null)
                adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    /**
     * Reflects only what setRefreshing last recorded, not the swipe layout's own state.
     */
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        loading = refreshing;
    }

    @Override
    public void onReportBound(int position, View view) {
        int id = view.getId();
        ReportModel reportModel = reports.get(position);
        if (id == R.id.text_status) {
            TextView textView = (TextView) view;
            String status = "";
            String color = "";
            if (statuses != null) {
                for (int j = 0; j < statuses.size(); j++) {
                    String tmp = AppUtils.optString(reportModel.getStatusObject(), "id");
                    if (tmp != null && tmp.equals(statuses.get(j).getId())) {
                        status = statuses.get(j).getValue();
                        color = statuses.get(j).getColor();
                    }
                }
            }
            UiUtils.applyTagStyle(getContext(), textView, status, color);
            // Text is forced to white after the tag style is applied.
            textView.setTextColor(getResources().getColor(R.color.white));
        }
    }

    @Override
    public String getFilterContentType() {
        return "report_employee";
    }

    @Override
    public void onNegativeClick(int position) {

    }

    @Override
    public String getContentType() {
        // Returns the filter given at creation, which is also the content type for search and
        // export.
        return filter;
    }

    @Override
    public void onPositiveClick(int position) {

    }

    @Override
    public void setSearchQuery(String query) {
        try {
            reports.clear();
            for (int i = 0; i < allReports.size(); i++) {
                if (allReports.get(i).getName() != null && allReports.get(i).getName().toLowerCase().contains(query.toLowerCase())) {
                    reports.add(allReports.get(i));
                }
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    @Override
    public void showError(String error) {
        if (error != null) {
            try {
                countText.setText(error);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void showMessage(String message) {
        if (message != null) {
            ReportListParser parser = new ReportListParser(getActivity());
            allReports = parser.parseReports(message);
            reports.clear();
            reports.addAll(allReports);
            adapter.notifyDataSetChanged();
            if (reports.size() == 0) {
                emptyLayout.setVisibility(View.VISIBLE);
                scrollTopFab.setVisibility(View.GONE);
                updateEmptyText();
            } else {
                emptyLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setPage(int page) {

    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 354) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // The content_type extra holds the result text that the parser reads, and the
                    // pagination extra replaces the current one so later pages keep the filter.
                    String message = data.getStringExtra("content_type");
                    if (message != null) {
                        pagination = data.getParcelableExtra("pagination");
                        if (getActivity() != null) {
                            ReportListParser parser = new ReportListParser(getActivity());
                            allReports = parser.parseReports(message);
                            reports.clear();
                            reports.addAll(allReports);
                            adapter.notifyDataSetChanged();
                            renderFilterTags();
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            return;
        }
        if (requestCode == 112) {
            return;
        }
        if (requestCode == 2111) {
            if (resultCode == Activity.RESULT_OK && getActivity() != null) {
                getActivity().finish();
            }
            return;
        }
        // 111 always reloads; other requests only on success
        if (requestCode != 111 && resultCode != Activity.RESULT_OK) {
            return;
        }
        // Reloading from the top rewinds the pagination to index 0 before the search.
        refreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
        refreshLayout.setRefreshing(true);
        onRefresh(SwipyRefreshLayoutDirection.TOP);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.export:
                // Asks for as many rows as the last known total, or 50 before any list response
                // has set a total; code 172 routes the answer to the export branch.
                new DownloadListener2(this, filter, pagination.getTotal() == -1 ? 50 : pagination.getTotal(), 172, false, pagination.getQuery());
                break;
            case R.id.top:
                recyclerView.smoothScrollToPosition(0);
                break;
            case R.id.button_save:
                if (selectedPosition != -1) {
                    addTransactionToReport();
                }
                break;
            case R.id.button_create:
                // In the trip flow the button opens the selected report with the trip id passed
                // along instead of creating a report.
                if (!TextUtils.isEmpty(fromSource) && fromSource.equalsIgnoreCase("AddTripToExistingTrips")) {
                    if (getActivity() != null && selectedReport != null) {
                        Intent intent = new Intent(getActivity(), ReportActivity.class);
                        intent.putExtra("report", selectedReport.getId());
                        intent.putExtra("from", fromSource);
                        if (getActivity().getIntent().hasExtra("tripId") && !TextUtils.isEmpty(getActivity().getIntent().getStringExtra("tripId")))
                            intent.putExtra("tripId", getActivity().getIntent().getStringExtra("tripId"));
                        getActivity().startActivityForResult(intent, 2111);
                    } else {
                        AppUtils.showMessage(getActivity(), "Report is not selected");

                    }
                    return;
                }
                // Creating only happens with no row selected. With a transaction the screen is
                // started from the fragment under 2111, so success finishes the host; without one
                // it is started on the activity under 111.
                if (selectedPosition == -1) {
                    if (getActivity() != null) {
                        Intent intent = new Intent(getActivity(), CreateReportActivity.class);
                        if (transaction != null) {
                            ArrayList<TransactionModelNew> transactions = new ArrayList<>();
                            transactions.add(transaction);
                            intent.putParcelableArrayListExtra("transaction", transactions);
                            startActivityForResult(intent, 2111);
                        } else {
                            getActivity().startActivityForResult(intent, 111);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            filter = getArguments().getString("filter");
            history = getArguments().getBoolean("history");
            transaction = getArguments().getParcelable("transaction");

        }
        pagination = new Pagination();
        if (getArguments() != null && getArguments().getString("query") != null) {
            pagination.setQuery(getArguments().getString("query"));
        }
        moduleTitle = AppUtils.getModuleLabel("1", getString(R.string.title_module_report));

        loadStatuses();
        // Created right after the status request starts; the 25 branch writes into this map, so it
        // has to exist before that answer is handled.
        statusLabels = new HashMap<>();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_add_filter, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        // Wires views, the scroll listener and the swipe layout, then binds the adapter to
        // reports.
        View parent = inflater.inflate(R.layout.fragment_reports, container, false);
        emptyText = parent.findViewById(R.id.text_empty);
        emptyLayout = parent.findViewById(R.id.ll_empty);
        emptyText2 = parent.findViewById(R.id.text_empty2);
        scrollTopFab = parent.findViewById(R.id.top);
        scrollTopFab.setVisibility(View.GONE);
        countText = parent.findViewById(R.id.count);
        exportView = parent.findViewById(R.id.export);
        exportView.setOnClickListener(this);
        recyclerView = (EmptySupportRecyclerView) parent.findViewById(R.id.recycler_expenses);
        filterLayout = parent.findViewById(R.id.ll_filter);
        // The empty layout is shown by the list itself whenever the adapter has no rows.
        recyclerView.setEmptyView(emptyLayout);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                // Loading more starts once the last visible position plus one equals the size of
                // the shown list, the server reports more pages and no load is running. For
                // example, with 10 shown, position 9 triggers it.
                int lastVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                if (lastVisibleItemPosition + 1 == reports.size() && pagination.isMore() && !refreshLayout.isRefreshing()) {
                    refreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTTOM);
                    refreshLayout.setRefreshing(true);
                    onRefresh(refreshLayout.getDirection());
                }
                // The scroll-to-top button appears once the first visible row is past index 1, for
                // example when the fourth row is at the top.
                if (reports.size() > 1 && ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() > 1) {
                    scrollTopFab.setVisibility(View.VISIBLE);
                } else {
                    scrollTopFab.setVisibility(View.GONE);
                }
            }
        });


        refreshLayout = parent
                .findViewById(R.id.swipe_refresh);
        refreshLayout.setColorSchemeResources(R.color.accent);
        refreshLayout.setOnRefreshListener(this);
        // Posted so the first load and its spinner start after the view is attached; it is a top
        // refresh, so it fetches from index 0.
        refreshLayout.post(new Runnable() {

            @Override
            public void run() {
                refreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
                refreshLayout.setRefreshing(true);
                onRefresh(refreshLayout.getDirection());
            }

        });
        createButton = parent.findViewById(R.id.button_create);
        saveButton = parent.findViewById(R.id.button_save);
        // With a transaction the save button is shown greyed until selectItem marks a row.
        if (transaction != null) {
            saveButton.setVisibility(View.VISIBLE);
            saveButton.setTextColor(getResources().getColor(R.color.background_grey));
        }
        if (history) {
            createButton.setVisibility(View.GONE);
        }
        if (AppUtils.isModuleDisabled("41")) {
            createButton.setVisibility(View.GONE);
        }
        createButton.setText(AppUtils.getModuleLabel("41", "New Report"));
        createButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        scrollTopFab.setOnClickListener(this);

        // The trip flow needs both extras; the activity is attached while the view is created, so
        // requireNonNull passes here.
        if (Objects.requireNonNull(getActivity()).getIntent().hasExtra("tripId") &&
                Objects.requireNonNull(getActivity()).getIntent().hasExtra("from")) {

            tripId = getActivity().getIntent().getStringExtra("tripId");
            fromSource = getActivity().getIntent().getStringExtra("from");
        }

        // In the trip flow the button reads "Add to Report" and the export row is hidden.
        if (!TextUtils.isEmpty(tripId) && fromSource.equalsIgnoreCase("AddTripToExistingTrips")) {
            createButton.setText("Add to Report");
            // remove view
            View container2 = parent.findViewById(R.id.export_layout);
            container2.setVisibility(View.GONE);
        }

        // The adapter gets the shared reports list, fromSource and this fragment as its action
        // listener.
        adapter = new ReportsAdapter(this, reports, fromSource, this);
        recyclerView.setAdapter(adapter);
        return parent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        if (item.getItemId() == R.id.action_add) {
            Intent addExpense = new Intent(getActivity(), AddExpenseActivity.class);
            // Code 110 falls to the default path of onActivityResult, so the list reloads only
            // when the expense screen returns OK.
            startActivityForResult(addExpense, 110);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(ReportListFragment.class.getSimpleName());
    }

    /**
     * Keeps a single selection: every row is cleared and only the given position takes isSelected.
     * The save and create colours swap so the button that now applies stands out.
     */
    public void selectItem(int position, boolean isSelected) {
        try {
            if (isSelected) {
                selectedPosition = position;
                saveButton.setTextColor(getResources().getColor(R.color.old_accent));
                createButton.setTextColor(getResources().getColor(R.color.background_grey));
            } else {
                selectedPosition = -1;
                saveButton.setTextColor(getResources().getColor(R.color.background_grey));
                createButton.setTextColor(getResources().getColor(R.color.old_accent));
            }
            for (int i = 0; i < reports.size(); i++) {
                reports.get(i).setSelected(false);
                if (i == position) {
                    reports.get(i).setSelected(isSelected);
                }
            }
            adapter.notifyDataSetChanged();
        } catch (Exception ignored) {

        }
    }

    /**
     * Stops the spinner and allows pulling up only while the server reports more pages.
     */
    public void updateRefreshDirection() {
        refreshLayout.setRefreshing(false);
        if (pagination.isMore()) {
            refreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
        } else {
            refreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
        }
    }

    @Override
    public void onRefresh() {
    }

    /**
     * Same as a pull from the top: shows the spinner and loads from index 0.
     */
    public void refresh() {
        refreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
        refreshLayout.setRefreshing(true);
        onRefresh(SwipyRefreshLayoutDirection.TOP);
    }

    @Override
    public boolean canEdit() {
        // History lists are read-only.
        return !history;
    }

    @Override
    public boolean showUserName() {
        return false;
    }

    @Override
    public Pagination getPagination() {
        return pagination;
    }


    @Override
    public void onItemChanged(Object data, int type) {
        if (type == 24) {
            ApiResponse response = (ApiResponse) data;
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject json = new JSONObject(response.getResponseBody());
                    JSONObject jsonResult = new JSONObject(response.getResponseBody());

                    totalCount = Integer.parseInt(json.getString("count"));
                    // A zero total shows the empty state and hides export; any other total shows
                    // export.
                    if (totalCount == 0) {
                        emptyLayout.setVisibility(View.VISIBLE);
                        scrollTopFab.setVisibility(View.GONE);
                        updateEmptyText();
                    }
                    if (totalCount == 0) {
                        exportView.setVisibility(View.GONE);
                    } else {
                        exportView.setVisibility(View.VISIBLE);
                    }
                    pagination.setTotal(totalCount);
                    // A start index of 0 means a top refresh, so both lists are cleared; later
                    // pages are appended. For example, 10 rows then a page of 5 gives 15 in each
                    // list.
                    if (pagination.getStartIndex() == 0) {
                        reports.clear();
                        allReports.clear();
                    }
                    String message = jsonResult.getString("result");
                    ReportListParser parser = new ReportListParser(getActivity());
                    ArrayList<ReportModel> subList = parser.parseReports(message);
                    reports.addAll(subList);
                    allReports.addAll(subList);
                    // With a transaction the shown list is rebuilt from all fetched rows whose
                    // wallet name equals the transaction's, ignoring case, and each kept row is
                    // marked checked.
                    if (transaction != null) {
                        reports.clear();
                        JSONObject walletJson = new JSONObject(transaction.getWallet());
                        String wallet = walletJson.getString("name");
                        for (int i = 0; i < allReports.size(); i++) {
                            ReportModel report = allReports.get(i);
                            if (report.getWallet().equalsIgnoreCase(wallet)) {
                                report.setCheck(true);
                                reports.add(report);
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();

                    // The next page starts at the number of rows fetched so far. For example, after
                    // a first page of 10 rows the next bottom refresh asks from index 10. With a
                    // transaction attached this counts all fetched rows, not only wallet-matched
                    // ones.
                    pagination.setStartIndex(allReports.size());
                    updateRefreshDirection();
                    // The total is shown in the count label only when the query is the empty
                    // object "{}".
                    if (pagination.getQuery().equals("{}")) {
                        showError(getString(R.string.text_pagination_count, totalCount));
                    }
                } catch (JSONException e) {
                    Log.e(tag, Log.getStackTraceString(e));
                    updateRefreshDirection();
                }
            } else {
                updateRefreshDirection();
            }
        } else if (type == 25) {
            ApiResponse response = (ApiResponse) data;
            if (response.getStatusCode() == 200) {
                String results = response.getResponseBody();
                try {
                    // Parsing as an array first makes any non-array body jump to the catch,
                    // leaving statuses as before.
                    new JSONArray(results);
                    StatusListParser parser = new StatusListParser(getActivity());
                    statuses = parser.parseStatuses(results);
                    for (StatusModel status : statuses) {
                        statusLabels.put(status.getId(), status.getValue());
                    }
                    adapter.notifyDataSetChanged();
                } catch (Exception ignored) {

                }
            }
        } else if (type == 74) {
            if (getActivity() != null) {
                ApiResponse response = (ApiResponse) data;
                UiUtils.showToast(getContext(), response.getMessage());
                // A successful delete reloads from the top, so the removed row disappears with a
                // fresh first page.
                if (response.getStatusCode() == 200) {
                    onRefresh(SwipyRefreshLayoutDirection.TOP);
                }
            }
        } else if (type == 26) {
            ApiResponse response = (ApiResponse) data;
            if (response.getStatusCode() == 200) {
                if (getActivity() == null)
                    return;

                ReportDetailParser parser = new ReportDetailParser(getActivity());
                reportDetail = parser.parseReportDetail(response.getResponseBody());
                try {
                    JSONObject resultObject = new JSONObject(response.getResponseBody());
                    AppUtils.optString(resultObject, "policy_json");
                } catch (JSONException e) {
                }

                if (reportDetail != null) {
                    SharedPreferences pref = getActivity().getSharedPreferences(
                            "melrodex_pref", Context.MODE_PRIVATE);
                    // The saved setting decides whether the user picks an approver first or the
                    // report is submitted at once to the default one.
                    boolean isAllow = pref.getBoolean("self_select_approver", false);
                    if (isAllow) {
                        progressDialog.dismiss();
                        Intent intent = new Intent(getContext(), SelectApproverActivity.class);
                        approverLauncher.launch(intent);
                    } else
                        new ReportSubmitRequest(this, reportDetail, 55);
                } else {
                    ((EverythingDotMe) getActivity()).setSearchText("Unable to retrieve report details");
                }
            }
            else {
              if(progressDialog!=null && progressDialog.isShowing()){
                  progressDialog.dismiss();
              }
                ((EverythingDotMe) getActivity()).setSearchText(response.getMessage());
            }
        } else if (type == 55) {
            // The progress dialog is closed whatever the outcome, and the server's message is
            // shown either way.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            ApiResponse result = (ApiResponse) data;
            if (result.getStatusCode() == 200) {
                // The submitted report is removed from the full list by identity and from the
                // shown list by index, which must still point at it.
                allReports.remove(reports.get(selectedIndex));
                reports.remove(selectedIndex);
                adapter.notifyDataSetChanged();
            }

            ((EverythingDotMe) getActivity()).setSearchText(result.getMessage());
        } else if (type == 172) {
            // A link in the answer is downloaded and opened as an .xlsx file; otherwise the
            // server's message is shown.
            ApiResponse response = (ApiResponse) data;
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                    if (jsonObject.has("link")) {
                        if (getActivity() != null) {
                            DocumentOpener.downloadAndOpen(getActivity(), jsonObject.getString("link"), ".xlsx");
                        }
                    } else {
                        UiUtils.showToast(getActivity(), response.getMessage());
                    }
                } catch (JSONException ignored) {

                }
            } else {
                UiUtils.showToast(getActivity(), response.getMessage());
            }
        } else if (type == 103) {
            ApiResponse response = (ApiResponse) data;

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (response.getStatusCode() == 200) {
                String message = response.getResponseBody();
                // If the body does not parse, the previous confirmation model stays in use.
                if (parseConfirmation(message) != null) {
                    confirmationModel = parseConfirmation(message);
                }
                confirmAndSubmit(selectedIndex, confirmationModel.isRequest_confirmation(), confirmationModel.getTnc());
            }

        }
    }

    /**
     * Keeps the messages for onDialogShow and builds the dialog with code 1212; two or more
     * messages use the plural title. A null list throws before the dialog is built and nothing is
     * shown.
     */
    public void showPolicyDialog(ArrayList<String> policies) {
        try {
            policyMessages = policies;
            new CustomDialogBuilder(
                    getContext(),
                    this,
                    1212,
                    policies.size() > 1 ? getString(R.string.text_policy_title_plural, policies.size(), moduleTitle) : getString(R.string.text_policy_title_singular, policies.size(), moduleTitle),
                    null,
                    R.layout.layout_policy, getString(R.string.action_dismiss));
        } catch (NullPointerException ignored) {
        }
    }

    @Override
    public void setPagination(Pagination pagination) {
        this.pagination = pagination;
    }

    @Override
    public void onPositiveClickAt(int requestCode, int pos) {
        if (NetworkUtil.isConnected(getActivity())) {
            if (reports.size() > 0) {
                new ReportDeleteCallback(this, reports.get(pos).getId(), 74);
            } else {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.no_reports_delete), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            ((EverythingDotMe) getActivity()).showSnackbarWithAction(recyclerView,
                    getString(R.string.con_unavailable), Snackbar.LENGTH_LONG, R.color.error_color, R.string.hint_settings);
        }
    }

    @Override
    public int getPage() {
        return reports.size();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only when the static handle still names this fragment, so destroying an older
        // fragment leaves a newer one reachable.
        if (instance == this) {
            instance = null;
        }
    }
}
