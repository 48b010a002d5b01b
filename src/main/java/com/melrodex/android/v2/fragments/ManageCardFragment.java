/*
 * Shows and edits a card's transaction settings per channel: for domestic and international use,
 * each of ATM, POS, online and contactless has an on/off switch plus daily and monthly amount
 * fields, and each region has a master switch kept equal to the OR of its channels. The card
 * arrives in the arguments bundle; onCreate creates a status request with code 1 and an update
 * request with code 2, onCreateView binds the widgets, and onViewCreated adds amount filters,
 * currency prefixes and listeners before it starts the status fetch. Results come back through
 * onItemChanged: code 1 shows the form and fills switches, enabled states and amounts, and code 2
 * closes the activity on success. Saving checks daily against monthly limits, builds a JSON
 * payload with block_config and limit_config, and sends it with the card id. Virtual cards show
 * only the online channel in each region.
 */
package com.melrodex.android.v2.fragments;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melrodex.android.v2.R;
import com.melrodex.models.CardModel;
import com.melrodex.models.CardTransactionStatus;
import com.melrodex.utils.CommonUtils;
import com.melrodex.utils.PrefixEditText;
import com.melrodex.utils.DecimalDigitsFilter;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.CardLimitConfigTask;
import app.request.LimitBlockConfigCall;
import api.parser.CardStatusParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a Fragment class to update card Limit settings
 */


public class ManageCardFragment extends Fragment implements ItemChangeListener {

    /**
     * Set by newInstance and cleared in onDestroy only while it still points to the fragment being
     * destroyed. A fragment the framework recreates with the no-argument constructor does not pass
     * through newInstance and is not recorded here.
     */
    public static ManageCardFragment instance;
    /**
     * Container whose visibility gates saving: the save click does nothing unless it is VISIBLE.
     * onItemChanged makes it visible only after a status fetch returns 200 and parses to a
     * non-null status.
     */
    private View rootView;
    /**
     * Domestic master switch. Its checked state is recomputed as the OR of the four domestic
     * channel switches. Clicking it pushes its new state down to those channels, or only to the
     * online channel for a virtual card.
     */
    private Switch domesticSwitch;

    private Switch domesticAtmSwitch;
    private Switch domesticPosSwitch;
    private Switch domesticOnlineSwitch;
    private Switch domesticContactlessSwitch;

    /**
     * Same role as domesticSwitch, for the four international channel switches.
     */
    private Switch internationalSwitch;
    private Switch internationalAtmSwitch;
    private Switch internationalPosSwitch;
    private Switch internationalOnlineSwitch;
    private Switch internationalContactlessSwitch;

    /**
     * Each channel has a daily and a monthly field. Every pair is enabled and disabled together
     * with its channel switch, checked for daily <= monthly by validateLimits, and read into
     * limit_config by buildUpdateJson.
     */
    private PrefixEditText domesticAtmDailyLimit;
    private PrefixEditText domesticAtmMonthlyLimit;
    private PrefixEditText domesticPosDailyLimit;
    private PrefixEditText domesticPosMonthlyLimit;
    private PrefixEditText domesticOnlineDailyLimit;
    private PrefixEditText domesticOnlineMonthlyLimit;
    private PrefixEditText domesticContactlessDailyLimit;
    private PrefixEditText domesticContactlessMonthlyLimit;

    private PrefixEditText internationalAtmDailyLimit;
    private PrefixEditText internationalAtmMonthlyLimit;
    private PrefixEditText internationalPosDailyLimit;
    private PrefixEditText internationalPosMonthlyLimit;
    private PrefixEditText internationalOnlineDailyLimit;
    private PrefixEditText internationalOnlineMonthlyLimit;
    private PrefixEditText internationalContactlessDailyLimit;
    private PrefixEditText internationalContactlessMonthlyLimit;
    /**
     * Save action; its click listener validates, builds the payload and sends it through limitApi.
     */
    private TextView saveChangesView;

    /**
     * Read from the arguments in onCreate. bindViews, onViewCreated, the listeners and
     * buildUpdateJson's caller all dereference it, so the fragment expects to be created through
     * newInstance with a non-null card.
     */
    private CardModel card;

    /**
     * Created with request code 1, which onItemChanged treats as the status fetch result;
     * onViewCreated calls fetchLimitConfig on it each time the view is created.
     */
    private CardLimitConfigTask statusLoader;
    /**
     * Created with request code 2, which onItemChanged treats as the update result; the save click
     * passes it the card id and the JSON from buildUpdateJson.
     */
    private LimitBlockConfigCall limitApi;

