/*
 * Builds an admin dashboard: a two-column grid of tiles held in items and shown by
 * AdminHomeAdapter. buildItems appends the banner, welcome, users, reports and expense tiles that
 * flex settings allow, and it prepares the request tiles. refreshItems rebuilds the list, inserts
 * request tiles according to organisation group and flex key, and reapplies stored counts. Counts
 * arrive in onItemChanged. Code 158, started by onRefresh, carries a stats object that applyStats
 * maps to tiles by type, while the other codes each set one count at a fixed list position,
 * shifted by one when a KYC banner leads the list. Banner state comes from shared preferences or
 * the two KYC setters.
 */
package com.melrodex.android.v2.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.adapters.AdminHomeAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.framework.ui.widget.GridSpaceDecoration;
import com.melrodex.models.ItemModel;
import com.melrodex.models.Pagination;
import com.melrodex.utils.AppUtils;
import com.melrodex.utils.UiUtils;

import app.callbacks.EnabledCheck;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.AllCountsListener;

import java.util.ArrayList;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ItemChangeListener, EnabledCheck {

    /**
     * Holds the fragment most recently made by newInstance, until that fragment is destroyed.
     */
    public static HomeFragment instance;
    /**
     * Request tiles that buildItems creates and refreshItems inserts. When a tile's flex key hides
     * it, the field keeps whatever object it held before.
     */
    ItemModel moneyRequestItem, travelItem, loadRequestItem;
    /**
     * Reported by isEnabled. It is false after onCreateView and true once refreshItems has run.
     */
    public boolean loading;
    /**
     * Last code-158 body. refreshItems reapplies it so counts survive a rebuild.
     */
    JSONObject stats;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private AdminHomeAdapter adapter;
    private LinearLayoutManager layoutManager;
    private ArrayList<ItemModel> items;
    /**
     * Set before the showcase is attempted, so the walkthrough runs at most once per instance,
     * even if it fails.
     */
    private boolean showcaseShown;
    /**
     * forceKyc picks the banner text, and showKycBanner decides whether buildItems adds the banner
     * at all.
     */
    private boolean forceKyc = false, showKycBanner;

    /**
     * The host activity when it implements HomeListener. refreshItems hands it to the adapter, and
     * onDestroy clears it.
     */
    private EmployeeHomeFragment.HomeListener listener;

    /**
     * Appends without clearing, so callers must first clear the list, as refreshItems does, or
     * start from an empty one, as onCreateView does. The banner goes first, so it sits at index 0
     * whenever present.
     */
    private void buildItems() {

          if(showKycBanner) {
            ItemModel kycItem = new ItemModel();
            kycItem.setType(12);
            // The heading is the minimum-KYC text unless forceKyc is set, in which case it is the
            // forced-KYC description.
            kycItem.setHeading(!forceKyc ? getContext().getString(R.string.text_inform_min_kyc) : getContext().getString(R.string.force_kyc_description));
            items.add(kycItem);
        }

        if (!AppUtils.isFlexHidden("98")) {
            ItemModel welcome = new ItemModel();
            welcome.setType(13);
            items.add(welcome);
        }

        if (!AppUtils.isFlexHidden("6")) {
            ItemModel usersItem = new ItemModel();
            usersItem.setType(7);
            usersItem.setHeading(AppUtils.getFlexText("6", getString(R.string.title_module_users)));
            usersItem.setTag("Users");
            items.add(usersItem);
        }

        if (!AppUtils.isFlexHidden("7")) {
            ItemModel reportsItem = new ItemModel();
            reportsItem.setType(2);
            reportsItem.setHeading(AppUtils.getFlexText("7",getString(R.string.title_report_grid)));
            reportsItem.setTag("Report");
            items.add(reportsItem);
        }

        if (!AppUtils.isFlexHidden("11")) {
            ItemModel  expenseItem = new ItemModel();
            expenseItem.setType(1);
            expenseItem.setHeading(AppUtils.getFlexText("11",getString(R.string.title_expense_grid)));
            expenseItem.setTag("Expense");
            items.add(expenseItem);
        }

        // the following tiles are inserted later by refreshItems()
        if (!AppUtils.isFlexHidden("9")) {
            moneyRequestItem = new ItemModel();
            moneyRequestItem.setType(4);
            moneyRequestItem.setHeading(AppUtils.getFlexText("9",getString(R.string.title_money_req_grid)));
            moneyRequestItem.setTag("Money Request");
        }

        if (!AppUtils.isFlexHidden("10")) {
            loadRequestItem = new ItemModel();
            loadRequestItem.setType(6);
            loadRequestItem.setHeading(AppUtils.getFlexText("10",getString(R.string.title_load_req_grid)));
            loadRequestItem.setTag("Load Requests");
        }

        if (!AppUtils.isFlexHidden("8")) {
            travelItem = new ItemModel();
            travelItem.setType(3);
            travelItem.setHeading(AppUtils.getFlexText("8",getString(R.string.title_travel_grid)));
            travelItem.setTag("TRF");
        }
    }

    public static HomeFragment newInstance() {
        instance = new HomeFragment();
        return instance;
    }

    /**
     * Does nothing until a code-158 response has stored stats. Tiles are filled in this order:
     * users, money request, reports, travel, expense, load request. setSaved takes the pending or
     * expense count and setHistory the history count. A missing key throws JSONException, which
     * ends the pass: if report_pending_on_me is absent, users and money request update, but
     * reports and the tiles after it keep their older counts. Types not in the list are skipped.
     */
    public void applyStats() {
        if (stats == null)
            return;

        try {
            ItemModel itemModel = findItemByType(7);
            if (itemModel != null) {
                itemModel.setHistory(stats.getInt("users"));
            }
            itemModel = findItemByType(4);
            if (itemModel != null) {
                itemModel.setSaved(stats.getInt("money_request_pending_on_me"));
                itemModel.setHistory(stats.getInt("money_request_history"));
            }
            itemModel = findItemByType(2);
            if (itemModel != null) {
                itemModel.setSaved(stats.getInt("report_pending_on_me"));
                itemModel.setHistory(stats.getInt("report_history"));
            }
            itemModel = findItemByType(3);
            if (itemModel != null) {
                itemModel.setSaved(stats.getInt("trf_pending_on_me"));
                itemModel.setHistory(stats.getInt("trf_history"));
            }
            itemModel = findItemByType(1);
            if (itemModel != null) {
                itemModel.setSaved(stats.getInt("expense"));
            }
            itemModel = findItemByType(6);
            if (itemModel != null) {
                itemModel.setSaved(stats.getInt("card_load_request_pending_on_me"));
                itemModel.setHistory(stats.getInt("card_load_request_history"));
            }
        } catch (JSONException je) {

        }
    }

    /**
     * Returns the first tile of the given type. It returns null when none matches or before
     * onCreateView has created items.
     */
    public ItemModel findItemByType(int type) {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getType() == type)
                    return items.get(i);
            }
        }
        return null;
    }

    /**
     * Returns 1 when a banner (type 12) is listed, else 0. Fixed positions add it because the
     * banner occupies index 0.
     */
    private int kycShift() {
        return findItemByType(12) != null ? 1 : 0;
    }

    /**
     * Needs items from onCreateView. Each request tile is inserted at index 3, so later inserts
     * push earlier ones down. The final order is money request, travel, load request at positions
     * 3, 4 and 5, each one later when a KYC banner leads the list. This needs at least three tiles
     * built already, or add throws
     * IndexOutOfBoundsException. The flex key checked here matches the one in buildItems, so the
     * inserted tile was just created.
     */
    public void refreshItems() {
        // Clearing first keeps tiles from doubling, since buildItems appends.
        items.clear();
        buildItems();

        // Load request is skipped for group-one organisations, travel for group three and money
        // request for group one. Each insert also needs an attached activity.
        if (getActivity() != null && !AppUtils.isOrgInGroupOne(getActivity()) && !AppUtils.isFlexHidden("10")) {
            // With no banner and all flex keys shown, the list is welcome 0, users 1, reports 2,
            // expense 3. Load goes to 3, then travel to 3 (pushing load to 4), then money to 3,
            // which leaves money 3, travel 4, load 5 and expense 6.
            items.add(3 + kycShift(), loadRequestItem);
        }

        if (getActivity() != null && !AppUtils.isOrgInGroupThree(getActivity()) && !AppUtils.isFlexHidden("8")) {
            items.add(3 + kycShift(), travelItem);
        }

        if (getActivity() != null && !AppUtils.isOrgInGroupOne(getActivity()) && !AppUtils.isFlexHidden("9")) {
            items.add(3 + kycShift(), moneyRequestItem);
        }

        setLoading(true);
        // Group-two organisations drop the money request, travel and load request tiles after
        // insertion.
        if (getActivity() != null && AppUtils.isOrgInGroupTwo(getActivity())) {
            removeItemsOfType(4);
            removeItemsOfType(3);
            removeItemsOfType(6);
        }
        // Reapplies the last stats, because buildItems has just created fresh tile objects.
        applyStats();
        if (listener != null) {
            adapter.setListener(listener);
        }

        // Needs the adapter from onCreateView, which exists only under a DashBoardActivity host.
        adapter.notifyDataSetChanged();

    }

    /**
     * Scans by index and removes tiles whose type matches. It does nothing before items exists.
     */
    public void removeItemsOfType(int type) {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getType() == type)
                    items.remove(i);
            }
        }
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Forced KYC also turns the banner on or off with the same value, then the list is rebuilt.
     * Like setShowKycBanner, this needs items from onCreateView.
     */
    public void setForceKyc(boolean forceKyc) {
        showKycBanner = forceKyc;
        this.forceKyc = forceKyc;
        refreshItems();
    }

    /**
     * Changes only whether the banner is shown; its heading still follows forceKyc.
     */
    public void setShowKycBanner(boolean showKycBanner) {
        this.showKycBanner = showKycBanner;
        refreshItems();
    }

    @Override
    public boolean isEnabled() {
        return loading;
    }

    @Override
    public void onRefresh() {
        // Requests every count with code 158. onItemChanged handles that code by storing stats and
        // stopping the spinner.
        new AllCountsListener(this, true, 158);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof EmployeeHomeFragment.HomeListener) {
            listener = (EmployeeHomeFragment.HomeListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.aa_fragment_admin_home, container, false);
        // A new view counts as not loaded until refreshItems runs.
        setLoading(false);
        refreshLayout = view.findViewById(R.id.swipe_refresh);
        refreshLayout.setColorSchemeResources(R.color.accent);
        refreshLayout.setOnRefreshListener(this);
        // Posted so the spinner shows once the view is attached. Whenever an activity is present,
        // the runnable casts it to DashBoardActivity before starting the counts request.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                if(getActivity() != null) {
                    ((DashBoardActivity) getActivity()).initContent();
                }
                onRefresh();
            }
        });

        new Pagination();
        // A new list for each view. buildItems fills it below, but the request tiles wait for
        // refreshItems.
        items = new ArrayList<>();


        // Needs an attached activity, since getActivity() is used here without a check.
        SharedPreferences preferences = getActivity().getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE);
        forceKyc = preferences.getBoolean("force_kyc",false);

        // The banner is switched on only when banner_show and force_kyc are both true. Otherwise
        // showKycBanner keeps the value this instance already had.
        if(preferences.getBoolean("banner_show",false)) {
            if(forceKyc)
            showKycBanner = true;
        }

        buildItems();
        recyclerView = view.findViewById(R.id.recycler_employee_home);
        // The span lookup below lets types 12 and 13 take both of the two columns; every other
        // type takes one.
        layoutManager = new GridLayoutManager(getActivity(), 2);

        // the welcome and informative message tiles span both columns
        ((GridLayoutManager) layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = adapter.getItemViewType(position);
                switch (viewType) {
                    case 13:
                        return 2;
                    case 12:
                        return 2;
                    default:
                        break;
                }

                return 1;
            }
        });

        recyclerView.setLayoutManager(layoutManager);

        // The adapter and the spacing exist only under DashBoardActivity. refreshItems and the
        // code-158 branch both call this adapter.
        if (getActivity() instanceof DashBoardActivity) {
            adapter = new AdminHomeAdapter(this, items, this);
            int spacing = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin_small);
            recyclerView.addItemDecoration(new GridSpaceDecoration(spacing));
        }

        recyclerView.setAdapter(adapter);

        // The listener fires on each layout pass, but the flag limits the work to the first pass
        // that has an activity.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {


                if (!showcaseShown && getActivity() != null) {
                    showcaseShown = true;
                    try {
                        // Targets the second and third laid-out children. With no banner and every
                        // flex tile shown, those are the users and reports tiles. With fewer than
                        // three children getChildAt returns null, the exception is swallowed and
                        // the flag blocks any retry.
                        View viewOne = recyclerView.getChildAt(1).findViewById(R.id.rl_root);
                        View viewTwo = recyclerView.getChildAt(2).findViewById(R.id.rl_root);

                        ShowcaseConfig config = new ShowcaseConfig();
                        config.setDelay(400L);
                        config.setRenderOverNavigationBar(true);
                        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(getActivity(), "admin_dash_board_showcase");
                        sequence.setConfig(config);

                        MaterialShowcaseView.Builder sv = new MaterialShowcaseView.Builder(getActivity());
                        sv.setTarget(viewOne);
                        sv.setDismissOnTouch(true);
                        sv.setDismissText((R.string.action_next));
                        sv.setDismissTextColor((getResources().getColor(R.color.walkthrough_highlight)));
                        sv.setContentText(R.string.admin_user_tile_showcase_content_text);
                        sv.setContentTextColor(getResources().getColor(R.color.walkthrough_text_color));
                        sv.setSkipText(R.string.text_skip);
                        sv.withCircleShape();
                        sv.setMaskColour(getResources().getColor(R.color.walkthrough_bg));
                        MaterialShowcaseView showcaseViewOne = sv.build();

                        sv = new MaterialShowcaseView.Builder(getActivity());
                        sv.setTarget(viewTwo);
                        sv.setDismissOnTouch(true);
                        sv.setDismissOnTouch(true);
                        sv.setDismissText((R.string.action_finish));
                        sv.setDismissTextColor((getResources().getColor(R.color.walkthrough_highlight)));
                        sv.setContentText(R.string.admin_report_tile_showcase_content_text);
                        sv.setContentTextColor(getResources().getColor(R.color.walkthrough_text_color));
                        sv.withCircleShape();
                        sv.setMaskColour(getResources().getColor(R.color.walkthrough_bg));
                        MaterialShowcaseView showcaseViewTwo = sv.build();

                        // Steps run in order: the first tile offers Next and Skip, the second
                        // offers Finish.
                        sequence.addSequenceItem(showcaseViewOne);
                        sequence.addSequenceItem(showcaseViewTwo);
                        sequence.start();

                    } catch (Exception ne) {

                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the host reference, and clears the static only if it still points here.
        listener = null;
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(HomeFragment.class.getSimpleName());
    }

    /**
     * Single-count codes write to fixed positions offset by kycShift, matching the layout
     * refreshItems builds. With no banner, every flex tile shown and an organisation outside group
     * one, code 10 sets users, 59 and 77 reports, 38 and 76 money request, 43 and 75 travel, 97
     * and 98 load request, and 21 expense. A failed parse, a non-200 status or an unknown code
     * returns without redrawing.
     */
    @Override
    public void onItemChanged(Object object, int requestCode) {
        if (requestCode == 10) {
            ApiResponse response = (ApiResponse) object;
            if (response.getStatusCode() == 200) {

                try {

                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                    // An out-of-range position throws inside the try, so that count is dropped.
                    items.get(1 + kycShift()).setHistory(jsonObject.getInt("count"));

                } catch (Exception e) {
                    return;
                }
            } else {
                return;
            }
        } else if (requestCode == 38) {
            ApiResponse response = (ApiResponse) object;
            if (response.getStatusCode() == 200) {

                try {

                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                    items.get(3 + kycShift()).setSaved(jsonObject.getInt("count"));

                } catch (Exception e) {
                    return;
                }
            } else {
                return;
            }
        } else if (requestCode == 76) {
            ApiResponse response = (ApiResponse) object;
            if (response.getStatusCode() == 200) {
                try {

                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                    items.get(3 + kycShift()).setHistory(jsonObject.getInt("count"));
                } catch (Exception e) {
                    return;
                }
            } else {
                return;
            }
        } else if (requestCode == 97) {
            ApiResponse response = (ApiResponse) object;
            if (response.getStatusCode() == 200) {
                try {

                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                    items.get(5 + kycShift()).setSaved(jsonObject.getInt("count"));

                } catch (Exception e) {
                    return;
                }
            } else {
                return;
            }
        } else if (requestCode == 98) {
            ApiResponse response = (ApiResponse) object;
            if (response.getStatusCode() == 200) {
                try {

                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                    items.get(5 + kycShift()).setHistory(jsonObject.getInt("count"));
                } catch (Exception e) {
                    return;
                }
            } else {
                return;
            }
        } else if (requestCode == 59) {
            ApiResponse response = (ApiResponse) object;
            if (response.getStatusCode() == 200) {
                try {

                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                    items.get(2 + kycShift()).setSaved(jsonObject.getInt("count"));


                } catch (Exception e) {
                    return;
                }
            } else {
                return;
            }
        } else if (requestCode == 77) {
            ApiResponse response = (ApiResponse) object;
            if (response.getStatusCode() == 200) {
                // Codes 77, 75 and 21 also stop the spinner on success.
                refreshLayout.setRefreshing(false);
                try {

                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                    items.get(2 + kycShift()).setHistory(jsonObject.getInt("count"));
                } catch (Exception e) {
                    return;
                }
            } else {
                return;
            }
        } else if (requestCode == 43) {
            ApiResponse response = (ApiResponse) object;
            if (response.getStatusCode() == 200) {
                try {

                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                    // Group-one lists have no money or load request tile, so travel sits at 3
                    // instead of 4.
                    if(getActivity() != null && !AppUtils.isOrgInGroupOne(getActivity())) {
                        items.get(4 + kycShift()).setSaved(jsonObject.getInt("count"));
                    } else {
                        items.get(3 + kycShift()).setSaved(jsonObject.getInt("count"));
                    }


                } catch (Exception e) {
                    return;
                }
            } else {
                return;
            }
        } else if (requestCode == 75) {
            ApiResponse response = (ApiResponse) object;
            if (response.getStatusCode() == 200) {
                refreshLayout.setRefreshing(false);
                try {

                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                    if(getActivity() != null && !AppUtils.isOrgInGroupOne(getActivity())) {
                        items.get(4 + kycShift()).setHistory(jsonObject.getInt("count"));
                    } else {
                        items.get(3 + kycShift()).setHistory(jsonObject.getInt("count"));
                    }
                } catch (Exception e) {
                    return;
                }
            } else {
                return;
            }
        } else if (requestCode == 21) {
            ApiResponse response = (ApiResponse) object;
            if (response.getStatusCode() == 200) {
                refreshLayout.setRefreshing(false);
                try {

                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                    // For the same reason, expense sits at 4 for group one instead of 6.
                    if(getActivity() != null && !AppUtils.isOrgInGroupOne(getActivity())) {
                        items.get(6 + kycShift()).setSaved(jsonObject.getInt("count"));
                    } else {
                        items.get(4 + kycShift()).setSaved(jsonObject.getInt("count"));
                    }
                } catch (Exception e) {
                    return;
                }
            } else {
                return;
            }
        } else if (requestCode == 158) {

            ApiResponse apiResponse = (ApiResponse) object;
            if (apiResponse.getStatusCode() == 200) {

                try {
                    // Stored so that refreshItems can reapply it after a rebuild.
                    stats = new JSONObject(apiResponse.getResponseBody());
                    applyStats();
                    // Repeats the group-two removal that refreshItems applies.
                    if(getActivity() != null && AppUtils.isOrgInGroupTwo(getActivity())) {
                        removeItemsOfType(4);
                        removeItemsOfType(3);
                        removeItemsOfType(6);
                    }
                    adapter.notifyDataSetChanged();
                    refreshLayout.setRefreshing(false);
                    return;
                } catch (Exception je) {
                    refreshLayout.setRefreshing(false);
                    return;
                }
            } else if (apiResponse.getStatusCode() == 401) {
                // A 401 returns with the spinner still showing and the counts unchanged.
                return;
            } else {
                // Other failures stop the spinner and pass the message to the host's
                // setSearchText.
                refreshLayout.setRefreshing(false);
                if(getActivity() != null) {
                    ((EverythingDotMe) getActivity()).setSearchText(apiResponse.getMessage());
                }
                return;
            }
        } else {
            return;
        }

        // a single count was updated
        try {
            // Only single-count branches that parsed successfully reach this redraw, and a failure
            // here is swallowed.
            adapter.notifyDataSetChanged();
        } catch (Exception e) {

        }
    }
}
