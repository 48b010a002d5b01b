/*
 * Shows each trip of a travel request as a card whose body is rebuilt at bind time from the trip's
 * config tree, with one row per config that has a value, is marked deleted, or is an
 * action-flagged flight booking. onBindViewHolder lays out top-level configs per key and passes
 * child lists to addConfigViews, which flattens deeper levels into the same container. Rows write
 * amounts and chosen actions into the host activity's amountMap and actionMap, and keep the chosen
 * index on the config model so rebinding restores it. Collected action labels become per-trip All
 * buttons, and the shared showModified flag redraws every card with change markers.
 */
package com.melrodex.android.v2.adapters;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import androidx.collection.ArraySet;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.AddTaExpenseActivity;
import com.melrodex.android.v2.activity.CommentsActivity;
import com.melrodex.android.v2.activity.EmployeeDetailActivity;
import com.melrodex.android.v2.activity.SavePreferenceActivity;
import com.melrodex.android.v2.activity.TRFNEWGENERICWORKFLOWActivity;
import com.melrodex.android.v2.activity.TravelExpensesActivity;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.EmployeeModel;
import com.melrodex.models.TRFConfigTreeModel;
import com.melrodex.models.TripModel;
import com.melrodex.utils.CustomDialogBuilder;
import com.melrodex.utils.DecimalDigitsFilter;
import com.melrodex.utils.MelrodexUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the raw RecyclerView.Adapter type, so onBindViewHolder casts its holder to TripViewHolder;
 * every holder comes from onCreateViewHolder below, which returns that type.
 */
public class TripRequestAdapter extends RecyclerView.Adapter {

    /**
     * Host screen. Its controller decides who may act, edit amounts or add expenses; its
     * amountMap, actionMap and policyViolations fields are written from row listeners; and every
     * child screen is started through it, so results return to its onActivityResult.
     */
    TRFNEWGENERICWORKFLOWActivity activity;
    /**
     * Request id handed to SavePreferenceActivity as trf_id; the expense and comment screens take
     * the id from the controller's trf model instead.
     */
    String trfId;
    /**
     * Replaced in the constructor by the caller's list; the reference is kept, not copied, so the
     * caller's changes show after a notify call. Besides backing positions, it is searched for the
     * trip a card is linked against.
     */
    ArrayList<TripModel> trips = new ArrayList<>();
    /**
     * Passenger count sent to SavePreferenceActivity as adult. It stays 0 until setAdultCount is
     * called, and it is read when the preference text is clicked, so a later call also applies to
     * rows already drawn.
     */
    int adultCount;
    /**
     * Application instance kept for its prefs and appServices, which the All buttons use when
     * sending tracking events.
     */
    MelrodexApplication app;

    /**
     * One flag for the whole adapter, not one per trip: when true, cards of modified trips show
     * change markers and old values and hide flight-booking rows. Any modified trip's toggle sets
     * it.
     */
    boolean showModified;

    public TripRequestAdapter(TRFNEWGENERICWORKFLOWActivity activity, ArrayList<TripModel> itemList,
                              String trfId) {
        this.activity = activity;
        this.trips = itemList;
        this.trfId = trfId;
        // The host's application must be a MelrodexApplication, or this cast throws
        // ClassCastException at construction.
        app = (MelrodexApplication) activity.getApplication();
    }

    /**
     * Depth-first walk that, for each config whose action list contains the button's label, sets
     * the config's selected index to that entry. Only the models change; the spinners pick the
     * index up when the row is rebound.
     */
    private void markSelected(ArrayList<TRFConfigTreeModel> trees, TextView tag) {
        for (int i = 0; i < trees.size(); i++) {
            TRFConfigTreeModel tree = trees.get(i);
            // Index 0 of an action list is the spinner's no-action entry, so matching starts at 1.
            // The tag is the label String and equals is case-sensitive; if a label appears twice,
            // the later index wins. Example: actions ["-", "Approve", "Reject"] and tag "Reject"
            // give selected 2.
            if (tree.getActions() != null)
                for (int j = 1; j < tree.getActions().size(); j++) {
                    if (tag.getTag().equals(tree.getActions().get(j))) {
                        tree.setSelected(j);
                    }
                }
            // Children are visited whether or not the parent matched, so a label is applied at
            // every depth of the tree.
            if (tree.getChilds() != null)
                markSelected(tree.getChilds(), tag);
        }
    }

