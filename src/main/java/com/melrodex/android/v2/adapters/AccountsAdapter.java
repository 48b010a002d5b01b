/*
 * Shows a list of bank accounts and cards, with optional header rows, and lets the user turn
 * automatic SMS expense handling on or off for each account. The row order comes from the keys of
 * the map given to the constructor. The keys "head-acc" and "head-card" become header rows, and
 * every other key is an account number whose text after the first hyphen is shown masked.
 * Activated accounts are kept as a JSON array in shared preferences, and per-account auto-file
 * flags live in SmsExpenseDefaultsDao under keys of the form customerId:number. Row switches and
 * checkboxes write back to those stores and then notify the SelectionListener so the host can
 * react.
 */
package com.melrodex.android.v2.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.SMSAddExpenseDefaultsActivity;
import com.melrodex.utils.MelrodexUtils;

import app.constants.SmsConstants;
import app.provider.SmsExpenseDefaultsDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AccountsAdapter extends RecyclerView.Adapter<AccountsAdapter.BaseHolder> {

    /**
     * Row keys in display order, since the LinkedHashMap keeps insertion order; its size is also
     * the item count.
     */
    LinkedHashMap<String, Integer> mapAccounts;
    Activity activity;
    String customerId, type;
    /**
     * Snapshot of the map's keys taken in the constructor, used for every position-to-key lookup.
     */
    List<String> keys;
    SmsExpenseDefaultsDao dao;
    /**
     * Display names looked up by customerId:number; a missing entry falls back to the raw number.
     */
    androidx.collection.ArrayMap<String, String> aliases;
    SelectionListener listener;
    /**
     * Used only in the header titles; they are passed in, not counted from the map.
     */
    int accountCount, cardCount;
    /**
     * Auto-file flag per customerId:number key, where 1 means on; absent keys and any other value
     * read as off.
     */
    HashMap<String, Integer> defaults;
    /**
     * Holds the same account numbers as activatedJson: the list serves membership checks, while
     * the JSON form is what gets written to prefs under activatedAccounts.
     */
    ArrayList<String> activated;
    public JSONArray activatedJson;
    SharedPreferences prefs;
    /**
     * While true, the bottom section stays hidden on every row regardless of the switch.
     */
    boolean firstTime;

    /**
     * Reloads the auto-file flags from the dao and rebinds all rows so the checkboxes match what
     * is stored.
     */
    public void refresh(){
        defaults = dao.getDefaultValuesMap();
        notifyDataSetChanged();
    }

    /**
     * onDataChanged fires after a switch or auto-file checkbox change has been handled;
     * onSelectionModeChanged is called only through setSelectionMode.
     */
    public interface SelectionListener {
        void onSelectionModeChanged(boolean isSelectMode);
        void onDataChanged();
    }

    public AccountsAdapter(SelectionListener listener, Activity activity, LinkedHashMap<String, Integer> mapAccounts, int accountCount, int cardCount, String type) {
        this.listener = listener;
        this.mapAccounts = mapAccounts;
        this.activity = activity;
        this.accountCount = accountCount;
        this.cardCount = cardCount;
        this.keys = new ArrayList<String>(mapAccounts.keySet());
        this.type = type;
        activated = new ArrayList<>();
        // Aliases and customerId are read once here; refresh reloads only the defaults, so alias
        // changes need a new adapter.
        aliases = new SmsExpenseDefaultsDao(activity).getDefaultNames();
        customerId = activity.getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE).getString("melrodex-cid", "");
        dao = new SmsExpenseDefaultsDao(activity);
        defaults = dao.getDefaultValuesMap();

        // prefs is assigned before the parse so the firsttime read below still has it if parsing
        // fails; a missing value parses as an empty array.
        try {
            prefs = activity.getSharedPreferences(SmsConstants.smsParsePrefKey, Context.MODE_PRIVATE);
            activatedJson = new JSONArray(prefs.getString("activatedAccounts", "[]"));
            for (int i = 0; i < activatedJson.length(); i++){
                activated.add(activatedJson.getString(i));
            }
        } catch (JSONException e){

        }

        firstTime = prefs.getBoolean("firsttime", true);
    }

    public class BaseHolder extends RecyclerView.ViewHolder {
        public BaseHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public void onBindViewHolder(final AccountsAdapter.BaseHolder holder, int position) {

        // Header rows only set a title, while account rows rebuild every widget from adapter state
        // because holders are recycled.
        if(holder instanceof AccountViewHolder){
            final String number =  keys.get(position);
            final AccountViewHolder accholder = (AccountViewHolder) holder;
            // Every account key must contain a hyphen. Example: key AB-1234 with no alias shows AB
            // as the head and xxxx xxxx 1234 as the number; with an alias, the part before its
            // first hyphen is shown.
            String text = aliases.get(customerId+":"+number)!=null ? aliases.get(customerId+":"+number):number;
            accholder.headText.setText(text.split("-")[0]);
            // The listener is detached before setChecked so that restoring state on a recycled row
            // does not run onCheckedChanged and rewrite prefs.
            accholder.autoSwitch.setOnCheckedChangeListener(null);
            accholder.numberText.setText("xxxx xxxx "+number.split("-")[1]);
            // Activation decides whether the auto-file checkbox and settings link are usable; the
            // color lookup branches on API level because the theme-aware getColor exists only from
            // M.
            if(activated.contains(number)){
                accholder.autoSwitch.setChecked(true);
                accholder.autoExpCheckBox.setEnabled(true);
                accholder.settingsText.setEnabled(true);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    accholder.settingsText.setTextColor(activity.getResources().getColor(R.color.old_primary));
                } else {
                    accholder.settingsText.setTextColor(activity.getResources().getColor(R.color.old_primary, activity.getTheme()));
                }
            } else {
                accholder.autoSwitch.setChecked(false);
                accholder.autoExpCheckBox.setEnabled(false);

                accholder.settingsText.setEnabled(false);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    accholder.settingsText.setTextColor(activity.getResources().getColor(R.color.disabled_grey));
                } else {
                    accholder.settingsText.setTextColor(activity.getResources().getColor(R.color.disabled_grey, activity.getTheme()));
                }
            }
            // Reattached once the bound state is in place, so only later user toggles are handled.
            accholder.autoSwitch.setOnCheckedChangeListener(accholder);

            if(firstTime || !accholder.autoSwitch.isChecked()){
                accholder.bottomLayout.setVisibility(View.GONE);
            } else {
                accholder.bottomLayout.setVisibility(View.VISIBLE);
            }

            // Same detach-then-restore as the switch; only a stored value of exactly 1 checks the
            // box.
            accholder.autoExpCheckBox.setOnCheckedChangeListener(null);
            if(defaults.containsKey(customerId+":"+number)){
                if(defaults.get(customerId+":"+number) == 1){
                    accholder.autoExpCheckBox.setChecked(true);
                } else {
                    accholder.autoExpCheckBox.setChecked(false);
                }
            } else {
                accholder.autoExpCheckBox.setChecked(false);
            }
            accholder.autoExpCheckBox.setOnCheckedChangeListener(accholder);

            // type is compared ignoring case, and any value other than accounts shows the card
            // icon.
            boolean accountsMode = type.equalsIgnoreCase("accounts");
            accholder.logoImage.setImageResource(accountsMode ? R.drawable.aa_bank_transfer : R.drawable.aa_card_small_dark);

        } else if(holder instanceof AccountHeaderHolder){
            AccountHeaderHolder aholder = (AccountHeaderHolder) holder;
            aholder.titleText.setText("Accounts ("+accountCount+")");
        } else if(holder instanceof CardHeaderHolder){
            CardHeaderHolder cholder = (CardHeaderHolder) holder;
            cholder.titleText.setText("Cards ("+cardCount+")");
        }
    }

    @Override
    public int getItemCount() {
        return mapAccounts.size();
    }

    @Override
    public int getItemViewType(int position) {
        // 0 is the accounts header, 2 the cards header and 1 an account row; onCreateViewHolder
        // maps the same numbers back to holders.
        if(keys.get(position).equalsIgnoreCase("head-acc")){
            return 0;
        } else if(keys.get(position).equalsIgnoreCase("head-card")){
            return 2;
        } else {
            return 1;
        }
    }


    @Override
    public AccountsAdapter.BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Both header kinds inflate the same layout and differ only in which count is bound; any
        // type other than 0 or 1 becomes a card header.
        if(viewType == 1){
            View itemView = LayoutInflater.
                    from(parent.getContext()).
                    inflate(R.layout.layout_item_text_only, parent, false);
            return new AccountViewHolder(itemView);
        } else if(viewType == 0){
            View headerView = LayoutInflater.
                    from(parent.getContext()).
                    inflate(R.layout.header_category, parent, false);
            return new AccountHeaderHolder(headerView);
        } else {
            View headerView = LayoutInflater.
                    from(parent.getContext()).
                    inflate(R.layout.header_category, parent, false);
            return new CardHeaderHolder(headerView);
        }

    }

    public class AccountHeaderHolder extends AccountsAdapter.BaseHolder {
        TextView titleText;

        public AccountHeaderHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.text_header);
        }
    }

    public class CardHeaderHolder extends AccountsAdapter.BaseHolder {
        TextView titleText;

        public CardHeaderHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.text_header);
        }
    }

    /**
     * Acts as the change listener for both its switch and its checkbox and tells them apart by
     * view id.
     */
    public class AccountViewHolder extends AccountsAdapter.BaseHolder implements CompoundButton.OnCheckedChangeListener {
        TextView headText, numberText, settingsText;
        LinearLayout bottomLayout;
        ImageView logoImage;
        androidx.appcompat.widget.SwitchCompat autoSwitch;
        CheckBox autoExpCheckBox;

        public AccountViewHolder(View view) {
            super(view);
            headText = (TextView) view.findViewById(R.id.tv_head);
            numberText = (TextView) view.findViewById(R.id.tv_num);
            autoSwitch = (androidx.appcompat.widget.SwitchCompat) view.findViewById(R.id.cb);
            bottomLayout = (LinearLayout) view.findViewById(R.id.ll_bottom);
            RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.rl_root);
            autoExpCheckBox = (CheckBox) view.findViewById(R.id.cb_auto_exp);
            settingsText = (TextView) view.findViewById(R.id.tv_setting);
            logoImage = (ImageView) view.findViewById(R.id.iv_logo);

            autoExpCheckBox.setOnCheckedChangeListener(this);
            autoSwitch.setOnCheckedChangeListener(this);
            settingsText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, SMSAddExpenseDefaultsActivity.class);
                    // The position is read at click time so the extra names the account now in
                    // this row; request code 11 is shared with the auto-file path below.
                    intent.putExtra("account", keys.get(getAdapterPosition()));
                    activity.startActivityForResult(intent, 11);

                    // Analytics logging runs after the screen has been launched, and any failure
                    // in it is ignored.
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("cid", activity.getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE).getString("melrodex-cid", ""));
                        bundle.putString("time", MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                        bundle.putString("eventMsg", "Account/Card settings clicked");

                        MelrodexApplication.analytics.logEvent("AutoExp_AccountSettings", bundle);
                    } catch (Exception e){

                    }
                }
            });
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isSelected) {
            switch (compoundButton.getId()) {
                case R.id.cb_auto_exp:
                    final String acNumber = keys.get(getAdapterPosition());
                    // Same customerId:account key form used for aliases and defaults.
                    String key = customerId + ":" +acNumber;
                    // With stored defaults, the flag is written to the dao and mirrored into
                    // defaults so a rebind shows the new state without a refresh.
                    if(dao.exists(key)){
                        dao.setAutoEnabled(key, isSelected);
                        defaults.put(key, isSelected ? 1 : 0);
                    } else {
                        // no stored defaults for this account yet: let the user set them up first
                        Intent intent = new Intent(activity, SMSAddExpenseDefaultsActivity.class);
                        intent.putExtra("account", keys.get(getAdapterPosition()));
                        // autoFile carries the requested checkbox state; defaults is not updated
                        // here, so a rebind before refresh shows the box unchecked.
                        intent.putExtra("autoFile", isSelected);
                        activity.startActivityForResult(intent, 11);
                    }
                    break;

                case R.id.cb:
                    if(isSelected){
                        // The contains check keeps a number from being added twice; the list and
                        // JSON array both grow, and commit writes synchronously.
                        if(!activated.contains(keys.get(getAdapterPosition()))){
                            activated.add(keys.get(getAdapterPosition()));
                            activatedJson.put(keys.get(getAdapterPosition()));
                            prefs.edit().putString("activatedAccounts", activatedJson.toString()).commit();
                            autoExpCheckBox.setEnabled(false);
                            settingsText.setEnabled(false);
                            bottomLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Turning off rebuilds the JSON array from the remaining list instead of
                        // editing it in place, then commits.
                        activated.remove(keys.get(getAdapterPosition()));
                        activatedJson = new JSONArray();
                        for (int i = 0; i < activated.size(); i++){
                            activatedJson.put(activated.get(i));
                        }
                        autoExpCheckBox.setEnabled(false);
                        settingsText.setEnabled(false);
                        bottomLayout.setVisibility(View.GONE);
                        prefs.edit().putString("activatedAccounts", activatedJson.toString()).commit();

                    }

                    // Rebinding makes onBindViewHolder recompute enabled state and colors from
                    // activated, so the disabling above lasts only until then.
                    notifyItemChanged(getAdapterPosition());

                    break;

                default:
                    // Other ids return early, so onDataChanged is not called for them.
                    return;
            }

            listener.onDataChanged();
        }
    }

    /**
     * Only forwards the mode to the host and rebinds; the adapter keeps no selection state of its
     * own.
     */
    public void setSelectionMode(boolean isSelectMode){
        listener.onSelectionModeChanged(isSelectMode);
        notifyDataSetChanged();
    }
}
