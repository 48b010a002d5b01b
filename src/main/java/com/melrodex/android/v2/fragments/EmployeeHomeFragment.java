/*
 * Runs the employee dashboard home screen: it builds a list of ItemModel cards from shared
 * preferences, flex visibility flags, remote config and KYC state, and shows them in a two-column
 * grid where some card types take the full width. The same items list object is handed to
 * DashboardAdapter, so every method changes it in place and then calls notifyDataSetChanged.
 * Counts reach the cards in two ways: onRefresh starts an AllCountsListener, and network results
 * come back through onItemChanged, keyed by a purpose code. They are written into each card's
 * saved and history fields, and the whole all-counts response is cached in summary so that
 * refreshItems can apply it again after a rebuild. Payment-request and minimum-KYC banners are
 * stacked in a separate notifications container. onCreateView must run before any refresh or
 * banner method, because it sets the preferences, the list, the adapter and the container those
 * methods use.
 */
package com.melrodex.android.v2.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.request.AllCountsListener;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.adapters.DashboardAdapter;
import com.melrodex.framework.ui.widget.GridSpaceDecoration;
import com.melrodex.models.CardModel;
import com.melrodex.models.ItemModel;
import com.melrodex.models.Pagination;
import com.melrodex.models.WalletModel;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements three callbacks: swipe-to-refresh, ItemChangeListener for network results delivered
 * to onItemChanged, and the adapter's listener for taps on cards and banners.
 */
public class EmployeeHomeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ItemChangeListener, DashboardAdapter.DashboardListener {
    /**
     * Set by newInstance; onDestroy clears it only while it still points at the fragment being
     * destroyed.
     */
    public static EmployeeHomeFragment instance;

    private boolean forceKyc = false;
    private DashboardAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * The adapter holds this same list, so a change made here shows up only after
     * notifyDataSetChanged.
     */
    private ArrayList<ItemModel> items;
    private HomeListener listener;
    /**
     * Incremented by buildItems for most of the cards it adds, and reset to zero in refreshItems
     * before each rebuild.
     */
    private int itemCount;

    /**
     * Set from the all-counts response; while it is zero, showPaymentRequestBanner adds nothing.
     */
    public int paymentRequestCount;
    public SharedPreferences melrodexPrefs;
    public SharedPreferences mileagePrefs;
    public SharedPreferences locationPrefs;

    public SwipeRefreshLayout swipeRefresh;
    boolean tripOngoing;
    boolean upiEnabled;
    /**
     * When true, buildItems puts a type 12 KYC card at position 0, ahead of every other card.
     */
    private boolean minKycVisible;

    LinearLayout notificationsContainer;
    /**
     * Last successful all-counts response body; it stays null until the first purpose 10 result,
     * and until then applySummaryCounts returns without changing anything.
     */
    private JSONObject summary;
    /**
     * Bell icon of the first grid child, refreshed on every layout pass and in showUpiShowcase.
     */
    View bellView;
    View walletGroup;
    private LinearLayoutManager layoutManager;

    /**
     * Taken from the host activity's wallets field in onCreateView, and only when an activity is
     * attached.
     */
    public ArrayList<WalletModel> wallets;

    public static EmployeeHomeFragment newInstance() {
        // instance refers to the most recently created fragment, because each call overwrites
        // it, until that fragment is destroyed.
        instance = new EmployeeHomeFragment();
        return instance;
    }

