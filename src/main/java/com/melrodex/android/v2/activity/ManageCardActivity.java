/*
 * Shows a card's settings in two tabs, "Limits" and "Travel Configuration", each a fragment built
 * from the same card model. The card comes from the intent either whole or as an id. For an id, a
 * details request tagged 1 is sent, and onItemChanged builds the tabs when that reply succeeds.
 * The toolbar is set up in onCreate in every case, so the title and up button appear even before
 * the tabs, or when there are none.
 */
package com.melrodex.android.v2.activity;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.TabPagerAdapter;
import com.melrodex.android.v2.fragments.ManageCardFragment;
import com.melrodex.android.v2.fragments.CardTravelConfigFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.CardModel;
import com.melrodex.utils.UiUtils;

import app.category.ApiResponse;
import app.request.CardDetailsCallback;
import app.callbacks.ItemChangeListener;

public class ManageCardActivity extends EverythingDotMe implements ItemChangeListener {

    public ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    /**
     * The card handed to both tab fragments. With only an id it holds just that id until the
     * details reply replaces it.
     */
    private CardModel card;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_card);
        readCardExtras();
        setupToolbar();
    }

    /**
     * A full card in "melrodex_card" takes precedence. With only "id", the tabs appear after the
     * details reply (code 1). With neither extra, no tabs are built.
     */
    private void readCardExtras() {
        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("melrodex_card")) {
                card = getIntent().getExtras().getParcelable("melrodex_card");
                setupViewPager();
            } else if (getIntent().hasExtra("id")) {
                card = new CardModel();
                card.setCard_id(getIntent().getStringExtra("id"));
                new CardDetailsCallback(ManageCardActivity.this, this, card.getCard_id(), 1);
            }
        }
    }

    private void setupViewPager() {
        viewPager = findViewById(R.id.container);
        populateTabs();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Manage Card");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    private void populateTabs() {
        // The adapter is created once, but each call appends both pages again, so this relies on
        // being called once per activity.
        if (pagerAdapter == null) {
            pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
            viewPager.setOffscreenPageLimit(0);
        }
        pagerAdapter.addFragment(ManageCardFragment.newInstance(card), "Limits");
        pagerAdapter.addFragment(CardTravelConfigFragment.newInstance(card), "Travel Configuration");
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(ManageCardActivity.class.getSimpleName());
    }

    @Override
    public void onItemChanged(Object item, int callback) {
        if (callback == 1) {
            ApiResponse apiResponse = (ApiResponse) item;
            if (apiResponse.getStatusCode() == 200) {
                // If the body cannot be turned into a card, the id-only card is kept and the tabs
                // are still built from it. A reply that is not 200 shows its message and builds no
                // tabs.
                CardModel cardModel = CardModel.getCardDetail(apiResponse.getResponseBody());
                if (cardModel != null) {
                    card = cardModel;
                }
                setupViewPager();
            } else {
                UiUtils.showToast(this, apiResponse.getMessage());
            }
        }
    }
}
