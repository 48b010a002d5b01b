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
import app.request.SharedExpenseActionRequest;
import app.request.TransactionActionCallback;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpenseActivity extends EverythingDotMe implements PositionHolder, ItemChangeListener, View.OnClickListener, ExtraFieldsFragment.DependentFieldListener,
        ExtraFieldsFragment.ExpressionCallback, ExpenseTextWatcher.ExpenseChangeListener, ExtraFieldsFragment.DependencyListener, ExtraFieldsFragment.FieldCallback, ActionDialog.DialogActivityListener, CustomDialogBuilder.DialogShowCallback, TagListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, WaypointAdapter.WaypointListener, SharedExpenseUserAdapter.SharedExpenseListener {
    public String draftId;
    private TextInputEditText distanceEdit;
    private String presetAmount;
    HashMap<String, ArrayList<ExtraFieldModel>> extraFieldsByType;
    BillPagerAdapter billAdapter;
    private String presetCurrencyCode;
    ExpenseTypeSpinnerAdapter expenseTypeAdapter;
    private String requestorId;
    public boolean editable;
    private String walletId;
    public boolean isEditable;
    private List<String> expenseTypeOrder;
    private MenuItem doneMenuItem;
    private boolean takeAction;
    String accessLevel;
    boolean editMode;
    protected String purpose;
    private boolean isAdmin;
    String approvalFlow;
    private boolean editAllMode;
    String reportId;
    private String categoryName;
    String policyId;
    private String categoryId;
    GoogleApiClient googleApiClient;
    private boolean acceptOrDecline;
    private boolean dataChanged;
    protected String txnStatus;
    protected ViewPager billPager;
    protected View addBillButton;
    String configJson;
    protected View billsContainer;
    JSONObject configObject;
    protected TextInputEditText amountEdit;
    String autoMileageValues;
    protected TextInputLayout amountLayout;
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
    private List<ShareUserModel> shareUsers;
    public TextInputLayout conversionAmountLayout;
    private SharedExpenseUserAdapter shareAdapter;
    public TextInputEditText conversionAmountEdit;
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
    ArrayList<ExtraFieldModel> extraFields = new ArrayList<>();
    protected HashMap<String, String> expressionIds = new HashMap<>();
    boolean canEdit = true;
    protected boolean firstAmountUpdate = true;
    boolean isCurrencyEditable = true;
    public int selectedPosition = 0;
    /**
     * These mode codes run from 1 to 5 and must stay distinct from each other.
     */
    protected int modeCreate = 1;
    protected int modeClone = 2;
    protected int modeApprove = 3;
    protected int modeReject = 4;
    protected int modeSubmit = 5;
    boolean isFirstLoad = true;
    boolean autoDistribute = true;
    public int requestCode = 56;
    boolean amountEnabled = true;
    boolean categoryEnabled = true;
    boolean billEnabled = true;
    boolean currencyEnabled = true;
    boolean descriptionEnabled = true;
    boolean cityEnabled = true;
    public Boolean isCompanyCard = Boolean.FALSE;
    /**
     * Holds 0 in normal use. -1 makes the share check box listener skip its next check event.
     */
    private int shareCheckMode = 0;
    private String sharedExpenseGroupName = "";
    private String sharedTxnId = "";
    private boolean shareEditable = true;
    private boolean showShareOption = true;
    private boolean expenseTypeLocked = false;

    /**
     * Fields are locked only when the expense is both an admin-type expense and part of a report.
     * Nothing here re-enables them.
     */
    private void lockFieldsForReportTxn() {
        if (transaction.isAdminTypeExpense() && transaction.isReportTxn()) {
            amountEdit.setEnabled(false);
            amountLayout.setEnabled(false);
            currencyEdit.setEnabled(false);
            currencyLayout.setEnabled(false);
            conversionAmountEdit.setEnabled(false);
            conversionAmountLayout.setEnabled(false);
            payeeEdit.setEnabled(false);
            payeeLayout.setEnabled(false);
        }
    }

    // Collects the distinct extra field ids referenced by the auto mileage configs of the expense types
    private void collectAutoMileageFieldIds(ArrayList<ExpenseType> list) {
        // The list is replaced on each call, so it only holds ids from the latest set of types.
        // Only types with location detection are scanned.
        extraFieldIds = new ArrayList<>();
        for (ExpenseType type : list) {
            if (type.getLocation_detection() != null) {
                try {
                    JSONObject config = new JSONObject(type.getSelfAutoMileageConfig());
                    Iterator<String> iterator = config.keys();
                    while (iterator.hasNext()) {
                        JSONObject entry = config.optJSONObject(iterator.next());
                        // Entries that are not objects, or that have no extra_field_id, are
                        // skipped. A config that fails to parse drops only that type; ids already
                        // collected stay.
                        if (entry != null && entry.has("extra_field_id")) {
                            String fieldId = entry.optString("extra_field_id");
                            // Ids are compared without case, and the first spelling seen is kept.
                            // For example, "F1" then "f1" stores only "F1".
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

    private void loadSharedUsers(TransactionModelNew txn) {
        // Sharing stays editable only when the transaction has no shared users and the activity
        // was not opened with a "view_mode" extra.
        shareEditable = false;
        if (txn.getSharedExpenseUserModels().size() == 0) {
            if (!getIntent().hasExtra("view_mode")) {
                shareEditable = true;
            }
            shareCheckMode = 0;
            addUserLayout.setVisibility(8);
        }
        // With two or more shared users the amount is split among them, so the amount field is
        // locked. Exactly one user is handled like none: the share views are hidden.
        if (txn.getSharedExpenseUserModels().size() > 1) {
            shareUsersList.setVisibility(0);
            addUserLayout.setVisibility(0);
            addUserTextView.setVisibility(0);
            setShareCheckBoxState(false, true);
            amountEdit.setEnabled(false);
            amountLayout.setEnabled(false);
        } else {
            shareCheckBox.setVisibility(8);
            shareUsersList.setVisibility(8);
            addUserLayout.setVisibility(8);
        }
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
        // The share list is rebuilt before the adapter is set up and pending shares are checked,
        // so those steps see the new users.
        updateHeaderVisibility(true);
        setupShareList();
        checkPendingShares(shareUsers);
        updateShareVisibility();
    }

    private void initSharedExpenseViews() {
        shareEditable = true;
        new TransactionActionCallback(this, 9);
        shareCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            int adminMode = getIntent().hasExtra("admin") && getIntent().getBooleanExtra("admin", false) ? 1 : 0;
            if (isChecked) {
                String amountText = amountEdit.getText().toString().trim();
                // A mode of -1 makes the listener ignore this one check event and reset the mode
                // to 0, so the user picker is not opened. Any other value takes the normal path
                // below.
                if (shareCheckMode == -1) {
                    shareCheckMode = 0;
                } else {
                    shareCheckBox.setChecked(true);
                    // An empty amount is treated as 0 when it is passed to the share picker.
                    shareAmount = !amountText.isEmpty() ? Float.parseFloat(amountText) : 0.0F;
                    if (shareUsers == null) {
                        shareUsers = new ArrayList<>();
                    }
                    // In admin mode, checking the box does not open the user picker or show the
                    // add-user views.
                    if (adminMode == 0) {
                        Intent intent = new Intent(this, MultiUserSelectActivity.class);
                        intent.putParcelableArrayListExtra("shared_expenses_users_list", (ArrayList) shareUsers);
                        // The picker's result comes back with request code 944, and it carries the
                        // current share users as its starting list.
                        startActivityForResult(intent, 944);
                        addUserLayout.setVisibility(0);
                        addUserTextView.setVisibility(0);
                    }
                }
            } else if (!shareUsers.isEmpty()) {
                shareUsers.clear();
                shareAdapter.notifyDataSetChanged();
                addUserLayout.setVisibility(8);
            }
        });
        addUserLayout.setOnClickListener(view -> {
            int adminMode = getIntent().hasExtra("admin") && getIntent().getBooleanExtra("admin", false) ? 1 : 0;
            String amountText = amountEdit.getText().toString().trim();
            shareAmount = !amountText.isEmpty() ? Float.parseFloat(amountText) : 0.0F;
            if (adminMode == 0) {
                Intent intent = new Intent(this, MultiUserSelectActivity.class);
                intent.putParcelableArrayListExtra("shared_expenses_users_list", (ArrayList) shareUsers);
                startActivityForResult(intent, 944);
                addUserLayout.setVisibility(0);
                addUserTextView.setVisibility(0);
            }
        });
        // Tapping the text runs the same handler as tapping the add-user row.
        addUserTextView.setOnClickListener(view -> addUserLayout.callOnClick());
        acceptButton.setOnClickListener(view -> {
            // The key array is built by chaining appendKey from null. Accept and decline send the
            // same keys and differ only in the action code.
            String[] keys = appendKey("extra", appendKey("city", appendKey("category", appendKey("expression", appendKey("txn_type", null)))));
            new SharedExpenseActionRequest(baseActivity, this.sharedTxnId, "A", keys);
        });
        declineButton.setOnClickListener(view -> {
            String[] keys = appendKey("extra", appendKey("city", appendKey("category", appendKey("expression", appendKey("txn_type", null)))));
            new SharedExpenseActionRequest(baseActivity, this.sharedTxnId, "DE", keys);
        });
        ArrayList<ExpenseType> types = expenseTypes;
        // Auto mileage field ids are collected only once the expense types are loaded.
        if (types != null) {
            collectAutoMileageFieldIds(types);
        }
    }

    // Applies hide / mandatory flags of the native fields from the config, or resets them to optional
    private void applyNativeFieldConfig(JSONObject config) {
        if (MelrodexUtils.getBooleanValue(config, "config_native_field_status")) {
            JSONObject fieldConfig = MelrodexUtils.getJsonObject(config, "config_native_field");
            Iterator<String> iterator = fieldConfig.keys();
            while (iterator.hasNext()) {
                String fieldName = iterator.next();
                try {
                    JSONObject jsonObject = fieldConfig.getJSONObject(fieldName);
                    String hide = MelrodexUtils.getStringValue(jsonObject, "hide");
                    String mandatory = MelrodexUtils.getStringValue(jsonObject, "mandatory");
                    // Hide takes priority over mandatory. A hidden field has its text cleared and
                    // keeps whatever tag it had before.
                    if (hide.equalsIgnoreCase("yes")) {
                        EditText text;
                        if (fieldName.equals("payee_merchant")) {
                            payeeLayout.setVisibility(8);
                            text = payeeEdit;
                        } else if (fieldName.equals("description")) {
                            descriptionLayout.setVisibility(8);
                            text = descriptionEdit;
                        } else if (fieldName.equals("category")) {
                            categoryLayout.setVisibility(8);
                            text = categoryEdit;
                        } else {
                            // Only payee_merchant, description, category and city are handled; any
                            // other field name is skipped.
                            if (!fieldName.equals("city")) {
                                continue;
                            }
                            cityLayout.setVisibility(8);
                            text = cityEdit;
                        }
                        text.setText("");
                        continue;
                    }
                    LinearLayout layout;
                    Boolean isMandatory;
                    // A mandatory field gets "*" appended to its hint. The Boolean tag on its
                    // layout records whether it is mandatory.
                    if (mandatory.equalsIgnoreCase("yes")) {
                        if (fieldName.equals("payee_merchant")) {
                            payeeLayout.setVisibility(0);
                            payeeLayout.setHint(getString(com.melrodex.android.v2.R.string.hint_spent_at) + "*");
                            layout = payeeLayout;
                            isMandatory = Boolean.TRUE;
                        } else if (fieldName.equals("description")) {
                            descriptionLayout.setVisibility(0);
                            descriptionLayout.setHint(getString(com.melrodex.android.v2.R.string.hint_desc) + "*");
                            layout = descriptionLayout;
                            isMandatory = Boolean.TRUE;
                        } else if (fieldName.equals("category")) {
                            categoryLayout.setVisibility(0);
                            categoryLayout.setHint(getString(com.melrodex.android.v2.R.string.hint_category) + "*");
                            layout = categoryLayout;
                            isMandatory = Boolean.TRUE;
                        } else {
                            if (!fieldName.equals("city")) {
                                continue;
                            }
                            cityLayout.setVisibility(0);
                            cityLayout.setHint(getString(com.melrodex.android.v2.R.string.hint_city) + "*");
                            layout = cityLayout;
                            isMandatory = Boolean.TRUE;
                        }
                    } else if (fieldName.equals("payee_merchant")) {
                        payeeLayout.setVisibility(0);
                        payeeLayout.setHint(getString(com.melrodex.android.v2.R.string.hint_spent_at));
                        layout = payeeLayout;
                        isMandatory = Boolean.FALSE;
                    } else if (fieldName.equals("description")) {
                        descriptionLayout.setVisibility(0);
                        descriptionLayout.setHint(getString(com.melrodex.android.v2.R.string.hint_desc));
                        layout = descriptionLayout;
                        isMandatory = Boolean.FALSE;
                    } else if (fieldName.equals("category")) {
                        categoryLayout.setVisibility(0);
                        categoryLayout.setHint(getString(com.melrodex.android.v2.R.string.hint_category));
                        layout = categoryLayout;
                        isMandatory = Boolean.FALSE;
                    } else {
                        if (!fieldName.equals("city")) {
                            continue;
                        }
                        cityLayout.setVisibility(0);
                        cityLayout.setHint(getString(com.melrodex.android.v2.R.string.hint_city));
                        layout = cityLayout;
                        isMandatory = Boolean.FALSE;
                    }
                    layout.setTag(isMandatory);
                } catch (JSONException e) {
                    // an invalid field entry is skipped
                }
            }
        } else {
            // Without a native field config, all four fields are shown, with plain hints and
            // tagged as optional.
            payeeLayout.setVisibility(0);
            payeeLayout.setHint(getString(com.melrodex.android.v2.R.string.hint_spent_at));
            payeeLayout.setTag(Boolean.FALSE);
            descriptionLayout.setVisibility(0);
            descriptionLayout.setHint(getString(com.melrodex.android.v2.R.string.hint_desc));
            descriptionLayout.setTag(Boolean.FALSE);
            categoryLayout.setVisibility(0);
            categoryLayout.setHint(getString(com.melrodex.android.v2.R.string.hint_category));
            categoryLayout.setTag(Boolean.FALSE);
            cityLayout.setVisibility(0);
            cityLayout.setHint(getString(com.melrodex.android.v2.R.string.hint_city));
            cityLayout.setTag(Boolean.FALSE);
        }
    }

    // Orders the expense types by the preset order and preselects the first one with the preset amount and currency
    private void applyPresetExpenseType() {
        new ExpenseType();
        HashMap typesById = new HashMap<>();
        for (ExpenseType type : expenseTypes) {
            if (type != null) {
                typesById.put(type.getId(), type);
            }
        }
        ArrayList orderedTypes = new ArrayList<>();
        List<String> order = expenseTypeOrder;
        if (order != null) {
            // Types missing from the preset order are dropped. An order id with no matching type
            // adds a null entry in its place.
            for (String typeId : order) {
                orderedTypes.add((ExpenseType) typesById.get(typeId));
            }
            expenseTypes.clear();
            expenseTypes.addAll(orderedTypes);
        }
        ExpenseType type = expenseTypes.get(0);
        CurrencyModel currency = null;
        // A null here means the first id in the preset order matched no type. In that case the
        // no-type path below runs instead of selecting it.
        if (type != null) {
            // The preset currency code is stored even if no currency in the list has that code.
            transaction.setCurrency_alpha_code(presetCurrencyCode);
            expenseTypeEdit.setText(type.getName());
            transaction.setExpenseType(type);
            // With only one type there is nothing to choose, so the type field is locked.
            if (expenseTypes.size() == 1) {
                expenseTypeEdit.setEnabled(false);
            }
            // A non-empty preset amount is shown and locked against editing.
            if (!presetAmount.isEmpty()) {
                amountEdit.setText(presetAmount);
                amountEdit.setEnabled(false);
            }
            for (CurrencyModel candidate : currencies) {
                if (presetCurrencyCode.equals(candidate.getCode())) {
                    currency = candidate;
                    break;
                }
            }
            if (currency != null) {
                CurrencyModel selectedCurrency = currency;
                // Text and lock are applied 500 ms later, so anything that sets currencyEdit
                // before then is overwritten.
                new Handler().postDelayed(() -> {
                    currencyEdit.setText(selectedCurrency.getCurrencyText());
                    currencyEdit.setEnabled(false);
                }, 500L);
            }
            MenuItem item = doneMenuItem;
            // If the menu has not been created yet, the done item's visibility is not changed
            // here.
            if (item != null) {
                item.setVisible(true);
            }
            return;
        }
        Toast.makeText(this, "No Expense Type Configured", 0).show();
        CurrencyModel defaultCurrency = CurrencyModel.getDefaultCurrency(currencies);
        if (defaultCurrency != null) {
            new Handler().postDelayed(() -> {
                currencyEdit.setText(defaultCurrency.getCurrencyText());
                currencyEdit.setEnabled(true);
            }, 500L);
            // The alpha code is set at once, while the currency text appears only after the delay.
            // The currency stays editable because there is no preset type.
            transaction.setCurrency_alpha_code(defaultCurrency.getAlphaCode());
        }
        MenuItem item = doneMenuItem;
        if (item != null) {
            item.setVisible(false);
        }
        expenseTypeEdit.setText("");
        transaction.setExpenseType(null);
    }

    /**
     * Enabled state and check state are applied 500 ms later. Changing the check state fires the
     * checked-change listener, so checking the box this way opens the user picker unless
     * shareCheckMode is -1 at that moment.
     */
    private void setShareCheckBoxState(boolean enabled, boolean checked) {
        new Handler().postDelayed(() -> {
            shareCheckBox.setEnabled(enabled);
            shareCheckBox.setChecked(checked);
        }, 500L);
    }
}
