/*
 * Shows the wallets passed in the launching intent as a vertical list, handing the parcelable
 * "wallets" extra straight to WalletListAdapter.
 */
package com.melrodex.android.v2.activity;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.WalletListAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.WalletModel;
import com.melrodex.utils.UiUtils;

import java.util.ArrayList;

public class WalletsActivity extends EverythingDotMe {

    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private ArrayList<WalletModel> wallets;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wallets);
        // getParcelableArrayListExtra returns null when the extra is absent, and the adapter then
        // receives null.
        wallets = getIntent().getParcelableArrayListExtra("wallets");

        recyclerView = findViewById(R.id.recycler_wallets);
        // This lets RecyclerView skip re-measuring itself when item contents change; it holds only
        // while the list's own size does not depend on its items.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new WalletListAdapter(this, wallets);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume with this screen's simple class name.
        UiUtils.ignore(WalletsActivity.class.getSimpleName());
    }

}