    /**
     * This draws a list of child configs into container as one flat list after their parent,
     * recursing depth first into their own children. It uses the same filter, layouts and rules as
     * the top-level loop in onBindViewHolder. isChecked stands for the row's modification switch
     * and hides spinners when true. Action labels go into actions. It returns true if isAdded came
     * in true or a spinner was shown for one of these configs or their children.
     */
    private boolean addConfigViews(LinearLayout container, ArrayList<TRFConfigTreeModel> models,
                                   int overAllCount, TripModel model, Set<String> actions, boolean isAdded, TripModel linkedTripModel, boolean isChecked) {
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Configs are drawn in list order; a JSON error in one row is caught inside its type
        // branch, so the loop goes on to the next config.
        for (int i = 0; i < models.size(); i++) {
            final TRFConfigTreeModel config = models.get(i);
            View v;
            // Row filter: a config is shown if it is a flight booking with its action flag set
            // (even with no value), if the trip's modification details mark it DELETED, or if it
            // has a non-empty value. A config that fails is skipped together with its whole
            // subtree, because the recursion below sits inside this if.
            if (("FLIGHTBOOK".equalsIgnoreCase(config.getFieldType()) && config.isAction_flag()) || isDeleted(model, config.getTec_id()) || (config.getTec_value() != null && !config.getTec_value().isEmpty())) {
                // A deleted config is drawn with an empty value. The clear is written to the model
                // itself, so the value stays empty on later binds, while isDeleted keeps the row
                // visible regardless.
                if (isDeleted(model, config.getTec_id())) {
                    config.setTec_value("");
                }
                LayoutInflater inflater = activity.getLayoutInflater();
                // Row type is chosen by field type, ignoring case: money, then FLIGHTBOOK, then
                // EMPLOYEE, then a generic text row for everything else. getFieldType must not be
                // null here, since only the flight-booking test above is null-safe.
                if (config.getFieldType().equalsIgnoreCase("money")) {
                    // Inflated with no parent, so the row layout's root layout attributes are not
                    // applied; container.addView later gives it the container's default layout
                    // params.
                    final View view = inflater.inflate(R.layout.item_travel_config_privileged_money, null);

                    // A JSONException anywhere below, for instance from a deleted config whose
                    // value was just cleared to an empty string, ends the setup early, but the
                    // partly filled view is still added.
                    try {
                        final TextInputLayout til = (TextInputLayout) view.findViewById(R.id.til);
                        final TextInputEditText tet = (TextInputEditText) view.findViewById(R.id.edit_text);

                        try {
                            // Change markers appear only when the trip itself is a modification
                            // and the adapter-wide toggle is on. The modification details map tec
                            // ids to a status string.
                            if (model.isModified() && showModified) {
                                if (model.getModificationDetailObject().has(config.getTec_id())) {
                                    // A null status skips both the marker and the old-value line
                                    // for this config.
                                    String value = MelrodexUtils.jsonStringOrNull(model.getModificationDetailObject(), config.getTec_id());
                                    if (value != null) {
                                        Drawable img = null;
                                        // Status to start-drawable mapping, ignoring case:
                                        // MODIFIED, ADDED and NO_CHANGE (no icon) are named, and
                                        // any other status, DELETED among them, falls to the last
                                        // icon.
                                        if (value.equalsIgnoreCase("MODIFIED")) {
                                            img = activity.getResources().getDrawable(R.drawable.group_22_copy_2);
                                            tet.setCompoundDrawablesRelativeWithIntrinsicBounds(img, null, null, null);

                                        } else if (value.equalsIgnoreCase("ADDED")) {
                                            img = activity.getResources().getDrawable(R.drawable.group_25_copy);
                                            tet.setCompoundDrawablesRelativeWithIntrinsicBounds(img, null, null, null);

                                        } else if (value.equalsIgnoreCase("NO_CHANGE")) {
                                            tet.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                                        } else {
                                            img = activity.getResources().getDrawable(R.drawable.group_20_copy);
                                            tet.setCompoundDrawablesRelativeWithIntrinsicBounds(img, null, null, null);
                                        }
                                        // Every status except NO_CHANGE reveals the old-value line
                                        // under the field.
                                        if (!value.equalsIgnoreCase("NO_CHANGE")) {
                                            TextView text = (TextView) view.findViewById(R.id.text_old_value);
                                            text.setVisibility(View.VISIBLE);

                                            // An ADDED config had no earlier value, so a
                                            // placeholder is shown instead of a lookup.
                                            if (value.equalsIgnoreCase("NO_CHANGE") || value.equalsIgnoreCase("ADDED")) {
                                                text.setText("Old value:  -- ");
                                            } else {
                                                // Other statuses take the old value from the linked
                                                // trip found in onBindViewHolder; without a linked
                                                // trip the line is made visible but not filled here.
                                                if (linkedTripModel != null && linkedTripModel.getTravelConfigs() != null) {

                                                    HashMap<String, ArrayList<TRFConfigTreeModel>> configs = linkedTripModel.getTravelConfigs();
                                                    Object[] keySet = configs.keySet().toArray();
                                                    for (int j = 0; j < keySet.length; j++) {
                                                        ArrayList<TRFConfigTreeModel> models1 = configs.get(keySet[j]);
                                                        if (models1 != null && models1.size() > 0) {
                                                            for (int i1 = 0; i1 < models1.size(); i1++) {
                                                                TRFConfigTreeModel config1 = models1.get(i1);
                                                                // Configs are matched by tec id, ignoring case,
                                                                // across every key of the linked trip. The search
                                                                // does not stop at the first hit, so when several
                                                                // match, the last one found sets the text.
                                                                if (config1.getTec_id().equalsIgnoreCase(config.getTec_id())) {
                                                                    String tec_value = config1.getTec_value();
                                                                    String currency = "";
                                                                    // The linked value must be money JSON with
                                                                    // currency_id and requested_amount; otherwise the
                                                                    // exception ends the marker step through the catch
                                                                    // below and the old-value line keeps whatever text
                                                                    // it already had.
                                                                    JSONObject json = new JSONObject(tec_value);

                                                                    ArrayList<CurrencyModel> currencies = ((MelrodexApplication) activity.getApplication()).getAllCurrencies();
                                                                    // Finds the currency's alpha code by comparing each
                                                                    // CurrencyModel code with currency_id, ignoring
                                                                    // case; the last match wins, and no match leaves the
                                                                    // empty string.
                                                                    for (int currencyi = 0; currencyi < currencies.size(); currencyi++) {
                                                                        CurrencyModel currencyModel = currencies.get(currencyi);
                                                                        if (currencyModel.getCode().equalsIgnoreCase(json.getString("currency_id"))) {
                                                                            currency = currencies.get(currencyi).getAlphaCode();
                                                                        }
                                                                    }
                                                                    // Example: a currency_id whose currency has alpha
                                                                    // code USD and requested_amount 1200 give "Old
                                                                    // value: USD : 1200"; an unknown currency_id gives
                                                                    // "Old value: 1200".
                                                                    if (!currency.isEmpty()) {
                                                                        text.setText("Old value: " + currency + " : " + json.getString("requested_amount"));
                                                                    } else {
                                                                        text.setText("Old value: " + json.getString("requested_amount"));
                                                                    }
                                                                }

                                                                // Only one child level of the linked trip is
                                                                // searched, so a config nested deeper in the linked
                                                                // tree is never matched.
                                                                if (config1.getChilds() != null) {
                                                                    for (int childi = 0; childi < config1.getChilds().size(); childi++) {
                                                                        TRFConfigTreeModel config2 = config1.getChilds().get(childi);
                                                                        if (config2.getTec_id().equalsIgnoreCase(config.getTec_id())) {
                                                                            String tec_value = config2.getTec_value();
                                                                            String currency = "";
                                                                            JSONObject json = new JSONObject(tec_value);

                                                                            ArrayList<CurrencyModel> currencies = ((MelrodexApplication) activity.getApplication()).getAllCurrencies();
                                                                            for (int currencyi = 0; currencyi < currencies.size(); currencyi++) {
                                                                                CurrencyModel currencyModel = currencies.get(currencyi);
                                                                                if (currencyModel.getCode().equalsIgnoreCase(json.getString("currency_id"))) {
                                                                                    currency = currencies.get(currencyi).getAlphaCode();
                                                                                }
                                                                            }
                                                                            if (!currency.isEmpty()) {
                                                                                text.setText("Old value: " + currency + " : " + json.getString("requested_amount"));
                                                                            } else {
                                                                                text.setText("Old value: " + json.getString("requested_amount"));
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                            } else {
                                tet.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                            }
                        } catch (Exception e) {

                        }

                        final TextInputLayout til_amount = (TextInputLayout) view.findViewById(R.id.til_amount);
                        final TextInputEditText tet_amount = (TextInputEditText) view.findViewById(R.id.edit_amount);

                        String oldAmount = config.getPreviousApprovedAmount();
                        tet_amount.setFilters(new InputFilter[]{new DecimalDigitsFilter(8, 2)});
                        // The config's own value, parsed once and reused for the requested-amount
                        // text and as the fallback amount.
                        JSONObject object = new JSONObject(config.getTec_value());
                        // Seeds the shared map with the approved amount the first time a config is
                        // drawn. Later binds keep whatever the user typed, because an existing
                        // entry is never overwritten here.
                        if (!activity.amountMap.containsKey(config.getTev_id())) {
                            activity.amountMap.put(config.getTev_id(), config.getApproved_amount());
                        }
                        // The amount is editable only for a pending config of a trip whose request
                        // type is "0" (no MODIFIED or CANCELLED label) and whose isExist is false,
                        // when the controller allows amount edits and reports an actor. Otherwise
                        // the field is disabled and no watcher is attached.
                        if (config.isPending() && activity.controller.isAmountEditable()
                                && model.getRequestType().equals("0")
                                && activity.controller.isActor()
                                && !model.isExist()) {
                            tet_amount.setEnabled(true);
                            // Each edit rewrites this config's entry in amountMap: a plain String
                            // is an accepted amount, an empty string stands for empty or
                            // non-positive input, and a JSONObject holding "money" is rejected
                            // text kept so it can be shown again.
                            tet_amount.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    try {
                                        Object object = "";
                                        // Empty input shows the required-amount error and stores
                                        // an empty string for the config.
                                        if (!s.toString().equals("")) {
                                            til_amount.setError("");
                                            try {
                                                // Parsed as a float and widened to double; text that
                                                // does not parse goes to the NumberFormatException
                                                // branch.
                                                double value = Float.valueOf(s.toString());
                                                // Zero or negative input shows an error and stores
                                                // an empty string, so the typed number is not kept.
                                                // Example: "0.00" stores "".
                                                if (value <= 0) {
                                                    til_amount.setError(activity.getResources().getString(R.string.amount_cant_be_zero));
                                                    activity.amountMap.put(config.getTev_id(), object);
                                                    return;
                                                }
                                                // The entered amount may not exceed the approved
                                                // amount. Example with an approved amount of 500:
                                                // "450" is stored as the String "450", and the error
                                                // cleared above stays empty.
                                                if (Float.valueOf(config.getApproved_amount()) >= Float.valueOf(s.toString())) {
                                                    object = s.toString();
                                                    activity.amountMap.put(config.getTev_id(), object);
                                                    return;
                                                } else {
                                                    // Above the approved amount the error is shown and
                                                    // the text is wrapped, e.g. {"money": "600"} for
                                                    // input 600, so it can be restored on rebind while
                                                    // still marked as not accepted.
                                                    til_amount.setError(activity.getResources().getString(R.string.amount_cant_be_more_than_requested));
                                                    object = new JSONObject();
                                                    ((JSONObject) object).put("money", s.toString());
                                                    activity.amountMap.put(config.getTev_id(), object);
                                                    return;
                                                }
                                            } catch (NumberFormatException e) {
                                                til_amount.setError(activity.getResources().getString(R.string.invalid_amount));
                                                object = new JSONObject();
                                                ((JSONObject) object).put("money", s.toString());
                                            }
                                        } else {
                                            til_amount.setError(activity.getResources().getString(R.string.error_amount));
                                        }
                                        // Reached only for empty input or the parse-failure case;
                                        // the other branches return after their own put.
                                        activity.amountMap.put(config.getTev_id(), object);
                                    } catch (Exception e) {

                                    }
                                }
                            });
                        } else {
                            tet_amount.setEnabled(false);
                        }

                        // Policy icon: visible and clickable only when the config carries a
                        // policy; otherwise invisible, which keeps its space in the row.
                        final ImageView iv = (ImageView) view.findViewById(R.id.policy);
                        iv.setVisibility(View.INVISIBLE);
                        if (config.getPolicy() != null) {
                            iv.setVisibility(View.VISIBLE);
                            iv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {

                                        // The clicked config's policy is stored on the activity
                                        // right before the policy-layout dialog is built; the
                                        // builder call itself is not given the policy.
                                        activity.policyViolations = config.getPolicy();

                                        new CustomDialogBuilder(activity, 131, null, null, R.layout.layout_policy, false);
                                    } catch (Exception e) {

                                    }

                                }
                            });
                        } else {
                            iv.setVisibility(View.INVISIBLE);
                        }
                        final Spinner mSpinner = (Spinner) view.findViewById(R.id.spinner_action);
                        final Button button = (Button) view.findViewById(R.id.button_add_expense);
                        // The config name becomes the floating hint of the read-only value field.
                        til.setHint(config.getTec_name());

                        if (config.getFieldType().equalsIgnoreCase("country") || config.getFieldType().equalsIgnoreCase("city") || config.getFieldType().equalsIgnoreCase("tocity") || config.getFieldType().equalsIgnoreCase("fromcity")) {
                            JSONObject json = new JSONObject(config.getTec_value());
                            tet.setText(json.getString("name"));
                        } else if (config.getFieldType().equalsIgnoreCase("daterange")) {
                            JSONObject daterangeJSON = new JSONObject(config.getTec_value());
                            tet.setText(daterangeJSON.getString("from") + " to " + daterangeJSON.getString("to"));
                        } else if (config.getFieldType().equalsIgnoreCase("money")) {
                            // Money rows show the requested amount with its currency code, e.g.
                            // "Requested amount USD : 1200", or without a code when currency_id
                            // matches no known currency.
                            ArrayList<CurrencyModel> currencies = ((MelrodexApplication) activity.getApplication()).getAllCurrencies();

                            String currency = "";
                            for (int currencyi = 0; currencyi < currencies.size(); currencyi++) {
                                CurrencyModel currencyModel = currencies.get(currencyi);
                                if (currencyModel.getCode().equalsIgnoreCase(object.getString("currency_id"))) {
                                    currency = currencies.get(currencyi).getAlphaCode();
                                }
                            }
                            if (!currency.isEmpty()) {
                                tet.setText("Requested amount " + currency + " : " + object.getString("requested_amount"));
                            } else {
                                tet.setText("Requested amount " + object.getString("requested_amount"));
                            }
                        } else {
                            tet.setText(config.getTec_value());
                        }

                        // Action spinner rule: the config is pending, the controller reports an
                        // actor, and the trip's isExist is false; isChecked is the extra switch
                        // condition.
                        if (config.isPending() && activity.controller.isActor() && (!model.isExist() && !isChecked)) {
                            if (config.getActions() != null && config.getActions().size() > 0) {
                                // Labels from index 1 on are collected for the trip's All buttons;
                                // index 0 is the no-action entry and never becomes a button.
                                for (int ii = 1; ii < config.getActions().size(); ii++) {
                                    actions.add(config.getActions().get(ii));
                                }
                                // Reported back to the caller so the All buttons are only added
                                // when a spinner was shown somewhere on the card.
                                isAdded = true;
                                mSpinner.setVisibility(View.VISIBLE);
                                // The adapter gets the full list, index 0 included, so spinner
                                // positions equal action-list indexes and getSelected can be
                                // restored directly.
                                mSpinner.setAdapter(new SpinnerStringAdapter(activity, config.getActions()));
                                mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        // The chosen index is kept on the config model, which
                                        // outlives these views; position 0 removes the config's
                                        // entry from actionMap, and any other position stores the
                                        // chosen label under the config's tev id.
                                        config.setSelected(position);
                                        if (position != 0) activity.actionMap.put(config.getTev_id(), mSpinner.getSelectedItem().toString());
                                        else {
                                            if (activity.actionMap.containsKey(config.getTev_id()))
                                                activity.actionMap.remove(config.getTev_id());
                                        }

                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {

                                    }
                                });
                                // Restores the index saved on the model, including one set by an
                                // All button; the listener is attached first, so the restored
                                // choice is reported through it.
                                mSpinner.setSelection(config.getSelected());
                            } else {
                                mSpinner.setVisibility(View.GONE);
                            }
                        } else {
                            mSpinner.setVisibility(View.GONE);
                        }

                        // Add-expense button: needs a pending config that is a transaction, a
                        // controller that allows adding expenses and reports an actor, a trip
                        // whose isExist is false, and a non-history view.
                        if (config.isPending() && activity.controller.canAddExpense() && config.isTransaction() && activity.controller.isActor() && (!model.isExist() && !activity.controller.isHistory())) {
                            button.setVisibility(View.VISIBLE);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The expense screen gets the requestor, this config's ids,
                                    // its allowed transaction types and the trip and request ids;
                                    // its result returns to the activity under request code 39.
                                    Intent intent = new Intent(activity, AddTaExpenseActivity.class);
                                    intent.putExtra("user_id", activity.controller.getTrfDetail().getTrfModel().getRequestor_id());
                                    intent.putExtra("tv_id", config.getTev_id());
                                    intent.putExtra("te_id", config.getTe_id());
                                    intent.putExtra("type_ids", config.getTransactionTypeAllowed());
                                    intent.putExtra("tr_id", model.getTr_id());
                                    intent.putExtra("tc_id", config.getTec_id());
                                    intent.putExtra("trf_id", activity.controller.getTrfDetail().getTrfModel().getTrfId());

                                    activity.startActivityForResult(intent, 39);
                                }
                            });

                        } else {
                            // When the button is hidden it still takes space if the row's spinner
                            // is shown, and collapses if not.
                            if (mSpinner.getVisibility() == View.VISIBLE)
                                button.setVisibility(View.INVISIBLE);
                            else
                                button.setVisibility(View.GONE);
                        }

                        // Restores the amount from the shared map so typed text survives
                        // rebinding: a String is shown as is, a JSONObject shows its rejected
                        // money text. If the watcher was attached, setText runs it, so the value
                        // is checked again; e.g. {"money":"600"} comes back as 600 with the
                        // too-large error.
                        if (activity.amountMap.containsKey(config.getTev_id())) {
                            Object o = activity.amountMap.get(config.getTev_id());
                            if (o instanceof String) {
                                String amount = (String) o;
                                tet_amount.setText(amount);
                            } else if (o instanceof JSONObject) {
                                String amount = ((JSONObject) o).getString("money");
                                tet_amount.setText(amount);
                            }
                        } else
                            tet_amount.setText(object.getString("requested_amount"));

                        // A draft amount overrides the shown amount once and is then cleared on
                        // the model, so later binds fall back to the map; with the watcher
                        // attached, the draft also enters amountMap through it.
                        if (config.getDraft_amount() != null) {
                            tet_amount.setText(config.getDraft_amount());
                            config.setDraft_amount(null);
                        }

                        v = view;
                    } catch (JSONException ignore) {
                        v = view;
                    }
                } else if (config.getFieldType().equalsIgnoreCase("FLIGHTBOOK")) {
                    // Flight-booking row: no value field, only a heading and a preference text
                    // that opens the preference screen.
                    final View view = inflater.inflate(R.layout.item_travel_config_privileged_flight, null);
                    // Hidden while a modified trip is shown with the toggle on, yet still added to
                    // the container and still run through the spinner rule below, so it can still
                    // supply action labels.
                    view.setVisibility(model.isModified() && showModified ? View.GONE : View.VISIBLE);
                    // Unlike the other row types, failures of any kind are caught here, not only
                    // JSON errors.
                    try {
                        TextView heading = (TextView) view.findViewById(R.id.text_heading);
                        final TextView text = (TextView) view.findViewById(R.id.text_pref);
                        final ImageView iv = (ImageView) view.findViewById(R.id.policy);
                        iv.setVisibility(View.INVISIBLE);
                        // An action-flagged booking with no value is listed for its actions but
                        // has no preference text to open.
                        if ((config.getTec_value() == null || config.getTec_value().isEmpty()) && config.isAction_flag()) {
                            text.setVisibility(View.GONE);
                        } else {
                            text.setVisibility(View.VISIBLE);
                        }

                        if (config.getPolicy() != null) {
                            iv.setVisibility(View.VISIBLE);
                            iv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        activity.policyViolations = config.getPolicy();

                                        new CustomDialogBuilder(activity, 131, null, null, R.layout.layout_policy, false);
                                    } catch (Exception e) {

                                    }

                                }
                            });
                        } else {
                            iv.setVisibility(View.INVISIBLE);
                        }
                        final Spinner mSpinner = (Spinner) view.findViewById(R.id.spinner_action);
                        final Button button = (Button) view.findViewById(R.id.button_add_expense);
                        // Opens the preference screen with this booking's value, ids, failed and
                        // new flags and, when present, its booking id; values are read from the
                        // config at click time, and the result returns under request code 574.
                        text.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activity, SavePreferenceActivity.class);
                                intent.putExtra("pref", config.getTec_value());
                                intent.putExtra("trv_id", config.getTev_id());
                                intent.putExtra("failed", config.isFailed());
                                intent.putExtra("trf_id", trfId);
                                intent.putExtra("new", config.isAddNewPref());
                                if (config.getmBookingId() != null)
                                    intent.putExtra("bookingId", config.getmBookingId());
                                intent.putExtra("actor", activity.controller.isActor());
                                intent.putExtra("adult", adultCount);

                                activity.startActivityForResult(intent, 574);
                            }
                        });
                        // setHint on a plain TextView, so the config name shows only while the
                        // heading has no text.
                        heading.setHint(config.getTec_name());

                        // Same spinner rule and listener as the money row, so flight-booking
                        // actions also feed the All buttons.
                        if (config.isPending() && activity.controller.isActor() && (!model.isExist() && !isChecked)) {
                            if (config.getActions() != null && config.getActions().size() > 0) {
                                for (int ii = 1; ii < config.getActions().size(); ii++) {
                                    actions.add(config.getActions().get(ii));
                                }

                                isAdded = true;
                                mSpinner.setVisibility(View.VISIBLE);
                                mSpinner.setAdapter(new SpinnerStringAdapter(activity, config.getActions()));
                                mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        config.setSelected(position);
                                        if (position != 0) {
                                            activity.actionMap.put(config.getTev_id(), mSpinner.getSelectedItem().toString());
                                        } else {
                                            if (activity.actionMap.containsKey(config.getTev_id()))
                                                activity.actionMap.remove(config.getTev_id());
                                        }
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {

                                    }
                                });
                                mSpinner.setSelection(config.getSelected());
                            } else {
                                mSpinner.setVisibility(View.GONE);
                            }
                        } else {
                            mSpinner.setVisibility(View.GONE);
                        }

                        // Same add-expense rule as the money row.
                        if (config.isPending() && activity.controller.canAddExpense() && config.isTransaction() && activity.controller.isActor() && (!model.isExist() && !activity.controller.isHistory())) {
                            button.setVisibility(View.VISIBLE);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(activity, AddTaExpenseActivity.class);
                                    intent.putExtra("user_id", activity.controller.getTrfDetail().getTrfModel().getRequestor_id());
                                    intent.putExtra("tv_id", config.getTev_id());
                                    intent.putExtra("te_id", config.getTe_id());
                                    intent.putExtra("type_ids", config.getTransactionTypeAllowed());
                                    intent.putExtra("tr_id", model.getTr_id());
                                    intent.putExtra("tc_id", config.getTec_id());
                                    intent.putExtra("trf_id", activity.controller.getTrfDetail().getTrfModel().getTrfId());

                                    activity.startActivityForResult(intent, 39);
                                }
                            });
                        } else {
                            if (mSpinner.getVisibility() == View.VISIBLE)
                                button.setVisibility(View.INVISIBLE);
                            else
                                button.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {

                    }
                    v = view;
                } else if (config.getFieldType().equalsIgnoreCase("EMPLOYEE")) {
                    // Employee row: the value is JSON with the employee's name and id, shown as a
                    // dimmed field that opens the employee's detail screen.
                    final View view = inflater.inflate(R.layout.item_travel_config_privileged_employee, null);
                    try {
                        final TextInputLayout til = (TextInputLayout) view.findViewById(R.id.til);
                        final TextInputEditText tet = (TextInputEditText) view.findViewById(R.id.edit_text);
                        // The info icon goes at the end; each marker call below passes it again so
                        // setting the start marker does not drop it.
                        tet.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_info_black_24dp, 0);

                        try {
                            if (model.isModified() && showModified) {
                                if (model.getModificationDetailObject().has(config.getTec_id())) {
                                    String value = MelrodexUtils.jsonStringOrNull(model.getModificationDetailObject(), config.getTec_id());
                                    if (value != null) {
                                        Drawable img = null;
                                        if (value.equalsIgnoreCase("MODIFIED")) {
                                            img = activity.getResources().getDrawable(R.drawable.group_22_copy_2);
                                            tet.setCompoundDrawablesRelativeWithIntrinsicBounds(img, null, activity.getResources().getDrawable(R.drawable.ic_info_black_24dp), null);

                                        } else if (value.equalsIgnoreCase("ADDED")) {
                                            img = activity.getResources().getDrawable(R.drawable.group_25_copy);
                                            tet.setCompoundDrawablesRelativeWithIntrinsicBounds(img, null, activity.getResources().getDrawable(R.drawable.ic_info_black_24dp), null);

                                        } else if (value.equalsIgnoreCase("NO_CHANGE")) {
                                            tet.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, activity.getResources().getDrawable(R.drawable.ic_info_black_24dp), null);
                                        } else {
                                            img = activity.getResources().getDrawable(R.drawable.group_20_copy);
                                            tet.setCompoundDrawablesRelativeWithIntrinsicBounds(img, null, activity.getResources().getDrawable(R.drawable.ic_info_black_24dp), null);
                                        }
                                        if (!value.equalsIgnoreCase("NO_CHANGE")) {
                                            TextView text = (TextView) view.findViewById(R.id.text_old_value);
                                            text.setVisibility(View.VISIBLE);
                                            if (value.equalsIgnoreCase("NO_CHANGE") || value.equalsIgnoreCase("ADDED")) {
                                                text.setText("Old value: -- ");
                                            } else {
                                                if (linkedTripModel != null && linkedTripModel.getTravelConfigs() != null) {

                                                    HashMap<String, ArrayList<TRFConfigTreeModel>> configs = linkedTripModel.getTravelConfigs();
                                                    Object[] keySet = configs.keySet().toArray();
                                                    for (int j = 0; j < keySet.length; j++) {
                                                        ArrayList<TRFConfigTreeModel> models1 = configs.get(keySet[j]);
                                                        if (models1 != null && models1.size() > 0) {
                                                            for (int i1 = 0; i1 < models1.size(); i1++) {
                                                                TRFConfigTreeModel config1 = models1.get(i1);
                                                                if (config1.getTec_id().equalsIgnoreCase(config.getTec_id())) {
                                                                    // Employee old values are shown by name, read from
                                                                    // the matching linked config's JSON.
                                                                    JSONObject json = new JSONObject(config1.getTec_value());
                                                                    text.setText("Old value: " + json.getString("name"));
                                                                }

                                                                if (config1.getChilds() != null) {
                                                                    for (int childi = 0; childi < config1.getChilds().size(); childi++) {
                                                                        TRFConfigTreeModel config2 = config1.getChilds().get(childi);
                                                                        if (config2.getTec_id().equalsIgnoreCase(config.getTec_id())) {
                                                                            JSONObject json = new JSONObject(config2.getTec_value());
                                                                            text.setText("Old value: " + json.getString("name"));
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                tet.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, activity.getResources().getDrawable(R.drawable.ic_info_black_24dp), null);
                            }
                        } catch (Exception e) {

                        }
                        // Dimmed and not focusable, so the keyboard never opens, but still
                        // clickable for the detail screen.
                        tet.setAlpha(0.5f);
                        tet.setFocusable(false);
                        tet.setClickable(true);

                        final ImageView iv = (ImageView) view.findViewById(R.id.policy);
                        iv.setVisibility(View.INVISIBLE);
                        if (config.getPolicy() != null) {
                            iv.setVisibility(View.VISIBLE);
                            iv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {

                                        activity.policyViolations = config.getPolicy();

                                        new CustomDialogBuilder(activity, 131, null, null, R.layout.layout_policy, false);
                                    } catch (Exception e) {

                                    }

                                }
                            });
                        } else {
                            iv.setVisibility(View.INVISIBLE);
                        }
                        final Spinner mSpinner = (Spinner) view.findViewById(R.id.spinner_action);
                        final Button button = (Button) view.findViewById(R.id.button_add_expense);
                        til.setHint(config.getTec_name());
                        // Parsed before the click listener is set; a value without a name throws
                        // here and the listener is never attached, though the row is still added.
                        final JSONObject employeeJson = new JSONObject(config.getTec_value());
                        tet.setText(employeeJson.getString("name"));
                        tet.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Only name and id are taken from the stored JSON for the detail
                                // screen.
                                EmployeeModel employeeModel = new EmployeeModel();
                                employeeModel.setEmployee_name(MelrodexUtils.jsonStringOrNull(employeeJson, "name"));
                                employeeModel.setEmployee_id(MelrodexUtils.jsonStringOrNull(employeeJson, "id"));
                                Intent nextIntent = new Intent(activity, EmployeeDetailActivity.class);
                                nextIntent.putExtra("employee", employeeModel);
                                activity.startActivity(nextIntent);
                            }
                        });

                        // Same spinner rule as the other rows.
                        if (config.isPending() && activity.controller.isActor() && (!model.isExist() && !isChecked)) {
                            if (config.getActions() != null && config.getActions().size() > 0) {
                                for (int ii = 1; ii < config.getActions().size(); ii++) {
                                    actions.add(config.getActions().get(ii));
                                }

                                isAdded = true;
                                mSpinner.setVisibility(View.VISIBLE);
                                mSpinner.setAdapter(new SpinnerStringAdapter(activity, config.getActions()));
                                mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        config.setSelected(position);
                                        if (position != 0) {
                                            activity.actionMap.put(config.getTev_id(), mSpinner.getSelectedItem().toString());
                                        } else {
                                            if (activity.actionMap.containsKey(config.getTev_id()))
                                                activity.actionMap.remove(config.getTev_id());
                                        }
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {

                                    }
                                });
                                mSpinner.setSelection(config.getSelected());

                            } else {
                                mSpinner.setVisibility(View.GONE);
                            }
                        } else {
                            mSpinner.setVisibility(View.GONE);
                        }

                        // Same add-expense rule as the other rows.
                        if (config.isPending() && activity.controller.canAddExpense() && config.isTransaction() && activity.controller.isActor() && (!model.isExist() && !activity.controller.isHistory())) {
                            button.setVisibility(View.VISIBLE);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(activity, AddTaExpenseActivity.class);
                                    intent.putExtra("user_id", activity.controller.getTrfDetail().getTrfModel().getRequestor_id());
                                    intent.putExtra("tv_id", config.getTev_id());
                                    intent.putExtra("te_id", config.getTe_id());
                                    intent.putExtra("type_ids", config.getTransactionTypeAllowed());
                                    intent.putExtra("tr_id", model.getTr_id());
                                    intent.putExtra("tc_id", config.getTec_id());
                                    intent.putExtra("trf_id", activity.controller.getTrfDetail().getTrfModel().getTrfId());

                                    activity.startActivityForResult(intent, 39);
                                }
                            });

                        } else {
                            if (mSpinner.getVisibility() == View.VISIBLE)
                                button.setVisibility(View.INVISIBLE);
                            else
                                button.setVisibility(View.GONE);
                        }
                        v = view;
                    } catch (JSONException ignore) {
                        v = view;
                    }
                } else {
                    // Generic row for every field type not handled by the branches above.
                    final View view = inflater.inflate(R.layout.item_travel_config_privileged, null);
                    try {
                        final TextInputLayout til = (TextInputLayout) view.findViewById(R.id.til);
                        final TextInputEditText tet = (TextInputEditText) view.findViewById(R.id.edit_text);

                        try {
                            if (model.isModified() && showModified) {
                                if (model.getModificationDetailObject().has(config.getTec_id())) {
                                    String value = MelrodexUtils.jsonStringOrNull(model.getModificationDetailObject(), config.getTec_id());
                                    if (value != null) {
                                        Drawable img = null;
                                        if (value.equalsIgnoreCase("MODIFIED")) {
                                            img = activity.getResources().getDrawable(R.drawable.group_22_copy_2);
                                            tet.setCompoundDrawablesRelativeWithIntrinsicBounds(img, null, null, null);

                                        } else if (value.equalsIgnoreCase("ADDED")) {
                                            img = activity.getResources().getDrawable(R.drawable.group_25_copy);
                                            tet.setCompoundDrawablesRelativeWithIntrinsicBounds(img, null, null, null);

                                        } else if (value.equalsIgnoreCase("NO_CHANGE")) {
                                            tet.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                                        } else {
                                            img = activity.getResources().getDrawable(R.drawable.group_20_copy);
                                            tet.setCompoundDrawablesRelativeWithIntrinsicBounds(img, null, null, null);
                                        }
                                        if (!value.equalsIgnoreCase("NO_CHANGE")) {
                                            TextView text = (TextView) view.findViewById(R.id.text_old_value);
                                            text.setVisibility(View.VISIBLE);
                                            if (value.equalsIgnoreCase("NO_CHANGE") || value.equalsIgnoreCase("ADDED")) {
                                                text.setText("Old value: -- ");
                                            } else {
                                                if (linkedTripModel != null && linkedTripModel.getTravelConfigs() != null) {

                                                    HashMap<String, ArrayList<TRFConfigTreeModel>> configs = linkedTripModel.getTravelConfigs();
                                                    Object[] keySet = configs.keySet().toArray();
                                                    for (int j = 0; j < keySet.length; j++) {
                                                        ArrayList<TRFConfigTreeModel> models1 = configs.get(keySet[j]);
                                                        if (models1 != null && models1.size() > 0) {
                                                            for (int i1 = 0; i1 < models1.size(); i1++) {
                                                                TRFConfigTreeModel config1 = models1.get(i1);
                                                                if (config1.getTec_id().equalsIgnoreCase(config.getTec_id())) {
                                                                    // City-like fields store JSON, so their old value
                                                                    // shows the name; any other field shows the linked
                                                                    // config's value as stored.
                                                                    if (config.getFieldType().equalsIgnoreCase("TOCITY") || config.getFieldType().equalsIgnoreCase("FROMCITY") || config.getFieldType().equalsIgnoreCase("CITY")) {
                                                                        JSONObject json = new JSONObject(config1.getTec_value());
                                                                        text.setText("Old value: " + json.getString("name"));
                                                                    } else {
                                                                        text.setText("Old value: " + config1.getTec_value());
                                                                    }
                                                                }

                                                                if (config1.getChilds() != null) {
                                                                    for (int childi = 0; childi < config1.getChilds().size(); childi++) {
                                                                        TRFConfigTreeModel config2 = config1.getChilds().get(childi);
                                                                        if (config2.getTec_id().equalsIgnoreCase(config.getTec_id())) {
                                                                            if (config.getFieldType().equalsIgnoreCase("TOCITY") || config.getFieldType().equalsIgnoreCase("FROMCITY") || config.getFieldType().equalsIgnoreCase("CITY")) {
                                                                                JSONObject json = new JSONObject(config2.getTec_value());
                                                                                text.setText("Old value: " + json.getString("name"));
                                                                            } else {
                                                                                text.setText("Old value: " + config2.getTec_value());
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                tet.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                            }
                        } catch (Exception e) {

                        }

                        final ImageView iv = (ImageView) view.findViewById(R.id.policy);
                        iv.setVisibility(View.INVISIBLE);
                        if (config.getPolicy() != null) {
                            iv.setVisibility(View.VISIBLE);
                            iv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {

                                        activity.policyViolations = config.getPolicy();

                                        new CustomDialogBuilder(activity, 131, null, null, R.layout.layout_policy, false);
                                    } catch (Exception e) {

                                    }

                                }
                            });
                        } else {
                            iv.setVisibility(View.INVISIBLE);
                        }
                        final Spinner mSpinner = (Spinner) view.findViewById(R.id.spinner_action);
                        final Button button = (Button) view.findViewById(R.id.button_add_expense);
                        til.setHint(config.getTec_name());

                        // Country and city values show their name; a daterange
                        // {"from":"A","to":"B"} shows "A to B"; anything else shows the value as
                        // stored.
                        if (config.getFieldType().equalsIgnoreCase("country") || config.getFieldType().equalsIgnoreCase("city") || config.getFieldType().equalsIgnoreCase("tocity") || config.getFieldType().equalsIgnoreCase("fromcity")) {
                            JSONObject json = new JSONObject(config.getTec_value());
                            tet.setText(json.getString("name"));
                        } else if (config.getFieldType().equalsIgnoreCase("daterange")) {
                            JSONObject daterangeJSON = new JSONObject(config.getTec_value());
                            tet.setText(daterangeJSON.getString("from") + " to " + daterangeJSON.getString("to"));
                        } else if (config.getFieldType().equalsIgnoreCase("money")) {
                            ArrayList<CurrencyModel> currencies = ((MelrodexApplication) activity.getApplication()).getAllCurrencies();
                            JSONObject object = new JSONObject(config.getTec_value());
                            String currency = "";
                            for (int currencyi = 0; currencyi < currencies.size(); currencyi++) {
                                CurrencyModel currencyModel = currencies.get(currencyi);
                                if (currencyModel.getCode().equalsIgnoreCase(object.getString("currency_id"))) {
                                    currency = currencies.get(currencyi).getAlphaCode();
                                }
                            }
                            if (!currency.isEmpty()) {
                                tet.setText(currency + " : " + object.getString("requested_amount"));
                            } else {
                                tet.setText(object.getString("requested_amount"));
                            }
                        } else {
                            tet.setText(config.getTec_value());
                        }

                        // Same spinner rule as the other rows.
                        if (config.isPending() && activity.controller.isActor() && (!model.isExist() && !isChecked)) {
                            if (config.getActions() != null && config.getActions().size() > 0) {
                                for (int ii = 1; ii < config.getActions().size(); ii++) {
                                    actions.add(config.getActions().get(ii));
                                }

                                isAdded = true;
                                mSpinner.setVisibility(View.VISIBLE);
                                mSpinner.setAdapter(new SpinnerStringAdapter(activity, config.getActions()));
                                mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        config.setSelected(position);
                                        if (position != 0) {
                                            activity.actionMap.put(config.getTev_id(), mSpinner.getSelectedItem().toString());
                                        } else {
                                            if (activity.actionMap.containsKey(config.getTev_id()))
                                                activity.actionMap.remove(config.getTev_id());
                                        }
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {

                                    }
                                });
                                mSpinner.setSelection(config.getSelected());

                            } else {
                                mSpinner.setVisibility(View.GONE);
                            }
                        } else {
                            mSpinner.setVisibility(View.GONE);
                        }

                        // Same add-expense rule as the other rows.
                        if (config.isPending() && activity.controller.canAddExpense() && config.isTransaction() && activity.controller.isActor() && (!model.isExist() && !activity.controller.isHistory())) {
                            button.setVisibility(View.VISIBLE);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(activity, AddTaExpenseActivity.class);
                                    intent.putExtra("user_id", activity.controller.getTrfDetail().getTrfModel().getRequestor_id());
                                    intent.putExtra("tv_id", config.getTev_id());
                                    intent.putExtra("te_id", config.getTe_id());
                                    intent.putExtra("type_ids", config.getTransactionTypeAllowed());
                                    intent.putExtra("tr_id", model.getTr_id());
                                    intent.putExtra("tc_id", config.getTec_id());
                                    intent.putExtra("trf_id", activity.controller.getTrfDetail().getTrfModel().getTrfId());

                                    activity.startActivityForResult(intent, 39);
                                }
                            });

                        } else {
                            if (mSpinner.getVisibility() == View.VISIBLE)
                                button.setVisibility(View.INVISIBLE);
                            else
                                button.setVisibility(View.GONE);
                        }

                        v = view;
                    } catch (JSONException ignore) {
                        v = view;
                    }
                }

                // Each row is added before its children, so a child list follows its parent in one
                // flat column with no extra nesting.
                container.addView(v);
                if (config.getChilds() != null) {
                    ArrayList<TRFConfigTreeModel> childs = config.getChilds();
                    isAdded = addConfigViews(container, childs, overAllCount, model, actions, isAdded, linkedTripModel, isChecked);
                }
            }
        }
        // This is true if isAdded came in true or a spinner was shown at this level or below.
        return isAdded;
    }

    // True when the trip's modification details mark this config as deleted
    private boolean isDeleted(TripModel model, String tecId) {
        // The status is compared ignoring case; a config absent from the details, or a trip with
        // no details, is never treated as deleted.
        return model.getModificationDetailObject() != null && model.getModificationDetailObject().has(tecId) && MelrodexUtils.jsonStringOrNull(model.getModificationDetailObject(), tecId).equalsIgnoreCase("DELETED");
    }

    /**
     * Each position is its own view type, so RecyclerView only hands a holder back to the same
     * position, and a card's switch keeps its checked state across rebinds.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // One card per trip in the list.
        return trips.size();
    }

    @NonNull
    @Override
    public TripViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_travel_request_privileged, parent, false);
        return new TripViewHolder(v);
    }

    public void setAdultCount(int adult) {
        this.adultCount = adult;
    }

    /**
     * Rebuilds the whole card on every call: containers are cleared and every row, spinner and
     * listener is created anew from the trip model and the activity's maps.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final TripModel model = trips.get(position);
        TripViewHolder viewHolder = (TripViewHolder) holder;

        // Only modified trips show the toggle. Any card's toggle sets the adapter-wide flag and
        // redraws all cards, so switching it on one card changes the markers on every modified
        // card.
        if (model.isModified()) {
            viewHolder.modifyShowLayout.setVisibility(View.VISIBLE);
            // Setting the listener on each bind replaces the earlier one, leaving one listener per
            // switch.
            viewHolder.modifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    showModified = isChecked;
                    notifyDataSetChanged();
                }
            });
        } else {
            viewHolder.modifyShowLayout.setVisibility(View.GONE);
        }

        // Action labels collected from every spinner on this card; the set drops duplicates, so a
        // label shared by many configs yields one button.
        final Set<String> actionSet = new ArraySet<>();
        // Holders are reused across binds, so earlier buttons and rows are removed before
        // rebuilding.
        viewHolder.actionContainer.removeAllViews();
        LayoutInflater inflater = activity.getLayoutInflater();

        // The comment icon is for actors or the employee view; otherwise it is invisible but keeps
        // its space.
        if (activity.controller.isActor() || activity.isEmployeeView)
            viewHolder.commentImage.setVisibility(View.VISIBLE);
        else
            viewHolder.commentImage.setVisibility(View.INVISIBLE);

        viewHolder.configContainer.removeAllViews();

        String reason = "";
        // Request type "1" labels the trip MODIFIED, "2" CANCELLED, and any other value adds
        // nothing.
        String cancel = model.getRequestType().equals("1") ? "MODIFIED" : model.getRequestType().equals("2") ? "CANCELLED" : "";
        if (model.getModifyReason() != null && !model.getModifyReason().isEmpty()) {
            reason = "Modification Reason : " + model.getModifyReason();
        }

        // Checked after the modification reason, so a cancellation reason wins when both are set.
        if (model.getCancelReason() != null && !model.getCancelReason().isEmpty()) {
            reason = "Cancellation Reason : " + model.getCancelReason();
        }

        // Find the trip this one is linked against (modified or cancelled)
        String linkedTripText = "";
        TripModel linkedTripModel = null;
        try {
            // Looks up the linked trip by tr_id among this adapter's trips; tripLinked is JSON
            // holding tr_id and is parsed again on each pass. Bad JSON or a trip with a null tr_id
            // ends the search through the empty catch.
            for (int v = 0; v < trips.size(); v++) {
                if (model.getTripLinked() != null) {
                    TripModel model1 = trips.get(v);
                    if (model1.getTr_id().equalsIgnoreCase(new JSONObject(model.getTripLinked()).getString("tr_id"))) {
                        linkedTripModel = trips.get(v);
                        // The label follows the linked trip's own request type, not this trip's; a
                        // linked trip of type "0" is still used for old values but adds no label.
                        if (model1.getRequestType().equals("2")) {
                            linkedTripText = "Cancelled Against :" + MelrodexUtils.getFlexText("110", "Trip") + "(Id : " + model1.getTr_id() + ")";
                        } else if (model1.getRequestType().equals("1")){
                            linkedTripText = "Modified Against : " + MelrodexUtils.getFlexText("110", "Trip") + "(Id : " + model1.getTr_id() + ")";
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        // Example: the second card, trip id 45, request type "2" with cancellation reason R and
        // flex text Trip gives "Trip 2(Id : 45) CANCELLED" and "Cancellation Reason : R" on the
        // next line.
        viewHolder.headingText.setText(MelrodexUtils.getFlexText("110", "Trip") + " " + (position + 1) + "(Id : " + model.getTr_id() + ") " + cancel + (!reason.isEmpty() ? MelrodexUtils.lineSeparator() + reason : "") + (!linkedTripText.isEmpty() ? MelrodexUtils.lineSeparator() + linkedTripText : ""));
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The attachment icon and count appear only when the trip has transactions, e.g. "(3)" for
        // three.
        if (model.getTransactionCount() > 0) {
            viewHolder.attachImage.setVisibility(View.VISIBLE);
            viewHolder.countText.setVisibility(View.VISIBLE);
            viewHolder.countText.setText("(" + model.getTransactionCount() + ")");
        } else {
            viewHolder.attachImage.setVisibility(View.GONE);
            viewHolder.countText.setVisibility(View.GONE);
        }

        // noConfiguration turns false as soon as any key has a non-empty list; isAdded records
        // whether any spinner was shown on this card.
        boolean noConfiguration = true;
        boolean isAdded = false;
        // A trip with no config map gets neither rows nor the empty note.
        if (model.getTravelConfigs() != null) {
            HashMap<String, ArrayList<TRFConfigTreeModel>> hashMap = model.getTravelConfigs();
            // Keys come in HashMap order, so section order need not follow insertion or name.
            Object[] keySet = hashMap.keySet().toArray();

            for (int ii = 0; ii < keySet.length; ii++) {

                ArrayList<TRFConfigTreeModel> models = hashMap.get(keySet[ii]);

                // Null or empty lists under a key add nothing, not even a heading.
                if (models != null && models.size() > 0) {
                    LinearLayout linearLayout = viewHolder.configContainer;
                    // Section heading, added before the first config shown under this key
                    View view = inflater.inflate(R.layout.medium_text_view, null);
                    // The map key itself is the section title.
                    TextView keyText = (TextView) view.findViewById(R.id.text);
                    keyText.setText(keySet[ii].toString());
                    // A key whose configs are all filtered out gets no heading, since the heading
                    // is only added inside the row filter.
                    boolean firstTime = true;
                    for (int jj = 0; jj < models.size(); jj++) {
                        TRFConfigTreeModel model1 = models.get(jj);
                        // Same filter as addConfigViews; a skipped top-level config hides its
                        // whole subtree.
                        if ((model1.getTec_value() != null && !model1.getTec_value().isEmpty()) || isDeleted(model, model1.getTec_id()) || ("FLIGHTBOOK".equalsIgnoreCase(model1.getFieldType()) && model1.isAction_flag())) {

                            View rowView;
                            // As in the nested rows, a deleted config's value is cleared on the
                            // model.
                            if (isDeleted(model, model1.getTec_id())) {
                                model1.setTec_value("");
                            }
                            // Money row built as in addConfigViews, except that labels go into
                            // actionSet and the switch state is read from this card directly.
                            if (model1.getFieldType().equalsIgnoreCase("money")) {
                                final View configView = inflater.inflate(R.layout.item_travel_config_privileged_money, null);
                                try {
                                    final TextInputLayout til = (TextInputLayout) configView.findViewById(R.id.til);
                                    final TextInputEditText tet = (TextInputEditText) configView.findViewById(R.id.edit_text);

                                    try {
                                        // Change markers follow the same status mapping and
                                        // linked-trip lookup as the nested money row.
                                        if (model.isModified() && showModified) {
                                            if (model.getModificationDetailObject().has(model1.getTec_id())) {
                                                String value = MelrodexUtils.jsonStringOrNull(model.getModificationDetailObject(), model1.getTec_id());
                                                if (value != null) {
                                                    Drawable img = null;

                                                    if (value.equalsIgnoreCase("MODIFIED")) {
                                                        img = activity.getResources().getDrawable(R.drawable.group_22_copy_2);
                                                        tet.setCompoundDrawablesRelativeWithIntrinsicBounds(img, null, null, null);

                                                    } else if (value.equalsIgnoreCase("ADDED")) {
                                                        img = activity.getResources().getDrawable(R.drawable.group_25_copy);
                                                        tet.setCompoundDrawablesRelativeWithIntrinsicBounds(img, null, null, null);

                                                    } else if (value.equalsIgnoreCase("NO_CHANGE")) {
                                                        tet.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                                                    } else {
                                                        img = activity.getResources().getDrawable(R.drawable.group_20_copy);
                                                        tet.setCompoundDrawablesRelativeWithIntrinsicBounds(img, null, null, null);
                                                    }

                                                    if (!value.equalsIgnoreCase("NO_CHANGE")) {
                                                        TextView text = (TextView) configView.findViewById(R.id.text_old_value);
                                                        text.setVisibility(View.VISIBLE);
                                                        if (value.equalsIgnoreCase("NO_CHANGE") || value.equalsIgnoreCase("ADDED")) {
                                                            text.setText("Old value: -- ");
                                                        } else {
                                                            if (linkedTripModel != null && linkedTripModel.getTravelConfigs() != null) {

                                                                HashMap<String, ArrayList<TRFConfigTreeModel>> configs = linkedTripModel.getTravelConfigs();
                                                                Object[] keySet1 = configs.keySet().toArray();
                                                                for (int j = 0; j < keySet1.length; j++) {
                                                                    ArrayList<TRFConfigTreeModel> models1 = configs.get(keySet1[j]);
                                                                    if (models1 != null && models1.size() > 0) {
                                                                        for (int i1 = 0; i1 < models1.size(); i1++) {
                                                                            TRFConfigTreeModel config1 = models1.get(i1);
                                                                            // Matched by tec id across all keys and one child
                                                                            // level of the linked trip; the last match sets the
                                                                            // text.
                                                                            if (config1.getTec_id().equalsIgnoreCase(model1.getTec_id())) {
                                                                                String tec_value = config1.getTec_value();
                                                                                String currency = "";
                                                                                JSONObject json = new JSONObject(tec_value);

                                                                                ArrayList<CurrencyModel> currencies = ((MelrodexApplication) activity.getApplication()).getAllCurrencies();
                                                                                for (int currencyi = 0; currencyi < currencies.size(); currencyi++) {
                                                                                    CurrencyModel currencyModel = currencies.get(currencyi);
                                                                                    if (currencyModel.getCode().equalsIgnoreCase(json.getString("currency_id"))) {
                                                                                        currency = currencies.get(currencyi).getAlphaCode();
                                                                                    }
                                                                                }
                                                                                if (!currency.isEmpty()) {
                                                                                    text.setText("Old value: " + currency + " : " + json.getString("requested_amount"));
                                                                                } else {
                                                                                    text.setText("Old value: " + json.getString("requested_amount"));
                                                                                }
                                                                            }

                                                                            if (config1.getChilds() != null) {
                                                                                for (int childi = 0; childi < config1.getChilds().size(); childi++) {
                                                                                    TRFConfigTreeModel config2 = config1.getChilds().get(childi);
                                                                                    if (config2.getTec_id().equalsIgnoreCase(model1.getTec_id())) {
                                                                                        String tec_value = config2.getTec_value();
                                                                                        String currency = "";
                                                                                        JSONObject json = new JSONObject(tec_value);

                                                                                        ArrayList<CurrencyModel> currencies = ((MelrodexApplication) activity.getApplication()).getAllCurrencies();
                                                                                        for (int currencyi = 0; currencyi < currencies.size(); currencyi++) {
                                                                                            CurrencyModel currencyModel = currencies.get(currencyi);
                                                                                            if (currencyModel.getCode().equalsIgnoreCase(json.getString("currency_id"))) {
                                                                                                currency = currencies.get(currencyi).getAlphaCode();
                                                                                            }
                                                                                        }
                                                                                        if (!currency.isEmpty()) {
                                                                                            text.setText("Old value: " + currency + " : " + json.getString("requested_amount"));
                                                                                        } else {
                                                                                            text.setText("Old value: " + json.getString("requested_amount"));
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }


                                                }
                                            }
                                        } else {
                                            tet.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                                        }
                                    } catch (Exception e) {

                                    }

                                    final TextInputLayout til_amount = (TextInputLayout) configView.findViewById(R.id.til_amount);
                                    final TextInputEditText tet_amount = (TextInputEditText) configView.findViewById(R.id.edit_amount);

                                    String oldAmount = model1.getPreviousApprovedAmount();
                                    // Clears the view's selected state; this is unrelated to the
                                    // config's selected action index.
                                    tet_amount.setSelected(false);
                                    tet_amount.setFilters(new InputFilter[]{new DecimalDigitsFilter(8, 2)});
                                    // The trip's own value must be money JSON; otherwise the catch
                                    // below keeps the row partly filled, as happens for a deleted
                                    // config.
                                    JSONObject object = new JSONObject(model1.getTec_value());
                                    // Same seeding rule as the nested rows: only the first bind
                                    // stores the approved amount.
                                    if (!activity.amountMap.containsKey(model1.getTev_id())) {
                                        activity.amountMap.put(model1.getTev_id(), model1.getApproved_amount());
                                    }
                                    // Amount editing needs the same conditions as in the nested
                                    // rows.
                                    if (model1.isPending() && activity.controller.isAmountEditable()
                                            && model.getRequestType().equals("0")
                                            && activity.controller.isActor()
                                            && !model.isExist()) {
                                        tet_amount.setEnabled(true);
                                        // Same validation as in the nested rows, writing the same
                                        // three kinds of entry into amountMap.
                                        tet_amount.addTextChangedListener(new TextWatcher() {
                                            @Override
                                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                            }

                                            @Override
                                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                            }


                                            @Override
                                            public void afterTextChanged(Editable s) {
                                                try {
                                                    Object object = "";
                                                    if (!s.toString().equals("")) {
                                                        til_amount.setError("");
                                                        try {
                                                            double value = Float.valueOf(s.toString());
                                                            if (value <= 0) {
                                                                til_amount.setError(activity.getResources().getString(R.string.amount_cant_be_zero));
                                                                activity.amountMap.put(model1.getTev_id(), object);
                                                                return;
                                                            }
                                                            // Both sides are parsed as floats, so "500.00"
                                                            // equals an approved 500 and is accepted.
                                                            if (Float.valueOf(model1.getApproved_amount()) >= Float.valueOf(s.toString())) {
                                                                object = s.toString();
                                                                activity.amountMap.put(model1.getTev_id(), object);
                                                                return;
                                                            } else {
                                                                til_amount.setError(activity.getResources().getString(R.string.amount_cant_be_more_than_requested));
                                                                object = new JSONObject();
                                                                ((JSONObject) object).put("money", s.toString());
                                                                activity.amountMap.put(model1.getTev_id(), object);
                                                                return;
                                                            }
                                                        } catch (NumberFormatException e) {
                                                            til_amount.setError(activity.getResources().getString(R.string.invalid_amount));
                                                            object = new JSONObject();
                                                            ((JSONObject) object).put("money", s.toString());
                                                        }
                                                    } else {
                                                        til_amount.setError(activity.getResources().getString(R.string.error_amount));
                                                    }
                                                    activity.amountMap.put(model1.getTev_id(), object);
                                                } catch (Exception e) {

                                                }

                                            }
                                        });
                                    } else {
                                        tet_amount.setEnabled(false);
                                    }

                                    // Policy icon and dialog behave as in the nested rows.
                                    final ImageView iv = (ImageView) configView.findViewById(R.id.policy);
                                    iv.setVisibility(View.INVISIBLE);
                                    if (model1.getPolicy() != null) {
                                        iv.setVisibility(View.VISIBLE);
                                        iv.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                try {

                                                    activity.policyViolations = model1.getPolicy();

                                                    new CustomDialogBuilder(activity, 131, null, null, R.layout.layout_policy, false);
                                                } catch (Exception e) {

                                                }

                                            }
                                        });
                                    } else {
                                        iv.setVisibility(View.INVISIBLE);
                                    }
                                    final Spinner mSpinner = (Spinner) configView.findViewById(R.id.spinner_action);
                                    final Button button = (Button) configView.findViewById(R.id.button_add_expense);
                                    til.setHint(model1.getTec_name());

                                    if (model1.getFieldType().equalsIgnoreCase("country") || model1.getFieldType().equalsIgnoreCase("city") || model1.getFieldType().equalsIgnoreCase("tocity") || model1.getFieldType().equalsIgnoreCase("fromcity")) {
                                        JSONObject json = new JSONObject(model1.getTec_value());
                                        tet.setText(json.getString("name"));
                                    } else if (model1.getFieldType().equalsIgnoreCase("daterange")) {
                                        JSONObject daterangeJSON = new JSONObject(model1.getTec_value());
                                        tet.setText(daterangeJSON.getString("from") + " to " + daterangeJSON.getString("to"));
                                    } else if (model1.getFieldType().equalsIgnoreCase("money")) {
                                        // Requested-amount display in the same format as the
                                        // nested money row.
                                        ArrayList<CurrencyModel> currencies = ((MelrodexApplication) activity.getApplication()).getAllCurrencies();

                                        String currency = "";
                                        for (int currencyi = 0; currencyi < currencies.size(); currencyi++) {
                                            CurrencyModel currencyModel = currencies.get(currencyi);
                                            if (currencyModel.getCode().equalsIgnoreCase(object.getString("currency_id"))) {
                                                currency = currencies.get(currencyi).getAlphaCode();
                                            }
                                        }
                                        if (!currency.isEmpty()) {
                                            tet.setText("Requested amount " + currency + " : " + object.getString("requested_amount"));
                                        } else {
                                            tet.setText("Requested amount " + object.getString("requested_amount"));
                                        }
                                    } else {
                                        tet.setText(model1.getTec_value());
                                    }

                                    // Spinners follow this card's own switch, while markers follow
                                    // the adapter-wide showModified set by whichever toggle
                                    // changed last.
                                    if (model1.isPending() && activity.controller.isActor() && (!model.isExist() && !viewHolder.modifySwitch.isChecked())) {
                                        if (model1.getActions() != null && model1.getActions().size() > 0) {
                                            for (int ii1 = 1; ii1 < model1.getActions().size(); ii1++) {
                                                actionSet.add(model1.getActions().get(ii1));
                                            }

                                            // Marks that the All buttons may be added for this
                                            // card.
                                            isAdded = true;
                                            mSpinner.setVisibility(View.VISIBLE);
                                            mSpinner.setAdapter(new SpinnerStringAdapter(activity, model1.getActions()));
                                            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                @Override
                                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                    // Same listener as the nested rows: index stored on
                                                    // the model, label kept in actionMap unless position
                                                    // 0.
                                                    model1.setSelected(position);
                                                    if (position != 0)
                                                        activity.actionMap.put(model1.getTev_id(), mSpinner.getSelectedItem().toString());
                                                    else {
                                                        if (activity.actionMap.containsKey(model1.getTev_id()))
                                                            activity.actionMap.remove(model1.getTev_id());
                                                    }

                                                }

                                                @Override
                                                public void onNothingSelected(AdapterView<?> parent) {

                                                }
                                            });
                                            // Restores the model's saved index, including one set
                                            // by an All button.
                                            mSpinner.setSelection(model1.getSelected());
                                        } else {
                                            mSpinner.setVisibility(View.GONE);
                                        }
                                    } else {
                                        mSpinner.setVisibility(View.GONE);
                                    }

                                    // At top level the expense button does not require the config
                                    // to be pending, unlike in the nested rows.
                                    if (activity.controller.canAddExpense() && model1.isTransaction() && activity.controller.isActor() && (!model.isExist() && !activity.controller.isHistory())) {
                                        button.setVisibility(View.VISIBLE);
                                        button.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(activity, AddTaExpenseActivity.class);
                                                intent.putExtra("user_id", activity.controller.getTrfDetail().getTrfModel().getRequestor_id());
                                                intent.putExtra("tv_id", model1.getTev_id());
                                                intent.putExtra("te_id", model1.getTe_id());
                                                intent.putExtra("type_ids", model1.getTransactionTypeAllowed());
                                                intent.putExtra("tr_id", model.getTr_id());
                                                intent.putExtra("tc_id", model1.getTec_id());
                                                intent.putExtra("trf_id", activity.controller.getTrfDetail().getTrfModel().getTrfId());

                                                activity.startActivityForResult(intent, 39);
                                            }
                                        });
                                    } else {
                                        if (mSpinner.getVisibility() == View.VISIBLE)
                                            button.setVisibility(View.INVISIBLE);
                                        else
                                            button.setVisibility(View.GONE);
                                    }

                                    // Restores the amount as in the nested rows; setText runs the
                                    // watcher when one was attached.
                                    if (activity.amountMap.containsKey(model1.getTev_id())) {
                                        Object o = activity.amountMap.get(model1.getTev_id());
                                        if (o instanceof String) {
                                            String amount = (String) o;
                                            tet_amount.setText(amount);
                                        } else if (o instanceof JSONObject) {
                                            String amount = ((JSONObject) o).getString("money");
                                            tet_amount.setText(amount);
                                        }
                                    } else
                                        tet_amount.setText(object.getString("requested_amount"));

                                    // The draft amount overrides once and is then cleared, as in
                                    // the nested rows.
                                    if (model1.getDraft_amount() != null) {
                                        tet_amount.setText(model1.getDraft_amount());
                                        model1.setDraft_amount(null);
                                    }
                                    rowView = configView;
                                } catch (JSONException ignore) {
                                    rowView = configView;
                                }
                            } else if (model1.getFieldType().equalsIgnoreCase("FLIGHTBOOK")) {
                                // Flight-booking row at top level, built like the nested one.
                                final View configView = inflater.inflate(R.layout.item_travel_config_privileged_flight, null);
                                // Hidden while the modified view is on, yet still added and still
                                // run through the spinner rule.
                                configView.setVisibility(model.isModified() && showModified ? View.GONE : View.VISIBLE);

                                try {
                                    TextView heading = (TextView) configView.findViewById(R.id.text_heading);
                                    final TextView text = (TextView) configView.findViewById(R.id.text_pref);
                                    final ImageView policy = (ImageView) configView.findViewById(R.id.policy);
                                    policy.setVisibility(View.INVISIBLE);

                                    // An action-flagged booking with no value has no preference
                                    // text to open.
                                    if ((model1.getTec_value() == null || model1.getTec_value().isEmpty()) && model1.isAction_flag()) {
                                        text.setVisibility(View.GONE);
                                    } else {
                                        text.setVisibility(View.VISIBLE);
                                    }
                                    if (model1.getPolicy() != null) {
                                        policy.setVisibility(View.VISIBLE);
                                        policy.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                try {

                                                    activity.policyViolations = model1.getPolicy();

                                                    new CustomDialogBuilder(activity, 131, null, null, R.layout.layout_policy, false);
                                                } catch (Exception e) {

                                                }

                                            }
                                        });
                                    } else {
                                        policy.setVisibility(View.INVISIBLE);
                                    }
                                    final Spinner mSpinner = (Spinner) configView.findViewById(R.id.spinner_action);
                                    final Button button = (Button) configView.findViewById(R.id.button_add_expense);
                                    // Opens the preference screen with the same extras as the
                                    // nested rows; the result returns under request code 574.
                                    text.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(activity, SavePreferenceActivity.class);
                                            intent.putExtra("pref", model1.getTec_value());
                                            intent.putExtra("trv_id", model1.getTev_id());
                                            intent.putExtra("failed", model1.isFailed());
                                            intent.putExtra("trf_id", trfId);
                                            intent.putExtra("new", model1.isAddNewPref());
                                            if (model1.getmBookingId() != null)
                                                intent.putExtra("bookingId", model1.getmBookingId());
                                            intent.putExtra("actor", activity.controller.isActor());
                                            intent.putExtra("adult", adultCount);
                                            activity.startActivityForResult(intent, 574);
                                        }
                                    });
                                    // The name shows as a hint only while the heading has no text.
                                    heading.setHint(model1.getTec_name());

                                    // Same spinner rule as the other top-level rows, reading this
                                    // card's switch.
                                    if (model1.isPending() && activity.controller.isActor() && (!model.isExist() && !viewHolder.modifySwitch.isChecked())) {
                                        if (model1.getActions() != null && model1.getActions().size() > 0) {
                                            for (int ii1 = 1; ii1 < model1.getActions().size(); ii1++) {
                                                actionSet.add(model1.getActions().get(ii1));
                                            }

                                            isAdded = true;
                                            mSpinner.setVisibility(View.VISIBLE);
                                            mSpinner.setAdapter(new SpinnerStringAdapter(activity, model1.getActions()));
                                            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                @Override
                                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                    model1.setSelected(position);
                                                    if (position != 0) {
                                                        activity.actionMap.put(model1.getTev_id(), mSpinner.getSelectedItem().toString());
                                                    } else {
                                                        if (activity.actionMap.containsKey(model1.getTev_id()))
                                                            activity.actionMap.remove(model1.getTev_id());
                                                    }
                                                }

                                                @Override
                                                public void onNothingSelected(AdapterView<?> parent) {

                                                }
                                            });
                                            mSpinner.setSelection(model1.getSelected());
                                        } else {
                                            mSpinner.setVisibility(View.GONE);
                                        }
                                    } else {
                                        mSpinner.setVisibility(View.GONE);
                                    }

                                    // Same add-expense rule as the other top-level rows, without
                                    // the pending check.
                                    if (activity.controller.canAddExpense() && model1.isTransaction() && activity.controller.isActor() && (!model.isExist() && !activity.controller.isHistory())) {

                                        button.setVisibility(View.VISIBLE);
                                        final TripModel tripModel = model;
                                        button.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(activity, AddTaExpenseActivity.class);
                                                intent.putExtra("user_id", activity.controller.getTrfDetail().getTrfModel().getRequestor_id());
                                                intent.putExtra("tv_id", model1.getTev_id());
                                                intent.putExtra("te_id", model1.getTe_id());
                                                intent.putExtra("type_ids", model1.getTransactionTypeAllowed());
                                                intent.putExtra("tr_id", tripModel.getTr_id());
                                                intent.putExtra("tc_id", model1.getTec_id());
                                                intent.putExtra("trf_id", activity.controller.getTrfDetail().getTrfModel().getTrfId());
                                                activity.startActivityForResult(intent, 39);
                                            }
                                        });
                                    } else {
                                        if (mSpinner.getVisibility() == View.VISIBLE)
                                            button.setVisibility(View.INVISIBLE);
                                        else
                                            button.setVisibility(View.GONE);
                                    }
                                } catch (Exception e) {

                                }
                                rowView = configView;
                            } else if (model1.getFieldType().equalsIgnoreCase("EMPLOYEE")) {

                                // Employee row at top level, built like the nested one.
                                final View configView = inflater.inflate(R.layout.item_travel_config_privileged_employee, null);
                                try {
                                    final TextInputLayout til = (TextInputLayout) configView.findViewById(R.id.til);
                                    final TextInputEditText tet = (TextInputEditText) configView.findViewById(R.id.edit_text);
                                    // The info icon goes at the end and is passed again with every
                                    // marker below.
                                    tet.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_info_black_24dp, 0);

                                    try {
                                        if (model.isModified() && showModified) {
                                            if (model.getModificationDetailObject().has(model1.getTec_id())) {
                                                String value = MelrodexUtils.jsonStringOrNull(model.getModificationDetailObject(), model1.getTec_id());
                                                if (value != null) {
                                                    Drawable img = null;
                                                    if (value.equalsIgnoreCase("MODIFIED")) {
                                                        img = activity.getResources().getDrawable(R.drawable.group_22_copy_2);
                                                        tet.setCompoundDrawablesRelativeWithIntrinsicBounds(img, null, activity.getResources().getDrawable(R.drawable.ic_info_black_24dp), null);

                                                    } else if (value.equalsIgnoreCase("ADDED")) {
                                                        img = activity.getResources().getDrawable(R.drawable.group_25_copy);
                                                        tet.setCompoundDrawablesRelativeWithIntrinsicBounds(img, null, activity.getResources().getDrawable(R.drawable.ic_info_black_24dp), null);

                                                    } else if (value.equalsIgnoreCase("NO_CHANGE")) {
                                                        tet.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, activity.getResources().getDrawable(R.drawable.ic_info_black_24dp), null);
                                                    } else {
                                                        img = activity.getResources().getDrawable(R.drawable.group_20_copy);
                                                        tet.setCompoundDrawablesRelativeWithIntrinsicBounds(img, null, activity.getResources().getDrawable(R.drawable.ic_info_black_24dp), null);
                                                    }
                                                    if (!value.equalsIgnoreCase("NO_CHANGE")) {
                                                        TextView text = (TextView) configView.findViewById(R.id.text_old_value);
                                                        text.setVisibility(View.VISIBLE);
                                                        if (value.equalsIgnoreCase("NO_CHANGE") || value.equalsIgnoreCase("ADDED")) {
                                                            text.setText("Old value: -- ");
                                                        } else {
                                                            if (linkedTripModel != null && linkedTripModel.getTravelConfigs() != null) {

                                                                HashMap<String, ArrayList<TRFConfigTreeModel>> configs = linkedTripModel.getTravelConfigs();
                                                                Object[] keySet1 = configs.keySet().toArray();
                                                                for (int j = 0; j < keySet1.length; j++) {
                                                                    ArrayList<TRFConfigTreeModel> models1 = configs.get(keySet1[j]);
                                                                    if (models1 != null && models1.size() > 0) {
                                                                        for (int i1 = 0; i1 < models1.size(); i1++) {
                                                                            TRFConfigTreeModel config1 = models1.get(i1);
                                                                            if (config1.getTec_id().equalsIgnoreCase(model1.getTec_id())) {
                                                                                JSONObject json = new JSONObject(config1.getTec_value());
                                                                                text.setText("Old value: " + json.getString("name"));
                                                                            }

                                                                            if (config1.getChilds() != null) {
                                                                                for (int childi = 0; childi < config1.getChilds().size(); childi++) {
                                                                                    TRFConfigTreeModel config2 = config1.getChilds().get(childi);
                                                                                    if (config2.getTec_id().equalsIgnoreCase(model1.getTec_id())) {
                                                                                        JSONObject json = new JSONObject(config2.getTec_value());
                                                                                        text.setText("Old value: " + json.getString("name"));
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            tet.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, activity.getResources().getDrawable(R.drawable.ic_info_black_24dp), null);
                                        }
                                    } catch (Exception e) {

                                    }
                                    // Dimmed and not focusable but clickable, so it opens the
                                    // detail screen without a keyboard.
                                    tet.setAlpha(0.5f);
                                    tet.setFocusable(false);
                                    tet.setClickable(true);

                                    final ImageView iv = (ImageView) configView.findViewById(R.id.policy);
                                    iv.setVisibility(View.INVISIBLE);
                                    if (model1.getPolicy() != null) {
                                        iv.setVisibility(View.VISIBLE);
                                        iv.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                try {

                                                    activity.policyViolations = model1.getPolicy();

                                                    new CustomDialogBuilder(activity, 131, null, null, R.layout.layout_policy, false);
                                                } catch (Exception e) {

                                                }

                                            }
                                        });
                                    } else {
                                        iv.setVisibility(View.INVISIBLE);
                                    }
                                    final Spinner mSpinner = (Spinner) configView.findViewById(R.id.spinner_action);
                                    final Button button = (Button) configView.findViewById(R.id.button_add_expense);
                                    til.setHint(model1.getTec_name());
                                    // A value without a name throws here, so the row is added
                                    // without its click listener.
                                    final JSONObject employeeJson = new JSONObject(model1.getTec_value());
                                    tet.setText(employeeJson.getString("name"));
                                    tet.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            EmployeeModel employeeModel = new EmployeeModel();
                                            employeeModel.setEmployee_name(MelrodexUtils.jsonStringOrNull(employeeJson, "name"));
                                            employeeModel.setEmployee_id(MelrodexUtils.jsonStringOrNull(employeeJson, "id"));
                                            Intent nextIntent = new Intent(activity, EmployeeDetailActivity.class);
                                            nextIntent.putExtra("employee", employeeModel);
                                            activity.startActivity(nextIntent);
                                        }
                                    });

                                    // Same spinner rule as the other top-level rows.
                                    if (model1.isPending() && activity.controller.isActor() && (!model.isExist() && !viewHolder.modifySwitch.isChecked())) {
                                        if (model1.getActions() != null && model1.getActions().size() > 0) {
                                            for (int ii1 = 1; ii1 < model1.getActions().size(); ii1++) {
                                                actionSet.add(model1.getActions().get(ii1));
                                            }

                                            isAdded = true;
                                            mSpinner.setVisibility(View.VISIBLE);
                                            mSpinner.setAdapter(new SpinnerStringAdapter(activity, model1.getActions()));
                                            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                @Override
                                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                    model1.setSelected(position);
                                                    if (position != 0) {
                                                        activity.actionMap.put(model1.getTev_id(), mSpinner.getSelectedItem().toString());
                                                    } else {
                                                        if (activity.actionMap.containsKey(model1.getTev_id()))
                                                            activity.actionMap.remove(model1.getTev_id());
                                                    }
                                                }

                                                @Override
                                                public void onNothingSelected(AdapterView<?> parent) {

                                                }
                                            });
                                            mSpinner.setSelection(model1.getSelected());

                                        } else {
                                            mSpinner.setVisibility(View.GONE);
                                        }
                                    } else {
                                        mSpinner.setVisibility(View.GONE);
                                    }

                                    // Same add-expense rule as the other top-level rows.
                                    if (activity.controller.canAddExpense() && model1.isTransaction() && activity.controller.isActor() && (!model.isExist() && !activity.controller.isHistory())) {
                                        button.setVisibility(View.VISIBLE);
                                        final TripModel tripModel = model;
                                        button.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(activity, AddTaExpenseActivity.class);
                                                intent.putExtra("user_id", activity.controller.getTrfDetail().getTrfModel().getRequestor_id());
                                                intent.putExtra("tv_id", model1.getTev_id());
                                                intent.putExtra("te_id", model1.getTe_id());
                                                intent.putExtra("type_ids", model1.getTransactionTypeAllowed());
                                                intent.putExtra("tr_id", tripModel.getTr_id());
                                                intent.putExtra("tc_id", model1.getTec_id());
                                                intent.putExtra("trf_id", activity.controller.getTrfDetail().getTrfModel().getTrfId());
                                                activity.startActivityForResult(intent, 39);
                                            }
                                        });
                                    } else {
                                        if (mSpinner.getVisibility() == View.VISIBLE)
                                            button.setVisibility(View.INVISIBLE);
                                        else
                                            button.setVisibility(View.GONE);
                                    }

                                    rowView = configView;
                                } catch (JSONException ignore) {
                                    rowView = configView;
                                }
                            } else {
                                // Generic row at top level for every other field type.
                                final View configView = inflater.inflate(R.layout.item_travel_config_privileged, null);
                                try {
                                    final TextInputLayout til = (TextInputLayout) configView.findViewById(R.id.til);
                                    final TextInputEditText tet = (TextInputEditText) configView.findViewById(R.id.edit_text);

                                    try {
                                        if (model.isModified() && showModified) {
                                            if (model.getModificationDetailObject().has(model1.getTec_id())) {
                                                String value = MelrodexUtils.jsonStringOrNull(model.getModificationDetailObject(), model1.getTec_id());
                                                if (value != null) {
                                                    Drawable img = null;

                                                    if (value.equalsIgnoreCase("MODIFIED")) {
                                                        img = activity.getResources().getDrawable(R.drawable.group_22_copy_2);
                                                        tet.setCompoundDrawablesRelativeWithIntrinsicBounds(img, null, null, null);

                                                    } else if (value.equalsIgnoreCase("ADDED")) {
                                                        img = activity.getResources().getDrawable(R.drawable.group_25_copy);
                                                        tet.setCompoundDrawablesRelativeWithIntrinsicBounds(img, null, null, null);

                                                    } else if (value.equalsIgnoreCase("NO_CHANGE")) {
                                                        tet.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                                                    } else {
                                                        img = activity.getResources().getDrawable(R.drawable.group_20_copy);
                                                        tet.setCompoundDrawablesRelativeWithIntrinsicBounds(img, null, null, null);
                                                    }

                                                    if (!value.equalsIgnoreCase("NO_CHANGE")) {
                                                        TextView text = (TextView) configView.findViewById(R.id.text_old_value);
                                                        text.setVisibility(View.VISIBLE);
                                                        if (value.equalsIgnoreCase("NO_CHANGE") || value.equalsIgnoreCase("ADDED")) {
                                                            text.setText("Old value: -- ");
                                                        } else {
                                                            if (linkedTripModel != null && linkedTripModel.getTravelConfigs() != null) {

                                                                HashMap<String, ArrayList<TRFConfigTreeModel>> configs = linkedTripModel.getTravelConfigs();
                                                                Object[] keySet1 = configs.keySet().toArray();
                                                                for (int j = 0; j < keySet1.length; j++) {
                                                                    ArrayList<TRFConfigTreeModel> models1 = configs.get(keySet1[j]);
                                                                    if (models1 != null && models1.size() > 0) {
                                                                        for (int i1 = 0; i1 < models1.size(); i1++) {
                                                                            TRFConfigTreeModel config1 = models1.get(i1);
                                                                            if (config1.getTec_id().equalsIgnoreCase(model1.getTec_id())) {
                                                                                // City-like fields show the linked name; others show
                                                                                // the linked value as stored.
                                                                                if (model1.getFieldType().equalsIgnoreCase("TOCITY") || model1.getFieldType().equalsIgnoreCase("FROMCITY") || model1.getFieldType().equalsIgnoreCase("CITY")) {
                                                                                    JSONObject json = new JSONObject(config1.getTec_value());
                                                                                    text.setText("Old value: " + json.getString("name"));
                                                                                } else {
                                                                                    text.setText("Old value: " + config1.getTec_value());
                                                                                }
                                                                            }

                                                                            if (config1.getChilds() != null) {
                                                                                for (int childi = 0; childi < config1.getChilds().size(); childi++) {
                                                                                    TRFConfigTreeModel config2 = config1.getChilds().get(childi);
                                                                                    if (config2.getTec_id().equalsIgnoreCase(model1.getTec_id())) {
                                                                                        if (model1.getFieldType().equalsIgnoreCase("TOCITY") || model1.getFieldType().equalsIgnoreCase("FROMCITY") || model1.getFieldType().equalsIgnoreCase("CITY")) {
                                                                                            JSONObject json = new JSONObject(config2.getTec_value());
                                                                                            text.setText("Old value: " + json.getString("name"));
                                                                                        } else {
                                                                                            text.setText("Old value: " + config2.getTec_value());
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            tet.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                                        }
                                    } catch (Exception e) {

                                    }

                                    final ImageView iv = (ImageView) configView.findViewById(R.id.policy);
                                    iv.setVisibility(View.INVISIBLE);
                                    if (model1.getPolicy() != null) {
                                        iv.setVisibility(View.VISIBLE);
                                        iv.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                try {

                                                    activity.policyViolations = model1.getPolicy();

                                                    new CustomDialogBuilder(activity, 131, null, null, R.layout.layout_policy, false);
                                                } catch (Exception e) {

                                                }

                                            }
                                        });
                                    } else {
                                        iv.setVisibility(View.INVISIBLE);
                                    }
                                    final Spinner mSpinner = (Spinner) configView.findViewById(R.id.spinner_action);
                                    final Button button = (Button) configView.findViewById(R.id.button_add_expense);
                                    til.setHint(model1.getTec_name());

                                    // Country and city show the name, a daterange shows "from to
                                    // to", anything else its value as stored.
                                    if (model1.getFieldType().equalsIgnoreCase("country") || model1.getFieldType().equalsIgnoreCase("city") || model1.getFieldType().equalsIgnoreCase("tocity") || model1.getFieldType().equalsIgnoreCase("fromcity")) {
                                        JSONObject json = new JSONObject(model1.getTec_value());
                                        tet.setText(json.getString("name"));
                                    } else if (model1.getFieldType().equalsIgnoreCase("daterange")) {
                                        JSONObject daterangeJSON = new JSONObject(model1.getTec_value());
                                        tet.setText(daterangeJSON.getString("from") + " to " + daterangeJSON.getString("to"));
                                    } else if (model1.getFieldType().equalsIgnoreCase("money")) {
                                        ArrayList<CurrencyModel> currencies = ((MelrodexApplication) activity.getApplication()).getAllCurrencies();
                                        JSONObject object = new JSONObject(model1.getTec_value());
                                        String currency = "";
                                        for (int currencyi = 0; currencyi < currencies.size(); currencyi++) {
                                            CurrencyModel currencyModel = currencies.get(currencyi);
                                            if (currencyModel.getCode().equalsIgnoreCase(object.getString("currency_id"))) {
                                                currency = currencies.get(currencyi).getAlphaCode();
                                            }
                                        }
                                        if (!currency.isEmpty()) {
                                            tet.setText("Requested amount " + currency + " : " + object.getString("requested_amount"));
                                        } else {
                                            tet.setText("Requested amount " + object.getString("requested_amount"));
                                        }
                                    } else {
                                        tet.setText(model1.getTec_value());
                                    }

                                    // Same spinner rule as the other top-level rows.
                                    if (model1.isPending() && activity.controller.isActor() && (!model.isExist() && !viewHolder.modifySwitch.isChecked())) {
                                        if (model1.getActions() != null && model1.getActions().size() > 0) {
                                            for (int ii1 = 1; ii1 < model1.getActions().size(); ii1++) {
                                                actionSet.add(model1.getActions().get(ii1));
                                            }

                                            isAdded = true;
                                            mSpinner.setVisibility(View.VISIBLE);
                                            mSpinner.setAdapter(new SpinnerStringAdapter(activity, model1.getActions()));
                                            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                @Override
                                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                    model1.setSelected(position);
                                                    if (position != 0) {
                                                        activity.actionMap.put(model1.getTev_id(), mSpinner.getSelectedItem().toString());
                                                    } else {
                                                        if (activity.actionMap.containsKey(model1.getTev_id()))
                                                            activity.actionMap.remove(model1.getTev_id());
                                                    }
                                                }

                                                @Override
                                                public void onNothingSelected(AdapterView<?> parent) {

                                                }
                                            });
                                            mSpinner.setSelection(model1.getSelected());

                                        } else {
                                            mSpinner.setVisibility(View.GONE);
                                        }
                                    } else {
                                        mSpinner.setVisibility(View.GONE);
                                    }

                                    // Same add-expense rule as the other top-level rows.
                                    if (activity.controller.canAddExpense() && model1.isTransaction() && activity.controller.isActor() && (!model.isExist() && !activity.controller.isHistory())) {
                                        button.setVisibility(View.VISIBLE);
                                        final TripModel tripModel = model;
                                        button.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(activity, AddTaExpenseActivity.class);
                                                intent.putExtra("user_id", activity.controller.getTrfDetail().getTrfModel().getRequestor_id());
                                                intent.putExtra("tv_id", model1.getTev_id());
                                                intent.putExtra("te_id", model1.getTe_id());
                                                intent.putExtra("type_ids", model1.getTransactionTypeAllowed());
                                                intent.putExtra("tr_id", tripModel.getTr_id());
                                                intent.putExtra("tc_id", model1.getTec_id());
                                                intent.putExtra("trf_id", activity.controller.getTrfDetail().getTrfModel().getTrfId());

                                                activity.startActivityForResult(intent, 39);
                                            }
                                        });

                                    } else {
                                        if (mSpinner.getVisibility() == View.VISIBLE)
                                            button.setVisibility(View.INVISIBLE);
                                        else
                                            button.setVisibility(View.GONE);
                                    }

                                    rowView = configView;
                                } catch (JSONException ignore) {
                                    rowView = configView;
                                }
                            }
                            if (firstTime) {
                                linearLayout.addView(view);
                                firstTime = false;
                            }
                            // Rows of all keys share configContainer, one under another.
                            linearLayout.addView(rowView);
                            // Children are drawn only under a top-level row that passed the
                            // filter.
                            if (model1.getChilds() != null) {
                                ArrayList<TRFConfigTreeModel> children = model1.getChilds();
                                // Child lists go through addConfigViews with this card's action
                                // set and switch state, and its result replaces isAdded.
                                isAdded = addConfigViews(viewHolder.configContainer, children, position, model, actionSet, isAdded, linkedTripModel, viewHolder.modifySwitch.isChecked());
                            }
                        }
                    }
                    // Set for any non-empty list, whether or not any of its rows were shown.
                    noConfiguration = false;
                }
            }
            // Shown only when every key's list was null or empty.
            if (noConfiguration) {
                TextView emptyText = new TextView(activity);
                emptyText.setText("No configuration");
                viewHolder.configContainer.addView(emptyText);
            }

        }
        // One "<action> All" button per action found, applying that action to every config of the trip
        for (String action : actionSet) {
            // Buttons are inflated without a parent and given wrap-content params with a 20-pixel
            // right margin.
            View v = inflater.inflate(R.layout.layout_action_all, null);
            final TextView tag = (TextView) v.findViewById(R.id.text_tag);
            tag.setText(action + " All");
            LinearLayout.LayoutParams idParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The plain label is kept as the tag because the shown text has " All" appended; the
            // click handler compares against the tag.
            tag.setTag(action);
            idParams.rightMargin = 20;
            v.setLayoutParams(idParams);
            final TripModel tripModel = model;
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Walks every key and top-level config, selecting the matching index, then
                    // hands children to markSelected; a config without the label keeps its current
                    // selection.
                    if (tripModel.getTravelConfigs() != null) {
                        HashMap<String, ArrayList<TRFConfigTreeModel>> hashMap = tripModel.getTravelConfigs();
                        Object[] keyset = hashMap.keySet().toArray();
                        for (int ikey = 0; ikey < keyset.length; ikey++) {
                            ArrayList<TRFConfigTreeModel> models = hashMap.get(keyset[ikey]);
                            for (int j1 = 0; j1 < models.size(); j1++) {
                                TRFConfigTreeModel tree = models.get(j1);
                                if (tree.getActions() != null)
                                    for (int j = 1; j < tree.getActions().size(); j++) {
                                        // Index 0 is skipped and equals is case-sensitive, as in
                                        // markSelected.
                                        if (tag.getTag().equals(tree.getActions().get(j))) {
                                            tree.setSelected(j);
                                            try {
                                                // One tracking event is sent per matching top-level
                                                // config, named "Trip" plus the trimmed label plus
                                                // "All"; matches found by markSelected send none,
                                                // and failures are ignored.
                                                MelrodexUtils.sendTrackingEvent(app.prefs.getString("melrodex-cid", ""), activity, "Trip" + tag.getTag().toString().trim() + "All", new JSONObject(), app.appServices);
                                            } catch (Exception ignored) {

                                            }
                                        }
                                    }
                                if (tree.getChilds() != null)
                                    markSelected(tree.getChilds(), tag);

                            }
                        }

                        // Rebinding this row is what applies the choice made above. The spinners
                        // are rebuilt, setSelection picks up the new index on each model, and the
                        // spinner listener then writes the label into activity.actionMap. The loop
                        // itself only changes the selected index on the models, never the map.
                        // position is the one captured when this row was last bound.
                        notifyItemChanged(position);
                    }
                }
            });
            // The button is created for every label but added only when a spinner was shown on the
            // card.
            if (isAdded)
                viewHolder.actionContainer.addView(v);
        }


        // Action buttons are visible only when the controller reports an actor.
        if (activity.controller.isActor()) {
            viewHolder.actionContainer.setVisibility(View.VISIBLE);
        } else {
            viewHolder.actionContainer.setVisibility(View.GONE);
        }
    }


    /**
     * Holds the card's views; its click handler serves the attachment and comment icons.
     */
    public class TripViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView headingText;
        ImageView attachImage, commentImage;
        LinearLayout configContainer, actionContainer;
        TextView countText;
        RelativeLayout modifyShowLayout;
        Switch modifySwitch;

        public TripViewHolder(View v) {
            super(v);
            configContainer = (LinearLayout) v.findViewById(R.id.ll_tr_config);
            headingText = (TextView) v.findViewById(R.id.text_trip);
            attachImage = (ImageView) v.findViewById(R.id.image_attach);
            countText = (TextView) v.findViewById(R.id.text_count);
            actionContainer = (LinearLayout) v.findViewById(R.id.ll_action);
            commentImage = (ImageView) v.findViewById(R.id.iv_comment_tr);
            LinearLayout collapse = (LinearLayout) v.findViewById(R.id.ll_collapse);
            modifyShowLayout = (RelativeLayout) v.findViewById(R.id.rl_modify_show);
            modifySwitch = v.findViewById(R.id.switch_modify_show);

            // Only these two icons go to onClick below; the switch gets its listener in
            // onBindViewHolder.
            attachImage.setOnClickListener(this);
            commentImage.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // The attachment icon opens the expenses screen with the controller's trf model and
            // all its expenses, not only this trip's.
            if (v.getId() == R.id.image_attach) {
                Intent intent = new Intent(activity, TravelExpensesActivity.class)
                        .putExtra("trf", activity.controller.getTrfDetail().getTrfModel())
                        .putExtra("expenses", activity.controller.getExpenses());
                // History views open read-only; otherwise edit rights come from the controller,
                // and a user the controller does not report as an actor is also opened in history
                // mode.
                if (activity.controller.isHistory()) {
                    intent.putExtra("history", true);
                } else {
                    intent.putExtra("edit_behalf", activity.controller.canEditBehalf());
                    intent.putExtra("edit", activity.controller.canEdit());
                    intent.putExtra("history", !activity.controller.isActor());
                }
                // The result returns to the activity under request code 112.
                activity.startActivityForResult(intent, 112);
            } else if (v.getId() == R.id.iv_comment_tr) {
                // Comments are opened for the whole request; openTrId below picks this card's
                // trip.
                Intent intent = new Intent(activity, CommentsActivity.class);
                intent.putExtra("com_type", 3);
                intent.putExtra("sub_type", 5);
                intent.putExtra("twfId", activity.controller.getTrfDetail().getTrfModel().getTwf_id());
                intent.putExtra("object_id", activity.controller.getTrfDetail().getTrfModel().getTrfId());

                // Trip ids come from the controller's trf model, not from this adapter's list.
                ArrayList<String> tripIds = new ArrayList<>();
                for (int ii = 0; ii < activity.controller.getTrfDetail().getTrfModel().getTrips().size(); ii++) {
                    tripIds.add(activity.controller.getTrfDetail().getTrfModel().getTrips().get(ii).getTr_id());
                }

                intent.putExtra("trf", activity.controller.getTrfDetail().getTrfModel());
                intent.putExtra("tripIds", tripIds);
                intent.putExtra("requestor", activity.controller.getTrfDetail().getTrfModel().getRequestor_id());
                // The requestor flag is added only when the current user id equals the requestor
                // id, ignoring case; otherwise the extra is absent.
                if ((activity.currentUserId.equalsIgnoreCase(activity.controller.getTrfDetail().getTrfModel().getRequestor_id()))) {
                    intent.putExtra("currentUserIsRequestor", true);
                }
                // getAdapterPosition gives the card's position at click time, not the one it was
                // bound at.
                intent.putExtra("openTrId", trips.get(getAdapterPosition()).getTr_id());
                activity.startActivity(intent);
                // The tracking event is sent after the screen is started, and any failure is
                // ignored.
                try {
                    MelrodexApplication melrodexApplication = (MelrodexApplication) activity.getApplication();
                    MelrodexUtils.sendTrackingEvent(melrodexApplication.prefs.getString("melrodex-cid", ""), activity, "TRCommentClicked", new JSONObject(), melrodexApplication.appServices);
                } catch (Exception ignored) {

                }
            }
        }
    }
}
