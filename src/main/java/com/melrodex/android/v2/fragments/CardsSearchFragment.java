/*
 * Shows the user's cards as a paged list and routes card actions to follow-up screens and server
 * calls. Requests are built with an integer code, and each code matches a case in onItemChanged,
 * which applies the response to the shared cards list and the Pagination. Pulling from the top
 * resets the start index so the next page-1 response replaces the list; pulling from the bottom
 * appends. Dialog codes 21 and 71 are handled in onDialogShowAt, which validates input before
 * firing requests tied to the card's list position. Tapping through to manage a card first checks
 * a stored mobile-verified flag and may route through VerifyMobileBottomSheet, whose result comes
 * back to onVerifyResult.
 */
package com.melrodex.android.v2.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.ATMFinderActivity;
import com.melrodex.android.v2.activity.CreatePINActivity;
import com.melrodex.android.v2.activity.CurrencyConverterActivity;
import com.melrodex.android.v2.activity.ManageCardActivity;
import com.melrodex.android.v2.adapters.CardListAdapter2;
import com.melrodex.framework.ui.widget.EmptySupportRecyclerView;
import com.melrodex.models.CardModel;
import com.melrodex.models.FilterFieldModel;
import com.melrodex.models.Pagination;
import com.melrodex.utils.CustomDialogBuilder;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.NetworkUtil;
import com.melrodex.utils.PrefsUtils;
import com.melrodex.utils.UiUtils;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import app.callbacks.CardListener;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.CardStatusRequest;
import app.request.OtpRequestListener;
import app.request.SearchRequest;
import app.request.ViewCardListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardsSearchFragment extends Fragment implements SwipyRefreshLayout.OnRefreshListener,
        ItemChangeListener, CardListener, CustomDialogBuilder.PositionedDialogShowCallback, VerifyMobileBottomSheet.VerifyResultListener {

    /**
     * Set by newInstance and cleared in onDestroy only when it still points at the fragment being
     * destroyed.
     */
    public static CardsSearchFragment instance;
    private EmptySupportRecyclerView recyclerView;
    public RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private SwipyRefreshLayout swipeRefresh;
    /**
     * Handed to the adapter in onCreateView and afterwards only cleared and appended to, never
     * replaced, so the adapter and this class keep working on the same list object.
     */
    ArrayList<CardModel> cards = new ArrayList<>();
    LinearLayout emptyView;
    RelativeLayout cardIntroView, atmLocatorView;
    TextView dismissIntroText;
    /**
     * Holds the first filter field whose name equals "Virtual", ignoring case, from a code 63
     * response; it stays null until such a response arrives.
     */
    FilterFieldModel virtualField;
    /**
     * Created in onCreate; after each successful page load its start index equals the number of
     * cards held, which is where the next bottom pull continues.
     */
    private Pagination pagination;

    /**
     * the card which was selected to manage
     */
    CardModel selectedCard;

    /**
     * Each call replaces the static instance, so it points at the most recently created fragment
     * until that fragment is destroyed.
     */
    public static CardsSearchFragment newInstance() {
        instance = new CardsSearchFragment();
        return instance;
    }
    @Override
    public void onCardAction(CardModel model, int position) {
        // Opens the OTP input dialog under code 21, carrying the tapped position so onDialogShowAt
        // can later request details for that card, and separately fires an OTP request whose
        // result arrives as code 4.
        new CustomDialogBuilder(this, getActivity(), 21,
                getContext().getString(R.string.title_otp), null, R.layout.dialog_otp, position);

        new OtpRequestListener(this, 4);
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        if (direction == SwipyRefreshLayoutDirection.TOP) {
            // Resetting to 0 makes the code 1 handler clear the list before adding results, so a
            // top pull replaces rather than duplicates cards.
            pagination.setStartIndex(0);
            new SearchRequest(this, "card", pagination, 1);
        } else {

            // The start index is left at the current card count, so this fetches the next page and
            // the handler appends it.
            new SearchRequest(this, "card", pagination, 1);
        }
    }

    public void openManageCard() {
        Intent intent = new Intent(getActivity(), ManageCardActivity.class);
        // selectedCard is set in onCardRemoved before this runs; both callers go through that path
        // first.
        intent.putExtra("melrodex_card", selectedCard);
        getActivity().startActivity(intent);
    }

    public void updateRefreshDirection()
    {
        // Stops the spinner, then allows pulling up for more only while pagination reports more
        // results; otherwise only the top refresh stays available.
        swipeRefresh.setRefreshing(false);
        if (pagination.isMore())
            swipeRefresh.setDirection(SwipyRefreshLayoutDirection.BOTH);
        else
            swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
    }

    public void showCardIntroIfNeeded() {

        // The "card_intro_shown" flag is persisted, so once the user dismisses the intro it stays
        // hidden on later loads; the click listener is attached only while the flag is still
        // false.
        final SharedPreferences prefs = getContext().getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("card_intro_shown", false)) {
            cardIntroView.setVisibility(View.VISIBLE);

            dismissIntroText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prefs.edit().putBoolean("card_intro_shown", true).apply();
                    cardIntroView.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onCardSelected(CardModel model) {
        // Starts PIN creation for the chosen card, passing its number and id as extras.
        Intent intent = new Intent(getActivity(), CreatePINActivity.class);
        intent.putExtra("card_num", model.getCardNumber());
        intent.putExtra("card_id", model.getCard_id());
        getActivity().startActivity(intent);
    }

    @Override
    public void onVerifyResult(VerifyMobileBottomSheet.VerifyResult result) {

        // Opens the manage screen only on a successful verification and only if onCardRemoved has
        // already stored a card.
        if (result == VerifyMobileBottomSheet.VerifyResult.SUCCESS && selectedCard != null) {
            openManageCard();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than in onCreateView so it exists before the posted initial refresh
        // reads and resets it.
        pagination = new Pagination();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView;
        rootView = inflater.inflate(R.layout.layout_fragment_search_cards, container, false);

        recyclerView = rootView.findViewById(R.id.recycler_wallet);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        emptyView = rootView.findViewById(R.id.ll_empty);

        adapter = new CardListAdapter2(getActivity(), this, cards);
        recyclerView.setAdapter(adapter);

        // The recycler view shows emptyView when the adapter has no items; the code 1 handler also
        // toggles its visibility from the server's count.
        recyclerView.setEmptyView(emptyView);

        /*
         *  setup pull down to refresh function
         */
        swipeRefresh = rootView.findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.accent);
        swipeRefresh.setOnRefreshListener(this);

        //open the pull down menu for initial data load
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
                swipeRefresh.setRefreshing(true);
                onRefresh(swipeRefresh.getDirection());
            }
        });

        cardIntroView = rootView.findViewById(R.id.rl_card_intro);
        dismissIntroText = rootView.findViewById(R.id.text_dismiss);

        /*
         * setting the atm locator view
         */
        atmLocatorView = rootView.findViewById(R.id.atm_locator_view);

        Button btnLocate = rootView.findViewById(R.id.atm_locator_btn);
        btnLocate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iLocate = new Intent(getActivity(), ATMFinderActivity.class);
                startActivity(iLocate);
            }
        });

        final Button currencyBtn = rootView.findViewById(R.id.currencyConvertion_btn);
        currencyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iCurrency = new Intent(getActivity(), CurrencyConverterActivity.class);
                startActivity(iCurrency);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(CardsSearchFragment.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        // The identity check keeps a newer fragment's static reference intact when an older
        // fragment is destroyed after it.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public void onCardRemoved(CardModel card) {
        // Reads "is_mobile_verified" from user info stored in the "melrodex_pref" preferences,
        // treating it as false when absent.
        boolean isVerified = MelrodexUtils.jsonBooleanOrDefault(
                PrefsUtils.getUserInfoFromPrefs(getContext(), "melrodex_pref"), "is_mobile_verified", false);

        // Stored before branching so onVerifyResult can open the same card once verification
        // succeeds.
        selectedCard = card;

        if(isVerified){

            openManageCard();
        }else {

            // Unverified users see the verification sheet; this fragment is its result listener,
            // so a later SUCCESS leads back to openManageCard.
            VerifyMobileBottomSheet mobileBottomSheet = new VerifyMobileBottomSheet(getContext(), this);
            mobileBottomSheet.show(getActivity().getSupportFragmentManager(), "CardsSearchFragment");
        }
    }

    @Override
    public void onDialogShowAt(final AlertDialog dialog, final View view, final int position, int code) {
        // Button listeners are set directly on the shown dialog's buttons, which replaces the
        // dialog's own click handling; the dialog therefore stays open until dismiss is called, so
        // empty input only shows an error.
        switch (code) {
            case 21: {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditText editText = (EditText)view.findViewById(R.id.edit_otp);
                        TextInputLayout til = (TextInputLayout) view.findViewById(R.id.til_otp);
                        til.setErrorEnabled(true);
                        String otp = editText.getText().toString();
                        // An empty OTP leaves the dialog open with a required-field error; any
                        // non-empty value clears the error and closes it.
                        if (TextUtils.isEmpty(otp)) {
                            til.setError(getString(R.string.error_field_required));
                        }
                        else {
                            til.setError("");
                            dialog.dismiss();
                            if (NetworkUtil.isConnected(getActivity())) {
                                // Requests the card's details with the entered OTP under code 3,
                                // passing the position so the response can be matched back to
                                // cards.get(position).
                                new ViewCardListener(CardsSearchFragment.this,
                                        getActivity(), cards.get(position).getCard_id(), otp, position, 3);
                            }
                            else {
                                UiUtils.showSnackbar(recyclerView, getString(R.string.con_unavailable),Toast.LENGTH_SHORT);
                            }
                        }
                    }
                });
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                break;
            }
            // Password-confirmed status change: the password is required, the comment is optional.
            case 71: {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        TextInputEditText editTextPassword = view.findViewById(R.id.edit_password);
                        TextInputLayout tilPassword = view.findViewById(R.id.til_password);
                        TextInputEditText editTextComment = view.findViewById(R.id.edit_comment);
                        TextInputLayout tilComment = view.findViewById(R.id.til_comment);
                        tilPassword.setErrorEnabled(true);
                        String password = editTextPassword.getText().toString();
                        if (TextUtils.isEmpty(password)) {
                            tilPassword.setError(getString(R.string.error_field_required));
                        } else {
                            tilPassword.setError("");
                            dialog.dismiss();
                            String msg = "";
                            // An empty comment is sent as an empty string; otherwise its text is
                            // sent as entered.
                            if (!editTextComment.getText().toString().equals(""))
                                msg = editTextComment.getText().toString();
                            if (NetworkUtil.isConnected(getActivity())) {
                                // Sends the opposite of the card's current status, for example a
                                // card whose isStatus() is true is asked to become false; the
                                // result arrives as code 5.
                                new CardStatusRequest(CardsSearchFragment.this,
                                        cards.get(position).getCard_id(),
                                        !cards.get(position).isStatus(),
                                        password, msg,
                                        position, 5);
                            }
                            else {
                                // The snackbar is shown only while the fragment is attached, since
                                // it needs a context and string resources.
                                if (getActivity() != null) {
                                    UiUtils.showSnackbarWithAction(getContext(), recyclerView,
                                            getString(R.string.con_unavailable),
                                            Toast.LENGTH_SHORT, R.color.error_color, R.string.hint_settings);
                                }
                            }
                        }
                    }
                });

                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                break;
            }
        }
    }

    @Override
    public void onItemChanged(Object item, int requestCode) {

        // Every case casts item to ApiResponse; codes 4, 3, 1, 5 and 63 correspond to the OTP,
        // card detail, card search, status change and filter field requests seen in this class.
        switch (requestCode) {
            case 4: {

                // The OTP request's result is only reported to the user; the OTP itself is entered
                // through the code 21 dialog.
                ApiResponse response = (ApiResponse) item;
                UiUtils.showToast(getContext(), response.getMessage());
                break;
            }
            case 3: {
                ApiResponse response = (ApiResponse) item;
                UiUtils.showToast(getContext(), response.getMessage());
                if (response.getStatusCode() == 200) {
                    try {
                        JSONObject responseJsonObject = new JSONObject(response.getResponseBody());
                        // On success the "data" string is Base64-decoded and read as UTF-8 text,
                        // which becomes the card's detail image source.
                        String imgString = MelrodexUtils.jsonStringOrNull(responseJsonObject, "data");

                        String decodedString;
                        if (imgString != null) {
                            byte[] bytes = Base64.decode(imgString, Base64.DEFAULT);
                            decodedString = new String(bytes, "UTF-8");

                            Log.d("CardsSearchFragment", "detail text received");

                            // The target card comes from the response detail parsed as an integer,
                            // for example "2" updates cards.get(2); a null detail falls back to
                            // position 0.
                            int position = 0;
                            if (response.getDetail() != null) {
                                position = Integer.parseInt(response.getDetail());
                            }
                            cards.get(position).setCardDetailImgSource(decodedString);
                            adapter.notifyItemChanged(position);
                        }

                    } catch (JSONException  | UnsupportedEncodingException ex) {
                        // ignored
                    }
                }

                break;
            }
            case 1:
          {
                ApiResponse response = (ApiResponse) item;
                if (response.getStatusCode() == 200) {
                    try {
                        JSONObject responseJsonObject = new JSONObject(response.getResponseBody());
                        // The server's "count" is the total number of matching cards across all
                        // pages and drives both pagination and the empty view.
                        int total = Integer.parseInt(responseJsonObject.getString("count"));
                        pagination.setTotal(total);
                        if(total == 0)
                        {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            emptyView.setVisibility(View.GONE);
                        }
                        // A start index of 0 means this is the first page, so the old list is
                        // cleared; the intro is offered only when at least one card exists.
                        if (pagination.getStartIndex() == 0) {
                            cards.clear();
                            if (total != 0)
                                showCardIntroIfNeeded();
                        }

                        JSONArray resultJsonArray = responseJsonObject.getJSONArray("result");

                        // Results are appended after the optional clear, so a bottom pull keeps
                        // earlier pages in place.
                        this.cards.addAll(CardModel.getCards(resultJsonArray));
                        if (cards != null && cards.size() > 0){

                            // The ATM locator area is revealed once any card is held and is not
                            // hidden again in this class.
                            atmLocatorView.setVisibility(View.VISIBLE);
                        }
                        adapter.notifyDataSetChanged();

                        // Advances the start index to the number of cards now held, for example 20
                        // after a first page of 20, so the next bottom pull continues from 20.
                        pagination.setStartIndex(this.cards.size());

                        updateRefreshDirection();
                    } catch (JSONException ex) {
                        // ignored
                    }
                } else {
                    // On a non-200 status the list is kept as is, but the spinner is still stopped
                    // and the pull direction refreshed.
                    UiUtils.showToast(getContext(), response.getMessage());
                    updateRefreshDirection();
                }
                break;
            }
            case 5:
            {
                ApiResponse response = (ApiResponse) item;
                UiUtils.showToast(getActivity(), response.getMessage());
                if (response.getStatusCode() == 200) {
                    JSONObject responseJsonObject = null;
                    try {
                        responseJsonObject = new JSONObject(response.getResponseBody());
                        // The server's "cur_status" decides the stored flag: "active" in any
                        // letter case sets true, and any other value sets false.
                        String curStatus = responseJsonObject.getString("cur_status");

                        int position = 0;
                        // The position is taken from the response detail as in code 3, defaulting
                        // to 0 when absent.
                        if (response.getDetail() != null) {
                            position = Integer.parseInt(response.getDetail());
                        }
                        CardModel card = cards.get(position);
                        if (curStatus.equalsIgnoreCase("active")) {
                            card.setStatus(true);
                        }
                        else {
                            card.setStatus(false);
                        }
                        adapter.notifyItemChanged(position);
                    } catch (JSONException e) {
                        // ignored
                    }
                }
                break;
            }
            // Scans the returned filter fields for "Virtual", stopping at the first match, then
            // reloads from the top, which clears and refills the card list.
            case 63: {
                ApiResponse response = (ApiResponse) item;
                if (response.getStatusCode() == 200) {
                    try {
                        JSONObject responseJsonObject = new JSONObject(response.getResponseBody());
                        JSONArray fieldsJsonArray = responseJsonObject.getJSONArray("fields");
                        ArrayList<FilterFieldModel> filterFields = FilterFieldModel.getFieldArrayListFromJSONArray(fieldsJsonArray);
                        for (FilterFieldModel field : filterFields)
                        {
                            if (field.getName().equalsIgnoreCase("Virtual"))
                            {
                                virtualField = field;
                                break;
                            }
                        }
                        onRefresh(SwipyRefreshLayoutDirection.TOP);
                    } catch (JSONException ex) {
                        // ignored
                    }
                }
                break;
            }
        }
    }

}
