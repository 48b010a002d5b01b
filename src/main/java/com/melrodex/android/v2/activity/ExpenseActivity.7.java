package com.melrodex.android.v2.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.MelrodexApplication;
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
import com.melrodex.models.WalletModel;
import com.melrodex.utils.ActionDialog;
import com.melrodex.utils.AppUtils;
import com.melrodex.utils.CustomDialogBuilder;
import com.melrodex.utils.DecimalDigitsFilter;
import com.melrodex.utils.ExpenseTextWatcher;
import app.callbacks.ItemChangeListener;
import app.callbacks.PositionHolder;
import app.callbacks.TagListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared expense form screen: it binds the layout, loads intent data and routes clicks to the
 * category, expense type, wallet, currency, city, date and bill pickers. AddExpenseActivity is one
 * subclass and sees the transaction id field hidden.
 */
public class ExpenseActivity extends EverythingDotMe implements PositionHolder, ItemChangeListener, View.OnClickListener, ExtraFieldsFragment.ExtraFieldsListener, ExtraFieldsFragment.ExpressionCallback, ExpenseTextWatcher.ExpenseChangeListener, ExtraFieldsFragment.DependencyListener, ExtraFieldsFragment.FieldCallback, ActionDialog.DialogActivityListener, CustomDialogBuilder.DialogShowCallback, TagListener, GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, WaypointAdapter.WaypointListener, SharedExpenseUserAdapter.SharedExpenseListener {

  public ArrayList<ExpenseType> expenseTypes;

    BroadcastReceiver refreshReceiver;

    boolean canEdit = true;

    boolean isFirstLoad = true;

    public NestedScrollView scrollView;

    public TextInputEditText descriptionField2;

    protected ViewPager billPager;

    protected View addBillButton;

    protected View billsContainer;

    protected TextInputLayout cityLayout;

    protected TextInputEditText cityField;

    protected TextInputEditText conversionAmountEdit;
    protected TextInputEditText amountInput2;
    protected TextInputEditText exchangeRateInput;
    protected TextInputEditText fromDateInput;

    protected CheckBox multiDayCheckBox;

    protected String pendingValue;
    /**
     * Set when the form is edited; onBackPressed uses it to decide whether to warn about unsaved
     * changes.
     */
    boolean dataChanged;

    public boolean editable;

    protected TextInputLayout amountLayout;
    protected TextInputLayout merchantLayout;

    public TextInputLayout dateInputLayout;

    public TextInputLayout categoryLayout;

    public TextInputLayout descriptionLayout;
    private TextInputLayout amountLayout2;

    protected TransactionModelNew transaction;

    public ArrayList<BillModel> bills;

    protected TextInputLayout conversionAmountLayout;


    public Boolean isCompanyCard = false;
    private String clientId="";
    private String extraValue = "";
    private boolean allowRefresh = true;
    protected TextInputEditText payeeInput;

    public TextInputLayout currencyLayout;

    public TextInputLayout walletLayout;

    public TextInputLayout expenseTypeLayout;
    public TextInputEditText dateField;
    public TextInputEditText descriptionField;
    public TextInputEditText amountField;
    public TextInputEditText dateEdit;
    public TextInputEditText categoryInput;

    private TextInputEditText amountInput;
    public CheckBox shareCheckBox;
     private TextView addUserTextView;
    private List<ShareUserModel> shareUsers;
    private RecyclerView shareUsersList;
    private RelativeLayout addUserLayout;
    private Button declineSharedExpenseButton;
    private Button acceptSharedExpenseButton;
    private LinearLayout contentLayout;

    public ArrayList<CurrencyModel> currencies;
    public ArrayList<WalletModel> wallets;
    private Intent launchIntent;
    public LinearLayout extraFieldsContainer;
    String fromDate;
    String toDate;
    String requestorId;
    protected String policyId;

