/*
 * Shows a list of accounts or of cards in a RecyclerView, with an instruction line and an
 * empty-state label. Which list it shows is set by a type string in the fragment arguments.
 * newInstance stores the type, onCreate reads it back, and onCreateView uses it to pick the
 * instruction text, so the type must be set before the view is built. The host pushes data in
 * later through showItems, and data changes reported by the adapter are passed up to the hosting
 * AccountsAndCardsActivity through onDataChanged.
 */
package com.melrodex.android.v2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.AccountsAndCardsActivity;
import com.melrodex.android.v2.adapters.AccountsAdapter;
import com.melrodex.utils.UiUtils;

import app.constants.SmsConstants;

import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * Acts as the adapter's SelectionListener; selection mode changes are ignored and only data
 * changes are forwarded.
 */
public class AccountsCardsFragment extends Fragment implements AccountsAdapter.SelectionListener{


    /**
     * Set by newInstance and set back to null in onDestroy once the latest instance is destroyed.
     */
    public static AccountsCardsFragment instance;

    AccountsAdapter adapter;

    TextView emptyText;

    RecyclerView recyclerView;

    String type;


    public AccountsCardsFragment() {
        Arrays.asList(SmsConstants.bankSenders);
    }


    public static AccountsCardsFragment newInstance(String type) {

        // Static reference to the latest instance, until it is destroyed. Each call overwrites it.
        instance=new AccountsCardsFragment();
        Bundle args = new Bundle();
        args.putString("type",type);
        instance.setArguments(args);

        return instance;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            type = getArguments().getString("type");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.aa_layout_cards_accounts_frag, container, false);
        TextView instruction=view.findViewById(R.id.tv_inst);
        // Any type other than "accounts", compared ignoring case, gets the cards text.
        instruction.setText(getString(type.equalsIgnoreCase("accounts")?R.string.info_accounts:R.string.info_cards));
        recyclerView=(RecyclerView)view.findViewById(R.id.recycler_sms);
        emptyText=(TextView)view.findViewById(R.id.tv_empty);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        final SwipeRefreshLayout refreshLayout=(SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh);
        // Pull-to-refresh is turned off, so the list changes only through showItems.
        refreshLayout.setEnabled(false);

        return view;
    }

    /**
     * Builds a new adapter on each call instead of updating the old one. Only the count that
     * matches the type is non-zero: with type "cards" and 3 entries, account_count is 0 and
     * card_count is 3. It must be called after onCreateView, because it uses recyclerView and
     * emptyText.
     */
    public void showItems(LinkedHashMap<String,Integer> items){

        int account_count=type.equalsIgnoreCase("accounts")? items.size():0;
        int card_count=type.equalsIgnoreCase("cards")? items.size():0;

            adapter = new AccountsAdapter(this, getActivity(), items,account_count,card_count,type);
            recyclerView.setAdapter(adapter);
        // A type that is neither "accounts" nor "cards" leaves both counts at 0, so the empty
        // label shows even when items has entries.
        if(account_count==0&&card_count==0)
        {
            emptyText.setVisibility(View.VISIBLE);
        }else
        {
            emptyText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSelectionModeChanged(boolean enabled) {

    }

    @Override
    public void onDataChanged() {
        // Forwards the change only when the host is an AccountsAndCardsActivity; under any other
        // host it is dropped.
        if(getActivity()!=null&&getActivity() instanceof AccountsAndCardsActivity)
        {
            AccountsAndCardsActivity activity=(AccountsAndCardsActivity)getActivity();
            activity.onDataChanged();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(AccountsCardsFragment.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The identity check keeps an older instance, when it is destroyed, from clearing the
        // reference to a newer one.
        if (instance == this) {
            instance = null;
        }
    }
}
