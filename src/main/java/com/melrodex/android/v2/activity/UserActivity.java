/*
 * Shows the user's account in four tabs (profile, cards, KYC, roles/approvers) and carries out the
 * card and wallet status changes started from their dialogs. The wallet and card lists come from
 * the application object at creation and are indexed by the position each dialog reports. Dialog
 * 71 toggles a card, and its reply arrives as code 72. Dialog 5 toggles a wallet through static
 * helpers that DashBoardActivity also calls, and its reply arrives as 29. Positioned confirmations
 * 102 and 103 open a money request or make a wallet the default.
 */
package com.melrodex.android.v2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.CardListAdapter;
import com.melrodex.android.v2.adapters.TabPagerAdapter;
import com.melrodex.android.v2.adapters.WalletListAdapter;
import com.melrodex.android.v2.fragments.CardsFragment;
import com.melrodex.android.v2.fragments.KycStatusFragment;
import com.melrodex.android.v2.fragments.RolesApproversFragment;
import com.melrodex.android.v2.fragments.UserProfileFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.CardModel;
import com.melrodex.models.WalletModel;
import com.melrodex.utils.ActionDialog;
import com.melrodex.utils.AppUtils;
import com.melrodex.utils.CustomDialogBuilder;
import com.melrodex.utils.NetworkUtil;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.CardStatusRequest;
import app.request.DefaultWalletRequest;
import app.request.WalletStatusUpdater;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserActivity extends EverythingDotMe implements CustomDialogBuilder.PositionedDialogShowCallback, ActionDialog.DialogActivityListener, ItemChangeListener {


    public ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    public WalletListAdapter walletAdapter;
    public CardListAdapter cardAdapter;
    public ArrayList<WalletModel> wallets;
    public ArrayList<CardModel> cards;
    /**
     * Index into wallets of the wallet whose status request is in flight. onWalletDialogShown
     * writes it, and the code 29 reply reads it.
     */
    int walletPosition;
    /**
     * Index into cards of the card being toggled. It is set before CardStatusRequest is sent and
     * read when reply 72 arrives.
     */
    int cardPosition;

    /**
     * Redraws the card list in every CardsFragment the fragment manager currently holds, by
     * calling its loadAdapter.
     */
    private void refreshCardFragments() {
        FragmentManager manager = getSupportFragmentManager();
        for (int i = 0; i < manager.getFragments().size(); i++) {
            if (manager.getFragments().get(i) instanceof CardsFragment) {
                ((CardsFragment) manager.getFragments().get(i)).loadAdapter();
            }
        }
    }

    /**
     * The adapter is created once, but each call appends four more pages, so this runs only from
     * onCreate. The pager gets its adapter before setupWithViewPager, which builds the tabs from
     * it.
     */
    private void setupTabs() {
        if (pagerAdapter == null) {
            pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        }
        pagerAdapter.addFragment(UserProfileFragment.newInstance(), "User Details");
        pagerAdapter.addFragment(CardsFragment.newInstance(), "Cards");
        pagerAdapter.addFragment(KycStatusFragment.newInstance(false, null), "KYC");
        pagerAdapter.addFragment(RolesApproversFragment.newInstance(), "Roles/Approvers");
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onNegativeClick(int requestCode) {

    }

    @Override
    public void onPositiveClick(int requestCode) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Any exception leaves both lists empty, even when the first call succeeded.
        try {
            wallets = ((MelrodexApplication) getApplication()).getActiveWallets();
            cards = ((MelrodexApplication) getApplication()).getCardList();
        } catch (Exception e) {
            wallets = new ArrayList<>();
            cards = new ArrayList<>();
        }

        // Must be found before setupTabs, which gives it its adapter.
        viewPager = (ViewPager) findViewById(R.id.container);
        setupTabs();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_user, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item is handled here; every selection goes to the superclass.
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(UserActivity.class.getSimpleName());
    }



    /**
     * Wires the buttons of a dialog shown for a list row. Only codes 5 and 71 are handled; any
     * other code keeps the dialog's default buttons.
     */
    @Override
    public void onDialogShowAt(final AlertDialog dialog, final View dialogView, final int position, int requestCode) {
        switch (requestCode) {
            case 5:
                // The row is recorded when the request is sent, so it is already set when reply 29
                // arrives.
                onWalletDialogShown(this, wallets.get(position), dialog, dialogView, viewPager);
                break;

            case 71:
                // A listener set on the shown dialog's button replaces the default auto-dismiss.
                // An empty password therefore keeps the dialog open with its error.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextInputEditText password = (TextInputEditText) dialogView.findViewById(R.id.edit_password);
                        TextInputLayout password_txt = (TextInputLayout) dialogView.findViewById(R.id.til_password);
                        TextInputEditText comment = (TextInputEditText) dialogView.findViewById(R.id.edit_comment);
                        TextInputLayout comment_txt = (TextInputLayout) dialogView.findViewById(R.id.til_comment);

                        password_txt.setErrorEnabled(true);
                        String password_txt_inp = password.getText().toString();
                        if (TextUtils.isEmpty(password_txt_inp)) {
                            password_txt.setError(getString(R.string.error_field_required));
                            return;
                        } else {
                            password_txt.setError("");
                        }
                        // Recorded before sending so that reply 72 updates this card.
                        cardPosition = position;

                        dialog.dismiss();

                        String cmnt = !comment.getText().toString().equals("") ? comment.getText().toString() : "";

                        if (NetworkUtil.isConnected(activity)) {
                            // Requests the opposite of the card's current status, so an active
                            // card (true) is sent false.
                            new CardStatusRequest(UserActivity.this,
                                    cards.get(position).getCard_id(),
                                       !cards.get(position).isStatus(),
                                    password_txt_inp, cmnt, 72);
                        } else {
                            // Offline, no request is sent. The card lists are redrawn from the
                            // unchanged models, and a snackbar offers the settings action.
                            refreshCardFragments();
                            showSnackbarWithAction(viewPager, getString(R.string.con_unavailable), Snackbar.LENGTH_LONG, R.color.error_color, R.string.hint_settings);
                        }
                    }
                });
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                break;
        }
    }

    @Override
    public void onItemChanged(Object o, int requestCode) {
        ApiResponse res;
        switch (requestCode) {
            // A 200 reply sets the card at cardPosition active exactly when "cur_status" equals
            // "active" ignoring case, so "Active" gives true and "blocked" gives false. The model
            // changes only while cardAdapter is set. A body that cannot be parsed shows nothing,
            // while a missing "cur_status" is dropped after the toast.
            case 72:
                res = (ApiResponse) o;
                if (res.getStatusCode() == 200) {
                    try {
                        JSONObject mainObj = new JSONObject(res.getResponseBody());
                        Toast.makeText(UserActivity.this, res.getMessage(), Toast.LENGTH_SHORT).show();

                        String status = mainObj.getString("cur_status");

                        if (cardAdapter != null) {
                            if (status.equalsIgnoreCase("active")) {
                                cards.get(cardPosition).setStatus(true);
                            } else {
                                cards.get(cardPosition).setStatus(false);
                            }
                            cardAdapter.notifyDataSetChanged();
                            refreshCardFragments();
                        }
                    } catch (JSONException e) {
                    }
                } else {
                    Toast.makeText(UserActivity.this, res.getMessage(), Toast.LENGTH_SHORT).show();
                }
                break;

            case 29:
                onWalletStatusChanged(this, (ApiResponse) o, wallets.get(walletPosition), walletAdapter);
                break;
        }
    }

    @Override
    public void onPositiveClickAt(int requestCode, int position) {
        // Both codes act on the wallet at the confirmed row's position. Code 103 asks for that
        // wallet to become the default, under code 69.
        if (requestCode == 102) {
            openMoneyRequest(this, wallets.get(position));
        } else if (requestCode == 103) {

            new DefaultWalletRequest(this, 69, wallets.get(position).getWallet_id());
        }
    }

    /**
     * The wallet status dialog (code 5) of a screen that lists wallets, this one or the home's
     * Wallets: OK sends the password and comment for the wallet, whose reply 29 goes to the host.
     */
    static void onWalletDialogShown(final EverythingDotMe host, final WalletModel wallet, final AlertDialog dialog, final View dialogView, final View snackbarView) {
        // As with card dialog 71, the button's own listener keeps the dialog open while the
        // password is empty.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextInputEditText password = (TextInputEditText) dialogView.findViewById(R.id.edit_password);
                TextInputLayout password_txt = (TextInputLayout) dialogView.findViewById(R.id.til_password);
                TextInputEditText comment = (TextInputEditText) dialogView.findViewById(R.id.edit_comment);
                TextInputLayout comment_txt = (TextInputLayout) dialogView.findViewById(R.id.til_comment);

                password_txt.setErrorEnabled(true);
                String password_txt_inp = password.getText().toString();
                if (TextUtils.isEmpty(password_txt_inp)) {
                    password_txt.setError(host.getString(R.string.error_field_required));
                    return;
                } else {
                    password_txt.setError("");
                }

                // The dialog is dismissed before the connectivity check, so when offline it closes
                // and only the snackbar remains.
                dialog.dismiss();

                String cmnt = !comment.getText().toString().equals("") ? comment.getText().toString() : "";

                if (NetworkUtil.isConnected(host)) {
                    // Only these two host types record the wallet's index, found with indexOf and
                    // therefore by WalletModel equality.
                    if (host instanceof UserActivity) {
                        ((UserActivity) host).walletPosition = ((UserActivity) host).wallets.indexOf(wallet);
                    } else if (host instanceof DashBoardActivity) {
                        ((DashBoardActivity) host).walletPosition = ((DashBoardActivity) host).wallets.indexOf(wallet);
                    }
                    new WalletStatusUpdater(host, wallet.getWallet_id(), password_txt_inp, cmnt, 29);
                } else {
                    host.showSnackbarWithAction(snackbarView, host.getString(R.string.con_unavailable), Snackbar.LENGTH_LONG, R.color.error_color, R.string.hint_settings);
                }
            }
        });
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /** Reply 29 to that dialog: the wallet takes the status the server now holds, and its list is redrawn. */
    static void onWalletStatusChanged(EverythingDotMe host, ApiResponse res, WalletModel wallet, RecyclerView.Adapter adapter) {
        // A "current_status" of "on", in any case, sets wallet status 0, and any other value sets
        // 1, so "OFF" gives 1. The model changes and the adapter is notified only when an adapter
        // is passed.
        if (res.getStatusCode() == 200) {
            try {
                Toast.makeText(host, res.getMessage(), Toast.LENGTH_SHORT).show();
                JSONObject mainObj = new JSONObject(res.getResponseBody());
                String status = mainObj.getString("current_status");
                if (adapter != null) {
                    if (status.equalsIgnoreCase("on")) {
                        wallet.setWalletStatus(0);
                    } else {
                        wallet.setWalletStatus(1);
                    }
                    adapter.notifyDataSetChanged();
                }

                // The tracking event is sent even when adapter is null. A failure
                // anywhere in this block is dropped after the toast.
                AppUtils.sendTrackingEvent(host.customerId, host, "ToggleWalletSuccess", new JSONObject(), ((MelrodexApplication) host.getApplication()).appServices);

            } catch (Exception e) {
            }
        } else {
            Toast.makeText(host, res.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /** Code 102: a money request for the wallet. */
    static void openMoneyRequest(Activity host, WalletModel wallet) {
        // The wallet travels as the "wallet" extra, so WalletModel must be Serializable or
        // Parcelable for this putExtra call to compile.
        Intent intent = new Intent(host, MakeMoneyRequestActivity.class);
        intent.putExtra("wallet", wallet);
        host.startActivity(intent);
    }
}