    @Override
    public void onBackPressed() {
        // The unsaved-changes dialog appears only when all four hold: a transaction exists, it
        // reports itself editable, this screen is editable and something changed. Otherwise back
        // proceeds at once.
        if (transaction != null && transaction.isEditable() && editable && dataChanged) {
            new ActionDialog(ExpenseActivity.this, 0,getString(R.string.message_expense_not_saved), null);

        } else super.onBackPressed();
        // Runs on both paths, including after super.onBackPressed().
        AppUtils.hideKeyboard(this, amountInput2);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
          case R.id.image_add_bill:
          case R.id.fl_bills:
            // Uploads are refused once the count reaches the limit from getPosition(), and the
            // message quotes that same limit.
            if (getCount() >= getPosition()) {
              setSearchText("only " + getPosition() + " bills are allowed to upload at once.");
              return;
            }
            intent = new Intent(activity, ImageCropperActivity.class);
            intent.putExtra("type", "image_bill");
            // The time suffix gives each crop request its own id.
            intent.putExtra("id", "request" + AppUtils.nowMillis());
            activity.startActivityForResult(intent, 2);
            break;
            case R.id.edit_category:
                intent = new Intent(activity, SelectCategoryActivity.class);
                // The current category goes out both as "position" and as "selectionId". Wallet
                // and expense type ids are added only when the transaction has them.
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
                // Stops at the first bill.
                if (position != 0) {
                    billPager.setCurrentItem(position - 1, true);
                }
                break;
            }
            case R.id.button_right_nav: {
                int position = billPager.getCurrentItem();
                // Stops at the last bill.
                if (position != bills.size() - 1) {
                    billPager.setCurrentItem(position + 1, true);
                }
            }
            break;

            case R.id.edit_date:
            case R.id.edit_from:
            case R.id.edit_to:
                // One date picker serves the date, from and to fields and receives the clicked
                // view id.
                showDatePicker(v.getId());
                break;
            case R.id.edit_expense_type:
                if (expenseTypes != null) {
                    intent = new Intent(this, AASelectParcelableItemActivity.class);
                    intent.putParcelableArrayListExtra("list", expenseTypes);
                    intent.putExtra("value", descriptionField.getText().toString());
                    intent.putExtra("id", v.getId());
                    intent.putExtra("title", getString(R.string.title_select_expense_type));
                    // Expense type, wallet and currency pickers all share request code 902; the
                    // result is told apart by the "id" extra, which is the clicked view's id here
                    // and the fixed field id in the other two.
                    startActivityForResult(intent, 902);
                }
                break;

