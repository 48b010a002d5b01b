/*
 * Runs one screen that views, creates and edits a single expense transaction with its bills,
 * shared users and configurable extra fields. onCreate binds the views and calls loadIntentData,
 * which takes a parcelled transaction or requests one by id. Server answers come back through
 * onItemChanged, keyed by an integer request code, and picker screens answer through
 * onActivityResult. populateFields loads expense types, wallets, currencies and field definitions,
 * and creates ExtraFieldsFragment instances tagged "txn_type", "expression", "category", "city"
 * and "extra", which pass values to each other through this activity's callbacks. Saving runs
 * validateFields, merges the fragment values with mergeFragmentExtras and hands them to
 * submitExpense.
 */
package com.melrodex.android.v2.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.adapters.BillPagerAdapter;
import com.melrodex.android.v2.adapters.ExpenseTypeSpinnerAdapter;
import com.melrodex.android.v2.adapters.SharedExpenseUserAdapter;
import com.melrodex.android.v2.adapters.WaypointAdapter;
import com.melrodex.android.v2.fragments.ExtraFieldsFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.BillModel;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.ExpenseType;
import com.melrodex.models.ExtraFieldModel;
import com.melrodex.models.ShareUserModel;
import com.melrodex.models.SharedExpenseUserModel;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.models.WalletModel;
import com.melrodex.utils.ActionDialog;
import com.melrodex.utils.CustomDialogBuilder;
import com.melrodex.utils.ExpenseTextWatcher;
import com.melrodex.utils.MelrodexUtils;
import app.callbacks.ItemChangeListener;
import app.callbacks.PositionHolder;
import app.callbacks.TagListener;
import app.request.AttachmentDelete;
import app.request.TransactionActionCallback;
import app.request.UserInfoListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.melrodex.android.v2.R;
import com.melrodex.utils.NetworkUtil;
import app.request.BillUploadListener;
import app.request.DraftTransactionLoader;
import app.request.EditTransactionRequest;
import app.request.SmartAuditFetcher;
import app.request.TransactionSubmitter;
import org.json.JSONArray;
import android.app.AlertDialog;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.utils.CommonUtils;
import com.melrodex.utils.DateUtils;
import app.category.CategoryLoader;
import app.request.OrgCurrencyLoader;
import java.util.Collections;
import org.apache.commons.jexl2.JexlContext;
import android.app.NotificationManager;
import com.melrodex.utils.AppUtils;
import app.core.common.logging.AppLogger;
import java.text.DecimalFormat;
import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import androidx.cardview.widget.CardView;
import com.melrodex.android.v2.fragments.DatePickerFragment;
import com.melrodex.android.v2.fragments.TimePickerFragment;
import com.melrodex.models.CityModel;
import com.melrodex.models.WaypointModel;
import com.melrodex.utils.NumberUtils;
import com.google.gson.Gson;
import app.request.WalletListFetcher;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.melrodex.models.Category;
import com.melrodex.models.DraftModel;
import app.category.ApiResponse;
import api.parser.TransactionParser;
import app.request.DeleteTransactionTask;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.text.InputFilter;
import android.widget.CompoundButton;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.common.ConnectionResult;
import com.melrodex.utils.DecimalDigitsFilter;
import android.Manifest;
import android.os.Parcelable;
import android.view.Menu;
import androidx.annotation.NonNull;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.snackbar.Snackbar;
import com.melrodex.utils.UiUtils;
import app.request.CurrencyConversionRequest2;
import android.os.Message;
import com.melrodex.utils.AmountTextWatcher;
import app.category.TransactionHolder;
import app.provider.BankSmsDao;
import app.request.TransactionTypeRequest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import app.request.ExtraFieldLoader;
import app.request.TransactionActionCallback2;
import app.request.TransactionByIdRequest;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Expense screen that shows one transaction, its bills, smart-scan issues, shared users and extra
 * fields, and submits it through the request that fits the current mode. Many request and dialog
 * ids in this class are plain integers (39, 70, 89, 182, 203), so the matching result handlers
 * have to use the same numbers.
 *
 * Screen for one expense transaction. It loads the transaction from intent extras or saved state,
 * then sets which fields are shown, mandatory and editable from the expense type's config.
 *
 * Shared expense form screen: it binds the layout, loads intent data and routes clicks to the
 * category, expense type, wallet, currency, city, date and bill pickers. AddExpenseActivity is one
 * subclass and sees the transaction id field hidden.
 *
 * Shows one expense in view or edit mode and builds its menu from the transaction's
 * possible-actions and dispute JSON. Many callback interfaces route field, dialog, location and
 * shared-user events back here.
 *
 * Screen for viewing, creating and editing one expense. Every server response for it arrives
 * through onItemChanged, keyed by request code, and most steps there fill views or replace the
 * current transaction.
 */
public class ExpenseActivity extends EverythingDotMe implements PositionHolder, ItemChangeListener, View.OnClickListener, ExtraFieldsFragment.DependentFieldListener, ExtraFieldsFragment.ExpressionCallback, ExpenseTextWatcher.ExpenseChangeListener, ExtraFieldsFragment.DependencyListener, ExtraFieldsFragment.FieldCallback, ActionDialog.DialogActivityListener, CustomDialogBuilder.DialogShowCallback, TagListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, WaypointAdapter.WaypointListener, SharedExpenseUserAdapter.SharedExpenseListener {
    /**
     * Filled lazily inside populateExtraFields. A normal transaction uses its own txn id, and a
     * launch with a "txn_json" extra uses that JSON's "draft_id". Once it is non-null it is not
     * worked out again, and every fragment's populateFromJson receives this same value.
     */
    public String draftId;
    private TextInputEditText distanceEdit;
    private String presetAmount;
    /**
     * Maps a group key ("txn_type", "expression", "category", "city", "extraField") to its field
     * definitions. loadDependentFields builds it and then moves fields named in expressions into
     * the "txn_type" list. It stays null until extra fields have been initialised, which is why
     * most readers check it before use.
     */
    HashMap<String, ArrayList<ExtraFieldModel>> extraFieldsByType;
    BillPagerAdapter billAdapter;
    /**
     * applyReportDetails stores its txnId argument here. applyPresetExpenseType then treats the
     * value as a currency code: it writes it onto the transaction and searches the currency list
     * for an entry with the same code.
     */
    private String presetCurrencyCode;
    ExpenseTypeSpinnerAdapter expenseTypeAdapter;
    /**
     * Read from the "requestor" extra. The duplicate-attachments screen receives it, and when it
     * is null that screen receives the "user_info" preference instead.
     */
    private String requestorId;
    /**
     * Main edit switch. refreshExpenseView, launchSelfAutoMileage and the "attach_image" launch
     * path set it to true. onCreateOptionsMenu uses it to choose between the edit menu and the
     * view menu, and the is…Editable helpers combine it with their own per-field flags.
     */
    public boolean editable;
    private String walletId;
    public boolean isEditable;
    /**
     * Expense type ids in the order they should be offered. applyReportDetails fills it,
     * applyPresetExpenseType rebuilds expenseTypes in this order, and in draft flow the
     * allowed-types response (MODE_APPROVE) passes it to getRepExpenseType.
     */
    private List<String> expenseTypeOrder;
    /**
     * applyPresetExpenseType shows or hides this item and skips it while it is null; the menu code
     * keeps its own done item in mi_done.
     */
    private MenuItem doneMenuItem;
    /**
     * Copied from the transaction in loadIntentData. handleEditSuccess puts it back onto whichever
     * transaction it returns, so the caller gets the same take-action flag it sent in.
     */
    private boolean takeAction;
    /**
     * From the "container" extra. "1" (any case) makes isEditable() false and sends admins' saves
     * through EditTransactionRequest; "2" hides the split and copy menu items.
     */
    String containerType;
    /**
     * Set by the "Edit" extra, but only when "EditALL" is absent, because loadIntentData checks
     * "EditALL" first with else-if. Either flag makes submitExpense send the parent id, container
     * type and on-behalf-of user.
     */
    boolean editMode;
    protected String purpose;
    private boolean isAdmin;
    /**
     * From the "user_id" extra. When it is set and differs from the signed-in user's stored id,
     * wallets and extra fields are fetched remotely for that user instead of being read from the
     * cached preferences.
     */
    String onBehalfOfUserId;
    private boolean editAllMode;
    String reportId;
    private String categoryName;
    /**
     * From the "report_id" extra; each non-draft TransactionSubmitter call in submitExpense
     * receives it, except the one made in edit mode.
     */
    String targetReportId;
    private String categoryId;
    GoogleApiClient googleApiClient;
    /**
     * Shows the accept/decline bar for a shared expense. It is set from the "accept_or_decline"
     * extra, or by checkPendingShares when the signed-in client has a share with status "p".
     * Nothing shown here clears it again.
     */
    private boolean acceptOrDecline;
    /**
     * Set by field watchers and shared-user edits. onBackPressed asks for confirmation only while
     * this is true and the expense is editable; refreshExpenseView resets it.
     */
    boolean dataChanged;
    protected String txnStatus;
    protected ViewPager billPager;
    protected View addBillButton;
    /**
     * Smart-scan audit response saved by the request code 6 branch. showScanIssues reads its flags
     * and per-attachment details, and returns early while it is null.
     */
    JSONObject configJson;
    protected View billsContainer;
    JSONObject configObject;
    protected TextInputEditText amountEdit;
    /**
     * JSON text of the last trip values. applyTripValues stores it, onSaveInstanceState and
     * loadIntentData carry it across recreation, and applyAutoMileageConfig applies it again after
     * the fragments have been populated.
     */
    String autoMileageValues;
    protected TextInputLayout amountLayout;
    /**
     * showExtraFieldFragment reads this bundle. When it is null, new fragments are added;
     * otherwise the existing fragments are reused and their "ef_<tag>" values restored.
     */
    Bundle savedState;
    protected TextInputEditText payeeEdit;
    protected TextInputLayout payeeLayout;
    AttachmentDelete attachmentDelete;
    public TextInputLayout expenseTypeLayout;
    public TextInputEditText expenseTypeEdit;
    public CheckBox shareCheckBox;
    public TextInputLayout walletLayout;
    private RecyclerView shareUsersList;
    public TextInputEditText walletEdit;
    private RelativeLayout addUserLayout;
    public TextInputLayout currencyLayout;
    private TextView addUserTextView;
    public TextInputEditText currencyEdit;
    /**
     * Shared participants shown in the share list. onCreate starts it empty. loadSharedUsers and
     * the picker result (code 944) keep the creator at index 0, and getSharedUsersJson serialises
     * it for submit and copy.
     */
    private List<ShareUserModel> shareUsers;
    public TextInputLayout conversionAmountLayout;
    private SharedExpenseUserAdapter shareAdapter;
    public TextInputEditText conversionAmountEdit;
    /**
     * Amount captured when the user picker opens. The 944 result divides it equally among the
     * returned users, so editing the amount while the picker is open does not change the split.
     */
    private float shareAmount;
    public LinearLayout rejectLayout;
    private ShareUserModel selectedShareUser;
    public TextInputLayout categoryLayout;
    public TextInputEditText categoryEdit;
    private Intent resultIntent;
    public TextInputEditText descriptionEdit;
    public TextInputLayout descriptionLayout;
    private Button acceptButton;
    public NestedScrollView scrollView;
    private Button declineButton;
    protected TextInputLayout cityLayout;
    private LinearLayout shareButtonsLayout;
    protected TextInputEditText cityEdit;
    private boolean clicked;
    protected TransactionModelNew transaction;
    protected TextInputLayout exchangeRateLayout;
    /**
     * Expense types offered in the picker. loadTransactionTypes fills it from preferences once,
     * the allowed-types response replaces its contents, and populateFields may reduce it to the
     * single type parsed from the transaction.
     */
    public ArrayList<ExpenseType> expenseTypes;
    protected TextInputEditText exchangeRateEdit;
    public ArrayList<WalletModel> wallets;
    protected CheckBox rejectResolveBox;
    public ArrayList<CurrencyModel> currencies;
    protected TextInputEditText fromDateEdit;
    protected TextInputEditText toDateEdit;
    BroadcastReceiver broadcastReceiver;
    public ArrayList<BillModel> bills;
    private TextInputLayout distanceLayout;
    private List<String> extraFieldIds;
    String logTag = "Expense";
    /**
     * Raw field definitions from the application or from request 31. loadDependentFields groups
     * them into extraFieldsByType after hiding the auto-mileage fields.
     */
    ArrayList<ExtraFieldModel> extraFields = new ArrayList<>();
    /**
     * Maps an expression field id to the key used inside the amount expression; applyExpenseType
     * fills it. getFieldValues returns this live map, so a "date_diff" lookup gives the expression
     * variable that receives the day count.
     */
    protected HashMap<String, String> expressionIds = new HashMap<>();
    boolean expenseAllowed = true;
    /**
     * Stays true for the first second after the first onResult call. Until then, computed amounts
     * are not written into the amount field and applyExpenseType does not clear the currency text.
     */
    protected boolean firstAmountUpdate = true;
    /**
     * Reset to true at the start of validateFields. Any failed check clears it, and so does a
     * fragment that reports a null first slot inside mergeFragmentExtras.
     */
    boolean isFormValid = true;
    public int selectedPosition = 0;
    /**
     * These lowercase modes hold the same values 1 to 5 as the MODE_ constants further down.
     * loadTransaction sends modeReject (4), and onItemChanged matches the answer against
     * MODE_REJECT, so both sets must stay equal.
     */
    protected int modeCreate = 1;
    protected int modeClone = 2;
    protected int modeApprove = 3;
    protected int modeReject = 4;
    protected int modeSubmit = 5;
    boolean cityEditable = true;
    private boolean autoDistribute = true;
    /**
     * Equals REQUEST_CODE (56). submitExpense passes this value to DraftTransactionLoader, and
     * onItemChanged handles the answer in its REQUEST_CODE branch, so the two must keep the same
     * number.
     */
    public int requestCode = 56;
    boolean amountEnabled = true;
    boolean categoryEnabled = true;
    boolean billEnabled = true;
    boolean currencyEnabled = true;
    boolean descriptionEnabled = true;
    boolean cityEnabled = true;
    /**
     * True when the selected expense type is multi-user. submitExpense then uses the
     * TransactionSubmitter call that carries getSharedUsersJson().
     */
    public Boolean isCompanyCard = Boolean.FALSE;
    /**
     * 0 is normal. -1 tells the share checkbox listener that the next checked event comes from
     * code: loadSharedUsers sets -1 before setShareCheckBoxState checks the box after 500 ms, and
     * the listener then only resets the value to 0 without opening the user picker.
     */
    private int shareCheckMode = 0;
    private String sharedExpenseGroupName = "";
    private String sharedTxnId = "";
    private boolean shareEditable = true;
    private boolean showShareOption = true;
    private boolean expenseTypeLocked = false;

    /**
     * Runs at the end of updateFieldStates, so for an admin-type report transaction it overrides
     * the enablement worked out there and disables amount, currency, conversion amount and
     * merchant entry.
     */
    private void lockFieldsForReportTxn() {
        if (transaction.isAdminTypeExpense() && transaction.isReportTxn()) {
            amountInput.setEnabled(false);
            amountLayout.setEnabled(false);
            currencyPickerInput.setEnabled(false);
            currencyLayout.setEnabled(false);
            conversionAmountEdit.setEnabled(false);
            conversionAmountLayout.setEnabled(false);
            payeeInput.setEnabled(false);
            merchantLayout.setEnabled(false);
        }
    }

