/*
 * Shows four pending-item cards for an admin (report, travel, money request and card load), each
 * with an amount and a count, and opens a filtered list when a card is tapped. onCreateView fills
 * three parallel lists with zero placeholders, binds the views and posts a first refresh.
 * onRefresh starts a PendingItemsLoader, whose result comes back through onItemChanged. A 200
 * response is copied into the lists by title, then updateCards writes them to the views and
 * bindCardClicks attaches the tap handlers. Every list uses the same slots: 0 report, 1 travel, 2
 * money request, 3 card load.
 */
package com.melrodex.android.v2.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.CardLoadAdminNewActivity;
import com.melrodex.android.v2.activity.MoneyRequestsAdminNewActivity;
import com.melrodex.android.v2.activity.ReportsNewActivity;
import com.melrodex.android.v2.activity.TRFsNewActivity;
import com.melrodex.models.CurrencyModel;
import com.melrodex.utils.CommonUtils;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.PendingItemsLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object is both the swipe listener and the loader callback, so a pull-to-refresh and the
 * result it triggers are handled in the same place.
 */
public class AdminPendingFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ItemChangeListener {
    /**
     * Holds the most recent fragment made by newInstance, until that fragment is destroyed. A
     * fragment created any other way does not replace it.
     */
    public static AdminPendingFragment instance;
    /**
     * Public, and turned off by onItemChanged for every response with id 158, whatever its status.
     */
    public SwipeRefreshLayout swipeRefreshLayout;

    View reportLayout;
    View trfLayout;
    View moneyRequestLayout;
    View cardLoadLayout;
    TextView reportAmount;
    TextView reportCount;
    TextView trfAmount;
    TextView trfCount;
    TextView moneyRequestAmount;
    TextView moneyRequestCount;
    TextView cardLoadAmount;
    TextView cardLoadCount;
    TextView reportHeading;
    TextView moneyRequestHeading;
    TextView travelHeading;

    /**
     * amounts, counts and contentTypes are parallel lists of four. onCreateView sizes them, and
     * onItemChanged only replaces entries and never adds them, so indexes 0 to 3 stay valid.
     */
    ArrayList<String> amounts;
    ArrayList<String> counts;
    ArrayList<String> contentTypes;

    public static AdminPendingFragment newInstance() {
        instance = new AdminPendingFragment();
        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.layout_admin_pending, container, false);

        // The lists are rebuilt each time the view is created, so a recreated view shows zero
        // values until the next response arrives.
        amounts = new ArrayList<>();
        counts = new ArrayList<>();
        contentTypes = new ArrayList<>();

        // Seeds four placeholder slots so updateCards can read indexes 0 to 3 even when the
        // response names none of the four titles. contentTypes gets empty placeholders.
        for(int i=0; i<4; ++i){
            amounts.add("0.00");
            counts.add("0");
            contentTypes.add("");
        }