            case R.id.edit_wallet:
                if (wallets != null) {
                    intent = new Intent(this, AASelectParcelableItemActivity.class);
                    intent.putParcelableArrayListExtra("list", wallets);
                    // Sends the current text of the field bound to edit_wallet as the preselected
                    // value.
                    intent.putExtra("value", dateField.getText().toString());
                    intent.putExtra("id", R.id.edit_wallet);
                    intent.putExtra("title", getString(R.string.title_select_wallet));
                    startActivityForResult(intent, 902);
                }
                break;
            case R.id.edit_currency:
                if (currencies != null) {
                    intent = new Intent(this, AASelectParcelableItemActivity.class);
                    intent.putParcelableArrayListExtra("list", currencies);
                    // Preselects the transaction's currency when it has one, else the text of the
                    // field bound to edit_currency.
                    intent.putExtra("value", transaction.getCurrencyModel() == null ? amountField.getText().toString() : transaction.getCurrencyModel().toString());
                    intent.putExtra("id", R.id.edit_currency);
                    intent.putExtra("title", getString(R.string.title_select_currency));
                    startActivityForResult(intent, 902);
                }
                break;
            case R.id.edit_city:
                intent = new Intent(this, SelectCityActivity.class);
                // The city picker uses its own request code, 903.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    // REFRESH Expense Lists refreshReceiver
    refreshReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Wallets are reloaded when the list is missing or empty.
        if (wallets == null || wallets.size() == 0) {
            loadWallets();
        }
            // Expense types are reloaded only when a list exists but is empty; a null list is left
            // alone here.
            if (expenseTypes != null && expenseTypes.size() == 0) {
                expenseTypes = null;
                loadTransactionTypes();
        final ExpenseType cashExpenseType = ExpenseType.getCashExpenseType(expenseTypes);

        if (cashExpenseType != null) {
          descriptionField.setText(cashExpenseType.getName());
          if (cashExpenseType.isMulti_user()) {
            shareCheckBox.setVisibility(View.VISIBLE);
            isCompanyCard = true;
          } else {
            shareCheckBox.setVisibility(View.GONE);
            addUserLayout.setVisibility(View.GONE);
            isCompanyCard = false;
          }
          // The expense type is applied 500 ms later rather than immediately.
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              setExpenseTypeAndRefresh(cashExpenseType, false);
            }
          }, 500);
        } else {
          descriptionField.setText("");
            shareCheckBox.setVisibility(View.GONE);
            addUserLayout.setVisibility(View.GONE);
        }
            }

        List<ExtraFieldModel> fields = ((MelrodexApplication) getApplication()).getExtraFields();

            if (fields == null || fields.size() <= 0) {
                try {

                    ExtraFieldsFragment fragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
                    if (fragment != null) {
                        return;
                    }

                    invalidateOptionsMenu();

                    if (fields.size() > 0) {

                        canEdit = true;
                        initExtraFields();
                        showExtraFields();
                        populateExtraFields(null);

                    }

                } catch (Exception e) {

                }
            }
        }
    };
    // Only local, in-process broadcasts with this action reach the receiver.
    LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("in.melrodex.MESSAGE_DASHBOARDAPI"));

    String uid = prefs.getString("melrodex-cid", null);
        // No stored client id means no logged-in user: the activity finishes and returns before
        // any view is bound, so nothing below runs.
        if (uid == null) {
            setSearchText(getResources().getString(R.string.User_not_logged_in));
            finish();
            return;
        }

        clientId = prefs.getString("melrodex-cid", null);
        ActionBar actionBar = getSupportActionBar();
        actionBar.v(true);
        initLayout();
        launchIntent = getIntent();

    TextView dateOnCreatedTimeZone = (TextView) findViewById(R.id.dateOnCreatedTimeZone);

        billPager = (ViewPager) findViewById(R.id.viewpager_bills);
        addBillButton = findViewById(R.id.image_add_bill);
        scrollView = (NestedScrollView) findViewById(R.id.scrollView);
        amountInput2 = findViewById(R.id.edit_amount);
        amountLayout = (TextInputLayout) findViewById(R.id.til_amount);
        merchantLayout = (TextInputLayout) findViewById(R.id.til_merchant);
        expenseTypeLayout = (TextInputLayout) findViewById(R.id.til_expense_type);
        descriptionField = findViewById(R.id.edit_expense_type);
        walletLayout = (TextInputLayout) findViewById(R.id.til_wallet);
        dateField = findViewById(R.id.edit_wallet);
        currencyLayout = (TextInputLayout) findViewById(R.id.til_currency);
        amountField = findViewById(R.id.edit_currency);
        dateInputLayout = (TextInputLayout) findViewById(R.id.til_date);
        dateEdit = findViewById(R.id.edit_date);

        LinearLayout expressionsLayout = (LinearLayout) findViewById(R.id.ll_expressions);
        categoryLayout = (TextInputLayout) findViewById(R.id.til_category);
        categoryInput = findViewById(R.id.edit_category);
        descriptionLayout = (TextInputLayout) findViewById(R.id.til_description);
        descriptionField2 = findViewById(R.id.edit_description);

        billsContainer = findViewById(R.id.fl_bills);
        conversionAmountLayout = (TextInputLayout) findViewById(R.id.til_conversion_amount);
        conversionAmountEdit = findViewById(R.id.edit_conversion_amount);
        TextView statusTextView = (TextView) findViewById(R.id.text_status);
        multiDayCheckBox = (CheckBox) findViewById(R.id.check_multiday);
        extraFieldsContainer = (LinearLayout) findViewById(R.id.ll_multi_day);
        fromDateInput = findViewById(R.id.edit_from);
        exchangeRateInput = findViewById(R.id.edit_to);

        payeeInput = findViewById(R.id.edit_merchant);

        shareCheckBox = findViewById(R.id.sharedExpenseCheckBox);
        shareUsersList = findViewById(R.id.sharedUsersRecyclerView);
        addUserLayout = findViewById(R.id.addUserRL);
        addUserTextView  = findViewById(R.id.addUserTextView);

        shareUsers = new ArrayList<>();
        acceptSharedExpenseButton = findViewById(R.id.accept_shared_expense_Btn);
        declineSharedExpenseButton = findViewById(R.id.decline_shared_expense_Btn);

        contentLayout = findViewById(R.id.ll_shared_expense_acpt_dcln);

        setupListeners();

        // Keeps share amounts and the extra-field fragments in step with the amount field.
        amountInput2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Runs on every change, including when the field is cleared.
                distributeShareAmount(String.valueOf(editable));

                // An empty amount is not pushed to the fragments, so they keep their last value. A
                // non-empty amount goes to the "currency_amount" field of each fragment tagged
                // "txn_type", "category" or "extra", and only to those currently attached.
                if(!String.valueOf(editable).isEmpty()){
                    ExtraFieldsFragment e = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");

                    if (e != null) {
                        e.setFieldValue("currency_amount", String.valueOf(editable));
                    }

                    ExtraFieldsFragment f = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("category");

                    if (f != null) {
                        f.setFieldValue("currency_amount", String.valueOf(editable));
                    }

                    ExtraFieldsFragment g = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");

                    if (g != null) {
                        g.setFieldValue("currency_amount", String.valueOf(editable));
                    }
                }
            }
        });



        cityLayout = (TextInputLayout) findViewById(R.id.til_city);
        cityField = findViewById(R.id.edit_city);
        amountLayout2 = (TextInputLayout) findViewById(R.id.til_transaction_id);
        amountInput = findViewById(R.id.edit_transaction_id);


        // The field bound to til_transaction_id is shown on every screen except AddExpenseActivity
        // and its subclasses.
        if (this instanceof AddExpenseActivity) {
            amountLayout2.setVisibility(View.GONE);

        } else {
            amountLayout2.setVisibility(View.VISIBLE);
        }

        // Intent data is loaded before the decimal filters below are installed, so text it sets is
        // not passed through them; only later edits and setText calls are.
        loadIntentData(savedInstanceState);

        amountInput2.setFilters(new InputFilter[]{new DecimalDigitsFilter(8, 3)});

        // Same filter as the amount field.
        conversionAmountEdit.setFilters(new InputFilter[]{new DecimalDigitsFilter(8, 3)});

        dateField.setOnClickListener(this);
        dateEdit.setOnClickListener(this);
        categoryInput.setOnClickListener(this);
        amountField.setOnClickListener(this);
        fromDateInput.setOnClickListener(this);
        exchangeRateInput.setOnClickListener(this);
        cityField.setOnClickListener(this);
        descriptionField.setOnClickListener(this);

    // The wallet field is hidden when this flex flag reports it hidden; otherwise it keeps its
    // layout visibility.
    if(AppUtils.isFlexHidden("91")){
            walletLayout.setVisibility(View.GONE);
    }


        multiDayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Unchecking multi-day hides the range inputs and clears both their text and the
                // stored fromDate and toDate, so no earlier range remains.
                if (b) {
                    extraFieldsContainer.setVisibility(View.VISIBLE);
                } else {
                    extraFieldsContainer.setVisibility(View.GONE);
                    fromDateInput.setText("");
                    exchangeRateInput.setText("");
                    fromDate = null;
                    toDate = null;
                }
            }
        });

    }

}
