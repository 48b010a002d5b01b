/*
 * Drives a form that creates a money request or a card load request, or shows an existing one
 * read-only, collecting amount, wallet, reason, optional trip data, bill images and server-defined
 * extra fields. onCreate reads the intent extras, binds the views, starts the extra-field load and
 * restores the bill list. Asynchronous results come back through onItemChanged, keyed by the code
 * each call was started with: 31 for extra fields, policyRequestCode for a new request, 163 for
 * saving the extra fields of an existing one. The save button calls saveMoneyRequest when no
 * existing request was passed in, and confirmSubmit otherwise. A rejected new request stores its
 * policy violations in policyViolations, which onDialogShow renders; choosing to proceed resubmits
 * with the proceed flag set.
 */
package com.melrodex.android.v2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.BillPagerAdapter;
import com.melrodex.android.v2.fragments.DatePickerFragment;
import com.melrodex.android.v2.fragments.ExtraFieldsFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.BillModel;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.ExtraFieldModel;
import com.melrodex.models.RequestMoney;
import com.melrodex.models.WalletModel;
import com.melrodex.utils.AppUtils;
import com.melrodex.utils.CustomDialogBuilder;
import com.melrodex.utils.DecimalDigitsFilter;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.NetworkUtil;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.callbacks.PositionHolder;
import app.callbacks.TagListener;
import app.category.ApiResponse;
import app.request.ExtraFieldLoader;
import app.request.ExtraFieldsSaver;
import app.request.MoneyRequestCall;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as several listeners at once: onItemChanged receives network results, onTagRemoved maps
 * date field ids to the date setters, the PositionHolder methods remove bills and cap attachments,
 * onEditableChanged comes from the extra-fields fragment, and onDialogShow wires the policy dialog
 * buttons.
 */
public class MakeMoneyRequestActivity extends EverythingDotMe implements TagListener, ItemChangeListener, View.OnClickListener, ExtraFieldsFragment.DependentFieldListener, PositionHolder, ExtraFieldsFragment.EditableListener, CustomDialogBuilder.DialogShowCallback {

    /**
     * Choices offered by the wallet selection screen; index "position" from that screen is looked
     * up here. It comes from the application when editable, or is a one-item list holding only the
     * stored wallet name when viewing an existing request.
     */
    private ArrayList<WalletModel> wallets;
    /**
     * Wallet whose id is sent with a new request; saveMoneyRequest refuses to submit while this is
     * null.
     */
    private WalletModel selectedWallet;
    /**
     * Wallet passed in the "wallet" extra; when present it is preselected ahead of the
     * application's default wallet.
     */
    private WalletModel wallet;
    private TextInputEditText amountEdit;
    private AppCompatCheckBox tripCheckBox;
    private View tripLayout;
    private TextInputEditText tripEdit;
    private TextInputEditText tripDescriptionEdit;
    private EditText fromDateEdit;
    private EditText toDateEdit;
    private TextInputEditText reasonEdit;
    private NestedScrollView scrollView;
    private ViewPager billsPager;
    private View addBillView;
    /**
     * Created on the first refreshBills call and reused afterwards, so later calls only notify it
     * of changes to bills.
     */
    BillPagerAdapter billPagerAdapter;
    private MenuItem doneMenuItem;
    /**
     * Written by onItemChanged just before a policy dialog is built and read by onDialogShow to
     * fill that dialog.
     */
    private JSONArray policyViolations;
    /**
     * Passed to MoneyRequestCall and matched in onItemChanged to recognise the submit result.
     */
    private int policyRequestCode = 790;
    String requestorId;
    /**
     * Both dates are held as yyyy-MM-dd strings and stay null until the user picks one.
     */
    String fromDate;
    String toDate;
    /**
     * Attachment list shared with the pager adapter; it must be assigned in onCreate before the
     * first refreshBills, which reads its size.
     */
    ArrayList<BillModel> bills;
    /**
     * Counts bills added through the image picker minus bills removed; compared against
     * getPosition() to cap new uploads and kept across recreation.
     */
    public int uploadCount = 0;

    public TextInputLayout walletLayout;
    public TextInputEditText walletEdit;
    ExtraFieldsFragment extraFieldsFragment;
    public TextInputLayout currencyLayout;
    public TextInputEditText currencyEdit;
    public Button saveButton;

