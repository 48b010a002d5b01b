/*
 * Shows a passbook for one employee's wallet: the opening and closing balances and a paged list of
 * transactions between two dates, with an export of the same range. Requests are started with a
 * numeric code, and their results come back through onItemChanged, which switches on that code: 32
 * loads an admin's wallet list, 62 loads a transactions page and 172 returns an export link.
 * onRefresh pages through the shared pagination object and starts again from the first page on a
 * TOP pull, while the scroll listener asks for the next page at the end of the list. Dates are
 * kept as millis and are sent and shown as yyyy-MM-dd.
 */
package com.melrodex.android.v2.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.PassbookAdapter;
import com.melrodex.android.v2.fragments.DatePickerFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.EmployeeModel;
import com.melrodex.models.Pagination;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.models.WalletModel;
import com.melrodex.utils.CommonUtils;
import com.melrodex.utils.CurrencyFormatter;
import com.melrodex.utils.CustomDialogBuilder;
import com.melrodex.utils.DocumentOpener;
import com.melrodex.utils.UiUtils;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import app.callbacks.ItemChangeListener;
import app.callbacks.TagListener;
import app.category.ApiResponse;
import api.parser.TransactionParser;
import app.request.PassbookExporter;
import app.request.PassbookFetcher;
import app.request.WalletListFetcher;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PassBookActivity extends EverythingDotMe implements ItemChangeListener, View.OnClickListener,
        CustomDialogBuilder.DialogShowCallback, TagListener,
        SwipyRefreshLayout.OnRefreshListener {

    /**
     * State fields
     */
    ArrayList<WalletModel> wallets;
    /**
     * The wallet whose passbook is shown. Its id is sent with every fetch and export, and other
     * code matches entries of wallets against it by id.
     */
    WalletModel selectedWallet;
    /**
     * Position of selectedWallet in wallets, recomputed by matching ids and used to preselect the
     * dialog's spinner. It keeps its last value when no id matches.
     */
    private int selectedWalletIndex = 0;
    /**
     * Index into wallets of the entry whose status the response under code 29 flips.
     */
    private int toggleWalletIndex;
    EmployeeModel employee;
    /**
     * Ends of the date range in millis. They are formatted as yyyy-MM-dd whenever they are sent or
     * shown.
     */
    private long fromDate, toDate;
    /**
     * Total row count as the server sends it, as a string; the value "0" selects the
     * empty-passbook branch.
     */
    private String transactionCount;
    /**
     * The same list object is handed to the adapter, so it must be cleared and appended to in
     * place and never replaced, or the list on screen stops following it.
     */
    private ArrayList<TransactionModelNew> transactions;
    /**
     * Holds the start index of the next page and the total row count. A start index of 0 means the
     * next result replaces the list instead of extending it.
     */
    private Pagination pagination;

    /**
     * View fields
     */
    TextInputEditText walletEdit;
    TextInputEditText fromDateEdit;
    TextInputEditText toDateEdit;
    /**
     * The date field that opened the picker, which may be one of the screen's fields or one in the
     * filter dialog, so the picked date is written back into that same field.
     */
    TextInputEditText activeDateEdit;
    Button modifyButton;
    TextView openingBalanceText;
    TextView closingBalanceText;
    View exportButton;
    private SwipyRefreshLayout swipeRefresh;
    private RecyclerView transactionRecycler;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * The first call creates the layout manager and the adapter; later calls only tell the
     * existing adapter that its data changed.
     */
    private void setupRecyclerView() {
        if (adapter == null) {
            transactionRecycler.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(this,
                    LinearLayoutManager.VERTICAL, false);
            transactionRecycler.setLayoutManager(layoutManager);
            adapter = new PassbookAdapter(this, transactions);
            transactionRecycler.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onDialogShow(final AlertDialog alertDialog, View view, int callingViewId) {
        // Only the dialog shown with calling id 354 is set up here; any other dialog is left as
        // built.
        if (callingViewId == 354) {
            Spinner walletSpinner = view.findViewById(R.id.spinner_wallets);

            // Names are added in the order of wallets, so a spinner position is also an index into
            // wallets, which the OK handler relies on.
            ArrayList<String> walletStrings = new ArrayList<>();
            for (WalletModel wallet : wallets) {
                walletStrings.add(wallet.getWallet_name());
            }

            walletSpinner.setAdapter(new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_dropdown_item, walletStrings));

            // The last wallet with a matching id wins. If none matches, the index keeps its
            // previous value.
            if (wallets.size() > 0) {
                for (int i = 0; i < wallets.size(); i++) {
                    if (selectedWallet.getWallet_id().equals(wallets.get(i).getWallet_id())) {
                        selectedWalletIndex = i;
                    }
                }
            }
            walletSpinner.setSelection(selectedWalletIndex);

            final Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            final TextInputEditText fromEdit = view.findViewById(R.id.edit_from_date);
            final TextInputEditText toEdit = view.findViewById(R.id.edit_to_date);

            // The fields start from the current range, so pressing OK without changes reloads the
            // same dates.
            fromEdit.setText(CommonUtils.formatMillis(fromDate, "yyyy-MM-dd"));
            toEdit.setText(CommonUtils.formatMillis(toDate, "yyyy-MM-dd"));

            fromEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activeDateEdit = fromEdit;
                    showDatePicker(R.id.edit_from_date);
                }
            });

            toEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activeDateEdit = toEdit;
                    showDatePicker(R.id.edit_to_date);
                }
            });

            // The listeners are set on the shown dialog's own buttons, so each handler decides
            // when the dialog closes and calls dismiss itself.
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both dates are read back from the text fields, which the date callback has
                    // already updated. The wallet is then taken by spinner position before the
                    // first page is reloaded.
                    fromDate = CommonUtils.parseDateToMillisSafe(
                            fromEdit.getText().toString(), "yyyy-MM-dd");
                    toDate = CommonUtils.parseDateToMillisSafe(
                            toEdit.getText().toString(), "yyyy-MM-dd");
                    selectedWallet = wallets.get(walletSpinner.getSelectedItemPosition());

                    swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
                    swipeRefresh.setRefreshing(true);
                    onRefresh(swipeRefresh.getDirection());

                    alertDialog.dismiss();
                }
            });

            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.dismiss();
                        }
                    }
            );
        }
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // The spinner is also turned on here, because the modify button and the wallet-list result
        // call this method directly without setting it.
        swipeRefresh.setRefreshing(true);
        // A TOP pull starts over from index 0. For example, after 40 rows are loaded it asks for
        // the first page again, and the result clears the list. Any other direction fetches from
        // the start index left by the last result.
        if (direction == SwipyRefreshLayoutDirection.TOP) {
            pagination.setStartIndex(0);
            new PassbookFetcher(this, 62,
                    employee.getEmployee_id(), selectedWallet.getWallet_id(), pagination,
                    CommonUtils.formatMillis(fromDate, "yyyy-MM-dd"),
                    CommonUtils.formatMillis(toDate, "yyyy-MM-dd"));
        } else {
            new PassbookFetcher(this, 62,
                    employee.getEmployee_id(), selectedWallet.getWallet_id(), pagination,
                    CommonUtils.formatMillis(fromDate, "yyyy-MM-dd"),
                    CommonUtils.formatMillis(toDate, "yyyy-MM-dd"));
        }
    }

    @Override
    public void onTagAdded(String s, int i) {

    }

    /**
     * Treats the string as a yyyy-MM-dd date for the field whose id is given and stores it as
     * millis. The date is shown in the field that opened the picker, or in the screen's own field
     * when none is recorded.
     */
    @Override
    public void onTagRemoved(String date, int viewId) {
        switch (viewId) {
            case R.id.edit_from_date:
                fromDate = CommonUtils.parseDateToMillisSafe(date, "yyyy-MM-dd");
                (activeDateEdit != null ? activeDateEdit : fromDateEdit).setText(date);
                break;
            case R.id.edit_to_date:
                toDate = CommonUtils.parseDateToMillisSafe(date, "yyyy-MM-dd");
                (activeDateEdit != null ? activeDateEdit : toDateEdit).setText(date);
                break;
        }
    }

    /**
     * Sets walletEdit to the name of the entry in wallets whose id matches selectedWallet. With no
     * match, the text is left as it was.
     */
    public void refreshWalletName() {
        for (WalletModel wallet : wallets) {
            if (wallet.getWallet_id().equals(selectedWallet.getWallet_id())) {
                walletEdit.setText(wallet.getWallet_name());
            }
        }
    }

    /**
     * Stops the spinner and allows a pull from the bottom only while more pages remain. With none
     * left, only a TOP pull is possible.
     */
    public void updateSwipeDirection() {
        swipeRefresh.setRefreshing(false);
        swipeRefresh.setDirection(
                pagination.isMore() ? SwipyRefreshLayoutDirection.BOTH : SwipyRefreshLayoutDirection.TOP);
    }

    public void showDatePicker(int viewId) {
        long minDate, maxDate, value;
        // The from date may be anything from 0 up to now. The to date is kept between the current
        // from date and now, so the range cannot be picked backwards.
        if (viewId == R.id.edit_from_date) {
            minDate = 0;
            maxDate = CommonUtils.nowMillis();
            value = fromDate;
        } else {
            minDate = fromDate;
            maxDate = CommonUtils.nowMillis();
            value = toDate;
        }
        DatePickerFragment datePicker = DatePickerFragment.newInstance(viewId,
                minDate, maxDate, value, "yyyy-MM-dd");
        datePicker.show(getFragmentManager(), "datePicker");
    }

    @Override
    public void onTagUpdated(String s, int i, String s1) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 902 is the request code used when onClick opens the wallet chooser.
        if (requestCode == 902) {
            if (resultCode == RESULT_OK && data != null) {
                data.getStringExtra("item");
                int id = data.getIntExtra("id", 0);
                // A missing position defaults to 0, and a position outside wallets is ignored,
                // which leaves the current wallet selected.
                int position = data.getIntExtra("position", 0);
                data.getParcelableArrayListExtra("list");

                // The chosen wallet is only stored and shown here. Its rows load at the next
                // reload, for example when the modify button is pressed.
                if (id == R.id.edit_wallet) {
                    if (wallets != null && position < wallets.size()) {
                        selectedWallet = wallets.get(position);
                        walletEdit.setText(selectedWallet.getWallet_name());
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.export) {
            // With a total of zero in the last loaded result, a message is shown instead of
            // starting an export. Otherwise the export covers the same dates and wallet as the
            // screen.
            if (pagination.getTotal() == 0) {
                setSearchText("You don't have expense to export please fill expense to do so");
            }
            else {
                new PassbookExporter(this, 172,
                        CommonUtils.formatMillis(fromDate, "yyyy-MM-dd"),
                        CommonUtils.formatMillis(toDate, "yyyy-MM-dd"),
                        selectedWallet.getWallet_id());
            }
        } else if (viewId == R.id.edit_from_date || viewId == R.id.edit_to_date) {
            // The tapped field is remembered so that the picked date lands in it.
            activeDateEdit = (TextInputEditText) view;
            showDatePicker(viewId);
        } else if (viewId == R.id.edit_wallet) {
            // Nothing happens until wallets exists. The chooser gets the list, the current name
            // and this field's id, and onActivityResult checks the returned id against this field.
            if (wallets != null) {
                Intent intent = new Intent(PassBookActivity.this,
                        AASelectParcelableItemActivity.class);
                intent.putParcelableArrayListExtra("list",
                        wallets);
                intent.putExtra("value",
                        walletEdit.getText().toString());
                intent.putExtra("id", R.id.edit_wallet);
                intent.putExtra("title",
                        getString(R.string.title_select_wallet));
                startActivityForResult(intent, 902);
            }
        } else if (viewId == R.id.button_modify) {
            // Reloads from the first page with the current wallet and dates.
            onRefresh(SwipyRefreshLayoutDirection.TOP);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passbook);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Passbook");

        // Without an employee, the screen closes before any view is set up or any request is sent.
        employee = getIntent().getParcelableExtra("employee");
        // The extra named wallets carries the single wallet shown first.
        selectedWallet = getIntent().getParcelableExtra("wallets");
        if (employee == null) {
            finish();
            return;
        }
        wallets = new ArrayList<>();

        TextInputLayout tilWallet = findViewById(R.id.til_wallet);
        walletEdit = findViewById(R.id.edit_wallet);
        TextInputLayout tilFromDate = findViewById(R.id.til_from_date);
        fromDateEdit = findViewById(R.id.edit_from_date);
        TextInputLayout tilToDate = findViewById(R.id.til_to_date);
        toDateEdit = findViewById(R.id.edit_to_date);
        modifyButton = findViewById(R.id.button_modify);
        openingBalanceText = findViewById(R.id.text_open_bal);
        closingBalanceText = findViewById(R.id.text_closing_bal);
        exportButton = findViewById(R.id.export);

        fromDate = CommonUtils.firstDayOfMonthMillis();
        toDate = CommonUtils.nowMillis();

        // A non-admin's wallets come from the application object at once. An admin's wallets are
        // requested for this employee and handled under code 32, which also starts the first page
        // load.
        if (!prefs.getBoolean("admin", false)) {
            wallets = ((MelrodexApplication) getApplication()).getAllWallets();
            if (wallets.size() > 0) {
                for (int i = 0; i < wallets.size(); i++) {
                    if (selectedWallet.getWallet_id().equals(wallets.get(i).getWallet_id())) {
                        selectedWalletIndex = i;
                    }
                }
            }
            refreshWalletName();
        } else {
            new WalletListFetcher(this, employee.getEmployee_id(), 32);
        }

        // The list, adapter and pagination are set up before the first page is requested below,
        // because onRefresh and the result handler use all three.
        swipeRefresh = findViewById(R.id.swipy_refresh);
        transactions = new ArrayList<>();
        swipeRefresh.setColorSchemeResources(R.color.accent);
        transactionRecycler = findViewById(R.id.transaction_recycler);
        setupRecyclerView();
        pagination = new Pagination();

        swipeRefresh.setOnRefreshListener(this);
        // Posting defers the first load until the view's message queue runs it, after onCreate has
        // finished. An admin's first page is requested once the employee's wallets arrive (code
        // 32), so it is not requested here as well, which would list every row twice.
        if (!prefs.getBoolean("admin", false)) swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
                swipeRefresh.setRefreshing(true);
                onRefresh(swipeRefresh.getDirection());
            }
        });

        // The next page loads once the last loaded row is visible, for example position 19 of 20
        // rows. It only loads while more pages remain and no request is already running, which
        // stops repeated scroll events from sending the same request.
        transactionRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastVisibleItemPosition = ((LinearLayoutManager) transactionRecycler
                        .getLayoutManager()).findLastVisibleItemPosition();
                if (lastVisibleItemPosition + 1 == transactions.size()
                        && pagination.isMore() && !swipeRefresh.isRefreshing()) {
                    swipeRefresh.setDirection(SwipyRefreshLayoutDirection.BOTTOM);
                    swipeRefresh.setRefreshing(true);
                    onRefresh(swipeRefresh.getDirection());
                }
            }
        });

        walletEdit.setOnClickListener(this);
        exportButton.setOnClickListener(this);
        fromDateEdit.setOnClickListener(this);
        toDateEdit.setOnClickListener(this);
        modifyButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(PassBookActivity.class.getSimpleName());

    }

    @Override
    public void onItemChanged(Object item, int value) {
        switch (value) {
            case 32: {
                // The fetched wallets are appended to the empty list made in onCreate. If the body
                // fails to parse, the first page is still requested; a non-200 status instead
                // shows the message and closes the screen.
                ApiResponse response = (ApiResponse) item;
                if (response.getStatusCode() == 200) {
                    try {
                        JSONArray walletArray = new JSONArray(((ApiResponse) item)
                                .getResponseBody());
                        wallets.addAll(WalletModel.getWalletList(walletArray));
                        if (wallets.size() > 0) {
                            for (int i = 0; i < wallets.size(); i++) {
                                if (selectedWallet.getWallet_id().equals(wallets
                                        .get(i).getWallet_id())) {
                                    selectedWalletIndex = i;
                                }
                            }
                        }
                        refreshWalletName();
                    } catch (JSONException ignored) {

                    }
                    onRefresh(SwipyRefreshLayoutDirection.TOP);
                } else {
                    setSearchText(response.getMessage());
                    finish();
                }
                break;
            }
            case 62:
                // A page result refreshes the balances and the date fields. Its rows replace the
                // list when the start index is 0 and extend it otherwise.
                ApiResponse response = (ApiResponse) item;
                if (response.getStatusCode() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.getResponseBody());
                        transactionCount = jsonObject.getString("count");
                        String currencySymbol = CurrencyFormatter
                                .getDefaultCurrencySymbol(this);
                        openingBalanceText.setText(getString(R.string.text_amount_with_currency,
                                currencySymbol,
                                jsonObject.getString("opening_balance")));
                        closingBalanceText.setText(getString(R.string.text_amount_with_currency,
                                currencySymbol,
                                jsonObject.getString("closing_balance")));
                        fromDateEdit.setText(CommonUtils.formatMillis(fromDate, "yyyy-MM-dd"));
                        toDateEdit.setText(CommonUtils.formatMillis(toDate, "yyyy-MM-dd"));
                        if (pagination.getStartIndex() == 0) transactions.clear();
                        // A count of "0" hides the export button and shows the empty-passbook
                        // snackbar instead of reading txn_arr.
                        if (transactionCount.equals("0")) {
                            showSnackbar(transactionRecycler,
                                    CommonUtils.getFlexText("30",
                                            getString(R.string.empty_passbook_no_expenses)),
                                    Snackbar.LENGTH_INDEFINITE);
                            exportButton.setVisibility(View.GONE);
                        } else {
                            JSONArray jsonArray = jsonObject.getJSONArray("txn_arr");
                            transactions.addAll(TransactionParser
                                    .parseTransactionList(jsonArray.toString()));
                            exportButton.setVisibility(View.VISIBLE);
                        }
                        // The next page starts after the rows already held. For example, a count
                        // of 45 with 20 rows loaded sets the total to 45 and the start index to
                        // 20.
                        pagination.setTotal(Integer.parseInt(transactionCount));
                        pagination.setStartIndex(transactions.size());
                        adapter.notifyDataSetChanged();
                        refreshWalletName();

                    } catch (JSONException ignored) {

                    }
                }
                // This also runs for a non-200 status, so the spinner stops after a failed page
                // response as well.
                updateSwipeDirection();
                break;
            case 29: {
                ApiResponse toggleResponse = (ApiResponse) item;
                // On success, the wallet at toggleWalletIndex flips between status 0 and 1. The
                // server's message is shown either way, and any failure to send the tracking event
                // is ignored.
                if (toggleResponse.getStatusCode() == 200) {
                    if (wallets.get(toggleWalletIndex).isWalletStatus() == 0) {
                        wallets.get(toggleWalletIndex).setWalletStatus(1);
                    } else {
                        wallets.get(toggleWalletIndex).setWalletStatus(0);
                    }
                }
                showSnackbar(transactionRecycler, toggleResponse.getMessage(),
                        Snackbar.LENGTH_SHORT);
                try {
                    CommonUtils.sendTrackingEvent(customerId, this, "ToggleWalletSuccess",
                            new JSONObject(),
                            ((MelrodexApplication) getApplication()).appServices);
                } catch (Exception ignored) {
                }

                break;
            }
            case 36: {
                ApiResponse unfreezeResponse = (ApiResponse) item;
                // On success the first page is reloaded with the spinner showing; the server's
                // message is shown either way.
                if (unfreezeResponse.getStatusCode() == 200) {
                    swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
                    swipeRefresh.setRefreshing(true);
                    onRefresh(swipeRefresh.getDirection());
                }
                showSnackbar(transactionRecycler, unfreezeResponse.getMessage(),
                        Snackbar.LENGTH_LONG);
                break;
            }
            case 37: {
                ApiResponse freezeResponse = (ApiResponse) item;
                // Handled the same way as code 36: a successful status reloads the first page, and
                // the message is always shown.
                if (freezeResponse.getStatusCode() == 200) {
                    swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
                    swipeRefresh.setRefreshing(true);
                    onRefresh(swipeRefresh.getDirection());
                }
                showSnackbar(transactionRecycler, freezeResponse.getMessage(),
                        Snackbar.LENGTH_LONG);
                break;
            }
            case 172: {
                ApiResponse exportResponse = (ApiResponse) item;
                // A link in the body is downloaded and opened as an .xlsx file. If there is no
                // link, or the status is not 200, only the server's message is shown as a toast.
                if (exportResponse.getStatusCode() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(exportResponse.getResponseBody());
                        if (jsonObject.has("link")) {
                            DocumentOpener.downloadAndOpen(this, jsonObject.getString("link"),
                                    ".xlsx");
                        } else {
                            UiUtils.showToast(this, exportResponse.getMessage());
                        }
                    } catch (JSONException ignored) {

                    }
                } else {
                    UiUtils.showToast(this, exportResponse.getMessage());
                }
                break;
            }
        }
    }
}
