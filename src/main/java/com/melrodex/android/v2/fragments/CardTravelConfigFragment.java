/*
 * Shows a card's travel itineraries in a list with sticky headers and reloads them through a
 * request object whose replies come back to onItemChanged under request code 11. onCreate reads
 * the card from the arguments, builds the row list seeded with a message row and creates the
 * request. onCreateView wires the list and swipe refresh, and a posted runnable starts the first
 * fetch. Each successful reply rebuilds the same list in place before notifying the adapter. The
 * add and header actions open the configuration activity with request code 1, and a RESULT_OK
 * return triggers another fetch.
 */
package com.melrodex.android.v2.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.TravelItineraryConfigurationActivity;
import com.melrodex.android.v2.adapters.CardTravelItineraryAdapter;
import com.melrodex.models.CardModel;
import com.melrodex.models.CardTravelItineraryModel;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.model.types.ItemType;
import app.request.ForeignTravelConfigRequest;

import app.ui.stickyheaders.StickyHeaderDecoration;
import app.widget.stickyheaders.StickyHeaderTouchListener;

import java.util.ArrayList;

public class CardTravelConfigFragment extends Fragment implements ItemChangeListener, SwipeRefreshLayout.OnRefreshListener, CardTravelItineraryAdapter.PlanActionListener {
    private CardModel card;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Row order after a load: the message row at index 0, then an optional header and the ongoing
     * plans, then the expired plans.
     */
    private ArrayList<CardTravelItineraryModel> travelItineraries;
    /**
     * Static reference to the most recently created fragment; newInstance overwrites it on each
     * call.
     */
    static public CardTravelConfigFragment instance;
    /**
     * Built in onCreate with request code 11, which is the code onItemChanged acts on.
     */
    private ForeignTravelConfigRequest presenter;
    private CardTravelItineraryAdapter adapter;

    /**
     * Inserts the message row at index 0; does nothing while the list is null, as it is when no
     * arguments were supplied.
     */
    private void addHeaderItem() {
        if (travelItineraries != null) {
            CardTravelItineraryModel header = new CardTravelItineraryModel();
            header.cardTravelConfigType = ItemType.MESSAGE;
            travelItineraries.add(0, header);
        }
    }

    private void setupRecyclerView(final View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.travel_recycler);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new CardTravelItineraryAdapter(getContext(), travelItineraries);
        adapter.setPlanListener(this);
        recyclerView.setAdapter(adapter);
        // The same decoration is drawn on the list and given to the touch listener, so taps on a
        // drawn header reach onHeaderClick.
        final StickyHeaderDecoration decor = new StickyHeaderDecoration(adapter);
        StickyHeaderTouchListener touchListener = new StickyHeaderTouchListener(recyclerView, decor);
        touchListener.setOnHeaderClickListener(new StickyHeaderTouchListener.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(View header, int position, long headerId) {
                // Shows the tapped header's position and id, then opens the edit screen through
                // onPlanClick.
                Toast.makeText(getContext(), "Header position: " + position + ", id: " + headerId, Toast.LENGTH_SHORT).show();
                onPlanClick();
            }
        });

        recyclerView.addOnItemTouchListener(touchListener);

        recyclerView.addItemDecoration(decor);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_to_refresh);
        swipeRefresh.setColorSchemeResources(R.color.logo_pink,
                R.color.logo_blue,
                R.color.logo_orange,
                R.color.logo_green);
    }

    /**
     * The card is stored under "card", the key onCreate reads back.
     */
    public static CardTravelConfigFragment newInstance(CardModel card) {
        Bundle args = new Bundle();
        args.putParcelable("card", card);
        instance = new CardTravelConfigFragment();
        instance.setArguments(args);
        return instance;
    }

    private void setupSwipeRefresh() {
        swipeRefresh.setOnRefreshListener(this);
        // Posting defers the spinner and the first fetch until the view is attached, then
        // onRefresh starts the load.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
                onRefresh();
            }
        });
    }

    @Override
    public void onAddCountry() {
        Intent intent = new Intent(getContext(), TravelItineraryConfigurationActivity.class);
        intent.putExtra("card_id", card.getCard_id());
        // Request code 1 is the only code onActivityResult reacts to.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onPlanClick() {
        // Only ONGOING rows are passed as "plans", so the message, header and expired rows are
        // left out of the edit screen.
        ArrayList<CardTravelItineraryModel> currentPlans = new ArrayList<>();
        for (CardTravelItineraryModel itineraryModel : travelItineraries) {
            if (itineraryModel.cardTravelConfigType == ItemType.ONGOING) {
                currentPlans.add(itineraryModel);
            }
        }
        Intent intent = new Intent(getContext(), TravelItineraryConfigurationActivity.class);
        intent.putExtra("card_id", card.getCard_id());
        intent.putExtra("edit", true);
        intent.putParcelableArrayListExtra("plans", currentPlans);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onRefresh() {
        // Needs card and presenter from onCreate; the reply arrives in onItemChanged with code 11.
        presenter.fetchConfig(card.getCard_id());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Either configuration screen returning RESULT_OK causes a reload; a cancel leaves the
        // list as it is.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            onRefresh();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Without arguments, card, list and presenter all stay null, and any exception thrown
            // during this setup is swallowed.
            if (getArguments() != null) {
                card = getArguments().getParcelable("card");
                travelItineraries = new ArrayList<CardTravelItineraryModel>();
                addHeaderItem();
                presenter = new ForeignTravelConfigRequest(this, getActivity(), 11);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_card_travel_config, container, false);
        setupRecyclerView(view);
        setupSwipeRefresh();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        UiUtils.ignore(CardTravelConfigFragment.class.getSimpleName());

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onItemChanged(Object object, int requestCode) {
        ApiResponse apiResponse = (ApiResponse) object;
        if (requestCode == 11) {
            // The spinner is stopped whatever the status code is.
            swipeRefresh.setRefreshing(false);
            if (apiResponse.getStatusCode() == 200) {
                // Rebuild example: 2 ongoing and 1 expired give [MESSAGE, HEADER, ongoing1,
                // ongoing2, expired1]; with no ongoing plans no header is added and the expired
                // rows follow the message row.
                travelItineraries.clear();
                addHeaderItem();
                ArrayList<CardTravelItineraryModel> res = CardTravelItineraryModel.getCardTravelConfig(apiResponse.getResponseBody());
                ArrayList<CardTravelItineraryModel> ongoingPlans = CardTravelItineraryModel.getOnGoingTravelItineraryModelList(res);
                ArrayList<CardTravelItineraryModel> expiredPlans = CardTravelItineraryModel.getExpiredTravelItineraryModelList(res);
                if (ongoingPlans != null && ongoingPlans.size() > 0) {
                    CardTravelItineraryModel ongoingHeader = new CardTravelItineraryModel();
                    ongoingHeader.cardTravelConfigType = ItemType.HEADER;
                    // Index 1 is valid because addHeaderItem has just left exactly one row in the
                    // list.
                    travelItineraries.add(1, ongoingHeader);
                    travelItineraries.addAll(ongoingPlans);
                }
                if (expiredPlans != null && expiredPlans.size() > 0) {
                    travelItineraries.addAll(expiredPlans);
                }
                adapter.notifyDataSetChanged();
            } else {
                // On a non-200 reply the previous rows are kept, because clearing only happens on
                // success.
                UiUtils.showToast(getActivity(), apiResponse.getMessage());
            }

        }
    }
}
