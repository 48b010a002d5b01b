/*
 * Shows the user's profile: a header with name and picture read from the stored "user_info" JSON,
 * the app version, and rows that each launch a section activity with a title, a type and the
 * static hasRole flag. newInstance sets the static defaultType and hasRole, and onViewCreated
 * opens defaultType once per fragment. The class also handles confirmation dialogs for toggling a
 * wallet or card status. The tapped position is saved in walletIndex or cardIndex and a request is
 * sent; when the reply arrives, onItemChanged uses that index to update the public wallets or
 * cards list and its adapter. onViewCreated binds the header views before onResume fills them.
 */
package com.melrodex.android.v2.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.DelegationListActivity;
import com.melrodex.android.v2.activity.MakeMoneyRequestActivity;
import com.melrodex.android.v2.activity.ReusablePlaceholderActivity;
import com.melrodex.android.v2.activity.UserInfoActivity;
import com.melrodex.android.v2.activity.UserInfoEditActivity;
import com.melrodex.android.v2.adapters.CardListAdapter;
import com.melrodex.android.v2.adapters.WalletListAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.framework.ui.widget.CircleTransformation;
import com.melrodex.models.CardModel;
import com.melrodex.models.WalletModel;
import com.melrodex.utils.ActionDialog;
import com.melrodex.utils.CustomDialogBuilder;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.NetworkUtil;
import com.melrodex.utils.UiUtils;
import com.squareup.picasso.Picasso;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.CardStatusRequest;
import app.request.DefaultWalletRequest;
import app.request.WalletStatusUpdater;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment implements ItemChangeListener,
        ActionDialog.DialogActivityListener, CustomDialogBuilder.PositionedDialogShowCallback, View.OnClickListener {

    /**
     * Only newInstance assigns this, so it holds the most recently created fragment until that
     * fragment is destroyed.
     */
    public static ProfileFragment instance;

   /**
    * Read here only as the view that the offline snackbars in the status dialogs attach to.
    */
   public ViewPager viewPager;
    /**
     * Dialog item positions and onPositiveClickAt indexes are used directly as indexes into
     * wallets and cards, so they must follow the order of these lists.
     */
    public ArrayList<WalletModel> wallets;
    public ArrayList<CardModel> cards;
    public CardListAdapter cardAdapter;
    public WalletListAdapter walletAdapter;
    ImageView profileImage;
    TextView nameText;
    FrameLayout profilePicPlaceholder;

    /**
     * Positions of the wallet and card whose status change is waiting for a reply; set when a
     * dialog's password passes and read by onItemChanged cases 29 and 72.
     */
    int walletIndex;
    int cardIndex;
    Context context;
    /**
     * Static, so it is shared by all instances and the last newInstance call wins; every section
     * activity gets it as the "has_role" extra.
     */
    public static boolean hasRole = false;

    /**
     * This writes the static defaultType and hasRole instead of fragment arguments. onViewCreated
     * opens defaultType the first time the view is created.
     */
    public static ProfileFragment newInstance(String defaultType, boolean hasRole) {
        ProfileFragment fragment = new ProfileFragment();
        instance = fragment;
        ProfileFragment.defaultType = defaultType;
        ProfileFragment.hasRole = hasRole;
        return fragment;
    }

    /**
     * Reloads the adapter of every child CardsFragment.
     *
     */
    private void refreshChildFragments() {
        FragmentManager fragmentManager = getChildFragmentManager();
        // Each pass asks the child manager for its fragments again, and children of other types
        // are skipped.
        for (int x = 0; x < fragmentManager.getFragments().size(); x++) {
            if (fragmentManager.getFragments().get(x) instanceof CardsFragment) {
                CardsFragment fragment = (CardsFragment) fragmentManager.getFragments().get(x);
                fragment.loadAdapter();
            }
        }
    }


    /**
     * Rebuilds the header from the "user_info" JSON in "melrodex_pref". If the key is absent, the
     * default "" fails to parse as JSON. That exception, like any other here, leaves the header as
     * it was.
     */
    private void updateUserHeader() {
        try {
            SharedPreferences preferences = getActivity().getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE);
            JSONObject object = new JSONObject(preferences.getString("user_info", ""));
            // The name is built as title, ". ", first name, " ", last name. For example, "Dr", "A"
            // and "B" give "Dr. A B". Missing parts are left out.
            String title = MelrodexUtils.jsonStringOrNull(object, "title");
            String firstName = MelrodexUtils.jsonStringOrNull(object, "first_name");
            String lastName = MelrodexUtils.jsonStringOrNull(object, "last_name");
            // A title alone, such as "Dr", gives "Dr." because the trailing spaces are trimmed;
            // with no parts at all the name is empty.
            String name = ((TextUtils.isEmpty(title) ? "" : title + ". ") +
                    (firstName == null ? "" : firstName) +
                    " " + (lastName == null ? "" : lastName)).trim();
            nameText.setText(name);
            String profile = MelrodexUtils.jsonStringOrEmpty(object, "profile_pic_url");
            // A null or empty URL shows the initials placeholder instead of an image; otherwise
            // Picasso loads the URL into profileImage with a circular crop and the profile icon as
            // placeholder, and the initials are hidden.
            if (profile == null || profile.isEmpty()) {
                profilePicPlaceholder.setVisibility(View.VISIBLE);
                ((TextView) profilePicPlaceholder.findViewById(R.id.tv_initials))
                        .setText(MelrodexUtils.getUserInitials(getActivity()));
            } else {
                Picasso.get().load(profile).transform(new CircleTransformation())
                        .placeholder(R.drawable.profile_icon)
                        .into(profileImage);
                profilePicPlaceholder.setVisibility(View.GONE);
            }
        } catch (Exception ignore) {
        }
    }

    ///////////////////////////////////////
    ////// NAVIGATION
    ///////////////////////////////////////
    static String defaultType = "user_info";
    /**
     * Per-instance, so together with the saved-state check in onViewCreated it stops the same
     * fragment from reopening its default section when its view is created again; defaultType
     * itself is static and holds the last newInstance value, or "user_info" if none has run.
     */
    private boolean defaultSectionOpened = false;

    /**
     * Matching ignores case and each branch passes the lowercase name on, so "KYC" launches the
     * kyc section with type "kyc". "user_edit" opens UserInfoEditActivity but still sends type
     * "user_info", and a type matching no branch starts nothing.
     */
    public void openSection(String type) {
        Class targetClass = null;
        String title;
        if (type.equalsIgnoreCase("user_info")) {
            targetClass = UserInfoActivity.class;
            title = getString(R.string.label_official_info);
            type = "user_info";
            startSectionActivity(targetClass, title, type);
        } else if (type.equalsIgnoreCase("roles")) {
            targetClass = ReusablePlaceholderActivity.class;
            title = getString(R.string.labels_roles);
            type = "roles";
            startSectionActivity(targetClass, title, type);
        } else if (type.equalsIgnoreCase("delegation")) {
            targetClass = DelegationListActivity.class;
            title = getString(R.string.action_delegation);
            type = "delegation";
            startSectionActivity(targetClass, title, type);
        } else if (type.equalsIgnoreCase("cards")) {
            targetClass = ReusablePlaceholderActivity.class;
            title = getString(R.string.label_cards);
            type = "cards";
            startSectionActivity(targetClass, title, type);
        } else if (type.equalsIgnoreCase("kyc")) {
            targetClass = ReusablePlaceholderActivity.class;
            title = getString(R.string.label_kyc);
            type = "kyc";
            startSectionActivity(targetClass, title, type);
        } else if (type.equalsIgnoreCase("ex_rates")) {
            targetClass = ReusablePlaceholderActivity.class;
            title = getString(R.string.label_exchange_rates);
            type = "ex_rates";
            startSectionActivity(targetClass, title, type);
        } else if (type.equalsIgnoreCase("user_edit")) {
            targetClass = UserInfoEditActivity.class;
            title = getString(R.string.label_official_info);
            type = "user_info";
            startSectionActivity(targetClass, title, type);
        }
    }

    /**
     * Shared by openSection and onClick; the activity is started from this fragment, and the
     * "has_role" extra always carries the static hasRole, not a per-instance value.
     */
    public void startSectionActivity(Class targetClass, String title, String type) {
        Intent intent = new Intent(getActivity(), targetClass);
        intent.putExtra("title", title);
        intent.putExtra("type", type);
        intent.putExtra("has_role", hasRole);
        startActivity(intent);
    }

    ////////////////////////////////////////
    // RENDER
    ////////////////////////////////////////
    @Override
    public void onNegativeClick(int requestCode) {

    }

    @Override
    public void onPositiveClick(int requestCode) {

    }

    @Override
    public void onClick(View view) {
        String title;
        String type;
        Class targetClass;
        // Each row id maps to the same activity and type as the matching openSection name;
        // tv_view_profile and ll_info differ only in passing an empty title instead of the
        // official info label.
        switch (view.getId()) {
            case R.id.tv_view_profile:
                targetClass = UserInfoActivity.class;
                type = "user_info";
                title = "";
                startSectionActivity(targetClass, title, type);
                return;

            case R.id.ll_roles: {
                targetClass = ReusablePlaceholderActivity.class;
                title = getString(R.string.labels_roles);
                type = "roles";
                startSectionActivity(targetClass, title, type);
                return;
            }

            case R.id.ll_cards: {
                targetClass = ReusablePlaceholderActivity.class;
                title = getString(R.string.label_cards);
                type = "cards";
                startSectionActivity(targetClass, title, type);
                return;
            }

            case R.id.ll_delegation: {
                targetClass = DelegationListActivity.class;
                title = getString(R.string.action_delegation);
                type = "delegation";
                startSectionActivity(targetClass, title, type);
                return;
            }

            case R.id.ll_kyc: {
                targetClass = ReusablePlaceholderActivity.class;
                title = getString(R.string.label_kyc);
                type = "kyc";
                startSectionActivity(targetClass, title, type);
                return;
            }

            case R.id.ll_ex_rates: {
                targetClass = ReusablePlaceholderActivity.class;
                title = getString(R.string.label_exchange_rates);
                type = "ex_rates";
                startSectionActivity(targetClass, title, type);
                return;
            }

            case R.id.ll_info: {
                targetClass = UserInfoActivity.class;
                title = "";
                type = "user_info";
                // The last case has no return and simply leaves the switch; ids not listed start
                // nothing.
                startSectionActivity(targetClass, title, type);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Stores the activity in context as the view is created, so onViewCreated can read the app
     * version with it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        context = getActivity();
        return inflater.inflate(R.layout.fragment_user, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(ProfileFragment.class.getSimpleName());
        // Refreshed on every resume, after onViewCreated has bound nameText and the picture views,
        // so a change to the stored "user_info" shows when the user comes back to this screen.
        updateUserHeader();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nameText = view.findViewById(R.id.text_name);
        view.findViewById(R.id.tv_view_profile).setOnClickListener(this);
        view.findViewById(R.id.ll_info).setOnClickListener(this);
        view.findViewById(R.id.ll_roles).setOnClickListener(this);
        view.findViewById(R.id.ll_delegation).setOnClickListener(this);
        view.findViewById(R.id.ll_cards).setOnClickListener(this);
        view.findViewById(R.id.ll_kyc).setOnClickListener(this);
        view.findViewById(R.id.ll_ex_rates).setOnClickListener(this);

        // Each row's visibility follows MelrodexUtils.isFlexHidden for its key. A hidden key sets
        // GONE, so the row takes no space.
        if(!MelrodexUtils.isFlexHidden("107")){
            view.findViewById(R.id.ll_cards).setVisibility(View.VISIBLE);
        }else {
            view.findViewById(R.id.ll_cards).setVisibility(View.GONE);
        }
        if(!MelrodexUtils.isFlexHidden("108")){
            view.findViewById(R.id.ll_kyc).setVisibility(View.VISIBLE);
        }else {
            view.findViewById(R.id.ll_kyc).setVisibility(View.GONE);
        }

        if(!MelrodexUtils.isFlexHidden("121")){
            view.findViewById(R.id.ll_delegation).setVisibility(View.VISIBLE);
        }else {
            view.findViewById(R.id.ll_delegation).setVisibility(View.GONE);
        }

        // For key 121 the delegation label takes the flex text, given "Delegation" as its default,
        // but only when that text is not empty; otherwise the layout's own label stays.
        if(!MelrodexUtils.isFlexHidden("121")){
            String delegation=MelrodexUtils.getFlexText("121","Delegation");
            if(!delegation.isEmpty()){
                ((TextView)view.findViewById(R.id.tv_delegation)).setText(MelrodexUtils.getFlexText("121","Delegation"));
            }
        }
        TextView version = view.findViewById(R.id.tv_version);
        // Every capital V in the version string becomes "version", with no space added.
        version.setText(MelrodexUtils.getAppVersion(context).replace("V","version"));
        profileImage = view.findViewById(R.id.iv_user);
        profilePicPlaceholder = view.findViewById(R.id.fl_profile_pic_placeholder);

        // The default section is launched only the first time this view is created.
        if (savedInstanceState == null && !defaultSectionOpened) {
            defaultSectionOpened = true;
            openSection(defaultType);
        }
    }

    /**
     * Sets up the buttons of the wallet status (mode 5) and card status (mode 71) dialogs.
     *
     * @param alertDialog
     * @param view
     * @param itemPosition
     * @param mode
     */
    @Override
    public void onDialogShowAt(final AlertDialog alertDialog, final View view, final int itemPosition, int mode) {
        switch (mode) {
            case 5:
                // The positive button's own listener is replaced after the dialog is shown, so a
                // tap no longer closes the dialog by itself; it stays open with an error when the
                // password is empty and closes only through the dismiss call below.
                Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Fields are looked up in the dialog's view passed in, and the casts need
                        // those ids to be a TextInputEditText and a TextInputLayout.
                        AppCompatEditText transactionPassword = (TextInputEditText) view.findViewById(R.id.edit_password);
                        TextInputLayout usernameWrapper = (TextInputLayout) view.findViewById(R.id.til_password);
                        AppCompatEditText comment = (TextInputEditText) view.findViewById(R.id.edit_comment);
                        TextInputLayout tilComment = (TextInputLayout) view.findViewById(R.id.til_comment);
                        usernameWrapper.setErrorEnabled(true);
                        String passwordText = transactionPassword.getText().toString();
                        if (TextUtils.isEmpty(passwordText)) {
                            usernameWrapper.setError(getString(R.string.error_field_required));
                            return;
                        }
                        // The item position is saved once the password passes. onItemChanged case
                        // 29 updates the wallet at this index. Only one index is kept, so a second
                        // toggle before the first reply overwrites it.
                        walletIndex = itemPosition;
                        // Clearing the error once the password is present removes the
                        // required-field message left by an earlier tap.
                        usernameWrapper.setError("");
                        alertDialog.dismiss();

                        String cmnt;
                        if (!comment.getText().toString().equals("")) {
                            cmnt = comment.getText().toString();
                        } else {
                            cmnt = "";
                        }

                        // Online, the wallet id, password and comment go to WalletStatusUpdater
                        // with code 29, whose reply arrives in onItemChanged. Offline, the dialog
                        // is already closed, nothing is sent, and a snackbar offers the settings
                        // action.
                        if (NetworkUtil.isConnected(getActivity())) {
                            new WalletStatusUpdater(ProfileFragment.this,
                                    wallets.get(itemPosition).getWallet_id(), passwordText, cmnt, 29);

                        } else {
                            if (getActivity() != null) {
                                ((EverythingDotMe)getActivity()).showSnackbarWithAction(viewPager, getString(R.string.con_unavailable), Snackbar.LENGTH_LONG, R.color.error_color, R.string.hint_settings);
                            }
                        }
                    }
                });

                // The negative button only closes the dialog; no request is sent and the saved
                // index is not touched.
                Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                break;
            case 71:
                Button positiveButton1 = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppCompatEditText transactionPassword = (TextInputEditText) view.findViewById(R.id.edit_password);
                        TextInputLayout usernameWrapper = (TextInputLayout) view.findViewById(R.id.til_password);
                        AppCompatEditText comment = (TextInputEditText) view.findViewById(R.id.edit_comment);
                        TextInputLayout tilComment = (TextInputLayout) view.findViewById(R.id.til_comment);
                        usernameWrapper.setErrorEnabled(true);
                        String passwordText = transactionPassword.getText().toString();
                        if (TextUtils.isEmpty(passwordText)) {
                            usernameWrapper.setError(getString(R.string.error_field_required));
                            return;
                        }
                        // Saved for onItemChanged case 72, with the same one-slot rule as
                        // walletIndex.
                        cardIndex = itemPosition;
                        usernameWrapper.setError("");
                        alertDialog.dismiss();

                        String cmnt;
                        if (!comment.getText().toString().equals("")) {
                            cmnt = comment.getText().toString();
                        } else {
                            cmnt = "";
                        }

                        if (NetworkUtil.isConnected(getActivity())) {
                            // The request asks for the opposite of the card's current status, so
                            // an active card (true) is sent false.
                            new CardStatusRequest(ProfileFragment.this, cards.get(itemPosition).getCard_id(), !cards.get(itemPosition).isStatus(),
                                    passwordText, cmnt, 72);
                        } else {
                            // Offline, no request is sent and cards keeps its status, and each
                            // child CardsFragment reloads its adapter before the snackbar.
                            refreshChildFragments();
                            if (getActivity() != null) {
                                // only shows the offline snackbar while attached to an activity
                                ((EverythingDotMe)getActivity()).showSnackbarWithAction(viewPager, getString(R.string.con_unavailable), Snackbar.LENGTH_LONG, R.color.error_color, R.string.hint_settings);
                            }
                        }
                    }
                });
                Button negativeButton1 = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                break;
        }
    }

    @Override
    public void onItemChanged(Object item, int requestCode) {
        ApiResponse response;
        String wallet_s;
        String card_s;
        switch (requestCode) {
            case 29:
                response = (ApiResponse) item;
                // On 200, the toast and the "ToggleWalletSuccess" tracking event with the stored
                // "melrodex-cid" run only while attached, and they run before the body is parsed,
                // so they happen even when parsing fails.
                if (response.getStatusCode() == 200) {
                    try {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_SHORT).show();

                            MelrodexApplication application = (MelrodexApplication) getActivity().getApplication();
                            String uuid = application.prefs.getString("melrodex-cid", "");
                            MelrodexUtils.sendTrackingEvent(uuid, getActivity(), "ToggleWalletSuccess", new JSONObject(), application.appServices);
                        }
                        wallet_s = new JSONObject(response.getResponseBody()).getString("current_status");

                        // "current_status" equal to "on" in any case sets status 0 and any other
                        // value sets 1; for example "ON" gives 0 and "off" gives 1. Without
                        // walletAdapter the list is left alone. Any exception here, such as a
                        // missing key or an out-of-range walletIndex, is dropped.
                        if (walletAdapter != null) {
                            if (wallet_s.equalsIgnoreCase("on")) {
                                wallets.get(walletIndex).setWalletStatus(0);
                            } else {
                                wallets.get(walletIndex).setWalletStatus(1);
                            }
                            walletAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                    }
                } else {
                    // A non-200 reply only shows the server message; the wallet list is unchanged.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 72:
                response = (ApiResponse) item;
                // On 200 the message toast shows before "cur_status" is read, so it appears even
                // when that key is missing.
                if (response.getStatusCode() == 200) {
                    try {
                        JSONObject json = new JSONObject(response.getResponseBody());
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                        card_s = json.getString("cur_status");

                        // "active" in any case sets true and anything else sets false, then the
                        // card adapter and every child CardsFragment are refreshed. Only
                        // JSONException is caught here.
                        if (cardAdapter != null) {
                            if (card_s.equalsIgnoreCase("active")) {
                                cards.get(cardIndex).setStatus(true);
                            } else {
                                cards.get(cardIndex).setStatus(false);
                            }
                            cardAdapter.notifyDataSetChanged();
                            refreshChildFragments();
                        }
                    } catch (JSONException e) {
                    }
                } else {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    @Override
    public void onPositiveClickAt(int requestCode, int index) {
        // Code 102 opens MakeMoneyRequestActivity with the wallet at index as the "wallet" extra,
        // only while attached. Code 103 asks for that wallet to become the default with request
        // code 69, which onItemChanged has no case for, so its reply changes nothing here.
        if (requestCode == 102) {
            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), MakeMoneyRequestActivity.class);
                intent.putExtra("wallet", wallets.get(index));
                startActivity(intent);
            }
        } else if (requestCode == 103) {
            new DefaultWalletRequest(ProfileFragment.this, 69, wallets.get(index).getWallet_id());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Same guard as for instance in newInstance: a newer fragment's reference is kept when an
        // older one is destroyed.
        if (instance == this) {
            instance = null;
        }
    }
}
