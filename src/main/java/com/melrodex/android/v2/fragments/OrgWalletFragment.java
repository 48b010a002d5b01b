/*
 * Shows an organisation wallet balance and the details of a virtual bank account. The balance
 * comes from stored preferences through updateBalance, while the account details come from a
 * VirtualAccountCallback request with code 13, started by a pull to refresh and once automatically
 * after the view is built. A successful reply is given fixed account name, branch and address
 * values and shown in read-only fields that copy their text on tap; a failed reply hides those
 * fields and offers the load-account button instead. A static field keeps the latest instance made
 * by newInstance.
 */
package com.melrodex.android.v2.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.LoadAccountActivity;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.framework.ui.widget.ReadOnlyTextBoxView;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.VirtualAccountCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class OrgWalletFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ItemChangeListener, View.OnClickListener {

    public SwipeRefreshLayout refreshLayout;
    Button loadAccountButton;
    TextView balanceText;
    View vaLayout;
    /**
     * These three fields copy their text on tap, but they get their click listener only in
     * showAccountDetails.
     */
    ReadOnlyTextBoxView accountNameView, accountNumberView, ifscView;


    public OrgWalletFragment() {
        // Required empty public constructor
    }

    /**
     * Holds the fragment most recently made by newInstance until it is destroyed; each call replaces it.
     */
    public static OrgWalletFragment instance;

    public static OrgWalletFragment newInstance() {
        instance = new OrgWalletFragment();
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_org_wallet, container, false);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        refreshLayout.setColorSchemeResources(R.color.accent);
        balanceText = (TextView) view.findViewById(R.id.text_wallet);
        ImageView walletImage = (ImageView) view.findViewById(R.id.image_wallet);
        RelativeLayout toggleImage = (RelativeLayout) view.findViewById(R.id.image_toggle);
        TextView heading = (TextView) view.findViewById(R.id.heading);
        loadAccountButton = (Button) view.findViewById(R.id.load_account);
        accountNameView = (ReadOnlyTextBoxView) view.findViewById(R.id.rotb_account_name);
        accountNumberView = (ReadOnlyTextBoxView) view.findViewById(R.id.rotb_account_number);
        ifscView = (ReadOnlyTextBoxView) view.findViewById(R.id.rotb_ifsc);
        loadAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    Intent loadAccountIntent = new Intent(getActivity(), LoadAccountActivity.class);
                    startActivity(loadAccountIntent);
                }
            }
        });
        // The load-account button starts hidden and appears only after a failed account reply.
        loadAccountButton.setVisibility(View.GONE);
        vaLayout = view.findViewById(R.id.rl_va);
        // The first balance shown comes from preferences alone, before any request returns.
        updateBalance();


        refreshLayout.setOnRefreshListener(this);
        // Posting delays the spinner and first request until the view is attached, and onRefresh
        // is called directly because setRefreshing does not notify the refresh listener.
        refreshLayout.post(new Runnable() {

            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                onRefresh();
            }
        });

        return view;
    }

    public void updateBalance() {
        if (refreshLayout.isRefreshing())
            refreshLayout.setRefreshing(false);

        if (getActivity() != null) {
            // The text is updated only when orgBal is stored; otherwise the previous text remains.
            if (((EverythingDotMe) getActivity()).prefs.getString("orgBal", null) != null) {
                String curr = ((EverythingDotMe) getActivity()).prefs.getString("defaultCurrency", "");
                // The currency "inr", in any case, gets the symbol from MelrodexUtils. Any other
                // code is shown as it is, for example "USD 250".
                String sign = curr.equalsIgnoreCase("inr") ? MelrodexUtils.getInrSymbol(getContext()) : curr;
                String walletBalance = sign + " " +
                        ((EverythingDotMe) getActivity()).prefs.getString("orgBal", "0");
                balanceText.setText(walletBalance);
            }
            // Only the stored value "-1" hides the balance; a missing orgBal counts as "0" and
            // leaves it visible.
            balanceText.setVisibility(((EverythingDotMe) getActivity()).prefs.getString("orgBal", "0").equals("-1") ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(OrgWalletFragment.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        // Clears the static reference only if it still points here, so destroying an older
        // fragment does not drop a newer one made by newInstance.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        if (getActivity() != null) {
            // Skips the request when the fragment has no activity.
            new VirtualAccountCallback(OrgWalletFragment.this, 13);
        }
    }

    @Override
    public void onItemChanged(Object result, int requestCode) {
        if (requestCode == 13) {
            ApiResponse response = (ApiResponse) result;
            // The spinner stops on every reply with code 13, successful or not, including a null
            // result.
            if (refreshLayout.isRefreshing())
                refreshLayout.setRefreshing(false);
            // A null result or any status other than 200 takes the failure branch.
            if (response != null && response.getStatusCode() == 200) {
                try {
                    if (getActivity() != null) {
                        JSONObject transactionData = new JSONObject(response.getResponseBody());
                        SharedPreferences pref = getActivity().getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE);
                        MelrodexUtils.jsonStringOrNull(new JSONObject(pref.getString("user_info", "")), "channel");
                        // account_name starts as a fixed value and is replaced below only for the
                        // matching account-number prefix.
                        transactionData.put("account_name", "Example Corp");
                        String accountNumber = MelrodexUtils.jsonStringOrNull(transactionData, "va_account_number");
                        String bankName = MelrodexUtils.jsonStringOrNull(transactionData, "bank_name");
                        transactionData.put("bank", bankName);
                        // Branch and address come from the first test that holds: an account
                        // number containing "VAPAY", then the upper-cased bank-name test, which
                        // also replaces bank, else a default pair; for example account "XVAPAY1"
                        // gets the first pair whatever the bank name.
                        if (accountNumber != null && accountNumber.contains("VAPAY")) {
                            transactionData.put("branch", "Bangalore IT Park");
                            transactionData.put("address", "G-O1 Discover Iscoverer Bldg, I.T. Park, Whitefield Road, Bangalore, Karnataka, 560066");
                        } else if (bankName != null && bankName.toUpperCase().contains("RBL")) {
                            transactionData.put("bank", "RATNAKAR BANK LIMITED");
                            transactionData.put("branch", "BANGALORE-PRESTIGE TOWERS");
                            transactionData.put("address", "THE RATNAKAR BANK LTD,G-13, G-14, G-15 & G-17 PRESTIGE TOWERS,99 & 100 RESIDENCY ROAD, BANGALORE - 560025");
                        } else {
                            transactionData.put("branch", "KANJUR MARG");
                            transactionData.put("address", "I - THINK TECHNO CAMPUS, OPP CROMPTON GREAVES, NR KANJUR MARG RLY STATION, MUMBAI - 400042");
                        }

                        // This prefix test is independent of the branch choice above, so it can
                        // rename the account whichever branch was picked.
                        if (accountNumber != null && accountNumber.startsWith("HDFC55")) {
                            transactionData.put("account_name", "HDFC EXAMPLE CORPORATE FUNDING VIRTUAL ACCOUNT");
                        }

                        showAccountDetails(transactionData);
                    }
                } catch (JSONException e) {

                }
                // These lines sit after the try block, so any 200 reply shows the account layout
                // even when parsing stops early or the fragment has no activity.
                loadAccountButton.setVisibility(View.GONE);
                vaLayout.setVisibility(View.VISIBLE);
            } else {
                loadAccountButton.setVisibility(View.VISIBLE);
                vaLayout.setVisibility(View.GONE);
            }
        }
    }

    private void showAccountDetails(JSONObject resJson) {
        accountNameView.setText(MelrodexUtils.jsonStringOrNull(resJson, "account_name"));
        accountNumberView.setText(MelrodexUtils.jsonStringOrNull(resJson, "va_account_number"));
        ifscView.setText(MelrodexUtils.jsonStringOrNull(resJson, "ifsc_code"));
        ((ReadOnlyTextBoxView) vaLayout.findViewById(R.id.rotb_bank_name)).setText(MelrodexUtils.jsonStringOrNull(resJson, "bank"));
        ((ReadOnlyTextBoxView) vaLayout.findViewById(R.id.rotb_branch)).setText(MelrodexUtils.jsonStringOrNull(resJson, "branch"));
        ((ReadOnlyTextBoxView) vaLayout.findViewById(R.id.rotb_address)).setText(MelrodexUtils.jsonStringOrNull(resJson, "address"));
        // Listeners are added here, so copying works only after a successful reply has filled the
        // fields.
        accountNameView.setOnClickListener(this);
        accountNumberView.setOnClickListener(this);
        ifscView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Each field copies its current text under its own hint label; any other id does nothing.
        switch (view.getId()) {
            case R.id.rotb_account_name:
                UiUtils.copyText(getContext(), getString(R.string.hint_account_name), accountNameView.getText().toString());
                break;
            case R.id.rotb_account_number:
                UiUtils.copyText(getContext(), getString(R.string.hint_account_number), accountNumberView.getText().toString());
                break;
            case R.id.rotb_ifsc:
                UiUtils.copyText(getContext(), getString(R.string.hint_ifsc_code), ifscView.getText().toString());
                break;
        }
    }
}
