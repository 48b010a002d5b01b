package com.melrodex.android.v2.activity;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.WaypointAdapter;
import com.melrodex.android.v2.adapters.SharedExpenseUserAdapter;
import com.melrodex.android.v2.fragments.DatePickerFragment;
import com.melrodex.android.v2.fragments.ExtraFieldsFragment;
import com.melrodex.android.v2.fragments.TimePickerFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.CityModel;
import com.melrodex.models.ExtraFieldModel;
import com.melrodex.models.ShareUserModel;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.models.WalletModel;
import com.melrodex.models.WaypointModel;
import com.melrodex.utils.ActionDialog;
import com.melrodex.utils.AppUtils;
import com.melrodex.utils.CustomDialogBuilder;
import com.melrodex.utils.DateUtils;
import com.melrodex.utils.ExpenseTextWatcher;
import com.melrodex.utils.NumberUtils;

import e.c.b.e_2;
import app.callbacks.PositionHolder;
import app.callbacks.ItemChangeListener;
import app.callbacks.TagListener;
import app.request.WalletListFetcher;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpenseActivity extends EverythingDotMe implements PositionHolder, ItemChangeListener, View.OnClickListener, ExtraFieldsFragment.DependentFieldListener,
		ExtraFieldsFragment.ExpressionCallback, ExpenseTextWatcher.ExpenseChangeListener, ExtraFieldsFragment.DependencyListener, ExtraFieldsFragment.FieldCallback,
		ActionDialog.DialogActivityListener, CustomDialogBuilder.DialogShowCallback, TagListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, WaypointAdapter.WaypointListener, SharedExpenseUserAdapter.SharedExpenseListener {

	String logTag = "Expense";
    protected String referenceId, policyId;
    String approvalFlow;
    public TextInputLayout walletLayout, expenseTypeLayout;
    protected TextInputLayout amountLayout, merchantLayout;
    private TextInputLayout payeeLayout;
    protected TextInputEditText amountInput2;
    protected View addBillButton;
    private LinearLayout contentLayout;
    protected TextInputLayout cityLayout;
    public TextInputLayout descriptionLayout, categoryLayout, currencyLayout, dateInputLayout;
    public TextInputEditText categoryInput;
    public TextInputEditText dateEdit;
    public NestedScrollView scrollView;
    public boolean editable;
    protected TextInputEditText cityField;
    public TextInputEditText descriptionField2;
    protected TextInputEditText payeeInput;
    public CheckBox shareCheckBox;
    protected TransactionModelNew transaction;
    protected TextInputLayout conversionAmountLayout;
    protected TextInputEditText conversionAmountEdit;
    public ArrayList<WalletModel> wallets;
    HashMap<String, ArrayList<ExtraFieldModel>> extraFieldsByType;
    String fromDate, toDate;
    BroadcastReceiver refreshReceiver;
    protected CheckBox multiDayCheckBox;
    protected TextInputEditText exchangeRateInput, fromDateInput;
    private String accessLevel;
    private float shareAmount;
    boolean isCurrencyEditable = true;
    private ShareUserModel creatorShare;
    boolean isFirstLoad = true;
    boolean dataChanged;
    boolean fieldsEnabled = true;
    boolean isMileageEnabled = true;
    private List<ShareUserModel> shareUsers;
    private SharedExpenseUserAdapter shareAdapter;
    private RelativeLayout addUserLayout;
    private String messageText = "";
    private boolean shareReset = true;

    /**
     * Runs last, so anything it sets on these views wins over the enabled states set above.
     */
    protected void updateFieldStates() {
        expenseTypeLayout.setEnabled(isSplitEnabled());
        amountInput2.setEnabled(isAmountEditable() && fieldsEnabled);
        conversionAmountLayout.setEnabled(isAmountEditable() && fieldsEnabled);
        payeeInput.setEnabled(canEditAmount() && fieldsEnabled);
        dateInputLayout.setEnabled(canEditAmount() && fieldsEnabled);
        walletLayout.setEnabled(isWalletRequired());
        currencyLayout.setEnabled(canEditAmount() && fieldsEnabled);
        currencyLayout.setEnabled(canEditAmount());
        cityLayout.setEnabled(isEditable());
        descriptionField2.setEnabled(isDescriptionEditable());
        categoryLayout.setEnabled(isCategoryEditable());
        multiDayCheckBox.setEnabled(isMultiDayAllowed());
        fromDateInput.setEnabled(isMultiDayAllowed());
        exchangeRateInput.setEnabled(isMultiDayAllowed());
        cityLayout.setEnabled(isCityEditable());
        descriptionField2.setEnabled(isDescriptionEditable());
        categoryLayout.setEnabled(isCategoryEditable());
        lockFieldsForReportTxn();
    }

    /**
     * A known expense type that is not multi-day always disallows the multi-day fields. With no
     * expense type yet, only editability and the mileage flag decide.
     */
    public boolean isMultiDayAllowed() {
        boolean ret = false;
        if(transaction.getExpenseType()!=null && !transaction.getExpenseType().isMultiday()){
            return false;
        }
        ret = isEditable();
        ret = ret && isMileageEnabled;
        return ret;
    }

    protected void updateDependentFields() {
    	cityLayout.setEnabled(isEditable());
        descriptionField2.setEnabled(isDescriptionEditable());
        categoryLayout.setEnabled(isCategoryEditable());
     }

    @Override
    @SuppressLint("NotifyDataSetChanged")
    public void onDeleteUser(int position) {
        // The total is read first. Empty or non-numeric amount text throws NumberFormatException
        // here before any list change.
        shareAmount = Float.valueOf(amountInput2.getText().toString());
        float deletedUserAmount = Float.parseFloat(shareUsers.get(position).getShare_amount());
        // With more than two users, one can be removed and the split survives. Otherwise removing
        // anyone would leave the creator alone, so sharing is dissolved instead.
        if(shareUsers.size()>2) {
            shareUsers.remove(position);
            // The removed user's share goes back to the creator
            for (ShareUserModel shareUser : shareUsers) {
                if (shareUser.getCreator()!=null && shareUser.getCreator().equalsIgnoreCase("creator")) {
                    // Example: creator at 40 and the removed user at 30 leaves the creator at 70,
                    // so the shares still add up to the same total.
                    shareUser.setShare_amount("" + (Float.parseFloat(shareUser.getShare_amount()) + deletedUserAmount));
                }
            }
            shareAdapter.notifyItemRemoved(position);
            shareAdapter.notifyItemChanged(position);
            shareAdapter.notifyDataSetChanged();
            dataChanged = true;
        }else{
            // Keeps the creator's transaction id on creatorShare before the list is cleared, so it
            // is not lost when sharing is turned back on.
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
            // Marks the split as reset, so sharing starts again from just the creator.
            shareReset = true;
        }
    }

    /**
     * Access level "1" (any case) makes the expense read-only whatever the editable flag says.
     */
    public boolean isEditable() {
        if(accessLevel!=null && accessLevel.equalsIgnoreCase("1")) return false;
        return editable;
    }

    @Override
    public void onChoicesUpdated(HashMap<String, ArrayList<String>> dependentFieldsMap, String fieldId) {
        // Each call adds another watcher and none is removed here. Repeated calls for the same key
        // fire onFieldChanged once per registration, each with the fieldId captured at that call.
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
            amountInput2.addTextChangedListener(new TextWatcher() {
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
            descriptionField2.addTextChangedListener(new TextWatcher() {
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

    public boolean isTimeEnabled() {
        return !AppUtils.isFlexHidden("123");
    }

    public boolean isWalletRequired() {
        return false;
    }

    @Override
    public void onTagAdded(String tag, int viewId) {
        // Combines the stored dd/MM/yyyy date with the picked HH:mm time into one timestamp.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        transaction.setTime(tag);
        Date d = null;
        try {
            d = format.parse(transaction.getTxn_date() + " " + transaction.getTime());
            // A future date-time is rejected and the timestamp keeps its previous value.
            if (d.getTime() > AppUtils.nowMillis()) {
                setSearchText(getResources().getString(R.string.time_cannot_be_greater_than_current));
                return;
            }
            transaction.setTimestamp("" + d.getTime());
        }
        catch (ParseException e) {
            // An unparsable date or time leaves the timestamp and the shown text unchanged.
            return;
        }
        try {
            String formatted = DateUtils.formatMillis(Long.valueOf(transaction.getTimestamp()), "d MMM yyyy, h:mm a");
            dateEdit.setText(formatted);
        }
        catch (Exception ex) {
        }
    }

    public void onCitySelected(CityModel cityData) {
        transaction.setCity(cityData.getValue());
        cityField.setText(cityData.getCityName());
        if(extraFieldsByType != null) {
            // Rebuilds the city-dependent extra fields for the newly chosen city.
            ArrayList<ExtraFieldModel> cityFields = extraFieldsByType.get("city");
            addExtraFieldViews(R.id.ll_ef_city, "city", cityData.getName(), cityFields);
        }
    }

    public void loadWallets() {
        // An approval flow that differs from the stored melrodex_id is fetched remotely. Otherwise
        // wallets come from the cached JSON in prefs.
        boolean isCloudExpense = approvalFlow != null && !approvalFlow.equals(prefs.getString("melrodex_id", ""));
        if (isCloudExpense) {
            new WalletListFetcher(this, approvalFlow, 32);
        } else {
            String walletsJson = prefs.getString("wallets", null);
            if (walletsJson != null) {
                try {
                    wallets = WalletModel.getWalletList(new JSONArray(walletsJson));
                } catch (JSONException e) {
                }
            }
        }
        // Every path ends with a non-null list, including a failed parse and the remote-fetch
        // path.
        if (wallets == null) {
            wallets = new ArrayList<>();
        }
    }

    @Override
    public void onTagRemoved(String tag, int viewId) {
        // This handles the date picker result for the transaction date. The from and to fields are
        // handled in the else branch.
        if (viewId == R.id.edit_date) {
            if (isTimeEnabled()) {
                // The time picker only opens here. The date below is stored at once, and
                // onTagAdded later adds the picked time to it.
                showTimePicker(viewId);
            }
            transaction.setTxn_date(tag);
            dateEdit.setText(tag);
            SimpleDateFormat originalFormat = new SimpleDateFormat("dd/MM/yyyy");
            Date originalDate = null;
            try {
                originalDate = originalFormat.parse(tag);
                // Until a time is picked, the timestamp is midnight of the chosen date.
                transaction.setTimestamp("" + originalDate.getTime());
                try {
                    // Time is shown only when the time field is enabled.
                    String formatted = DateUtils.formatMillis(Long.valueOf(transaction.getTimestamp()), isTimeEnabled() ? "d MMM yyyy, h:mm a" : "d MMM yyyy");
                    dateEdit.setText(formatted);
                } catch (Exception ex) {
                }
            } catch (ParseException e) {
            }
        } else {
            if (viewId == R.id.edit_from) {
                // from and to are kept as ISO strings for the request. The field shows the plain
                // yyyy-MM-dd form.
                fromDate = AppUtils.toIsoDateWithTime(tag);
            } else if (viewId == R.id.edit_to) {
                toDate = AppUtils.toIsoDateWithTimeNow(tag);
            }
            SimpleDateFormat originalFormat = new SimpleDateFormat("dd/MM/yyyy");
            String formattedDate = "";
            try {
                Date originalDate = originalFormat.parse(tag);
                // An unparsable tag leaves the field empty rather than showing the raw input.
                formattedDate = new SimpleDateFormat("yyyy-MM-dd").format(originalDate);
            } catch (ParseException ignored) {
            }
            ((TextInputEditText) findViewById(viewId)).setText(formattedDate);
        }
    }

    public void showDatePicker(int viewId) {
        AppUtils.hideKeyboard(this, dateInputLayout);
        long maxDateToBeShownInPicker = 0L;
        DialogFragment newFragment = null;
        if (viewId == R.id.edit_from) {
            long minDate = fromDate == null ? 0L : AppUtils.parseDateToMillisSafe(fromDate, "yyyy-MM-dd");
            maxDateToBeShownInPicker = toDate == null ? 0L : AppUtils.parseDateToMillisSafe(toDate, "yyyy-MM-dd");
            newFragment = DatePickerFragment.newInstance(viewId, 0L, maxDateToBeShownInPicker, minDate);
        } else if (viewId == R.id.edit_to) {
            maxDateToBeShownInPicker = toDate != null ? AppUtils.parseDateToMillisSafe(toDate, "yyyy-MM-dd") : 0L;
            // The to picker is not shown until a from date exists, so the from date must be chosen
            // first.
            if (fromDate == null) return;
            newFragment = DatePickerFragment.newInstance(viewId, AppUtils.parseDateToMillisSafe(fromDate, "yyyy-MM-dd"), 0L, maxDateToBeShownInPicker);
        } else {
            long minDate = AppUtils.parseDateToMillisSafe(transaction.getTxn_date(), "d MMM yyyy");
            // The transaction date picker is capped at the current time.
            newFragment = DatePickerFragment.newInstance(viewId, 0L, AppUtils.nowMillis(), minDate);
        }
        newFragment.show(getFragmentManager(), "datePicker");
    }

    public void setupSelfAutoMileage() {
        CardView cvSelfAuto = findViewById(R.id.cv_self_auto);
        // The card is shown before parsing, so on a JSON error it stays visible with no waypoints.
        cvSelfAuto.setVisibility(View.VISIBLE);
        try {
            // Waypoints come from the location_info array in the transaction metadata. Any JSON
            // error here silently skips the whole setup.
            JSONObject metaData = new JSONObject(transaction.getMetadata());
            JSONArray waypointsArray = metaData.getJSONArray("location_info");
            e_2 gsonTrans = new e_2();

            ArrayList<WaypointModel> waypointList = new ArrayList<>();
            for (int i = 0; i < waypointsArray.length(); i++) {
                WaypointModel waypoint = gsonTrans.i(waypointsArray.getJSONObject(i).toString(), WaypointModel.class);
                waypointList.add(waypoint);
                waypointList.get(i).isDestination();
            }
            JSONObject autoMileageConfig = new JSONObject(transaction.getExpenseType().getSelfAutoMileageConfig());
            boolean showDeviceLocation = false;
            if (autoMileageConfig.has("show_device_location")) {
                // Only "1" (any case) turns on the device-location display.
                showDeviceLocation = autoMileageConfig.getString("show_device_location").equalsIgnoreCase("1");
            }
            RecyclerView waypointsRecyclerView = cvSelfAuto.findViewById(R.id.rv_waypoints);
            waypointsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            WaypointAdapter adapter = new WaypointAdapter(this, waypointList, this, showDeviceLocation);
            waypointsRecyclerView.setAdapter(adapter);

            ImageView expandIcon = cvSelfAuto.findViewById(R.id.iv_expand);
            expandIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleCollapse(expandIcon, waypointsRecyclerView);
                }
            });
            // Tapping the icon or anywhere on the card toggles the waypoint list.
            cvSelfAuto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleCollapse(expandIcon, waypointsRecyclerView);
                }
            });
        } catch (JSONException e) {
        }
    }

    public void showTimePicker(final int viewId) {
        TimePickerFragment timePickerFragment = new TimePickerFragment(this, viewId);
        timePickerFragment.show(getFragmentManager(), "timePicker");
    }

    public void validateFields() {
        // Despite its name, this flag means "no error found yet". Any failed check clears it, and
        // it decides at the end whether submission goes ahead.
        isCurrencyEditable = true;
        TextInputLayout firstErrorView  = null, cityLayoutNew = findViewById(R.id.til_city), fromLayout = (TextInputLayout) findViewById(R.id.til_from),
            toLayout = (TextInputLayout) findViewById(R.id.til_to);

        // Clears errors left from an earlier run, so only the current failures are shown.
        merchantLayout.setError("");
        amountLayout.setError("");
        walletLayout.setError(null);
        fromLayout.setError(null);
        toLayout.setError(null);
        merchantLayout.setError(null);
        cityLayoutNew.setError(null);
        categoryLayout.setError(null);
        descriptionLayout.setError(null);

        // Without an expense type nothing is validated or saved, and the errors stay cleared.
        if (transaction.getExpenseType() == null) return;

        double zero = NumberUtils.getZero();
        double finalAmount = 0.0;
        Log.e(logTag, "zero --> "+zero);
        if (!transaction.isExpressionType()) {
            try {
                if (!(amountInput2.getText().toString().trim().isEmpty())) {
                    // The text is parsed as a float and then rounded. Zero and negative values are
                    // told apart so each gets its own message.
                    finalAmount = NumberUtils.round(Float.valueOf(amountInput2.getText().toString()) * 1.0);
                    if (finalAmount == zero) {
                        amountLayout.setError(getResources().getString(R.string.amount_cant_be_zero));
                        firstErrorView = amountLayout;
                        isCurrencyEditable = false;
                    } else if (finalAmount<zero) {
                        amountLayout.setError(getResources().getString(R.string.invalid_amount));
                        firstErrorView = amountLayout;
                        isCurrencyEditable = false;
                    }
                    transaction.setCurrency_amount(Double.toString(finalAmount));
                }else{
                    amountLayout.setError(getResources().getString(R.string.error_field_required));
                    firstErrorView = amountLayout;
                    isCurrencyEditable = false;
                }
            }catch (NumberFormatException ex){
                amountLayout.setError(getResources().getString(R.string.invalid_amount));
                firstErrorView = amountLayout;
                isCurrencyEditable = false;
            }
        } else {
            // For expression types, a typed amount is checked if present, but the currency amount
            // is always stored as "0.0".
            if (!(amountInput2.getText().toString().trim().isEmpty())) {
                finalAmount = NumberUtils.round(Float.valueOf(amountInput2.getText().toString()) * 1.0);
                if (finalAmount == 0.0) {
                    amountLayout.setError(getResources().getString(R.string.amount_cant_be_zero));
                    firstErrorView = amountLayout;
                    isCurrencyEditable = false;
                } else if (finalAmount < 0.0) {
                    amountLayout.setError(getResources().getString(R.string.invalid_amount));
                    firstErrorView = amountLayout;
                    isCurrencyEditable = false;
                }
            }
            transaction.setCurrency_amount("0.0");
        }
        // When the conversion field is visible, the stored amount comes from it. Otherwise the
        // amount equals the currency amount.
        if(updateCurrencyLayoutVisibility()) {
            try {
                if (!(conversionAmountEdit.getText().toString().trim().isEmpty())) {
                    finalAmount = NumberUtils.round(Float.valueOf(conversionAmountEdit.getText().toString()) * 1.0);
                    // Zero and negative values both show the "can't be zero" message here.
                    if (finalAmount <= 0.0) {
                        conversionAmountLayout.setError(getResources().getString(R.string.amount_cant_be_zero));
                        firstErrorView = conversionAmountLayout;
                        isCurrencyEditable = false;
                    }
                    transaction.setAmount(Double.toString(finalAmount));
                }else{
                    conversionAmountLayout.setError(getResources().getString(R.string.error_field_required));
                    firstErrorView = conversionAmountLayout;
                    isCurrencyEditable = false;
                }
            }catch (NumberFormatException ex){
                conversionAmountLayout.setError(getResources().getString(R.string.invalid_amount));
                firstErrorView = conversionAmountLayout;
                isCurrencyEditable = false;
            }
        }else{
            transaction.setAmount(transaction.getCurrency_amount());
        }
        // A layout's tag holds a Boolean meaning the field is mandatory. From here on, a check
        // sets firstErrorView only if no earlier check has failed.
        if(merchantLayout.getVisibility()==View.VISIBLE && merchantLayout.getTag()!=null && (boolean) merchantLayout.getTag()){
            if(payeeInput.getText().toString().trim().isEmpty()){
                merchantLayout.setError(getResources().getString(R.string.error_merchant_required));
                if(isCurrencyEditable) firstErrorView = merchantLayout;
                isCurrencyEditable = false;
            }
        }
        if (transaction.getWalletModel() == null || transaction.getWalletModel().getWallet_id() == null) {
            walletLayout.setError(getResources().getString(R.string.error_field_required));
            if(isCurrencyEditable) firstErrorView = walletLayout;
            isCurrencyEditable = false;
        }
        // A timestamp of "0" means no date has been chosen. The field is cleared and unlocked so
        // the user can pick one.
        if (transaction.getTimestamp() != null && transaction.getTimestamp().equals("0")) {
            dateEdit.setText("");
            dateEdit.setEnabled(true);
            dateInputLayout.setError(getResources().getString(R.string.error_field_required));
            if(isCurrencyEditable) firstErrorView = dateInputLayout;
            isCurrencyEditable = false;
        }
        if(cityLayoutNew.getVisibility() == View.VISIBLE) {
            // A mandatory city only needs text. For an optional city, typed text must also have
            // been resolved to a city value through onCitySelected.
            if (cityLayoutNew.getTag()!=null && (boolean) cityLayoutNew.getTag()) {
                if (cityField.getText().toString().isEmpty()) {
                    cityLayoutNew.setError(getResources().getString(R.string.error_field_required));
                    if (isCurrencyEditable) firstErrorView = cityLayoutNew;
                    isCurrencyEditable = false;
                }
            } else if (!cityField.getText().toString().isEmpty() && (transaction.getCity() == null || transaction.getCity().isEmpty())) {
                // Typed text that was never resolved to a known city
                if (isCurrencyEditable) {
                    cityLayoutNew.setError(getResources().getString(R.string.invalid_city));
                    firstErrorView = cityLayoutNew;
                }
                isCurrencyEditable = false;
            }
        }
        if(categoryLayout.getVisibility()==View.VISIBLE && categoryLayout.getTag()!=null && (boolean) categoryLayout.getTag()){
            if(transaction.getCategory()==null){
                categoryLayout.setError(getResources().getString(R.string.error_field_required));
                if(isCurrencyEditable) firstErrorView = categoryLayout;
                isCurrencyEditable = false;
            }
        }
        if(descriptionLayout.getVisibility()==View.VISIBLE && descriptionLayout.getTag()!=null && (boolean) descriptionLayout.getTag()){
            if(descriptionField2.getText().toString().isEmpty()){
                descriptionLayout.setError(getResources().getString(R.string.error_field_required));
                if(isCurrencyEditable) firstErrorView = descriptionLayout;
                isCurrencyEditable = false;
            }
        }
        // A checked multi-day box needs both dates. An unchecked box clears both, so stale dates
        // are not sent.
        if (multiDayCheckBox.isChecked()) {
            if (fromDate == null) {
                fromLayout.setError(getResources().getString(R.string.error_field_required));
                if(isCurrencyEditable) firstErrorView = fromLayout;
                isCurrencyEditable = false;
            } else {
                transaction.setMultiDayFrom(fromDate);
            }
            if (toDate == null) {
                toLayout.setError(getResources().getString(R.string.error_field_required));
                if(isCurrencyEditable) firstErrorView = toLayout;
                isCurrencyEditable = false;
            } else {
                transaction.setMultiDayTo(toDate);
            }
        } else {
            transaction.setMultiDayFrom(null);
            transaction.setMultiDayTo(null);
        }

        // Scroll to the first field that failed validation
        if (firstErrorView != null) {
            // The offset adds the error field's top to the amount section's top. Example: 300 +
            // 120 scrolls to 420.
            final int top = findViewById(R.id.layout_amount).getTop() + firstErrorView.getTop();
            // Posted so the scroll runs after the error messages have changed the layout.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, top);
                }
            });
        }
        // Payee and extra-field values are collected even when a check failed. Only the final
        // submission is skipped.
        transaction.setPayee_merchant(payeeInput.getText().toString());

        String[] parent2Params = null;
        parent2Params = mergeFragmentExtras("txn_type", parent2Params);
        parent2Params = mergeFragmentExtras("expression", parent2Params);
        parent2Params = mergeFragmentExtras("category", parent2Params);
        parent2Params = mergeFragmentExtras("city", parent2Params);
        parent2Params = mergeFragmentExtras("extra", parent2Params);

        // Submission goes ahead only when every check above has passed.
        if (!isCurrencyEditable) return;
        handleAutoResponse(parent2Params);
    }

}