    /**
     * The card travels in the arguments bundle, so it comes back when the fragment is recreated.
     * The static instance holds the last fragment created here until that fragment is destroyed.
     */
    public static ManageCardFragment newInstance(CardModel card) {
        Bundle args = new Bundle();

        ManageCardFragment fragment = new ManageCardFragment();
        // The key "card" must match the key onCreate reads back.
        args.putParcelable("card", card);
        fragment.setArguments(args);
        instance = fragment;
        return fragment;
    }


/**
 * Builds the update payload from the current widgets. block_config always gets a DOM and an INTL
 * object, each holding ECOM, ATM, POS and POS-CONTACTLESS booleans taken straight from the channel
 * switches, including switches hidden for virtual cards. limit_config holds only the amounts that
 * were typed in. Field text is read whatever the enabled state of the field. Double.parseDouble
 * can throw NumberFormatException, which this method lets through to the save listener.
 */
private JSONObject buildUpdateJson() {

    // rootOb receives block_config only through the last put of the first try, so if that block
    // fails the method returns an empty object rather than a partial one.
    final JSONObject rootOb = new JSONObject();

    // ----------------- block_config -----------------
    final JSONObject domBlockOb = new JSONObject();
    final JSONObject intlBlockOb = new JSONObject();
    final JSONObject blockConfigOb = new JSONObject();

    try {
        /* ---------- DOM ---------- */
        domBlockOb.put("ECOM", domesticOnlineSwitch.isChecked());          // API key: ECOM
        domBlockOb.put("ATM", domesticAtmSwitch.isChecked());
        domBlockOb.put("POS", domesticPosSwitch.isChecked());
        domBlockOb.put("POS-CONTACTLESS", domesticContactlessSwitch.isChecked());

        /* ---------- INTL ---------- */
        intlBlockOb.put("ECOM", internationalOnlineSwitch.isChecked());
        intlBlockOb.put("ATM", internationalAtmSwitch.isChecked());
        intlBlockOb.put("POS", internationalPosSwitch.isChecked());
        intlBlockOb.put("POS-CONTACTLESS", internationalContactlessSwitch.isChecked());

        blockConfigOb.put("INTL", intlBlockOb);
        blockConfigOb.put("DOM", domBlockOb);
        rootOb.put("block_config", blockConfigOb);
    } catch (JSONException ignored) {
        // Returning here skips limit_config as well, so a failure while building block_config
        // sends neither section.
        return rootOb;
    }

    // ----------------- limit_config -----------------

    final JSONObject domAtm = new JSONObject();
    // Each daily or monthly object carries a single AMT key and is created up front. It stays
    // empty when its field is blank, and the nesting step below drops every empty object, so
    // limit_config never holds an empty object.
    final JSONObject domAtmDaily = new JSONObject();
    final JSONObject domAtmMonthly = new JSONObject();

    final JSONObject domPos = new JSONObject();
    final JSONObject domPosDaily = new JSONObject();
    final JSONObject domPosMonthly = new JSONObject();

    final JSONObject domOnline = new JSONObject();
    final JSONObject domOnlineDaily = new JSONObject();
    final JSONObject domOnlineMonthly = new JSONObject();

    final JSONObject domContactless = new JSONObject();
    final JSONObject domContactlessDaily = new JSONObject();
    final JSONObject domContactlessMonthly = new JSONObject();

    final JSONObject intlAtm = new JSONObject();
    final JSONObject intlAtmDaily = new JSONObject();
    final JSONObject intlAtmMonthly = new JSONObject();

    final JSONObject intlPos = new JSONObject();
    final JSONObject intlPosDaily = new JSONObject();
    final JSONObject intlPosMonthly = new JSONObject();

    final JSONObject intlOnline = new JSONObject();
    final JSONObject intlOnlineDaily = new JSONObject();
    final JSONObject intlOnlineMonthly = new JSONObject();

    final JSONObject intlContactless = new JSONObject();
    final JSONObject intlContactlessDaily = new JSONObject();
    final JSONObject intlContactlessMonthly = new JSONObject();

    final JSONObject domLimits = new JSONObject();
    final JSONObject intlLimits = new JSONObject();
    final JSONObject limitConfig = new JSONObject();

    // JSONObject.put rejects NaN and infinite doubles with JSONException. If that happens, the
    // catch below ignores it, and because limit_config is attached only on the last line of this
    // try, the result keeps block_config and carries no limits at all.
    try {
        /* ---------- DOM ATM ---------- */
        if (domesticAtmDailyLimit.getText() != null && !domesticAtmDailyLimit.getText().toString().isEmpty())
            domAtmDaily.put("AMT", Double.parseDouble(domesticAtmDailyLimit.getText().toString()));

        // A blank field adds nothing. For example, daily "500" with monthly blank gives
        // domAtmDaily = {"AMT":500.0} and leaves domAtmMonthly empty.
        if (domesticAtmMonthlyLimit.getText() != null && !domesticAtmMonthlyLimit.getText().toString().isEmpty())
            domAtmMonthly.put("AMT", Double.parseDouble(domesticAtmMonthlyLimit.getText().toString()));

        /* ---------- DOM POS ---------- */
        if (domesticPosDailyLimit.getText() != null && !domesticPosDailyLimit.getText().toString().isEmpty())
            domPosDaily.put("AMT", Double.parseDouble(domesticPosDailyLimit.getText().toString()));

        if (domesticPosMonthlyLimit.getText() != null && !domesticPosMonthlyLimit.getText().toString().isEmpty())
            domPosMonthly.put("AMT", Double.parseDouble(domesticPosMonthlyLimit.getText().toString()));

        /* ---------- DOM ECOM ---------- */
        if (domesticOnlineDailyLimit.getText() != null && !domesticOnlineDailyLimit.getText().toString().isEmpty())
            domOnlineDaily.put("AMT", Double.parseDouble(domesticOnlineDailyLimit.getText().toString()));

        if (domesticOnlineMonthlyLimit.getText() != null && !domesticOnlineMonthlyLimit.getText().toString().isEmpty())
            domOnlineMonthly.put("AMT", Double.parseDouble(domesticOnlineMonthlyLimit.getText().toString()));

        /* ---------- DOM CONTACTLESS ---------- */
        if (domesticContactlessDailyLimit.getText() != null && !domesticContactlessDailyLimit.getText().toString().isEmpty())
            domContactlessDaily.put("AMT", Double.parseDouble(domesticContactlessDailyLimit.getText().toString()));

        if (domesticContactlessMonthlyLimit.getText() != null && !domesticContactlessMonthlyLimit.getText().toString().isEmpty())
            domContactlessMonthly.put("AMT", Double.parseDouble(domesticContactlessMonthlyLimit.getText().toString()));

        /* ---------- INTL ATM ---------- */
        if (internationalAtmDailyLimit.getText() != null && !internationalAtmDailyLimit.getText().toString().isEmpty())
            intlAtmDaily.put("AMT", Double.parseDouble(internationalAtmDailyLimit.getText().toString()));

        if (internationalAtmMonthlyLimit.getText() != null && !internationalAtmMonthlyLimit.getText().toString().isEmpty())
            intlAtmMonthly.put("AMT", Double.parseDouble(internationalAtmMonthlyLimit.getText().toString()));

        /* ---------- INTL POS ---------- */
        if (internationalPosDailyLimit.getText() != null && !internationalPosDailyLimit.getText().toString().isEmpty())
            intlPosDaily.put("AMT", Double.parseDouble(internationalPosDailyLimit.getText().toString()));

        if (internationalPosMonthlyLimit.getText() != null && !internationalPosMonthlyLimit.getText().toString().isEmpty())
            intlPosMonthly.put("AMT", Double.parseDouble(internationalPosMonthlyLimit.getText().toString()));

        /* ---------- INTL ECOM ---------- */
        if (internationalOnlineDailyLimit.getText() != null && !internationalOnlineDailyLimit.getText().toString().isEmpty())
            intlOnlineDaily.put("AMT", Double.parseDouble(internationalOnlineDailyLimit.getText().toString()));

        if (internationalOnlineMonthlyLimit.getText() != null && !internationalOnlineMonthlyLimit.getText().toString().isEmpty())
            intlOnlineMonthly.put("AMT", Double.parseDouble(internationalOnlineMonthlyLimit.getText().toString()));

        /* ---------- INTL CONTACTLESS ---------- */
        if (internationalContactlessDailyLimit.getText() != null && !internationalContactlessDailyLimit.getText().toString().isEmpty())
            intlContactlessDaily.put("AMT", Double.parseDouble(internationalContactlessDailyLimit.getText().toString()));

        if (internationalContactlessMonthlyLimit.getText() != null && !internationalContactlessMonthlyLimit.getText().toString().isEmpty())
            intlContactlessMonthly.put("AMT", Double.parseDouble(internationalContactlessMonthlyLimit.getText().toString()));

        /* ---------- nest back ---------- */
        if (domAtmDaily.keys().hasNext()) domAtm.put("D", domAtmDaily);
        if (domAtmMonthly.keys().hasNext()) domAtm.put("M", domAtmMonthly);
        if (domPosDaily.keys().hasNext()) domPos.put("D", domPosDaily);
        if (domPosMonthly.keys().hasNext()) domPos.put("M", domPosMonthly);
        if (domOnlineDaily.keys().hasNext()) domOnline.put("D", domOnlineDaily);
        if (domOnlineMonthly.keys().hasNext()) domOnline.put("M", domOnlineMonthly);
        if (domContactlessDaily.keys().hasNext()) domContactless.put("D", domContactlessDaily);
        if (domContactlessMonthly.keys().hasNext()) domContactless.put("M", domContactlessMonthly);

        if (intlAtmDaily.keys().hasNext()) intlAtm.put("D", intlAtmDaily);
        if (intlAtmMonthly.keys().hasNext()) intlAtm.put("M", intlAtmMonthly);
        if (intlPosDaily.keys().hasNext()) intlPos.put("D", intlPosDaily);
        if (intlPosMonthly.keys().hasNext()) intlPos.put("M", intlPosMonthly);
        if (intlOnlineDaily.keys().hasNext()) intlOnline.put("D", intlOnlineDaily);
        if (intlOnlineMonthly.keys().hasNext()) intlOnline.put("M", intlOnlineMonthly);
        if (intlContactlessDaily.keys().hasNext()) intlContactless.put("D", intlContactlessDaily);
        if (intlContactlessMonthly.keys().hasNext()) intlContactless.put("M", intlContactlessMonthly);

        // Channel keys match those used in block_config; the online fields are sent under ECOM.
        if (domAtm.keys().hasNext()) domLimits.put("ATM", domAtm);
        if (domOnline.keys().hasNext()) domLimits.put("ECOM", domOnline);
        if (domPos.keys().hasNext()) domLimits.put("POS", domPos);
        if (domContactless.keys().hasNext()) domLimits.put("POS-CONTACTLESS", domContactless);

        if (intlAtm.keys().hasNext()) intlLimits.put("ATM", intlAtm);
        if (intlOnline.keys().hasNext()) intlLimits.put("ECOM", intlOnline);
        if (intlPos.keys().hasNext()) intlLimits.put("POS", intlPos);
        if (intlContactless.keys().hasNext()) intlLimits.put("POS-CONTACTLESS", intlContactless);

        if (domLimits.keys().hasNext()) limitConfig.put("DOM", domLimits);
        if (intlLimits.keys().hasNext()) limitConfig.put("INTL", intlLimits);

        // With every amount field blank, limit_config is left out and the payload carries
        // block_config only.
        if (limitConfig.keys().hasNext()) rootOb.put("limit_config", limitConfig);

    } catch (JSONException ignored) {
    }

    return rootOb;

}