    /**
     * Returns early while the static SMS flag is set (onPaymentRequestDismiss sets it) or while
     * the count is zero; isFromApproval is not read.
     */
    private void showPaymentRequestBanner(boolean isFromApproval) {
        if (SmsConstants.smsParseEnabled || paymentRequestCount == 0) {
            return;
        }
        // Removing the earlier banner by its tag means repeated calls replace the banner instead
        // of stacking copies.
        View prev = notificationsContainer.findViewWithTag("upi_PR");
        if (prev != null) {
            notificationsContainer.removeView(prev);
        }
        // Inflated without a parent, so its layout params come only from bannerParams when it is
        // added below.
        final RelativeLayout prNotification = (RelativeLayout) getLayoutInflater().inflate(R.layout.aa_layout_extra_notif, null);
        TextView text = prNotification.findViewById(R.id.tv_add_bank_detail_msg);
        text.setText(String.format(getString(R.string.text_dash_board_payment_req_message_formatted), paymentRequestCount));
        prNotification.setTag("upi_PR");

        LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A top margin is given only when another banner is already in the container, which spaces
        // the new banner from the one above it.
        if (notificationsContainer.getChildCount() > 0) {
            bannerParams.topMargin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin_smallest);
        }
        prNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPaymentRequestClick();
            }
        });
        // The cross removes only this view and does not set the SMS flag, so the next call with a
        // nonzero count shows the banner again.
        prNotification.findViewById(R.id.iv_cross).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notificationsContainer.removeView(prNotification);
            }
        });
        notificationsContainer.addView(prNotification, bannerParams);
        notificationsContainer.setVisibility(View.VISIBLE);
        // Adjusts every child except the one just added: the first loses its top margin and all
        // lose their bottom margin. With three children, indices 0 and 1 are changed and index 2
        // keeps bannerParams.
        for (int i = 0; i < notificationsContainer.getChildCount() - 1; i++) {
            View child = notificationsContainer.getChildAt(i);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
            if (i == 0) {
                params.topMargin = 0;
            }
            params.bottomMargin = 0;
            child.setLayoutParams(params);
        }
    }

    @Override
    public void onDefaultWalletClick() {
        ((DashBoardActivity) getActivity()).showWalletSelectDialog();
    }

    /**
     * Copies cached summary counts onto the cards found by type: money_request into type 4
     * history, the expense pair into type 1, report into type 2, trf into type 3, and UPI pending
     * and failed into type 9. It does not redraw; callers call notifyDataSetChanged.
     */
    public void applySummaryCounts() {
        if (summary == null) {
            return;
        }
        // All reads share one try, and getInt throws when a key is missing. If
        // mobile_employee_report_history_new is absent, types 2, 3 and 9 keep their old counts,
        // while types 4 and 1 are already updated.
        try {
            ItemModel model = findItemByType(4);
            if (model != null) {
                model.setHistory(summary.getInt("money_request"));
            }
            model = findItemByType(1);
            if (model != null) {
                model.setSaved(summary.getInt("mobile_employee_expenses_pending"));
                model.setHistory(summary.getInt("mobile_employee_expenses_history"));
            }
            model = findItemByType(2);
            if (model != null) {
                model.setHistory(summary.getInt("mobile_employee_report_history_new"));
                model.setSaved(summary.getInt("mobile_employee_report_pending_new"));
            }
            model = findItemByType(3);
            if (model != null) {
                model.setSaved(summary.getInt("mobile_employee_trf_pending"));
                model.setHistory(summary.getInt("mobile_employee_trf_history"));
            }
            model = findItemByType(9);
            if (model != null) {
                model.setSaved(summary.getInt("upi_payment_pending"));
                model.setHistory(summary.getInt("upi_payment_failed"));
            }
        } catch (JSONException e) {

        }

    }

    /**
     * Appends to items without clearing the list first, so callers start from an empty list.
     * Insertions at index 0 set the final order: with every card enabled, the list grows from [5]
     * to [5,1,2], then [5,11,1,2], then [8,5,11,1,2], and ends as [12,8,5,11,1,2].
     */
    void buildItems() {
        // add trip ongoing at top
        tripOngoing = false;
        // A trip counts as ongoing when the location prefs say it has not stopped, or when the
        // stored waypoint text is longer than the two characters of an empty array "[]".
        if (locationPrefs.getBoolean("pref_key_is_trip_stop", true) == false || mileagePrefs.getString("pref_key_waypoints", "[]").length() > 2) {
            tripOngoing = true;
            ItemModel tripItem = new ItemModel();
            tripItem.setType(5);
            items.add(tripItem);
            itemCount++;
        }
        // Cards tied to a flex key are added only when that key is not hidden; the heading comes
        // from getFlexText, with the string resource passed as its second argument.
        if (!MelrodexUtils.isFlexHidden("0")) {
            // add exp grid
            ItemModel expItem = new ItemModel();
            expItem.setType(1);
            expItem.setHeading(MelrodexUtils.getFlexText("0", getString(R.string.title_expense_grid)));
            items.add(expItem);
            itemCount++;
        }

        if (!MelrodexUtils.isFlexHidden("1")) {
            // add report grid
            ItemModel reportItem = new ItemModel();
            reportItem.setType(2);
            reportItem.setHeading(MelrodexUtils.getFlexText("1", getString(R.string.title_report_grid)));
            items.add(reportItem);
            itemCount++;
        }

        MelrodexUtils.isFlexHidden("5");
        // The wallets card needs flex key 97 shown and at least one valid card in the activity's
        // cards list. It goes first, or right after the trip card when one is present.
        if (!MelrodexUtils.isFlexHidden("97") && CardModel.getValidCards(((DashBoardActivity) getActivity()).cards).size() > 0) {
            ItemModel cardItem = new ItemModel();
            cardItem.setType(11);
            cardItem.setHeading("Wallets");
            if (!tripOngoing) {
                items.add(0, cardItem);
            } else {
                items.add(1, cardItem);
            }
        }
        // The remote-config message card is added only when the activity and its remoteConfig are
        // both present and the activate flag is true.
        if (getActivity() != null && ((DashBoardActivity) getActivity()).remoteConfig != null && ((DashBoardActivity) getActivity()).remoteConfig.getBoolean("dashboard_message_activate")) {
            String message = ((DashBoardActivity) getActivity()).remoteConfig.getString("dashboard_message");
            ItemModel msgItem = new ItemModel();
            msgItem.setType(8);
            msgItem.setHeading(message);
            items.add(0, msgItem);
            itemCount++;
        }

        if (minKycVisible) {
            ItemModel item = new ItemModel();
            item.setType(12);
            // The heading text depends on forceKyc: the force-KYC description when it is set, the
            // minimum-KYC notice otherwise.
            item.setHeading(this.forceKyc ? getContext().getString(R.string.force_kyc_description) : getContext().getString(R.string.text_inform_min_kyc));
            items.add(0, item);
            itemCount++;
        }
    }

    /**
     * Only taps on a wallets view holder open the wallets section through the host listener; the
     * wallet argument is not read.
     */
    @Override
    public void onWalletClick(RecyclerView.ViewHolder viewHolder, int wallet) {
        if (viewHolder instanceof DashboardAdapter.WalletsViewHolder) {
            listener.onSectionOpened("wallets");
        }
    }

    /**
     * Uses the same banner scheme as the payment request banner, with its own tag, icon and text.
     * Tapping it opens KYC in the activity, and the cross removes only this view.
     */
    public void showMinKycAlert() {
        View prev = notificationsContainer.findViewWithTag("min_kyc_alert");
        if (prev != null) {
            notificationsContainer.removeView(prev);
        }
        final RelativeLayout kycNotification = (RelativeLayout) getLayoutInflater().inflate(R.layout.aa_layout_extra_notif, null);
        ImageView icon = kycNotification.findViewById(R.id.iv_bell);
        icon.setImageDrawable(getResources().getDrawable(R.drawable.aa_kyc_extra_notif));
        TextView text = kycNotification.findViewById(R.id.tv_add_bank_detail_msg);
        text.setText(getString(R.string.min_kyc_alert));
        kycNotification.setTag("min_kyc_alert");

        LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (notificationsContainer.getChildCount() > 0) {
            bannerParams.topMargin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin_smallest);
        }
        kycNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DashBoardActivity) getActivity()).openKyc();
            }
        });
        kycNotification.findViewById(R.id.iv_cross).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notificationsContainer.removeView(kycNotification);
            }
        });
        notificationsContainer.addView(kycNotification, bannerParams);
        notificationsContainer.setVisibility(View.VISIBLE);
        // Resets margins on the older banners in the same way as the payment request banner does.
        for (int i = 0; i < notificationsContainer.getChildCount() - 1; i++) {
            View child = notificationsContainer.getChildAt(i);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
            if (i == 0) {
                params.topMargin = 0;
            }
            params.bottomMargin = 0;
            child.setLayoutParams(params);
        }

    }

    /**
     * Returns the first card of the type in list order, or null when the list is null or holds no
     * such card; callers read null as "card not shown" and skip the update.
     */
    public ItemModel findItemByType(int type) {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getType() == type) {
                    return items.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Rebuilds the whole list: it clears it, runs buildItems, appends the travel, money and UPI
     * cards after the grid cards, applies the cached counts, shows the banner and redraws.
     */
    public void refreshItems() {
        melrodexPrefs.getBoolean("upi_registered", false);
        upiEnabled = melrodexPrefs.getBoolean("upi_enabled", false);
        items.clear();
        itemCount = 0;
        buildItems();

        // travel request card
        if (getActivity() != null && !MelrodexUtils.isOrgInGroupThree(getActivity()) && !MelrodexUtils.isFlexHidden("3")) {
            ItemModel tripRequest = new ItemModel();
            tripRequest.setType(3);
            tripRequest.setHeading(MelrodexUtils.getFlexText("3", getString(R.string.title_travel_grid)));
            items.add(tripRequest);
        }
        // money request card
        if (getActivity() != null && !MelrodexUtils.isOrgInGroupOne(getActivity()) && !MelrodexUtils.isFlexHidden("4")) {
            ItemModel moneyReqModel = new ItemModel();
            moneyReqModel.setType(4);
            moneyReqModel.setHeading(MelrodexUtils.getFlexText("4", getString(R.string.title_money_req_grid)));
            items.add(moneyReqModel);
        }
        if (upiEnabled) {
            // Payment Request card
            ItemModel upiItemModel = new ItemModel();
            upiItemModel.setType(9);
            upiItemModel.setHeading(getString(R.string.title_module_upi));
            // UPI counts start at zero and are then filled by applySummaryCounts if a summary is
            // cached.
            upiItemModel.setSaved(0);
            upiItemModel.setHistory(0);
            items.add(upiItemModel);
        }
        // The rebuilt cards are new objects, so without this step they would lose the counts
        // received earlier.
        applySummaryCounts();

        showPaymentRequestBanner(false);
        if (listener != null) {
            // The host listener is passed to the adapter again on each rebuild, and only when one
            // is attached.
            adapter.setCardListener(listener);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Removes the matching cards from the list but does not redraw; the caller calls
     * notifyDataSetChanged.
     */
    public void removeItemsOfType(int type) {
        if (items != null) {
            for (int i = 0; i < items.size(); i++)
                if (items.get(i).getType() == type) {
                    items.remove(i);
                }
        }
    }

    /**
     * Applies the same trip test as buildItems, but reads the location prefs fresh from the
     * activity. It adds a type 5 card at position 0 when none exists, removes it when no trip is
     * ongoing, and leaves itemCount unchanged.
     */
    public void updateTripOngoingItem() {
        if (!getActivity().getSharedPreferences("pref_location_service", Context.MODE_PRIVATE).getBoolean("pref_key_is_trip_stop", true) || mileagePrefs.getString("pref_key_waypoints", "[]").length() > 2) {
            tripOngoing = true;
            boolean found = false;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getType() == 5) {
                    found = true;
                }
            }
            if (!found) {
                ItemModel tripItem = new ItemModel();
                tripItem.setType(5);
                tripItem.setHeading("Trip Ongoing");
                items.add(0, tripItem);
            }
        } else {
            tripOngoing = false;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getType() == 5) {
                    items.remove(i);
                }
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Sets both flags to the same value, so true shows the KYC card with the force-KYC
     * description, and false hides it.
     */
    public void updateKycState(boolean isMinKycTrue) {
        minKycVisible = isMinKycTrue;
        forceKyc = isMinKycTrue;
        refreshItems();

    }

    /**
     * Leaves forceKyc as it is, so the card heading follows the force_kyc pref read in
     * onCreateView or the last updateKycState call.
     */
    public void setMinKycVisible(boolean isVisible) {
        minKycVisible = isVisible;
        refreshItems();
    }


    /**
     * The view argument exists for the call from onCreateView, where getView() is still null. The
     * method returns only when both are null, and shows the KYC banner when the utility check on
     * the three values passes.
     */
    public void checkKycStatus(final Boolean isCardAssignedStatus, final String kyc_status, final String min_kyc, View v) {
        if (getView() == null && v == null) return;
        View itemView = getView() != null ? getView() : v;
        boolean isThreeDigitCodeValid = MelrodexUtils.isThreeDigitCodeValid(isCardAssignedStatus, kyc_status, min_kyc);
        if (isThreeDigitCodeValid) {
            showMinKycAlert();
        }
    }

    public void showUpiShowcase(MaterialShowcaseSequence oSequence) {
        // Acts only when the first card is type 10; it reads the bell of recyclerView's first
        // child, so the grid must already be laid out.
        if (items.get(0).getType() != 10) {
            Log.d("showUPIPayShowcase", items.get(0).getType() + ", returning");
            return;
        }
        Log.d("showUPIPayShowcase", (bellView = recyclerView.getChildAt(0).findViewById(R.id.iv_bell)) == null ? "null" : "notnull");
        try {
            if (bellView != null) {
                ShowcaseConfig config = new ShowcaseConfig();
                // With a 400 ms delay, and with the single-use id recorded by the showcase library
                // so the hint is shown once; the view is added to the caller's sequence, not
                // started here.
                config.setDelay(400L);
                config.setRenderOverNavigationBar(true);
                MaterialShowcaseView oScview = new MaterialShowcaseView.Builder(getActivity())
                        .setTarget(bellView)
                        .setDismissOnTouch(true).setDismissText(R.string.text_got_it)
                        .setDismissTextColor(getResources().getColor(R.color.walkthrough_highlight))
                        .setContentText(R.string.upi_payment_request_showcase_inst)
                        .setContentTextColor(getResources().getColor(R.color.walkthrough_text_color))
                        .singleUse("upi_payment_request_strip").setMaskColour(getResources().getColor(R.color.walkthrough_bg))
                        .build();
                oSequence.addSequenceItem(oScview);
            }
        } catch (Exception e) {

        }

    }

    @Override
    public void onPaymentRequestDismiss() {
        // A static flag: while it stays set, every later showPaymentRequestBanner call returns
        // without adding a banner.
        SmsConstants.smsParseEnabled = true;
    }

    /**
     * Stores the count and then redraws the banner; a count of zero removes nothing already shown
     * and adds nothing new.
     */
    public void setPaymentRequestCount(int count, boolean isFromNotificationScreen) {
        paymentRequestCount = count;
        showPaymentRequestBanner(isFromNotificationScreen);
    }

    /**
     * The host activity implements this; onAttach stores it, and onDestroy drops it.
     */
    public interface HomeListener {
        void onItemClicked(View cardView, int type);

        void onHomeLaidOut(View addButton, View rootView, View bellView);

        void onSectionOpened(String section);
    }

    @Override
    public void onPaymentRequestClick() {
        ((DashBoardActivity) getActivity()).openPaymentRequests();
    }

    /**
     * Asks the activity to fetch and starts the counts request. The spinner stays on until
     * onItemChanged handles a purpose 10 or 155 result, which are the only branches that switch it
     * off.
     */
    @Override
    public void onRefresh() {
        if (getActivity() instanceof DashBoardActivity) {
            ((DashBoardActivity) getActivity()).startFetchTask();
        }
        new AllCountsListener(this, false, 10);
        swipeRefresh.setRefreshing(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK with request code 111 or 110 runs a full refresh, while result code 1 with
        // request code 133 only redraws the current cards.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 111 || requestCode == 110) {
                swipeRefresh.setRefreshing(true);
                onRefresh();
            }
        } else if (resultCode == 1) {
            if (requestCode == 133) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener stays null when the context does not implement HomeListener; later calls
        // check for null before using it.
        if (context instanceof HomeListener) {
            listener = (HomeListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The order of steps matters: items and the prefs must exist before buildItems, and the
     * adapter must exist before the span lookup and setAdapter use it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.aa_fragment_employee_home, container, false);
        if (getActivity() != null) {
            wallets = ((DashBoardActivity) getActivity()).wallets;
        }
        notificationsContainer = v.findViewById(R.id.ll_notifications);
        swipeRefresh = v.findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.accent);
        swipeRefresh.setOnRefreshListener(this);
        // The posted runnable runs after this method has returned and the view is attached, so by
        // then the fields below are set when it calls initContent and onRefresh.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
                if (getActivity() != null) {
                    ((DashBoardActivity) getActivity()).initContent();
                }
                onRefresh();
            }
        });
        Pagination p = new Pagination();

        items = new ArrayList<>();
        locationPrefs = getActivity().getSharedPreferences("pref_location_service", Context.MODE_PRIVATE);
        melrodexPrefs = getActivity().getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE);
        mileagePrefs = getActivity().getSharedPreferences("pref_self_auto_mileage", Context.MODE_PRIVATE);
        // The KYC card starts visible only when both banner_show and force_kyc are true in the
        // prefs.
        forceKyc = melrodexPrefs.getBoolean("force_kyc", false);
        if(melrodexPrefs.getBoolean("banner_show",false) && forceKyc)
            minKycVisible = true;
        buildItems();
        recyclerView = v.findViewById(R.id.recycler_employee_home);
        if (getActivity() instanceof DashBoardActivity) {
            adapter = new DashboardAdapter(this, items, this);
            int space = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin_small);
            recyclerView.addItemDecoration(new GridSpaceDecoration(space));
        }
        // Two spans per row: types 5, 8, 10, 11 and 12 take the full width, and all other types
        // take half. With the list [12,5,1,2,3,4], cards 12 and 5 each fill a row, 1 and 2 share a
        // row, and 3 and 4 share a row.
        layoutManager = new GridLayoutManager(getActivity(), 2);
        ((GridLayoutManager) layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (adapter.getItemViewType(position)) {
                    case 5:
                    case 8:
                        return 2;
                    case 10:
                        return 2;
                    case 11:
                        return 2;
                    case 12:
                        return 2;
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        walletGroup = v.findViewById(R.id.layout_wallet_group);
        // The wallet group hides under flex key 97, the same key that keeps the wallets card out
        // of the grid.
        if (MelrodexUtils.isFlexHidden("97"))
            walletGroup.setVisibility(View.GONE);
        final Boolean is_card_assigned = melrodexPrefs.getBoolean("is_card_assigned", false);
        final String kyc_status = melrodexPrefs.getString("kyc_status", "");
        final String min_kyc = melrodexPrefs.getString("min_kyc", "");
        melrodexPrefs.getBoolean("upi_registered", false);
        upiEnabled = melrodexPrefs.getBoolean("upi_enabled", false);
        // Passes v because getView() still returns null inside onCreateView.
        checkKycStatus(is_card_assigned, kyc_status, min_kyc, v);
        // The listener is never removed, so it fires on every layout pass and reports the first
        // child's views to the host each time. Any of those views can be null when the first
        // card's layout lacks it.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    if (listener != null && recyclerView.getChildAt(0) != null) {
                        View addButton = recyclerView.getChildAt(0).findViewById(R.id.add);
                        View rootView = recyclerView.getChildAt(0).findViewById(R.id.rl_root);
                        bellView = recyclerView.getChildAt(0).findViewById(R.id.iv_bell);
                        listener.onHomeLaidOut(addButton, rootView, bellView);
                    }
                } catch (Exception e) {

                }
            }
        });
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the listener stops later callbacks from reaching a host the fragment no longer
        // belongs to.
        listener = null;
        // The check keeps a newer fragment made by newInstance from being cleared when an older
        // one is destroyed.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(EmployeeHomeFragment.class.getSimpleName());
    }

    /**
     * Dispatches on the purpose code. Each branch parses the response body's count into one card:
     * 28 sets type 4 history, 150 and 153 set type 1 saved and history, 151 and 154 set type 3
     * saved and history, and 152 and 155 set type 2 saved and history.
     */
    @Override
    public void onItemChanged(Object response, int purpose) {
        if (purpose == 28) {
            // money request count
            ApiResponse resp = (ApiResponse) response;
            // On a status other than 200, this branch and the branches for 150, 151, 154 and 153
            // return without changing anything.
            if (resp.getStatusCode() != 200) return;
            try {
                JSONObject resObject = new JSONObject(resp.getResponseBody());
                ItemModel moneyReqcount = findItemByType(4);
                if (moneyReqcount != null) {
                    moneyReqcount.setHistory(resObject.getInt("count"));
                }
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {

            }
        } else if (purpose == 150) {
            // expense pending count
            ApiResponse resp = (ApiResponse) response;
            if (resp.getStatusCode() != 200) return;
            try {
                JSONObject resObject = new JSONObject(resp.getResponseBody());
                ItemModel countItem = findItemByType(1);
                if (countItem != null) {
                    countItem.setSaved(resObject.getInt("count"));
                }
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {

            }
        } else if (purpose == 151) {
            // travel request pending count
            ApiResponse resp = (ApiResponse) response;
            if (resp.getStatusCode() != 200) return;
            try {
                JSONObject resObject = new JSONObject(resp.getResponseBody());
                ItemModel countItem = findItemByType(3);
                if (countItem != null) {
                    countItem.setSaved(resObject.getInt("count"));
                }
                adapter.notifyDataSetChanged();
            } catch (Exception e) {

            }

        } else if (purpose == 154) {
            // travel request history count
            ApiResponse resp = (ApiResponse) response;
            if (resp.getStatusCode() != 200) return;
            try {
                JSONObject resObject = new JSONObject(resp.getResponseBody());
                ItemModel countItem = findItemByType(3);
                if (countItem != null) {
                    countItem.setHistory(resObject.getInt("count"));
                }
                adapter.notifyDataSetChanged();
            } catch (Exception e) {

            }
        } else if (purpose == 153) {
            // expense history count
            ApiResponse resp = (ApiResponse) response;
            if (resp.getStatusCode() != 200) return;
            try {
                JSONObject resObject = new JSONObject(resp.getResponseBody());
                ItemModel countItem = findItemByType(1);
                if (countItem != null) {
                    countItem.setHistory(resObject.getInt("count"));
                }
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {

            }
        } else if (purpose == 155) {
            // report history count
            ApiResponse resp = (ApiResponse) response;
            // The report history result is one of only two branches that stop the refresh spinner,
            // and it does so before checking the status.
            swipeRefresh.setRefreshing(false);
            if (resp.getStatusCode() == 200) {
                try {
                    JSONObject resObject = new JSONObject(resp.getResponseBody());
                    ItemModel countItem = findItemByType(2);
                    if (countItem != null) {
                        countItem.setHistory(resObject.getInt("count"));
                    }
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {

                }
            }
        } else if (purpose == 152) {
            // report pending count
            ApiResponse resp = (ApiResponse) response;
            if (resp.getStatusCode() == 200) {
                try {
                    JSONObject resObject = new JSONObject(resp.getResponseBody());
                    ItemModel countItem = findItemByType(2);
                    if (countItem != null) {
                        countItem.setSaved(resObject.getInt("count"));
                    }
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {

                }
            }
        } else if (purpose == 10) {
            // all dashboard counts
            ApiResponse resp = (ApiResponse) response;
            // The spinner stops whatever the status is, so a failed all-counts call does not leave
            // it spinning.
            swipeRefresh.setRefreshing(false);
            if (resp.getStatusCode() == 200) {
                try {
                    // Cached so that later refreshItems rebuilds can apply these counts to new
                    // cards.
                    summary = new JSONObject(resp.getResponseBody());
                    applySummaryCounts();
                    setPaymentRequestCount(MelrodexUtils.jsonIntOrZero(summary, "active_collect_req_count"), false);
                    // Organisations in group two lose the money and travel request cards after the
                    // counts have been applied.
                    if (getActivity() != null && MelrodexUtils.isOrgInGroupTwo(getActivity())) {
                        removeItemsOfType(4);
                        removeItemsOfType(3);
                    }

                    adapter.notifyDataSetChanged();
                    // Created without a looper argument, the Handler posts onCountsLoaded to the
                    // current thread 500 ms after the redraw; failures, such as a detached
                    // activity, are caught.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ((DashBoardActivity) getActivity()).onCountsLoaded();
                            } catch (Exception e) {

                            }
                        }
                    }, 500);

                } catch (JSONException e) {

                }

            } else if (resp.getStatusCode() != 401) {
                getActivity();
            }
        }
    }
}