        reportLayout = view.findViewById(R.id.ll_report);
        moneyRequestLayout = view.findViewById(R.id.ll_money_request);
        cardLoadLayout = view.findViewById(R.id.ll_card_load);
        trfLayout = view.findViewById(R.id.ll_trf);

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.accent);

        reportAmount = view.findViewById(R.id.report_amount);
        reportCount = view.findViewById(R.id.report_count);
        trfAmount = view.findViewById(R.id.trf_amount);
        trfCount = view.findViewById(R.id.trf_count);
        moneyRequestAmount = view.findViewById(R.id.money_request_amount);
        moneyRequestCount = view.findViewById(R.id.money_request_count);
        cardLoadAmount = view.findViewById(R.id.card_load_amount);
        cardLoadCount = view.findViewById(R.id.card_load_count);

        reportHeading = view.findViewById(R.id.text_report_heading);
        moneyRequestHeading = view.findViewById(R.id.text_heading_mey_request);
        travelHeading = view.findViewById(R.id.text_heading_travel);

        // Each heading is set from CommonUtils.getFlexText, called with a key and the local string
        // resource.
        reportHeading.setText(CommonUtils.getFlexText("57", getString(R.string.title_report_grid)));
        moneyRequestHeading.setText(CommonUtils.getFlexText("83", getString(R.string.title_money_req_grid)));
        travelHeading.setText(CommonUtils.getFlexText("87", getString(R.string.title_travel_grid)));

        swipeRefreshLayout.setColorSchemeResources(R.color.accent);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Posting runs this after the view is attached. The spinner is turned on by hand because
        // setRefreshing does not call the listener, and the explicit onRefresh call starts the
        // first load.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                onRefresh();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(AdminPendingFragment.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onRefresh() {
        // Each refresh creates a new loader and passes this fragment as the listener and 158 as
        // the id that onItemChanged checks.
        new PendingItemsLoader(this, 158);
    }

    @Override
    public void onItemChanged(Object item, int id) {
        // Any response for tag 158 stops the spinner. Only a 200 response updates the cards.
        if (id == 158) {
            swipeRefreshLayout.setRefreshing(false);
        }
        // Titles are matched case-insensitively, so "travel" fills slot 1. Unknown titles are
        // skipped. When a title repeats, the later entry wins. A slot that is not named keeps its
        // earlier value.
        if (id == 158 && ((ApiResponse) item).getStatusCode() == 200) {
            JSONObject response = null;
            try {
                response = new JSONObject(((ApiResponse) item).getResponseBody());
                // A missing pending_items array or a missing field throws JSONException, which
                // returns before updateCards. Slots already set earlier in the loop keep their new
                // values, but the views are not refreshed.
                JSONArray items = response.getJSONArray("pending_items");
                JSONObject object;
                for(int i=0; i<items.length(); i++){
                    object = items.getJSONObject(i);
                    if(object.getString("title").equalsIgnoreCase("Report Approval")){
                        amounts.set(0,object.getString("amount"));
                        counts.set(0,object.getString("count"));
                        contentTypes.set(0,object.getString("content_type"));
                    }
                    else if(object.getString("title").equalsIgnoreCase("Travel")){
                        amounts.set(1,object.getString("amount"));
                        counts.set(1,object.getString("count"));
                        contentTypes.set(1,object.getString("content_type"));
                    }
                    else if(object.getString("title").equalsIgnoreCase("Money Request")){
                        amounts.set(2,object.getString("amount"));
                        counts.set(2,object.getString("count"));
                        contentTypes.set(2,object.getString("content_type"));
                    }
                    else if(object.getString("title").equalsIgnoreCase("Card Load Request")){
                        amounts.set(3,object.getString("amount"));
                        counts.set(3,object.getString("count"));
                        contentTypes.set(3,object.getString("content_type"));
                    }
                }

                updateCards();

            } catch (JSONException e) {
                return;
            }
        }
    }

    private void updateCards(){

        // No view is updated while the fragment is not attached to an activity, because getString
        // needs one. The lists still hold the new data.
        if(getActivity() != null){
            String currencySymbol = CurrencyModel.getDefaultCurrencyText(getContext());
            // Each card repeats the same steps: parse the count, put the currency text and a space
            // before the amount, and use the singular string only for exactly one. For example,
            // count "3", amount "120.50" and currency "$" give "$ 120.50" and the plural string
            // formatted with 3. A count of 0 also uses the plural.
            int count = Integer.valueOf(counts.get(0));
            String amount = currencySymbol+" "+amounts.get(0);
            String tot;
            if(count == 1){
                tot = getString(R.string.text_pending_singular, count);
            }
            else {
                tot = getString(R.string.text_pending_plural, count);
            }

            reportAmount.setText(amount);
            reportCount.setText(tot);

            count = Integer.valueOf(counts.get(1));

            amount = currencySymbol+" "+amounts.get(1);
            String tot1;
            if(count == 1){
                tot1 = getString(R.string.text_pending_singular, count);
            }
            else {
                tot1 = getString(R.string.text_pending_plural, count);
            }

            trfAmount.setText(amount);
            trfCount.setText(tot1);

            count = Integer.valueOf(counts.get(2));
            amount = currencySymbol+" "+amounts.get(2);

            if(count == 1){
                tot = getString(R.string.text_pending_singular, count);
            }
            else {
                tot = getString(R.string.text_pending_plural, count);
            }

            moneyRequestAmount.setText(amount);
            moneyRequestCount.setText(tot);

            count = Integer.valueOf(counts.get(3));
            amount = currencySymbol+" "+amounts.get(3);

            if(count == 1){
                tot = getString(R.string.text_pending_singular, count);
            }
            else {
                tot = getString(R.string.text_pending_plural, count);
            }

            cardLoadAmount.setText(amount);
            cardLoadCount.setText(tot);

            // Listeners are bound only after a successful update, so before that a tap on a card
            // does nothing. Later updates replace the listeners.
            bindCardClicks();
        }


    }

    /**
     * Each listener reads contentTypes when it is tapped, not when it is bound, so it always uses
     * the latest response. The four listeners differ only in their target activity and slot index.
     */
    private void bindCardClicks(){
        reportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception is swallowed, so a failed tap just does nothing.
                try {
                    Intent intent = new Intent(getActivity(), ReportsNewActivity.class);
                    intent.putExtra("fromNotification", true);
                    intent.putExtra("query", "search/v1/search/?query={}&content_type="+contentTypes.get(0));
                    intent.putExtra("status", "Pending");
                    intent.putExtra("admin", true);
                    startActivity(intent);
                }
                catch (Exception ex){
                }
            }
        });

        trfLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(getActivity(), TRFsNewActivity.class);
                    intent.putExtra("fromNotification", true);
                    intent.putExtra("query", "search/v1/search/?query={}&content_type="+contentTypes.get(1));
                    intent.putExtra("status", "Pending");
                    intent.putExtra("admin", true);
                    startActivity(intent);
                }
                catch (Exception ex){
                }
            }
        });

        moneyRequestLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(getActivity(), MoneyRequestsAdminNewActivity.class);
                    intent.putExtra("fromNotification", true);
                    intent.putExtra("query", "search/v1/search/?query={}&content_type="+contentTypes.get(2));
                    intent.putExtra("status", "Pending");
                    intent.putExtra("admin", true);
                    startActivity(intent);
                }
                catch (Exception ex){
                }
            }
        });

        cardLoadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(getActivity(), CardLoadAdminNewActivity.class);
                    intent.putExtra("fromNotification", true);
                    intent.putExtra("query", "search/v1/search/?query={}&content_type="+contentTypes.get(3));
                    intent.putExtra("status", "Pending");
                    intent.putExtra("admin", true);
                    startActivity(intent);
                }
                catch (Exception ex){
                }
            }
        });
    }
}
