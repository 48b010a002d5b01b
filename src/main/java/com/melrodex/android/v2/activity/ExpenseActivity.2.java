package com.melrodex.android.v2.activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.SharedExpenseUserAdapter;
import com.melrodex.android.v2.adapters.WaypointAdapter;
import com.melrodex.android.v2.fragments.ExtraFieldsFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.BillModel;
import com.melrodex.models.ExpenseType;
import com.melrodex.models.ExtraFieldModel;
import com.melrodex.models.ShareUserModel;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.utils.ActionDialog;
import com.melrodex.utils.CustomDialogBuilder;
import com.melrodex.utils.ExpenseTextWatcher;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.NetworkUtil;
import app.callbacks.ItemChangeListener;
import app.callbacks.PositionHolder;
import app.callbacks.TagListener;
import app.logging.AppLogger;
import app.request.AttachmentDelete;
import app.request.BillUploadListener;
import app.request.DraftTransactionLoader;
import app.request.EditTransactionRequest;
import app.request.SmartAuditFetcher;
import app.request.TransactionSubmitter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expense screen that shows one transaction, its bills, smart-scan issues, shared users and extra
 * fields, and submits it through the request that fits the current mode. Many request and dialog
 * ids in this class are plain integers (39, 70, 89, 182, 203), so the matching result handlers
 * have to use the same numbers.
 */
