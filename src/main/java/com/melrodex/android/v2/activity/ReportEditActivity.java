/*
 * Report editing screen: it loads one report by id, shows its name, description and wallet, and
 * hosts an ExtraFieldsFragment for the report's configurable fields. All work is driven by
 * onItemChanged, which routes responses by request id. Id 26 returns the report details and
 * triggers initViews. Id 31 returns the extra-field definitions and adds the fragment. Id 29
 * answers a full report submit, and id 163 answers a submit of only the extra fields. Intent
 * extras set the "edit", "admin" and "extraEdit" modes, which decide which fields are enabled and
 * which submit path the next button takes. The wallet is picked in a separate list activity, and
 * the returned position indexes wallets.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.fragments.ExtraFieldsFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.ExtraFieldModel;
import com.melrodex.models.ReportDetailModel;
import com.melrodex.models.WalletModel;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.NetworkUtil;
import com.melrodex.utils.UiUtils;

import app.category.ApiResponse;
import app.callbacks.ItemChangeListener;
import app.request.ExtraFieldLoader;
import app.request.ExtraFieldsSaver;
import app.request.ReportDetailsRequest;
import app.request.ReportSubmitter;
import api.parser.ReportDetailParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportEditActivity extends EverythingDotMe implements
        AdapterView.OnItemSelectedListener, ExtraFieldsFragment.DependentFieldListener,
        ItemChangeListener, View.OnClickListener, ExtraFieldsFragment.EditableListener {

    TextInputLayout reportNameLayout, reportDescLayout;

    public TextInputLayout walletLayout;

    ScrollView extraScroll;

    Button nextButton;

    EditText nameEdit, descEdit;

    /**
     * selectedWalletId is the id sent on submit; submitReport refuses to send while it is null.
     */
    String selectedWalletId, reportId, requestorId;

    private ReportDetailModel report;
    /**
     * True only when the intent carries "edit"; together with the report's editable flag it
     * enables the inputs.
     */
    private boolean editMode;

    private ExtraFieldsFragment extraFragment;

    /**
     * In admin mode the wallet list is the report's own wallet, and extra fields can be loaded for
     * requestorId.
     */
    private boolean adminMode;

    /**
     * When true, the next button saves only the extra fields (id 163) instead of the whole report.
     * onEditableChanged can clear it.
     */
    private boolean extraEditMode = false;

    /**
     * The same list is sent to the picker activity, so positions returned in onActivityResult and
     * onItemSelected index into it.
     */
    public ArrayList<WalletModel> wallets;
    ArrayList<ExtraFieldModel> extraFields = new ArrayList<>();
    /**
     * Maps wallet id to wallet name. It is built only outside admin mode.
     */
    public HashMap<String, String> walletNames;

    LinearLayout emptyLayout;
    public TextInputEditText walletEdit;

    /**
     * The fragment is added under the tag "extra", which both submit methods use to find it again.
     * Committing while allowing state loss lets this run from a network callback after the state
     * may already be saved.
     */
    private void addExtraFragment() {
        final FragmentManager fm = getSupportFragmentManager();
        extraFragment = ExtraFieldsFragment.newInstanceForCall(extraFields, true, false);
        final FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.ll_parent, extraFragment, "extra");
        ft.commitAllowingStateLoss();
    }

    @Override
    public int getFieldCount() {
        return 1;
    }

    @Override
    public void onFieldValueChanged(String field, String nextLabel, String value) {

    }

    /**
     * This will submit report by validating fields
     */
    private void submitReport() {
        // Validates the name, the description when shown, the wallet and the extra fields in that
        // order. It then copies the edited text into report and sends it as request 29 if a
        // network is available.
        boolean reportFieldsValid = true;
        if (nameEdit.getText().toString().equals("")) {
            reportNameLayout.setError(getResources().getString(R.string.error_report_name_required));
            reportFieldsValid = false;
        } else
            reportNameLayout.setError("");

        // Flex setting 126 hides the description, and a hidden description is not required.
        if (!MelrodexUtils.isFlexHidden(String.valueOf(126))) {
            if (descEdit.getText().toString().equals("")) {
                reportDescLayout.setError(getResources().getString(R.string.error_description_required));
                reportFieldsValid = false;
            } else reportDescLayout.setError("");
        }

        // Both text checks run before this return, so the name and description errors can appear
        // together.
        if (!reportFieldsValid) return;

        // A wallet id is set by bindReport, the picker result, spinner selection or the flex 92
        // branch of initViews.
        if (selectedWalletId == null) {
            setSearchText(getResources().getString(R.string.wallet_required));
            return;
        }
        String[] fieldData = null;
        // Looked up by tag rather than through the field, so it finds the fragment added by
        // addExtraFragment.
        ExtraFieldsFragment extraFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
        if (extraFragment != null) {
            fieldData = extraFragment.collectFieldValues();
            // A null first element from collectFieldValues marks an incomplete field. The scroll
            // is posted so it runs on the view's message queue, after any pending layout, to the
            // fragment's reported offset.
            if (extraFields != null && extraFields.size() > 0 && fieldData != null && fieldData[0] == null) {
                // an extra field is incomplete: scroll to it and stop
                if (extraFragment.rootView != null)
                    extraScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            extraScroll.smoothScrollTo(0, extraFragment.getViewOffset());
                        }
                    });
                return;
            }
        }
        // Only name and description are written back to the model; the wallet travels as a
        // separate argument to ReportSubmitter.
        report.setName(nameEdit.getText().toString());
        report.setDesc(descEdit.getText().toString());

        // Offline, the submit is not queued; the user only gets a snackbar with a settings action.
        if (NetworkUtil.isConnected(this))
            new ReportSubmitter(this, report, selectedWalletId, 29, fieldData);
        else
            showSnackbarWithAction(nameEdit, getString(R.string.con_unavailable), Snackbar.LENGTH_LONG, R.color.error_color, R.string.hint_settings);
    }

    /**
     * Needs both the fragment and report extra-field values. In extraEditMode the fragment's
     * enabled state is left as is; otherwise fields are editable under the same rule bindReport
     * uses for the name and description.
     */
    private void populateExtraFields() {
        if (extraFragment != null && report.getExtra_field() != null) {
            extraFragment.loadExtraFields(report.getExtra_field(), report.getReport_id());
            if (!extraEditMode)
                extraFragment.setFieldsEnabled(editMode && report.getEditable() != null && report.getEditable().equalsIgnoreCase("true"));
        }
    }

    /**
     * Runs the same completeness check as submitReport, then saves only the extra-field values for
     * this report as request 163, with no network check.
     */
    private void submitExtraFields() {
        String[] fieldData = null;
        ExtraFieldsFragment extraFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
        if (extraFragment != null) {
            fieldData = extraFragment.collectFieldValues();
            if (extraFields != null && extraFields.size() > 0 && fieldData != null && fieldData[0] == null) {
                // an extra field is incomplete: scroll to it and stop
                if (extraFragment.rootView != null)
                    extraScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            extraScroll.smoothScrollTo(0, extraFragment.getViewOffset());
                        }
                    });
                return;
            }
        }
        new ExtraFieldsSaver(this, report.getReport_id(),
                true, "report", fieldData, 163);
    }

    /**
     * Copies the report into the views, then enables them only when editMode is set and the
     * report's editable value equals "true", ignoring case.
     */
    private void bindReport() {
        nameEdit.setText(report.getName());
        descEdit.setText(report.getDesc());
        // getWallet returns an index into wallets, and the result is read from the list directly.
        int position = WalletModel.getWallet(report.getWallet(), wallets);
        WalletModel walletData = wallets.get(position);
        selectedWalletId = walletData.getWallet_id();
        walletEdit.setText(walletData.getWallet_name());
        walletEdit.setOnClickListener(this);
        if (editMode && report.getEditable()!=null && report.getEditable().equalsIgnoreCase("true")) {
            nameEdit.setEnabled(true);
            descEdit.setEnabled(true);
            nextButton.setVisibility(View.VISIBLE);
            // A report that already has transactions keeps its wallet locked, even when editable.
            walletLayout.setEnabled(true);
            if (report.getTransactionModels()!=null && report.getTransactionModels().size()!=0)
                walletLayout.setEnabled(false);
        } else {
            nameEdit.setEnabled(false);
            descEdit.setEnabled(false);
            nextButton.setVisibility(View.GONE);
            walletLayout.setEnabled(false);
        }

        // extraEditMode shows the next button even when the report itself is read-only.
        if (extraEditMode) nextButton.setVisibility(View.VISIBLE);
    }

    /**
     * Runs only after the report details (id 26) arrive, because the admin wallet, bindReport and
     * the flex 92 branch all read report.
     */
    void initViews() {
        reportNameLayout = findViewById(R.id.til_report_name);
        reportDescLayout = findViewById(R.id.til_report_desc);

        nameEdit = findViewById(R.id.edit_name);
        descEdit = findViewById(R.id.edit_desc);
        CardView cardView= findViewById(R.id.card_view);
        extraScroll = findViewById(R.id.scroll_extra);
        nextButton = findViewById(R.id.button_next);
        emptyLayout = findViewById(R.id.ll_empty);
        emptyLayout.setVisibility(View.GONE);
        nextButton.setOnClickListener(this);

        walletLayout = findViewById(R.id.til_wallet);
        walletEdit = findViewById(R.id.edit_wallet);

        // Flex text 120 is an optional prefix for both hints; an empty prefix leaves the plain
        // hint strings.
        String prefix = MelrodexUtils.getFlexText("120","");
        String reportName = prefix.isEmpty() ? getString(R.string.hint_name) : prefix + " " +getString(R.string.hint_name);
        String reportDesc = prefix.isEmpty() ? getString(R.string.hint_desc) : prefix + " " +getString(R.string.hint_desc);

        reportNameLayout.setHint(reportName);
        reportDescLayout.setHint(reportDesc);

        // The default name is "<userName> - <dd MMM yyyy>" for today. bindReport later replaces it
        // with the report's stored name.
        SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy");
        Calendar cal = Calendar.getInstance();
        String date = df.format(cal.getTime());
        String name = prefs.getString("userName","");
        nameEdit.setText(name +" - "+date);

        // The calendar moves back one month, so the default description names the previous month's
        // short name.
        cal.add(Calendar.MONTH, -1);
        String previousMonth = new SimpleDateFormat("MMM").format(cal.getTime());
        descEdit.setText("Expense Statement for "+previousMonth);

        // This replaces the description hint set above with flex text 126, falling back to the
        // plain hint string.
        reportDescLayout.setHint(MelrodexUtils.getFlexText(String.valueOf(126), getResources().getString(R.string.hint_desc)));

        // When the description is hidden its text is cleared, but bindReport later fills it again
        // from the report.
        if (MelrodexUtils.isFlexHidden(String.valueOf(126))) {
            reportDescLayout.setVisibility(View.GONE);
            descEdit.setText("");
        }
        else
            reportDescLayout.setVisibility(View.VISIBLE);

        // Extra-field definitions are requested as id 31. In admin mode they are fetched for
        // requestorId when one was passed.
        if (NetworkUtil.isConnected(this))
            if (adminMode && requestorId != null)
                new ExtraFieldLoader(this, "report", 31, requestorId);
            else new ExtraFieldLoader(this, "report", 31);
        else
            showSnackbarWithAction(nameEdit, getString(R.string.con_unavailable), Snackbar.LENGTH_LONG, R.color.error_color, R.string.hint_settings);

        if (!adminMode) {
            // Outside admin mode, only the application's wallets flagged for report creation are
            // offered.
            if (((MelrodexApplication) getApplication()).getWallets() != null) {
                ArrayList<WalletModel> walletFeed = ((MelrodexApplication) getApplication()).getWallets();
                for (int i = 0; i < walletFeed.size(); i++) {
                    if (walletFeed.get(i).isReportCreation())
                        wallets.add(walletFeed.get(i));
                }
            } else {
                // Without the application's wallet list the screen closes before any view is
                // bound.
                finish();
                return;
            }

            walletNames = new HashMap<String, String>();
            for (WalletModel model : wallets) {
                walletNames.put(model.getWallet_id(), model.getWallet_name());
            }
        } else {
            // In admin mode the single wallet is parsed from the report's wallet JSON. If parsing
            // fails, a model with no name or id is still added so bindReport has an entry at index
            // 0.
            wallets = new ArrayList<>();
            WalletModel model = new WalletModel();
            try {
                JSONObject jsonObject = new JSONObject(report.getWallet());
                model.setWallet_name(MelrodexUtils.jsonStringOrNull(jsonObject, "name"));
                model.setWallet_id(MelrodexUtils.jsonStringOrNull(jsonObject, "id"));
            } catch (JSONException e) {
            }
            wallets.add(0, model);
        }

        // bindReport overwrites the default name and description set above with the report's own
        // values.
        bindReport();

        // When flex 92 hides the wallet field, the report's wallet is still chosen so
        // submitReport's wallet check passes.
        if (MelrodexUtils.isFlexHidden("92")){
            int position = WalletModel.getWallet(report.getWallet(), wallets);
            WalletModel walletData = wallets.get(position);
            selectedWalletId = walletData.getWallet_id();
            walletLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the wallet picker result (code 902). The returned position indexes wallets, and an
     * out-of-range position is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 902 && resultCode == RESULT_OK && data != null) {
            String title = data.getStringExtra("item");
            int editId = data.getIntExtra("id", 0);
            int position = data.getIntExtra("position", 0);
            ArrayList list = data.getParcelableArrayListExtra("list");
            if (editId == R.id.edit_wallet) {
                try {
                    if (wallets != null) {
                        final WalletModel wallet = wallets.get(position);
                        selectedWalletId = wallet.getWallet_id();
                        walletEdit.setText(wallet.getWallet_name());
                    }
                } catch (IndexOutOfBoundsException iobe) {
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_wallet:
                if (wallets != null) {
                    // Sends the whole wallet list and the current name to the picker, tagged with
                    // this field's id so the result can be routed back.
                    Intent i = new Intent(ReportEditActivity.this, AASelectParcelableItemActivity.class);
                    i.putParcelableArrayListExtra("list", wallets);
                    i.putExtra("value", walletEdit.getText().toString());
                    i.putExtra("id", R.id.edit_wallet);
                    i.putExtra("title", getString(R.string.title_select_wallet));
                    startActivityForResult(i, 902);
                }
                break;
            // The mode chosen at creation, possibly narrowed by onEditableChanged, decides whether
            // only extra fields or the whole report is sent.
            case R.id.button_next:
                if (extraEditMode) submitExtraFields();
                else submitReport();
                break;
        }
    }

    /**
     * Loading starts as soon as a "report" extra is present. Without it the activity finishes,
     * though the mode extras are still read afterwards.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_report);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        wallets = new ArrayList<>();
        if (getIntent().hasExtra("report")) {
            reportId = getIntent().getStringExtra("report");
            new ReportDetailsRequest(this, 26, reportId);
        } else
            finish();

        // The flex text 47/46 titles apply unless extraEdit later replaces the title with a fixed
        // "Edit Report".
        if (getIntent().hasExtra("edit")) {
            editMode = true;
            getSupportActionBar().setTitle(MelrodexUtils.getFlexText("47", "Edit Report"));
        } else
            getSupportActionBar().setTitle(MelrodexUtils.getFlexText("46", "View Report"));

        if (getIntent().hasExtra("admin")) {
            adminMode = true;
            if (getIntent().hasExtra("requestor_id"))
                requestorId = getIntent().getStringExtra("requestor_id");
        }
        if (getIntent().hasExtra("extraEdit")) {
            extraEditMode = true;
            getSupportActionBar().setTitle("Edit Report");
        }
    }

    /**
     * The position is used as an index into wallets, so the adapter must list them in the same
     * order.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        final WalletModel wallet = wallets.get(position);
        selectedWalletId = wallet.getWallet_id();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(ReportEditActivity.class.getSimpleName());
    }

    /**
     * Routes each response by its request id; these ids match the ones passed to the loaders and
     * submitters above.
     */
    @Override
    public void onItemChanged(Object item, int id) {
        // A 200 response enables the next button and stores the definitions; the fragment is added
        // only when at least one field exists. Any exception here is swallowed.
        if (id == 31) {
            ApiResponse response = (ApiResponse) item;
            if (response.getStatusCode() == 200) {
                try {
                    nextButton.setEnabled(true);
                    extraFields = response.getExtraFields();
                    if (extraFields != null && extraFields.size() > 0) {
                        addExtraFragment();
                        // Fragment values are filled one second later, giving the committed
                        // fragment time to attach before loadExtraFields runs.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                populateExtraFields();
                            }
                        }, 1000);

                    }
                } catch (Exception e) {
                }
            }
        } else if (id == 29) {
            ApiResponse response = (ApiResponse) item;
            if (response.getStatusCode() == 200) {
                // A successfully parsed submit response ends the screen with RESULT_OK.
                report = new ReportDetailParser(this).parseReportDetail(response.getResponseBody());

                if (report != null) {
                    setResult(RESULT_OK);
                    finish();
                } else
                    setSearchText("Unable to retrieve report details");
            }
            // The response message is shown on every path for id 29, including after a successful
            // finish.
            setSearchText(response.getMessage());
        } else if (id==163){
            // The extra-fields save always finishes with RESULT_OK, whatever the status code.
            ApiResponse response = (ApiResponse) item;
            setSearchText(response.getMessage());
            setResult(RESULT_OK);
            finish();
        } else if (id == 26) {
            // Views are built only from a parsed report; a failed parse leaves the screen unbound
            // with an error message.
            ApiResponse response = (ApiResponse) item;
            if (response.getStatusCode() == 200) {
                report = new ReportDetailParser(this).parseReportDetail(response.getResponseBody());
                if (report != null)
                    initViews();
                else
                    setSearchText("Unable to retrieve report details");
            }
        }
    }

    /**
     * extraEditMode can only go from true to false, never back to true. The views are then bound
     * again so the next button's visibility follows.
     */
    @Override
    public void onEditableChanged(boolean editable) {
        extraEditMode = extraEditMode && editable;
        bindReport();
    }
}