    /**
     * Looks up every widget in the inflated layout and hides the channels a virtual card does not
     * show. The eight limit rows reuse one child layout, so their fields share the ids
     * edit_daily_limit and edit_monthly_limit. That is why each field is looked up inside its own
     * row view and not in the whole layout, where those ids repeat. Reads card, so onCreate must
     * have set it.
     */
    private void bindViews(View view){
        domesticSwitch = view.findViewById(R.id.switchDomestic);
        domesticAtmSwitch = view.findViewById(R.id.switchDomesticAtm);
        domesticPosSwitch = view.findViewById(R.id.switchDomesticPos);
        domesticOnlineSwitch = view.findViewById(R.id.switchDomesticOnline);
        domesticContactlessSwitch = view.findViewById(R.id.switchDomesticContactLess);

        internationalSwitch = view.findViewById(R.id.switchInternational);
        internationalAtmSwitch = view.findViewById(R.id.switchInternationalAtm);
        internationalPosSwitch = view.findViewById(R.id.switchInternationalPos);
        internationalOnlineSwitch = view.findViewById(R.id.switchInternationalOnline);
        internationalContactlessSwitch = view.findViewById(R.id.switchInternationalContactLess);

        rootView = view.findViewById(R.id.rootViewCardStatus);
        saveChangesView = view.findViewById(R.id.textSaveChanges);

        View domAtmLimitView= view.findViewById(R.id.domestic_atm_limit);
        View domPosLimitView= view.findViewById(R.id.domestic_pos_limit);
        View domOnlineLimitView= view.findViewById(R.id.domestic_online_limit);
        View domContactlessLimitView= view.findViewById(R.id.domestic_contact_less_limit);
        View intlAtmLimitView= view.findViewById(R.id.international_atm_limit);
        View intlPosLimitView= view.findViewById(R.id.international_pos_limit);
        View intlOnlineLimitView= view.findViewById(R.id.international_online_limit);
        View intlContactlessLimitView= view.findViewById(R.id.international_contact_less_limit);

        domesticAtmDailyLimit = domAtmLimitView.findViewById(R.id.edit_daily_limit);
        domesticAtmMonthlyLimit = domAtmLimitView.findViewById(R.id.edit_monthly_limit);
        domesticPosDailyLimit = domPosLimitView.findViewById(R.id.edit_daily_limit);
        domesticPosMonthlyLimit = domPosLimitView.findViewById(R.id.edit_monthly_limit);
        domesticOnlineDailyLimit = domOnlineLimitView.findViewById(R.id.edit_daily_limit);
        domesticOnlineMonthlyLimit = domOnlineLimitView.findViewById(R.id.edit_monthly_limit);
        domesticContactlessDailyLimit = domContactlessLimitView.findViewById(R.id.edit_daily_limit);
        domesticContactlessMonthlyLimit = domContactlessLimitView.findViewById(R.id.edit_monthly_limit);

        internationalAtmDailyLimit = intlAtmLimitView.findViewById(R.id.edit_daily_limit);
        internationalAtmMonthlyLimit = intlAtmLimitView.findViewById(R.id.edit_monthly_limit);
        internationalPosDailyLimit = intlPosLimitView.findViewById(R.id.edit_daily_limit);
        internationalPosMonthlyLimit = intlPosLimitView.findViewById(R.id.edit_monthly_limit);
        internationalOnlineDailyLimit = intlOnlineLimitView.findViewById(R.id.edit_daily_limit);
        internationalOnlineMonthlyLimit = intlOnlineLimitView.findViewById(R.id.edit_monthly_limit);
        internationalContactlessDailyLimit = intlContactlessLimitView.findViewById(R.id.edit_daily_limit);
        internationalContactlessMonthlyLimit = intlContactlessLimitView.findViewById(R.id.edit_monthly_limit);

        // A virtual card keeps only the online channel visible in each region, and the six
        // dividers listed below are hidden too. The hidden switches and rows still exist, and
        // their checked state is still written into block_config.
        if(card.isVirtualCard()){
            domesticAtmSwitch.setVisibility(View.GONE);
            domesticPosSwitch.setVisibility(View.GONE);
            domesticContactlessSwitch.setVisibility(View.GONE);
            domAtmLimitView.setVisibility(View.GONE);
            domPosLimitView.setVisibility(View.GONE);
            domContactlessLimitView.setVisibility(View.GONE);

            internationalAtmSwitch.setVisibility(View.GONE);
            internationalPosSwitch.setVisibility(View.GONE);
            internationalContactlessSwitch.setVisibility(View.GONE);
            intlAtmLimitView.setVisibility(View.GONE);
            intlPosLimitView.setVisibility(View.GONE);
            intlContactlessLimitView.setVisibility(View.GONE);

            view.findViewById(R.id.dom_atm_divider).setVisibility(View.GONE);
            view.findViewById(R.id.dom_pos_divider).setVisibility(View.GONE);
            view.findViewById(R.id.dom_online_divider).setVisibility(View.GONE);
            view.findViewById(R.id.intl_atm_divider).setVisibility(View.GONE);
            view.findViewById(R.id.intl_pos_divider).setVisibility(View.GONE);
            view.findViewById(R.id.intl_online_divider).setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The card and both request objects are set only when arguments are present; without
        // arguments they stay null. The catch ignores any exception, so onViewCreated and the
        // listeners depend on newInstance having been used.
        try {
            if (getArguments() != null) {
                card = getArguments().getParcelable("card");
                // Request codes 1 and 2 tell onItemChanged which request a result belongs to, and
                // must stay in step with its case labels.
                statusLoader = new CardLimitConfigTask(this, getActivity(),1);
                limitApi = new LimitBlockConfigCall(this, getActivity(),2);
            }
        }catch (Exception e){

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_manage_card, container, false);
        // bindViews runs before the view is returned, so every widget field is set by the time
        // onViewCreated runs.
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The reference is cleared only if it still points to this fragment, so destroying an
        // older instance does not wipe a newer one set by a later newInstance call.
        if(instance==this) {
            instance = null;
        }
        // Each request object was given this fragment as its listener in onCreate; release is
        // called on every one that was created.
        if(statusLoader!=null) {
            statusLoader.release();
        }
        if(limitApi!=null) {
            limitApi.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(ManageCardFragment.class.getSimpleName());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters here. Filters and prefixes go on before any text is set. Listeners are
        // registered before the fetch, so applying the fetched switch states also fires the
        // per-channel enable listeners. The fetch is started last.
        applyAmountFilters();
        applyCurrencyPrefixes();
        setupListeners();
        statusLoader.fetchLimitConfig(card.getCard_id());
    }

    /**
     * Gives every amount field its own DecimalDigitsFilter, built with 13 and the currency scale.
     * setFilters replaces any filters the field already had. TextView also applies input filters
     * in setText, so the values written by fillLimits pass through the same filter. Without
     * currency details, the fields keep the filters they already had.
     */
    private void applyAmountFilters() {
        if(card.getCurrencyDetails()==null){
            return;
        }
        int decimalDigitsLimit = card.getCurrencyDetails().getScale();
        domesticAtmDailyLimit.setFilters(new InputFilter[]{new DecimalDigitsFilter(13,decimalDigitsLimit)});
        domesticAtmMonthlyLimit.setFilters(new InputFilter[]{new DecimalDigitsFilter(13,decimalDigitsLimit)});
        domesticPosDailyLimit.setFilters(new InputFilter[]{new DecimalDigitsFilter(13,decimalDigitsLimit)});
        domesticPosMonthlyLimit.setFilters(new InputFilter[]{new DecimalDigitsFilter(13,decimalDigitsLimit)});
        domesticOnlineDailyLimit.setFilters(new InputFilter[]{new DecimalDigitsFilter(13,decimalDigitsLimit)});
        domesticOnlineMonthlyLimit.setFilters(new InputFilter[]{new DecimalDigitsFilter(13,decimalDigitsLimit)});
        domesticContactlessDailyLimit.setFilters(new InputFilter[]{new DecimalDigitsFilter(13,decimalDigitsLimit)});
        domesticContactlessMonthlyLimit.setFilters(new InputFilter[]{new DecimalDigitsFilter(13,decimalDigitsLimit)});

        internationalAtmDailyLimit.setFilters(new InputFilter[]{new DecimalDigitsFilter(13,decimalDigitsLimit)});
        internationalAtmMonthlyLimit.setFilters(new InputFilter[]{new DecimalDigitsFilter(13,decimalDigitsLimit)});
        internationalPosDailyLimit.setFilters(new InputFilter[]{new DecimalDigitsFilter(13,decimalDigitsLimit)});
        internationalPosMonthlyLimit.setFilters(new InputFilter[]{new DecimalDigitsFilter(13,decimalDigitsLimit)});
        internationalOnlineDailyLimit.setFilters(new InputFilter[]{new DecimalDigitsFilter(13,decimalDigitsLimit)});
        internationalOnlineMonthlyLimit.setFilters(new InputFilter[]{new DecimalDigitsFilter(13,decimalDigitsLimit)});
        internationalContactlessDailyLimit.setFilters(new InputFilter[]{new DecimalDigitsFilter(13,decimalDigitsLimit)});
        internationalContactlessMonthlyLimit.setFilters(new InputFilter[]{new DecimalDigitsFilter(13,decimalDigitsLimit)});
    }

    /**
     * Click listeners handle user actions that must update other switches. Checked-change
     * listeners follow every state change, including setChecked calls from code, to enable or
     * disable the matching amount fields.
     */
    private void setupListeners(){
        setupClickListeners();
        setupCheckedListeners();

    }

    /**
     * The switches use OnClickListener rather than OnCheckedChangeListener because setChecked from
     * code does not fire click events. So a master setting its children, or a child recomputing
     * its master, cannot set off a chain of updates. By the time onClick runs the switch has
     * already toggled, so isChecked gives its new state.
     */
    private void setupClickListeners(){
        domesticSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDomesticMasterToggled(domesticSwitch.isChecked());
            }
        });

        internationalSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInternationalMasterToggled(internationalSwitch.isChecked());
            }
        });

        domesticAtmSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The master follows the OR of the four domestic channels. Turning off ATM while
                // POS is on leaves the master checked; turning off the last checked channel
                // unchecks it. Hidden switches on a virtual card still count.
                domesticSwitch.setChecked(isAnyDomesticEnabled());
            }
        });

        domesticPosSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                domesticSwitch.setChecked(isAnyDomesticEnabled());
            }
        });

        domesticOnlineSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                domesticSwitch.setChecked(isAnyDomesticEnabled());
            }
        });

        domesticContactlessSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                domesticSwitch.setChecked(isAnyDomesticEnabled());
            }
        });

        // int
        internationalAtmSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same rule for the international channels and their master.
                internationalSwitch.setChecked(isAnyInternationalEnabled());
            }
        });

        internationalPosSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                internationalSwitch.setChecked(isAnyInternationalEnabled());
            }
        });

        internationalOnlineSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                internationalSwitch.setChecked(isAnyInternationalEnabled());
            }
        });

        internationalContactlessSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                internationalSwitch.setChecked(isAnyInternationalEnabled());
            }
        });

        saveChangesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving acts only while rootView is visible; onItemChanged shows it after a
                // successful status fetch.
                if(rootView.getVisibility()==View.VISIBLE){
                    // make api call after limits validation;
                    try {
                        // Validation runs first. When it fails, it has already focused the
                        // offending field and set its error, and nothing is sent.
                        if (validateLimits()){
                            JSONObject json = buildUpdateJson();
                            limitApi.fetchConfig(card.getCard_id(),json);
                        }
                    } catch (NumberFormatException e) {
                        // A field that is not a number is not sent.
                    }
                }
            }
        });
    }


    /**
     * Sets the card's currency alpha code followed by a space as the prefix of every amount field.
     * Like the filters, this is skipped when the card has no currency details.
     */
    private void applyCurrencyPrefixes(){
        if(card.getCurrencyDetails()==null){
            return;
        }
        domesticAtmDailyLimit.setPrefix(String.format("%s ",card.getCurrencyDetails().getAlphaCode()));
        domesticAtmMonthlyLimit.setPrefix(String.format("%s ",card.getCurrencyDetails().getAlphaCode()));
        domesticPosDailyLimit.setPrefix(String.format("%s ",card.getCurrencyDetails().getAlphaCode()));
        domesticPosMonthlyLimit.setPrefix(String.format("%s ",card.getCurrencyDetails().getAlphaCode()));
        domesticOnlineDailyLimit.setPrefix(String.format("%s ",card.getCurrencyDetails().getAlphaCode()));
        domesticOnlineMonthlyLimit.setPrefix(String.format("%s ",card.getCurrencyDetails().getAlphaCode()));
        domesticContactlessDailyLimit.setPrefix(String.format("%s ",card.getCurrencyDetails().getAlphaCode()));
        domesticContactlessMonthlyLimit.setPrefix(String.format("%s ",card.getCurrencyDetails().getAlphaCode()));

        internationalAtmDailyLimit.setPrefix(String.format("%s ",card.getCurrencyDetails().getAlphaCode()));
        internationalAtmMonthlyLimit.setPrefix(String.format("%s ",card.getCurrencyDetails().getAlphaCode()));
        internationalPosDailyLimit.setPrefix(String.format("%s ",card.getCurrencyDetails().getAlphaCode()));
        internationalPosMonthlyLimit.setPrefix(String.format("%s ",card.getCurrencyDetails().getAlphaCode()));
        internationalOnlineDailyLimit.setPrefix(String.format("%s ",card.getCurrencyDetails().getAlphaCode()));
        internationalOnlineMonthlyLimit.setPrefix(String.format("%s ",card.getCurrencyDetails().getAlphaCode()));
        internationalContactlessDailyLimit.setPrefix(String.format("%s ",card.getCurrencyDetails().getAlphaCode()));
        internationalContactlessMonthlyLimit.setPrefix(String.format("%s ",card.getCurrencyDetails().getAlphaCode()));
    }

    /**
     * Each channel switch enables or disables its daily and monthly fields together.
     * CompoundButton fires this listener only when the checked state actually changes, which is
     * why onItemChanged also calls applyEnabledStates.
     */
    private void setupCheckedListeners() {
        domesticAtmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                domesticAtmDailyLimit.setEnabled(isChecked);
                domesticAtmMonthlyLimit.setEnabled(isChecked);
            }

        });

        domesticPosSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                domesticPosDailyLimit.setEnabled(isChecked);
                domesticPosMonthlyLimit.setEnabled(isChecked);
            }

        });

        domesticOnlineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                domesticOnlineDailyLimit.setEnabled(isChecked);
                domesticOnlineMonthlyLimit.setEnabled(isChecked);
            }

        });

        domesticContactlessSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                domesticContactlessDailyLimit.setEnabled(isChecked);
                domesticContactlessMonthlyLimit.setEnabled(isChecked);
            }

        });


        internationalAtmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                internationalAtmDailyLimit.setEnabled(isChecked);
                internationalAtmMonthlyLimit.setEnabled(isChecked);
            }

        });

        internationalPosSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                internationalPosDailyLimit.setEnabled(isChecked);
                internationalPosMonthlyLimit.setEnabled(isChecked);
            }

        });

        internationalOnlineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                internationalOnlineDailyLimit.setEnabled(isChecked);
                internationalOnlineMonthlyLimit.setEnabled(isChecked);
            }

        });

        internationalContactlessSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                internationalContactlessDailyLimit.setEnabled(isChecked);
                internationalContactlessMonthlyLimit.setEnabled(isChecked);
            }

        });
    }

    /**
     * Pushes the master state to the channel switches. Each setChecked that changes a state fires
     * that channel's checked listener, which enables or disables its fields. For a virtual card
     * only the online switch is touched; the hidden ATM, POS and contactless switches keep their
     * state.
     */
    private void onDomesticMasterToggled(boolean isChecked) {
        domesticOnlineSwitch.setChecked(isChecked);
        if(!card.isVirtualCard()){
            domesticAtmSwitch.setChecked(isChecked);
            domesticPosSwitch.setChecked(isChecked);
            domesticContactlessSwitch.setChecked(isChecked);
        }
    }

    /**
     * International counterpart of onDomesticMasterToggled, with the same rule for virtual cards.
     */
    private void onInternationalMasterToggled(boolean isChecked) {
        internationalOnlineSwitch.setChecked(isChecked);
        if(!card.isVirtualCard()){
            internationalAtmSwitch.setChecked(isChecked);
            internationalPosSwitch.setChecked(isChecked);
            internationalContactlessSwitch.setChecked(isChecked);
        }
    }

    /**
     * fill all limits, (if its -1 blank it)
     * @param status
     */
    private void fillLimits(CardTransactionStatus status){
        // A -1 value becomes an empty field, which buildUpdateJson then leaves out and
        // validateLimits skips. Any other value is written through
        // CommonUtils.formatNumberNoGrouping, and the field's input filter also applies to that
        // text.
        domesticAtmDailyLimit.setText(status.getAtmDomesticDailyLimit()==-1?"":CommonUtils.formatNumberNoGrouping(status.getAtmDomesticDailyLimit()));
        domesticAtmMonthlyLimit.setText(status.getAtmDomesticMonthlyLimit()==-1?"":CommonUtils.formatNumberNoGrouping(status.getAtmDomesticMonthlyLimit()));

        domesticPosDailyLimit.setText(status.getPosDomesticDailyLimit()==-1?"":CommonUtils.formatNumberNoGrouping(status.getPosDomesticDailyLimit()));
        domesticPosMonthlyLimit.setText(status.getPosDomesticMonthlyLimit()==-1?"":CommonUtils.formatNumberNoGrouping(status.getPosDomesticMonthlyLimit()));

        domesticOnlineDailyLimit.setText(status.getOnlineDomesticDailyLimit()==-1?"":CommonUtils.formatNumberNoGrouping(status.getOnlineDomesticDailyLimit()));
        domesticOnlineMonthlyLimit.setText(status.getOnlineDomesticMonthlyLimit()==-1?"":CommonUtils.formatNumberNoGrouping(status.getOnlineDomesticMonthlyLimit()));

        domesticContactlessDailyLimit.setText(status.getContactLessDomesticDailyLimit()==-1?"":CommonUtils.formatNumberNoGrouping(status.getContactLessDomesticDailyLimit()));
        domesticContactlessMonthlyLimit.setText(status.getContactLessDomesticMonthlyLimit()==-1?"":CommonUtils.formatNumberNoGrouping(status.getContactLessDomesticMonthlyLimit()));

        internationalAtmDailyLimit.setText(status.getAtmInternationalDailyLimit()==-1?"":CommonUtils.formatNumberNoGrouping(status.getAtmInternationalDailyLimit()));
        internationalAtmMonthlyLimit.setText(status.getAtmInternationalMonthlyLimit()==-1?"":CommonUtils.formatNumberNoGrouping(status.getAtmInternationalMonthlyLimit()));

        internationalPosDailyLimit.setText(status.getPosInternationalDailyLimit()==-1?"":CommonUtils.formatNumberNoGrouping(status.getPosInternationalDailyLimit()));
        internationalPosMonthlyLimit.setText(status.getPosInternationalMonthlyLimit()==-1?"":CommonUtils.formatNumberNoGrouping(status.getPosInternationalMonthlyLimit()));

        internationalOnlineDailyLimit.setText(status.getOnlineInternationalDailyLimit()==-1?"": CommonUtils.formatNumberNoGrouping(status.getOnlineInternationalDailyLimit()));
        internationalOnlineMonthlyLimit.setText(status.getOnlineInternationalMonthlyLimit()==-1?"":CommonUtils.formatNumberNoGrouping(status.getOnlineInternationalMonthlyLimit()));

        internationalContactlessDailyLimit.setText(status.getContactLessInternationalDailyLimit()==-1?"":CommonUtils.formatNumberNoGrouping(status.getContactLessInternationalDailyLimit()));
        internationalContactlessMonthlyLimit.setText(status.getContactLessInternationalMonthlyLimit()==-1?"":CommonUtils.formatNumberNoGrouping(status.getContactLessInternationalMonthlyLimit()));

    }

    /**
     * Sets the eight channel switches from the fetched status, then derives both masters from them
     * rather than reading a regional flag. This leaves each master consistent with its channels.
     */
    private void applyToggles(CardTransactionStatus status) {
        domesticAtmSwitch.setChecked(status.isAtmDomestic());
        domesticPosSwitch.setChecked(status.isPosDomestic());
        domesticOnlineSwitch.setChecked(status.isOnlineDomestic());
        domesticContactlessSwitch.setChecked(status.isContactLessDomestic());

        internationalAtmSwitch.setChecked(status.isAtmInternational());
        internationalPosSwitch.setChecked(status.isPosInternational());
        internationalOnlineSwitch.setChecked(status.isOnlineInternational());
        internationalContactlessSwitch.setChecked(status.isContactLessInternational());

        domesticSwitch.setChecked(isAnyDomesticEnabled());
        internationalSwitch.setChecked(isAnyInternationalEnabled());
    }

    /**
     * Sets the field enabled states directly from the same flags applyToggles uses. The checked
     * listeners already did this for switches whose state changed; this call covers switches
     * already in the fetched state, which fired no callback.
     */
    private void applyEnabledStates(CardTransactionStatus status) {
        domesticAtmDailyLimit.setEnabled(status.isAtmDomestic());domesticAtmMonthlyLimit.setEnabled(status.isAtmDomestic());
        domesticPosDailyLimit.setEnabled(status.isPosDomestic());domesticPosMonthlyLimit.setEnabled(status.isPosDomestic());
        domesticOnlineDailyLimit.setEnabled(status.isOnlineDomestic());domesticOnlineMonthlyLimit.setEnabled(status.isOnlineDomestic());
        domesticContactlessDailyLimit.setEnabled(status.isContactLessDomestic());domesticContactlessMonthlyLimit.setEnabled(status.isContactLessDomestic());

        internationalAtmDailyLimit.setEnabled(status.isAtmInternational());internationalAtmMonthlyLimit.setEnabled(status.isAtmInternational());
        internationalPosDailyLimit.setEnabled(status.isPosInternational());internationalPosMonthlyLimit.setEnabled(status.isPosInternational());
        internationalOnlineDailyLimit.setEnabled(status.isOnlineInternational());internationalOnlineMonthlyLimit.setEnabled(status.isOnlineInternational());
        internationalContactlessDailyLimit.setEnabled(status.isContactLessInternational());internationalContactlessMonthlyLimit.setEnabled(status.isContactLessInternational());
        }

    /**
     * True if at least one of the four domestic channel switches is checked, visible or not; used
     * to keep the domestic master in step.
     */
    private boolean isAnyDomesticEnabled() {
        return domesticAtmSwitch.isChecked()
                || domesticPosSwitch.isChecked()
                || domesticOnlineSwitch.isChecked() || domesticContactlessSwitch.isChecked() ;
    }

    private boolean isAnyInternationalEnabled() {
        return internationalAtmSwitch.isChecked()
                || internationalPosSwitch.isChecked()
                || internationalOnlineSwitch.isChecked() || internationalContactlessSwitch.isChecked() ;
    }

    /**
     * Checks the channels in a fixed order: domestic ATM, POS, online and contactless, then the
     * same four international ones. It stops at the first pair whose daily amount is greater than
     * its monthly amount, and a pair is skipped when either field is blank. Equal amounts pass:
     * daily 500 with monthly 500 is accepted, while daily 600 with monthly 500 flags the daily
     * field. Double.parseDouble can throw NumberFormatException out of this method.
     */
    public boolean validateLimits() {
        EditText fieldToFocus = null;
        String message = "";

        if(domesticAtmDailyLimit.getText()!=null && !domesticAtmDailyLimit.getText().toString().isEmpty() && domesticAtmMonthlyLimit.getText()!=null && !domesticAtmMonthlyLimit.getText().toString().isEmpty()){
            double dailyLimit = Double.parseDouble(domesticAtmDailyLimit.getText().toString());
            double monthlyLimit = Double.parseDouble(domesticAtmMonthlyLimit.getText().toString());
            if(dailyLimit>monthlyLimit){
                fieldToFocus = domesticAtmDailyLimit;
                message = getString(R.string.card_limit_validation_erro_daily_limit_more_then_monthly_limit);
            }
        }
        // The fieldToFocus==null guard skips every later pair once one has failed, so only the
        // first failing pair is reported.
        if(fieldToFocus==null && domesticPosDailyLimit.getText()!=null && !domesticPosDailyLimit.getText().toString().isEmpty() && domesticPosMonthlyLimit.getText()!=null && !domesticPosMonthlyLimit.getText().toString().isEmpty()){
            double dailyLimit = Double.parseDouble(domesticPosDailyLimit.getText().toString());
            double monthlyLimit = Double.parseDouble(domesticPosMonthlyLimit.getText().toString());
            if(dailyLimit>monthlyLimit){
                fieldToFocus = domesticPosDailyLimit;
                message = getString(R.string.card_limit_validation_erro_daily_limit_more_then_monthly_limit);
            }
        }
        if(fieldToFocus==null && domesticOnlineDailyLimit.getText()!=null && !domesticOnlineDailyLimit.getText().toString().isEmpty() && domesticOnlineMonthlyLimit.getText()!=null && !domesticOnlineMonthlyLimit.getText().toString().isEmpty()){
            double dailyLimit = Double.parseDouble(domesticOnlineDailyLimit.getText().toString());
            double monthlyLimit = Double.parseDouble(domesticOnlineMonthlyLimit.getText().toString());
            if(dailyLimit>monthlyLimit){
                fieldToFocus = domesticOnlineDailyLimit;
                message = getString(R.string.card_limit_validation_erro_daily_limit_more_then_monthly_limit);
            }
        }
        if(fieldToFocus==null && domesticContactlessDailyLimit.getText()!=null && !domesticContactlessDailyLimit.getText().toString().isEmpty() && domesticContactlessMonthlyLimit.getText()!=null && !domesticContactlessMonthlyLimit.getText().toString().isEmpty()){
            double dailyLimit = Double.parseDouble(domesticContactlessDailyLimit.getText().toString());
            double monthlyLimit = Double.parseDouble(domesticContactlessMonthlyLimit.getText().toString());
            if(dailyLimit>monthlyLimit){
                fieldToFocus = domesticContactlessDailyLimit;
                message = getString(R.string.card_limit_validation_erro_daily_limit_more_then_monthly_limit);
            }
        }
        if(fieldToFocus==null && internationalAtmDailyLimit.getText()!=null && !internationalAtmDailyLimit.getText().toString().isEmpty() && internationalAtmMonthlyLimit.getText()!=null && !internationalAtmMonthlyLimit.getText().toString().isEmpty()){
            double dailyLimit = Double.parseDouble(internationalAtmDailyLimit.getText().toString());
            double monthlyLimit = Double.parseDouble(internationalAtmMonthlyLimit.getText().toString());
            if(dailyLimit>monthlyLimit){
                fieldToFocus = internationalAtmDailyLimit;
                message = getString(R.string.card_limit_validation_erro_daily_limit_more_then_monthly_limit);
            }
        }
        if(fieldToFocus==null && internationalPosDailyLimit.getText()!=null && !internationalPosDailyLimit.getText().toString().isEmpty() && internationalPosMonthlyLimit.getText()!=null && !internationalPosMonthlyLimit.getText().toString().isEmpty()){
            double dailyLimit = Double.parseDouble(internationalPosDailyLimit.getText().toString());
            double monthlyLimit = Double.parseDouble(internationalPosMonthlyLimit.getText().toString());
            if(dailyLimit>monthlyLimit){
                fieldToFocus = internationalPosDailyLimit;
                message = getString(R.string.card_limit_validation_erro_daily_limit_more_then_monthly_limit);
            }
        }
        if(fieldToFocus==null && internationalOnlineDailyLimit.getText()!=null && !internationalOnlineDailyLimit.getText().toString().isEmpty() && internationalOnlineMonthlyLimit.getText()!=null && !internationalOnlineMonthlyLimit.getText().toString().isEmpty()){
            double dailyLimit = Double.parseDouble(internationalOnlineDailyLimit.getText().toString());
            double monthlyLimit = Double.parseDouble(internationalOnlineMonthlyLimit.getText().toString());
            if(dailyLimit>monthlyLimit){
                fieldToFocus = internationalOnlineDailyLimit;
                message = getString(R.string.card_limit_validation_erro_daily_limit_more_then_monthly_limit);
            }
        }
        if(fieldToFocus==null && internationalContactlessDailyLimit.getText()!=null && !internationalContactlessDailyLimit.getText().toString().isEmpty() && internationalContactlessMonthlyLimit.getText()!=null && !internationalContactlessMonthlyLimit.getText().toString().isEmpty()){
            double dailyLimit = Double.parseDouble(internationalContactlessDailyLimit.getText().toString());
            double monthlyLimit = Double.parseDouble(internationalContactlessMonthlyLimit.getText().toString());
            if(dailyLimit>monthlyLimit){
                fieldToFocus = internationalContactlessDailyLimit;
                message = getString(R.string.card_limit_validation_erro_daily_limit_more_then_monthly_limit);
            }
        }


        // The daily field of the failing pair takes focus and shows the message as its error. The
        // return value tells the save listener whether to send.
        if(fieldToFocus!=null){

            fieldToFocus.requestFocus();
            fieldToFocus.setError(message);
            return false;
        }
        return true;
    }


    @Override
    public void onItemChanged(Object data, int requestCode) {
        // Receives the results of both request objects and tells them apart by requestCode; data
        // is cast to ApiResponse without a check. The response message is shown as a short toast
        // for every result, successful or not, before the code is examined.
        ApiResponse response = ((ApiResponse) data);
        UiUtils.showToastWithDuration(getActivity(), response.getMessage(), Toast.LENGTH_SHORT);
        switch (requestCode){
            case 1:// card status fetch result
                // Only a 200 response is parsed. If parsing yields null, nothing on screen changes
                // and rootView is not shown by this path.
                if(response.getStatusCode()==200){
                    CardTransactionStatus status = CardStatusParser.parseCardStatus(response.getResponseBody());
                    if(status!=null){
                        // rootView is made visible before the widgets are filled, and from then on
                        // the save click is acted on. The three steps run in order: switches, then
                        // enabled states, then amounts.
                        rootView.setVisibility(View.VISIBLE);
                        applyToggles(status);
                        applyEnabledStates(status);
                        fillLimits(status);
                    }
                }
                break;
            case 2:// limit and block config update result
                // A successful update closes the host activity. The getActivity check covers a
                // result that arrives after the fragment is detached. Any other status leaves the
                // screen open, with the toast already shown.
                if(response.getStatusCode()==200 && getActivity()!=null){
                    getActivity().finish();
                }
                break;
            default:
                break;
        }
    }
}
