package com.melrodex.android.v2.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.f_2;
import com.google.android.gms.location.g_2;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.SharedExpenseUserAdapter;
import com.melrodex.android.v2.adapters.WaypointAdapter;
import com.melrodex.android.v2.fragments.ExtraFieldsFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.BillModel;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.ExpenseType;
import com.melrodex.models.ExtraFieldModel;
import com.melrodex.models.ShareUserModel;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.utils.ActionDialog;
import com.melrodex.utils.CustomDialogBuilder;
import com.melrodex.utils.ExpenseTextWatcher;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;
import app.callbacks.PositionHolder;
import app.callbacks.ItemChangeListener;
import app.callbacks.TagListener;
import app.core.common.logging.AppLogger;
import app.request.CurrencyConversionRequest2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.jexl2.JexlContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one expense in view or edit mode and builds its menu from the transaction's
 * possible-actions and dispute JSON. Many callback interfaces route field, dialog, location and
 * shared-user events back here.
 */
public class ExpenseActivity extends EverythingDotMe implements PositionHolder, ItemChangeListener,
        View.OnClickListener, ExtraFieldsFragment.ExtraFieldsListener, ExtraFieldsFragment.ExpressionCallback, ExpenseTextWatcher.ExpenseChangeListener, ExtraFieldsFragment.DependencyListener,
        ExtraFieldsFragment.FieldCallback, ActionDialog.DialogActivityListener, CustomDialogBuilder.DialogShowCallback, TagListener, f_2.b, f_2.c_2, WaypointAdapter.WaypointListener, SharedExpenseUserAdapter.SharedExpenseListener
{
    /**
     * Request codes tell apart the results that come back to this activity, so each must stay
     * unique among them.
     */
    private static final int REQUEST_SPLIT = 83;
    private static final int REQUEST_COPY = 201;
    private static final int REQUEST_DISPUTE = 202;
    private static final int REQUEST_CONVERSION = 190;
    private static final int REQUEST_DELETE = 89;

    protected TextInputEditText payeeInput;
    protected TextInputEditText amountInput2;
    private TextInputLayout amountLayout2;
    protected TextInputEditText exchangeRateInput;
    public TextInputEditText dateEdit;

    protected TransactionModelNew transaction;
    ArrayList<ExtraFieldModel> extraFields = new ArrayList<>();
    public ArrayList<ExpenseType> expenseTypes;
    protected String expenseId;
    public ArrayList<BillModel> bills;
    boolean dataChanged;
    boolean billDownloaded = true;
    private MenuItem mi_done;
    private boolean isAdmin;

    f_2 mGoogleApiClient;
    String categoryId;
    private String currencyCode;
    boolean isCategoryEnabled = true;
    public boolean isEditable;
    HashMap<String, ArrayList<ExtraFieldModel>> extraFieldsByType;
    boolean isFirstLoad = true;
    boolean isFirstUpdate = true;
    private String accessLevel;
    private List<ShareUserModel> shareUsers;
    BroadcastReceiver refreshReceiver;
    private TextView addUserTextView;

    private LinearLayout contentLayout;
    private Button acceptSharedExpenseButton;
    String autoMileageValues;
    protected TextInputLayout conversionAmountLayout;
    public TextInputEditText descriptionField2;
    public TextInputEditText categoryInput;
    public TextInputEditText expenseProgramInput;
    public boolean editable;



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The editable flag picks the edit menu and title; otherwise the view menu is inflated and
        // may switch itself into edit mode.
        if (editable) {
            getSupportActionBar().B(MelrodexUtils.getFlexText("22", getString(R.string.activity_title_edit_expense)));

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
            // Each action key defaults to false, so a key absent from the JSON hides its item. If
            // the string does not parse, items keep the visibility they already had.
            if (transaction.getExpensePossibleActions() != null) {
                try {
                    JSONObject object = new JSONObject(transaction.getExpensePossibleActions());
                    boolean editable = MelrodexUtils.jsonBooleanOrDefault(object, "editable", false);
                    mi_done.setVisible(editable);
                    delete.setVisible(MelrodexUtils.jsonBooleanOrDefault(object, "delete", false));
                    split.setVisible(MelrodexUtils.jsonBooleanOrDefault(object, "splitable", false));
                    copy.setVisible(MelrodexUtils.jsonBooleanOrDefault(object, "copy", false));

                } catch (JSONException e) {

                }
            }

            if (transaction.getExpenseType() != null && transaction.getExpenseType().isDisputable()) {
                String disute = transaction.getDispute();
                // No dispute on record (null or "{}") shows the dispute item. An existing dispute
                // shows it only while its status is "1". When the type is missing or not
                // disputable, the menu resource decides.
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


            // Runs after the JSON step, so access level "2" hides split and copy whatever the
            // server actions say.
            if (accessLevel != null && accessLevel.equals("2")) {
                split.setVisible(false);
                copy.setVisible(false);
            }
            if (getIntent().hasExtra("ocr_lite")) {
                split.setVisible(false);
            }
        } else {
            getMenuInflater().inflate(R.menu.menu_expense, menu);
            final MenuItem edit = menu.findItem(R.id.action_edit);
            MenuItem delete = menu.findItem(R.id.action_delete);
            MenuItem split = menu.findItem(R.id.action_split);
            MenuItem copy = menu.findItem(R.id.action_copy);
            MenuItem dispute = menu.findItem(R.id.action_dispute);
            getSupportActionBar().B(MelrodexUtils.getFlexText("21", getString(R.string.title_view_expense)));
            int failColor = ContextCompat.getColor(this, R.color.status_fail);
            UiUtils.tintMenuItem(this, copy, 0);
            UiUtils.tintMenuItem(this, split, 0);
            UiUtils.tintMenuItem(this, delete, failColor);
            UiUtils.tintMenuItem(this, dispute, 0);
            boolean itineraryEditable = false;
            // Hidden up front so delete stays hidden unless the actions JSON parses and says
            // delete is true.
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


            if (accessLevel != null && accessLevel.equals("2")) {
                split.setVisible(false);
                copy.setVisible(false);
            }

            // An ocr_lite launch forces the switch into edit mode even when the actions JSON does
            // not allow editing.
            if (getIntent().hasExtra("ocr_lite")) {
                split.setVisible(false);
                itineraryEditable = true;
            }


            // Switch straight into edit mode when the expense can be edited
            if (itineraryEditable && !isEditable) {
                // Re-enters onOptionsItemSelected with the edit item after 300 ms, and only while
                // isEditable is false.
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

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregister the refresh receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onExpenseChanged(View v) {
        dataChanged = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_done: {

                // The bill-download wait applies only to non-draft expenses. Drafts validate
                // straight away.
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

            case R.id.action_edit:
                if (transaction.getExpenseType() != null && transaction.getExpenseType().isSelfAutoMileage()) {
                    setupExtraButtons();
                } else {
                    refreshExpenseView();
                }

                // Runs after either edit path, so both the auto-mileage and the plain view resync
                // the same way.
                onResumeSync();

                break;

            case R.id.action_split: {
                Intent splitIntent = new Intent(this, SplitExpenseActivity.class);
                splitIntent.putExtra("id", transaction.getTxn_id());
                // True unless accessLevel is null and the user is not admin. For example,
                // accessLevel "2" with isAdmin false still sends true.
                splitIntent.putExtra("admin", !(accessLevel == null && !isAdmin));
                // This dereferences the expense type without a null check, unlike the menu code.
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

            case R.id.action_delete:

                ActionDialog dialog = new ActionDialog(this, REQUEST_DELETE, getResources()
                        .getString(R.string.hint_delete_confirm));
                break;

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
        // Every handled case also falls through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }




    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only the first permission and its matching grantResults[0] are examined. With an empty
        // permissions array, the client is built without checking any grant.
        if (permissions.length > 0) {
            switch (permissions[0]) {
                case Manifest.permission.ACCESS_FINE_LOCATION:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        f_2.a builder = new f_2.a(
                                this);
                        builder.b(this);
                        builder.c(this);
                        builder.a(g_2.a);
                        mGoogleApiClient = builder.d();
                        mGoogleApiClient.d();
                    } else {
                        // The indefinite snackbar stays until acted on, anchored to the payee
                        // field whose merchant needs the location.
                        showSnackbarWithAction(payeeInput, "Need location permission to auto generate merchant", Snackbar.LENGTH_INDEFINITE, R.color.error_color, R.string.hint_app);
                    }
                    break;
            }
        } else {
            f_2.a builder = new f_2.a(
                    this);
            builder.b(this);
            builder.c(this);
            builder.a(g_2.a);
            mGoogleApiClient = builder.d();
            mGoogleApiClient.d();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(getClass().getSimpleName());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Restoring code must read these same keys. Note that isCategoryEnabled goes under
        // "openSelfAuto".
        outState.putParcelable("transaction", transaction);
        outState.putParcelableArrayList("bills", bills);
        // The cast succeeds only if shareUsers is really an ArrayList. Its elements must be
        // Parcelable for the bundle to be written.
        outState.putParcelableArrayList("list", (ArrayList<? extends Parcelable>) shareUsers);
        outState.putBoolean("openSelfAuto", isCategoryEnabled);
        outState.putString("autoMileageCapturedValues", autoMileageValues);

        // Also save fragment states
        saveFragmentState(outState);

        // Logging is isolated so a failure there cannot stop the state from being saved.
        try {
            AppLogger.getInstance(this).log("savedInstance->" + (transaction.getExpenseType() == null ? "null" : transaction.getExpenseType().getName()), AppLogger.LogLevel.INFO, this);
        } catch (Exception e) {

        }
    }

    /**
     * Shows the container only when fields is non-empty. A null list returns without touching
     * visibility. The list is sorted in place, so the caller's list order changes too.
     */
    protected void populateFieldLayout(int layoutId, final String tag, final String fieldKey, ArrayList<ExtraFieldModel> fields, final boolean enabled) {
        LinearLayout intermediateLayout = (LinearLayout) findViewById(layoutId);

        if (fields != null) {
            intermediateLayout.setVisibility(fields.size() > 0 ? View.VISIBLE : View.GONE);
        } else {
            return;
        }

        java.util.Collections.sort(fields, ExtraFieldModel.INDEX_ORDER);

        // With no fragment under this tag, nothing is built or refreshed.
        final ExtraFieldsFragment extraFieldsFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag(tag);

        if (extraFieldsFragment != null) {
            // Work is deferred 1000 ms. The "expression" tag refreshes under the "txn_type" key
            // name, then sets the expression and fills expression values.
            final boolean expressionLayout = tag.equals("expression");
            extraFieldsFragment.buildFields(fields);
            if (expressionLayout) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        extraFieldsFragment.refreshFieldView(null, fieldKey, "txn_type", enabled);
                        if (tag.equals("expression")) {
                            extraFieldsFragment.setExpression(categoryId);
                        }
                        populateExtraFields("expression");
                    }
                }, 1000);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // For "txn_type" the expression is set before the refresh. Other tags only
                        // refresh.
                        if (tag.equals("txn_type")) {
                            extraFieldsFragment.setExpression(categoryId);
                        }
                        extraFieldsFragment.refreshFieldView(null, fieldKey, tag, enabled);
                        // Saved values are refilled only when the screen was opened with a
                        // draftId.
                        if (getIntent().hasExtra("draftId")) {
                            populateExtraFields(tag);
                        }
                    }
                }, 1000);
            }
        }
    }

    @Override
    public void onConcatEvaluated(JexlContext jexl, String param, String expression) {
        String value;
        if (expression.equals("payee_merchant")) {
            value = payeeInput.getText().toString();
            if (value.isEmpty()) {
                return;
            }
        } else if (expression.equals("amount")) {
            value = amountInput2.getText().toString();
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
            value = descriptionField2.getText().toString();
            if (value.isEmpty()) {
                return;
            }
        } else return;

        jexl.set(param, value);
    }

    // Save all extra field fragment states
    public void saveFragmentState(Bundle outState) {
        // Save txn_type fragment state
        ExtraFieldsFragment txnTypeFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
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
     * The order matters: ids are collected first, hidden fields dropped, and the dependency map
     * built before it is used to sort the types.
     */
    protected void loadDependentFields() {
        collectExtraFieldIds(expenseTypes);

        ArrayList<ExtraFieldModel> customFields = filterHiddenFields(extraFields);

        extraFieldsByType = ExtraFieldModel.getNativeDependentMap(customFields);

        sortExtraFieldsByExpression(expenseTypes, extraFieldsByType);
    }

    public void emptyHook() {

    }



    /**
     * Returns true only when the conversion layout is shown. That needs an expense type that is
     * not auto-amount and a non-default currency.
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
     * A non-default currency fetches a rate under REQUEST_CONVERSION. A null or default currency
     * updates the rate directly with that value.
     */
    protected void onCurrencySelected(CurrencyModel currency2) {
        if (currency2 != null && currency2.isDefaultCurrency() == false) {
            CurrencyConversionRequest2 request = new CurrencyConversionRequest2(this, currency2.getCode(), REQUEST_CONVERSION);
        } else {
            updateConversionRate(currency2);
        }
    }

    /**
     * Does nothing until trip values exist. The self auto-mileage config arrives as a string and
     * is parsed; the other config is already a JSONObject. A parse failure skips applying the
     * values.
     */
    protected void applyAutoMileageConfig() {
        if(autoMileageValues != null) {
            AppLogger.getInstance(this).log("txn type: " + transaction.getExpenseType().getName(), AppLogger.LogLevel.INFO, this);
            AppLogger.getInstance(this).log("txn config: " + transaction.getExpenseType().getAutoMileageConfig(), AppLogger.LogLevel.INFO, this);
            AppLogger.getInstance(this).log("txn config: " + transaction.getExpenseType().getSelfAutoMileageConfig(), AppLogger.LogLevel.INFO, this);

            try {
                AppLogger.getInstance(this).log("RouteTracker value called again: " + autoMileageValues, AppLogger.LogLevel.INFO, this);
                JSONObject result = new JSONObject(autoMileageValues);
                JSONObject config = transaction.getExpenseType().isSelfAutoMileage() ? new JSONObject
                        (transaction.getExpenseType().getSelfAutoMileageConfig()) : transaction.getExpenseType().getAutoMileageConfig();
                applyTripValues(config, result);
            } catch (JSONException e) {

            }
        }
    }


}