    // Collects the distinct extra field ids referenced by the auto mileage configs of the expense types
    private void collectAutoMileageFieldIds(ArrayList<ExpenseType> list) {
        // Rebuilt from scratch on each call, so ids from expense types that are no longer in the
        // list do not linger.
        extraFieldIds = new ArrayList<>();
        for (ExpenseType type : list) {
            // Only types with a non-null location_detection are read. Their self auto-mileage
            // config is parsed, and each top-level entry that is an object holding
            // "extra_field_id" contributes that id.
            if (type.getLocation_detection() != null) {
                try {
                    JSONObject config = new JSONObject(type.getSelfAutoMileageConfig());
                    Iterator<String> iterator = config.keys();
                    while (iterator.hasNext()) {
                        JSONObject entry = config.optJSONObject(iterator.next());
                        if (entry != null && entry.has("extra_field_id")) {
                            String fieldId = entry.optString("extra_field_id");
                            // Linear scan with a case-insensitive compare, so "EF1" and "ef1"
                            // count as one id. filterHiddenFields later hides every extra field
                            // whose id is in this list.
                            int found = 0;
                            for (String existingId : extraFieldIds) {
                                if (fieldId.equalsIgnoreCase(existingId)) {
                                    found = 1;
                                }
                            }
                            if (found == 0) {
                                extraFieldIds.add(fieldId);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // an invalid config is skipped
                }
            }
        }
    }

    /**
     * Rebuilds shareUsers from the loaded transaction. Sharing stays editable only when there are
     * no shared users and the screen was not opened with "view_mode". With more than one user, the
     * list is shown and the amount is locked; with zero or one, the checkbox and list are hidden.
     */
    private void loadSharedUsers(TransactionModelNew txn) {
        shareEditable = false;
        if (txn.getSharedExpenseUserModels().size() == 0) {
            if (!getIntent().hasExtra("view_mode")) {
                shareEditable = true;
            }
            shareCheckMode = 0;
            addUserLayout.setVisibility(View.GONE);
        }
        // With more than one share, the box is checked and disabled after 500 ms. Marking
        // shareCheckMode -1 first stops that programmatic check from launching the user picker.
        if (txn.getSharedExpenseUserModels().size() > 1) {
            shareUsersList.setVisibility(View.VISIBLE);
            addUserLayout.setVisibility(View.VISIBLE);
            addUserTextView.setVisibility(View.VISIBLE);
            if (!shareCheckBox.isChecked()) {
                shareCheckMode = -1;
            }
            setShareCheckBoxState(false, true);
            amountInput.setEnabled(false);
            amountLayout.setEnabled(false);
        } else {
            shareCheckBox.setVisibility(View.GONE);
            shareUsersList.setVisibility(View.GONE);
            addUserLayout.setVisibility(View.GONE);
        }
        // Each server share becomes a ShareUserModel whose whole name sits in first name, with
        // empty middle and last names, and that keeps the share's txn id so later edits can
        // reference it.
        shareUsers = new ArrayList<>();
        for (SharedExpenseUserModel model : txn.getSharedExpenseUserModels()) {
            ShareUserModel shareUser = new ShareUserModel();
            shareUser.setShare_amount(model.getAmount());
            shareUser.setFirst_name(model.getName());
            shareUser.setLast_name("");
            shareUser.setMiddle_name("");
            shareUser.setUser_id(model.getUser_id());
            shareUser.setStatus(model.getStatus());
            shareUser.setTxn_id(model.getTxn_id());
            shareUser.setCreator(model.getCreator());
            // the creator is always listed first
            if (shareUser.getCreator().equalsIgnoreCase("creator")) {
                shareUsers.add(0, shareUser);
                continue;
            }
            shareUsers.add(shareUser);
        }
        // Order matters here: checkPendingShares must set acceptOrDecline before
        // updateShareVisibility reads it, while updateHeaderVisibility applies its own result one
        // second later.
        updateHeaderVisibility(true);
        setupShareList();
        checkPendingShares(shareUsers);
        updateShareVisibility();
    }

    /**
     * Called from onCreate once the share views are bound. UserInfoListener with code 9 fetches
     * the signed-in user, and the request 9 branch of onItemChanged builds creatorShare from that
     * answer, which the picker result and onDeleteUser both rely on.
     */
    private void initSharedExpenseViews() {
        shareEditable = true;
        new UserInfoListener(this, 9);
        // The "admin" extra, when true, stops either path from opening the user picker; the box
        // can still be checked.
        shareCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            int adminMode = getIntent().hasExtra("admin") && getIntent().getBooleanExtra("admin", false) ? 1 : 0;
            if (isChecked) {
                String amountText = amountInput.getText().toString().trim();
                // A -1 mode consumes one check event that was started by code and turns the mode
                // back to 0.
                if (shareCheckMode == -1) {
                    shareCheckMode = 0;
                } else {
                    shareCheckBox.setChecked(true);
                    // Empty amount text counts as 0. The picker receives the current list under
                    // "shared_expenses_users_list" and answers with request code 944.
                    shareAmount = !amountText.isEmpty() ? Float.parseFloat(amountText) : 0.0F;
                    if (shareUsers == null) {
                        shareUsers = new ArrayList<>();
                    }
                    if (adminMode == 0) {
                        Intent intent = new Intent(this, MultiUserSelectActivity.class);
                        intent.putParcelableArrayListExtra("shared_expenses_users_list", (ArrayList) shareUsers);
                        startActivityForResult(intent, 944);
                        addUserLayout.setVisibility(View.VISIBLE);
                        addUserTextView.setVisibility(View.VISIBLE);
                    }
                }
            } else if (!shareUsers.isEmpty()) {
                shareUsers.clear();
                shareAdapter.notifyDataSetChanged();
                addUserLayout.setVisibility(View.GONE);
            }
        });
        // Same launch as the checkbox path, but without the shareCheckMode test, so it opens the
        // picker on each tap for non-admins.
        addUserLayout.setOnClickListener(view -> {
            int adminMode = getIntent().hasExtra("admin") && getIntent().getBooleanExtra("admin", false) ? 1 : 0;
            String amountText = amountInput.getText().toString().trim();
            shareAmount = !amountText.isEmpty() ? Float.parseFloat(amountText) : 0.0F;
            if (adminMode == 0) {
                Intent intent = new Intent(this, MultiUserSelectActivity.class);
                intent.putParcelableArrayListExtra("shared_expenses_users_list", (ArrayList) shareUsers);
                startActivityForResult(intent, 944);
                addUserLayout.setVisibility(View.VISIBLE);
                addUserTextView.setVisibility(View.VISIBLE);
            }
        });
        // The text label just forwards to the add-user row's click handler.
        addUserTextView.setOnClickListener(view -> addUserLayout.callOnClick());
        acceptSharedExpenseButton.setOnClickListener(view -> {
            // The key array is built by chaining mergeFragmentExtras from null. Accept and decline send the
            // same keys and differ only in the action code.
            String[] keys = mergeFragmentExtras("extra", mergeFragmentExtras("city", mergeFragmentExtras("category", mergeFragmentExtras("expression", mergeFragmentExtras("txn_type", null)))));
            // The action code "A" is sent against the txn id taken from the "TXN_ID" extra.
            new TransactionActionCallback(activity, this.sharedTxnId, "A", keys);
        });
        declineSharedExpenseButton.setOnClickListener(view -> {
            String[] keys = mergeFragmentExtras("extra", mergeFragmentExtras("city", mergeFragmentExtras("category", mergeFragmentExtras("expression", mergeFragmentExtras("txn_type", null)))));
            new TransactionActionCallback(activity, this.sharedTxnId, "DE", keys);
        });
        // At onCreate time the types are usually not loaded yet; populateFields and
        // loadDependentFields collect the auto-mileage ids again later.
        ArrayList<ExpenseType> types = expenseTypes;
        if (types != null) {
            collectAutoMileageFieldIds(types);
        }
    }

    // Applies hide / mandatory flags of the native fields from the config, or resets them to optional
    private void applyNativeFieldConfig(JSONObject config) {
        // When "config_native_field_status" is true, rules come per field from
        // "config_native_field". Otherwise all four native fields are reset to visible and
        // optional.
        if (MelrodexUtils.getBooleanValue(config, "config_native_field_status")) {
            JSONObject fieldConfig = MelrodexUtils.getJsonObject(config, "config_native_field");
            Iterator<String> iterator = fieldConfig.keys();
            while (iterator.hasNext()) {
                String fieldName = iterator.next();
                try {
                    JSONObject jsonObject = fieldConfig.getJSONObject(fieldName);
                    String hide = MelrodexUtils.getStringValue(jsonObject, "hide");
                    String mandatory = MelrodexUtils.getStringValue(jsonObject, "mandatory");
                    // Hide takes precedence over mandatory. A hidden field is cleared and skipped
                    // without touching its tag. Keys other than payee_merchant, description,
                    // category and city are ignored.
                    if (hide.equalsIgnoreCase("yes")) {
                        EditText text;
                        if (fieldName.equals("payee_merchant")) {
                            merchantLayout.setVisibility(View.GONE);
                            text = payeeInput;
                        } else if (fieldName.equals("description")) {
                            descriptionLayout.setVisibility(View.GONE);
                            text = descriptionInput;
                        } else if (fieldName.equals("category")) {
                            categoryLayout.setVisibility(View.GONE);
                            text = categoryInput;
                        } else {
                            if (!fieldName.equals("city")) {
                                continue;
                            }
                            cityLayout.setVisibility(View.GONE);
                            text = cityField;
                        }
                        text.setText("");
                        continue;
                    }
                    LinearLayout layout;
                    Boolean isMandatory;
                    // A mandatory field's hint gets a trailing "*" and its layout tag becomes
                    // Boolean.TRUE. validateFields reads that tag to decide whether an empty value
                    // is an error.
                    if (mandatory.equalsIgnoreCase("yes")) {
                        if (fieldName.equals("payee_merchant")) {
                            merchantLayout.setVisibility(View.VISIBLE);
                            merchantLayout.setHint(getString(com.melrodex.android.v2.R.string.hint_spent_at) + "*");
                            layout = merchantLayout;
                            isMandatory = Boolean.TRUE;
                        } else if (fieldName.equals("description")) {
                            descriptionLayout.setVisibility(View.VISIBLE);
                            descriptionLayout.setHint(getString(com.melrodex.android.v2.R.string.hint_desc) + "*");
                            layout = descriptionLayout;
                            isMandatory = Boolean.TRUE;
                        } else if (fieldName.equals("category")) {
                            categoryLayout.setVisibility(View.VISIBLE);
                            categoryLayout.setHint(getString(com.melrodex.android.v2.R.string.hint_category) + "*");
                            layout = categoryLayout;
                            isMandatory = Boolean.TRUE;
                        } else {
                            if (!fieldName.equals("city")) {
                                continue;
                            }
                            cityLayout.setVisibility(View.VISIBLE);
                            cityLayout.setHint(getString(com.melrodex.android.v2.R.string.hint_city) + "*");
                            layout = cityLayout;
                            isMandatory = Boolean.TRUE;
                        }
                    } else if (fieldName.equals("payee_merchant")) {
                        merchantLayout.setVisibility(View.VISIBLE);
                        merchantLayout.setHint(getString(com.melrodex.android.v2.R.string.hint_spent_at));
                        layout = merchantLayout;
                        isMandatory = Boolean.FALSE;
                    } else if (fieldName.equals("description")) {
                        descriptionLayout.setVisibility(View.VISIBLE);
                        descriptionLayout.setHint(getString(com.melrodex.android.v2.R.string.hint_desc));
                        layout = descriptionLayout;
                        isMandatory = Boolean.FALSE;
                    } else if (fieldName.equals("category")) {
                        categoryLayout.setVisibility(View.VISIBLE);
                        categoryLayout.setHint(getString(com.melrodex.android.v2.R.string.hint_category));
                        layout = categoryLayout;
                        isMandatory = Boolean.FALSE;
                    } else {
                        if (!fieldName.equals("city")) {
                            continue;
                        }
                        cityLayout.setVisibility(View.VISIBLE);
                        cityLayout.setHint(getString(com.melrodex.android.v2.R.string.hint_city));
                        layout = cityLayout;
                        isMandatory = Boolean.FALSE;
                    }
                    // The tag is the only record of whether the field is mandatory, so it must be
                    // a Boolean: validateFields casts it directly.
                    layout.setTag(isMandatory);
                } catch (JSONException e) {
                    // an invalid field entry is skipped
                }
            }
        } else {
            // No per-field config: every field is shown with its plain hint and a FALSE tag,
            // clearing any earlier mandatory marks.
            merchantLayout.setVisibility(View.VISIBLE);
            merchantLayout.setHint(getString(com.melrodex.android.v2.R.string.hint_spent_at));
            merchantLayout.setTag(Boolean.FALSE);
            descriptionLayout.setVisibility(View.VISIBLE);
            descriptionLayout.setHint(getString(com.melrodex.android.v2.R.string.hint_desc));
            descriptionLayout.setTag(Boolean.FALSE);
            categoryLayout.setVisibility(View.VISIBLE);
            categoryLayout.setHint(getString(com.melrodex.android.v2.R.string.hint_category));
            categoryLayout.setTag(Boolean.FALSE);
            cityLayout.setVisibility(View.VISIBLE);
            cityLayout.setHint(getString(com.melrodex.android.v2.R.string.hint_city));
            cityLayout.setTag(Boolean.FALSE);
        }
    }

    // Orders the expense types by the preset order and preselects the first one with the preset amount and currency
    private void applyPresetExpenseType() {
        // Indexes the types by id. Types not named in expenseTypeOrder are dropped when the list
        // is rebuilt below.
        HashMap typesById = new HashMap<>();
        for (ExpenseType type : expenseTypes) {
            if (type != null) {
                typesById.put(type.getId(), type);
            }
        }
        ArrayList orderedTypes = new ArrayList<>();
        List<String> order = expenseTypeOrder;
        if (order != null) {
            // Each ordered id is looked up in the map. An id with no matching type adds a null
            // entry, and a null first entry leads to the "No Expense Type Configured" branch.
            for (String typeId : order) {
                orderedTypes.add((ExpenseType) typesById.get(typeId));
            }
            expenseTypes.clear();
            expenseTypes.addAll(orderedTypes);
        }
        // After reordering, the first type becomes the preset. For example, order ["t2","t1"]
        // preselects t2 even though t1 sorts first alphabetically.
        ExpenseType type = expenseTypes.get(0);
        CurrencyModel currency = null;
        if (type != null) {
            transaction.setCurrency_alpha_code(presetCurrencyCode);
            expenseTypeInput.setText(type.getName());
            transaction.setExpenseType(type);
            // With a single allowed type, the picker is disabled because there is nothing else to
            // choose.
            if (expenseTypes.size() == 1) {
                expenseTypeInput.setEnabled(false);
            }
            // A non-empty report amount is written into the amount field and locked.
            if (!reportAmount.isEmpty()) {
                amountInput.setText(reportAmount);
                amountInput.setEnabled(false);
            }
            for (CurrencyModel candidate : currencies) {
                if (presetCurrencyCode.equals(candidate.getCode())) {
                    currency = candidate;
                    break;
                }
            }
            if (currency != null) {
                CurrencyModel selectedCurrency = currency;
                // The matched currency's text is set and the picker locked after a 500 ms delay.
                // No match leaves the currency picker untouched.
                new Handler().postDelayed(() -> {
                    currencyPickerInput.setText(selectedCurrency.getCurrencyText());
                    currencyPickerInput.setEnabled(false);
                }, 500L);
            }
            MenuItem item = doneMenuItem;
            if (item != null) {
                item.setVisible(true);
            }
            return;
        }
        // Fallback when the first entry is null: a toast, the org default currency (if one exists)
        // set after 500 ms and left selectable, the done item hidden, and the expense type
        // cleared.
        Toast.makeText(this, "No Expense Type Configured", Toast.LENGTH_SHORT).show();
        CurrencyModel defaultCurrency = CurrencyModel.getDefaultCurrency(currencies);
        if (defaultCurrency != null) {
            new Handler().postDelayed(() -> {
                currencyPickerInput.setText(defaultCurrency.getCurrencyText());
                currencyPickerInput.setEnabled(true);
            }, 500L);
            transaction.setCurrency_alpha_code(defaultCurrency.getAlphaCode());
        }
        MenuItem item = doneMenuItem;
        if (item != null) {
            item.setVisible(false);
        }
        expenseTypeInput.setText("");
        transaction.setExpenseType(null);
    }

    /**
     * Enablement and checked state are applied together after 500 ms. Setting the checked state
     * fires the share checkbox listener, which is why callers set shareCheckMode first.
     */
    private void setShareCheckBoxState(boolean enabled, boolean checked) {
        new Handler().postDelayed(() -> {
            shareCheckBox.setEnabled(enabled);
            shareCheckBox.setChecked(checked);
        }, 500L);
    }
    /**
     * Set by applyReportDetails. Draft-flow submits pass it along, and the request 11 answer
     * preselects the category whose id equals it.
     */
    private String draftReportId;
    /**
     * Set by the retain-images dialog. uploadBillsForSmartScan deletes already-synced bills when
     * this is true and there is more than one bill.
     */
    private boolean removeExistingBills;
    private String parentId;
    protected String formType;
    protected TextInputEditText amountInput;
    SmartAuditFetcher smartScanTask;
    public TextInputEditText currencyPickerInput;
    public TextInputEditText walletInput;
    private LinearLayout contentLayout;
    protected TextInputEditText vendorInput;
    private TextInputLayout transactionIdLayout;
    /**
     * Signed-in client id from the "melrodex-cid" preference; checkPendingShares compares it with
     * each share's user id.
     */
    private String clientId = "";
    private String vendorId = "";
    /**
     * Set by applyReportDetails. It sends submits to the draft TransactionSubmitter and orders the
     * allowed types by expenseTypeOrder.
     */
    private boolean isDraftFlow = false;

    /**
     * Rebuilds the smart-scan warning rows for the bill currently shown in the pager. The
     * bill-specific rows (duplicates, policy) need that bill's entry in "attachments_info"; the
     * other rows come from flags on the whole response. The title shows how many rows were added.
     */
    private void showScanIssues() {
        // The current pager page indexes bills, so the pager and bills list must agree.
        int pos = billPager.getCurrentItem();
        final BillModel bill = bills.get(pos);
        if (configJson == null) return;
        LinearLayout scanIssuesLayout = (LinearLayout) findViewById(R.id.layout_smart_scan);
        final LinearLayout itemScanIssues = (LinearLayout) findViewById(R.id.layout_scan_warnings);
        TextView scanTitle=findViewById(R.id.text_title_smart_scan);
        itemScanIssues.removeAllViews();
        final LayoutInflater inflater = getLayoutInflater();
        View item;
        TextView itemTitle;
        int count = 0;

        // Missing flags count as false, and missing objects or arrays come back as null, through
        // the MelrodexUtils helpers.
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
                    // A bill matches when its name equals "attachment_token"; loadBillUrls sets
                    // the name to the last segment of the url.
                    if (bill.getName().equals(token)) {
                        attachmentDetails = jsonObject;
                        break;
                    }
                } catch (JSONException e) {
                }
            }
        }
        // An empty duplicates list returns from the method at once, so none of the later rows are
        // added and the title count stays as it was.
        if (duplicate && attachmentDetails != null) {
            final JSONArray duplicatesDetails = MelrodexUtils.jsonArrayOrNull(attachmentDetails,"duplicates_details");
            if (duplicatesDetails.length() == 0) return;
            String message = getString(R.string.message_expense_duplicate, duplicatesDetails.length());
            SpannableStringBuilder s;
            // With show_duplicates 0, the phrase "Click to view" is removed and the row has no tap
            // action. Any other value colours the last 14 characters with the accent colour, but
            // only the value 1 adds the tap.
            if (showDuplicates == 0) {
                message = message.replace("Click to view", "");
                s = new SpannableStringBuilder(message);
            }
            else {
                s = new SpannableStringBuilder(message);
                s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.accent)), s.length() - 14, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            item = inflater.inflate(R.layout.aa_item_info_message, null);
            itemTitle = item.findViewById(R.id.text);
            itemTitle.setText(s);
            itemScanIssues.addView(item);
            // Opens the duplicates screen with this bill, the txn id and the duplicate details as
            // JSON text.
            if (showDuplicates == 1) {
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ExpenseActivity.this, DuplicateAttachmentsInfoActivity.class);
                        intent.putExtra("txn_id", transaction.getTxn_id());
                        // the user's own expense names no requestor: the bill is the signed-in user's
                        intent.putExtra("requestor", requestorId != null ? requestorId : prefs.getString("user_info", null));
                        intent.putExtra("attachment", bill);
                        intent.putExtra("duplicate_info", duplicatesDetails.toString());
                        startActivity(intent);
                    }
                });
            }
            count++;
        }

        // Same shape as the duplicates row: an empty details list returns at once. Here count is
        // raised before the row is built.
        if (policy_violation && attachmentDetails != null) {
            final JSONArray policyDetails = MelrodexUtils.jsonArrayOrNull(attachmentDetails,"policy_violation_details");
            if (policyDetails.length() == 0) return;
            count++;
            SpannableStringBuilder s = new SpannableStringBuilder(getString(R.string.message_expense_invoice_policy_violation));
            s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.accent)), s.length() - 14, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            item = inflater.inflate(R.layout.aa_item_info_message, null);
            itemTitle = item.findViewById(R.id.text);
            itemTitle.setText(s);
            itemScanIssues.addView(item);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewGroup dialogMessageLayout = (ViewGroup) inflater.inflate(R.layout.aa_parent_linear_layout, null);
                    for (int i = 0; i < policyDetails.length(); i++) {
                        try {
                            JSONObject jsonObject = policyDetails.getJSONObject(i);
                            String policyName = MelrodexUtils.jsonStringOrNull(jsonObject,"policy_name");
                            TextView dialogListTitle = (TextView) inflater.inflate(R.layout.aa_item_list_title, null);
                            // Policies are numbered from 1, so the first entry is shown as item 1,
                            // followed by its restricted items.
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
                    // Dialog id 203 identifies this restricted-items dialog to the
                    // CustomDialogBuilder callback.
                    new CustomDialogBuilder(ExpenseActivity.this, 203, getString(R.string.label_restricted_items), null, dialogMessageLayout, null, null, getString(R.string.action_okay_got_it));
                }
            });
        }

        // The amount-mismatch and invalid-date rows come from top-level flags and are added
        // whether or not an attachment entry was found.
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

        // A non-boolean "is_mismatch" throws JSONException, and the row is skipped.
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

        // The title acts as a toggle that shows or hides the warning rows. The section is only
        // made visible, and the toggle only attached, when at least one row was added.
        if (count > 0) {
            scanIssuesLayout.setVisibility(View.VISIBLE);
            scanTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemScanIssues.setVisibility(itemScanIssues.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                }
            });
        }
        // Runs even when the count is zero.
        scanTitle.setText(getString(R.string.text_issues_found, count));
    }

    /**
     * Has no body here; populateFields calls it after the expense type has been resolved.
     */
    public void prepareReport() {

    }

    /**
     * The dialog cannot be cancelled, so one of the two answers is needed. Both answers start the
     * trip tracker; the choice only decides whether synced bills are deleted when the trip result
     * is submitted.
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

    /**
     * Shown when editing a self auto-mileage expense. It reveals a bottom bar with "edit location"
     * and "edit fields" and raises the swipe layout's bottom margin by 60 dp, converted to pixels,
     * to make room for the bar.
     */
    private void setupExtraButtons() {
        findViewById(R.id.ll_extra_btn).setVisibility(View.VISIBLE);
        Button button = findViewById(R.id.btn_edit_location);
        Button editButton = findViewById(R.id.btn_edit_fields);
        View divider = findViewById(R.id.divider_line);
        SwipeRefreshLayout lay = findViewById(R.id.swipe_refresh);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lay.getLayoutParams();
        // dpToPxByXdpi converts the 60 dp margin for this device's density.
        params.bottomMargin = MelrodexUtils.dpToPxByXdpi(60, this);

        lay.setLayoutParams(params);
        ((View) lay.getParent()).invalidate();

        // Location editing is wired only when location_detection is empty or not "Auto". Otherwise
        // the button and divider are hidden further down.
        if (transaction.getExpenseType().getLocation_detection().isEmpty() || !transaction.getExpenseType().getLocation_detection().equalsIgnoreCase("Auto")) {
            button.setOnClickListener(view -> {
                SharedPreferences prefs = getSharedPreferences("pref_self_auto_mileage", Context.MODE_PRIVATE);
                String mWaypoints = prefs.getString("pref_key_waypoints", "[]");
                // The stored waypoints are JSON text, and "[]" has length 2. Anything longer means
                // another route tracker still holds waypoints, so editing is refused with a toast.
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

        // Same "Auto" test as above, deciding visibility. Note that an empty location_detection
        // counts as not "Auto".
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
     * Collects the local paths of unsynced bills and sends them with request code 182. That branch
     * reloads the bill list from the server's "bill_urls" and resets billCount.
     */
    private void uploadUnsyncedBills() {
        ArrayList<String> tokens = new ArrayList<>();
        if (bills.size() > 0) {
            for (int i = 0; i < bills.size(); i++) {
                BillModel bill = bills.get(i);
                if (!bill.isSync()) tokens.add(bill.getUrl());
            }
        }
        // Called even with an empty token list, for example when an added file was too large.
        new BillUploadListener(this, tokens, 182, transaction.getTxn_id());
    }

    /**
     * Called after each amount edit. It splits the amount equally among the current participants
     * when autoDistribute is on: "90" with three users gives each a share of "30.0".
     */
    private void distributeShareAmount(String amount) {
        if (autoDistribute) {
            float shareAmount;
            if (!amount.isEmpty() && shareUsers != null && !shareUsers.isEmpty()) {
                // The division is done in float, and the share is written with String.valueOf, so
                // the value can show float rounding.
                shareAmount = Float.parseFloat(amount) / shareUsers.size();
                for (ShareUserModel model : shareUsers) {
                    model.setShare_amount(String.valueOf(shareAmount));
                }
            }
            if (null != shareAdapter)
                shareAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts the trip tracker with the transaction's metadata, expense type id and self
     * auto-mileage config. Result code 89 is handled in onActivityResult, which marks the launch
     * "selfAuto" and applies the returned trip values.
     */
    private void launchSelfAutoMileage() {
        Intent intent = new Intent(this, SelfAutoMileageActivity.class);

        intent.putExtra("metaData", transaction.getMetadata());
        intent.putExtra("expense_type_id", transaction.getExpenseType().getId());
        intent.putExtra("config", transaction.getExpenseType().getSelfAutoMileageConfig());

        // FLAG_ACTIVITY_CLEAR_TOP brings an existing tracker instance forward instead of stacking
        // a new one on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivityForResult(intent, 89);

        // Entering the tracker also switches this screen into edit mode and rebuilds the menu.
        // REQUEST_DELETE also equals 89, but it is only used as an ActionDialog id, so the two do
        // not meet.
        editable = true;
        invalidateOptionsMenu();
    }

    /**
     * Marks the screen for accept/decline when any share belongs to the signed-in client and still
     * has status "p" (any case).
     */
    private void checkPendingShares(List<ShareUserModel> shareUsers) {
        for (ShareUserModel shareUser : shareUsers) {
            if (clientId.equalsIgnoreCase(shareUser.getUser_id()) && shareUser.getStatus().equalsIgnoreCase("p")) {
                acceptOrDecline = true;
            }
        }
    }

    /**
     * A new adapter is built on each call. The last constructor flag enables editing of shares.
     * Admins get a fifth argument and a disabled checkbox, and report, parent, accept/decline or
     * view launches get a read-only list.
     */
    private void setupShareList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        // The "admin" check here reads the stored preference, not the intent extra used elsewhere
        // in this class.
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
     * Asks for smart-scan audit details with request code 6. Only synced bills that have a name
     * are sent, as a JSON array of names.
     */
    private void startSmartScanUpload() {
        transaction.getSmartScanStatus();
        smartScanTask = new SmartAuditFetcher(this, this, 6);
        JSONArray jsonArray = new JSONArray();
        for (BillModel bill : bills) {
            if (bill.isSync() && bill.getName() != null)
                jsonArray.put(bill.getName());
        }

        // The answer is stored in configJson, which showScanIssues then reads page by page.
        smartScanTask.requestAuditInfo(transaction.getTxn_id(), jsonArray.toString());
    }

    /**
     * Hides every field whose id appears in extraFieldIds (case-insensitive) and returns a copied
     * list. extraFieldIds must already be built, which loadDependentFields does just before
     * calling this.
     */
    private ArrayList<ExtraFieldModel> filterHiddenFields(ArrayList<ExtraFieldModel> fields) {
        // The copy is shallow, so setHidden also changes the models held in extraFields and in the
        // application's shared list.
        ArrayList<ExtraFieldModel> newFields = new ArrayList<>(fields);
        for (ExtraFieldModel extraFieldModel : newFields) {
            for (String id : extraFieldIds) {
                if (extraFieldModel.getFieldId().equalsIgnoreCase(id)) {
                    extraFieldModel.setHidden(true);
                }
            }
        }
        return newFields;
    }

    /**
     * The trip-result path of saving: it may delete old bills before submitting.
     */
    private void uploadBillsForSmartScan(Object o) {
        // Removes the already synced bills when the user chose not to retain them
        if (bills.size() > 1 && removeExistingBills) {
            for (int i = 0; i < bills.size(); i++) {
                BillModel bill = bills.get(i);
                if (bill.isSync()) {
                    if (NetworkUtil.isConnected(this)) {
                        new AttachmentDelete(this, transaction.getTxn_id(), bill.getUrl(), i, 70);
                    } else {
                        showSnackbarWithAction(amountInput, getString(R.string.con_unavailable), Snackbar.LENGTH_LONG, R.color.error_color, R.string.hint_settings);
                    }
                }
            }
        }
        // Submission starts right after the delete requests are created.
        submitExpense(o);
    }

    /**
     * Switches into edit mode: editable true, dataChanged reset and the menu rebuilt. Field
     * enablement, bill controls and fragment edit states are then refreshed.
     */
    private void refreshExpenseView() {
        editable = true;
        dataChanged = false;
        invalidateOptionsMenu();
        try {

            // An admin viewing a view-type-0 transaction only gets the city, description and
            // category controls refreshed; everyone else gets the full updateFieldStates pass.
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

    /**
     * o is the merged String[4] from validateFields, or null when no fragment had fields. Unsynced
     * bills travel as local paths. When offline, nothing is sent and a snackbar is shown.
     */
    private void submitExpense(Object o) {
        String[] extraMileageDetails = (String[]) o;
        ArrayList<String> tokens = new ArrayList<>();
        if (bills.size() > 0) {
            for (int i = 0; i < bills.size(); i++) {
                BillModel bill = bills.get(i);
                if (!bill.isSync()) tokens.add(bill.getUrl());
            }
        }
        if (NetworkUtil.isConnected(this)) {
            // Draft launches take their own loader with requestCode 56, and the expense type is
            // cleared on the transaction before the loader is created.
            if (getIntent().hasExtra("draftModel") || getIntent().hasExtra("draftId")) {
                transaction.setExpenseType(null);
                new DraftTransactionLoader(this,getIntent().getStringExtra("draftId"),transaction,tokens,extraMileageDetails,getIntent().getStringExtra("source"),requestCode);
                return;
            }
            // The draft-report flow started by applyReportDetails goes through
            // TransactionSubmitter with the draft report id and answers on 39, like the other
            // submits.
            if (isDraftFlow) {
                new TransactionSubmitter(this, transaction, tokens, extraMileageDetails, targetReportId, 39, draftReportId, isDraftFlow);
                return;
            }

            // The order below decides the request. An admin with container type "1" edits first,
            // then a company card sends the shared-user JSON, then edit modes send parent id, container
            // type and on-behalf-of user, and otherwise a plain submit is made. All of them use
            // request code 39.
            if (prefs.getBoolean("admin", false) && containerType != null && containerType.equalsIgnoreCase("1"))
                new EditTransactionRequest(this, transaction, tokens, extraMileageDetails, 39);
            else if (isCompanyCard)
                new TransactionSubmitter(this, transaction, tokens, extraMileageDetails, targetReportId, 39, getSharedUsersJson());
            else if (editMode || editAllMode)
                new TransactionSubmitter(this, transaction, tokens, extraMileageDetails, 39, parentId, containerType, onBehalfOfUserId);
            else new TransactionSubmitter(this, transaction, tokens, extraMileageDetails, targetReportId, 39);
        } else showSnackbarWithAction(amountInput, getString(R.string.con_unavailable),
                Snackbar.LENGTH_LONG, R.color.error_color, R.string.hint_settings);

    }

    /**
     * Rotates the icon from 0 to angle degrees about its centre over 300 ms. fillAfter keeps the
     * final angle, and ImageAnimationListener receives the view and the target image id.
     */
    private void animateRotation(final ImageView imageView, float angle, final int imageId) {

        RotateAnimation rotate = new RotateAnimation(
                0,
                angle,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(300);
        rotate.setFillAfter(true);
        rotate.setAnimationListener(new ImageAnimationListener(this, imageView, imageId));
        imageView.startAnimation(rotate);
    }

    /**
     * The icon's tag must already hold "collapsed" or "expanded". Any value other than "collapsed"
     * is treated as expanded, so the list gets hidden.
     */
    private void toggleCollapse(ImageView imageView, RecyclerView lay) {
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

    /**
     * The accept/decline bar follows acceptOrDecline, but admin, edit mode or a "report" extra
     * hide it regardless, because those checks run last.
     */
    private void updateShareVisibility() {
        if (acceptOrDecline) {
            contentLayout.setVisibility(View.VISIBLE);
        } else contentLayout.setVisibility(View.GONE);

        if (isAdmin || editMode || getIntent().hasExtra("report")) {
            contentLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Multi-day bounds in "yyyy-MM-dd HH:mm:ss" form. onTagRemoved sets them, applyContext counts
     * days between them, and showDatePicker parses their date part with "yyyy-MM-dd".
     */
    String fromDate;
    String toDate;
    protected String requestTitle;
    ExpenseTypeSpinnerAdapter dialogHelper;
    boolean multiDayEditable = true;
    boolean extraFieldsEditable = true;
    /**
     * Bills added in this session that are not yet confirmed by request 182. onClick refuses new
     * bills once it reaches getPosition() (5), and the 182 answer resets it to 0.
     */
    public int billCount = 0;

    public TextInputEditText expenseTypeInput;
    public TextInputEditText categoryInput;
    public TextInputEditText dateEdit;
    protected TextInputEditText toDateField;
    protected CheckBox multiDayCheckBox;
    protected android.widget.AutoCompleteTextView payeeInput;
    private TextInputEditText transactionIdInput;
    protected TextInputEditText cityField;
    public TextInputEditText descriptionInput;
    private String reportAmount;
    private String pendingTxnId;
    /**
     * Cleared by loadIntentData when "view_mode", "transaction" or "id" is passed. Only a new
     * expense requests the wallet's category list in requestWalletLimit.
     */
    private boolean isNewExpense = true;


    /**
     * Applied one second later. Each check overwrites the visibility set by the one before it, so
     * the row ends up visible only for a multi-user transaction with more than one share, unless a
     * pending accept/decline or one of the listed extras hides it.
     */
    private void updateHeaderVisibility(boolean showAddUser) {

        new Handler().postDelayed(() -> {
            if (showAddUser && !isEditable) {
                addUserLayout.setVisibility(View.VISIBLE);
                addUserTextView.setVisibility(View.VISIBLE);
            } else {
                addUserLayout.setVisibility(View.GONE);
            }

            // This check decides visibility either way, so the showAddUser test above only
            // survives as far as this line.
            if (transaction.isMulti_user() && transaction.getSharedExpenseUserModels().size() > 1) {

                addUserLayout.setVisibility(View.VISIBLE);

            } else {

                addUserLayout.setVisibility(View.GONE);
            }

            if (acceptOrDecline) {
                addUserLayout.setVisibility(View.GONE);
            }

            // These launches are read-only for sharing, so the checkbox is disabled as well.
            if (getIntent().hasExtra("accept_or_decline") || getIntent().hasExtra("view_mode") || getIntent().hasExtra("report") || getIntent().hasExtra("parent_id")) {
                addUserLayout.setVisibility(View.GONE);
                shareCheckBox.setEnabled(false);
            }

        }, 1000);
    }

    /**
     * For a new expense, requests the categories for the chosen wallet and expense type with code
     * 11. Both must be set on the transaction.
     */
    private void requestWalletLimit() {
        if (isNewExpense) {
            new CategoryLoader(this, 11, transaction.getWalletModel().getWallet_id(),
                    transaction.getExpenseType().getId());
        }
    }

    @Override
    public int getAttachmentCount() {
        return this.billCount;
    }

    public void onResultEmpty(Object o) {

    }

    /**
     * Requests the org currency list (code 30) when an expense type and a wallet with an id are
     * present; that branch refills currencies and picks a default. Any exception here is
     * swallowed, including one from requestWalletLimit.
     */
    protected void loadTransactionData (){
        try {
            if (transaction != null && transaction.getExpenseType() != null &&
                    transaction.getWalletModel() != null && transaction.getWalletModel().getWallet_id() != null){
                new OrgCurrencyLoader(this, 30,
                        transaction.getExpenseType().getId(), transaction.getWalletModel().getWallet_id());
            }
            requestWalletLimit();
        }catch (Exception e){}
    }

    /**
     * Presets a new expense from report data. The argument named txnId is kept as the preset
     * currency code, and txnType becomes both categoryName and the transaction's category. A
     * non-null categoryName makes applyExpenseTypeConfig call applyPresetExpenseType.
     */
    public void applyReportDetails(String amount, String txnId, List<String> orderedFields,
                                   String reportId, String attachments, boolean newlog, String txnType) {

        this.expenseTypeOrder = new ArrayList<>();
        amountInput.setText(amount);
        this.reportAmount = amount;
        // The value stored in presetCurrencyCode is compared with currency codes in
        // applyPresetExpenseType.
        this.presetCurrencyCode = txnId;
        this.expenseTypeOrder.addAll(orderedFields);
        this.isDraftFlow = newlog;
        this.draftReportId = reportId;
        this.categoryName = txnType;
        transaction.setReport(reportId);
        transaction.setCategory(txnType);
        transaction.setAmount(reportAmount);
        transaction.setCurrency_amount(reportAmount);
    }

    /**
     * Feeds expression evaluation. "date_diff" receives the inclusive day count between fromDate
     * and toDate, so dates two days apart give 2 + 1 = 3, with "1" when either date is unset.
     */
    @Override
    public void applyContext(JexlContext exprContext) {
        // getFieldValues maps the "date_diff" id to its expression key, so the count is stored
        // under that key's name in the context.
        if (getFieldValues().containsKey("date_diff")) {
            String date_diff = "1";
            if (fromDate != null && toDate != null) {
                date_diff = String.valueOf(CommonUtils.getDayDifference(fromDate, toDate, "yyyy-MM-dd HH:mm:ss") + 1L);
            }
            if (exprContext != null) {
                exprContext.set(getFieldValues().get("date_diff"), date_diff);
            }
        }

        // With a context, values from the "extra" and "category" fragments are collected into it;
        // with a null context, the "txn_type" fragment re-evaluates its expression instead.
        if (exprContext != null) {
            ExtraFieldsFragment extraFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
            if (extraFragment != null) {
                extraFragment.collectValues(exprContext);
            }
            ExtraFieldsFragment categoryFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("category");
            if (categoryFragment != null) {
                categoryFragment.collectValues(exprContext);
            }
        } else {
            ExtraFieldsFragment txnTypeFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
            if (txnTypeFragment != null) {
                txnTypeFragment.evaluateExpression();
            }
        }
    }

    /**
     * Builds the fields of three fragments: "txn_type" and "expression" keyed by the expense type
     * id, and "category" keyed by the category id.
     */
    public void showExtraFields() {
        if (extraFieldsByType != null && transaction.getExpenseType() != null) {
            ArrayList<ExtraFieldModel> list = extraFieldsByType.get("txn_type");
            addExtraFieldViews(R.id.ll_ef_txn, "txn_type", transaction.getExpenseType().getId(), list);
        }

        if (extraFieldsByType != null && transaction.getExpenseType() != null) {
            ArrayList<ExtraFieldModel> list = extraFieldsByType.get("expression");
            addExtraFieldViews(R.id.ll_expressions, "expression", transaction.getExpenseType().getId(), list);
        }

        if (extraFieldsByType != null && transaction.getCategory() != null) {
            ArrayList<ExtraFieldModel> list = extraFieldsByType.get("category");
            addExtraFieldViews(R.id.ll_ef_category, "category", transaction.getCategoryId(activity), list);
        }
    }

    /**
     * Sets the content view; onCreate calls it before any findViewById.
     */
    public void initLayout (){
        setContentView(R.layout.activity_create_expense);
    }

    // Merges the values of the fragment with the given tag into the collected value arrays
    public String[] mergeFragmentExtras(String type, String[] fields) {
        // The value arrays have four slots: [0] is checked for null as the validity marker, [1]
        // and [3] hold JSON objects, and [2] a JSON array.
        ExtraFieldsFragment extraFieldsFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag(type);
        if (extraFieldsFragment != null) {
            String[] fieldValues = extraFieldsFragment.collectFieldValues();
            // A fragment without fields contributes nothing and leaves the running arrays as they
            // are.
            if (!extraFieldsFragment.hasFields()) {
                return fields;
            }
            // A null first slot from the fragment counts as failed validation. The page scrolls to
            // that fragment and isFormValid is cleared. After that, this call and every
            // later one return fields unchanged, because this method only ever clears the flag.
            if (fieldValues != null && fieldValues[0] == null) {
                if (isFormValid && extraFieldsFragment.rootView != null) {

                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.smoothScrollTo(0, extraFieldsFragment.getViewOffset());
                        }
                    });
                }
                isFormValid = false;
            }

            // The first fragment with data (fields still null) returns a fresh copy of its own
            // four slots. Later fragments are merged into that array.
            if (isFormValid) {
                if (fields != null) {
                    try {
                        // Each slot is parsed again from text on each call, merged, and written
                        // back as text.
                        JSONObject extraObject = fields[1] != null ? new JSONObject(fields[1]) : null;
                        JSONArray extraArray = fields[2] != null ? new JSONArray(fields[2]) : null;
                        JSONObject metaObject = fields[3] != null ? new JSONObject(fields[3]) : null;
                        if (fieldValues != null) {
                            // Object slots merge key by key, and the later fragment wins on a
                            // clash: {"a":1} merged with {"a":2,"b":3} gives {"a":2,"b":3}.
                            if (fieldValues[1] != null) {
                                JSONObject valueObject = new JSONObject(fieldValues[1]);
                                if (extraObject != null) {
                                    Iterator<String> keys = valueObject.keys();
                                    while (keys.hasNext()) {
                                        String next = keys.next();
                                        extraObject.put(next, valueObject.get(next));
                                    }
                                } else {
                                    extraObject = valueObject;
                                }

                                fields[1] = extraObject.toString();
                            }

                            // Array slots are appended in order, so values from earlier fragments
                            // come first.
                            if (fieldValues[2] != null) {
                                JSONArray valueArray = new JSONArray(fieldValues[2]);
                                if (extraArray != null) {
                                    for (int i = 0; i < valueArray.length(); i++) {
                                        extraArray.put(valueArray.get(i));
                                    }
                                } else {
                                    extraArray = valueArray;
                                }

                                fields[2] = extraArray.toString();
                            }
                            if (fieldValues[3] != null) {
                                JSONObject metaValues = new JSONObject(fieldValues[3]);
                                if (metaObject != null) {
                                    Iterator<String> keys = metaValues.keys();
                                    while (keys.hasNext()) {
                                        String next = keys.next();
                                        metaObject.put(next, metaValues.get(next));
                                    }
                                } else {
                                    metaObject = metaValues;
                                }
                                fields[3] = metaObject.toString();
                            }
                        } else {
                            // A fragment that returns no array at all fails validation once a
                            // merge has started.
                            isFormValid = false;
                        }
                    } catch (JSONException e) {
                        // On a JSON error, slots written before the failure keep their merged
                        // text, and the rest stay unchanged.
                        Log.e(type, Log.getStackTraceString(e));
                    }
                } else {
                    // When nothing has been collected yet, a fragment with no values or a null
                    // first slot passes on the null input.
                    if (fieldValues == null || fieldValues[0] == null) {
                        return fields;
                    }
                    return new String[]{fieldValues[0], fieldValues[1], fieldValues[2], fieldValues[3]};
                }
            }
            return fields;
        }
        return fields;
    }

    /**
     * Appends to the existing list, so wallets must already be non-null; the request 32 branch
     * makes sure of that before calling.
     */
    public void setWalletList(JSONArray array) {
        wallets.addAll(WalletModel.getWalletList(array));
    }

    /**
     * Builds the currency list from the cached "currency_list" and "org_currency" preferences and
     * sorts it alphabetically. It falls back to an empty list so later loops and pickers work even
     * without a cache.
     */
    public void loadCurrencyList() {
        String loadCurList = this.prefs.getString("currency_list", null);
        String loadOrg = this.prefs.getString("org_currency", null);
        if (loadCurList != null) {

            try {
                currencies = CurrencyModel.getOrgCurrencyList(new JSONArray(loadCurList), new JSONObject(loadOrg));
                Collections.sort(currencies, CurrencyModel.ALPHABETICAL_ORDER);
            } catch (JSONException e) {
            }

        }

        // A parse failure or a missing cache leaves currencies null up to this point.
        if (currencies == null) {
            currencies = new ArrayList<>();
        }
    }

    @Override
    public void applyExpression(JexlContext jexlContext, String key, String value, String sourceTag) {

        ExtraFieldsFragment fragment1;
        ExtraFieldsFragment fragment2;

        // Routes a dependency change from the fragment tagged sourceTag to the other two of txn_type,
        // category and extra. Any other tag is ignored. sourceTag must not be null.
        if (sourceTag.equals("txn_type")) {
            fragment1 = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
            if (fragment1 != null) {
                fragment1.copyFieldToContext(jexlContext, key, value);
            }
            fragment2 = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("category");
            if (fragment2 == null) {
                return;
            }

        } else if (sourceTag.equals("category")) {
            fragment1 = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
            if (fragment1 != null) {
                fragment1.copyFieldToContext(jexlContext, key, value);
            }
            fragment2 = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
            if (fragment2 == null) {
                return;
            }

        } else if (sourceTag.equals("extra")) {
            fragment1 = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
            if (fragment1 != null) {
                fragment1.copyFieldToContext(jexlContext, key, value);
            }
            fragment2 = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("category");
            if (fragment2 == null) {
                return;
            }

        } else {
            return;
        }
        // The second fragment of the pair receives the same key and value.
        fragment2.copyFieldToContext(jexlContext, key, value);

    }

    /**
     * Serialises participants as [{"user":…,"currency_amount":…,"txn_id":…}], where txn_id is
     * added only when the transaction is editable and the share has one. An empty list gives "[]".
     */
    public String getSharedUsersJson() {
        JSONArray jsonArray = new JSONArray();
        if (shareUsers.size() == 0) {
            return jsonArray.toString();
        }
        for (int iii = 0; iii < shareUsers.size(); iii++) {
            ShareUserModel shareUserModel = shareUsers.get(iii);
            JSONObject item = new JSONObject();
            try {
                item.put("user", shareUserModel.getUser_id());
                item.put("currency_amount", shareUserModel.getShare_amount());
                // For an editable transaction, the share's own txn id is sent along with it.
                if (transaction.isEditable()) {
                    if (shareUserModel.getTxn_id() != null) {
                        item.put("txn_id", shareUserModel.getTxn_id());
                    }
                }
                jsonArray.put(iii, item);
            } catch (JSONException ignored) {
            }
        }
        return jsonArray.toString();
    }

    /**
     * Resolves the transaction's currency. In edit mode it searches only the org list; in view
     * mode it also searches the application's wallet currencies. It then refreshes the conversion
     * layout and the rate. The transaction must already carry a currency model.
     */
    public void setCurrencyFromDefault() {
        CurrencyModel currencyModel = null;
        // This is the editable field, not isEditable(), so container type "1" does not change
        // which lists are searched.
        if (editable) {

            currencyModel = CurrencyModel.getCurrency(transaction.getCurrencyModel().getCode(), currencies);
        } else {

            ArrayList<CurrencyModel> wallet_currencies = ((MelrodexApplication) getApplication()).getAllCurrencies();
            currencyModel = CurrencyModel.getCurrency(transaction.getCurrencyModel().getCode(), currencies, wallet_currencies);
        }

        if (currencyModel != null) {
            currencyPickerInput.setText(currencyModel.getCurrencyText());
        } else {

            // No match: the "defaultCurrency" preference is matched by alpha code, and the first
            // currency is used when it is not in the list.
            String defaultCurrency = this.prefs.getString("defaultCurrency", null);

            if (defaultCurrency != null) {

                boolean isSet = false;

                int currencyLength = currencies.size();


                for (int i = 0; i < currencyLength; i++) {

                    CurrencyModel currencyModel1 = currencies.get(i);

                    String currencyCode = currencyModel1.getAlphaCode();

                    if (defaultCurrency.equals(currencyCode)) {

                        currencyPickerInput.setText(currencyModel1.getCurrencyText());

                        transaction.setCurrencyModel(currencyModel1);
                        isSet = true;

                        break;

                    }

                }

                // The fallback reads index 0, so this branch needs at least one currency.
                if (!isSet) {

                    CurrencyModel currencyModel1 = currencies.get(0);
                    currencyPickerInput.setText(currencyModel1.getCurrencyText());
                    transaction.setCurrencyModel(currencyModel1);
                }
            }
        }


        // Runs whether or not a currency was found; onCurrencySelected then starts a rate request
        // or updates the rate line.
        updateCurrencyLayoutVisibility();

        onCurrencySelected(transaction.getCurrencyModel());

    }

    public TransactionModelNew getTransactionModel() {
        return transaction;
    }

    /**
     * Shows "conversion label : <default currency> <rate>" only for auto-amount types whose
     * currency has a rate; every other case hides the rate view.
     */
    protected void updateConversionRate(CurrencyModel currencyModel) {

        ExpenseType expenseType = transaction.getExpenseType();
        if (expenseType != null && expenseType.isAutoAmount()) {

            if (currencyModel != null && currencyModel.getExchangeRate() != null) {
                findViewById(R.id.currency_conversion_view).setVisibility(View.VISIBLE);
                // Missing "defaultCurrency" becomes an empty string, so the label still renders.
                String defaultCurrency = this.prefs.getString("defaultCurrency", "");
                String conversionText = getString(R.string.text_conversion_rate) + " : " +
                        defaultCurrency + " " + currencyModel.getExchangeRate();
                ((TextView) findViewById(R.id.text_currency_conversion)).setText(conversionText);
            } else {
                findViewById(R.id.currency_conversion_view).setVisibility(View.GONE);
            }

        } else {
            findViewById(R.id.currency_conversion_view).setVisibility(View.GONE);
        }

    }

    /**
     * Resets the amount to the value loaded with the transaction and rebuilds the expression
     * fragment with no fields, so values from the previous type's expression do not carry over.
     */
    public void onExpenseTypeChanged(ExpenseType expenseType) {

        amountInput.setText(currencyAmount);

        resetFragmentValue("expression");

    }

    /**
     * Formats the millisecond timestamp with the time when isTimeEnabled() is true. A missing or
     * non-numeric timestamp leaves the field as it was.
     */
    protected void setTransactionDate() {

        try {
            String formatted = DateUtils.formatMillis(Long.valueOf(transaction.getTimestamp()),
                    isTimeEnabled() ? "d MMM yyyy, h:mm a" : "d MMM yyyy");
            formatted.split(" ");
            dateEdit.setText(formatted);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDialogShow(AlertDialog dialog, View view, int id) {

    }

    /**
     * Fills the whole form from the loaded transaction. It resolves the expense type, then loads
     * bills, wallets, currencies and extra fields. Fragments are created empty and filled later by
     * delayed steps: type refresh at 300 ms, field refresh at 1000 ms, extra values at 1500 ms,
     * and the amounts written again at 4 s.
     */
    public void populateFields() {

        loadTransactionTypes();

        collectAutoMileageFieldIds(expenseTypes);

        ExpenseType setExpenseType;
        // Card expenses take their expense type from the transaction's txn_type JSON, and that
        // type becomes the only entry in the list.
        if (transaction.isCardExpense()) {

            expenseTypes = new ArrayList<>();
            setExpenseType = new ExpenseType();
            try {

                JSONObject object = new JSONObject(transaction.getTxn_type());

                setExpenseType.setName(CommonUtils.getJsonString(object, "name"));
                setExpenseType.setId(CommonUtils.getJsonString(object, "id"));
                setExpenseType.setExtraFieldConfig(CommonUtils.getJsonString(object, "extra_fields_config"));
                setExpenseType.setDisputable(CommonUtils.getJsonBoolean(object, "disputable", false));

            } catch (JSONException e) {
            }

            expenseTypes.add(0, setExpenseType);
            transaction.setExpenseType(setExpenseType);

        } else {

            // Other transactions look their type up in the loaded list.
            setExpenseType = ExpenseType.getExpenseType(transaction.getTxn_type(), expenseTypes);

            // An unknown type empties the list and builds the type from the JSON. Each of "id",
            // "name", "txn_type", "expression" and "is_auto_amount" is required; a missing key
            // stops the build and leaves the list empty.
            if (setExpenseType == null) {

                try {

                    expenseTypes.clear();
                    setExpenseType = new ExpenseType();

                    JSONObject object = new JSONObject(transaction.getTxn_type());

                    setExpenseType.setId(object.getString("id"));
                    setExpenseType.setName(object.getString("name"));
                    setExpenseType.setTxnType(object.getString("txn_type"));
                    setExpenseType.setExpression(object.getString("expression"));
                    setExpenseType.setAutoAmount(object.getBoolean("is_auto_amount"));
                    setExpenseType.setDisputable(CommonUtils.getJsonBoolean(object, "disputable", false));

                    transaction.setExpenseType(setExpenseType);

                    expenseTypes.add(setExpenseType);

                } catch (Exception e) {
                }
            } else {
                transaction.setExpenseType(setExpenseType);
            }

        }

        // Hook with no body here, run after the type is known and before bills and lists are
        // loaded.
        prepareReport();

        updateAttachmentViews();

        loadWallets();

        loadCurrencyList();

        loadExtraFields();

        updateFieldStates();

        // Wallets must be loaded first, because the wallet model is looked up in that list.
        transaction.setWalletModel(WalletModel.getWalletModel(transaction.getWallet(), wallets));

        if (transaction.getWalletModel() != null) {
            walletInput.setText(transaction.getWalletModel().getWallet_name());
        }

        // With no saved state, new "txn_type" and "expression" fragments are added here without
        // fields; their fields are built later by setExpenseTypeAndRefresh.
        showExtraFieldFragment(R.id.ll_ef_txn, "txn_type", null);
        showExtraFieldFragment(R.id.ll_expressions, "expression", null);

        if (transaction.getExpenseType() != null) {
            expenseTypeInput.setText(transaction.getExpenseType().getName());

            // A multi-user type shows the share checkbox and sets isCompanyCard, which later picks
            // the submit call that carries shared users.
            if (transaction.getExpenseType().isMulti_user()) {
                shareCheckBox.setVisibility(View.VISIBLE);
                isCompanyCard = Boolean.TRUE;

            } else {
                shareCheckBox.setVisibility(View.GONE);
                addUserLayout.setVisibility(View.GONE);
                isCompanyCard = Boolean.FALSE;

            }
        }

        // Deferred by 300 ms so the fragments added above are attached before the type's fields
        // are built into them.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setExpenseTypeAndRefresh(transaction.getExpenseType(), false);
            }
        }, 300);

        ArrayList<CurrencyModel> walletCurrency = ((MelrodexApplication) getApplication()).getAllCurrencies();

        // The currency is resolved against both org and wallet currencies; a match also starts the
        // conversion rate handling.
        transaction.setCurrencyModel(CurrencyModel.getCurrency(transaction.getCurrency(),
                currencies, walletCurrency));

        if (transaction.getCurrencyModel() != null) {
            CurrencyModel currencyModel = transaction.getCurrencyModel();
            currencyPickerInput.setText(currencyModel.getCurrencyText());
            onCurrencySelected(currencyModel);
        }

        showExtraFieldFragment(R.id.ll_ef_city, "city", null);
        showExtraFieldFragment(R.id.ll_ef_category, "category", null);

        if (transaction.getCity() != null) {
            try {
                JSONObject jsonObject = new JSONObject(transaction.getCity());
                String dispName = CommonUtils.getJsonString(jsonObject, "display_name");
                if (dispName != null)
                    cityField.setText(dispName);
            } catch (JSONException e) {
            }
        }

        // The amount shows the transaction-currency value, and the conversion field shows the base
        // amount.
        amountInput.setText(currencyAmount);
        conversionAmountEdit.setText(transaction.getAmount());
        payeeInput.setText(transaction.getPayee_merchant());
        categoryInput.setText(transaction.getCategoryText(activity));
        if (transaction.getDescription() != null)
            descriptionInput.setText(transaction.getDescription());

        setTransactionDate();

        // Builds category fields and tells the "txn_type" fragment the category id so its
        // dependent fields can react.
        if (extraFieldsByType != null) {
            ArrayList<ExtraFieldModel> list = extraFieldsByType.get("category");
            addExtraFieldViews(R.id.ll_ef_category, "category", transaction.getCategoryId(activity), list);
            ((ExtraFieldsFragment) getSupportFragmentManager().
                    findFragmentByTag("txn_type")).applyDependentValue(null, transaction.getCategoryId(activity), "category");

        }

        // Smart-scan details are requested once the bills are loaded, because only synced, named
        // bills are sent.
        startSmartScanUpload();

        // After 4 s both amount fields are written again with the loaded values, after the delayed
        // type and fragment steps have run.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                amountInput.setText(currencyAmount);
                conversionAmountEdit.setText(transaction.getAmount());
            }
        }, 4000);

    }

    /**
     * Passes a choice made in one fragment to the others: "txn_type" goes to "expression" and
     * "extra", "category" goes to "txn_type" and "extra", and "extra" goes to "txn_type" and
     * "category". Null or other tags are ignored.
     */
    @Override
    public void onFieldSelected(int selectedPosition, String clickedField, String sourceTag) {

        ExtraFieldsFragment fragment1;
        ExtraFieldsFragment fragment2;

        if (sourceTag != null) {

            if (sourceTag.equals("txn_type")) {
                fragment1 = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("expression");
                if (fragment1 != null) {
                    fragment1.setFieldValueById(selectedPosition, clickedField);
                }
                fragment2 = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
                if (fragment2 == null) {
                    return;
                }

            } else if (sourceTag.equals("category")) {
                fragment1 = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
                if (fragment1 != null) {
                    fragment1.setFieldValueById(selectedPosition, clickedField);
                }
                fragment2 = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
                if (fragment2 == null) {
                    return;
                }

            } else if (sourceTag.equals("extra")) {
                fragment1 = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
                if (fragment1 != null) {
                    fragment1.setFieldValueById(selectedPosition, clickedField);
                }
                fragment2 = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("category");
                if (fragment2 == null) {
                    return;
                }

            } else {
                return;
            }

            fragment2.setFieldValueById(selectedPosition, clickedField);

        }

    }

    /**
     * Loads once: while expenseTypes is non-null nothing happens, and the refresh receiver sets it
     * to null to force a reload from the "transaction_type" preference.
     */
    public void loadTransactionTypes() {
        if (expenseTypes == null) {
            String typesJson = this.prefs.getString("transaction_type", null);
            if (typesJson != null) {

                try {
                    expenseTypes = ExpenseType.getTypeListFromJSON(new JSONArray(typesJson));
                } catch (JSONException e) {
                }
            }

            if (expenseTypes == null) {
                expenseTypes = new ArrayList<ExpenseType>();
            }

            // Types are sorted alphabetically; applyPresetExpenseType and the MODE_APPROVE answer
            // may reorder or replace them later.
            Collections.sort(expenseTypes, ExpenseType.ALPHABETICAL_ORDER);
        }
    }

    /**
     * onChoicesUpdated calls this with a native field name as value and its fieldId argument as
     * tag. The fragment under that tag refreshes and recalculates the fields that depend on that
     * name.
     */
    @Override
    public void onFieldChanged(String value, String tag) {

        ExtraFieldsFragment extraFieldsFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag(tag);

        if (extraFieldsFragment != null) {

            extraFieldsFragment.refreshDependents(value);
            extraFieldsFragment.recalculateDependents(value);

        }

    }
    public boolean viewMode;
    /**
     * Amount in the transaction's currency as loaded; populateFields and onExpenseTypeChanged
     * write it back into the amount field.
     */
    protected String currencyAmount;
    protected TextInputEditText merchantNameInput;
    protected TextInputLayout merchantLayout;
    public TextInputEditText inputField;
    /**
     * Captured in onCreate before loadIntentData, which tests it for the "transaction" extra.
     */
    private Intent launchIntent;
    protected TextInputEditText fromDateInput;
    private TextInputLayout inputLayout;
    boolean categoryEditable = true;
    boolean descriptionEditable = true;
    boolean fieldsEnabled = true;

    /**
     * Sets up the transaction from the intent or from saved state, and then reads the mode extras.
     * It needs the views bound first, because the "CURRENCY" path writes the amount field. A
     * launch with none of "id", "accept_or_decline" or "transaction" finishes the activity.
     */
    public void loadIntentData(Bundle savedInstanceState) {
        expenseTypeOrder = new ArrayList<>();
        // Fresh start: the bill list starts empty here; on recreation the saved list is used
        // instead.
        if (savedInstanceState == null) {
            bills = new ArrayList<>();

            // With an id, an empty transaction is created and the real one is fetched with code
            // 119; the 119 branch replaces it.
            if (getIntent().hasExtra("id")) {
                String txnId = getIntent().getStringExtra("id");
                this.transaction = new TransactionModelNew();
                if (getIntent().hasExtra("TXN_ID")){
                    this.sharedTxnId = getIntent().getStringExtra("TXN_ID");
                }
                startTripFetch(txnId);

            }
            // "accept_or_decline" skips reading a parcelled transaction, so that launch depends on
            // the "id" fetch.
            if (getIntent().hasExtra("accept_or_decline")) {
                this.acceptOrDecline = getIntent().getBooleanExtra("accept_or_decline",false);
            } else if (this.launchIntent.hasExtra("transaction")) {
                this.transaction = getIntent().getParcelableExtra("transaction");
                this.selectedPosition = -1;

                try {
                    AppLogger.getInstance(this).log("init-exp->" + (transaction.getExpenseType() == null ? "null" : transaction.getExpenseType().getName()), AppLogger.LogLevel.INFO, this);
                } catch (Exception ignore) {
                }

                // Opening from a notification cancels it, using the int "id" extra (0 when absent
                // or not an int).
                try {
                    int uniqueNotificationId = getIntent().getIntExtra("id", 0);
                    NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancel(uniqueNotificationId);
                } catch (Exception ignore) {
                }

                this.currencyAmount = this.transaction.getCurrency_amount();
                startTripFetch(this.transaction.getTxn_id());

                // Bills from the parcelled transaction are marked synced and keep only their url;
                // loadBillUrls also sets names once the fetched transaction arrives.
                try {
                    JSONArray billJsonArray = new JSONArray(this.transaction.getBill_urls());
                    if (billJsonArray.length() > 0) {
                        for (int i = 0; i < billJsonArray.length(); i++) {
                            BillModel billModel = new BillModel();
                            billModel.setSync(true);
                            billModel.setUrl(billJsonArray.getString(i));
                            this.bills.add(billModel);
                        }
                    }
                } catch (JSONException ignore) {
                }
            } else if (!getIntent().hasExtra("id")) {
                // No source for a transaction: the screen closes before the extras below are read.
                this.finish();
                return;
            }
        } else {
            // Restored state brings back the transaction, the bills and the trip values saved in
            // onSaveInstanceState.
            this.transaction = (TransactionModelNew) savedInstanceState.getParcelable("transaction");
            this.bills = savedInstanceState.getParcelableArrayList("bills");
            this.autoMileageValues=savedInstanceState.getString("autoMileageCapturedValues");

        }

        if (getIntent().hasExtra("view_mode")) {
            this.viewMode = getIntent().getBooleanExtra("view_mode", false);
            this.selectedPosition = -1;
        }

        getIntent().hasExtra("report");

        if (getIntent().hasExtra("user_id")) {
            this.onBehalfOfUserId = getIntent().getStringExtra("user_id");
        }

        if (getIntent().hasExtra("report_id")) {
            this.targetReportId = getIntent().getStringExtra("report_id");
        }

        if (getIntent().hasExtra("requestor")) {
            this.requestorId = getIntent().getStringExtra("requestor");
        }

        // "EditALL" is checked first, so when both extras are present only editAllMode is set.
        if (getIntent().hasExtra("EditALL")) {
            this.editAllMode = true;
        } else if (getIntent().hasExtra("Edit")) {
            this.editMode = true;
        }

        if (getIntent().hasExtra("parent_id")) {
            this.parentId = getIntent().getStringExtra("parent_id");
        }

        // "container" reads "parent_id" again, so container launches keep the parent id even when
        // "parent_id" was already read.
        if (getIntent().hasExtra("container")) {
            this.containerType = getIntent().getStringExtra("container");
            this.parentId = getIntent().getStringExtra("parent_id");
        }

        if (getIntent().hasExtra("admin")) {
            this.isAdmin = getIntent().getBooleanExtra("admin", false);
        }

        if (getIntent().hasExtra("split")) {
            getIntent().getBooleanExtra("split", false);
        }

        if (getIntent().hasExtra("isPrivilegedToSplit")) {
            getIntent().getBooleanExtra("isPrivilegedToSplit", false);
        }

        if (this.transaction != null) {
            this.takeAction = this.transaction.isTakeAction();
        }

        if(getIntent().hasExtra("draftModel")){
            refreshExpenseView();
        }

        // A "CURRENCY" extra presets the amount text and the currency code; the transaction must
        // exist at this point.
        if (getIntent().hasExtra("CURRENCY")){
            amountInput.setText(getIntent().getStringExtra("AMOUNT"));
            transaction.setCurrency(getIntent().getStringExtra("CURRENCY"));
        }

        // Any launch that brings an existing transaction counts as not new, which turns off the
        // new-expense wallet lookup.
        if(getIntent().hasExtra("view_mode") || getIntent().hasExtra("transaction") || getIntent().hasExtra("id"))
            isNewExpense = false;
    }

    /**
     * App-level extra fields are loaded only when no "user_id" was passed or it matches the
     * signed-in user's melrodex_id; otherwise extraFields stays an empty list.
     */
    public void loadExtraFields() {

        if (onBehalfOfUserId == null || (onBehalfOfUserId != null && onBehalfOfUserId.equals(prefs.getString("melrodex_id", "")))) {
            this.extraFields = ((MelrodexApplication) getApplication()).getExtraFields();
        }
    }

    /**
     * Decides whether bills can be added or deleted. OCR-lite and draft launches never allow it;
     * admins only for view type 0; other users follow editable. Read when the bill adapter is
     * created and by updateTripControls.
     */
    public boolean canEditExpense() {
        if ((getIntent().hasExtra("ocr_lite") || getIntent().hasExtra("draftModel"))) {
            return false;
        } else if (this.isAdmin && this.transaction != null && this.transaction.getViewTrype() == 0) {
            return true;
        } else if (!this.isAdmin) {
            return this.editable;
        } else {
            return false;
        }

    }

    /**
     * Enables or disables fragment fields. With null, all five tags are updated; otherwise only
     * the named one. The "expression" fragment also needs isEditable(), which is false for
     * container type "1".
     */
    protected void updateFragmentEditState(String specificTag) {
        if (specificTag == null) {
            // Scenario: Full reset/initial load
            ExtraFieldsFragment usageFrag = (ExtraFieldsFragment) getSupportFragmentManager()
                    .findFragmentByTag("txn_type");
            if (usageFrag != null) usageFrag.setFieldsEnabled(isExtraFieldsEditable());

            ExtraFieldsFragment expFrag = (ExtraFieldsFragment) getSupportFragmentManager()
                    .findFragmentByTag("expression");
            // The other fragments use isExtraFieldsEditable(), which reads the editable field
            // rather than isEditable(), so container type "1" affects only the expression fragment
            // here.
            if (expFrag != null) expFrag.setFieldsEnabled(isExtraFieldsEditable() && isEditable());

            ExtraFieldsFragment catFrag = (ExtraFieldsFragment) getSupportFragmentManager()
                    .findFragmentByTag("category");
            if (catFrag != null) catFrag.setFieldsEnabled(isExtraFieldsEditable());

            ExtraFieldsFragment cityFrag = (ExtraFieldsFragment) getSupportFragmentManager()
                    .findFragmentByTag("city");
            if (cityFrag != null) cityFrag.setFieldsEnabled(isExtraFieldsEditable());

            ExtraFieldsFragment extraFrag = (ExtraFieldsFragment) getSupportFragmentManager()
                    .findFragmentByTag("extra");
            if (extraFrag != null) extraFrag.setFieldsEnabled(isExtraFieldsEditable());
        } else {
            // Scenario: Specific reset (identified by tag)
            ExtraFieldsFragment frag = (ExtraFieldsFragment) getSupportFragmentManager()
                    .findFragmentByTag(specificTag);
            if (frag != null) frag.setFieldsEnabled(isExtraFieldsEditable());
        }
    }

    /**
     * Card expenses never allow amount, merchant, date or currency edits; otherwise isEditable()
     * decides.
     */
    public boolean canEditAmount(){
        if(this.transaction.isCardExpense())
            return false;

        return isEditable();
    }

    /**
     * Fills fragment fields from the transaction's extra_field JSON after 1.5 s, either for every
     * fragment (null tag) or for one. Trip values are applied again afterwards so they overwrite
     * restored values.
     */
    protected void populateExtraFields(String specificTag) {
        Handler handler = new Handler();

        // The 1.5 s delay follows the 1 s delayed field builds in populateFieldLayout, so the
        // fields exist before values are written into them.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (transaction.getExtra_field() != null) {
                    // Worked out once; later calls reuse the same id.
                    if (draftId == null) {
                        if (!getIntent().hasExtra("txn_json")) {
                            draftId = transaction.getTxn_id();
                        } else {
                            // a draft carries its id in the transaction json
                            JSONObject jsonObject;
                            try {
                                jsonObject = new JSONObject(getIntent().getStringExtra("txn_json"));
                                draftId = AppUtils.jsonStringOrNull(jsonObject, "draft_id");

                            } catch (JSONException e) {
                            }
                        }
                    }

                    // Category and city fragments rebuild their fields for the current category id
                    // or city name before values are written, so the right field set receives
                    // them.
                    if (specificTag == null) {
                        ExtraFieldsFragment usageFrag = (ExtraFieldsFragment) getSupportFragmentManager()
                                .findFragmentByTag("txn_type");
                        if (usageFrag != null)
                            usageFrag.populateFromJson(transaction.getExtra_field(), draftId);

                        ExtraFieldsFragment expFrag = (ExtraFieldsFragment) getSupportFragmentManager()
                                .findFragmentByTag("expression");
                        if (expFrag != null)
                            expFrag.populateFromJson(transaction.getExtra_field(), draftId);

                        ExtraFieldsFragment catFrag = (ExtraFieldsFragment) getSupportFragmentManager()
                                .findFragmentByTag("category");
                        if (catFrag != null) {
                            String categoryValue = transaction.getCategoryId(ExpenseActivity.this);
                            // A null category id or a map not built yet skips the rebuild, but the
                            // fragment is still populated.
                            if (categoryValue != null && extraFieldsByType != null) {
                                ArrayList<ExtraFieldModel> categoryFields = extraFieldsByType
                                        .get("category");
                                addExtraFieldViews(R.id.ll_ef_category, "category",
                                        categoryValue, categoryFields);
                            }
                            catFrag.populateFromJson(transaction.getExtra_field(), draftId);
                        }

                        ExtraFieldsFragment cityFrag = (ExtraFieldsFragment) getSupportFragmentManager()
                                .findFragmentByTag("city");
                        if (cityFrag != null) {
                            String cityJson = transaction.getCity();
                            if (cityJson != null && extraFieldsByType != null) {
                                try {
                                    JSONObject json = new JSONObject(cityJson);
                                    // The city JSON must carry "name"; without it the rebuild is
                                    // skipped, while the values are still populated below.
                                    String cityName = json.getString("name");
                                    ArrayList<ExtraFieldModel> cityFields = extraFieldsByType
                                            .get("city");
                                    addExtraFieldViews(R.id.ll_ef_city, "city",
                                            cityName, cityFields);
                                } catch (JSONException e) {
                                }
                            }
                            cityFrag.populateFromJson(transaction.getExtra_field(), draftId);
                        }

                        ExtraFieldsFragment extraFrag = (ExtraFieldsFragment) getSupportFragmentManager()
                                .findFragmentByTag("extra");
                        if (extraFrag != null)
                            extraFrag.populateFromJson(transaction.getExtra_field(), draftId);
                    } else {
                        ExtraFieldsFragment frag = (ExtraFieldsFragment) getSupportFragmentManager()
                                .findFragmentByTag(specificTag);
                        if (frag != null)
                            frag.populateFromJson(transaction.getExtra_field(), draftId);
                    }

                    // Without extra_field JSON, only the trip values are applied and edit states
                    // are left as they are.
                    applyAutoMileageConfig();
                    updateFragmentEditState(specificTag);
                } else {
                    applyAutoMileageConfig();
                }
            }
        }, 1500L);


    }

    /**
     * Receives a computed amount and writes it rounded to at most two decimals: 3.456 becomes
     * "3.46", and 7.0 becomes "7". Values arriving in the first second after the first call are
     * dropped.
     */
    @Override
    public void onResult(Object notify) {
        try {
            if(!firstAmountUpdate) {
                // The pattern "##.##" drops trailing zeros, and normalizeDecimalSeparator adjusts
                // the separator before the text is set.
                String amountCalc = new DecimalFormat("##.##").format(Float.valueOf(notify.toString()));
                Log.e(logTag, "amount --> " + amountCalc);
                amountInput.setText(AppUtils.normalizeDecimalSeparator(amountCalc,this));
            }

            // Only the first call schedules the switch; later calls see the flag already false.
            if(firstAmountUpdate) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        firstAmountUpdate = false;
                    }
                }, 1000);
            }


        } catch (Exception ex) {
            Log.e(logTag, Log.getStackTraceString(ex));
        }
    }

    /**
     * Called to delete the bill at position. Synced bills need a server delete (code 70), whose
     * answer removes the bill; local bills are removed at once and billCount goes down.
     */
    @Override
    public void setPosition(int position) {
        BillModel model = bills.get(position);

        if (position <= bills.size() - 1) {
            // Offline, synced bills stay in the list and a snackbar offers settings.
            if (model.isSync()) {
                if (NetworkUtil.isConnected(this)) {
                    new AttachmentDelete(ExpenseActivity.this, transaction.getTxn_id(), model.getUrl(), position, 70);
                } else {
                    showSnackbarWithAction(amountInput, getString(R.string.con_unavailable), Snackbar.LENGTH_LONG, R.color.error_color, R.string.hint_settings);
                }
            } else {
                // Only unsynced bills change billCount, matching its increment when a file is
                // added.
                bills.remove(position);
                updateAttachmentViews();
                billCount--;
            }
        }
    }

    public boolean isCategoryEditable(){
        return (this.categoryEditable && this.editable);
    }


    /**
     * Shows the multi-day checkbox and, when the transaction has stored bounds, checks it and
     * fills both fields with their date part.
     */
    protected void showMultiDayDates() {
        multiDayCheckBox.setVisibility(View.VISIBLE);
        if (transaction.getMultiDayFrom() != null && !transaction.getMultiDayFrom().isEmpty()) {
            multiDayCheckBox.setChecked(true);
            fromDate = transaction.getMultiDayFrom();
            // The text shows only the part before the first space, so a stored value with a time
            // shows just its date.
            fromDateInput.setText(fromDate.split(" ")[0]);
        }

        if (transaction.getMultiDayTo() != null && !transaction.getMultiDayTo().isEmpty()) {
            toDate = transaction.getMultiDayTo();
            toDateField.setText(toDate.split(" ")[0]);
        }
    }

    /**
     * Hands loaded choices from the source fragment to the other two of "txn_type", "category" and
     * "extra", so their change watchers can follow the source. Any other tag is ignored.
     */
    @Override
    public void onChoicesLoaded(HashMap<String, ArrayList<String>> choices, String sourceFragmentTag) {
        if (sourceFragmentTag.equals("txn_type")) {
            ExtraFieldsFragment extraFrag = (ExtraFieldsFragment) getSupportFragmentManager()
                    .findFragmentByTag("extra");
            if (extraFrag != null) extraFrag.attachChangeWatchers(choices, sourceFragmentTag);

            ExtraFieldsFragment catFrag = (ExtraFieldsFragment) getSupportFragmentManager()
                    .findFragmentByTag("category");
            if (catFrag != null) catFrag.attachChangeWatchers(choices, sourceFragmentTag);

        } else if (sourceFragmentTag.equals("category")) {
            ExtraFieldsFragment extraFrag = (ExtraFieldsFragment) getSupportFragmentManager()
                    .findFragmentByTag("extra");
            if (extraFrag != null) extraFrag.attachChangeWatchers(choices, sourceFragmentTag);

            ExtraFieldsFragment usageFrag = (ExtraFieldsFragment) getSupportFragmentManager()
                    .findFragmentByTag("txn_type");
            if (usageFrag != null) usageFrag.attachChangeWatchers(choices, sourceFragmentTag);

        } else if (sourceFragmentTag.equals("extra")) {
            ExtraFieldsFragment usageFrag = (ExtraFieldsFragment) getSupportFragmentManager()
                    .findFragmentByTag("txn_type");
            if (usageFrag != null) usageFrag.attachChangeWatchers(choices, sourceFragmentTag);

            ExtraFieldsFragment catFrag = (ExtraFieldsFragment) getSupportFragmentManager()
                    .findFragmentByTag("category");
            if (catFrag != null) catFrag.attachChangeWatchers(choices, sourceFragmentTag);
        }
    }

    /**
     * Used as the attachment limit in onClick: once billCount reaches 5, a sixth add shows "only 5
     * bills are allowed to upload at once."
     */
    @Override
    public int getPosition() {
        return 5;
    }

    /**
     * cityEditable holds the partial-edit "cityField" flag, so it gates city editing.
     */
    public boolean isCityEditable(){
        return (this.cityEditable && this.editable);
    }

    public boolean isDescriptionEditable(){
        return (this.descriptionEditable && this.editable);
    }

    /**
     * Returning false keeps the expense type layout disabled in updateFieldStates.
     */
    public boolean isSplitEnabled() {
        return false;
    }

    /**
     * Applies one expense type's configuration. Partial-edit keys set per-field edit flags, and
     * native-field rules set visibility, hints and mandatory tags. A non-null categoryName then
     * triggers the report preset.
     */
    protected void applyExpenseTypeConfig(ExpenseType expenseType) {
        merchantLayout.setError(null);
        cityLayout.setError(null);
        categoryLayout.setError(null);
        descriptionLayout.setError(null);
        // A key missing from the partial-edit JSON keeps its flag's earlier value; only a type
        // without partial editing resets all of them to true.
        if (expenseType.isPartiallyEditableFieldStatus()) {

            JSONObject json = expenseType.getPartiallyEditableField();
            // Partial editing disables the main fields unless this activity is an ActivityMarker.
            if(!(this instanceof ActivityMarker)) {
                fieldsEnabled = false;
            }


            // Each flag becomes true only for "yes" (any case); any other text turns it off.
            if(json.has("category")){
                categoryEditable = AppUtils.jsonStringOrNull(json, "category").equalsIgnoreCase("yes");
            }

            if(json.has("cityField")){
                cityEditable = AppUtils.jsonStringOrNull(json, "cityField").equalsIgnoreCase("yes");
            }

            if(json.has("description")){
                descriptionEditable = AppUtils.jsonStringOrNull(json, "description").equalsIgnoreCase("yes");
            }

            if(json.has("extraFields")){
                extraFieldsEditable = AppUtils.jsonStringOrNull(json, "extraFields").equalsIgnoreCase("yes");
            }

            if (json.has("multiday")) {
                // The "multiday" key drives multiDayEditable.
                multiDayEditable = AppUtils.jsonStringOrNull(json, "multiday").equalsIgnoreCase("yes");
            }


        } else {
            // No partial-edit config means every field is editable again.
            fieldsEnabled = true;
            categoryEditable = true;
            cityEditable = true;
            descriptionEditable = true;
            extraFieldsEditable = true;
            multiDayEditable = true;
        }
        // Enablement is refreshed right after the flags change, before the native field rules
        // below change visibility.
        updateFieldStates();
        updateFragmentEditState(null);

        // Same rules as applyNativeFieldConfig: hidden fields are cleared, and mandatory ones get
        // "*" and a true tag that validateFields reads.
        if (expenseType.isConfigNativeFieldStatus()) {
            JSONObject fields = expenseType.getConfigNativeField();
            Iterator<String> keys = fields.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject attributes;
                try {
                    attributes = fields.getJSONObject(key);
                    String hideStatus = AppUtils.jsonStringOrNull(attributes, "hide");
                    String mandatoryStatus = AppUtils.jsonStringOrNull(attributes, "mandatory");
                    // Hide takes precedence over mandatory, and a hidden field keeps whatever tag
                    // it had.
                    if (hideStatus.equalsIgnoreCase("yes")) {

                        if (key.equals("payee_merchant")) {
                            merchantLayout.setVisibility(View.GONE);
                            payeeInput.setText("");

                        } else if (key.equals("description")) {
                            descriptionLayout.setVisibility(View.GONE);
                            descriptionInput.setText("");

                        } else if (key.equals("category")) {
                            categoryLayout.setVisibility(View.GONE);
                            categoryInput.setText("");

                        } else if (key.equals("city")) {
                            cityLayout.setVisibility(View.GONE);
                            cityField.setText("");

                        }
                    } else {
                        // Keys other than the four native fields fall through without effect.
                        if (mandatoryStatus.equalsIgnoreCase("yes")) {

                            if (key.equals("payee_merchant")) {
                                merchantLayout.setVisibility(View.VISIBLE);
                                merchantLayout.setHint(getString(R.string.hint_spent_at) + "*");
                                merchantLayout.setTag(true);

                            } else if (key.equals("description")) {
                                descriptionLayout.setVisibility(View.VISIBLE);
                                descriptionLayout.setHint(getString(R.string.hint_desc) + "*");
                                descriptionLayout.setTag(true);

                            } else if (key.equals("category")) {
                                categoryLayout.setVisibility(View.VISIBLE);
                                categoryLayout.setHint(getString(R.string.hint_category) + "*");
                                categoryLayout.setTag(true);

                            } else if (key.equals("city")) {
                                cityLayout.setVisibility(View.VISIBLE);
                                cityLayout.setHint(getString(R.string.hint_city) + "*");
                                cityLayout.setTag(true);

                            }

                        } else {
                            if (key.equals("payee_merchant")) {
                                merchantLayout.setVisibility(View.VISIBLE);
                                merchantLayout.setHint(getString(R.string.hint_spent_at));
                                merchantLayout.setTag(false);

                            } else if (key.equals("description")) {
                                descriptionLayout.setVisibility(View.VISIBLE);
                                descriptionLayout.setHint(getString(R.string.hint_desc));
                                descriptionLayout.setTag(false);

                            } else if (key.equals("category")) {
                                categoryLayout.setVisibility(View.VISIBLE);
                                categoryLayout.setHint(getString(R.string.hint_category));
                                categoryLayout.setTag(false);

                            } else if (key.equals("city")) {
                                cityLayout.setVisibility(View.VISIBLE);
                                cityLayout.setHint(getString(R.string.hint_city));
                                cityLayout.setTag(false);

                            }
                        }
                    }
                } catch (JSONException e) {
                }

            }

        } else {
            // Without native-field config, all four fields are reset to visible and optional.
            merchantLayout.setVisibility(View.VISIBLE);
            merchantLayout.setHint(getString(R.string.hint_spent_at));
            merchantLayout.setTag(false);

            descriptionLayout.setVisibility(View.VISIBLE);
            descriptionLayout.setHint(getString(R.string.hint_desc));
            descriptionLayout.setTag(false);

            categoryLayout.setVisibility(View.VISIBLE);
            categoryLayout.setHint(getString(R.string.hint_category));
            categoryLayout.setTag(false);

            cityLayout.setVisibility(View.VISIBLE);
            cityLayout.setHint(getString(R.string.hint_city));
            cityLayout.setTag(false);

        }

        // Report presets run last, so their locked type, amount and currency are not undone by the
        // steps above.
        if (categoryName != null) applyPresetExpenseType();

    }

    public boolean isExtraFieldsEditable() {
        return (this.extraFieldsEditable && this.editable);
    }
    protected String referenceId;
    BroadcastReceiver refreshReceiver;
    /**
     * Built from the request 9 user-info answer; null until then. The picker result inserts it at
     * index 0 when the picked list lacks it, and onDeleteUser copies a txn id onto it.
     */
    private ShareUserModel creatorShare;
    private String messageText = "";
    /**
     * Set when the last participants are removed in onDeleteUser.
     */
    private boolean shareReset = true;

    /**
     * Recomputes the enablement of each main control from the edit helpers and fieldsEnabled, then
     * applies the report lock.
     */
    protected void updateFieldStates() {
        expenseTypeLayout.setEnabled(isSplitEnabled());
        amountInput.setEnabled(isAmountEditable() && fieldsEnabled);
        conversionAmountLayout.setEnabled(isAmountEditable() && fieldsEnabled);
        payeeInput.setEnabled(canEditAmount() && fieldsEnabled);
        dateInputLayout.setEnabled(canEditAmount() && fieldsEnabled);
        // Wallet entry follows isWalletRequired(), which returns false here, so the wallet layout
        // stays disabled.
        walletLayout.setEnabled(isWalletRequired());
        // Currency, city, description and category are set twice in this method; the later call
        // decides, so currency follows canEditAmount() alone and city follows isCityEditable().
        currencyLayout.setEnabled(canEditAmount() && fieldsEnabled);
        currencyLayout.setEnabled(canEditAmount());
        cityLayout.setEnabled(isEditable());
        descriptionInput.setEnabled(isDescriptionEditable());
        categoryLayout.setEnabled(isCategoryEditable());
        multiDayCheckBox.setEnabled(isMultiDayAllowed());
        fromDateInput.setEnabled(isMultiDayAllowed());
        toDateField.setEnabled(isMultiDayAllowed());
        cityLayout.setEnabled(isCityEditable());
        descriptionInput.setEnabled(isDescriptionEditable());
        categoryLayout.setEnabled(isCategoryEditable());
        // Runs last so admin report transactions stay locked whatever was computed above.
        lockFieldsForReportTxn();
    }

    /**
     * A known expense type that is not multi-day always disallows the multi-day fields. With no
     * expense type yet, only editability and the multi-day flag decide.
     */
    public boolean isMultiDayAllowed() {
        boolean ret = false;
        if(transaction.getExpenseType()!=null && !transaction.getExpenseType().isMultiday()){
            return false;
        }
        ret = isEditable();
        ret = ret && multiDayEditable;
        return ret;
    }

    /**
     * Lighter refresh for admins on view type 0: only city, description and category are
     * re-enabled.
     */
    protected void updateDependentFields() {
        cityLayout.setEnabled(isEditable());
        descriptionInput.setEnabled(isDescriptionEditable());
        categoryLayout.setEnabled(isCategoryEditable());
     }

    /**
     * Removes the participant at position. With more than two participants, the removed share goes
     * to the creator: 90 split 30/30/30, minus one share, leaves the creator 60 and the other user
     * 30. With two or fewer, sharing is reset entirely.
     */
    @Override
    @SuppressLint("NotifyDataSetChanged")
    public void onDeleteUser(int position) {
        // The current amount is read first; the amount text must parse as a float.
        shareAmount = Float.valueOf(amountInput.getText().toString());
        float deletedUserAmount = Float.parseFloat(shareUsers.get(position).getShare_amount());
        // Keeping at least the creator and one other person keeps the expense shared.
        if(shareUsers.size()>2) {
            shareUsers.remove(position);
            // The removed user's share goes back to the creator
            for (ShareUserModel shareUser : shareUsers) {
                if (shareUser.getCreator()!=null && shareUser.getCreator().equalsIgnoreCase("creator")) {
                    shareUser.setShare_amount("" + (Float.parseFloat(shareUser.getShare_amount()) + deletedUserAmount));
                }
            }
            shareAdapter.notifyItemRemoved(position);
            shareAdapter.notifyItemChanged(position);
            shareAdapter.notifyDataSetChanged();
            dataChanged = true;
        }else{
            // Before clearing, the creator's txn id is copied onto creatorShare so a later
            // re-share can reference the existing transaction.
            for (ShareUserModel shareUser : shareUsers) {
                if (shareUser.getUser_id().equals(creatorShare.getUser_id())) {
                    creatorShare.setTxn_id(shareUser.getTxn_id());
                }
            }
            shareUsers.clear();
            shareAdapter.notifyDataSetChanged();
            shareCheckBox.setChecked(false);
            addUserLayout.setVisibility(View.GONE);
            if(!shareCheckBox.isEnabled()) {
                shareCheckBox.setEnabled(true);
            }
            dataChanged = true;
            shareReset = true;
        }
    }

    /**
     * Container type "1" (any case) makes the expense read-only whatever the editable flag says.
     */
    public boolean isEditable() {
        if(containerType!=null && containerType.equalsIgnoreCase("1")) return false;
        return editable;
    }

    /**
     * For each native field that other fields depend on, adds a text watcher that reports changes
     * through onFieldChanged. Each call adds a new watcher, so repeated calls make one edit report
     * several times.
     */
    @Override
    public void onChoicesUpdated(HashMap<String, ArrayList<String>> dependentFieldsMap, String fieldId) {
        // The keys here are the native names used by onConcatEvaluated: payee_merchant, amount,
        // category_id, txn_date and description.
        if(dependentFieldsMap.containsKey("payee_merchant")) {
            payeeInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    onFieldChanged("payee_merchant", fieldId);
                }
            });
        }
        if(dependentFieldsMap.containsKey("amount")) {
            amountInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    onFieldChanged("amount", fieldId);
                }
            });
        }
        if(dependentFieldsMap.containsKey("category_id")) {
            categoryInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    onFieldChanged("category_id", fieldId);
                }
            });
        }
        if(dependentFieldsMap.containsKey("txn_date")) {
            dateEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    onFieldChanged("txn_date", fieldId);
                }
            });
        }
        if(dependentFieldsMap.containsKey("description")) {
            descriptionInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    onFieldChanged("description", fieldId);
                }
            });
        }
    }

    /**
     * Dates include a time unless AppUtils reports flex key "123" as hidden.
     */
    public boolean isTimeEnabled() {
        return !AppUtils.isFlexHidden("123");
    }

    /**
     * Returning false keeps the wallet layout disabled in updateFieldStates.
     */
    public boolean isWalletRequired() {
        return false;
    }

    /**
     * Time picker result. The "HH:mm" tag is combined with the "dd/MM/yyyy" txn date and parsed
     * together. A future time shows a message and leaves the timestamp unchanged, though the time
     * is already stored on the transaction.
     */
    @Override
    public void onTagAdded(String tag, int viewId) {
        // The pattern must match both the stored txn date format and the picker's time format, for
        // example "<date> 14:30".
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        transaction.setTime(tag);
        Date d = null;
        try {
            d = format.parse(transaction.getTxn_date() + " " + transaction.getTime());
            // Compared against the current time in milliseconds; an equal time is accepted.
            if (d.getTime() > AppUtils.nowMillis()) {
                setSearchText(getResources().getString(R.string.time_cannot_be_greater_than_current));
                return;
            }
            transaction.setTimestamp("" + d.getTime());
        }
        catch (ParseException e) {
            return;
        }
        // The shown date always includes a time here, because this path only runs when a time was
        // picked.
        try {
            String formatted = DateUtils.formatMillis(Long.valueOf(transaction.getTimestamp()), "d MMM yyyy, h:mm a");
            dateEdit.setText(formatted);
        }
        catch (Exception ex) {
        }
    }

    /**
     * Stores the city's value JSON and display name, then rebuilds the city fragment's fields for
     * the city name.
     */
    public void onCitySelected(CityModel cityData) {
        transaction.setCity(cityData.getValue());
        cityField.setText(cityData.getCityName());
        if(extraFieldsByType != null) {
            ArrayList<ExtraFieldModel> cityFields = extraFieldsByType.get("city");
            // The city fragment's fields are keyed by city name, matching populateExtraFields.
            addExtraFieldViews(R.id.ll_ef_city, "city", cityData.getName(), cityFields);
        }
    }

    public void loadWallets() {
        // A user id that differs from the stored melrodex_id is fetched remotely. Otherwise
        // wallets come from the cached JSON in prefs.
        boolean isOtherUsersExpense = onBehalfOfUserId != null && !onBehalfOfUserId.equals(prefs.getString("melrodex_id", ""));
        if (isOtherUsersExpense) {
            new WalletListFetcher(this, onBehalfOfUserId, 32);
        } else {
            String walletsJson = prefs.getString("wallets", null);
            if (walletsJson != null) {
                try {
                    wallets = WalletModel.getWalletList(new JSONArray(walletsJson));
                } catch (JSONException e) {
                }
            }
        }
        // Stays an empty list when no cache exists, and the request 32 answer appends to it later.
        if (wallets == null) {
            wallets = new ArrayList<>();
        }
    }

    /**
     * Date picker result with a "dd/MM/yyyy" tag. The main date sets the transaction date and a
     * timestamp at the start of that day. From and to dates are stored for multi-day use and shown
     * as "yyyy-MM-dd".
     */
    @Override
    public void onTagRemoved(String tag, int viewId) {
        if (viewId == R.id.edit_date) {
            // When times are enabled, the time picker opens first and its answer later arrives
            // through onTagAdded, which refines the timestamp set below.
            if (isTimeEnabled()) {
                showTimePicker(viewId);
            }
            transaction.setTxn_date(tag);
            dateEdit.setText(tag);
            SimpleDateFormat originalFormat = new SimpleDateFormat("dd/MM/yyyy");
            Date originalDate = null;
            try {
                originalDate = originalFormat.parse(tag);
                // The timestamp is midnight of the picked day in the device's time zone, as
                // SimpleDateFormat parses by default.
                transaction.setTimestamp("" + originalDate.getTime());
                try {
                    String formatted = DateUtils.formatMillis(Long.valueOf(transaction.getTimestamp()), isTimeEnabled() ? "d MMM yyyy, h:mm a" : "d MMM yyyy");
                    dateEdit.setText(formatted);
                } catch (Exception ex) {
                }
            } catch (ParseException e) {
            }
        } else {
            // The from and to bounds are converted by different AppUtils helpers: the to bound is
            // given the current time.
            if (viewId == R.id.edit_from) {
                fromDate = AppUtils.toIsoDateWithTime(tag);
            } else if (viewId == R.id.edit_to) {
                toDate = AppUtils.toIsoDateWithTimeNow(tag);
            }
            SimpleDateFormat originalFormat = new SimpleDateFormat("dd/MM/yyyy");
            String formattedDate = "";
            try {
                Date originalDate = originalFormat.parse(tag);
                // An unparsable tag leaves the field empty.
                formattedDate = new SimpleDateFormat("yyyy-MM-dd").format(originalDate);
            } catch (ParseException ignored) {
            }
            ((TextInputEditText) findViewById(viewId)).setText(formattedDate);
        }
    }

    /**
     * Opens the date picker for the main, from or to field. Bounds come from the other multi-day
     * date or from now, and 0 is passed where there is no bound.
     */
    public void showDatePicker(int viewId) {
        AppUtils.hideKeyboard(this, dateInputLayout);
        long maxDateToBeShownInPicker = 0L;
        DialogFragment newFragment = null;
        // The from picker receives the current to date as a bound, so a from date after the chosen
        // to date is not offered.
        if (viewId == R.id.edit_from) {
            long minDate = fromDate == null ? 0L : AppUtils.parseDateToMillisSafe(fromDate, "yyyy-MM-dd");
            maxDateToBeShownInPicker = toDate == null ? 0L : AppUtils.parseDateToMillisSafe(toDate, "yyyy-MM-dd");
            newFragment = DatePickerFragment.newInstance(viewId, 0L, maxDateToBeShownInPicker, minDate);
        } else if (viewId == R.id.edit_to) {
            maxDateToBeShownInPicker = toDate != null ? AppUtils.parseDateToMillisSafe(toDate, "yyyy-MM-dd") : 0L;
            // Without a from date the to picker does not open.
            if (fromDate == null) return;
            newFragment = DatePickerFragment.newInstance(viewId, AppUtils.parseDateToMillisSafe(fromDate, "yyyy-MM-dd"), 0L, maxDateToBeShownInPicker);
        } else {
            // The main picker is bounded by the current time, and the stored txn date is also
            // passed.
            long minDate = AppUtils.parseDateToMillisSafe(transaction.getTxn_date(), "dd/MM/yyyy");
            newFragment = DatePickerFragment.newInstance(viewId, 0L, AppUtils.nowMillis(), minDate);
        }
        // Uses the framework fragment manager, because DialogFragment here is
        // android.app.DialogFragment.
        newFragment.show(getFragmentManager(), "datePicker");
    }

    /**
     * Shows the route card: waypoints from the metadata's "location_info" are parsed with Gson
     * into an expandable list. Any JSON failure leaves the card visible with no list set up.
     */
    public void setupSelfAutoMileage() {
        CardView cvSelfAuto = findViewById(R.id.cv_self_auto);
        cvSelfAuto.setVisibility(View.VISIBLE);
        try {
            JSONObject metaData = new JSONObject(transaction.getMetadata());
            // Metadata must be JSON with a "location_info" array; each element must map onto
            // WaypointModel.
            JSONArray waypointsArray = metaData.getJSONArray("location_info");
            Gson gsonTrans = new Gson();

            ArrayList<WaypointModel> waypointList = new ArrayList<>();
            for (int i = 0; i < waypointsArray.length(); i++) {
                WaypointModel waypoint = gsonTrans.fromJson(waypointsArray.getJSONObject(i).toString(), WaypointModel.class);
                waypointList.add(waypoint);
                waypointList.get(i).isDestination();
            }
            JSONObject autoMileageConfig = new JSONObject(transaction.getExpenseType().getSelfAutoMileageConfig());
            boolean showDeviceLocation = false;
            // "show_device_location" equal to "1" turns on the device-location display in the
            // adapter; any other value or a missing key leaves it off.
            if (autoMileageConfig.has("show_device_location")) {
                showDeviceLocation = autoMileageConfig.getString("show_device_location").equalsIgnoreCase("1");
            }
            RecyclerView waypointsRecyclerView = cvSelfAuto.findViewById(R.id.rv_waypoints);
            waypointsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            WaypointAdapter adapter = new WaypointAdapter(this, waypointList, this, showDeviceLocation);
            waypointsRecyclerView.setAdapter(adapter);

            ImageView expandIcon = cvSelfAuto.findViewById(R.id.iv_expand);
            // Both the icon and the whole card toggle the list.
            expandIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleCollapse(expandIcon, waypointsRecyclerView);
                }
            });
            cvSelfAuto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleCollapse(expandIcon, waypointsRecyclerView);
                }
            });
        } catch (JSONException e) {
        }
    }

    /**
     * The picker reports back through onTagAdded with the chosen time and this view id.
     */
    public void showTimePicker(final int viewId) {
        TimePickerFragment timePickerFragment = new TimePickerFragment(this, viewId);
        timePickerFragment.show(getFragmentManager(), "timePicker");
    }

    public void validateFields() {
        // This flag means "no error found yet". Any failed check clears it, and
        // it decides at the end whether submission goes ahead.
        isFormValid = true;
        // Layouts are looked up again by id here; cityLayoutNew is the same til_city view as
        // cityLayout.
        TextInputLayout firstErrorView  = null, cityLayoutNew = findViewById(R.id.til_city), fromLayout = (TextInputLayout) findViewById(R.id.til_from),
            toLayout = (TextInputLayout) findViewById(R.id.til_to);

        merchantLayout.setError("");
        amountLayout.setError("");
        walletLayout.setError(null);
        fromLayout.setError(null);
        toLayout.setError(null);
        merchantLayout.setError(null);
        cityLayoutNew.setError(null);
        categoryLayout.setError(null);
        descriptionLayout.setError(null);

        // Without an expense type, the errors are cleared and the method returns with isFormValid
        // still true, so nothing is submitted.
        if (transaction.getExpenseType() == null) return;

        // Amounts are compared against the project's zero value from NumberUtils rather than a
        // literal.
        double zero = NumberUtils.getZero();
        double finalAmount = 0.0;
        Log.e(logTag, "zero --> "+zero);
        if (!transaction.isExpressionType()) {
            try {
                if (!(amountInput.getText().toString().trim().isEmpty())) {
                    // The text is parsed as a double and then rounded. Zero and negative values are
                    // told apart so each gets its own message.
                    finalAmount = NumberUtils.round(Double.valueOf(amountInput.getText().toString()) * 1.0);
                    if (finalAmount == zero) {
                        amountLayout.setError(getResources().getString(R.string.amount_cant_be_zero));
                        firstErrorView = amountLayout;
                        isFormValid = false;
                    } else if (finalAmount<zero) {
                        amountLayout.setError(getResources().getString(R.string.invalid_amount));
                        firstErrorView = amountLayout;
                        isFormValid = false;
                    }
                    transaction.setCurrency_amount(Double.toString(finalAmount));
                }else{
                    amountLayout.setError(getResources().getString(R.string.error_field_required));
                    firstErrorView = amountLayout;
                    isFormValid = false;
                }
            }catch (NumberFormatException ex){
                amountLayout.setError(getResources().getString(R.string.invalid_amount));
                firstErrorView = amountLayout;
                isFormValid = false;
            }
        } else {
            // For expression types the entered amount is only checked for zero or negative values;
            // currency_amount is sent as "0.0".
            if (!(amountInput.getText().toString().trim().isEmpty())) {
                finalAmount = NumberUtils.round(Float.valueOf(amountInput.getText().toString()) * 1.0);
                if (finalAmount == 0.0) {
                    amountLayout.setError(getResources().getString(R.string.amount_cant_be_zero));
                    firstErrorView = amountLayout;
                    isFormValid = false;
                } else if (finalAmount < 0.0) {
                    amountLayout.setError(getResources().getString(R.string.invalid_amount));
                    firstErrorView = amountLayout;
                    isFormValid = false;
                }
            }
            // Expression types let the server work out the amount, so the field's value is not
            // stored.
            transaction.setCurrency_amount("0.0");
        }
        // A foreign currency on a type without auto amount needs a positive converted amount;
        // otherwise the base amount copies the currency amount.
        if(updateCurrencyLayoutVisibility()) {
            try {
                if (!(conversionAmountEdit.getText().toString().trim().isEmpty())) {
                    finalAmount = NumberUtils.round(Double.valueOf(conversionAmountEdit.getText().toString()) * 1.0);
                    if (finalAmount <= 0.0) {
                        conversionAmountLayout.setError(getResources().getString(R.string.amount_cant_be_zero));
                        firstErrorView = conversionAmountLayout;
                        isFormValid = false;
                    }
                    transaction.setAmount(Double.toString(finalAmount));
                }else{
                    conversionAmountLayout.setError(getResources().getString(R.string.error_field_required));
                    firstErrorView = conversionAmountLayout;
                    isFormValid = false;
                }
            }catch (NumberFormatException ex){
                conversionAmountLayout.setError(getResources().getString(R.string.invalid_amount));
                firstErrorView = conversionAmountLayout;
                isFormValid = false;
            }
        }else{
            // Same-currency case: both amounts are equal.
            transaction.setAmount(transaction.getCurrency_amount());
        }
        // Merchant is required only when visible and tagged mandatory by the native field config.
        if(merchantLayout.getVisibility()==View.VISIBLE && merchantLayout.getTag()!=null && (boolean) merchantLayout.getTag()){
            if(payeeInput.getText().toString().trim().isEmpty()){
                merchantLayout.setError(getResources().getString(R.string.error_merchant_required));
                // The amount and conversion checks assign the scroll target directly; the later
                // checks only do so while no error has been found. With amount and merchant both
                // failing, the scroll goes to the amount.
                if(isFormValid) firstErrorView = merchantLayout;
                isFormValid = false;
            }
        }
        if (transaction.getWalletModel() == null || transaction.getWalletModel().getWallet_id() == null) {
            walletLayout.setError(getResources().getString(R.string.error_field_required));
            if(isFormValid) firstErrorView = walletLayout;
            isFormValid = false;
        }
        // A timestamp of "0" means no date was chosen, so the field is cleared, unlocked and
        // flagged.
        if (transaction.getTimestamp() != null && transaction.getTimestamp().equals("0")) {
            dateEdit.setText("");
            dateEdit.setEnabled(true);
            dateInputLayout.setError(getResources().getString(R.string.error_field_required));
            if(isFormValid) firstErrorView = dateInputLayout;
            isFormValid = false;
        }
        // A mandatory city must be filled. An optional one fails only when text was typed but
        // never resolved to a city value through the picker.
        if(cityLayoutNew.getVisibility() == View.VISIBLE) {
            if (cityLayoutNew.getTag()!=null && (boolean) cityLayoutNew.getTag()) {
                if (cityField.getText().toString().isEmpty()) {
                    cityLayoutNew.setError(getResources().getString(R.string.error_field_required));
                    if (isFormValid) firstErrorView = cityLayoutNew;
                    isFormValid = false;
                }
            } else if (!cityField.getText().toString().isEmpty() && (transaction.getCity() == null || transaction.getCity().isEmpty())) {
                // Typed text that was never resolved to a known city
                if (isFormValid) {
                    cityLayoutNew.setError(getResources().getString(R.string.invalid_city));
                    firstErrorView = cityLayoutNew;
                }
                isFormValid = false;
            }
        }
        if(categoryLayout.getVisibility()==View.VISIBLE && categoryLayout.getTag()!=null && (boolean) categoryLayout.getTag()){
            if(transaction.getCategory()==null){
                categoryLayout.setError(getResources().getString(R.string.error_field_required));
                if(isFormValid) firstErrorView = categoryLayout;
                isFormValid = false;
            }
        }
        if(descriptionLayout.getVisibility()==View.VISIBLE && descriptionLayout.getTag()!=null && (boolean) descriptionLayout.getTag()){
            if(descriptionInput.getText().toString().isEmpty()){
                descriptionLayout.setError(getResources().getString(R.string.error_field_required));
                if(isFormValid) firstErrorView = descriptionLayout;
                isFormValid = false;
            }
        }
        // With multi-day checked, both bounds are required and copied onto the transaction;
        // unchecked, both are cleared so stale bounds are not sent.
        if (multiDayCheckBox.isChecked()) {
            if (fromDate == null) {
                fromLayout.setError(getResources().getString(R.string.error_field_required));
                if(isFormValid) firstErrorView = fromLayout;
                isFormValid = false;
            } else {
                transaction.setMultiDayFrom(fromDate);
            }
            if (toDate == null) {
                toLayout.setError(getResources().getString(R.string.error_field_required));
                if(isFormValid) firstErrorView = toLayout;
                isFormValid = false;
            } else {
                transaction.setMultiDayTo(toDate);
            }
        } else {
            // Clearing both keeps the transaction from carrying a range after the box is unticked.
            transaction.setMultiDayFrom(null);
            transaction.setMultiDayTo(null);
        }

        // Scroll to the first field that failed validation
        if (firstErrorView != null) {
            // The error view's top is relative to its parent, so the amount section's top is added
            // to get a scroll position.
            final int top = findViewById(R.id.layout_amount).getTop() + firstErrorView.getTop();
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, top);
                }
            });
        }
        // Merchant text is copied even when invalid; it is sent only if validation passes.
        transaction.setPayee_merchant(payeeInput.getText().toString());

        String[] parent2Params = null;
        // Merge order is txn_type, expression, category, city, extra. On clashing object keys, a
        // later fragment wins.
        parent2Params = mergeFragmentExtras("txn_type", parent2Params);
        parent2Params = mergeFragmentExtras("expression", parent2Params);
        parent2Params = mergeFragmentExtras("category", parent2Params);
        parent2Params = mergeFragmentExtras("city", parent2Params);
        parent2Params = mergeFragmentExtras("extra", parent2Params);

        // Submission runs only when every check and every fragment passed.
        if (!isFormValid) return;
        handleAutoResponse(parent2Params);
    }
    public TextInputEditText walletField, currencyField;
    protected TextInputEditText toDateInput;
    String amountExpression;
    public Boolean isMultiUserType = Boolean.FALSE;
    private String sourceValue;
    private TextView infoText;

    /**
     * Has no body here; the edit action calls it after switching modes.
     */
    public void onResumeSync() {

    }

    /**
     * Finishes with RESULT_OK. The returned transaction is parsed from the response's
     * "transaction" when present, or else the current one, with the take-action flag restored. A
     * response that cannot be parsed still finishes with RESULT_OK and no data.
     */
    public void handleEditSuccess(Object value) {
        try {
            // Sends the tracking event before parsing, so it is recorded even when the body is not
            // JSON.
            MelrodexUtils.sendTrackingEvent(customerId, this, "EditExpenseSuccess", new JSONObject(), ((MelrodexApplication) getApplication()).appServices);
            JSONObject jsonObject = new JSONObject(((ApiResponse) value).getResponseBody());
            String string = MelrodexUtils.jsonStringOrNull(jsonObject, "transaction");
            // The server copy, when given, reflects what was saved.
            if (string != null) {
                TransactionModelNew transaction1 = TransactionParser.parseTransactionString(string);
                transaction1.setTakeAction(takeAction);
                Intent intent = new Intent();
                intent.putExtra("transaction", transaction1);
                setResult(RESULT_OK, intent);
            } else {
                transaction.setTakeAction(takeAction);
                Intent intent = new Intent();
                intent.putExtra("transaction", transaction);
                setResult(RESULT_OK, intent);
            }

            finish();
        } catch (JSONException e) {
            // Callers still see success because the request itself returned 200.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onNegativeClick(int requestCode) {
    }

    /**
     * Moves category-group fields that are named in any expense type's expression into the
     * "txn_type" list. The rest stay in their original order. With category fields A, B and C, and
     * an expression naming C, txn_type gains C and category keeps A and B.
     */
    protected void sortExtraFieldsByExpression(ArrayList<ExpenseType> expenseTypes, HashMap<String, ArrayList<ExtraFieldModel>> extraFieldsByType) {
        ArrayList<ExtraFieldModel> fields = extraFieldsByType.get("category");
        ArrayList<ExtraFieldModel> expressionFields = extraFieldsByType.get("txn_type");
        // The "txn_type" list is created when missing so moved fields have a place to go.
        if (expressionFields == null) {
            expressionFields = new ArrayList<>();
            extraFieldsByType.put("txn_type", expressionFields);
        }
        if (fields != null) {
            // LinkedHashMap keeps the original field order for the fields left behind.
            LinkedHashMap<String, ExtraFieldModel> fieldMap = new LinkedHashMap<>();
            for (ExtraFieldModel extraField : fields) {
                fieldMap.put(extraField.getFieldId(), extraField);
            }
            for (int i = 0; i < expenseTypes.size(); i++) {
                String expression = expenseTypes.get(i).getExpression();
                if (expression != null && !expression.isEmpty()) {
                    try {
                        JSONObject expressionObject = new JSONObject(expression);
                        Iterator<String> expKeys = expressionObject.keys();
                        while (expKeys.hasNext()) {
                            String fieldKey = expKeys.next();
                            // The "expression" key holds the formula itself; every other key
                            // describes one operand field.
                            if (fieldKey.equals("expression")) {
                                continue;
                            }
                            JSONObject fieldJson = expressionObject.getJSONObject(fieldKey);
                            String fieldId = MelrodexUtils.jsonStringOrNull(fieldJson, "id");
                            // Removing the entry after moving it means a field named by two types
                            // is moved once.
                            if (fieldMap.containsKey(fieldId)) {
                                expressionFields.add(fieldMap.get(fieldId));
                                fieldMap.remove(fieldId);
                            }
                        }
                    } catch (JSONException e) {
                        // Expression parse failed; this type's fields are left in place.
                    }
                }
            }
            // The category list is refilled in place, so the map keeps the same list object.
            fields.clear();
            for (Map.Entry<String, ExtraFieldModel> entry : fieldMap.entrySet()) {
                fields.add(entry.getValue());
            }
        }
    }

    /**
     * When the expression uses "date_diff", edits to either multi-day field re-evaluate the
     * "txn_type" expression. The extra and category fragments re-attach their watchers. Each call
     * adds another pair of watchers.
     */
    @Override
    public void onReset() {
        // getFieldValues is keyed by field id, so this asks whether any expression uses the day
        // count.
        if (getFieldValues().containsKey("date_diff")) {
            fromDateInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    ExtraFieldsFragment txnTypeFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
                    if (txnTypeFragment != null) {
                        txnTypeFragment.evaluateExpression();
                    }
                }
            });
            toDateField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    ExtraFieldsFragment txnTypeFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
                    if (txnTypeFragment != null) {
                        txnTypeFragment.evaluateExpression();
                    }
                }
            });
        }
        // The txn_type fragment is left out here; the date watchers above drive its evaluation.
        ExtraFieldsFragment extraFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
        if (extraFragment != null) {
            extraFragment.attachCallbackWatchers();
        }
        ExtraFieldsFragment categoryFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("category");
        if (categoryFragment != null) {
            categoryFragment.attachCallbackWatchers();
        }
    }

    /**
     * Sets the type on the transaction. For txn type "3" with an expression, the amount becomes
     * computed: the currency is locked and a label shows the formula with field names. Other types
     * hide the label and reset the amount through onExpenseTypeChanged.
     */
    protected void applyExpenseType(ExpenseType selectedType) {
        if (selectedType != null) {
            TextView expressionLabel = (TextView) findViewById(R.id.tv_label_expression);
            transaction.setExpenseType(selectedType);
            // A null txn type stops here after the type has already been set on the transaction.
            if (selectedType.getTxnType() == null) {
                return;
            }
            String expression = selectedType.getExpression();
            // Only type "3" with a non-empty expression JSON uses computed amounts.
            if (selectedType.getTxnType().equals("3") && expression != null && !expression.isEmpty()) {
                currencyPickerInput.setEnabled(false);
                // After the first computed amount has arrived, switching types clears the currency
                // text; during the initial load it is kept.
                if (!firstAmountUpdate) {
                    currencyPickerInput.setText("");
                }
                expressionIds.clear();
                try {
                    JSONObject expressionObj = new JSONObject(expression);
                    String expString = MelrodexUtils.jsonStringOrNull(expressionObj, "expression");
                    if (expString != null) expString = expString.trim();
                    amountExpression = expString;
                    if (expString != null && !expString.isEmpty()) {
                        // The label is built from a copy of the formula, while amountExpression
                        // keeps the original for evaluation.
                        String displayExpression = new String(amountExpression);
                        Iterator<String> it = expressionObj.keys();
                        String ids = "";
                        while (it.hasNext()) {
                            String key = it.next();
                            if (key.equals("expression")) {
                                continue;
                            }
                            JSONObject jsonData = expressionObj.getJSONObject(key);
                            String id = MelrodexUtils.jsonStringOrNull(jsonData, "id");
                            String name = MelrodexUtils.jsonStringOrNull(jsonData, "name");
                            // Each operand's id is recorded against its key; getFieldValues
                            // exposes this map.
                            expressionIds.put(id, key);
                            if (ids != null && !ids.equals("")) {
                                ids = ids + "," + id;
                            } else {
                                ids = id;
                            }
                            // The day-count operand has a fixed label; other operands without a
                            // name stay as their raw key in the label.
                            if (id.equals("date_diff")) {
                                name = "(From Date - To Date)";
                            } else if (name == null) {
                                continue;
                            }
                            // Every occurrence of the key is replaced: with k1 named "Km" and k2
                            // named "Rate", "k1*k2" reads "Km*Rate".
                            displayExpression = displayExpression.replace(key, name);
                        }
                        expressionLabel.setText(getString(R.string.hint_amount) + " = " + displayExpression);
                        expressionLabel.setVisibility(View.VISIBLE);
                        // The expression fragment is rebuilt for this type only when the field map
                        // exists.
                        if (extraFieldsByType != null) {
                            addExtraFieldViews(R.id.ll_expressions, "expression", selectedType.getId(),
                                    extraFieldsByType.get("expression"));
                        }
                    } else {
                        expressionLabel.setText("");
                        expressionLabel.setVisibility(View.GONE);
                        currencyPickerInput.setEnabled(true);
                    }
                } catch (JSONException e) {

                }
            } else {
                // Non-expression types follow the normal edit rules for currency.
                expressionLabel.setText("");
                expressionLabel.setVisibility(View.GONE);
                currencyPickerInput.setEnabled(isEditable());
                onExpenseTypeChanged(selectedType);
            }
        }
    }

    /**
     * Has no body here; the MODE_CLONE answer passes its body to it.
     */
    public void onDataLoaded(Object response) {
    }

    /**
     * Confirmation dialog answers: id 0 is the unsaved-changes dialog from onBackPressed and
     * leaves without the dialog, and REQUEST_DELETE deletes the expense (request 88) when online.
     */
    @Override
    public void onPositiveClick(int type) {
        switch (type) {
            case 0:
                super.onBackPressed();
                break;
            // REQUEST_DELETE is 89; its answer arrives in the request 88 branch of onItemChanged.
            case REQUEST_DELETE:
                if (NetworkUtil.isConnected(this)) {
                    new DeleteTransactionTask(this, this, transaction.getTxn_id(), 88);
                } else
                    showSnackbarWithAction(currencyPickerInput, getString(R.string.con_unavailable), Snackbar.LENGTH_LONG, R.color.error_color, R.string.hint_settings);
                break;
        }
    }

    /**
     * Returns a fixed value of 4.
     */
    @Override
    public int getFieldCount() {
        return 4;
    }

    /**
     * Adds a fragment for tag into containerId on a fresh start, or reuses the restored one. After
     * 500 ms, the restored "extra" fragment rebuilds its fields, and any saved "ef_<tag>" values
     * are written back.
     */
    protected void showExtraFieldFragment(int containerId, String tag, ArrayList<ExtraFieldModel> fieldList) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // The fragment is created with the given fields and the ActivityMarker flag. Callers
            // often pass null and build fields later.
            if (savedState == null) {
                ExtraFieldsFragment fragment = ExtraFieldsFragment.newInstance(fieldList, true,
                        this instanceof ActivityMarker, tag);
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(containerId, fragment, tag);
                ft.commit();
            } else {
                // Only txn_type, extra and category are saved by saveFragmentState, so other tags
                // find no "ef_" value and skip restoring.
                ExtraFieldsFragment fragment = (ExtraFieldsFragment) fragmentManager.findFragmentByTag(tag);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Only "extra" gets a new field list on restore; other tags rebuild
                            // through their own refresh paths.
                            if (tag.equals("extra"))
                                fragment.buildFields(fieldList);
                            String efValue = savedState.getString("ef_" + tag);
                            Log.e(logTag, "efValue -> " + efValue);
                            if (efValue != null)
                                fragment.restoreFieldValues(efValue);
                        } catch (Exception e) {
                            Log.e(logTag, Log.getStackTraceString(e));
                        }
                    }
                }, 500L);
            }
        } catch (Exception e) {
            Log.e(logTag, Log.getStackTraceString(e));
        }
    }

    public void onCurrencyUpdated() {
    }

    @Override
    public void onTagUpdated(String id, int foreignField, String list) {

    }

    /**
     * Builds the grouped field map and then the "extra" fragment from the "extraField" group, when
     * that group exists.
     */
    protected void initExtraFields() {

        LinearLayout extraContainer = (LinearLayout) findViewById(R.id.ll_parent);
        // Must run first, because extraFieldsByType is read right after.
        loadDependentFields();
        ArrayList<ExtraFieldModel> fieldList = extraFieldsByType.get("extraField");
        if (fieldList != null)
            showExtraFieldFragment(R.id.ll_parent, "extra", fieldList);
    }

    /**
     * Full refresh after an expense type is chosen. Type config runs before applyExpenseType, then
     * the "txn_type" fields are rebuilt with doOnReset as their enabled flag. Currencies,
     * multi-day, the add-user row and the menu follow.
     */
    public void setExpenseTypeAndRefresh(final ExpenseType value, boolean doOnReset) {
        applyExpenseTypeConfig(value);
        applyExpenseType(value);
        if (extraFieldsByType != null) {
            ArrayList<ExtraFieldModel> fields = extraFieldsByType.get("txn_type");
            // doOnReset reaches refreshFieldView as its enabled argument, so user-picked types
            // pass true and initial loads pass false.
            populateFieldLayout(R.id.ll_ef_txn, "txn_type", value.getId(),
                    fields, doOnReset);
        }
        loadTransactionData();
        updateCurrencyLayoutVisibility();
        // Multi-day fields appear only when the transaction already has a bound; otherwise the box
        // is hidden and unchecked. The MODE_CREATE answer can show them later.
        if ((transaction.getMultiDayFrom() != null && !transaction.getMultiDayFrom().isEmpty()) ||
                (transaction.getMultiDayTo() != null && !transaction.getMultiDayTo().isEmpty())) {
            showMultiDayDates();
        } else {
            multiDayCheckBox.setVisibility(View.GONE);
            multiDayCheckBox.setChecked(false);

        }
        // Add-user follows the transaction's multi-user flag, not the type's.
        if (transaction.isMulti_user()) {
            addUserLayout.setVisibility(View.VISIBLE);
        } else {
            addUserLayout.setVisibility(View.GONE);
        }
        // Hook with no body here, run before the menu is rebuilt.
        emptyHook();


        invalidateOptionsMenu();
        // Non-admins also request the wallet limit, which loadTransactionData has already tried.
        if (!isAdmin) {
            requestWalletLimit();
        }
    }

    /**
     * Amount entry is off for card expenses and for txn type "3" (computed amounts). Otherwise
     * isEditable() decides; an exception in the checks falls through to that too.
     */
    public boolean isAmountEditable() {
        try {
            if (transaction.isCardExpense()) {
                return false;
            }
            if (transaction.getExpenseType() != null && transaction.getExpenseType().getTxnType() != null && transaction.getExpenseType().getTxnType().equals("3")) {
                return false;
            }
        } catch (Exception e) {

        }
        return isEditable();
    }

    /**
     * Passes a field value change with source type "extraField" to the other fragments. "txn_type"
     * goes to "expression" and "extra", "category" goes to "txn_type" and "extra", and "extra"
     * goes to "txn_type" and "category".
     */
    @Override
    public void onFieldValueChanged(String value, String fieldId, String list) {
        if (list != null) {
            if (list.equals("txn_type")) {
                ExtraFieldsFragment fragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("expression");
                if (fragment != null)
                    fragment.applyDependentValue(fieldId, value, "extraField");
                fragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
                if (fragment != null)
                    fragment.applyDependentValue(fieldId, value, "extraField");
            } else if (list.equals("category")) {

                ExtraFieldsFragment fragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
                if (fragment != null)
                    fragment.applyDependentValue(fieldId, value, "extraField");
                fragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
                if (fragment != null)
                    fragment.applyDependentValue(fieldId, value, "extraField");

            } else if (list.equals("extra")) {
                ExtraFieldsFragment fragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
                if (fragment != null) {
                    fragment.applyDependentValue(fieldId, value, "extraField");
                }
                fragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("category");
                if (fragment != null) {
                    fragment.applyDependentValue(fieldId, value, "extraField");
                }
            }

        }
    }

    /**
     * The "selfAuto" extra is set once a trip result arrives (code 89). Those saves may delete old
     * bills before submitting.
     */
    public void handleAutoResponse(Object value) {
        if (getIntent().hasExtra("selfAuto")) {
            uploadBillsForSmartScan(value);
        } else {
            submitExpense(value);
        }
    }

    /**
     * Rebuilds bills from the transaction's bill_urls JSON. Each bill is synced and named after
     * the last url segment, so ".../x/receipt.jpg" gets the name "receipt.jpg".
     */
    public void loadBillUrls() {
        // Load bill attachments from the transaction's bill urls
        try {
            // Parsing happens before clear, so invalid JSON leaves the current list unchanged.
            JSONArray urls = new JSONArray(transaction.getBill_urls());
            bills.clear();
            if (urls.length() > 0) {
                for (int i = 0; i < urls.length(); i++) {
                    BillModel bill = new BillModel();
                    // bills from urls are already synced
                    bill.setSync(true);
                    bill.setUrl(urls.getString(i));
                    // The name must match the smart-scan "attachment_token" for showScanIssues to
                    // find the bill's details.
                    String[] temp = urls.getString(i).split("/");
                    bill.setName(temp[temp.length - 1]);
                    bills.add(bill);
                }
            }
        } catch (JSONException e) {

        }

    }

    /**
     * @param tag fragment tag
     */
    protected void resetFragmentValue(String tag) {
        // A missing fragment is skipped.
        ExtraFieldsFragment fragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            fragment.buildFields(null);
        }
    }

    public void onDraftLoaded(DraftModel draftModel) {

    }

    /**
     * Same as populateFieldLayout with enabled false.
     */
    protected void addExtraFieldViews(int id, String tag, String categoryId,
                                      ArrayList<ExtraFieldModel> collection) {
        populateFieldLayout(id, tag, categoryId, collection, false);
    }

    /**
     * Routes results from picker screens by request code. The image, category, expense type,
     * wallet, currency and city pickers update the form. Split, copy and dispute finish this
     * screen, and 944 rebuilds the shared users with equal shares.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 is the bill image picker launched from onClick.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            if (data != null) {
                if (data.hasExtra("file")) {
                    String selectedFile = data.getStringExtra("file");
                    File file = new File(selectedFile);
                    Long fileSize = file.length();
                    // Files over 15 × 1024 × 1024 = 15,728,640 bytes are refused with a toast and
                    // not added.
                    if (fileSize > (15 * 1024 * 1024)) {
                        Toast.makeText(
                                activity,
                                ""
                                        + getResources().getString(
                                        R.string.img_file_size_error_msg),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        BillModel bill = new BillModel();
                        bill.setUrl(selectedFile);
                        bills.add(bill);
                        billCount++;
                        updateAttachmentViews();
                    }
                }
                // Unless this is an ActivityMarker, bills upload as soon as any image result
                // returns, even when the file was refused.
                if (!(this instanceof ActivityMarker)) {
                    uploadUnsyncedBills();
                }
            }
        } else if (requestCode == 116 && resultCode == RESULT_OK) {
            // Category result (116). The picked value JSON holds "catId" and "cat_name", which are
            // stored as {"id","name"}.
            Category category = data.getParcelableExtra("item");
            try {
                JSONObject categoryJson = new JSONObject();
                // The category must carry JSON text; a parse error leaves the category unchanged.
                JSONObject jsonObject = new JSONObject(category.getValue());
                categoryJson.put("id", jsonObject.getString("catId"));
                categoryJson.put("name", jsonObject.getString("cat_name"));
                transaction.setCategory(categoryJson.toString());
                categoryInput.setText(transaction.getCategoryText(activity));
                if (extraFieldsByType != null) {
                    ArrayList<ExtraFieldModel> fields = extraFieldsByType.get("category");
                    populateFieldLayout(R.id.ll_ef_category, "category", categoryJson.getString("id"),
                            fields, true);
                    ExtraFieldsFragment extraFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
                    if (extraFragment != null) {
                        // The extra fragment refreshes after 300 ms, and the txn_type fragment
                        // receives the new category id for its dependent fields.
                        extraFragment.refreshAfterDelay(300L);
                    }

                    ExtraFieldsFragment dependentFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
                    if (dependentFragment != null)
                        dependentFragment.applyDependentValue(null, categoryJson.getString("id"), "category");
                }
            } catch (JSONException e) {

            }

        } else if (requestCode == REQUEST_SPLIT) {

            // A cancelled split leaves this screen open.
            if (resultCode != RESULT_OK) {
                return;
            }

            Intent intent = new Intent();
            intent.putExtra("split", "true");
            setResult(RESULT_OK, intent);
            finish();
        } else if (requestCode == 901) {
            // Generic text picker (901): the answer's "id" names a TextInputLayout whose
            // edit_value child receives the picked text.
            if (resultCode != RESULT_OK || null == data) {
                return;
            }
            String value = data.getStringExtra("item");
            int viewId = data.getIntExtra("id", 0);
            int position = data.getIntExtra("position", 0);
            ArrayList<String> list = data.getStringArrayListExtra("list");

            // Id 0 means the answer did not name a target, so nothing is written.
            if (viewId == 0) {
                return;
            }

            try {
                TextInputLayout inputLayout = (TextInputLayout) findViewById(viewId);
                TextInputEditText txtInput = (TextInputEditText) inputLayout.findViewById(R.id.edit_value);
                txtInput.setText(value);
            } catch (Exception e) {

            }
        } else if (requestCode == 902) {
            // Shared list picker (902). The answer's position indexes the same list that onClick
            // passed, and its "id" tells which list that was.
            if (resultCode != RESULT_OK || null == data) {
                return;
            }
            String value = data.getStringExtra("item");
            int viewId = data.getIntExtra("id", 0);
            int position = data.getIntExtra("position", 0);
            data.getParcelableArrayListExtra("list");

            try {
                // The expense type is shown and its multi-user flag toggles sharing; the refresh
                // then runs with reset on.
                if (viewId == R.id.edit_expense_type) {
                    if (expenseTypes != null) {
                        ExpenseType expenseType = expenseTypes.get(position);
                        expenseTypeInput.setText(expenseType.getName());
                        if (expenseType.isMulti_user()) {
                            shareCheckBox.setVisibility(View.VISIBLE);
                            isMultiUserType = Boolean.TRUE;
                        } else {
                            shareCheckBox.setVisibility(View.GONE);
                            addUserLayout.setVisibility(View.GONE);
                            isMultiUserType = Boolean.FALSE;
                        }
                        // Passing true lets refreshFieldView treat the fields as a user reset.
                        setExpenseTypeAndRefresh(expenseType, true);
                    }
                } else if (viewId == R.id.edit_wallet) {
                    if (wallets != null) {
                        WalletModel wallet = wallets.get(position);
                        transaction.setWalletModel(wallet);
                        walletInput.setText(wallet.getWallet_name());
                        // A new wallet reloads currencies and the category list for the wallet and
                        // type.
                        loadTransactionData();
                    }
                } else if (viewId == R.id.edit_currency) {
                    if (currencies != null) {
                        CurrencyModel selectedCurrency = currencies.get(position);
                        transaction.setCurrencyModel(selectedCurrency);
                        currencyPickerInput.setText(selectedCurrency.getCurrencyText());
                        updateCurrencyLayoutVisibility();
                        // A new currency updates the conversion layout and starts the rate
                        // request, or shows the rate straight away for the default currency.
                        onCurrencySelected(transaction.getCurrencyModel());
                        onCurrencyUpdated();
                    }
                }
            } catch (IndexOutOfBoundsException e) {

            }

        } else if (requestCode == 903) {
            // City result (903); a missing "city" extra gives a null model.
            if (resultCode == RESULT_OK && data != null) {
                CityModel cityModel = data.getParcelableExtra("city");
                onCitySelected(cityModel);
            }
        } else if (requestCode == 89) {
            // Trip tracker result (89). The metadata is stored and the "selfAuto" extra set, so
            // later saves go through uploadBillsForSmartScan; then the trip values are applied.
            if (resultCode != RESULT_OK) {
                return;
            }
            try {
                transaction.setMetadata(data.getStringExtra("metaData"));
                // Putting the extra onto the activity's own intent keeps the mark for the rest of
                // this screen's life.
                getIntent().putExtra("selfAuto", true);
                applyTripValues(new JSONObject(transaction.getExpenseType().getSelfAutoMileageConfig()),
                        new JSONObject(data.getStringExtra("values")));

            } catch (JSONException e) {

            }
        } else if (requestCode == REQUEST_COPY) {
            // Copy and dispute results both close this screen with RESULT_OK so the caller
            // reloads.
            if (resultCode != RESULT_OK) {
                return;
            }
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == REQUEST_DISPUTE) {
            // A cancelled dispute keeps the screen open.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        } else if (requestCode == 944 && resultCode == RESULT_OK) {
            // Participant picker (944). The list is replaced with the picked users, the creator is
            // inserted first if missing, and when autoDistribute is on, shareAmount is split
            // equally.
            if (!shareUsers.isEmpty()) {
                shareUsers.clear();
            }
            shareUsers.addAll(data.getParcelableArrayListExtra("shared_expenses_users_list"));
            boolean isOwnerContained = false;
            for (ShareUserModel shareUserModel : shareUsers) {
                // creatorShare comes from the request 9 answer and must exist by now.
                if (shareUserModel.getUser_id().equalsIgnoreCase(creatorShare.getUser_id())) {
                    isOwnerContained = true;
                    break;
                }
            }

            // Add creator to the list if not already present
            if (!isOwnerContained) {
                creatorShare.setCreator("creator");
                shareUsers.add(0, creatorShare);
            }

            // Calculate per-person share amount
            int userCount = shareUsers.size();
            // With shareAmount 100 and four users, each share is 25.0.
            float amountPerPerson = userCount > 0 ? (shareAmount / userCount) : 0;

            // Assign calculated share to each user
            if (autoDistribute) {
                for (ShareUserModel share : shareUsers) {
                    share.setShare_amount(String.valueOf(amountPerPerson));

                }
            }
            setupShareList();
            // Fewer than two participants is not a share, so the box is unchecked.
            if (shareUsers.size() > 1) {
                shareUsersList.setVisibility(View.VISIBLE);
                addUserLayout.setVisibility(View.VISIBLE);
            } else {
                addUserLayout.setVisibility(View.GONE);
                shareCheckBox.setChecked(false);
            }
            dataChanged = true;

        }

    }

    protected String pendingValue;

    public TextInputLayout dateInputLayout;
    private String extraValue = "";
    private boolean allowRefresh = true;
    private Button declineSharedExpenseButton;
    private Button acceptSharedExpenseButton;
    public LinearLayout extraFieldsContainer;

    /**
     * Asks for confirmation through ActionDialog id 0 when an editable transaction has unsaved
     * changes; onPositiveClick(0) then leaves. Otherwise it leaves at once.
     */
    @Override
    public void onBackPressed() {
        // Requires the transaction's own editable flag, the screen's editable field and
        // dataChanged together.
        if (transaction != null && transaction.isEditable() && editable && dataChanged) {
            new ActionDialog(ExpenseActivity.this, 0,getString(R.string.message_expense_not_saved), null);

        } else super.onBackPressed();
        // Runs in both cases, after the dialog is shown or the screen is finishing.
        AppUtils.hideKeyboard(this, amountInput);
    }

    /**
     * Handles taps on bills, category, pager arrows, dates and the pickers. Each picker opens
     * another screen whose answer comes back through onActivityResult with the request code used
     * here.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
          case R.id.image_add_bill:
          case R.id.fl_bills:
            // New attachments are limited by billCount against getPosition(); synced bills do not
            // count.
            if (getAttachmentCount() >= getPosition()) {
              setSearchText("only " + getPosition() + " bills are allowed to upload at once.");
              return;
            }
            intent = new Intent(activity, ImageCropperActivity.class);
            intent.putExtra("type", "image_bill");
            // A time-based id keeps each crop request distinct.
            intent.putExtra("id", "request" + AppUtils.nowMillis());
            activity.startActivityForResult(intent, 2);
            break;
            case R.id.edit_category:
                intent = new Intent(activity, SelectCategoryActivity.class);
                intent.putExtra("position", transaction.getCategory());
                if (transaction.getWalletModel() != null)
                    intent.putExtra("wallet_id", transaction.getWalletModel().getWallet_id());
                if (transaction.getExpenseType() != null)
                    intent.putExtra("expense_type", transaction.getExpenseType().getId());
                intent.putExtra("selectionId", transaction.getCategory());
                activity.startActivityForResult(intent, 116);
                break;

            case R.id.button_left_nav: {
                int position = billPager.getCurrentItem();
                // The arrows stop at the first and last pages instead of wrapping.
                if (position != 0) {
                    billPager.setCurrentItem(position - 1, true);
                }
                break;
            }
            case R.id.button_right_nav: {
                int position = billPager.getCurrentItem();
                // With no bills, the last index is -1, so the arrow still tries to move to page 1.
                if (position != bills.size() - 1) {
                    billPager.setCurrentItem(position + 1, true);
                }
            }
            break;

            case R.id.edit_date:
            case R.id.edit_from:
            case R.id.edit_to:
                showDatePicker(v.getId());
                break;
            // Expense type, wallet and currency share one picker screen and request code 902; the
            // "id" extra tells onActivityResult which list the position refers to.
            case R.id.edit_expense_type:
                if (expenseTypes != null) {
                    intent = new Intent(this, AASelectParcelableItemActivity.class);
                    intent.putParcelableArrayListExtra("list", expenseTypes);
                    intent.putExtra("value", expenseTypeInput.getText().toString());
                    // The view id returned in the answer is compared with R.id.edit_expense_type.
                    intent.putExtra("id", v.getId());
                    intent.putExtra("title", getString(R.string.title_select_expense_type));
                    startActivityForResult(intent, 902);
                }
                break;

            case R.id.edit_wallet:
                if (wallets != null) {
                    intent = new Intent(this, AASelectParcelableItemActivity.class);
                    intent.putParcelableArrayListExtra("list", wallets);
                    intent.putExtra("value", walletInput.getText().toString());
                    intent.putExtra("id", R.id.edit_wallet);
                    intent.putExtra("title", getString(R.string.title_select_wallet));
                    startActivityForResult(intent, 902);
                }
                break;
            case R.id.edit_currency:
                if (currencies != null) {
                    intent = new Intent(this, AASelectParcelableItemActivity.class);
                    intent.putParcelableArrayListExtra("list", currencies);
                    intent.putExtra("value", transaction.getCurrencyModel() == null ? currencyPickerInput.getText().toString() : transaction.getCurrencyModel().toString());
                    intent.putExtra("id", R.id.edit_currency);
                    intent.putExtra("title", getString(R.string.title_select_currency));
                    startActivityForResult(intent, 902);
                }
                break;
            // City selection answers on 903.
            case R.id.edit_city:
                intent = new Intent(this, SelectCityCountryTrActivity.class);
                startActivityForResult(intent, 903);
        }
    }


    @Override
    public void onConnected(Bundle bundle) {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Registers the refresh receiver, checks that a user is signed in, binds views, reads the
     * intent and wires listeners. loadIntentData runs after binding because it may write into the
     * amount field.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    // REFRESH Expense Lists refreshReceiver
    refreshReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // The dashboard refresh broadcast reloads wallets when none are loaded.
        if (wallets == null || wallets.size() == 0) {
            loadWallets();
        }
            // Types are reloaded only when loaded but empty; the cash type is then preselected
            // after 500 ms, or the type is cleared when there is none.
            if (expenseTypes != null && expenseTypes.size() == 0) {
                expenseTypes = null;
                loadTransactionTypes();
        final ExpenseType cashExpenseType = ExpenseType.getCashExpenseType(expenseTypes);

        if (cashExpenseType != null) {
          expenseTypeInput.setText(cashExpenseType.getName());
          if (cashExpenseType.isMulti_user()) {
            shareCheckBox.setVisibility(View.VISIBLE);
            isCompanyCard = true;
          } else {
            shareCheckBox.setVisibility(View.GONE);
            addUserLayout.setVisibility(View.GONE);
            isCompanyCard = false;
          }
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              setExpenseTypeAndRefresh(cashExpenseType, false);
            }
          }, 500);
        } else {
          expenseTypeInput.setText("");
            shareCheckBox.setVisibility(View.GONE);
            addUserLayout.setVisibility(View.GONE);
        }
            }

        // Extra fields are built here only when the "extra" fragment does not exist yet.
        List<ExtraFieldModel> fields = ((MelrodexApplication) getApplication()).getExtraFields();

            if (fields == null || fields.size() <= 0) {
                try {

                    ExtraFieldsFragment fragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
                    if (fragment != null) {
                        return;
                    }

                    invalidateOptionsMenu();

                    if (fields.size() > 0) {

                        expenseAllowed = true;
                        initExtraFields();
                        showExtraFields();
                        populateExtraFields(null);

                    }

                } catch (Exception e) {

                }
            }
        }
    };
    // Registered before the login check; onDestroy unregisters it even when the screen finishes at
    // once.
    LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("in.melrodex.MESSAGE_DASHBOARDAPI"));

    // A missing "melrodex-cid" preference means no signed-in user, and the screen closes with a
    // message.
    String uid = prefs.getString("melrodex-cid", null);
        if (uid == null) {
            setSearchText(getResources().getString(R.string.User_not_logged_in));
            finish();
            return;
        }

        clientId = prefs.getString("melrodex-cid", null);
        // The action bar must exist; getSupportActionBar() is used without a null check.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        initLayout();
        // Captured before loadIntentData, which reads it.
        launchIntent = getIntent();

    TextView dateOnCreatedTimeZone = (TextView) findViewById(R.id.dateOnCreatedTimeZone);

        billPager = (ViewPager) findViewById(R.id.viewpager_bills);
        addBillButton = findViewById(R.id.image_add_bill);
        scrollView = (NestedScrollView) findViewById(R.id.scrollView);
        amountInput = findViewById(R.id.edit_amount);
        amountLayout = (TextInputLayout) findViewById(R.id.til_amount);
        merchantLayout = (TextInputLayout) findViewById(R.id.til_merchant);
        expenseTypeLayout = (TextInputLayout) findViewById(R.id.til_expense_type);
        expenseTypeInput = findViewById(R.id.edit_expense_type);
        walletLayout = (TextInputLayout) findViewById(R.id.til_wallet);
        walletInput = findViewById(R.id.edit_wallet);
        currencyLayout = (TextInputLayout) findViewById(R.id.til_currency);
        currencyPickerInput = findViewById(R.id.edit_currency);
        dateInputLayout = (TextInputLayout) findViewById(R.id.til_date);
        dateEdit = findViewById(R.id.edit_date);

        LinearLayout expressionsLayout = (LinearLayout) findViewById(R.id.ll_expressions);
        categoryLayout = (TextInputLayout) findViewById(R.id.til_category);
        categoryInput = findViewById(R.id.edit_category);
        descriptionLayout = (TextInputLayout) findViewById(R.id.til_description);
        descriptionInput = findViewById(R.id.edit_description);

        billsContainer = findViewById(R.id.fl_bills);
        conversionAmountLayout = (TextInputLayout) findViewById(R.id.til_conversion_amount);
        conversionAmountEdit = findViewById(R.id.edit_conversion_amount);
        TextView statusTextView = (TextView) findViewById(R.id.text_status);
        multiDayCheckBox = (CheckBox) findViewById(R.id.check_multiday);
        extraFieldsContainer = (LinearLayout) findViewById(R.id.ll_multi_day);
        fromDateInput = findViewById(R.id.edit_from);
        toDateField = findViewById(R.id.edit_to);

        payeeInput = findViewById(R.id.edit_merchant);

        shareCheckBox = findViewById(R.id.sharedExpenseCheckBox);
        shareUsersList = findViewById(R.id.sharedUsersRecyclerView);
        addUserLayout = findViewById(R.id.addUserRL);
        addUserTextView  = findViewById(R.id.addUserTextView);

        shareUsers = new ArrayList<>();
        acceptSharedExpenseButton = findViewById(R.id.accept_shared_expense_Btn);
        declineSharedExpenseButton = findViewById(R.id.decline_shared_expense_Btn);

        contentLayout = findViewById(R.id.ll_shared_expense_acpt_dcln);

        // Must run after the share views are bound above and before any transaction is loaded.
        initSharedExpenseViews();

        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Each amount edit redistributes shares and pushes "currency_amount" into the
                // txn_type, category and extra fragments.
                distributeShareAmount(String.valueOf(editable));

                // An empty amount is not pushed, so fragments keep the last non-empty value.
                if(!String.valueOf(editable).isEmpty()){
                    ExtraFieldsFragment txnTypeFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");

                    if (txnTypeFragment != null) {
                        txnTypeFragment.setFieldValue("currency_amount", String.valueOf(editable));
                    }

                    ExtraFieldsFragment categoryFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("category");

                    if (categoryFragment != null) {
                        categoryFragment.setFieldValue("currency_amount", String.valueOf(editable));
                    }

                    ExtraFieldsFragment extraFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");

                    if (extraFragment != null) {
                        extraFragment.setFieldValue("currency_amount", String.valueOf(editable));
                    }
                }
            }
        });



        cityLayout = (TextInputLayout) findViewById(R.id.til_city);
        cityField = findViewById(R.id.edit_city);
        transactionIdLayout = (TextInputLayout) findViewById(R.id.til_transaction_id);
        transactionIdInput = findViewById(R.id.edit_transaction_id);


        // New expenses hide the transaction id row; other subclasses and this class show it.
        if (this instanceof AddExpenseActivity) {
            transactionIdLayout.setVisibility(View.GONE);

        } else {
            transactionIdLayout.setVisibility(View.VISIBLE);
        }

        // Reads the launch extras now that the views exist.
        loadIntentData(savedInstanceState);

        // Both amount fields use the same DecimalDigitsFilter limits.
        amountInput.setFilters(new InputFilter[]{new DecimalDigitsFilter(8, 3)});

        conversionAmountEdit.setFilters(new InputFilter[]{new DecimalDigitsFilter(8, 3)});

        walletInput.setOnClickListener(this);
        dateEdit.setOnClickListener(this);
        categoryInput.setOnClickListener(this);
        currencyPickerInput.setOnClickListener(this);
        fromDateInput.setOnClickListener(this);
        toDateField.setOnClickListener(this);
        cityField.setOnClickListener(this);
        expenseTypeInput.setOnClickListener(this);

    // Flex key "91" hides wallet selection.
    if(AppUtils.isFlexHidden("91")){
            walletLayout.setVisibility(View.GONE);
    }


        // Unticking hides the date fields and clears both bounds, so validateFields sends no
        // range.
        multiDayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    extraFieldsContainer.setVisibility(View.VISIBLE);
                } else {
                    // The text is cleared before the bounds are nulled.
                    extraFieldsContainer.setVisibility(View.GONE);
                    fromDateInput.setText("");
                    toDateField.setText("");
                    fromDate = null;
                    toDate = null;
                }
            }
        });

    }
    /**
     * Request codes shared between the launches and their result handlers; each value must stay
     * the same on both sides.
     */
    private static final int REQUEST_SPLIT = 83;
    private static final int REQUEST_COPY = 201;
    private static final int REQUEST_DISPUTE = 202;
    /**
     * Used both as the conversion request's code and as its branch in onItemChanged.
     */
    private static final int REQUEST_CONVERSION = 190;
    /**
     * Used only as an ActionDialog id.
     */
    private static final int REQUEST_DELETE = 89;
    protected String expenseId;
    /**
     * While false, the done action refuses to validate non-draft expenses and asks the user to
     * wait.
     */
    boolean billDownloaded = true;
    private MenuItem mi_done;

    GoogleApiClient mGoogleApiClient;
    private String currencyCode;
    boolean isCategoryEnabled = true;
    /**
     * Written into instance state under "openSelfAuto".
     */
    boolean isFirstUpdate = true;
    public TextInputEditText expenseProgramInput;



    /**
     * Builds the edit menu or the view menu. Item visibility comes from the possible-actions JSON
     * ("editable", "delete", "splitable", "copy", each false when missing), the dispute record,
     * the container type and the OCR-lite flag. In view mode it can switch straight into edit.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (editable) {
            getSupportActionBar().setTitle(MelrodexUtils.getFlexText("22", getString(R.string.activity_title_edit_expense)));

            getMenuInflater().inflate(R.menu.menu_edit_cash_expense, menu);
            mi_done = menu.findItem(R.id.action_done);
            MenuItem delete = menu.findItem(R.id.action_delete);
            MenuItem split = menu.findItem(R.id.action_split);
            MenuItem copy = menu.findItem(R.id.action_copy);
            MenuItem dispute = menu.findItem(R.id.action_dispute);
            int failColor = ContextCompat.getColor(this, R.color.status_fail);
            UiUtils.tintMenuItem(this, copy, 0);
            UiUtils.tintMenuItem(this, split, 0);
            UiUtils.tintMenuItem(this, delete, failColor);
            UiUtils.tintMenuItem(this, dispute, 0);
            // The MODE_REJECT answer stores these actions and rebuilds the menu, so a first pass
            // without them shows the default visibility.
            if (transaction.getExpensePossibleActions() != null) {
                try {
                    JSONObject object = new JSONObject(transaction.getExpensePossibleActions());
                    // This local shadows the field and controls only the done item.
                    boolean editable = MelrodexUtils.jsonBooleanOrDefault(object, "editable", false);
                    mi_done.setVisible(editable);
                    delete.setVisible(MelrodexUtils.jsonBooleanOrDefault(object, "delete", false));
                    split.setVisible(MelrodexUtils.jsonBooleanOrDefault(object, "splitable", false));
                    copy.setVisible(MelrodexUtils.jsonBooleanOrDefault(object, "copy", false));

                } catch (JSONException e) {

                }
            }

            // Disputable types show dispute when there is no dispute record (null or "{}") or its
            // status is "1"; other statuses hide it.
            if (transaction.getExpenseType() != null && transaction.getExpenseType().isDisputable()) {
                String disute = transaction.getDispute();
                // The status must be present; display_status is read but not used.
                if (disute != null && !disute.equals("{}")) {
                    try {
                        JSONObject jsonDispute = new JSONObject(disute);
                        String displayStatus = MelrodexUtils.jsonStringOrNull(jsonDispute, "display_status");
                        String status = MelrodexUtils.jsonStringOrNull(jsonDispute, "status");

                        if (status.equals("1")) {
                            dispute.setVisible(true);
                        } else {
                            dispute.setVisible(false);
                        }

                    } catch (JSONException e) {

                    }
                } else {
                    dispute.setVisible(true);
                }
            }


            // Runs after the JSON step, so container type "2" hides split and copy whatever the
            // server actions say.
            if (containerType != null && containerType.equals("2")) {
                split.setVisible(false);
                copy.setVisible(false);
            }
            // OCR-lite launches hide split in both menus.
            if (getIntent().hasExtra("ocr_lite")) {
                split.setVisible(false);
            }
        } else {
            // View menu: delete starts hidden, and split, copy and dispute follow the same JSON
            // and dispute rules as in edit.
            getMenuInflater().inflate(R.menu.menu_expense, menu);
            final MenuItem edit = menu.findItem(R.id.action_edit);
            MenuItem delete = menu.findItem(R.id.action_delete);
            MenuItem split = menu.findItem(R.id.action_split);
            MenuItem copy = menu.findItem(R.id.action_copy);
            MenuItem dispute = menu.findItem(R.id.action_dispute);
            getSupportActionBar().setTitle(MelrodexUtils.getFlexText("21", getString(R.string.title_view_expense)));
            int failColor = ContextCompat.getColor(this, R.color.status_fail);
            UiUtils.tintMenuItem(this, copy, 0);
            UiUtils.tintMenuItem(this, split, 0);
            UiUtils.tintMenuItem(this, delete, failColor);
            UiUtils.tintMenuItem(this, dispute, 0);
            boolean itineraryEditable = false;
            // Hidden first so a missing or unparsable action list keeps delete off.
            delete.setVisible(false);
            if (transaction.getExpensePossibleActions() != null) {
                try {
                    JSONObject object = new JSONObject(transaction.getExpensePossibleActions());
                    itineraryEditable = MelrodexUtils.jsonBooleanOrDefault(object, "editable", false);
                    delete.setVisible(MelrodexUtils.jsonBooleanOrDefault(object, "delete", false));
                    split.setVisible(MelrodexUtils.jsonBooleanOrDefault(object, "splitable", false));
                    copy.setVisible(MelrodexUtils.jsonBooleanOrDefault(object, "copy", false));

                } catch (JSONException e) {

                }
            }

            if (transaction.getExpenseType() != null && transaction.getExpenseType().isDisputable()) {
                String disute = transaction.getDispute();
                if (disute != null && !disute.equals("{}")) {
                    try {
                        JSONObject jsonDispute = new JSONObject(disute);
                        String displayStatus = MelrodexUtils.jsonStringOrNull(jsonDispute, "display_status");
                        String status = MelrodexUtils.jsonStringOrNull(jsonDispute, "status");

                        if (status.equals("1")) {
                            dispute.setVisible(true);
                        } else {
                            dispute.setVisible(false);
                        }

                    } catch (JSONException e) {

                    }
                } else {
                    dispute.setVisible(true);
                }
            }


            if (containerType != null && containerType.equals("2")) {
                split.setVisible(false);
                copy.setVisible(false);
            }

            // OCR-lite launches also go straight into edit mode.
            if (getIntent().hasExtra("ocr_lite")) {
                split.setVisible(false);
                itineraryEditable = true;
            }


            // Switch straight into edit mode when the expense can be edited
            if (itineraryEditable && !isEditable) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onOptionsItemSelected(edit);
                    }
                }, 300);

            }
        }

        return true;
    }

    /**
     * Matches the registration in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregister the refresh receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }

    /**
     * ExpenseTextWatcher calls this after a watched field changes.
     */
    @Override
    public void onExpenseChanged(View v) {
        dataChanged = true;
    }

    /**
     * Handles the menu. Done validates, edit switches mode, split, copy and dispute open their
     * screens, and delete asks for confirmation. super runs for every item afterwards, including
     * home.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_done: {

                // Non-draft saves wait for bill downloads; draft saves validate at once.
                if (!getIntent().hasExtra("draftModel")) {
                    if (billDownloaded) {
                        validateFields();
                    } else {
                        Toast.makeText(this, "Please wait till your bill image is downloaded", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    validateFields();
                }
            }
            break;

            // Self auto-mileage types get the bottom bar to choose between editing the route and
            // the fields; other types enter edit mode directly.
            case R.id.action_edit:
                if (transaction.getExpenseType() != null && transaction.getExpenseType().isSelfAutoMileage()) {
                    setupExtraButtons();
                } else {
                    refreshExpenseView();
                }

                onResumeSync();

                break;

            case R.id.action_split: {
                Intent splitIntent = new Intent(this, SplitExpenseActivity.class);
                splitIntent.putExtra("id", transaction.getTxn_id());
                // True unless containerType is null and the user is not admin. For example,
                // containerType "2" with isAdmin false still sends true.
                splitIntent.putExtra("admin", !(containerType == null && !isAdmin));
                splitIntent.putExtra("extra_field_config", transaction.getExpenseType().getExtraFieldConfig());

                startActivityForResult(splitIntent, REQUEST_SPLIT);
            }
            break;

            case R.id.action_copy: {
                Intent addIntent = new Intent(this, AddExpenseActivity.class);
                addIntent.putExtra("shared_expenses", getSharedUsersJson());
                addIntent.putExtra("transaction_copy", transaction);
                startActivityForResult(addIntent, REQUEST_COPY);
            }
            break;

            // The confirmation answers through onPositiveClick with REQUEST_DELETE.
            case R.id.action_delete:

                ActionDialog dialog = new ActionDialog(this, REQUEST_DELETE, getResources()
                        .getString(R.string.hint_delete_confirm));
                break;

            // The dispute screen gets the txn id and the currency amount; a successful answer
            // closes this screen.
            case R.id.action_dispute: {

                Intent intent = new Intent(ExpenseActivity.this, SelectDisputeActivity.class);
                intent.putExtra("txn_id", transaction.getTxn_id());
                intent.putExtra("txn_amount", transaction.getCurrency_amount());
                startActivityForResult(intent, REQUEST_DISPUTE);
            }

            break;
            default:
                break;
        }
        // super still runs after the item is handled.
        return super.onOptionsItemSelected(item);
    }




    /**
     * A granted fine-location permission, or a result with no permissions at all, builds and
     * connects a location client. A denial shows an indefinite snackbar. Only the first permission
     * is checked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {

        // The switch matches only fine location; other permissions are ignored.
        if (permissions.length > 0) {
            switch (permissions[0]) {
                case Manifest.permission.ACCESS_FINE_LOCATION:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(
                                this);
                        builder.addConnectionCallbacks(this);
                        builder.addOnConnectionFailedListener(this);
                        builder.addApi(LocationServices.API);
                        mGoogleApiClient = builder.build();
                        mGoogleApiClient.connect();
                    } else {
                        showSnackbarWithAction(payeeInput, "Need location permission to auto generate merchant", Snackbar.LENGTH_INDEFINITE, R.color.error_color, R.string.hint_app);
                    }
                    break;
            }
        } else {
            // An empty permissions array is treated like a grant and connects the client.
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(
                    this);
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);
            builder.addApi(LocationServices.API);
            mGoogleApiClient = builder.build();
            mGoogleApiClient.connect();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(getClass().getSimpleName());
    }

    /**
     * Saves what loadIntentData restores ("transaction", "bills", "autoMileageCapturedValues")
     * and, through saveFragmentState, the "ef_<tag>" values that showExtraFieldFragment reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("transaction", transaction);
        outState.putParcelableArrayList("bills", bills);
        // "list" and "openSelfAuto" are written here, while loadIntentData reads back only the
        // transaction, the bills and the trip values.
        outState.putParcelableArrayList("list", (ArrayList<? extends Parcelable>) shareUsers);
        outState.putBoolean("openSelfAuto", isCategoryEnabled);
        outState.putString("autoMileageCapturedValues", autoMileageValues);

        // Also save fragment states
        saveFragmentState(outState);

        try {
            AppLogger.getInstance(this).log("savedInstance->" + (transaction.getExpenseType() == null ? "null" : transaction.getExpenseType().getName()), AppLogger.LogLevel.INFO, this);
        } catch (Exception e) {

        }
    }

    /**
     * Builds a fragment's fields and refreshes them after one second. A null list returns before
     * the container is touched, and an empty list hides the container.
     */
    protected void populateFieldLayout(int layoutId, final String tag, final String fieldKey, ArrayList<ExtraFieldModel> fields, final boolean enabled) {
        LinearLayout intermediateLayout = (LinearLayout) findViewById(layoutId);

        // Visibility is set before the fragment lookup, so a container shows even when its
        // fragment is missing.
        if (fields != null) {
            intermediateLayout.setVisibility(fields.size() > 0 ? View.VISIBLE : View.GONE);
        } else {
            return;
        }

        // The list is sorted in place by INDEX_ORDER, so the shared map's list changes order too.
        java.util.Collections.sort(fields, ExtraFieldModel.INDEX_ORDER);

        final ExtraFieldsFragment extraFieldsFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag(tag);

        if (extraFieldsFragment != null) {
            // The expression fragment refreshes with "txn_type" as its source, gets the amount
            // expression and then loads the saved expression values.
            final boolean expressionLayout = tag.equals("expression");
            extraFieldsFragment.buildFields(fields);
            if (expressionLayout) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        extraFieldsFragment.refreshFieldView(null, fieldKey, "txn_type", enabled);
                        if (tag.equals("expression")) {
                            extraFieldsFragment.setExpression(amountExpression);
                        }
                        populateExtraFields("expression");
                    }
                }, 1000);
            } else {
                // Other tags refresh with their own tag; only "txn_type" also gets the amount
                // expression.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (tag.equals("txn_type")) {
                            extraFieldsFragment.setExpression(amountExpression);
                        }
                        extraFieldsFragment.refreshFieldView(null, fieldKey, tag, enabled);
                        // Draft launches load saved values for this tag once its fields exist.
                        if (getIntent().hasExtra("draftId")) {
                            populateExtraFields(tag);
                        }
                    }
                }, 1000);
            }
        }
    }

    /**
     * Supplies a native field's current text to an expression under the name param. Empty text
     * leaves the variable unset.
     */
    @Override
    public void onConcatEvaluated(JexlContext jexl, String param, String expression) {
        String value;
        // category_id and txn_date come from the shown text, meaning the category label and the
        // formatted date, not stored ids or timestamps.
        if (expression.equals("payee_merchant")) {
            value = payeeInput.getText().toString();
            if (value.isEmpty()) {
                return;
            }
        } else if (expression.equals("amount")) {
            value = amountInput.getText().toString();
            if (value.isEmpty()) {
                return;
            }
        } else if (expression.equals("category_id")) {
            value = categoryInput.getText().toString();
            if (value.isEmpty()) {
                return;
            }
        } else if (expression.equals("txn_date")) {
            value = dateEdit.getText().toString();
            if (value.isEmpty()) {
                return;
            }
        } else if (expression.equals("description")) {
            value = descriptionInput.getText().toString();
            if (value.isEmpty()) {
                return;
            }
        } else return;

        // Unknown names return above without setting anything.
        jexl.set(param, value);
    }

    // Save all extra field fragment states
    public void saveFragmentState(Bundle outState) {
        // Save txn_type fragment state
        ExtraFieldsFragment txnTypeFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
        // Only slot [1], the values JSON, is saved for each fragment.
        if (txnTypeFragment != null) {
            String[] fieldValues = txnTypeFragment.collectFieldValues();
            outState.putString("ef_txn_type", fieldValues[1]);
        }

        // Save extra fragment state
        ExtraFieldsFragment extraFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
        if (extraFragment != null) {
            String[] fieldValues = extraFragment.collectFieldValues();
            outState.putString("ef_extra", fieldValues[1]);
        }

        // Save category fragment state
        ExtraFieldsFragment categoryFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("category");
        if (categoryFragment != null) {
            String[] fieldValues = categoryFragment.collectFieldValues();
            outState.putString("ef_category", fieldValues[1]);
        }
    }

    /**
     * The id list must exist before filterHiddenFields reads it, which is why
     * collectAutoMileageFieldIds runs first.
     */
    protected void loadDependentFields() {
        collectAutoMileageFieldIds(expenseTypes);

        // Fields filled by auto-mileage trips are hidden before grouping.
        ArrayList<ExtraFieldModel> customFields = filterHiddenFields(extraFields);

        extraFieldsByType = ExtraFieldModel.getNativeDependentMap(customFields);

        // Expression operands then move from the category group into txn_type.
        sortExtraFieldsByExpression(expenseTypes, extraFieldsByType);
    }

    /**
     * Has no body here; setExpenseTypeAndRefresh calls it before rebuilding the menu.
     */
    public void emptyHook() {

    }



    /**
     * Returns true when a converted amount must be entered: the type is not auto-amount and the
     * currency is not the org default. Otherwise the field is hidden and validateFields copies the
     * amount.
     */
    protected boolean updateCurrencyLayoutVisibility() {
        if (transaction.getExpenseType() != null && !transaction.getExpenseType().isAutoAmount()) {
            if (transaction.getCurrencyModel() != null && !transaction.getCurrencyModel().isDefaultCurrency()) {
                conversionAmountLayout.setVisibility(View.VISIBLE);
                return true;
            } else {
                conversionAmountLayout.setVisibility(View.GONE);
            }
        } else {
            conversionAmountLayout.setVisibility(View.GONE);
        }
        return false;
    }

    /**
     * A foreign currency requests its rate with REQUEST_CONVERSION; its answer stores the rate and
     * calls updateConversionRate. Default or null currencies update the rate line directly, which
     * hides it.
     */
    protected void onCurrencySelected(CurrencyModel currency) {
        if (currency != null && !currency.isDefaultCurrency()) {
            CurrencyConversionRequest2 request = new CurrencyConversionRequest2(this, currency.getCode(), REQUEST_CONVERSION);
        } else {
            updateConversionRate(currency);
        }
    }

    /**
     * Re-applies stored trip values after the fragments are populated, so restored or refreshed
     * fields show them again.
     */
    protected void applyAutoMileageConfig() {
        if(autoMileageValues != null) {
            AppLogger.getInstance(this).log("txn type: " + transaction.getExpenseType().getName(), AppLogger.LogLevel.INFO, this);
            AppLogger.getInstance(this).log("txn config: " + transaction.getExpenseType().getAutoMileageConfig(), AppLogger.LogLevel.INFO, this);
            AppLogger.getInstance(this).log("txn config: " + transaction.getExpenseType().getSelfAutoMileageConfig(), AppLogger.LogLevel.INFO, this);

            try {
                AppLogger.getInstance(this).log("RouteTracker value called again: " + autoMileageValues, AppLogger.LogLevel.INFO, this);
                JSONObject result = new JSONObject(autoMileageValues);
                // Self auto-mileage types keep their config as JSON text; other types give it as
                // an object.
                JSONObject config = transaction.getExpenseType().isSelfAutoMileage() ? new JSONObject
                        (transaction.getExpenseType().getSelfAutoMileageConfig()) : transaction.getExpenseType().getAutoMileageConfig();
                applyTripValues(config, result);
            } catch (JSONException e) {

            }
        }
    }
    private boolean statusFlag;
    /**
     * Holds the same smart-scan response as configJson; it is passed to applyNativeFieldConfig.
     */
    JSONObject fieldsConfig;
    private LinearLayout containerLayout;
    protected TextInputEditText currencyInput;
    private List<String> idList;
    /**
     * onItemChanged matches answers against these values: MODE_CREATE for the transaction-type
     * request, MODE_APPROVE for allowed types, MODE_REJECT for possible actions and MODE_SUBMIT
     * for a reload.
     */
    protected int MODE_CREATE = 1;
    protected int MODE_CLONE = 2;
    protected int MODE_APPROVE = 3;
    protected int MODE_REJECT = 4;
    protected int MODE_SUBMIT = 5;
    /**
     * Same value as requestCode; draft loads answer on it.
     */
    public int REQUEST_CODE = 56;

    /**
     * Handles every request answer by code. The first if-chain picks at most one branch, a second
     * chain follows, and codes 9 and 11 are checked afterwards on their own. Each branch casts
     * item to ApiResponse or TransactionHolder, so each request must send the type its branch
     * expects.
     */
    @Override
    public void onItemChanged(Object item, int requestCode) {

        // Submit answer (39). The message is toasted, and 200 returns the saved transaction to the
        // caller.
        if (requestCode == 39) {
            ApiResponse apiResponse = ((TransactionHolder) item).getResult();

            UiUtils.showToast(this, apiResponse.getMessage());
            // Other statuses check whether the transaction's currency and wallet are still known,
            // and log details when they are not.
            if (apiResponse.getStatusCode() == 200) {
                handleEditSuccess(apiResponse);
            } else {
                try {
                    // Reports a currency (arg1 == 0) or wallet (arg2 == 0) that could not be matched
                    Handler changePositiveHandler = new Handler() {
                        @Override
                        public void handleMessage(Message alertData) {
                            // what 1 signals a finished check. arg1 0 logs the currency details
                            // and arg2 0 the wallet details, each as an analytics event and an
                            // error log.
                            if (alertData.what == 1) {
                                if (alertData.arg1 == 0) {
                                    try {
                                        String currentTime = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
                                        Bundle firebaseBundle = new Bundle();
                                        String lastUpdatedAt = prefs.getString("currency_refresh_time", "not set");
                                        firebaseBundle.putString("currency_refresh_time", lastUpdatedAt);
                                        firebaseBundle.putString("current_time", currentTime);
                                        JSONArray currencyArray = new JSONArray();

                                        ArrayList<CurrencyModel> currencies = ((MelrodexApplication) getApplication()).getAllCurrencies();

                                        for (int i = 0; i < currencies.size(); i++) {
                                            JSONObject obj = new JSONObject();
                                            obj.put("curr_id", currencies.get(i).getCode());
                                            obj.put("curr_name", currencies.get(i).getName());
                                            currencyArray.put(obj);
                                        }
                                        firebaseBundle.putString("curr_list", currencyArray.toString());

                                        JSONObject currentTransactionCurrency = new JSONObject();
                                        currentTransactionCurrency.put("curr_id", transaction.getCurrencyModel().getCode());
                                        currentTransactionCurrency.put("curr_name", transaction.getCurrencyModel().getName());
                                        firebaseBundle.putString("current_currency", currentTransactionCurrency.toString());

                                        MelrodexApplication.analytics.logEvent("Currency_not_found", firebaseBundle);

                                        JSONObject logObject = new JSONObject();
                                        logObject.put("currency_refresh_time", lastUpdatedAt);
                                        logObject.put("current_time", currentTime);
                                        logObject.put("currency_list", currencyArray.toString());
                                        logObject.put("current_currency", currentTransactionCurrency.toString());

                                        AppLogger.getInstance(ExpenseActivity.this).log(
                                                "currency_not_found: " + logObject.toString(),
                                                AppLogger.LogLevel.ERROR,
                                                getClass().getSimpleName()
                                        );
                                    } catch (Exception e) {
                                        Bundle firebaseBundle = new Bundle();
                                        firebaseBundle.putString("exception_message", e.getMessage());
                                        MelrodexApplication.analytics.logEvent("currency_not_found_log_crash", firebaseBundle);
                                        AppLogger.getInstance(ExpenseActivity.this).log("CurrencyMismatchException: " + MelrodexUtils.getExceptionStackTrace(e), AppLogger.LogLevel.ERROR, "ExpenseActivity");
                                    }
                                }
                                // A wallet mismatch is logged independently, so both can be
                                // reported for one failure.
                                if (alertData.arg2 == 0) {
                                    try {

                                        String currentTime = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
                                        Bundle firebaseBundle = new Bundle();
                                        String lastUpdatedAt = prefs.getString("wallet_refresh_time", "not set");
                                        firebaseBundle.putString("wallet_refresh_time", lastUpdatedAt);
                                        firebaseBundle.putString("current_time", currentTime);
                                        JSONArray walletsArray = new JSONArray();

                                        ArrayList<WalletModel> wallets = ((MelrodexApplication) getApplication()).getWallets();

                                        for (int i = 0; i < wallets.size(); i++) {
                                            JSONObject obj = new JSONObject();
                                            obj.put("wallet_id", wallets.get(i).getWallet_id());
                                            obj.put("wallet_name", wallets.get(i).getWallet_name());
                                            walletsArray.put(obj);
                                        }
                                        firebaseBundle.putString("wallets_list", walletsArray.toString());

                                        JSONObject currentTransactionWallet = new JSONObject();
                                        currentTransactionWallet.put("wallet_id", transaction.getWalletModel().getWallet_id());
                                        currentTransactionWallet.put("wallet_name", transaction.getWalletModel().getWallet_name());
                                        firebaseBundle.putString("current_wallet", currentTransactionWallet.toString());

                                        MelrodexApplication.analytics.logEvent("Wallet_not_found", firebaseBundle);

                                        JSONObject logObject = new JSONObject();
                                        logObject.put("wallet_refresh_time", lastUpdatedAt);
                                        logObject.put("current_time", currentTime);
                                        logObject.put("wallets_list", walletsArray.toString());
                                        logObject.put("current_wallet", currentTransactionWallet.toString());

                                        AppLogger.getInstance(ExpenseActivity.this).log(
                                                "wallet_not_found: " + logObject.toString(),
                                                AppLogger.LogLevel.ERROR,
                                                getClass().getSimpleName()
                                        );
                                    } catch (Exception e) {
                                        Bundle firebaseBundle = new Bundle();
                                        firebaseBundle.putString("exception_message", e.getMessage());
                                        MelrodexApplication.analytics.logEvent("wallet_not_found_log_crash", firebaseBundle);
                                        AppLogger.getInstance(ExpenseActivity.this).log("WalletMismatchException: " + MelrodexUtils.getExceptionStackTrace(e), AppLogger.LogLevel.ERROR, "ExpenseActivity");
                                    }
                                }
                            }
                        }
                    };

                    // The currency and wallet check only runs when there is no on-behalf-of user or
                    // when that user equals the signed-in user's melrodex_id. Expenses seen
                    // by someone else skip the check and its logging.
                    if (onBehalfOfUserId == null || onBehalfOfUserId.equals(prefs.getString("melrodex_id", ""))) {
                        MelrodexUtils.checkCurrencyAndWallet(transaction, this, changePositiveHandler);
                    }
                } catch (Exception ignored) {
                }
            }
        } else if (requestCode == 119) {// fetch transaction
            // Transaction fetch (119). A "txn_json" extra overrides the body and is used even on a
            // non-200 status.
            ApiResponse apiResponse = ((ApiResponse) item);
            // The order below matters: the transaction is parsed, then its bills and shares are
            // loaded before populateFields reads them.
            if (apiResponse.getStatusCode() == 200 || getIntent().hasExtra("txn_json")) {
                try {
                    JSONObject jObj;
                    if (!getIntent().hasExtra("txn_json")) {
                        jObj = new JSONObject(apiResponse.getResponseBody());
                    } else {
                        jObj = new JSONObject(getIntent().getStringExtra("txn_json"));
                    }
                    String json = MelrodexUtils.jsonStringOrNull(jObj, "transaction");
                    if (json != null) {
                        // Replacing the transaction here discards the empty placeholder made in
                        // loadIntentData.
                        transaction = TransactionParser.parseTransactionString(json);
                        loadTransaction(transaction.getTxn_id());
                        currencyAmount = transaction.getCurrency_amount();
                        loadBillUrls();
                        loadSharedUsers(transaction);
                        // A "bill_uri" extra adds one unsynced bill to both the url list and the
                        // bill list.
                        if (getIntent().hasExtra("bill_uri")) {
                            JSONArray billUrlsArr = new JSONArray(transaction.getBill_urls());
                            billUrlsArr.put(getIntent().getStringExtra("bill_uri"));
                            transaction.setBill_urls(billUrlsArr.toString());
                            BillModel billModel = new BillModel();
                            billModel.setSync(false);
                            billModel.setUrl(getIntent().getStringExtra("bill_uri"));
                            bills.add(billModel);
                        }
                        try {
                            // A NullPointerException while populating is swallowed so the rest of
                            // the setup still runs.
                            populateFields();
                        } catch (NullPointerException e) {
                        }

                        if (getIntent().hasExtra("draftModel")) {
                            refreshExpenseView();
                        }
                        if (transaction.getExpenseType().isSelfAutoMileage()) {
                            setupSelfAutoMileage();
                        }

                        // Change-tracking watchers are attached after 1 s, and validation watchers
                        // after 3 s.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                amountInput.addTextChangedListener(new ExpenseTextWatcher(ExpenseActivity.this, amountInput, transaction));
                                conversionAmountEdit.addTextChangedListener(new ExpenseTextWatcher(ExpenseActivity.this, conversionAmountEdit, transaction));
                                payeeInput.addTextChangedListener(new ExpenseTextWatcher(ExpenseActivity.this, payeeInput, transaction));
                                descriptionInput.addTextChangedListener(new ExpenseTextWatcher(ExpenseActivity.this, descriptionInput, transaction));
                            }
                        }, 1000);

                        // A failure attaching the validation watchers is reported to crash logging
                        // instead of stopping the screen.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    amountInput.addTextChangedListener(new AmountTextWatcher(ExpenseActivity.this, amountLayout, true));
                                    payeeInput.addTextChangedListener(new ExpenseTextWatcher(ExpenseActivity.this, merchantLayout));
                                    currencyPickerInput.addTextChangedListener(new ExpenseTextWatcher(ExpenseActivity.this, currencyLayout));
                                    walletInput.addTextChangedListener(new ExpenseTextWatcher(ExpenseActivity.this, walletLayout));
                                } catch (Exception e) {
                                    MelrodexUtils.logCrashlyticsEvent(Log.ERROR, logTag, "could not attach mandatory text watcher", ExpenseActivity.this);
                                    MelrodexUtils.logCrashlyticsException(e);
                                }
                            }
                        }, 3000);

                        // The extra field JSON comes from the response's top level, not from the
                        // parsed transaction.
                        String extraString = MelrodexUtils.jsonStringOrNull(jObj, "extra_field");
                        transaction.setExtra_field(extraString);

                        // With known field definitions the fragments are built here; otherwise
                        // refreshTransaction fetches them with code 31.
                        if (extraFields != null && extraFields.size() > 0) {
                            initExtraFields();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (extraFieldsByType != null) {
                                        ArrayList<ExtraFieldModel> extraFieldsCategory = extraFieldsByType.get("category");
                                        addExtraFieldViews(com.melrodex.android.v2.R.id.ll_ef_category, "category", transaction.getCategoryId(activity), extraFieldsCategory);
                                        ExtraFieldsFragment txnTypeFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
                                        if (txnTypeFragment != null)
                                            txnTypeFragment.applyDependentValue(null, transaction.getCategoryId(activity), "category");
                                    }
                                }
                            }, 500);

                            populateExtraFields(null);
                        } else {
                            // Offline, nothing is fetched and no extra fragments appear.
                            refreshTransaction();
                        }
                        JSONObject txnTypeJson;
                        try {
                            // The txn type id requests multi-day and native-field settings,
                            // answered on MODE_CREATE.
                            txnTypeJson = new JSONObject(transaction.getTxn_type());
                            String txnTypeId = MelrodexUtils.jsonStringOrNull(txnTypeJson, "id");
                            if (txnTypeId != null)
                                new TransactionTypeRequest(this, MODE_CREATE, txnTypeId);
                        } catch (JSONException e) {
                        }
                        // "attach_image" enters edit mode and opens the bill picker by clicking
                        // the bills container.
                        if (getIntent().getBooleanExtra("attach_image", false)) {
                            editable = true;
                            invalidateOptionsMenu();
                            billsContainer.setOnClickListener(this);
                            billsContainer.performClick();
                        }
                        // A null or empty transaction id leaves transactionIdInput as it is.
                        if (transaction != null && transaction.getTxn_id() != null && !transaction.getTxn_id().isEmpty())
                            transactionIdInput.setText("" + transaction.getTxn_id());
                    } else {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                } catch (JSONException je) {
                }
            } else {
                setSearchText(apiResponse.getMessage());
                setResult(RESULT_CANCELED);
                finish();
            }
        } else if (requestCode == MODE_CREATE) { //transaction type multi day

            // Transaction-type answer. "allow_multi_day_txn" defaults to true when missing.
            ApiResponse apiResponse = (ApiResponse) item;
            if (apiResponse.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(apiResponse.getResponseBody());
                    JSONObject obj = jsonObject.getJSONObject("transaction_type");
                    // The flag is stored on the expense type, so isMultiDayAllowed follows it.
                    boolean isMultiDay = MelrodexUtils.jsonBooleanOrTrue(obj, "allow_multi_day_txn");
                    transaction.getExpenseType().setMultiday(isMultiDay);


                    // Native field rules are applied after 500 ms, which places them after the 300
                    // ms type refresh started by populateFields.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            applyNativeFieldConfig(obj);
                        }
                    }, 500);
                    if (isMultiDay) {
                        showMultiDayDates();
                    }
                } catch (Exception e) {
                }
            }
        } else if (requestCode == 31) { // extra fields of the expense type
            // Extra field definitions (31). On success they are also stored on the application for
            // later screens and the refresh receiver.
            ApiResponse apiResponse = (ApiResponse) item;
            if (apiResponse.getStatusCode() == 200) {
                try {
                    expenseAllowed = true;
                    invalidateOptionsMenu();
                    extraFields = apiResponse.getExtraFields();
                    if (extraFields != null && extraFields.size() > 0) {
                        MelrodexUtils.logCrashlyticsEvent(Log.DEBUG, "GET_EXTRA_FIELD ", "setResultData : " + new Gson().toJson(apiResponse.getExtraFields()), this);
                        initExtraFields();
                        showExtraFields();
                        populateExtraFields(null);
                        MelrodexApplication app = (MelrodexApplication) getApplication();
                        // Stored only when the list is non-empty.
                        app.setExtraFields(apiResponse.getExtraFields());
                    }
                } catch (Exception e) {
                }
            }
        } else if (requestCode == 84) {
            // Split result (84): the response body and "splits" go back to the caller.
            ApiResponse apiResponse = (ApiResponse) item;
            setSearchText(apiResponse.getMessage());
            if (apiResponse.getStatusCode() == 200) {
                Intent intent = new Intent();
                intent.putExtra("transaction", apiResponse.getResponseBody());
                intent.putExtra("splits", "true");
                setResult(RESULT_OK, intent);
                finish();
            }
        } else if (requestCode == 88) {
            // Delete result (88). The detail holds an expense id that is unfiled from the bank SMS
            // store before finishing.
            ApiResponse apiResponse = (ApiResponse) item;
            setSearchText(apiResponse.getMessage());
            if (apiResponse.getStatusCode() == 200) {
                Intent intent = new Intent();
                intent.putExtra("delete", "true");
                String expenseId = apiResponse.getDetail();
                // A null detail skips the SMS store update.
                if (expenseId != null) {
                    new BankSmsDao(this).unfileExpense(expenseId);
                }
                setResult(RESULT_OK, intent);
                finish();
            }
        } else if (requestCode == 30) {// get currency list
            // Org currency list (30). The list is refilled in place, and non-card expenses pick
            // their currency again.
            ApiResponse apiResponse = (ApiResponse) item;
            if (apiResponse.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(apiResponse.getResponseBody());
                    JSONArray currencyArray = jsonObject.getJSONArray("currency_list");
                    JSONObject default_currency = jsonObject.getJSONObject("org_currency");
                    currencies.clear();
                    currencies.addAll(CurrencyModel.getOrgCurrencyList(currencyArray, default_currency));
                    // Card expenses keep the currency they came with.
                    if (!transaction.isCardExpense())
                        setCurrencyFromDefault();
                } catch (JSONException e) {
                    Log.e(logTag, Log.getStackTraceString(e));
                }
            }
        } else if (requestCode == REQUEST_CONVERSION) {// get currency conversion rate
            // Conversion rate (190). The rate is stored on the current currency model and the rate
            // line updated.
            ApiResponse apiResponse = (ApiResponse) item;
            if (apiResponse.getStatusCode() != 200) {
                setSearchText(apiResponse.getMessage());
            } else {

                try {
                    JSONObject jsonObject = new JSONObject(apiResponse.getResponseBody());
                    String conversionRate = MelrodexUtils.jsonStringOrNull(jsonObject, "conversion_rate");
                    transaction.getCurrencyModel().setExchangeRate(conversionRate);
                    updateConversionRate(transaction.getCurrencyModel());
                } catch (JSONException e) {
                    Log.e(logTag, Log.getStackTraceString(e));
                }
            }
        } else if (requestCode == 49) {
            // Expression field definitions (49), keyed by the type id in the response detail.
            ApiResponse apiResponse = (ApiResponse) item;
            if (apiResponse.getStatusCode() == 200) {
                try {

                    ArrayList<ExtraFieldModel> expressionArray = apiResponse.getExtraFields();
                    MelrodexUtils.logCrashlyticsEvent(Log.DEBUG, "GET_EXTRA_FIELD_ID ", "setResultData : " + new Gson().toJson(expressionArray), this);
                    if (extraFieldsByType != null) {
                        extraFieldsByType.put("expression", expressionArray);
                        addExtraFieldViews(com.melrodex.android.v2.R.id.ll_expressions, "expression", apiResponse.getDetail(), extraFieldsByType.get("expression"));

                    } else if (extraFields != null && extraFields.size() > 0) {
                        // Builds the grouped map first when it does not exist yet but definitions
                        // are loaded.
                        loadDependentFields();
                        if (extraFieldsByType != null) {
                            extraFieldsByType.put("expression", expressionArray);
                            addExtraFieldViews(com.melrodex.android.v2.R.id.ll_expressions, "expression", apiResponse.getDetail(), extraFieldsByType.get("expression"));
                        }
                    }
                } catch (Exception e) {
                }
            }
        } else if (requestCode == MODE_CLONE) { //cloning of the transaction
            // Clone answer: the body goes to onDataLoaded.
            ApiResponse apiResponse = (ApiResponse) item;
            if (apiResponse.getStatusCode() == 200) {
                String responseBody = apiResponse.getResponseBody();
                onDataLoaded(responseBody);
            }
        } else if (requestCode == 32) {// get wallet list
            // Wallets of another user (32). A failure closes the screen, since wallet selection
            // cannot work without them.
            ApiResponse apiResponse = (ApiResponse) item;
            if (apiResponse.getStatusCode() != 200) {
                setSearchText(apiResponse.getMessage());
                finish();
            } else {
                try {
                    JSONArray walletArray = new JSONArray(apiResponse.getResponseBody());
                    if (wallets == null) {
                        wallets = new ArrayList<>();
                    }
                    setWalletList(walletArray);

                    if (transaction.getWallet() != null) {
                        transaction.setWalletModel(WalletModel.getWalletModel(transaction.getWallet(), wallets));
                        if (transaction.getWalletModel() != null) {
                            walletInput.setText(transaction.getWalletModel().getWallet_name());
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

        // This second chain runs after the first, independent of which branch above matched.
        if (requestCode == 27) {
            if (((ApiResponse) item).getStatusCode() == 200) {
                onResultEmpty(item);
            }
        } else if (requestCode == 54) {
            ApiResponse apiResponse = (ApiResponse) item;
            setSearchText(apiResponse.getMessage());
            if (apiResponse.getStatusCode() == 200) {
                setResult(RESULT_OK);
                finish();
            }
        } else if (requestCode == 181) { //sync pending bills
            // Pending-bill sync (181): success starts the bill upload; failure shows the message
            // and dismisses any progress dialog.
            ApiResponse apiResponse = ((TransactionHolder) item).getResult();
            if (apiResponse.getStatusCode() == 200) {
                uploadUnsyncedBills();
            } else {
                setSearchText(apiResponse.getMessage());
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        } else if (requestCode == 182) { //get all bill urls
            // Bill url refresh (182). All bills now come from the server, so the session counter
            // starts again at 0.
            ApiResponse apiResponse = (ApiResponse) item;
            if (apiResponse.getStatusCode() == 200) {
                try {
                    JSONObject billsResponse = new JSONObject(apiResponse.getResponseBody());
                    JSONArray urls = billsResponse.getJSONArray("bill_urls");
                    transaction.setBill_urls(urls.toString());
                    loadBillUrls();
                    updateAttachmentViews();
                    // Reset after loadBillUrls so the limit counts only bills added from now on.
                    billCount = 0;
                } catch (JSONException e) {
                }
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
            setSearchText(apiResponse.getMessage());
        } else if (requestCode == 163) {
            // Update result (163). Success returns the current transaction and finishes.
            ApiResponse apiResponse = (ApiResponse) item;
            if (progressDialog != null)
                progressDialog.dismiss();
            if (apiResponse.getStatusCode() == 200) {
                setSearchText("Successfully updated");
                Intent data = new Intent();
                data.putExtra("transaction", transaction);
                setResult(RESULT_OK, data);
                finish();
                return;
            }
            setSearchText(apiResponse.getMessage());
        } else if (requestCode == 70) { //remove bill
            // Bill delete (70). The detail carries the removed bill's index, as sent by
            // AttachmentDelete.
            ApiResponse apiResponse = (ApiResponse) item;
            if (apiResponse.getStatusCode() == 200) {
                try {
                    // The index must still point at the same bill; a parse or range error skips
                    // the removal.
                    int billPosition = Integer.valueOf(((ApiResponse) item).getDetail());
                    bills.remove(billPosition);
                    updateAttachmentViews();
                    try {
                        JSONObject mainObject = new JSONObject(((ApiResponse) item).getResponseBody());
                        TransactionModelNew t = TransactionParser.parseTransactionString(mainObject.getString("transaction"));
                        Intent data = new Intent();
                        data.putExtra("transaction", t);
                        // OCR-lite launches do not return the updated transaction as a result.
                        if (!getIntent().hasExtra("ocr_lite")) {
                            setResult(RESULT_OK, data);
                        }
                    } catch (JSONException e) {
                    }
                } catch (Exception e) {
                }
            }
            // Trip-based saves skip the snackbar because several deletes may answer in a row.
            if (!getIntent().hasExtra("selfAuto")) {
                showSnackbar(amountInput, apiResponse.getMessage(), Snackbar.LENGTH_SHORT);
            }
        } else if (requestCode == MODE_APPROVE) { // received response of allowed transaction types
            // Allowed expense types (MODE_APPROVE). The list is replaced, auto-mileage ids
            // recollected, and the cash type preselected after 500 ms when present.
            ApiResponse apiResponse = (ApiResponse) item;
            if (apiResponse.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(apiResponse.getResponseBody());
                    JSONArray allowed_txn_type = jsonObject.getJSONArray("allowed_txn_type");

                    ArrayList<ExpenseType> allowedExpenseTypes;
                    // Draft flow keeps the report's type order.
                    if (isDraftFlow) {
                        allowedExpenseTypes = ExpenseType.getRepExpenseType(allowed_txn_type, expenseTypeOrder);
                    } else {
                        allowedExpenseTypes = ExpenseType.getRepExpenseType(allowed_txn_type);
                    }
                    expenseTypes.clear();
                    expenseTypes.addAll(allowedExpenseTypes);
                    collectAutoMileageFieldIds(expenseTypes);
                    // Without a cash type the picker is left empty and sharing hidden.
                    ExpenseType cashType = ExpenseType.getCashExpenseType(expenseTypes);
                    if (cashType != null) {
                        expenseTypeInput.setText(cashType.getName());
                        if (cashType.isMulti_user()) {
                            shareCheckBox.setVisibility(View.VISIBLE);
                            isCompanyCard = true;
                        } else {
                            shareCheckBox.setVisibility(View.GONE);
                            addUserLayout.setVisibility(View.GONE);
                            isCompanyCard = false;
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setExpenseTypeAndRefresh(cashType, false);
                            }
                        }, 500);
                    } else {
                        expenseTypeInput.setText("");
                        shareCheckBox.setVisibility(View.GONE);
                        addUserLayout.setVisibility(View.GONE);
                    }

                } catch (JSONException e) {
                }
            }
        } else if (requestCode == 188) {
            // Request-type field map (188) applied into the txn_type fragment.
            ApiResponse apiResponse = (ApiResponse) item;
            if (apiResponse.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(apiResponse.getResponseBody());
                    String applySubmissionMap = MelrodexUtils.jsonStringOrNull(jsonObject, "request_type_transaction_map");
                    ExtraFieldsFragment txnTypeFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
                    if (txnTypeFragment != null && applySubmissionMap != null) {
                        txnTypeFragment.applyFieldValues(applySubmissionMap);
                    }
                } catch (JSONException e) {
                }
            }
        } else if (requestCode == 12) {  //save the scanned receipt
            // Receipt save (12). A draft status of "D" (any case) finishes; otherwise
            // onDraftLoaded receives the model.
            ApiResponse apiResponse = (ApiResponse) item;
            Toast.makeText(this, apiResponse.getMessage(), Toast.LENGTH_SHORT).show();
            if (apiResponse.getStatusCode() == 200) {
                setResult(RESULT_OK);

                try {
                    JSONObject jsonObject = new JSONObject(apiResponse.getResponseBody());
                    DraftModel draftModel = DraftModel.getDraftModel(jsonObject.getJSONObject("receipt").toString());
                    // The receipt must carry a status.
                    if (draftModel.getStatus().equalsIgnoreCase("D")) {
                        finish();
                        return;
                    }
                    onDraftLoaded(draftModel);
                } catch (JSONException e) {
                    finish();
                }
            }
        } else if (requestCode == REQUEST_CODE) {
            // Draft load answer (56): toast, result code by status, and the screen closes either
            // way.
            ApiResponse apiResponse = (ApiResponse) item;
            Toast.makeText(this, apiResponse.getMessage(), Toast.LENGTH_SHORT).show();
            if (apiResponse.getStatusCode() == 200) {
                setResult(RESULT_OK);
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
        } else if (requestCode == MODE_REJECT) { // possible actions of the transaction
            // Possible actions (MODE_REJECT). The menu is rebuilt even on failure, so it reflects
            // the current state.
            ApiResponse apiResponse = (ApiResponse) item;
            if (apiResponse.getStatusCode() == 200) {
                String possibleActions = apiResponse.getResponseBody();
                transaction.setExpensePossibleActions(possibleActions);
            }
            invalidateOptionsMenu();
        } else if (requestCode == MODE_SUBMIT) { // reload transaction
            // Reload (MODE_SUBMIT): only the transaction object is replaced; views are not
            // refilled here.
            ApiResponse apiResponse = (ApiResponse) item;
            if (apiResponse.getStatusCode() == 200) {
                try {
                    // "txn_json" takes priority over the response body, as in the 119 branch.
                    String json = MelrodexUtils.jsonStringOrNull(!getIntent().hasExtra("txn_json")
                                    ? new JSONObject(apiResponse.getResponseBody())
                                    : new JSONObject(getIntent().getStringExtra("txn_json")),
                            "transaction");
                    if (json != null) {
                        transaction = TransactionParser.parseTransactionString(json);
                    }
                } catch (JSONException e) {
                }
            }
        } else if (requestCode == 6) {
            // Smart-scan details (6). The response is kept for showScanIssues and its native-field
            // rules applied.
            ApiResponse apiResponse = (ApiResponse) item;
            if (apiResponse.getStatusCode() == 200) {
                try {
                    // The config is kept on the field and handed to applyNativeFieldConfig from
                    // there; showScanIssues reads it as configJson.
                    configJson = fieldsConfig = new JSONObject(apiResponse.getResponseBody());
                    applyNativeFieldConfig(fieldsConfig);
                } catch (JSONException e) {
                }
            }
        } else if (requestCode == 101 && ((TransactionHolder) item).getResult().getStatusCode() == 200) {
            Toast.makeText(this, "Action Taken Successfully", Toast.LENGTH_SHORT).show();
            finish();
        }

        // Signed-in user info (9) becomes the creator entry used by the share list.
        if (requestCode == 9 && ((ApiResponse) item).getStatusCode() == 200) {
            creatorShare = new ShareUserModel();
            try {
                JSONObject responseObject = new JSONObject(((ApiResponse) item).getResponseBody());
                JSONObject userObject = responseObject.optJSONObject("user_info");
                creatorShare.setUser_id(MelrodexUtils.jsonStringOrNull(userObject, "melrodex_id"));
                creatorShare.setOrganisation(MelrodexUtils.jsonStringOrNull(userObject, "org_id"));
                creatorShare.setFirst_name(MelrodexUtils.jsonStringOrNull(userObject, "first_name"));
                creatorShare.setMiddle_name(MelrodexUtils.jsonStringOrNull(userObject, "middle_name"));
                creatorShare.setLast_name(MelrodexUtils.jsonStringOrNull(userObject, "last_name"));
            } catch (JSONException e) {
            }
        }
        // Category list (11). The default category is applied with its fields, and a category
        // matching draftReportId then overrides it.
        if (requestCode == 11) {
            ApiResponse apiResponse = (ApiResponse) item;
            if (apiResponse.getStatusCode() == 200) {
                try {
                    JSONObject responseObject = new JSONObject(apiResponse.getResponseBody());
                    JSONArray categoriesList = responseObject.getJSONArray("categories");
                    // An empty list only warns; default handling still runs.
                    if (categoriesList.length() == 0) {
                        MelrodexUtils.showToast(this, "No Category");
                    }
                    // "default_category" must exist; without "id" and "name" the category is set
                    // to an empty JSON object.
                    JSONObject defaultCategory = new JSONObject(apiResponse.getResponseBody()).getJSONObject("default_category");
                    if (defaultCategory.has("id") && defaultCategory.has("name")) {
                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("id", defaultCategory.getString("id"));
                            obj.put("name", defaultCategory.getString("name"));
                            transaction.setCategory(obj.toString());
                            categoryInput.setText(transaction.getCategoryText(activity));
                            if (extraFieldsByType != null) {
                                ArrayList<ExtraFieldModel> extraFieldsCategory = extraFieldsByType.get("category");
                                populateFieldLayout(com.melrodex.android.v2.R.id.ll_ef_category, "category", obj.getString("id"), extraFieldsCategory, true);
                                ExtraFieldsFragment extraFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
                                if (extraFragment != null)
                                    extraFragment.refreshAfterDelay(300L);
                                ExtraFieldsFragment txnTypeFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
                                if (txnTypeFragment != null)
                                    txnTypeFragment.applyDependentValue(null, obj.getString("id"), "category");
                            }
                        } catch (JSONException e) {
                        }

                    } else {
                        // An empty category still rebuilds the category fields with a null key,
                        // clearing earlier ones.
                        transaction.setCategory(new JSONObject().toString());
                        categoryInput.setText(transaction.getCategoryText(activity));
                        if (extraFieldsByType != null) {
                            populateFieldLayout(com.melrodex.android.v2.R.id.ll_ef_category, "category", null, extraFieldsByType.get("category"), true);
                            ExtraFieldsFragment extraFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
                            if (extraFragment != null)
                                extraFragment.refreshAfterDelay(300L);
                            ExtraFieldsFragment txnTypeFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
                            if (txnTypeFragment != null)
                                txnTypeFragment.applyDependentValue(null, null, "category");
                        }
                    }
                    // preselect the category matching the draft report, if any
                    if (draftReportId != null && categoriesList != null) {
                        for (int i = 0; i < categoriesList.length(); i++) {
                            JSONObject category = categoriesList.optJSONObject(i);
                            String categoryId = category.optString("id");
                            String categoryName = category.optString("name");
                            if (categoryId.equals(draftReportId)) {
                                JSONObject obj = new JSONObject();
                                obj.put("id", categoryId);
                                obj.put("name", categoryName);
                                transaction.setCategory(obj.toString());
                                categoryInput.setText(transaction.getCategoryText(activity));
                                if (extraFieldsByType != null) {
                                    ArrayList<ExtraFieldModel> extraFieldsCategory = extraFieldsByType.get("category");
                                    populateFieldLayout(com.melrodex.android.v2.R.id.ll_ef_category, "category", obj.getString("id"), extraFieldsCategory, true);
                                    ExtraFieldsFragment extraFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
                                    if (extraFragment != null)
                                        extraFragment.refreshAfterDelay(300L);
                                    ExtraFieldsFragment txnTypeFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
                                    if (txnTypeFragment != null)
                                        txnTypeFragment.applyDependentValue(null, obj.getString("id"), "category");
                                }
                                break;
                            }
                        }
                    }
                } catch (JSONException e) {
                }

            } else {
                MelrodexUtils.showToast(this, apiResponse.getMessage());
            }
        }

    }

    protected String currentValue;
    private RelativeLayout expenseTypeContainer;
    BillPagerAdapter attachmentAdapter;

    /**
     * Returns the live expressionIds map, so changes made by applyExpenseType show through to
     * callers.
     */
    @Override
    public Map<String, String> getFieldValues() {
        return expressionIds;
    }

    /**
     * Requests the wallet's categories after 500 ms, once both wallet and expense type are set.
     */
    public void requestWalletExpenseType() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (transaction.getWalletModel() != null && transaction.getExpenseType() != null) {
                    new CategoryLoader(activity, 11, transaction.getWalletModel().getWallet_id(), transaction.getExpenseType().getId());
                }
            }
        }, 500);
    }
    /**
     * Writes trip values into the form according to the type's config. Each config key
     * ("Distance", "Bill Url", "Start Time", "End Time", "Start Location", "End Location", "Trip
     * Id", any case) names where its value goes: an extra field id in the txn_type and extra
     * fragments, or a native field by "path".
     */
    public void applyTripValues(JSONObject config,JSONObject values){
        autoMileageValues=values.toString();
        AppLogger.getInstance(ExpenseActivity.this).log("RouteTracker txn type: " + transaction.getExpenseType().getName(), AppLogger.LogLevel.INFO, ExpenseActivity.this);
        AppLogger.getInstance(ExpenseActivity.this).log("RouteTracker Config: " + config.toString(), AppLogger.LogLevel.INFO,  ExpenseActivity.this);
        AppLogger.getInstance(ExpenseActivity.this).log("Values : " + values.toString(), AppLogger.LogLevel.INFO,  ExpenseActivity.this);
        // Config keys are read in the config object's own order.
        Iterator<String> itrConfig = config.keys();

        while(itrConfig.hasNext()) {

            String key = itrConfig.next();
            JSONObject value = AppUtils.jsonObjectOrNull(config,key);

            // Distance has no native target, so only extra fields receive "trip_distance".
            if(key.equalsIgnoreCase("Distance")) {
                String field = AppUtils.jsonStringOrNull(value,"extra_field_id");
                String val = AppUtils.jsonStringOrNull(values,"trip_distance");
                ExtraFieldsFragment extraFieldsFragmentDependent = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
                setFragmentField(extraFieldsFragmentDependent, field, val);

                ExtraFieldsFragment extraFieldsFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
                setFragmentField(extraFieldsFragment, field, val);
            }
            else if(key.equalsIgnoreCase("Bill Url")) {
                // The bill is added only when the config gives a "path".
                if(AppUtils.jsonStringOrNull(value,"path")!=null){
                    final String url= AppUtils.jsonStringOrNull(values,"trip_url");
                        // Downloading runs on a background thread, since Android forbids network
                        // access on the main thread.
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    Bitmap bitmap = null;
                                    final BillModel bill = new BillModel();
                                // without the selfAuto extra the trip image is downloaded and stored locally
                                if(!getIntent().hasExtra("selfAuto")) {
                                     // Without "selfAuto", the trip image is downloaded and saved
                                     // as a JPEG at quality 100; with it, the url is kept as is.
                                     try (InputStream inputStream = new URL(url).openStream()) {
                                         bitmap = BitmapFactory.decodeStream(inputStream);
                                     }

                                    // The temp path comes from AppUtils with a "screenshot" prefix
                                    // and a ".jpg" suffix.
                                    String path = AppUtils.createTempImagePath(ExpenseActivity.this,"screenshot",".jpg");
                                    File imageFile = new File(path);
                                    try (OutputStream fOutputStream = new FileOutputStream(imageFile)) {
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOutputStream);
                                        fOutputStream.flush();
                                    }
                                    bill.setUrl(path);
                                }else{
                                    bill.setUrl(url);
                                }
                                    // List and pager changes must happen on the UI thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                bills.add(bill);
                                                attachmentAdapter.notifyDataSetChanged();
                                                updateAttachmentViews();
                                                // The pager moves to the new bill, the last page.
                                                billPager.setCurrentItem(bills.size()-1);
                                            }catch(Exception ex){

                                            }
                                        }
                                    });
                                }catch(Exception ex){

                                }
                            }
                        }).start();

                }

            }
            else if(key.equalsIgnoreCase("Start Time")) {
                // With path "txn_date", a non-empty start time other than "0" becomes the
                // timestamp and locks the date; without a path, the formatted time goes to the
                // extra field.
                String path = AppUtils.jsonStringOrNull(value,"path");
                String val = AppUtils.jsonStringOrNull(values,"start_time");
                try {
                    if (path != null) {
                        // "0" and empty values are skipped, so a missing start time does not
                        // overwrite the date.
                        if (path.equalsIgnoreCase("txn_date")&&!val.isEmpty()&&!val.equals("0")) {
                            transaction.setTimestamp(val);
                            dateInputLayout.setEnabled(false);
                            setTransactionDate();
                        }
                    } else {
                        String field = AppUtils.jsonStringOrNull(value,"extra_field_id");
                        // The value must be numeric milliseconds; otherwise the exception skips
                        // this key.
                        val = AppUtils.formatDateTime(Long.valueOf(val), null);

                        ExtraFieldsFragment extraFieldsFragmentDependent = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
                        setFragmentField(extraFieldsFragmentDependent, field, val);
                        ExtraFieldsFragment extraFieldsFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
                        setFragmentField(extraFieldsFragment, field, val);


                    }
                }catch(Exception ex){
                }
            }
            else if(key.equalsIgnoreCase("End Time")) {
                String path = AppUtils.jsonStringOrNull(value,"path");
                String val = AppUtils.jsonStringOrNull(values,"stop_time");

                try {
                    if (path != null) {
                        if (path.equalsIgnoreCase("txn_date")&&!val.isEmpty()&&!val.equals("0")) {
                            transaction.setTimestamp(val);
                            dateInputLayout.setEnabled(false);
                            setTransactionDate();
                        }
                    } else {
                        String field = AppUtils.jsonStringOrNull(value,"extra_field_id");
                        
                        val = AppUtils.formatDateTime(Long.valueOf(val), null);
                        
                        ExtraFieldsFragment extraFieldsFragmentDependent = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
                        setFragmentField(extraFieldsFragmentDependent, field, val);
                        ExtraFieldsFragment extraFieldsFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
                        setFragmentField(extraFieldsFragment, field, val);


                    }
                }catch(Exception ex){

                }
            }
            else if(key.equalsIgnoreCase("Start Location")) {
                // A path of "merchant_name" or "description" fills and locks that native field;
                // other paths are ignored. Without a path, the text goes to the extra field.
                String path = AppUtils.jsonStringOrNull(value,"path");
                String val = AppUtils.jsonStringOrNull(values,"start_position");

                if (path != null) {

                    // Locked fields stop the user changing a tracked location.
                    if (path.equalsIgnoreCase("merchant_name")) {
                        payeeInput.setText(val);
                        payeeInput.setEnabled(false);

                    } else if (path.equalsIgnoreCase("description"))  {

                        descriptionInput.setText(val);
                        descriptionInput.setEnabled(false);

                    }
                }
                else {
                    // The same extra field id is written in both fragments; one without it is
                    // skipped by setFragmentField.
                    String field = AppUtils.jsonStringOrNull(value,"extra_field_id");
                    ExtraFieldsFragment extraFieldsFragmentDependent = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
                    setFragmentField(extraFieldsFragmentDependent, field, val);
                    ExtraFieldsFragment extraFieldsFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
                    setFragmentField(extraFieldsFragment, field, val);
                }
            }
            else if(key.equalsIgnoreCase("End Location")) {
                String path = AppUtils.jsonStringOrNull(value,"path");
                String val = AppUtils.jsonStringOrNull(values,"stop_position");

                if (path != null) {

                    if (path.equalsIgnoreCase("merchant_name")) {
                        payeeInput.setText(val);
                        payeeInput.setEnabled(false);

                    } else if (path.equalsIgnoreCase("description"))  {

                        descriptionInput.setText(val);
                        descriptionInput.setEnabled(false);

                    }
                }
                else {
                    String field = AppUtils.jsonStringOrNull(value,"extra_field_id");
                    ExtraFieldsFragment extraFieldsFragmentDependent = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
                    setFragmentField(extraFieldsFragmentDependent, field, val);
                    ExtraFieldsFragment extraFieldsFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
                    setFragmentField(extraFieldsFragment, field, val);
                }
            }
            else if(key.equalsIgnoreCase("Trip Id")) {
                // The trip id goes only to extra fields here; the transaction's own trip id is set
                // after the loop.
                String val = AppUtils.jsonStringOrNull(values,"trip_id");
                String path =AppUtils.jsonStringOrNull(value,"extra_field_id") ;

                ExtraFieldsFragment extraFieldsFragmentDependent = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
                setFragmentField(extraFieldsFragmentDependent, path, val);
                ExtraFieldsFragment extraFieldsFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
                setFragmentField(extraFieldsFragment, path, val);

            }

        }


        // The trip id is stored on the transaction whenever the values carry one, whether or not
        // the config names it.
        String trip_id=AppUtils.jsonStringOrNull(values,"trip_id");
        if(trip_id!=null) {
            transaction.setTripId(trip_id);
        }
        // Rebuilds the route card so it shows the new metadata.
        setupSelfAutoMileage();
    }
    /**
     * Requests the transaction with this id under code 119; a null id does nothing.
     */
    public void startTripFetch(String trip_id){
        if(trip_id!=null){
            new TransactionByIdRequest(ExpenseActivity.this,119,trip_id);
        }
    }
    /**
     * Writes one field and swallows errors, so a field missing from one fragment does not stop the
     * other.
     */
    public void setFragmentField(ExtraFieldsFragment extraFieldsFragment,String fld_id,String val){
        if (extraFieldsFragment!=null){
            try {
                extraFieldsFragment.setFieldText(fld_id, val);
            } catch (Exception ex) {

            }
        }
    }
    @Override
    public void onPositiveClickAt(int INSTANCE, int ID) {

    }
    /**
     * Requests the transaction's possible actions with modeReject (4); the MODE_REJECT branch
     * stores them and rebuilds the menu.
     */
    public void loadTransaction(String transactionId) {
        if (transactionId != null) {
            new TransactionActionCallback2(this, transactionId, "transaction",transaction.getTrfId(),this,modeReject);
        }
    }
    /**
     * Refreshes the bill pager: counters, background, adapter and arrows. Bill controls are
     * refreshed after 300 ms.
     */
    protected void updateAttachmentViews() {

        View llPageContainer = findViewById(R.id.ll_pages);
        TextView tvPages = (TextView) findViewById(R.id.tv_count_attachments);
        TextView tvCurrPage = (TextView) findViewById(R.id.tv_attachment_number);
        // With bills, the counter shows "1 of N" again on each refresh, whatever page is current.
        if (bills.size() > 0) {
            billPager.setBackground(null);
            llPageContainer.setVisibility(View.VISIBLE);
            tvPages.setText(getString(R.string.text_attachments_count, bills.size()));
            tvCurrPage.setText(getString(R.string.text_attachments_number, 1, bills.size()));
        } else {
            billPager.setBackground(getResources().getDrawable(R.drawable.aa_add_bill_viewpager_background));
            llPageContainer.setVisibility(View.GONE);
        }
        // The adapter is created once, with canEditExpense() as it stands at that moment; later
        // calls only notify it.
        if (attachmentAdapter == null) {


            // Later edit-mode changes reach the adapter through setShowDelete in
            // updateTripControls.
            attachmentAdapter = new BillPagerAdapter(this, bills, canEditExpense());
            billPager.setAdapter(attachmentAdapter);

            ImageView prev = (ImageView) findViewById(R.id.button_left_nav);
            ImageView next = (ImageView) findViewById(R.id.button_right_nav);
            prev.setOnClickListener(this);
            next.setOnClickListener(this);

            billPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // The page index is zero-based, so the shown number is position + 1. On the second of
                    // four pages that gives 2 of 4.
                    tvCurrPage.setText(getString(R.string.text_attachments_number, position + 1, bills.size()));
                    showScanIssues();
                }

                @Override
                public void onPageSelected(int i) {
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }
            });

        } else {
            attachmentAdapter.notifyDataSetChanged();
        }

        // Deferred so the adapter exists before its delete controls are set.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateTripControls();
            }
        },300);
    }

    /**
     * Asks for extra field definitions (31) for the on-behalf-of user when that user differs from
     * the signed-in one.
     */
    protected void refreshTransaction() {
        if (NetworkUtil.isConnected(this)) {
            // An onBehalfOfUserId that differs from the stored "melrodex_id" is passed to the loader. A
            // null or equal value uses the default load. Nothing loads when offline.
            if (onBehalfOfUserId != null && !onBehalfOfUserId.equals(prefs.getString("melrodex_id", "")))
                new ExtraFieldLoader(this, "transaction", 31, onBehalfOfUserId);
            else
                new ExtraFieldLoader(this, "transaction", 31);
        }
    }
    /**
     * Shows bill controls in edit mode. The add button appears only when at least one bill exists,
     * while the container takes taps either way, and the adapter's delete icons follow edit state.
     */
    public void updateTripControls(){
        try {
            if (canEditExpense()) {
                // With no bills, tapping the empty container opens the picker instead of the add
                // button.
                if (bills.size() > 0) {
                    addBillButton.setVisibility(View.VISIBLE);
                } else {
                    addBillButton.setVisibility(View.GONE);
                }
                addBillButton.setOnClickListener(this);
                billsContainer.setOnClickListener(this);
                // Any exception, such as the adapter not existing yet, is reported to crash
                // logging.
                attachmentAdapter.setShowDelete(true);
            } else {
                addBillButton.setVisibility(View.GONE);
                attachmentAdapter.setShowDelete(false);
            }
            attachmentAdapter.notifyDataSetChanged();
        }catch (Exception ex){
            com.crashlytics.android.Crashlytics.logException(ex);
        }
    }}
