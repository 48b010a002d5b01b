/*
 * Lets the user pick existing expenses to add to an expense report and returns the chosen ones.
 * onCreate requests the report details (request id 26); when they arrive, setupViews builds the
 * list and starts the first page load through ExistingTransactionLoader (request id 53). Each page
 * response drops rows already on the report, appends the rest to transactions and moves pagination
 * forward. Pulling from the top reloads from index 0, while scrolling to the end or pulling from
 * the bottom fetches the next page. The done menu item or save button gathers the selected rows,
 * adds them to the report model and returns them as "txns".
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.callbacks.ItemActionCallback;
import app.callbacks.ItemChangeListener;
import app.callbacks.ViewStateUtils;
import app.category.ApiResponse;
import api.parser.ReportDetailParser;
import api.parser.TransactionParser;
import app.request.ExistingTransactionLoader;
import app.request.ReportDetailsRequest;

import com.google.android.material.snackbar.Snackbar;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.TransactionAdapter2;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.framework.ui.widget.EmptySupportRecyclerView;
import com.melrodex.models.Pagination;
import com.melrodex.models.ReportDetailModel;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.utils.CommonUtils;
import com.melrodex.utils.UiUtils;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import app.ui.stickyheaders.StickyHeaderAdapter;
import app.ui.stickyheaders.StickyHeaderDecoration;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectExpensesActivity extends EverythingDotMe implements SwipyRefreshLayout.OnRefreshListener, ItemChangeListener,
        ItemActionCallback {

    public Button saveButton;
    /**
     * Created in setupViews and handed to the adapter, so it is only changed in place after that.
     */
    public ArrayList<TransactionModelNew> transactions;
    private EmptySupportRecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private SwipyRefreshLayout swipyRefreshLayout;
    /**
     * Holds the next start index and the server total; its isMore result decides whether bottom
     * loading is offered.
     */
    private Pagination pagination;
    private String totalCount;
    private String walletId;
    private String reportId;
    private JSONArray existingTransactions;
    private ReportDetailModel report;
    /**
     * Rows received from the server since the last top refresh, counting ones hidden as already on
     * the report; it becomes the next start index.
     */
    private int receivedCount = 0;

    /**
     * Toggled by the select-all menu item and also applied to rows that arrive on later pages.
     */
    boolean allSelected = false;

    @Override
    public boolean isEditMode() {
        return true;
    }

    @Override
    public boolean isItemSelected(int position) {
        // Always true, because isEditMode always returns true in this activity.
        return isEditMode();
    }

    @Override
    public boolean isItemExpanded(int position) {
        return ViewStateUtils.isSelectable(this, position);
    }

    @Override
    public boolean isAllSelected() {
        return false;
    }

    @Override
    public boolean hasMoreItems() {
        return false;
    }

    @Override
    public boolean isRefreshing() {
        return false;
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // TOP resets the start index to 0 and sets the layout direction that onItemChanged reads
        // to clear old rows; any other direction reuses the current pagination for the next page.
        if (direction == SwipyRefreshLayoutDirection.TOP) {
            swipyRefreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
            pagination = new Pagination();
            pagination.setStartIndex(0);
            // report must already be parsed; refresh is only wired up in setupViews, which runs
            // after request 26 succeeds.
            new ExistingTransactionLoader(this, walletId, pagination, 53, report.getReport_id());
        } else {
            new ExistingTransactionLoader(this, walletId, pagination, 53, report.getReport_id());
        }
    }

    @Override
    public void onItemTap(int position, View view) {
    }

    @Override
    public void onItemLongClick(int position, View view) {

    }

    @Override
    public void onItemMenuClick(int position, View menuView, String tag) {

    }

    @Override
    public void onItemSwipe(int position, View swipeView) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_expenses);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(CommonUtils.
                getFlexText("26", getString(R.string.activity_title_select_expenses)));
        saveButton = (Button) findViewById(R.id.button_save);
        walletId = getIntent().getStringExtra("wallet_id");
        if (getIntent().hasExtra("report")) {
            reportId = getIntent().getStringExtra("report");
            // The list is only built once this report request succeeds, so with no "report" extra
            // or a failed response no expenses load.
            new ReportDetailsRequest(this, 26, reportId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_select_expense, menu);
        menu.findItem(R.id.action_done);
        MenuItem item = menu.findItem(R.id.select_all);
        // invalidateOptionsMenu makes this run again, so the icon and title always follow the
        // current allSelected value.
        if (allSelected) {
            item.setIcon(R.drawable.aa_checked_select_all);
            item.setTitle("Deselect All");
        } else {
            item.setIcon(R.drawable.aa_unchecked_select_all);
            item.setTitle("Select All");
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_done) {
            returnSelectedTransactions();
        } else if (id == R.id.select_all && transactions != null) {
            // Sets every loaded row to the opposite of the current state; the flag is flipped
            // after the rows are updated.
            if (allSelected) {
                for (int index = 0; index < transactions.size(); index++) {
                    transactions.get(index).setSelected(false);
                }
            } else {
                for (int index = 0; index < transactions.size(); index++) {
                    transactions.get(index).setSelected(true);
                }
            }
            adapter.notifyDataSetChanged();
            allSelected = !allSelected;
            invalidateOptionsMenu();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(SelectExpensesActivity.class.getSimpleName());
    }

    private void returnSelectedTransactions() {
        if (transactions == null) {
            return;
        }
        ArrayList<TransactionModelNew> selectedTransactions = new ArrayList<>();
        Intent intent = new Intent();
        // Selected rows are also appended to the report model, whose list is created if absent, so
        // later pages in this screen treat them as already on the report.
        for (TransactionModelNew model : transactions) {
            if (model.isSelected()) {
                selectedTransactions.add(model);
                if (report.getTransactionModels() == null) {
                    report.setTransactionModels(new ArrayList<TransactionModelNew>());
                }
                report.getTransactionModels().add(model);
            }
        }
        // With nothing selected the screen stays open with a toast; the report model is untouched
        // then, because only selected rows were added.
        if (selectedTransactions.size() == 0) {
            UiUtils.showToast(this, "Please select one or more expense to add.");
            return;
        }
        intent.putExtra("txns", selectedTransactions);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onItemChanged(Object model, int requestId) {
        if (requestId == 53) {
            ApiResponse response = (ApiResponse) model;
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                    // count is the server total across all pages; setTotal feeds the pagination's
                    // check for more pages.
                    totalCount = jsonObject.getString("count");
                    pagination.setTotal(Integer.parseInt(totalCount));
                    // A TOP load is a fresh start, so existing rows and the received counter are
                    // reset before the new page is added.
                    if (swipyRefreshLayout.getDirection() == SwipyRefreshLayoutDirection.TOP) {
                        transactions.clear();
                        receivedCount = 0;
                    }
                    // Compared as text, so only an exact "0" counts as empty.
                    if (totalCount.equals("0")) {
                        showSnackbar(recyclerView, "No Expenses", Snackbar.LENGTH_INDEFINITE);
                    } else {
                        existingTransactions = jsonObject.getJSONArray("existing_transactions");
                        ArrayList<TransactionModelNew> newTransactions = TransactionParser.parseTransactionList(existingTransactions.toString());

                        // Skip expenses that are already part of the report
                        ArrayList<TransactionModelNew> trs = report.getTransactionModels();
                        for (TransactionModelNew newTr : newTransactions) {
                            boolean exists = false;
                            if (trs != null) {
                                for (TransactionModelNew model1 : trs) {
                                    // A row is dropped only when a report transaction of view type
                                    // 0 has the same txn_id; report entries of other view types
                                    // are not compared.
                                    if (model1.getViewTrype() == 0 && model1.getTxn_id().equals(newTr.getTxn_id())) {
                                        exists = true;
                                        break;
                                    }
                                }
                            }
                            if (!exists) {
                                newTr.setShow(true);
                                if (allSelected)
                                    newTr.setSelected(true);
                                transactions.add(newTr);
                            }
                        }
                        // The next page starts after the rows received so far. E.g. 20 received with 3
                        // already on the report gives 17 rows, but the next start index is 20.
                        receivedCount += newTransactions.size();
                        pagination.setStartIndex(receivedCount);
                    }
                    adapter.notifyDataSetChanged();
                } catch (JSONException je) {

                }
            } else {
                // On an error status the server message is shown and the rows already loaded stay.
                setSearchText(response.getMessage());
            }
            // Reached after success, a JSON failure or an error status alike, so the spinner
            // always stops and the allowed pull directions are updated.
            updateSwipeDirection();
        } else if (requestId == 87) {
            ApiResponse response = (ApiResponse) model;
            if (response.getStatusCode() == 200) {
                finish();
            } else {
                showSnackbar(this.recyclerView, response.getMessage(), Snackbar.LENGTH_LONG);
            }
        } else if (requestId == 26) {
            ApiResponse response = (ApiResponse) model;
            if (response.getStatusCode() == 200) {
                ReportDetailParser parser = new ReportDetailParser(this);
                // onRefresh and the duplicate filter both read report, so setupViews has to run
                // after it is assigned.
                report = parser.parseReportDetail(response.getResponseBody());

                setupViews();
            }
        }
    }

    public void updateSwipeDirection() {
        swipyRefreshLayout.setRefreshing(false);
        // BOTH allows pulling from the bottom for the next page; TOP only allows a reload from the
        // start.
        if (pagination.isMore()) {
            swipyRefreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
        } else {
            swipyRefreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
        }
    }

    void setupViews() {
        // A new pagination and list are made each time a report response is handled, and the
        // adapter below is bound to this new list.
        pagination = new Pagination();
        transactions = new ArrayList<>();
        recyclerView = (EmptySupportRecyclerView) findViewById(R.id.recycler_expenses);
        swipyRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipy_refresh);
        swipyRefreshLayout.setColorSchemeResources(R.color.logo_pink,
                R.color.logo_blue, R.color.logo_orange, R.color.logo_green);
        // Posted so the first load starts after setup finishes; the TOP direction makes
        // onItemChanged clear the list and reset the counter.
        swipyRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipyRefreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
                swipyRefreshLayout.setRefreshing(true);
                onRefresh(swipyRefreshLayout.getDirection());
            }
        });
        TextView emptyView = (TextView) findViewById(R.id.text_empty);
        emptyView.setText("No  Expenses");
        recyclerView.setEmptyView(emptyView);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new TransactionAdapter2(this, transactions, this);
        recyclerView.setAdapter(adapter);
        // The cast requires TransactionAdapter2 to also be a StickyHeaderAdapter.
        StickyHeaderDecoration decor = new StickyHeaderDecoration((StickyHeaderAdapter) adapter);
        recyclerView.addItemDecoration(decor);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int i = manager.findLastVisibleItemPosition();
                // Loads the next page when the last row is visible, more pages remain and no load
                // is running; with 20 rows shown, last visible position 19 gives 19 + 1 == 20.
                // transactions.size counts only shown rows, which can be fewer than receivedCount.
                if (i + 1 == transactions.size() && pagination.isMore() && !swipyRefreshLayout.isRefreshing()) {
                    swipyRefreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTTOM);
                    swipyRefreshLayout.setRefreshing(true);
                    onRefresh(swipyRefreshLayout.getDirection());
                }
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelectedTransactions();
            }
        });
        swipyRefreshLayout.setOnRefreshListener(this);
    }

}
