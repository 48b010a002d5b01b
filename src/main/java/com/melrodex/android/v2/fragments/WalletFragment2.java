/*
 * Shows one employee's wallets in a swipe-to-refresh list and runs the add-funds, withdraw and
 * wallet-status dialogs for them. Each request is made by constructing a loader with this fragment
 * and an action number, and onItemChanged handles results by the same numbers: 32 for the wallet
 * list, 31 for card extra fields, 36 for add, 37 for withdraw and 29 for a status change. Dialog
 * buttons are wired in onDialogShowAt, keyed by dialog IDs 33, 34 and 5, with the tapped list
 * position. The wallets list backs the adapter and is indexed by spinner positions, walletNames
 * feeds the spinners in the same order, and extraFields decides whether the extra-field child
 * fragment is added.
 */
package com.melrodex.android.v2.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.WalletListAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.EmployeeModel;
import com.melrodex.models.ExtraFieldModel;
import com.melrodex.models.WalletModel;
import com.melrodex.utils.CommonUtils;
import com.melrodex.utils.CustomDialogBuilder;
import com.melrodex.utils.DecimalDigitsFilter;
import com.melrodex.utils.NetworkUtil;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.ExtraFieldLoader;
import app.request.WalletListFetcher;
import app.request.WalletLoader;
import app.request.WalletStatusUpdater;
import app.request.WithdrawListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletFragment2 extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        ItemChangeListener, CustomDialogBuilder.PositionedDialogShowCallback, WalletListAdapter.EmployeeProvider {

    /**
     * Set by newInstance and cleared in onDestroy only while it still refers to the fragment being
     * destroyed, so destroying an older fragment never clears a newer one.
     */
    public static WalletFragment2 instance;
    public EmployeeModel employee;
    /**
     * The adapter holds this same list object, so wallet loads clear and refill it in place rather
     * than replace it; a spinner position indexes into it to pick the wallet ID.
     */
    ArrayList<WalletModel> wallets;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView walletRecycler;
    private RecyclerView.LayoutManager layoutManager;
    public RecyclerView.Adapter adapter;
    /**
     * Null until the first wallet list load that returns 200, then rebuilt on each such load in
     * the same order as wallets, so a spinner index and a wallets index name the same wallet.
     */
    private ArrayList<String> walletNames;
    View walletGroup;
    /**
     * Starts empty and is replaced only by a 200 result for action 31; while it is null or empty,
     * no extra-field fragment is added and add funds sends null fields.
     */
    ArrayList<ExtraFieldModel> extraFields = new ArrayList<>();
    /**
     * Adds a new ExtraFieldsFragment into the container with the given ID under tag "extra". Any
     * earlier fragment with that tag is removed in the same transaction, so reopening a dialog
     * leaves one copy. The add-funds handler finds it by that tag. Any exception is swallowed,
     * which leaves the dialog without extra fields.
     */
    private void addExtraFragment(int viewId) {
        androidx.fragment.app.FragmentManager fragmentManager2 = null;
        try {
            fragmentManager2 = getChildFragmentManager();
            ExtraFieldsFragment extraFieldsFragment = ExtraFieldsFragment.newInstanceForCall(extraFields, true, true);
            androidx.fragment.app.FragmentTransaction transaction = fragmentManager2.beginTransaction();
            Fragment previous = fragmentManager2.findFragmentByTag("extra");
            if (previous != null) {
                transaction.remove(previous);
            }
            transaction.add(viewId, extraFieldsFragment, "extra");
            transaction.commit();

        } catch (Exception ex) {
        }

    }

    public WalletFragment2() {
        // Required empty public constructor
    }

    /**
     * Stores the employee in the arguments bundle so onCreate can read it back, including after
     * the fragment is recreated, and records the new fragment as the static instance.
     */
    public static WalletFragment2 newInstance(EmployeeModel employee) {
        instance = new WalletFragment2();
        Bundle args = new Bundle();
        args.putParcelable("employee", employee);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onRefresh() {
        // Requests the employee's wallet list as action 32; the refresh indicator is turned off
        // only in the action-32 branch of onItemChanged.
        new WalletListFetcher(this, employee.getEmployee_id(), 32);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs arguments set by newInstance; with the bare constructor alone, getArguments()
        // returns null here.
        employee = getArguments().getParcelable("employee");
        // Created before onCreateView so the adapter is always given a non-null list.
        wallets = new ArrayList<>();
        // Loads the "Card" extra fields as action 31 up front, so they can be ready before a funds
        // dialog opens.
        new ExtraFieldLoader(this, "Card", 31);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_wallet, container, false);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        walletGroup = view.findViewById(R.id.layout_wallet_group);
        // The wallet group starts hidden each time the view is built.
        walletGroup.setVisibility(View.GONE);
        swipeRefresh.setColorSchemeResources(R.color.accent);
        swipeRefresh.setOnRefreshListener(this);

        // Posting defers this until the view is attached, so the indicator appears, and it also
        // starts the first wallet load.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
                onRefresh();
            }
        });

        walletRecycler = (RecyclerView) view.findViewById(R.id.recycler_wallet);
        // Tells the RecyclerView that changes to its items do not change its own size.
        walletRecycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        walletRecycler.setLayoutManager(layoutManager);
        // The adapter gets this fragment as its EmployeeProvider, answered by getEmployee, plus
        // the shared wallets list.
        adapter = new WalletListAdapter(this, wallets);
        walletRecycler.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(WalletFragment2.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onDialogShowAt(final AlertDialog dialog, final View dialogView, final int position, int dialogID) {
        switch (dialogID) {
            // add funds dialog
            case 33:
                Spinner walletSpinner = (Spinner) dialogView.findViewById(R.id.spinner_wallets_dialog);
                if (getActivity() != null) {
                    ArrayAdapter<String> walletAdapter = new ArrayAdapter<>(getActivity(),
                            android.R.layout.simple_spinner_dropdown_item, walletNames);
                    walletSpinner.setAdapter(walletAdapter);
                }
                // Preselects the wallet that was tapped; the position has to be within
                // walletNames.
                walletSpinner.setSelection(position);
                Button addButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                final TextInputEditText amountEditTextRA = (TextInputEditText) dialogView.findViewById(R.id.edit_amount);
                // setFilters replaces any filters already on the amount field with this single
                // decimal filter.
                amountEditTextRA.setFilters(new InputFilter[]{new DecimalDigitsFilter(8, 2)});
                LinearLayout llParent = (LinearLayout) dialogView.findViewById(R.id.ll_parent);
                // The extra-field fragment goes into the dialog only once the card fields have
                // loaded.
                if (extraFields != null && extraFields.size()>0) {
                    addExtraFragment(llParent.getId());
                }

                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final TextInputLayout amountTextInputLayoutRA
                                = (TextInputLayout) dialogView.findViewById(R.id.til_amount);
                        TextInputLayout passwordTextInputLayoutRA
                                = (TextInputLayout) dialogView.findViewById(R.id.til_password);
                        final AppCompatEditText passwordEditTextRA
                                = (TextInputEditText) dialogView.findViewById(R.id.edit_password);
                        TextInputLayout commentLayout = (TextInputLayout) dialogView.findViewById(R.id.til_comment);
                        final AppCompatEditText commentEditTextRA
                                = (TextInputEditText) dialogView.findViewById(R.id.edit_comment);
                        final ScrollView scrollView = (ScrollView) dialogView.findViewById(R.id.scroll);
                        boolean check = false;
                        // Checks run in order: empty amount, then a parse, then amount above zero,
                        // and only after that the password. For example, "0.00" parses to 0 and
                        // gets amount_cant_be_zero, while "." throws NumberFormatException and
                        // gets invalid_amount.
                        if (amountEditTextRA.getText().toString().isEmpty()) {
                            amountTextInputLayoutRA.setError(getResources().getString(R.string.error_amount));
                        } else {
                            try {
                                float amount = Float.valueOf(amountEditTextRA.getText().toString());
                                // Multiplying by 1.0 widens to double; the test still passes only
                                // for a positive amount.
                                if (amount * 1.0 <= 0) {
                                    amountTextInputLayoutRA.setError(getResources().getString(R.string.amount_cant_be_zero));
                                } else {
                                    check = true;
                                }
                            } catch (NumberFormatException e) {
                                amountTextInputLayoutRA.setError(getResources().getString(R.string.invalid_amount));
                            }

                            // check is true only when the text parsed to a positive number.
                            if (check) {
                                // An empty string replaces the earlier amount error message.
                                amountTextInputLayoutRA.setError("");

                                if (passwordEditTextRA.getText().toString().equals("")) {
                                    passwordTextInputLayoutRA.setError(getString(R.string.error_field_required));
                                } else {
                                    passwordTextInputLayoutRA.setError("");
                                    // Finds the fragment added by addExtraFragment; it is null
                                    // when no extra fields had loaded.
                                    ExtraFieldsFragment extraFieldsFragment = (ExtraFieldsFragment) getChildFragmentManager().findFragmentByTag("extra");
                                    String[] fields=null;
                                    if(extraFieldsFragment!=null) {
                                        // When no fragment is found, fields stays null and is sent
                                        // that way.
                                        fields = extraFieldsFragment.collectFieldValues();
                                        if(extraFields!=null && extraFields.size()>0 && fields!=null){
                                            // A null first value means the extra fields did not
                                            // pass; the dialog scrolls to them and stays open
                                            // without sending.
                                            if(fields[0]==null){
                                                if(extraFieldsFragment.rootView!=null){
                                                    // Posting runs the scroll after the current click is
                                                    // handled, using the offset the child fragment
                                                    // reports.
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
                                    // The dialog closes before the request is built; the list
                                    // refreshes once the action-36 result arrives.
                                    dialog.dismiss();
                                    adapter.notifyDataSetChanged();
                                    // The amount is sent as the raw text, not the parsed float.
                                    // The wallet is the wallets entry at the spinner's index, and
                                    // the result comes back as action 36 with the extra-field
                                    // values.
                                    new WalletLoader(WalletFragment2.this,
                                            amountEditTextRA.getText().toString(),
                                            commentEditTextRA.getText().toString(),
                                            employee.getEmployee_id(),
                                            wallets.get(walletSpinner.getSelectedItemPosition()).getWallet_id(),
                                            passwordEditTextRA.getText().toString(),
                                            36, fields);
                                }
                            }
                        }
                    }
                });

                // Cancel only closes the dialog; nothing is sent.
                Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                break;
            // withdraw funds dialog
            case 34:
                // Withdraw uses the same spinner setup and preselection as add funds.
                Spinner walletSpinner2 = (Spinner) dialogView.findViewById(R.id.spinner_wallets_dialog);
                if (getActivity() != null) {
                    ArrayAdapter<String> walletAdapter = new ArrayAdapter<>(getActivity(),
                            android.R.layout.simple_spinner_dropdown_item, walletNames);
                    walletSpinner2.setAdapter(walletAdapter);
                }

                walletSpinner2.setSelection(position);

                Button addButton2 = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                final TextInputEditText amountEditTextRA2 = (TextInputEditText) dialogView.findViewById(R.id.edit_amount);
                amountEditTextRA2.setFilters(new InputFilter[]{new DecimalDigitsFilter(8, 2)});
                LinearLayout llParent2 = (LinearLayout) dialogView.findViewById(R.id.ll_parent);
                // The extra-field fragment is added here as in add funds, but the withdraw handler
                // neither reads nor sends its values.
                if (extraFields != null && extraFields.size()>0) {
                    addExtraFragment(llParent2.getId());
                }

                // Same order of amount and password checks as add funds, with no extra-field step.
                addButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextInputLayout amountTextInputLayoutRA2 = (TextInputLayout) dialogView.findViewById(R.id.til_amount);
                        TextInputLayout passwordTextInputLayoutRA2 = (TextInputLayout) dialogView.findViewById(R.id.til_password);
                        AppCompatEditText passwordEditTextRA2 = (TextInputEditText) dialogView.findViewById(R.id.edit_password);
                        TextInputLayout commentLayout2 = (TextInputLayout) dialogView.findViewById(R.id.til_comment);
                        TextInputEditText commentEditTextRA2 = (TextInputEditText) dialogView.findViewById(R.id.edit_comment);
                        boolean check = false;
                        if (amountEditTextRA2.getText().toString().isEmpty()) {
                            amountTextInputLayoutRA2.setError(getResources().getString(R.string.error_amount));
                        } else {
                            try {
                                float amount = Float.valueOf(amountEditTextRA2.getText().toString());
                                if (amount * 1.0 <= 0) {
                                    amountTextInputLayoutRA2.setError(getResources().getString(R.string.amount_cant_be_zero));
                                } else {
                                    check = true;
                                }
                            } catch (NumberFormatException e) {
                                amountTextInputLayoutRA2.setError(getResources().getString(R.string.invalid_amount));
                            }
                            if (check) {
                                amountTextInputLayoutRA2.setError("");

                                if (passwordEditTextRA2.getText().toString().equals("")) {
                                    passwordTextInputLayoutRA2.setError(getString(R.string.error_field_required));
                                } else {
                                    passwordTextInputLayoutRA2.setError("");
                                    dialog.dismiss();
                                    adapter.notifyDataSetChanged();
                                    // Sends the raw amount text, comment, employee, selected
                                    // wallet and password as action 37.
                                    new WithdrawListener(WalletFragment2.this,
                                            amountEditTextRA2.getText().toString(),
                                            commentEditTextRA2.getText().toString(),
                                            employee.getEmployee_id(),
                                            wallets.get(walletSpinner2.getSelectedItemPosition()).getWallet_id(),
                                            passwordEditTextRA2.getText().toString(),
                                            37);
                                }
                            }
                        }
                    }
                });

                Button cancelButton2 = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                cancelButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                break;
            // wallet status change dialog
            case 5:

                // Status change needs only a password; the comment is optional.
                Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final AppCompatEditText passwordEditText = (TextInputEditText) dialogView.findViewById(R.id.edit_password);
                        TextInputLayout passwordTextInputLayout = (TextInputLayout) dialogView.findViewById(R.id.til_password);
                        TextInputEditText commentET = (TextInputEditText) dialogView.findViewById(R.id.edit_comment);
                        TextInputLayout commentTextInputLayout = (TextInputLayout) dialogView.findViewById(R.id.til_comment);
                        // Turns on the layout's error display before any message is set.
                        passwordTextInputLayout.setErrorEnabled(true);
                        String password = passwordEditText.getText().toString();

                        if (TextUtils.isEmpty(password)) {
                            passwordTextInputLayout.setError(getString(R.string.error_field_required));
                        } else {
                            // The dialog closes once a password is present, whether or not the
                            // network check below lets the request go.
                            passwordTextInputLayout.setError("");
                            dialog.dismiss();
                            // A blank comment is sent as an empty string.
                            String comment="";
                            if (!commentET.getText().toString().equals("")) {
                                comment = commentET.getText().toString();

                            }
                            // Nothing is sent or shown if the fragment is no longer attached.
                            if (getActivity() != null) {
                                if (NetworkUtil.isConnected(getActivity())) {
                                    // Position comes from the dialog caller and picks the wallet
                                    // to toggle; the result is action 29. Without a connection a
                                    // snackbar with a settings action is shown instead.
                                    new WalletStatusUpdater(WalletFragment2.this, wallets.get(position).getWallet_id(),
                                            password, comment, 29);
                                } else {
                                    ((EverythingDotMe) getActivity()).showSnackbarWithAction(walletRecycler,
                                            getString(R.string.con_unavailable), Snackbar.LENGTH_LONG,
                                            R.color.error_color, R.string.hint_settings);
                                }
                            }
                        }
                    }
                });
                Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                break;
        }
    }

    @Override
    public void onItemChanged(Object item, int actionID) {
        // Every action's result is cast to ApiResponse before the switch.
        ApiResponse queryResult = (ApiResponse) item;
        switch (actionID) {
            // wallet list loaded
            case 32:
                // Only a 200 replaces the list; any other status keeps the current wallets and
                // shows the server message.
                if (queryResult.getStatusCode() == 200) {
                    try {
                        wallets.clear();
                        // The body must parse as a JSON array; if it does not, the list is left
                        // untouched.
                        wallets.addAll(WalletModel.getWalletList(new JSONArray(queryResult.getResponseBody())));
                        // Rebuilt in wallets order so each spinner index matches its wallet.
                        walletNames = new ArrayList<>();
                        for (int i = 0; i < wallets.size(); i++)
                            walletNames.add(wallets.get(i).getWallet_name());
                        // The adapter is told only after both lists are rebuilt.
                        adapter.notifyDataSetChanged();

                        // The refresh indicator is cleared here, after a 200 whose body
                        // parses as a JSON array, on a JSON error, and on any other status.
                        swipeRefresh.setRefreshing(false);
                    } catch (JSONException e) {
                        swipeRefresh.setRefreshing(false);
                    }
                } else {
                    // The indicator is cleared before the message so it stops even when the
                    // fragment is detached.
                    swipeRefresh.setRefreshing(false);
                    if (getActivity() != null) {
                        ((EverythingDotMe) getActivity()).showSnackbar(walletRecycler,
                                queryResult.getMessage(), Snackbar.LENGTH_LONG);
                    }
                }
                break;
            // add funds result
            case 36:
                // Any result, whatever its status code, restarts the indicator and reloads the
                // list so the balances are current, then shows the server message.
                swipeRefresh.setRefreshing(true);
                onRefresh();
                if (getActivity() != null) {
                    ((EverythingDotMe) getActivity()).showSnackbar(walletRecycler,
                            queryResult.getMessage(), Snackbar.LENGTH_LONG);
                }
                break;
            // withdraw funds result
            case 37:
                swipeRefresh.setRefreshing(true);
                onRefresh();
                if (getActivity() != null) {
                    ((EverythingDotMe) getActivity()).showSnackbar(walletRecycler,
                            queryResult.getMessage(), Snackbar.LENGTH_LONG);
                }

                break;
            // wallet status change result
            case 29:
                // A status change reloads the list the same way; when attached it also sends a
                // tracking event.
                swipeRefresh.setRefreshing(true);
                onRefresh();
                if (getActivity() != null) {

                    ((EverythingDotMe) getActivity()).showSnackbar(walletRecycler,
                            queryResult.getMessage(), Snackbar.LENGTH_LONG);
                    // Any failure while sending the tracking event is ignored, so it cannot affect
                    // the reload or the message.
                    try {
                        MelrodexApplication app = (MelrodexApplication) getActivity().getApplication();
                        // The stored "melrodex-cid" value is used, with an empty string when it is
                        // absent.
                        String cid = app.prefs.getString("melrodex-cid", "");
                            CommonUtils.sendTrackingEvent(cid, getActivity(),
                                    "ToggleWalletSuccess", new JSONObject(),app.appServices);
                        }
                    catch (Exception ignored){}
                }
                break;
            // extra fields for card loaded
            case 31:
                // A failed or non-200 load keeps the previous extraFields, which is the initial
                // empty list if nothing has loaded yet.
                if (queryResult.getStatusCode() == 200) {
                    try {
                        // Any exception from reading the fields also keeps the previous list.
                        extraFields = queryResult.getExtraFields();
                    } catch (Exception ex) {
                    }
                }
                break;

        }
    }


    @Override
    public EmployeeModel getEmployee() {
        return employee;
    }

}