    /**
     * Set to false when the "NoEdit" extra is present, which is also the only case where
     * moneyRequest is read from the intent.
     */
    private boolean editable = true;
    /**
     * When true, isEditAllowed returns false and extra fields are disabled regardless of the other
     * flags.
     */
    private boolean historyMode = false;
    /**
     * Passed to the extra-fields fragment as its enabled state and ORed into isEditAllowed;
     * onEditableChanged can clear it but never set it.
     */
    private boolean noEdit = false;
    /**
     * A non-null value switches submission from saveMoneyRequest to confirmSubmit and makes the
     * form read-only.
     */
    private RequestMoney moneyRequest;
    TextView requestIdView;
    /**
     * Selects "Card" instead of "Money Request" as the type sent to the extra-field loader and
     * saver.
     */
    boolean cardRequest = false;

    /**
     * Replaced by the server's list when the code-31 response arrives; a non-empty list makes the
     * submit paths validate the extra fields.
     */
    ArrayList<ExtraFieldModel> extraFields = new ArrayList<>();

    /**
     * Adds the fragment under the tag "extra", which confirmSubmit and saveMoneyRequest use to
     * find it again. commitAllowingStateLoss lets the commit go through even when it runs from a
     * network callback after the activity state was saved.
     */
    private void showExtraFieldsFragment() {
        FragmentManager fm = getSupportFragmentManager();
        extraFieldsFragment = ExtraFieldsFragment.newInstanceForCall(extraFields,true,true);
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.ll_parent,extraFieldsFragment,"extra");
        ft.commitAllowingStateLoss();
    }

    /**
     * Expects each array element to map keys to objects whose own values are objects carrying
     * "msg" and "notification"; every such innermost object becomes one text row. A JSONException
     * skips the rest of that element.
     */
    private void populatePolicyMessages(JSONArray arr,LinearLayout policyLayout,boolean isBlocking) {
        policyLayout.removeAllViews();
        for(int index=0;index<arr.length();index++) {
            try {
                JSONObject jsonObject = arr.getJSONObject(index);
                Iterator<String> key = jsonObject.keys();
                while(key.hasNext()){
                    JSONObject violationObject = MelrodexUtils.jsonObjectOrNull(jsonObject,key.next());
                    if(violationObject != null){
                        Iterator<String> subKey = violationObject.keys();
                        while(subKey.hasNext()){
                            JSONObject subObject = MelrodexUtils.jsonObjectOrNull(violationObject,subKey.next());
                            if(subObject != null){
                                String msg = MelrodexUtils.jsonStringOrNull(subObject,"msg");
                                View view = LayoutInflater.from(this).inflate(R.layout.medium_text_view_new, null);
                                TextView text = (TextView) view.findViewById(R.id.text);
                                text.setText(msg);
                                // Red by default; orange when "notification" is missing or equals
                                // "w" in any case. Example: "W" gives orange, "e" gives red.
                                int colorId = R.color.color_red;
                                if(!(MelrodexUtils.jsonStringOrNull(subObject,"notification") != null && !MelrodexUtils.jsonStringOrNull(subObject,"notification").equalsIgnoreCase("w"))){
                                    colorId = R.color.logo_orange;
                                }
                                text.setTextColor(getResources().getColor(colorId));
                                policyLayout.addView(view);
                            }
                        }
                    }
                }

            } catch (JSONException e) {
            }
        }
    }

    /**
     * Loads the stored values of an existing request into the fragment. The history override must
     * come after setFieldsEnabled(noEdit), or that call would re-enable the fields.
     */
    private void fillExtraFieldValues() {
        if(extraFieldsFragment != null) {
            if(moneyRequest.getExtraField() != null) {
                extraFieldsFragment.loadExtraFields(moneyRequest.getExtraField(),moneyRequest.getResource_id());
                extraFieldsFragment.setFieldsEnabled(noEdit);
                if(historyMode){
                    extraFieldsFragment.setFieldsEnabled(false);
                }
            }
        }
    }

    /**
     * Syncs the pager with bills: background and counters, then the adapter. With three bills the
     * labels read the count 3 and position 1 of 3, even if the pager is on a later page.
     */
    private void refreshBills() {
        final View pages = findViewById(R.id.ll_pages);
        final TextView count = (TextView) findViewById(R.id.tv_count_attachments);
        final TextView number = (TextView) findViewById(R.id.tv_attachment_number);

        // Visibility of the add-bill image is updated 300 ms later on this thread's Handler, not
        // immediately.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateAddBillVisibility();
            }
        },300);

        if(bills.size() > 0) {
            billsPager.setBackground(null);
            pages.setVisibility(View.VISIBLE);
            count.setText(getString(R.string.text_attachments_count,bills.size()));
            number.setText(getString(R.string.text_attachments_number,1,bills.size()));
        } else {
            Drawable d = getResources().getDrawable(R.drawable.aa_add_bill_viewpager_background);
            billsPager.setBackground(d);
            pages.setVisibility(View.GONE);
        }

        // The nav buttons and the page listener are attached only here, so they are registered
        // once per activity instance.
        if(billPagerAdapter == null) {
            billPagerAdapter = new BillPagerAdapter(this, bills, editable);
            billsPager.setAdapter(billPagerAdapter);
            final ImageView left = (ImageView) findViewById(R.id.button_left_nav);
            final ImageView right = (ImageView) findViewById(R.id.button_right_nav);
            left.setOnClickListener(this);
            right.setOnClickListener(this);
            billsPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Pages are 0-based, so page index 0 is shown as 1.
                    number.setText(getString(R.string.text_attachments_number, position + 1, bills.size()));
                }

                @Override
                public void onPageScrollStateChanged(int position) {
                }

                @Override
                public void onPageSelected(int position) {
                }
            });
        } else {
            billPagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * ANDing with the current value means the fragment can only turn noEdit off; the menu is
     * rebuilt afterwards.
     */
    @Override
    public void onEditableChanged(boolean editable) {
        if(moneyRequest != null){
            noEdit = editable && noEdit;

            invalidateOptionsMenu();

        }
    }

    /**
     * Submit path for an existing request: only the extra-field values are sent, through
     * ExtraFieldsSaver, whose result arrives in onItemChanged with code 163.
     */
    private void confirmSubmit() {
        ExtraFieldsFragment fragment = (ExtraFieldsFragment)getSupportFragmentManager().findFragmentByTag("extra");
        final ExtraFieldsFragment fieldsFragment = fragment;
        String  [] extraMap = null;
        if(fragment != null) {
            extraMap = fragment.collectFieldValues();
            if(extraFields != null) {
                if (extraFields.size()>0) {
                    if(extraMap != null) {
                        // A null first element from collectFieldValues is treated as incomplete
                        // input: the form scrolls to the fragment and nothing is sent. The check
                        // only applies when the server defined extra fields.
                        if (extraMap[0] == null) {
                            if(fragment.rootView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.smoothScrollTo(0, fieldsFragment.getViewOffset());
                                    }
                                });
                            }
                            return;
                        }
                    }
                }
            }
        }
        // extraMap is still null here if the fragment was never added.
        new ExtraFieldsSaver(this, moneyRequest.getResource_id(), true, cardRequest ? "Card" : "Money Request",extraMap,163);
    }

    /**
     * Submit path for a new request; proceed is false on a normal save and true after the user
     * chose to proceed despite a non-blocking policy message.
     */
    private void saveMoneyRequest(boolean proceed) {
        TextInputLayout amountLayout = (TextInputLayout) findViewById(R.id.til_amount);
        TextInputLayout reasonLayout = (TextInputLayout) findViewById(R.id.til_reason);
        amountLayout.setErrorEnabled(true);
        reasonLayout.setErrorEnabled(true);
        amountLayout.setError("");
        String amt = amountEdit.getText().toString();
        // Errors accumulate instead of returning early, so an empty amount and a missing wallet
        // are both flagged in one pass.
        boolean fullValidation = true;
        if (amt.isEmpty()) {
            amountLayout.setError(getResources().getString(R.string.error_amount));
            fullValidation = false;
        } else {
            try {
                Float amount = Float.valueOf(amt);
                // Example: "0.000" parses to 0 and gives amount_cant_be_zero; "abc" throws and
                // gives invalid_amount.
                if (amount*1.0 <= 0) {
                    amountLayout.setError(getResources().getString(R.string.amount_cant_be_zero));
                    fullValidation = false;
                }
            } catch (NumberFormatException e) {
                amountLayout.setError(getResources().getString(R.string.invalid_amount));
                fullValidation = false;
            }
        }


        if (selectedWallet == null) {
            walletLayout.setError(getResources().getString(R.string.error_field_required));
            fullValidation = false;
        }

        if (!fullValidation)
            return;

        // Dates are normalised by a parse/format round trip; if either fails to parse, the dates
        // not yet converted stay empty and are left out of the trip object.
        SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd");
        String fd="", td="";
        try {
            if(fromDate!=null) {
                fd = sdfInput.format(sdfInput.parse(fromDate));
            }
            if(toDate!=null) {
                td = sdfInput.format(sdfInput.parse(toDate));
            }
        } catch (ParseException e) {
        }

        TextInputLayout nameLayout = (TextInputLayout) findViewById(R.id.til_trip);
        nameLayout.setErrorEnabled(true);
        ExtraFieldsFragment extraFieldsFragment = (ExtraFieldsFragment)getSupportFragmentManager().findFragmentByTag("extra");
        String  [] extraMap = null;
        if(extraFieldsFragment != null) {
            extraMap = extraFieldsFragment.collectFieldValues();
            ArrayList<ExtraFieldModel> extraFields = this.extraFields;
            if(extraFields != null) {
                if (extraFields.size()>0) {
                    if(extraMap != null) {
                        // Same extra-field check as confirmSubmit: an incomplete field scrolls to
                        // the fragment and stops the submit.
                        if (extraMap[0] == null) {
                            if(extraFieldsFragment.rootView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.smoothScrollTo(0, extraFieldsFragment.getViewOffset());
                                    }
                                });
                            }
                            return;
                        }
                    }
                }
            }
        }
        // With the trip box checked, a trip name is required and the trip is sent as a JSON object
        // with name, desc and whichever dates are set; unchecked, null is sent instead.
        if (((AppCompatCheckBox) findViewById(R.id.check_trip)).isChecked()) {
            tripEdit.setError(null);
            tripDescriptionEdit.setError(null);
            if (tripEdit.getText().toString().isEmpty()) {
                nameLayout.setError("Enter trip");
                return;
            }
            nameLayout.setError("");
            JSONObject tripObject = new JSONObject();
            try {
                tripObject.put("name", tripEdit.getText().toString());
                tripObject.put("desc", tripDescriptionEdit.getText().toString());
                if(!fd.isEmpty()) {
                    tripObject.put("from_date", fd);
                }
                if(!td.isEmpty()) {
                    tripObject.put("to_date", td);
                }
            } catch (JSONException e) {
            }
            // Attachments are handed over as a new list, so later changes to bills do not alter
            // the list passed to this call.
            ArrayList<BillModel> meAttachments = new ArrayList<>();
            if(bills!=null && bills.size()>0) {
                meAttachments.addAll(bills);
            }
            try {
                // The result comes back through onItemChanged with policyRequestCode; exceptions
                // from starting the call only show a retry message.
                new MoneyRequestCall(this,amt,reasonEdit.getText().toString(),tripObject, meAttachments, policyRequestCode,selectedWallet.getWallet_id(),extraMap,proceed);
            } catch (Exception e) {
                AppUtils.showMessage(this, "Please try again later");
            }
        } else {
            ArrayList<BillModel> meAttachments = new ArrayList<>();
            if(bills!=null && bills.size()>0) {
                meAttachments.addAll(bills);
            }
            try {
                new MoneyRequestCall(this,amt,reasonEdit.getText().toString(),null, meAttachments, policyRequestCode,selectedWallet.getWallet_id(),extraMap,proceed);
            } catch (Exception e) {
                AppUtils.showMessage(this, "Please try again later");
            }
        }
    }

    /**
     * Fills the form from moneyRequest and disables it. A trip without "name" or "desc" throws,
     * which skips the remaining trip fields and leaves them enabled.
     */
    private void populateFromRequest(){
        amountEdit.setText(moneyRequest.getAmount());
        amountEdit.setEnabled(false);

        if(moneyRequest.getDescription() != null){
            reasonEdit.setText(moneyRequest.getDescription());
        }
        reasonEdit.setEnabled(false);

        if(moneyRequest.getTrip()!= null){
            tripLayout.setVisibility(View.VISIBLE);
            tripCheckBox.setChecked(true);
            try {
                JSONObject jsonObject = new JSONObject(moneyRequest.getTrip());
                tripEdit.setText(jsonObject.getString("name"));
                tripDescriptionEdit.setText(jsonObject.getString("desc"));
                if(jsonObject.has("from_date")) {
                    fromDateEdit.setText(jsonObject.getString("from_date"));
                }
                if(jsonObject.has("to_date")) {
                    toDateEdit.setText(jsonObject.getString("to_date"));
                }

                tripEdit.setEnabled(false);
                tripDescriptionEdit.setEnabled(false);
                fromDateEdit.setEnabled(false);
                toDateEdit.setEnabled(false);

            } catch (JSONException e) {
            }
        } else {
            tripLayout.setVisibility(View.GONE);
        }

        try {
            // Attachments are stored as a JSON array of URL strings, each turned into a BillModel.
            // If parsing fails, bills keeps its previous content and the pager is not refreshed.
            JSONArray attachments = new JSONArray(moneyRequest.getAttachments());
            bills.clear();
            for(int i=0;i<attachments.length();i++){
                BillModel model = new BillModel();
                model.setUrl(attachments.getString(i));
                bills.add(model);
            }

            refreshBills();
        } catch (JSONException |NullPointerException e) {
        }

    }


    /**
     * Order matters: intent extras decide editable and moneyRequest before the views are bound,
     * and bills is assigned before refreshBills and populateFromRequest, which both use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_make_money_request);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if(getIntent().hasExtra("wallet")){
            wallet = getIntent().getParcelableExtra("wallet");
        }

        // The presence of this extra, not its value, makes the screen read-only; its value only
        // feeds noEdit.
        if(getIntent().hasExtra("NoEdit")){
            editable = false;
            noEdit = getIntent().getBooleanExtra("NoEdit", false);
            moneyRequest = getIntent().getParcelableExtra("moneyRequest");
        }

        if(getIntent().hasExtra("requestor_id")){
            requestorId = getIntent().getStringExtra("requestor_id");
        }

        if(getIntent().hasExtra("history")){
            historyMode = getIntent().getBooleanExtra("history", true);
            invalidateOptionsMenu();
        }

        // Flex entry "13" supplies the title unless hidden; a card request then overrides it.
        if(!MelrodexUtils.isFlexHidden("13")){
            getSupportActionBar().setTitle(MelrodexUtils.getFlexText("13", "Request Advance"));
        }

        if(getIntent().hasExtra("card")) {
            cardRequest = getIntent().getBooleanExtra("card", false);
            if (cardRequest)
                getSupportActionBar().setTitle("Card Load Request");
        }

        amountEdit = (TextInputEditText) findViewById(R.id.edit_amount);
        // The amount field input is limited by DecimalDigitsFilter(8, 3).
        amountEdit.setFilters(new InputFilter[]{new DecimalDigitsFilter(8, 3)});
        tripCheckBox = (AppCompatCheckBox) findViewById(R.id.check_trip);
        RelativeLayout checkBoxLayout = (RelativeLayout) findViewById(R.id.rl_check);
        tripLayout = findViewById(R.id.ll_trip);
        TextInputLayout fromDateLayout = (TextInputLayout) findViewById(R.id.til_from);
        TextInputLayout toDateLayout = (TextInputLayout) findViewById(R.id.til_to);

        TextView goingOnTripTextView = (TextView) findViewById(R.id.text_hint_trip);
        TextInputLayout tripTextInputLayout = (TextInputLayout) findViewById(R.id.til_trip);


        fromDateEdit = (EditText) findViewById(R.id.edit_from);
        toDateEdit = (EditText) findViewById(R.id.edit_to);
        walletLayout = (TextInputLayout) findViewById(R.id.til_wallet);
        walletEdit = (TextInputEditText) findViewById(R.id.edit_wallet);
        scrollView = (NestedScrollView)findViewById(R.id.scroll);
        billsPager = (ViewPager)findViewById(R.id.viewpager_bills);
        addBillView = findViewById(R.id.image_add_bill);
        tripEdit = (TextInputEditText) findViewById(R.id.edit_trip);
        tripDescriptionEdit = (TextInputEditText) findViewById(R.id.edit_description);
        requestIdView = (TextView)findViewById(R.id.text_id);
        currencyLayout = (TextInputLayout) findViewById(R.id.til_currency);
        currencyEdit = (TextInputEditText) findViewById(R.id.edit_currency);
        saveButton = (Button) findViewById(R.id.button_save);


        if(moneyRequest != null) {
            if(moneyRequest.getResource_id() != null) {
                requestIdView.setVisibility(View.VISIBLE);
                requestIdView.setText(getString(R.string.text_id, moneyRequest.getResource_id()));
            }
        }

        reasonEdit = (TextInputEditText) findViewById(R.id.edit_reason);
        FrameLayout billsLayout = (FrameLayout) findViewById(R.id.fl_bills);
        // Three loader variants exist: a new request, an existing request with a requestor id, and
        // an existing one without. All report back with code 31; offline, only a snackbar is shown
        // and no extra fields are ever loaded.
        if(NetworkUtil.isConnected(this)) {
            if (moneyRequest == null) {
                new ExtraFieldLoader(this,!cardRequest ? "Money Request" : "Card",31);
            } else {
                if(requestorId != null){
                    new ExtraFieldLoader(this,!cardRequest? "Money Request":"Card",31,requestorId);
                }else {
                    new ExtraFieldLoader(this, !cardRequest ? "Money Request" : "Card", 31,true,false);
                }
            }
        } else {
            showSnackbarWithAction(walletLayout, getString(R.string.con_unavailable), Snackbar.LENGTH_LONG, R.color.error_color,R.string.hint_settings);
        }

        if(editable) {
            wallets = ((MelrodexApplication)getApplication()).getMoneyRequestWallets();
            // Wallet choice order: the wallet from the intent, else the application's default
            // wallet, else the first in the list. With no wallets nothing is selected and saving
            // fails validation.
            if(wallet!=null){
                selectedWallet = wallet;
                walletEdit.setText(wallet.getWallet_name());
            } else if (wallets != null) {
                if(wallets.size()>0) {
                    WalletModel defaultWallet = WalletModel.defaultWalletModel(wallets);
                    selectedWallet = defaultWallet !=null ?defaultWallet : wallets.get(0);
                    walletEdit.setText(selectedWallet.getWallet_name());
                }
            }
        } else {
            // The one-item list carries only a name, so selectedWallet stays null; submission in
            // this mode goes through confirmSubmit, which does not read it.
            wallets = new ArrayList<>();
            WalletModel walletModel = new WalletModel();
            walletModel.setWallet_name(moneyRequest.getWallet());
            wallets.add(walletModel);
            walletEdit.setText(walletModel.getWallet_name());
            walletEdit.setEnabled(false);
        }

        // On recreation the saved list and count replace the fresh state, keeping attachments
        // picked before a rotation.
        if(savedInstanceState == null) {
            bills = new ArrayList<>();
        } else {
            uploadCount = savedInstanceState.getInt("upload");
            bills = savedInstanceState.getParcelableArrayList("list");
        }
        refreshBills();

        // Click handlers for dates, bills and the trip toggle are attached only in editable mode;
        // read-only mode populates from the stored request instead.
        if(editable) {
            fromDateEdit.setOnClickListener(this);
            toDateEdit.setOnClickListener(this);
            addBillView.setOnClickListener(this);
            billsLayout.setOnClickListener(this);
            checkBoxLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The trip section's visibility is the toggle state and the checkbox follows
                    // it; saveMoneyRequest reads the checkbox.
                    if (tripLayout.getVisibility() == View.GONE) {
                        tripLayout.setVisibility(View.VISIBLE);
                        tripCheckBox.setChecked(true);
                    } else {
                        tripLayout.setVisibility(View.GONE);
                        tripCheckBox.setChecked(false);
                    }
                }
            });
        } else {
            populateFromRequest();
        }

        // Flex entry "100" hides the wallet field; "114" hides the trip toggle and also supplies
        // its label, and "115" supplies the trip name hint.
        if(MelrodexUtils.isFlexHidden("100")){
            walletLayout.setVisibility(View.GONE);
        }

        if(MelrodexUtils.isFlexHidden("114")){
            checkBoxLayout.setVisibility(View.GONE);
        }

        String goingOnTrip = getString(R.string.hint_going_on_trip);
        goingOnTrip = MelrodexUtils.getFlexText("114", goingOnTrip);
        goingOnTripTextView.setText(goingOnTrip);

        String tripName = getString(R.string.hint_trip_name);
        tripName = MelrodexUtils.getFlexText("115", tripName);
        tripTextInputLayout.setHint(tripName);

        walletEdit.setOnClickListener(this);

        // Currency is display-only: the default currency is shown disabled, or the field is hidden
        // when none exists.
        CurrencyModel model = CurrencyModel.getDefaultCurrency(((MelrodexApplication)getApplication()).getAllCurrencies());
        if(model != null){
            currencyEdit.setEnabled(false);
            currencyEdit.setText(model.getCurrencyText());
        } else {
            currencyLayout.setVisibility(View.GONE);
        }

        // The save button is the visible trigger for the same two submit paths as the done menu
        // item.
        saveButton.setVisibility(isEditAllowed() ? View.VISIBLE : View.GONE);
        saveButton.setOnClickListener(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.aa_menu_done_dark, menu);
        doneMenuItem = menu.findItem(R.id.action_done);
        // The done item is hidden every time the menu is built, including after
        // invalidateOptionsMenu.
        doneMenuItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_done:
                // Hidden before submitting, as in the save button path, which then routes by
                // whether an existing request was passed in.
                doneMenuItem.setVisible(false);
                if(moneyRequest == null) {
                    saveMoneyRequest(false);
                } else {
                    confirmSubmit();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTagAdded(String tag, int id) {

    }

    /**
     * Ids of the from fields route to setFromDate and ids of the to fields to setToDate; any other
     * id is ignored.
     */
    @Override
    public void onTagRemoved(String tag, int id) {
        if(id == R.id.til_from || id == R.id.edit_from) {
            setFromDate(tag);
        } else if(id == R.id.til_to || id == R.id.edit_to) {
            setToDate(tag);
        }
    }

    @Override
    public void onTagUpdated(String tag, int position, String previousTag) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 2 is the image cropper started from onClick; its "file" path becomes a new bill and
        // counts toward the upload limit.
        if ( requestCode == 2 && resultCode == RESULT_OK) {
            if(data!=null) {
                if(data.hasExtra("file")) {
                    String path = data.getStringExtra("file");
                    BillModel billModel = new BillModel();
                    billModel.setUrl(path);
                    bills.add(billModel);
                    refreshBills();
                    uploadCount++;
                }
            }
        } else if (requestCode == 902 && resultCode == Activity.RESULT_OK) {
            if(data!=null) {
                String value = data.getStringExtra("item");
                int id = data.getIntExtra("id", 0);
                int index = data.getIntExtra("position", 0);
                ArrayList list = data.getParcelableArrayListExtra("list");
                if(id == R.id.edit_wallet) {

                    try {
                        if(wallets != null) {
                            selectedWallet = wallets.get(index);
                            walletEdit.setText(selectedWallet.getWallet_name());
                        }
                    } catch (IndexOutOfBoundsException e) {

                    }

                }

            }
        }
    }

    /**
     * One handler serves the date fields, the wallet field, the bill area, the pager arrows and
     * the save button, dispatched by view id.
     */
    @Override
    public void onClick(View view) {
        Intent intent ;
        switch (view.getId()) {
            case R.id.edit_from:
            case R.id.edit_to:
            case R.id.til_from:
            case R.id.til_to:
                showDatePicker(view.getId());
                break;
            case R.id.edit_wallet:
                if(wallets != null) {
                    intent = new Intent(this, AASelectParcelableItemActivity.class);
                    intent.putParcelableArrayListExtra("list",wallets);
                    intent.putExtra("value", walletEdit.getText().toString());
                    intent.putExtra("id",view.getId());
                    intent.putExtra("title", getString(R.string.title_select_wallet));
                    startActivityForResult(intent, 902);
                }
                break;
            case R.id.fl_bills:
            case R.id.image_add_bill:
                // uploadCount is compared with the limit of 5 from getPosition(); after five
                // uploads the next tap only shows a message.
                if(getAttachmentCount() >= getPosition()) {
                    AppUtils.showMessage(this, "only "+getPosition()+" bills are allowed to upload at once.");
                    return;
                }
                intent = new Intent(activity, ImageCropperActivity.class);
                intent.putExtra("type","image_bill");
                // The id is prefixed with the current time in milliseconds, so each pick gets a
                // distinct id.
                intent.putExtra("id", "request" + MelrodexUtils.nowMillis());
                activity.startActivityForResult(intent, 2);
                break;
            case R.id.button_left_nav:
                int leftItem = billsPager.getCurrentItem();
                // The arrows stop at the ends: left does nothing on page 0 and right does nothing
                // on the last page.
                if(leftItem != 0) {
                    billsPager.setCurrentItem(leftItem-1, true);
                }
                break;
            case R.id.button_right_nav:
                int rightItem = billsPager.getCurrentItem();
                if(rightItem != bills.size()-1) {
                    billsPager.setCurrentItem(rightItem+1, true);
                }
                break;
            case R.id.button_save:
                if(moneyRequest == null) {
                    saveMoneyRequest(false);
                }else {
                    confirmSubmit();
                }
                break;
        }
    }


    /**
     * Takes dd/MM/yyyy and stores yyyy-MM-dd. If the new from date is after the current to date,
     * the to date is moved to the same day; for example, from the 12th with to the 10th gives the
     * 12th for both. Unparseable input changes nothing.
     */
    public void setFromDate(String dateString){
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

        try {
            Date date = sdf.parse(dateString);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            String dateTime = format.format(date);
            if(toDate!=null){
                Date oldDate = format.parse(toDate);
                if(date.after(oldDate)){
                    toDate = dateTime;
                    ((TextInputEditText)findViewById(R.id.edit_to)).setText(toDate);
                }
            }
            fromDate = dateTime;
            ((TextInputEditText)findViewById(R.id.edit_from)).setText(fromDate);
        } catch (ParseException e) {
        }
    }

    /**
     * Stores the date without comparing it to fromDate; the picker limits the choice instead by
     * starting at fromDate.
     */
    public void setToDate(String dateString){
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

        try {
            Date date = sdf.parse(dateString);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            String dateTime = format.format(date);
            toDate = dateTime;
            ((TextInputEditText)findViewById(R.id.edit_to)).setText(toDate);
        } catch (ParseException e) {
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(MakeMoneyRequestActivity.class.getSimpleName());
    }

    /**
     * Routes results by code. Only a successful submit (200 on policyRequestCode) and any code-163
     * result reach the finish with RESULT_OK at the end; every other case returns and keeps the
     * screen open.
     */
    @Override
    public void onItemChanged(Object object, int id) {
        ApiResponse response = (ApiResponse) object;
        if( id == policyRequestCode ){
            AppUtils.showMessage(this, response.getMessage());
            // A rejected submit does not finish the screen; the body is parsed for policy data,
            // and any parse error is swallowed.
            if(response.getStatusCode() != 200){
                try{

                if(response != null && response.getResponseBody() != null){
                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                    boolean isBlocking = MelrodexUtils.jsonBooleanOrTrue(jsonObject,"is_blocking");
                    JSONObject violationsData = MelrodexUtils.jsonObjectOrNull(jsonObject,"violations_data");
                    
                    if(violationsData != null){
                        // Only the array under the first key of violations_data is kept. Without
                        // violations_data no dialog appears.
                        policyViolations = MelrodexUtils.jsonArrayOrNull(violationsData, violationsData.keys().next());
                    } else {
                        return;
                    }

                    // Non-blocking violations get dialog 1244, whose positive button resubmits;
                    // blocking ones get dialog 1245, which can only be dismissed.
                    if(!isBlocking){
                        new CustomDialogBuilder(this,1244,"Policy Message",null,R.layout.layout_policy,"Proceed Anyway","Edit Money Request");
                    } else {
                       new CustomDialogBuilder(this,1245,"Policy Message",null,R.layout.layout_policy,true,"Edit Money Request");

                    }
                }}catch(JSONException e){

                }catch (Exception ee){

                }
                return;
            }
            // Reached only on status 200; sends a tracking event, then falls through to finish.
            MelrodexUtils.sendTrackingEvent(customerId, this, "MakeMoneyRequestSuccess", new JSONObject(), ((MelrodexApplication) getApplication()).appServices);
        }else if( id == 31) {
            if(response.getStatusCode() == 200) {
                try {
                    extraFields = response.getExtraFields();
                    if(extraFields!=null && extraFields.size()>0) {
                        showExtraFieldsFragment();
                    }
                    // For an existing request the stored values are filled 500 ms later, because
                    // the fragment transaction commits asynchronously and its views are not ready
                    // immediately.
                    if(moneyRequest != null) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fillExtraFieldValues();
                            }
                        },500);
                    }
                } catch (Exception e) {

                }
            }
            return;
        }else if(id == 163){
                // The message is shown whatever the status, and the screen then finishes with
                // RESULT_OK.
                AppUtils.showMessage(this, response.getMessage());
        }else {
            return;
        }



        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onFieldValueChanged(String fieldName, String vendorGST, String value) {

    }

    /**
     * Called with the index of a bill to remove; the list, pager and upload count are updated
     * together.
     */
    @Override
    public void setPosition(int position) {
        bills.remove(position);
        refreshBills();
        uploadCount--;
    }

    /**
     * Returns the fixed cap of 5 attachments that onClick enforces before opening the cropper.
     */
    @Override
    public int getPosition() {
        return 5;
    }

    @Override
    public int getFieldCount() {
        return 3;
    }

    @Override
    public int getAttachmentCount() {
        return uploadCount;
    }


    /**
     * The from picker starts at today. The to picker starts at fromDate and does not open at all
     * until a from date is chosen.
     */
    public void showDatePicker(int viewId){
        String startDate;
        if(viewId == R.id.edit_from){
            startDate = MelrodexUtils.todayDateString();
        }else {
            if(fromDate == null){
                return;
            }
            startDate = fromDate;
        }
        DatePickerFragment datePicker = DatePickerFragment.newInstance(viewId, MelrodexUtils.parseDateToMillisSafe(startDate,"yyyy-MM-dd"),0L);
        datePicker.show(getFragmentManager(), "datePicker");
    }

    /**
     * Keys "upload" and "list" must match the ones read back in onCreate; the values are put
     * before calling super.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("upload", uploadCount);
        savedInstanceState.putParcelableArrayList("list", bills);
        super.onSaveInstanceState(savedInstanceState);
    }



    /**
     * Runs once CustomDialogBuilder has shown the dialog, then replaces the button listeners so
     * each click is handled here.
     */
    @Override
    public void onDialogShow(AlertDialog dialog, View convertView, int id) {
        if (id == 1244) {
            final LinearLayout policyLayout = (LinearLayout) convertView.findViewById(R.id.view_policy_layout);
            populatePolicyMessages(policyViolations,policyLayout,false);
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Resubmits the same form with proceed set to true.
                        saveMoneyRequest(true);
                    }
                });
        }else if(id == 1245){
            final LinearLayout policyLayout = (LinearLayout) convertView.findViewById(R.id.view_policy_layout);
            populatePolicyMessages(policyViolations,policyLayout,true);
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }



    /**
     * History mode always denies editing. Otherwise a new request is editable, and an existing one
     * only when noEdit is true.
     */
    public boolean isEditAllowed() {
        boolean isMoneyRequestEditable = editable || noEdit;
        return historyMode ? false : isMoneyRequestEditable;
    }

    /**
     * The add-bill image shows only once at least one bill exists in an editable form; with no
     * bills the bill frame itself takes the add click.
     */
    public void updateAddBillVisibility(){
        if(bills.size() > 0 && editable) {
            addBillView.setVisibility(View.VISIBLE);
        } else {
            addBillView.setVisibility(View.GONE);
        }
    }

}