public class ExpenseActivity extends EverythingDotMe implements PositionHolder, ItemChangeListener, View.OnClickListener, ExtraFieldsFragment.ExtraFieldsListener,
        ExtraFieldsFragment.DependencyListener, ExpenseTextWatcher.ExpenseChangeListener, ExtraFieldsFragment.FieldChangeListener, ExtraFieldsFragment.FieldSelectionListener,
        ActionDialog.DialogActivityListener, CustomDialogBuilder.DialogShowCallback, TagListener,
        com.google.android.gms.common.api.f_2.b, com.google.android.gms.common.api.f_2.c_2,
        WaypointAdapter.WaypointListener, SharedExpenseUserAdapter.ShareUserListener {
    HashMap<String, ArrayList<ExtraFieldModel>> extraFieldsByType;
    private String draftReportId;
    public boolean editable;
    private boolean removeExistingBills;
    String approvalFlow;
    boolean dataChanged;
    protected String policyId;
    private boolean editMode;
    private boolean editAllMode;
    private String accessLevel;
    private String city;
    private boolean isAdmin;
    protected String formType;
    protected ViewPager billPager;
    JSONObject configJson;
    protected TextInputEditText amountInput2;
    String requestorId;
    SmartAuditFetcher smartScanTask;
    public TextInputEditText amountField;
    public CheckBox shareCheckBox;
    private RecyclerView shareUsersList;
    public TextInputLayout currencyLayout;
    public TextInputEditText dateField;
    private List<ShareUserModel> shareUsers;
    private SharedExpenseUserAdapter shareAdapter;
    private float shareAmount;
    private LinearLayout contentLayout;
    private boolean acceptOrDecline;
    protected TransactionModelNew transaction;
    public ArrayList<ExpenseType> expenseTypes;
    protected TextInputEditText vendorInput;
    public ArrayList<BillModel> bills;
    private TextInputLayout amountLayout2;
    private List<String> extraFieldIds;
    String logTag = "Expense";
    public int requestCode = 56;
    boolean isFirstLoad = true, isMileageEnabled = true;
    public Boolean isCompanyCard = Boolean.FALSE;
    private String clientId = "";
    private String vendorId = "";
    /**
     * While true, every amount change is split evenly across the share users, overwriting any
     * per-user amounts.
     */
    private boolean autoDistribute = true;
    private boolean isDraftFlow = false;

    /**
     * Rebuilds the smart-scan warning list for the bill currently shown in the pager. Each warning
     * found adds one row and raises count, and count feeds the "issues found" title.
     */
    private void showScanIssues() {
        int pos = billPager.getCurrentItem();
        final BillModel bill = bills.get(pos);
        // Without config there is nothing to show, and the old warning rows are left in place.
        if (configJson == null) return;
        LinearLayout scanIssuesLayout = (LinearLayout) findViewById(R.id.layout_smart_scan);
        final LinearLayout itemScanIssues = (LinearLayout) findViewById(R.id.layout_scan_warnings);
        TextView scanTitle=findViewById(R.id.text_title_smart_scan);
        itemScanIssues.removeAllViews();
        final LayoutInflater inflater = getLayoutInflater();
        View item;
        TextView itemTitle;
        int count = 0;

        boolean invoice_date = MelrodexUtils.jsonBooleanOrDefault(configJson,"is_invalid_invoice_date",false);
        boolean duplicate = MelrodexUtils.jsonBooleanOrDefault(configJson,"is_duplicate",false);
        boolean amount_mismatch = MelrodexUtils.jsonBooleanOrDefault(configJson,"is_amount_mismatch",false);
        boolean policy_violation = MelrodexUtils.jsonBooleanOrDefault(configJson,"is_policy_violation",false);
        final JSONObject invoiceNumberDetails = MelrodexUtils.jsonObjectOrNull(configJson,"invoice_number_check_info");
        final JSONObject merchantGstinDetails = MelrodexUtils.jsonObjectOrNull(configJson,"merchant_gstin_check_info");
        final int showDuplicates = MelrodexUtils.jsonIntOrZero(configJson,"show_duplicates");
        final JSONArray attachmentsInfo = MelrodexUtils.jsonArrayOrNull(configJson,"attachments_info");
        // Scan details of the attachment currently shown in the pager
        JSONObject attachmentDetails = null;
        if (attachmentsInfo != null) {
            for (int i = 0; i < attachmentsInfo.length(); i++) {
                try {
                    JSONObject jsonObject = attachmentsInfo.getJSONObject(i);
                    String token = MelrodexUtils.jsonStringOrNull(jsonObject,"attachment_token");
                    // Scan results are matched to the bill by its name against attachment_token. A
                    // bill whose name has no entry gets no duplicate or policy rows.
                    if (bill.getName().equals(token)) {
                        attachmentDetails = jsonObject;
                        break;
                    }
                } catch (JSONException e) {
                }
            }
        }
        if (duplicate && attachmentDetails != null) {
            final JSONArray duplicatesDetails = MelrodexUtils.jsonArrayOrNull(attachmentDetails,"duplicates_details");
            if (duplicatesDetails.length() == 0) return;
            String message = getString(R.string.message_expense_duplicate, duplicatesDetails.length());
            SpannableStringBuilder s;
            // When duplicates may not be opened, the prompt text is cut from the message and
            // nothing is tinted or clickable.
            if (showDuplicates == 0) {
                message = message.replace("Click to view", "");
                s = new SpannableStringBuilder(message);
            }
            else {
                s = new SpannableStringBuilder(message);
                // Tints the last 14 characters, so the duplicate message resource has to end with
                // its tappable prompt for the colour to land on it.
                s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.accent)), s.length() - 14, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            item = inflater.inflate(R.layout.aa_item_info_message, null);
            itemTitle = item.findViewById(R.id.text);
            itemTitle.setText(s);
            itemScanIssues.addView(item);
            // Only a value of exactly 1 attaches the click that opens the duplicate details.
            if (showDuplicates == 1) {
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ExpenseActivity.this, DuplicateAttachmentsInfoActivity.class);
                        intent.putExtra("txn_id", transaction.getTxn_id());
                        intent.putExtra("requestor", requestorId);
                        intent.putExtra("attachment", bill);
                        intent.putExtra("duplicate_info", duplicatesDetails.toString());
                        startActivity(intent);
                    }
                });
            }
            count++;
        }

        if (policy_violation && attachmentDetails != null) {
            final JSONArray policyDetails = MelrodexUtils.jsonArrayOrNull(attachmentDetails,"policy_violation_details");
            if (policyDetails.length() == 0) return;
            count++;
            SpannableStringBuilder s = new SpannableStringBuilder(getString(R.string.message_expense_invoice_policy_violation));
            // The same 14-character tail tinting as the duplicate row applies, so this resource
            // must also end with its prompt.
            s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.accent)), s.length() - 14, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            item = inflater.inflate(R.layout.aa_item_info_message, null);
            itemTitle = item.findViewById(R.id.text);
            itemTitle.setText(s);
            itemScanIssues.addView(item);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog body is built when the row is tapped. Each policy is numbered
                    // from 1 and followed by its restricted items. A malformed entry is skipped
                    // and the loop goes on to the next one.
                    ViewGroup dialogMessageLayout = (ViewGroup) inflater.inflate(R.layout.aa_parent_linear_layout, null);
                    for (int i = 0; i < policyDetails.length(); i++) {
                        try {
                            JSONObject jsonObject = policyDetails.getJSONObject(i);
                            String policyName = MelrodexUtils.jsonStringOrNull(jsonObject,"policy_name");
                            TextView dialogListTitle = (TextView) inflater.inflate(R.layout.aa_item_list_title, null);
                            dialogListTitle.setText(getString(R.string.text_list_item_with_count, i + 1, policyName));
                            dialogMessageLayout.addView(dialogListTitle);
                            JSONArray restrictedItems = MelrodexUtils.jsonArrayOrNull(jsonObject,"restricted_items");
                            for (int j = 0; j < restrictedItems.length(); j++) {
                                TextView dialogListItem = (TextView) inflater.inflate(R.layout.aa_item_list_items, null);
                                dialogListItem.setText(restrictedItems.getString(j));
                                dialogMessageLayout.addView(dialogListItem);
                            }
                        } catch (JSONException e) {
                        }
                    }
                    new CustomDialogBuilder(ExpenseActivity.this, 203, getString(R.string.label_restricted_items), null, dialogMessageLayout, null, null, getString(R.string.action_okay_got_it));
                }
            });
        }

        // The amount and invoice-date flags come straight from the config and do not depend on a
        // matching attachment.
        if (amount_mismatch) {
            count++;
            item = inflater.inflate(R.layout.aa_item_info_message, null);
            TextView amount_not_matched= item.findViewById(R.id.text);
            amount_not_matched.setText(getString(R.string.message_expense_amount_does_not_match));
            itemScanIssues.addView(item);
        }
        if (invoice_date) {
            count++;
            item = inflater.inflate(R.layout.aa_item_info_message, null);
            TextView invalid_date = item.findViewById(R.id.text);
            invalid_date.setText(getText(R.string.message_expense_invalid_invoice_date));
            itemScanIssues.addView(item);
        }

        // The invoice-number and GSTIN checks add a row only when is_mismatch is present and true.
        // An unreadable value adds nothing.
        if (invoiceNumberDetails!=null &&invoiceNumberDetails.has("is_mismatch")){
            try {
                boolean is_mismatch= invoiceNumberDetails.getBoolean("is_mismatch");
                if (is_mismatch){
                    count++;
                    item= inflater.inflate(R.layout.aa_item_info_message,null);
                    TextView invoice_N0_missing = item.findViewById(R.id.text);
                    invoice_N0_missing.setText(getText(R.string.message_expense_invoice_number_mismatch));
                    itemScanIssues.addView(item);
                }
            } catch (JSONException e) {
            }
        }

        if (merchantGstinDetails!=null && merchantGstinDetails.has("is_mismatch")){
            try {
                boolean is_mismatch = merchantGstinDetails.getBoolean("is_mismatch");
                if (is_mismatch){
                    count++;
                    item = inflater.inflate(R.layout.aa_item_info_message,null);
                    TextView gstn_number_invalid= item.findViewById(R.id.text);
                    gstn_number_invalid.setText(getText(R.string.message_expense_gstin_missing));
                    itemScanIssues.addView(item);
                }
            } catch (JSONException e) {
            }
        }

        // The section and its collapse toggle appear only when at least one row was added. The
        // title is still set with the count, including 0.
        if (count > 0) {
            scanIssuesLayout.setVisibility(View.VISIBLE);
            scanTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemScanIssues.setVisibility(itemScanIssues.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                }
            });
        }
        scanTitle.setText(getString(R.string.text_issues_found, count));
    }

    private void emptyHandler() {

    }

    /**
     * The dialog cannot be cancelled, so removeExistingBills is always set by YES or NO before the
     * mileage screen opens.
     */
    private void showRetainImagesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("Multiple bills found");
        builder.setMessage("Do you want to retain the existing bill images?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                removeExistingBills = false;
                launchSelfAutoMileage();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                removeExistingBills = true;
                launchSelfAutoMileage();
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void setupExtraButtons() {
        findViewById(R.id.ll_extra_btn).setVisibility(View.VISIBLE);
        Button button = findViewById(R.id.btn_edit_location);
        Button editButton = findViewById(R.id.btn_edit_fields);
        View divider = findViewById(R.id.divider_line);
        SwipeRefreshLayout lay = findViewById(R.id.swipe_refresh);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lay.getLayoutParams();
        // Leaves 60dp below the refresh layout for the bottom button bar shown here.
        params.bottomMargin = MelrodexUtils.dpToPxByXdpi(60, this);

        lay.setLayoutParams(params);
        ((View) lay.getParent()).invalidate();

        // Route editing is offered only when location detection is empty or is anything other than
        // "Auto". The visibility block below follows the same rule.
        if (transaction.getExpenseType().getLocation_detection().isEmpty() || !transaction.getExpenseType().getLocation_detection().equalsIgnoreCase("Auto")) {
            button.setOnClickListener(view -> {
                SharedPreferences prefs = getSharedPreferences("pref_self_auto_mileage", Context.MODE_PRIVATE);
                String mWaypoints = prefs.getString("pref_key_waypoints", "[]");
                // The stored waypoints default to "[]", so any length above 2 means a route is
                // still being tracked. A second tracker is refused until that one finishes.
                if (mWaypoints.length() > 2) {
                    Toast.makeText(ExpenseActivity.this, "Another Route tracker in progress. Please try editing after it's finished.", Toast.LENGTH_LONG).show();
                    return;
                }
                showRetainImagesDialog();
            });
        }

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshExpenseView();
            }
        });
        editButton.setVisibility(View.VISIBLE);

        if (!transaction.getExpenseType().getLocation_detection().isEmpty() && transaction.getExpenseType().getLocation_detection().equalsIgnoreCase("Auto")) {
            button.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        } else {
            button.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }

        Toast.makeText(this, "Choose your action from the buttons at the bottom", Toast.LENGTH_SHORT).show();
    }

    /**
     * Collects the local URLs of bills not yet synced and hands them to the upload request tagged
     * 182.
     */
    private void uploadUnsyncedBills() {
        ArrayList<String> tokens = new ArrayList<>();
        if (bills.size() > 0) {
            for (int i = 0; i < bills.size(); i++) {
                BillModel bill = bills.get(i);
                if (!bill.isSync()) tokens.add(bill.getUrl());
            }
        }
        new BillUploadListener(this, tokens, 182, transaction.getTxn_id());
    }

    /**
     * Splits the amount evenly as a float. For example, "100" across 3 users gives "33.333332"
     * each. An empty amount or no users leaves the shares as they are, but the list still
     * refreshes. A non-numeric amount makes parseFloat throw.
     */
    private void distributeShareAmount(String amount) {
        if (autoDistribute) {
            float shareAmount;
            if (!amount.isEmpty() && shareUsers != null && !shareUsers.isEmpty()) {
                shareAmount = Float.parseFloat(amount) / shareUsers.size();
                for (ShareUserModel model : shareUsers) {
                    model.setShare_amount(String.valueOf(shareAmount));
                }
            }
            if (null != shareAdapter)
                shareAdapter.notifyDataSetChanged();
        }
    }

    private void launchSelfAutoMileage() {
        Intent intent = new Intent(this, SelfAutoMileageActivity.class);

        intent.putExtra("metaData", transaction.getMetadata());
        intent.putExtra("expense_type_id", transaction.getExpenseType().getId());
        intent.putExtra("config", transaction.getExpenseType().getSelfAutoMileageConfig());

        // CLEAR_TOP reuses a mileage screen already in the task instead of stacking another one.
        // The result comes back under code 89.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivityForResult(intent, 89);

        // Opening the mileage editor turns the expense editable, and the options menu is rebuilt
        // to match.
        editable = true;
        invalidateOptionsMenu();
    }

    /**
     * Flags accept/decline when the current client holds a share still in status "p". The flag is
     * only ever set here, never cleared.
     */
    private void checkPendingShares(List<ShareUserModel> shareUsers) {
        for (ShareUserModel shareUser : shareUsers) {
            if (clientId.equalsIgnoreCase(shareUser.getUser_id()) && shareUser.getStatus().equalsIgnoreCase("p")) {
                acceptOrDecline = true;
            }
        }
    }

    private void setupShareList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        // Admins get the share checkbox disabled. Report, parent, accept/decline and view-only
        // launches get a read-only adapter. Every other launch gets an editable one.
        if (prefs.getBoolean("admin", false)) {
            shareCheckBox.setEnabled(false);
            shareAdapter = new SharedExpenseUserAdapter(this, shareUsers, this, false, true);
        } else if (getIntent().hasExtra("report") || getIntent().hasExtra("parent_id"))
            shareAdapter = new SharedExpenseUserAdapter(this, shareUsers, this, false);
        else if (getIntent().hasExtra("accept_or_decline") || getIntent().hasExtra("view_mode"))
            shareAdapter = new SharedExpenseUserAdapter(this, shareUsers, this, false);
        else shareAdapter = new SharedExpenseUserAdapter(this, shareUsers, this, true);
        shareUsersList.setLayoutManager(layoutManager);
        shareUsersList.setAdapter(shareAdapter);
    }

    /**
     * Only bills already synced and having a name are sent for audit, as a JSON array string.
     */
    private void startSmartScanUpload() {
        transaction.getSmartScanStatus();
        smartScanTask = new SmartAuditFetcher(this, this, 6);
        JSONArray jsonArray = new JSONArray();
        for (BillModel bill : bills) {
            if (bill.isSync() && bill.getName() != null)
                jsonArray.put(bill.getName());
        }

        smartScanTask.requestAuditInfo(transaction.getTxn_id(), jsonArray.toString());
    }

    private ArrayList<ExtraFieldModel> filterHiddenFields(ArrayList<ExtraFieldModel> fields) {
        // The copy is a new list, but it holds the same model objects, so changes to a model show
        // through in the caller's list.
        ArrayList<ExtraFieldModel> newFields = new ArrayList<>(fields);
        for (ExtraFieldModel extraFieldModel : newFields) {
            for (String id : extraFieldIds) {
                if (extraFieldModel.getFieldId().equalsIgnoreCase(id)) {
                    if (extraFieldModel.isHidden()) extraFieldModel.setHidden(true);
                }
            }
        }
        return newFields;
    }

    private void uploadBillsForSmartScan(Object o) {
        // Removes the already synced bills when the user chose not to retain them
        if (bills.size() > 1 && removeExistingBills) {
            for (int i = 0; i < bills.size(); i++) {
                BillModel bill = bills.get(i);
                if (bill.isSync()) {
                    if (NetworkUtil.isConnected(this)) {
                        new AttachmentDelete(this, transaction.getTxn_id(), bill.getUrl(), i, 70);
                    } else {
                        showSnackbarWithAction(amountInput2, getString(R.string.con_unavailable), 0, R.color.error_color, R.string.hint_settings);
                    }
                }
            }
        }
        submitExpense(o);
    }

    /**
     * Puts the screen into edit mode with no pending changes. An admin viewing a transaction of
     * view type 0 gets dependent-field handling instead of the plain field states. Any failure is
     * logged and reported through AppLogger rather than crashing the screen.
     */
    private void refreshExpenseView() {
        editable = true;
        dataChanged = false;
        invalidateOptionsMenu();
        try {

            if (isAdmin && (transaction != null) && transaction.getViewTrype() == 0) {
                updateDependentFields();
                updateTripControls();
            } else {
                updateFieldStates();
                updateTripControls();
            }

            updateFragmentEditState(null);

        } catch (Exception e) {
            Log.e(logTag, Log.getStackTraceString(e));
            String message = e.getMessage();
            AppLogger.getInstance(this).log(message, AppLogger.LogLevel.ERROR, ExpenseActivity.this);

        }
    }

    private void submitExpense(Object o) {
        // The argument has to be a String array or null; any other type throws here.
        String[] extraMileageDetails = (String[]) o;
        ArrayList<String> tokens = new ArrayList<>();
        if (bills.size() > 0) {
            for (int i = 0; i < bills.size(); i++) {
                BillModel bill = bills.get(i);
                if (!bill.isSync()) tokens.add(bill.getUrl());
            }
        }
        if (NetworkUtil.isConnected(this)) {
            // Draft launches go through the draft loader with the expense type cleared, and they
            // bypass the other submit paths.
            if (getIntent().hasExtra("draftModel") || getIntent().hasExtra("draftId")) {
                transaction.setExpenseType(null);
                new DraftTransactionLoader(this,getIntent().getStringExtra("draftId"),transaction,tokens,extraMileageDetails,getIntent().getStringExtra("source"),requestCode);
                return;
            }
            if (isDraftFlow)
                new TransactionSubmitter(this, transaction, tokens, extraMileageDetails, policyId, 39, draftReportId, isDraftFlow);

            // The order below decides the request. An admin with access level "1" edits first,
            // then a company card sends the shared-user JSON, then edit modes send city, access
            // level and approval flow, and otherwise a plain submit is made. All of them use
            // request code 39.
            if (prefs.getBoolean("admin", false) && accessLevel != null && accessLevel.equalsIgnoreCase("1"))
                new EditTransactionRequest(this, transaction, tokens, extraMileageDetails, 39);
            else if (isCompanyCard)
                new TransactionSubmitter(this, transaction, tokens, extraMileageDetails, policyId, 39, getSharedUsersJson());
            else if (editMode || editAllMode)
                new TransactionSubmitter(this, transaction, tokens, extraMileageDetails, 39, city, accessLevel, approvalFlow);
            else new TransactionSubmitter(this, transaction, tokens, extraMileageDetails, policyId, 39);
        } else showSnackbarWithAction(amountInput2, getString(R.string.con_unavailable),
                0, R.color.error_color, R.string.hint_settings);

    }

    private void animateRotation(final ImageView imageView, float angle, final int imageId) {

        RotateAnimation rotate = new RotateAnimation(
                0,
                angle,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(300);
        // fillAfter keeps the image at the final angle once the rotation ends. The listener
        // receives the drawable id to use after the rotation.
        rotate.setFillAfter(true);
        rotate.setAnimationListener(new ImageAnimationListener(this, imageView, imageId));
        imageView.startAnimation(rotate);
    }

    private void toggleCollapse(ImageView imageView, RecyclerView lay) {
        // The image must already carry a "collapsed" or "expanded" tag, because a missing tag
        // throws here.
        if (imageView.getTag().toString().equalsIgnoreCase("collapsed")) {
            animateRotation(imageView, 180, R.drawable.less);
            imageView.setTag("expanded");
            lay.setVisibility(View.VISIBLE);
        } else {
            animateRotation(imageView, 180, R.drawable.expand_down);
            imageView.setTag("collapsed");
            lay.setVisibility(View.GONE);
        }
    }

    private void updateShareVisibility() {
        if (acceptOrDecline) {
            contentLayout.setVisibility(View.VISIBLE);
        } else contentLayout.setVisibility(View.GONE);

        // Admin, edit mode and report launches hide the share content even when accept/decline is
        // pending.
        if (isAdmin || editMode || getIntent().hasExtra("report")) {
            contentLayout.setVisibility(View.GONE);
        }
    }

}
